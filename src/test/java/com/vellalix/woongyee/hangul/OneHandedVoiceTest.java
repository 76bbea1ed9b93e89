/*
 * Checks one-handed mode, voice input and the second-language key; the last two run against input
 * method services that the test replaces. setUp reads the cached IInputMethodManager from
 * IInputMethodManagerGlobalInvoker and keeps both the field and its value. enable() puts a Proxy
 * into that cache, which answers enabled subtypes from its own list and forwards every other call.
 * tearDown puts the saved service back. systemSwitches points the service's mPrivOps at a Proxy
 * that records input method switches. oneHandedMode is static on KerKeyboardService, so it is
 * cleared both before and after every test.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.view.IInputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-handed mode through the sub menu and the side view; voice input and the second-language key. */
@RunWith(RobolectricTestRunner.class)
public class OneHandedVoiceTest {
    private Field serviceCache;
    private Object systemService;

    @Before
    public void setUp() throws Exception {
        KerKeyboardService.oneHandedMode = false;
        // The class and its sServiceCache field are reached by reflection; if the running
        // framework lacks them, setUp throws and the test fails.
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        Method getService = invoker.getDeclaredMethod("getService");
        getService.setAccessible(true);
        // getService is static, hence the null receiver; its value is kept so tearDown can restore
        // it.
        systemService = getService.invoke(null);
        serviceCache = invoker.getDeclaredField("sServiceCache");
        serviceCache.setAccessible(true);
    }

    @After
    public void tearDown() throws Exception {
        KerKeyboardService.oneHandedMode = false;
        // Restores the service that enable() replaced, so the Proxy does not reach later tests.
        serviceCache.set(null, systemService);
    }

    @Test
    public void oneHandedOnSwapAndOff() {
        // Scale 70 leaves 30 % of the width beside the keyboard, where the side view sits.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("one_handed_mode_keyboard_scale", "70").commit();
        // The full row width before one-handed mode, compared against the widths after turning it
        // on and after turning it off.
        Ime ime = new Ime();
        int width = ime.keyboard().getMaxRowWidth();
        ime.touch(ime.key(-204), 1000); // a long press on 한영 opens the sub menu
        // The sub menu is found through the view's previewPlacer, and its -5 key turns one-handed
        // mode on.
        tapKey((KeyboardBaseView) ime.keyboardView.previewPlacer.findViewById(R.id.PopUpBaseView), -5);
        assertTrue(KerKeyboardService.oneHandedMode);
        // Positions are read only after relayout has laid out the input view the service now
        // shows.
        View side = relayout(ime);
        // the right-handed keyboard leaves 30 % of the width on the left, where the side view sits
        assertEquals(96, ime.keyboardView.getPaddingLeft());
        assertEquals(0, side.getLeft());
        assertTrue(ime.keyboard().getMaxRowWidth() < width);

        // Swap hand sets handSide to left, which moves the keyboard's padding to the right and the
        // side view to the right edge.
        side.findViewById(R.id.keyboard_side_swap_hand).performClick();
        assertEquals("left", KerKeyboardService.handSide);
        side = relayout(ime);
        assertEquals(96, ime.keyboardView.paddingRight);
        assertEquals(ime.inputView.getWidth(), side.getRight());

        side.findViewById(R.id.keyboard_side_close_one_handed).performClick();
        assertFalse(KerKeyboardService.oneHandedMode);
        // Closing removes the side view and restores the full row width, and typing still composes
        // 가.
        assertNull(relayout(ime));
        assertEquals(width, ime.keyboard().getMaxRowWidth());
        ime.tap("ㄱ", "ㅏ");
        assertEquals("가", ime.text());
    }

    @Test
    public void voiceInputSwitchesToAVoiceMethodOrSaysThereIsNone() throws Exception {
        Ime ime = new Ime();
        List<Object[]> switches = systemSwitches(ime);
        // Only a method without a voice subtype is enabled, so -231 shows a toast and makes no
        // switch.
        enable(method("com.example.keyboard", "영어 키보드"));
        ime.press(-231);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("구글 음성 입력을 사용하려면"));
        assertTrue(switches.isEmpty());

