/*
 * Draws a keyboard's keys and turns multi-touch input into key presses. It also shows key previews
 * and popup mini-keyboards in an overlay added to the window's content view. setKeyboard loads the
 * keys through the key finder and passes them to every per-pointer KeyPressHandler. The trackers
 * call back into this view through the KeyListener methods to show previews, mark keys for redraw
 * or open popups. A PointerQueue keeps pressed trackers in press order, so releasing one pointer
 * can first release or cancel the others. Drawing shares state: invalidateAllKeys sets
 * fullRedrawNeeded, onKeyHighlight adds dirty keys, and drawKeys uses up both, drawing either
 * straight to a hardware canvas or into an offscreen bitmap.
 */
package com.vellalix.woongyee.hangul;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.vellalix.woongyee.hangul.Keyboard.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * Acts as the KeyListener for every tracker it creates, and as a click listener whose only action
 * is closing the popup keyboard.
 */
public class KeyboardBaseView extends View implements View.OnClickListener, KeyPressHandler.KeyListener {
    private static final String TAG = "KeyboardBaseView";

    // The keyboard layout to be used.
    private Keyboard keyboard;
    /**
     * Keys returned by keyFinder.setKeyboard; the indices given to onKeyEnter and onKeyExit refer
     * to positions in this array.
     */
    protected Keyboard.Key[] keys;

    // Padding from container view.
    protected int paddingLeft;
    /**
     * getPaddingLeft and getPaddingTop are overridden to return these fields, so key placement,
     * measurement and popup positions use them rather than the View's own padding.
     */
    protected int paddingRight;
    protected int paddingTop;
    protected int paddingBottom;
    /** Listener for virtual keyboard events. */
    private OnKeyboardActionListener keyboardActionListener;

    // Drawing
    /** Whether the keyboard bitmap needs to be redrawn before it's blitted. **/
    private boolean fullRedrawNeeded;
    /** The keys that need to be redrawn in the next onDraw() when no full redraw is pending. */
    private final HashSet<Keyboard.Key> dirtyKeys = new HashSet<>();
    /** Overlay in the window's content view that hosts the popup keyboards. */
    protected final KeyboardOffsetLayout previewPlacer;

    // Vertical offset handed to the key detector.
    private int keyboardTopOffset;
    private boolean keyboardChanged;

    /**
     * Label color for keys flagged userExtension; a modifier key still uses the function key
     * color.
     */
    private int userExtensionLabelColor;

    /** Drawing the key hint **/
    private int keyHintColor;
    /**
     * Right-aligned and half the label size; used for popup-character hints at the top of a key
     * and for hints at the bottom.
     */
    private final Paint hintPaint;

    private int currentKeyIndex = -1;
    /**
     * Filled by getLocationInWindow each time a popup is placed, turning view coordinates into
     * overlay coordinates.
     */
    private final int[] windowLocation = new int[2];

    /** The dirty region in the keyboard bitmap */
    private final Rect dirtyRect = new Rect();
    private int activePointerId = -1;
    private float keyShadowRadius;
    private int keyShadowColor;
    /** The text size for the key label. **/
    private int keyTextSize;
    private int keyLabelColor;
    private int functionKeyLabelColor;
    private float keyLabelRatio;
    private Drawable keyBackground;
    private Drawable functionKeyBackground;
    /**
     * The shadow is drawn only when this flag is set and a shadow drawable has been supplied.
     */
    private boolean keyBackgroundShadowOn;
    private Drawable keyBackgroundShadow;
    private int longPressCount;
    protected KerKeyboardService keyboardService;
    /**
     * Tracks the previews it is showing in its activePreviews map, keyed by Key.
     */
    private KeyPreviewManager previewController;
    private Rect keyPadding;
    private int popupLayoutResId;
    /**
     * Static, so each constructor overwrites them for every instance; keyRepeatDelay is always 800
     * more than the service's key delay, e.g. 50 gives 850.
     */
    private static int baseKeyDelay, keyRepeatDelay;

    private Canvas backgroundCanvas;

    /**
     * One density-independent pixel, rounded: a density of 2.75 gives (int)(2.75 + 0.5) = 3 pixels
     * of downward shadow offset.
     */
    private final int shadowOffsetPx;

    private static final int[] PRIMARY_KEY_CODES = {-67};
    private static final int[] LONG_PRESSABLE_STATE = { R.attr.state_long_pressable};

    protected AudioManager audioManager;

    /**
     * The overlay is attached on every attach; attachPreviewPlacer skips the add when the overlay
     * already has a parent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachPreviewPlacer();
    }

    /**
     * The overlay goes into android.R.id.content so popups can extend beyond this view's bounds.
     * It is only logged if the content view cannot be found, and added only once.
     */
    private void attachPreviewPlacer() {
        View rootView = getRootView();
        if (rootView == null) {
            Log.w(TAG, "Cannot find root view");
            return;
        }
        ViewGroup parent = rootView.findViewById(android.R.id.content);
        if (parent == null) {
            Log.w(TAG, "Cannot find android.R.id.content view to add DrawingPreviewPlacerView");
        } else if (previewPlacer.getParent() == null) {
            // Only reached when the overlay has no parent, because addView throws
            // IllegalStateException for a child that already has one.
            parent.addView(previewPlacer);
        }
    }

