/*
 * Test helper that starts the real KerKeyboardService on an EditText inside a plain activity,
 * using the same InputMethod calls the system makes: create the service, give its window a token,
 * bind the connection, start input and show the window. The constructor then lays out the input
 * view, so the keys have sizes and touch coordinates land on them. Tests drive the keyboard
 * through touch and tap, which send MotionEvents to the MainKeyboardView, or through press, which
 * calls the service's key listener directly. They read the result from the editor. The service
 * keeps state in static fields, so resetFlags must run between tests.
 */
package com.vellalix.woongyee.hangul;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the real KerKeyboardService started on an EditText as Android starts an input method. */
public class Ime {
    public final Activity activity;
    public final EditText editor;
    public final KerKeyboardService service;
    public final InputMethod inputMethod;
    public View inputView;
    public MainKeyboardView keyboardView;
    /**
     * Event clock owned by this helper. Each touch moves it forward by one second plus the hold,
     * so down times keep increasing and successive touches are never mistaken for one gesture.
     */
    private long clock = SystemClock.uptimeMillis();

    public Ime(int inputType) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        editor.setInputType(inputType);
        activity.setContentView(editor);
        editor.requestFocus();
        // Marks the window as focused so the EditText counts as the focused editor.
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        service = Robolectric.buildService(KerKeyboardService.class).create().get();
        inputMethod = (InputMethod) service.onCreateInputMethodInterface();
        // the system gives the input window its token, binds the editor, starts input and shows the window
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        start(inputType, false);
        service.showWindow(true);
        idle();
        layout();
    }

    public Ime() {
        this(InputType.TYPE_CLASS_TEXT);
    }

    /** Finds the input view the service set in its window, laid out at the display's width. */
    public void layout() {
        keyboardView = (MainKeyboardView) service.getWindow().findViewById(R.id.main_keyboard_view);
        if (keyboardView == null) return; // no input view: a hardware keyboard is in use
        inputView = (View) keyboardView.getParent();
        // A view that already has a width was laid out by its window and is left alone; otherwise
        // it is measured at the display width and given whatever height it asks for.
        if (inputView.getWidth() > 0) return;
        int width = service.getResources().getDisplayMetrics().widthPixels;
        inputView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inputView.layout(0, 0, inputView.getMeasuredWidth(), inputView.getMeasuredHeight());
    }

    /** Binds the editor's InputConnection and starts input on it, then the input view. */
    public void start(int inputType, boolean restarting) {
        editor.setInputType(inputType);
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info from the editor's input type, so setInputType must
        // come first.
        InputConnection connection = editor.onCreateInputConnection(info);
        info.packageName = activity.getPackageName();
        inputMethod.bindInput(new InputBinding(connection, null, 0, 0));
        // restarting chooses restartInput for an editor that is already started, such as one whose
        // input type was changed; otherwise startInput is used.
        if (restarting) inputMethod.restartInput(connection, info);
        else inputMethod.startInput(connection, info);
        idle();
        // Runs only once the constructor has found an input view; layout re-measures just a view
        // that has no width yet, such as one the service created again during the restart.
        if (inputView != null) layout();
    }

    /** The service's flags that no preference restores, as a fresh process has them. */
    public static void resetFlags() {
        KerKeyboardService.oneHandedMode = false;
        KerKeyboardService.recreateInputView = false;
        KerKeyboardService.reinitInputView = false;
        SettingsActivity.favoriteEmojiChanged = false;
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a matching ViewGroup wins over
        // anything inside it; the result is null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Keyboard keyboard() {
        return keyboardView.getKeyboard();
    }

    public Keyboard.Key key(String label) {
        for (Keyboard.Key key : keyboard().getKeys())
            if (key.label != null && label.contentEquals(key.label)) return key;
        throw new AssertionError("no key " + label);
    }

    public Keyboard.Key key(int code) {
        for (Keyboard.Key key : keyboard().getKeys())
            if (key.codes != null && key.codes.length > 0 && key.codes[0] == code) return key;
        throw new AssertionError("no key " + code);
    }

    /** Touches the key on the real keyboard view; holdMillis apart from down and up. */
    public void touch(Keyboard.Key key, long holdMillis) {
        // The key's centre plus the view's padding, because key coordinates are relative to the
        // padded area.
        float x = key.keyX + key.width / 2f + keyboardView.getPaddingLeft();
        float y = key.keyY + key.height / 2f + keyboardView.getPaddingTop();
        clock += 1000;
        long down = clock;
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by the hold lets long-press and repeat timers fire, as they would
        // during a real hold.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        clock += holdMillis;
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, clock, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public void tap(String... labels) {
        // Each label is held for 30 ms, a short tap.
        for (String label : labels) touch(key(label), 30);
    }

    /** Sends a key code through the listener, as the keyboard view does for a tap. */
    public void press(int code) {
        // Same order as the keyboard view's listener: onPress, onKey with the code as its only
        // code, then onRelease. The looper is drained afterwards so posted edits reach the editor.
        service.onPress(code);
        service.onKey(code, new int[]{code});
        service.onRelease(code);
        idle();
    }

    public String text() {
        return editor.getText().toString();
    }
}