        // A subtype whose mode is voice makes the method a voice method; -231 then switches to it
        // with that subtype, which is recorded as the id and subtype pair.
        InputMethodSubtype voice = new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build();
        InputMethodInfo google = new InputMethodInfo(method("com.google.voice", "Google 음성 입력"), Arrays.asList(voice));
        enable(method("com.example.keyboard", "영어 키보드"), google);
        ime.press(-231);
        assertEquals(google.getId(), switches.get(0)[0]);
        assertEquals(voice, switches.get(0)[1]);
    }

    @Test
    public void secondLanguageKeySwitchesToTheNamedMethodOrSaysItIsWrong() throws Exception {
        // The preference holds the label given to japanese below, and -12 switches to the enabled
        // method carrying that label.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("set_my_second_language", "日本語 キーボード").commit();
        Ime ime = new Ime();
        List<Object[]> switches = systemSwitches(ime);
        InputMethodInfo japanese = method("com.example.japanese", "日本語 キーボード");
        enable(method("com.example.keyboard", "영어 키보드"), japanese);
        ime.press(-12);
        assertEquals(japanese.getId(), switches.get(0)[0]);

        // With that method no longer enabled, -12 makes no new switch and shows the error toast
        // instead.
        enable(method("com.example.keyboard", "영어 키보드"));
        ime.press(-12);
        assertEquals(1, switches.size());
        assertEquals("오류! 설정에서 내 제2외국어를 제대로 지정했는지 확인하세요.", ShadowToast.getTextOfLatestToast());
    }

    private static InputMethodInfo method(String packageName, String label) {
        // The id is built from the package and class name, here the package plus .Ime, and the
        // label is the text the second-language setting matches.
        return new InputMethodInfo(packageName, packageName + ".Ime", label, null);
    }

    /**
     * Enables the input methods. The system answers each one's enabled subtypes with its own; the
     * host leaves that answer null, so a stand-in gives it.
     */
    private void enable(InputMethodInfo... methods) throws Exception {
        List<InputMethodInfo> list = Arrays.asList(methods);
        shadowOf((InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(list);
        serviceCache.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IInputMethodManager.class},
                (proxy, m, args) -> {
                    // Every call except getEnabledInputMethodSubtypeList goes on to the saved
                    // system service.
                    if (!m.getName().equals("getEnabledInputMethodSubtypeList")) return m.invoke(systemService, args);
                    List<InputMethodSubtype> subtypes = new ArrayList<>();
                    for (InputMethodInfo info : list)
                        if (info.getId().equals(args[0]))
                            for (int i = 0; i < info.getSubtypeCount(); i++) subtypes.add(info.getSubtypeAt(i));
                    return subtypes;
                }));
    }

    /**
     * Stands in for the system's side of the service's privileged operations: records each switch
     * of input method as {id, subtype}, and refuses an id it doesn't know ("Unknown id"), as the
     * system does.
     */
    private static List<Object[]> systemSwitches(Ime ime) throws Exception {
        List<Object[]> switches = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager) ime.service.getSystemService(Context.INPUT_METHOD_SERVICE);
        // mPrivOps is InputMethodService's private holder of privileged operations, and set()
        // makes the Proxy its target.
        Field ops = android.inputmethodservice.InputMethodService.class.getDeclaredField("mPrivOps");
        ops.setAccessible(true);
        ((InputMethodPrivilegedOperations) ops.get(ime.service)).set((IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                OneHandedVoiceTest.class.getClassLoader(), new Class<?>[]{IInputMethodPrivilegedOperations.class},
                (proxy, m, args) -> {
                    // Only setInputMethod calls are answered; every other operation returns null
                    // and does nothing.
                    if (!m.getName().startsWith("setInputMethod")) return null;
                    // The last argument is taken as a CompletableFuture and is completed either
                    // way, so a caller waiting on it always gets an answer.
                    CompletableFuture<?> result = (CompletableFuture<?>) args[args.length - 1];
                    for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
                        if (info.getId().equals(args[0])) {
                            // When there are more than two arguments, the second is the subtype;
                            // the shorter form records null.
                            switches.add(new Object[]{args[0], args.length > 2 ? args[1] : null});
                            result.complete(null);
                            return null;
                        }
                    }
                    result.completeExceptionally(new IllegalArgumentException("Unknown id: " + args[0]));
                    return null;
                }));
        return switches;
    }

    /** Taps the key with the code on a keyboard view (here the sub menu popup). */
    private static void tapKey(KeyboardBaseView view, int code) {
        // The first key whose first code matches is tapped at its middle, with padding added; if
        // none matches, an AssertionError is thrown.
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] != code) continue;
            float x = key.keyX + key.width / 2f + view.getPaddingLeft(), y = key.keyY + key.height / 2f + view.getPaddingTop();
            long t = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
            Ime.idle();
            return;
        }
        throw new AssertionError("no key " + code);
    }

    /** Lays out the input view the service now shows; returns its side view, if any. */
    private static View relayout(Ime ime) {
        ime.layout();
        // The side view is the parent of its swap-hand button, and no button means one-handed mode
        // is off.
        return ime.inputView.findViewById(R.id.keyboard_side_swap_hand) == null ? null
                : (View) ime.inputView.findViewById(R.id.keyboard_side_swap_hand).getParent();
    }
}