    /**
     * Uses keyboardViewStyle as the default style attribute.
     */
    public KeyboardBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.keyboardViewStyle);
    }

    /**
     * Step order matters: the attributes are read first, the label size is scaled next, and only
     * then are the paints built from the scaled size. keyBackground has to come from the
     * attributes or the default style, because its padding is read near the end.
     */
    public KeyboardBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created before anything else so the final overlay exists even when attribute loading
        // falls through to defaults.
        previewPlacer = new KeyboardOffsetLayout(context, attrs);

        // Cases are index positions within R.styleable.KeyboardBaseView. Fields whose
        // attribute is absent keep their Java default, not the getter's fallback value.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.KeyboardBaseView, defStyleAttr, R.style.KeyboardBaseView);
        // getIndexCount counts only attributes that were actually supplied, so the loop visits
        // nothing else.
        int indexCount = a.getIndexCount();

        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);

            switch (attr) {
                case 3:
                    keyBackground = a.getDrawable(attr);
                    break;
                case 1:
                    keyLabelRatio = a.getFloat(attr, 0.5f);
                    break;
                case 2:
                    functionKeyLabelColor = a.getColor(attr, 0xFFFFFFFF);
                    break;
                case 5:
                    keyHintColor = a.getColor(attr, 0xFFBBBBBB);
                    break;
                case 19:
                    keyboardTopOffset = a.getDimensionPixelOffset(attr, 0);
                    break;
                case 8:
                    keyLabelColor = a.getColor(attr, 0xFFFFFFFF);
                    break;
                case 9:
                    keyTextSize = a.getDimensionPixelSize(attr, 20);
                    break;
                case 15:
                    keyShadowColor = a.getColor(attr, 0);
                    break;
                case 16:
                    keyShadowRadius = a.getFloat(attr, 0f);
                    break;
                case 6:
                    popupKeyOffset = a.getDimensionPixelOffset(attr, 0);
                    break;
                case 13:
                    popupLayoutResId = a.getResourceId(attr, 0);
                    break;
                case 18:
                    userExtensionLabelColor = a.getColor(attr, 0xFFFFFFFF);
                    break;
            }
        }
        a.recycle();

        // Read from the service's static settings on every construction.
        baseKeyDelay = KerKeyboardService.keyDelay;
        keyRepeatDelay = baseKeyDelay+800;

        final Resources res = getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        shadowOffsetPx = (int) (dm.density * 1 + 0.5f);

        previewPlacer.setBackgroundColor(0x00000000);
        previewController = new KeyPreviewManager(this);
        // The view is its own popup parent until setPopupParent replaces it.
        popupParent = this;

        // labelSizePercent is a percentage: a style size of 40 px at 120 becomes round(40 × 1.2) =
        // 48 px, and every later text size is derived from this scaled value.
        final float percent = KerKeyboardService.labelSizePercent/100f;
        keyTextSize = Math.round(keyTextSize * percent);

        keyPaint = new Paint();
        keyPaint.setAntiAlias(true);
        keyPaint.setTextSize(keyTextSize);
        keyPaint.setTextAlign(Paint.Align.CENTER);
        keyPaint.setColor(keyLabelColor);
        keyPaint.setAlpha(255);
        keyPaint.setTypeface(Typeface.DEFAULT);

        hintPaint = new Paint();
        hintPaint.setAntiAlias(true);
        // Hint text is half the scaled label size, e.g. 48 becomes 24.
        hintPaint.setTextSize((int)(keyTextSize *0.5));
        hintPaint.setTextAlign(Paint.Align.RIGHT);
        hintPaint.setColor(keyHintColor);
        hintPaint.setAlpha(255);
        hintPaint.setTypeface(Typeface.DEFAULT);

        // The key background's own padding becomes the inset that drawKey uses to center labels
        // and icons and to place hints.
        keyPadding = new Rect(0, 0, 0, 0);
        popupViews = new HashMap<>();
        popupKeyboards = new WeakHashMap<>();
        keyBackground.getPadding(keyPadding);
        // Read from a boolean config resource.
        swipeDisambiguation = getResources().getBoolean(R.bool.config_swipeDisambiguation);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A snapshot of the service flags taken at construction; later changes in the service do
        // not reach this field.
        serviceFlags = KerKeyboardService.serviceFlags;

        // Puts the long-press fields into their idle state: index and start time are -1, the count
        // is 0 and nothing is triggered.
        resetLongPressState();
    }

    /**
     * Creates one tracker per pointer id on first use. Each tracker shares the gesture state and
     * the key finder and gets the current keys and listener if they are set. Trackers stay in the
     * array, so a reused pointer id gets the same tracker back; setKeyboard and
     * setOnKeyboardActionListener update the ones already made.
     */
    private KeyPressHandler getPointerTracker(final int pointerId) {
        final SparseArray<KeyPressHandler> trackers = pointerTrackers;
        final Keyboard.Key[] keys = this.keys;
        final OnKeyboardActionListener listener = keyboardActionListener;

        if (trackers.get(pointerId) == null){
            final KeyPressHandler tracker = new KeyPressHandler(pointerId, gestureState,
                    keyFinder, this);
            if (keys != null) tracker.setKeys(keys, popupKeyOffset);
            if (listener != null) tracker.setOnKeyboardActionListener(listener);
            trackers.put(pointerId, tracker);
        }
        return trackers.get(pointerId);
    }

    /**
     * Redraws all keys or only the dirty ones, then clears both redraw markers so the next frame
     * starts clean.
     */
    private void drawKeys(Canvas canvas) {
        final Keyboard keyboard = getKeyboard();
        if (keyboard == null) return;

        final Paint paint = keyPaint;
        final Drawable background = getBackground();

        // A partial redraw is possible only when no full redraw is pending and some key has been
        // marked dirty.
        final boolean drawSingleKey = !fullRedrawNeeded && !dirtyKeys.isEmpty();
        final boolean hwAccelerated = canvas.isHardwareAccelerated();

        // A hardware canvas is recorded afresh on each draw, so every key is drawn even if only
        // one is dirty.
        if (!drawSingleKey || hwAccelerated) {
            if (!hwAccelerated && background != null) {
                // CLEAR wipes the bitmap to transparent before the background is painted, so old
                // key images cannot show through a translucent background.
                canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
                background.draw(canvas);
            }
            for (final Keyboard.Key key : keyboard.getKeyList()) {
                drawKey(key, canvas, paint);
            }

        } else {
            for (final Keyboard.Key key : dirtyKeys) {
                // Skips dirty keys from a keyboard that has since been replaced.
                if (!keyboard.containsKey(key)) continue;

                // Clips to the key's padded rectangle so only that key's part of the background is
                // repainted; e.g. a 50×60 key at (10,20) with left padding 5 clears
                // (15,20)–(65,80).
                if (background != null) {
                    final int x = key.getX() + getPaddingLeft();
                    final int y = key.getY() + getPaddingTop();
                    dirtyRect.set(x, y, x + key.getWidth(), y + key.getHeight());
                    canvas.save();
                    canvas.clipRect(dirtyRect);
                    canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
                    background.draw(canvas);
                    canvas.restore();
                }
                drawKey(key, canvas, paint);
            }
        }

        dirtyKeys.clear();
        fullRedrawNeeded = false;
    }

    public boolean isShifted() {
        if (keyboard != null) {
            return keyboard.isShifted();
        }
        return false;
    }

    /**
     * Returns true only if the keyboard reports a change; every key is then redrawn because
     * transformKeyLabel changes labels while shifted.
     */
    public boolean setShifted(boolean shifted) {
        if (keyboard != null) {
            if (keyboard.setShifted(shifted)) {
                invalidateAllKeys();
                return true;
            }
        }
        return false;
    }

    public boolean isCapsLocked() {
        if (keyboard != null) {
            return keyboard.isCapsLocked();
        }
        return false;
    }

    /**
     * Returns true when the caps-lock state changed and a shift key exists; the shift key's
     * preview icon is swapped to match.
     */
    public boolean setShiftLocked(boolean shiftLocked) {
        if (keyboard != null) {
            if (keyboard.setCapsLocked(shiftLocked)) {
                Key shiftKey = keyboard.getShiftKey();
                if (shiftKey == null){
                    return false;
                }
                // When locking, only the shift key is marked for redraw; unlocking also clears
                // shift, which redraws every key if that changes the shift state.
                if (shiftLocked) {
                    shiftKey.previewIcon = ResourcesCompat.getDrawable(
                            getContext().getResources(), R.drawable.sym_keyboard_shift_lock, null);
                    onKeyHighlight(shiftKey);
                } else {
                    shiftKey.previewIcon = ResourcesCompat.getDrawable(
                            getContext().getResources(), R.drawable.sym_keyboard_shift, null);
                    setShifted(false);
                }
                return true;
			}
		}
		return false;
	}

    /**
     * Sets the key finder's slop to 1.4 times the average key size, where a key's size is
     * min(width, height + vertical gap) + gap.
     */
    private void updateTouchSlop(final Keyboard keyboard) {
        if (keyboard == null) return;
        final Keyboard.Key[] keys = this.keys;
        if (keys == null) return;

        final int length = keys.length;
        int dimensionSum = 0;
        for (final Key key : keys) {
            // Two keys of width 100, height 150 and gap 0 with a vertical gap of 10 each add
            // min(100,160) = 100, so the slop is 200 × 1.4 / 2 = 140.
            dimensionSum += Math.min(key.width, (key.height + keyboard.getVerticalGap()))
                    + key.gap;
        }
        // A negative sum (overflow) or an empty key array leaves the current slop unchanged, and
        // it also avoids dividing by zero.
        if (dimensionSum < 0 || length == 0) return;

        keyFinder.setSlop((int)(dimensionSum * 1.4f / length));
    }

    /**
     * Pressing on a modifier first releases and locks every queued pointer and empties the queue;
     * the new tracker is then pressed and appended.
     */
    private void onDownEvent(final KeyPressHandler tracker, final int x, final int y, final long time) {
        if (tracker.isModifierAt(x, y))
            pointerQueue.cancelAllExcept(null, time);
        tracker.onPress(x, y, time);
        pointerQueue.add(tracker);
    }

    /**
     * Releasing a modifier releases every other pointer and leaves this tracker as the only one
     * queued. Releasing any other key first releases the earlier non-modifier pointers in press
     * order, so their keys are sent before this one.
     */
    private void onUpEvent(final KeyPressHandler tracker, final int x, final int y, final long time) {
        if (tracker.isCurrentKeyModifier()) {
            pointerQueue.cancelAllExcept(tracker, time);
        } else {
            int index = pointerQueue.lastIndexOf(tracker);
            if (index >= 0) {
                pointerQueue.cancelEarlier(tracker, time);
            } else {
                // A tracker that is not queued (for example, one taken over by a popup) only logs;
                // it is still released below.
                Log.w(TAG, "onUpEvent: corresponding down event not found for pointer " + tracker.pointerId);
            }
        }
        tracker.onRelease(x, y, time);
        pointerQueue.remove(tracker);
    }

    /**
     * From Android P onward the whole view is invalidated; earlier versions invalidate only the
     * key's rectangle, using the same padded coordinates as drawKeys.
     */
    private void invalidateKey(Key key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            invalidate();
        } else {
            final int x = key.getX() + getPaddingLeft();
            final int y = key.getY() + getPaddingTop();
            invalidate(x, y, x + key.getWidth(), y + key.getHeight());
        }
    }

    /**
     * Cancels the gesture and removes the tracker from the queue without calling onRelease on it.
     */
    private void onCancelEvent(final KeyPressHandler tracker, final int x, final int y, final long time) {
        tracker.cancelGesture();
        pointerQueue.remove(tracker);
    }

    private int pressedKeyIndex = -1;
    private boolean pendingRepeat = false;

    @Override
    public void onKeyEnter(int keyIndex, KeyPressHandler pointerTracker) {
        // An index of -1 dismisses every preview. Long spacebars and modifiers never get a preview.
        if (keyIndex == -1) {
            // Iterates a copy of the key set so that dismiss can change activePreviews without
            // disturbing the loop.
            for (Key key : new ArrayList<>(previewController.activePreviews.keySet())) previewController.dismiss(key, false);
        } else if (KerKeyboardService.keyPreviewOn && !keys[keyIndex].longSpacebar && !keys[keyIndex].modifier) {
            // The window location is read again on every preview, because the view may have moved
            // since the last one.
            getLocationInWindow(locationInWindow);
            previewController.showPreviewAt(keys[keyIndex], locationInWindow, previewPlacer, true);
        }
    }

    /**
     * Ignored while a full redraw is pending, since that redraw covers every key anyway; null keys
     * are ignored.
     */
    @Override
    public void onKeyHighlight(Key key) {
        if (!fullRedrawNeeded && key != null) {
            dirtyKeys.add(key);
            invalidateKey(key);
        }
    }

    /**
     * Returns true only when a new bitmap was created, which tells onDraw to do a full redraw into
     * it. A zero width or height, or a bitmap already of the right size, returns false.
     */
    private boolean ensureOffscreenBitmap() {
        final int width = getWidth();
        final int height = getHeight();
        if (width == 0 || height == 0) return false;

        if (offscreenBitmap != null
                && offscreenBitmap.getWidth() == width
                && offscreenBitmap.getHeight() == height) return false;

        releaseBitmap();
        offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return true;
    }

    /**
     * Detaches the shared canvas before recycling, so bitmapCanvas never points at a recycled
     * bitmap.
     */
    private void releaseBitmap() {
        bitmapCanvas.setBitmap(null);
        bitmapCanvas.setMatrix(null);
        if (offscreenBitmap != null) {
            offscreenBitmap.recycle();
            offscreenBitmap = null;
        }
    }

    @Override
    public void onClick(View view) {
        dismissPopupKeyboard();
    }

    /**
     * Changes labels only while shifted, and only labels of one or two characters. A label
     * starting with a lowercase letter is uppercased as a whole, e.g. "ab" becomes "AB".
     */
    public CharSequence transformKeyLabel(CharSequence label) {
        if (keyboard.isShifted() && !TextUtils.isEmpty(label) && label.length() < 3) {
            if (Character.isLowerCase(label.charAt(0))) {
                label = label.toString().toUpperCase();
            } else {
                // Shifted jamo: plain consonants become tense (+1), ㅐ/ㅔ become ㅒ/ㅖ (+2).
                if (label.toString().matches("[ㅂㅈㄷㄱㅅ]")) {
                    // The regex must match the whole label, so only a single jamo changes, e.g. ㄱ
                    // becomes ㄲ and ㅐ becomes ㅒ.
                    char codeValue = label.charAt(0);
                    label = String.valueOf((char) (codeValue + 1));
                } else if (label.toString().matches("[ㅐㅔ]")) {
                    char codeValue = label.charAt(0);
                    label = String.valueOf((char) (codeValue + 2));
                }
            }
        }
        return label;
    }

    /**
     * Moves the shared canvas to the key's origin, draws the shadow, background, label or icon and
     * the hints, then moves it back. The two translations must balance, or every key drawn
     * afterwards would be shifted.
     */
    protected void drawKey(Keyboard.Key key, Canvas keyCanvas, Paint paint) {
        keyCanvas.translate(key.getX() + getPaddingLeft(), key.getY() + getPaddingTop());

        final Paint hintPaint = this.hintPaint;
        final Drawable keyBackground = this.keyBackground;
        final Drawable keyBackgroundShadow = this.keyBackgroundShadow;
        final Rect keyPadding = this.keyPadding;

        // The key's current state (pressed, long-pressable and so on) picks which background state
        // the drawable shows.
        keyBackground.setState(key.getCurrentDrawableState());

        Rect bounds = keyBackground.getBounds();
        // Bounds are reset only when the key size differs from the current bounds. The shortened
        // spacebar therefore applies only on such a resize: a height of 80 gives bounds from 20 to
        // 60.
        if (key.width != bounds.right || key.height != bounds.bottom) {
            keyBackground.setBounds(0, 0, key.width, key.height);

            if (MainKeyboardView.userThemeApplied && KerKeyboardService.decreaseSpacebarHeight && key.longSpacebar) {
                keyBackground.setBounds(0, Math.round(key.height / 4f), key.width, Math.round((key.height*3)/4f));
            }
        }

        // The shadow copies the background bounds moved down by shadowOffsetPx. It is drawn first,
        // so only the offset strip shows below the background.
        if (keyBackgroundShadowOn && keyBackgroundShadow != null) {
            keyBackgroundShadow.setBounds(bounds.left, bounds.top + shadowOffsetPx, bounds.right, bounds.bottom + shadowOffsetPx);
        }

        if (keyBackgroundShadowOn && keyBackgroundShadow != null) {
            keyBackgroundShadow.draw(keyCanvas);
        }

        keyBackground.draw(keyCanvas);

        // The label is drawn after shift transformation; a key with no label falls back to its
        // preview icon.
        final String label = key.label == null? null : transformKeyLabel(key.label).toString();

        if (label != null) {
            // With a 48 px base, a one-character label is 48 px and a longer one is 26.4 px; a
            // user-extension key scales these by 0.9, e.g. 23.76.
            final float scale = key.userExtension ? 0.9f : 1.0f;
            final float scaledKeyTextSize = (label.length() > 1? keyTextSize * 0.55f : keyTextSize) * scale;
            paint.setTextSize(scaledKeyTextSize);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(key.modifier ? functionKeyLabelColor : key.userExtension ? userExtensionLabelColor : keyLabelColor);

            // Text size minus descent approximates the glyph height above the baseline; adding
            // half of it to the center places the glyphs about midway.
            final float labelHeight = paint.getTextSize()-paint.descent();

            // With zero padding, a 100×80 key and labelHeight 40, the baseline lands at (50, 40 +
            // 20) = (50, 60).
            keyCanvas.drawText(label,
                    keyPadding.left + (key.width-keyPadding.left-keyPadding.right)/2,
                    (key.height-keyPadding.top-keyPadding.bottom)/2 + (labelHeight/2) + keyPadding.top,
                    paint);
        } else if (key.previewIcon != null) {
            // The icon is centered in the padded area by its intrinsic size, translated there and
            // then translated back after drawing.
            int drawableX = keyPadding.left + (key.width - keyPadding.left
                    - keyPadding.right - key.previewIcon.getIntrinsicWidth()) / 2;
            int drawableY = keyPadding.top + (key.height - keyPadding.top
                    - keyPadding.bottom - key.previewIcon.getIntrinsicHeight()) / 2;
            keyCanvas.translate(drawableX, drawableY);
            key.previewIcon.setBounds(0, 0, key.previewIcon.getIntrinsicWidth(),
                    key.previewIcon.getIntrinsicHeight());
            // MULTIPLY tints the icon with the function-key label color.
            key.previewIcon.setColorFilter(functionKeyLabelColor, PorterDuff.Mode.MULTIPLY);
            key.previewIcon.draw(keyCanvas);
            keyCanvas.translate(-drawableX, -drawableY);
        }

        // Hints are right-aligned at the inner edge of the right padding.
        int hintXStartPoint = key.width - keyPadding.right;

        if (MainKeyboardView.userThemeApplied) {
            final int hintOffset = KerKeyboardService.hintOffset;
            // A user theme's hintOffset applies, but never less than the right padding: with
            // padding 6 and offset 4 on a 100 px key, hints end at x = 94.
            int validHintPreviewOffset = hintOffset < keyPadding.right ? keyPadding.right : hintOffset;
            hintXStartPoint = key.width - validHintPreviewOffset;
        }

        // Popup characters are drawn, shift-transformed, as a hint near the top edge.
        if (key.popupCharacters != null) {
            CharSequence popupCharacters = transformKeyLabel(key.popupCharacters);

            keyCanvas.drawText(popupCharacters.toString(),
                    hintXStartPoint,
                    keyPadding.top + ((hintPaint.getTextSize()-hintPaint.descent()) / 2),
                    hintPaint);
        }

        // The bottom hint appears only under these service flags, in password mode or when English
        // labels are forced on.
        if (key.hint != null && KerKeyboardService.hangulLabelOnEnglish
                && (KerKeyboardService.englishLabelAlways || KerKeyboardService.passwordMode)) {
            keyCanvas.drawText(key.hint.toString(),
                    hintXStartPoint,
                     keyPadding.top + key.height - (hintPaint.getTextSize() - hintPaint.descent()),
                    hintPaint);
        }

        keyCanvas.translate(-key.getX() - getPaddingLeft(), -key.getY() - getPaddingTop());
    }

    /**
     * Also passes the listener to every tracker already created; trackers made later get it in
     * getPointerTracker.
     */
    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        keyboardActionListener = listener;
        final int trackerNumber = pointerTrackers.size();
        for (int i = 0; i < trackerNumber; i++) {
            pointerTrackers.valueAt(i).setOnKeyboardActionListener(listener);
        }
    }

    public OnKeyboardActionListener getOnKeyboardActionListener() {
        return keyboardActionListener;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Dismisses the preview of the key being left, but only while previews are enabled.
     */
    @Override
    public void onKeyExit(int keyIndex, KeyPressHandler pointerTracker) {
        if (KerKeyboardService.keyPreviewOn) previewController.dismiss(keys[keyIndex], true);
    }

    /**
     * Returns true when a visible popup was closed, so the caller can treat the event as handled.
     */
    public boolean dismissPopupIfShowing() {
        if (popupContainer != null && popupContainer.getVisibility() == View.VISIBLE) {
            dismissPopupKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Shows a popup mini-keyboard above the key, or returns false if the key has no popup layout.
     * Each key's container is built once and cached in popupViews; later calls reuse it and only
     * place it again.
     */
    protected boolean showPopupKeyboard(final Key key) {
        if (key.popupResId == 0) return false;
        popupContainer = popupViews.get(key);
        if (popupContainer == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupContainer = inflater.inflate(popupLayoutResId, null);
            miniKeyboardView = popupContainer.findViewById(R.id.PopUpBaseView);

            View closePopUpView = popupContainer.findViewById(R.id.closeButton);
            if (closePopUpView != null) {
                closePopUpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a key whose first code is 46 and which has no popup characters,
                        // closing restores "," as its popup characters with the template popup
                        // layout.
                        if (key.codes[0] == 46 && key.popupCharacters == null) {
                            key.popupCharacters = ",";
                            key.popupResId = R.xml.kbd_popup_template;
                        }

                        dismissPopupKeyboard();
                    }
                });
            }

            // Forwards presses, releases, keys and text to this view's own listener, which must
            // already be set; a key or text commit also closes the popup, while move and cancel
            // are ignored.
            miniKeyboardView.setOnKeyboardActionListener(new OnKeyboardActionListener() {
                @Override
                public void onMoveEvent(int keyIndex, int keyCode, int direction, int distance) {

                }

                @Override
                public void onKey(int primaryCode, int[] keyCodes) {
                    keyboardActionListener.onKey(primaryCode, keyCodes);
                    dismissPopupKeyboard();
                }

                @Override
                public void onText(CharSequence text) {
                    keyboardActionListener.onText(text);
                    if (key.codes[0] == 46 && key.popupCharacters == null) {
                        key.popupCharacters = ",";
                        key.popupResId = R.xml.kbd_popup_template;
                    }
                    dismissPopupKeyboard();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onPress(int primaryCode) {
                    keyboardActionListener.onPress(primaryCode);
                }

                @Override
                public void onRelease(int primaryCode) {
                    keyboardActionListener.onRelease(primaryCode);
                }
            });

            PaddedKeyboard keyboard;
            // The popup keyboard is built from the key's popup characters when present, otherwise
            // from its popup layout alone. It is cached in a WeakHashMap keyed by the key.
            if (popupKeyboards.get(key) == null) {
                if (key.popupCharacters != null) {
                    keyboard = new PaddedKeyboard(getContext(), key.popupResId, key.popupCharacters, -1,
                            getPaddingLeft() + getPaddingRight());
                } else {
                    keyboard = new PaddedKeyboard(getContext(), key.popupResId);
                }
                popupKeyboards.put(key, keyboard);
            } else {
                keyboard = popupKeyboards.get(key);
            }

            miniKeyboardView.setKeyboard(keyboard);
            // AT_MOST limits the popup to this view's size before its measured size is used for
            // placement.
            popupContainer.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            // Cached and added to the overlay once; later shows reuse the container already in the
            // overlay.
            popupViews.put(key, popupContainer);
            previewPlacer.addView(popupContainer, KeyboardLayoutUtils.newLayoutParams(previewPlacer, 0, 0));
        } else {
            miniKeyboardView = popupContainer.findViewById(R.id.PopUpBaseView);
        }
        getLocationInWindow(windowLocation);

        // The popup's right edge lines up with the key's right edge and its bottom with the key's
        // top. A 60 px key at keyX 300 with a 200×120 popup at keyY 100 gives popupX = 160 and
        // popupY = -20.
        popupX = key.keyX + paddingLeft;
        popupY = key.keyY + paddingTop;
        popupX = popupX + key.width - popupContainer.getMeasuredWidth();
        popupY = popupY - popupContainer.getMeasuredHeight();

        final int x = popupX + windowLocation[0];
        final int y = popupY + windowLocation[1];

        // Shifting by the window location gives overlay coordinates, e.g. a window y of 500 turns
        // -20 into 480; a negative x is replaced by the left padding.
        KeyboardLayoutUtils.placeViewAt(popupContainer, x < 0 ? paddingLeft : x, y, popupContainer.getMeasuredWidth(), popupContainer.getMeasuredHeight());
        popupContainer.setVisibility(View.VISIBLE);

        // The full redraw lets keys redraw in their state now that the popup is showing.
        this.popupShowing = true;
        invalidateAllKeys();
        return true;
    }

    /**
     * Clearing the dirty set is enough, because the full redraw that follows covers every key.
     */
    public void invalidateAllKeys() {
        dirtyKeys.clear();
        fullRedrawNeeded = true;
        invalidate();
    }

    /**
     * Only works when a popup layout is configured and the index maps to a key. On success,
     * previews are dismissed, the tracker's input is locked and the tracker leaves the queue, so
     * other pointers' releases no longer affect it.
     */
    @Override
    public boolean onKeyCross(final int keyIndex, final KeyPressHandler tracker) {
        if (popupLayoutResId == 0) return false;
        final Key key = tracker.getKey(keyIndex);
        if (key == null) return false;
        final boolean success = showPopupKeyboard(key);
        if (success) {
            onKeyEnter(-1, tracker);
            tracker.lockInput();
            pointerQueue.remove(tracker);
        }
        return success;
    }

    private boolean swipeDisambiguation;

    private static final int MAX_POINTERS = 12;

    /**
     * Keeps pressed trackers in press order; this order lets an up event release the earlier
     * presses first.
     */
    static class PointerQueue {
        private ArrayList<KeyPressHandler> pointers = new ArrayList<>();
        public void add(KeyPressHandler tracker) {
            pointers.add(tracker);
        }
        /**
         * Works on a snapshot because entries are removed during the loop. It stops at the given
         * tracker, and modifier pointers stay queued so held modifiers survive.
         */
        public void cancelEarlier(KeyPressHandler tracker, long time) {
            KeyPressHandler[] queued = pointers.toArray(new KeyPressHandler[0]);
            for (KeyPressHandler earlier : queued) {
                if (earlier == tracker) break;
                if (!earlier.isCurrentKeyModifier()) {
                    earlier.onRelease(earlier.getLastX(), earlier.getLastY(), time);
                    earlier.lockInput();
                    pointers.remove(earlier);
                }
            }
        }
        /**
         * Compares by identity from the end and returns -1 when the tracker is absent.
         */
        public int lastIndexOf(KeyPressHandler lastTracker) {
            for (int i = pointers.size() - 1; i >= 0; i--) {
                final KeyPressHandler tracker = pointers.get(i);
                if (tracker == lastTracker) return i;
            }
            return -1;
        }
        /**
         * Releases each other pointer at its last position and locks its input. The queue is then
         * reset to just the given tracker, or to empty when it is null.
         */
        public void cancelAllExcept(KeyPressHandler tracker, long time) {
            for (KeyPressHandler p : pointers) {
                if (p == tracker) continue;
                p.onRelease(p.getLastX(), p.getLastY(), time);
                p.lockInput();
            }
            pointers.clear();
            if (tracker != null) pointers.add(tracker);
        }
        public void remove(KeyPressHandler tracker) {
            pointers.remove(tracker);
        }
    }

    public void setOnKeySwipeListener(OnKeySwipeListener listener) {
        keySwipeListener = listener;
    }

    protected OnKeySwipeListener getOnKeySwipeListener() {
        return keySwipeListener;
    }

    /**
     * A hardware canvas is drawn directly. A software canvas is redrawn into the offscreen bitmap
     * only when something changed, and the bitmap is copied to the screen on every frame.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (canvas.isHardwareAccelerated()) {
            drawKeys(canvas);
            return;
        }

        final boolean redrawNeeded = fullRedrawNeeded || !dirtyKeys.isEmpty();

        if (redrawNeeded || offscreenBitmap == null) {
            // A newly created bitmap is blank, so it forces a full redraw and is attached to the
            // shared canvas first.
            if (ensureOffscreenBitmap()) {
                fullRedrawNeeded = true;
                bitmapCanvas.setBitmap(offscreenBitmap);
            }
            drawKeys(bitmapCanvas);
        }
        canvas.drawBitmap(offscreenBitmap, 0, 0, null);
    }

    private void resetLongPressState() {
        longPressKeyIndex = -1;
        longPressCount = 0;
        longPressStartTime = -1;
        longPressTriggered = false;
    }

	/**
	 * Down, up and cancel act on the pointer at the action index; move updates every pointer. It
	 * always returns true so the view keeps receiving the rest of the stream.
	 */
	@SuppressLint("ClickableViewAccessibility")
    @Override
	public boolean onTouchEvent(final MotionEvent me) {
        final int action = me.getActionMasked();
        final int pointerCount = me.getPointerCount();
        this.pointerCount = pointerCount;
        final long eventTime = me.getEventTime();
        final int index = me.getActionIndex();
        final int id = me.getPointerId(index);
        final int x = (int)me.getX(index);
        final int y = (int)me.getY(index);

        // While a gesture is active and not canceled, move events are swallowed, and a second
        // pointer off a modifier cancels the gesture.
        if (gestureState.isActive() && !gestureState.isCanceled()) {
            if (action == MotionEvent.ACTION_MOVE) return true;
            final KeyPressHandler tracker = getPointerTracker(id);
            if (pointerCount > 1 && !tracker.isCurrentKeyModifier())
                gestureState.cancel();
        }

        if(action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < pointerCount; i++) {
                final KeyPressHandler tracker = getPointerTracker(me.getPointerId(i));
                tracker.onMove((int)me.getX(i), (int)me.getY(i), eventTime);
            }

        } else {
            final KeyPressHandler tracker = getPointerTracker(id);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onDownEvent(tracker, x, y, eventTime); break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    onUpEvent(tracker, x, y, eventTime); break;
                case MotionEvent.ACTION_CANCEL:
                    onCancelEvent(tracker, x, y, eventTime); break;
            }
        }

		return true;
	}

    /**
     * Resets the gesture, closes any popup, and removes the cached popups from the overlay so they
     * are built again on the next use.
     */
    public void releaseResources() {
        gestureState.reset();
        dismissPopupKeyboard();
        backgroundCanvas = null;
        for (View popup : popupViews.values()) previewPlacer.removeView(popup);
        popupViews.clear();
    }

    /**
     * The overlay's children, previews included, are removed before the rest is released.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        previewPlacer.removeAllViews();
        releaseResources();
    }
    
    /**
     * Width is the widest row plus horizontal padding, unless the offered width is below that plus
     * 10, in which case the offered width is used. A 1080 px row offered 1080 measures 1080;
     * offered 1200, it also measures 1080. Height ignores the spec.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Keyboard keyboard = this.keyboard;
        if (keyboard == null) {
            setMeasuredDimension(paddingLeft + paddingRight, paddingTop + paddingBottom);
        } else {
            int width = keyboard.getMaxRowWidth() + paddingLeft + paddingRight;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) < width + 10 ? MeasureSpec.getSize(widthMeasureSpec) : width, keyboard.getKeyboardHeight() + paddingTop + paddingBottom);
        }
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Hides the popup rather than removing it, so its cached container can be shown again.
     */
    protected void dismissPopupKeyboard() {
        if (popupContainer != null && popupContainer.getVisibility() == VISIBLE) {
            popupContainer.setVisibility(INVISIBLE);
            popupShowing = false;
            invalidateAllKeys();
        }
    }

    public int getKeyTextSize() {
        return keyTextSize;
    }

    public void setFunctionKeyBackground(Drawable background) {
        functionKeyBackground = background;
    }

    /**
     * drawKey reads these colors on every draw, so a change appears on the next redraw; these
     * setters do not invalidate the view themselves.
     */
    public void setKeyLabelColor(int color) {
        keyLabelColor = color;
    }

    public void setFunctionKeyLabelColor(int color) {
        functionKeyLabelColor = color;
    }

    public void setKeybackground(Drawable keyBackground) {
        this.keyBackground = keyBackground;
    }

    public Drawable getKeybackground() {
        return keyBackground;
    }

    /**
     * Updates the hint paint at once, since the paint is only built once in the constructor.
     */
    public void setKeyHintColor(int keyHintColor) {
        this.keyHintColor = keyHintColor;
        hintPaint.setColor(this.keyHintColor);
    }

    public void setKeyBackgroundShadow(Drawable keyBackgroundShadow) {
        this.keyBackgroundShadow = keyBackgroundShadow;
    }

    public void setKeyBackgroundShadowOn(boolean keyBackgroundShadowOn) {
        this.keyBackgroundShadowOn = keyBackgroundShadowOn;
    }

    public void setPopupParent(View v) {
        popupParent = v;
    }

    public void setProximityCorrectionEnabled(boolean enabled) {
        proximityCorrectionEnabled = enabled;
    }

    /**
     * The popup currently or most recently shown; null until the first popup is built.
     */
    private View popupContainer;
    private View popupParent;

    private int popupX;
    private int popupY;
    /**
     * Passed to every tracker along with the keys.
     */
    private float popupKeyOffset;

    public void setUserExtensionKeyLabelColor(int userExtensionLabelColor) {
        this.userExtensionLabelColor = userExtensionLabelColor;
    }

    /**
     * Order matters: previews are dismissed while the old keys are still installed, and the popup
     * and gesture are cleared before the swap.
     */
    public void setKeyboard(Keyboard keyboard) {

        if (this.keyboard != null) {
            dismissKeyPreview();
        }

        if (popupShowing) dismissPopupKeyboard();

        gestureState.reset();

        this.keyboard = keyboard;
        // Offsets by the negative padding plus the top offset, so touch coordinates map onto key
        // coordinates.
        keys = keyFinder.setKeyboard(keyboard, -getPaddingLeft(), -getPaddingTop() + keyboardTopOffset);
        SparseArray<KeyPressHandler> trackers = pointerTrackers;
        final int trackerNumber = trackers.size();
        for (int i = 0; i < trackerNumber; i++) {
            trackers.valueAt(i).setKeys(keys, popupKeyOffset);
        }
        keyboardChanged = true;
        invalidateAllKeys();
        requestLayout();
        // Runs after the keys are replaced, because updateTouchSlop reads this.keys.
        updateTouchSlop(keyboard);
        // Cached popups belong to the old keys, so they leave the overlay and are built again on demand.
        for (View popup : popupViews.values()) previewPlacer.removeView(popup);
        popupViews.clear();
    }

    /**
     * Passing -1 dismisses every active preview.
     */
    private void dismissKeyPreview() {
        onKeyEnter(-1, null);
    }

    private boolean proximityCorrectionEnabled;
    private int longPressKeyIndex;

    public interface OnKeySwipeListener {

    }

    public interface OnKeyboardActionListener {
        void onMoveEvent(int keyIndex, int keyCode, int direction, int distance);

        void onKey(int primaryCode, int[] keyCodes);

        void onText(CharSequence text);

        void onCancel();

        void onPress(int primaryCode);

        void onRelease(int primaryCode);
    }

    private MiniKeyboardView miniKeyboardView;
    private final Paint keyPaint;
    private Bitmap offscreenBitmap;

    private int serviceFlags;

    /**
     * Holds popup containers strongly by key until setKeyboard or releaseResources clears them.
     */
    private HashMap<Key,View> popupViews;
    /**
     * Weak keys let the popup keyboards of discarded Key objects be collected.
     */
    private WeakHashMap<Key,PaddedKeyboard> popupKeyboards;

    /**
     * A single finder shared by all trackers, so the keys, offsets and slop it holds apply to
     * every pointer.
     */
    private final KeyFinder keyFinder = new SwipeKeyFinder();
    final PointerQueue pointerQueue = new PointerQueue();

    /**
     * Pointer id to tracker, filled lazily by getPointerTracker.
     */
    private final SparseArray<KeyPressHandler> pointerTrackers = new SparseArray<>();

    /**
     * Shared with every tracker; it is reset on keyboard changes and on release.
     */
    private final KeyboardDispatcher gestureState = new KeyboardDispatcher();
    private long longPressStartTime;
    private boolean longPressTriggered;

    /**
     * Reused for every preview placement to avoid allocating on each key entry.
     */
    protected final int[] locationInWindow = PointUtil.newPoint();
    private int pointerCount = 1;
    private int[] pointerKeyIndices = new int[MAX_POINTERS];
    private final Canvas bitmapCanvas = new Canvas();
    private int prevKeyIndex = -1;
    protected int keyIndex = -1;
    private Rect clipRect = new Rect(0, 0, 0, 0);
    private int[] pointerKeys = new int[MAX_POINTERS];
    private StringBuilder stringBuilder = new StringBuilder(1);
    private Rect tempRect = new Rect();

    /**
     * The pointer count of the most recent touch event.
     */
    public int getPointerCount() {
        return pointerCount;
    }

    private OnKeySwipeListener keySwipeListener;
    protected boolean popupShowing;
}
