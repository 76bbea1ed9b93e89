/*
 * Turns one pointer's touch events into key output: each gesture is onPress, then any onMove
 * calls, then onRelease or cancelGesture, and setKeys must run before any of them. The nested
 * TouchTracker keeps the touch-down point and key, the tracked key and the last looked-up point;
 * these drive hysteresis, swipe detection and the key chosen on release. Keys are normally
 * committed on release through pressKey, which also does multi-tap: a key with several codes,
 * tapped again within multiTapTimeout, gets code -67 and then its next code. Timers go through
 * KeyboardDispatcher, highlight and long-press results go to KeyListener, and key codes and text
 * go to OnKeyboardActionListener. Certain swipes set a pending action that replaces the normal key
 * output on release.
 */
package com.vellalix.woongyee.hangul;

public class KeyPressHandler {

    private static final int[] MODIFIER_CODES = new int[]{
            -67
    };
    private final KeyboardDispatcher dispatcher;
    private final KeyFinder keyLocator;
    private final KeyListener callback;
    private final TouchTracker tracker;
    public final int pointerId;
    private final int keyRepeatDelay;
    private final int longPressDelay;
    private final StringBuilder pressBuffer = new StringBuilder(1);
    /**
     * Time of the last committed key, taken by pressKey from the release event time. It is -1
     * after resetState or startKeyPress, and updateMultiStroke measures multiTapTimeout from it.
     */
    private long pressTime;
    private Keyboard.Key[] keys;
    /**
     * Index of the last committed key, compared with the next tap's key to detect a multi-tap
     * repeat. It is separate from TouchTracker's own currentKey.
     */
    private int currentKey;
    /**
     * Entry of a multi-code key's codes to send next. -1 marks a first tap, which pressKey turns
     * into 0 without sending -67.
     */
    private int repeatIndex;
    /**
     * Square of the maxDistance given to setKeys. It stays -1 until then, which makes
     * isWithinHysteresis throw.
     */
    private int hysteresisSquared = -1;
    /**
     * Key last passed to setHighlightedKey, kept so that only a change of key releases the old key
     * and presses the new one.
     */
    private int highlightedKey = -1;
    /**
     * Set by onLongPress on a space key. It enables the spacebar move events in onMove and blocks
     * the language-switch swipe.
     */
    private boolean spacePressed;
    /**
     * Set once onMove recognises a swipe. From then on key tracking stops for the gesture, and
     * onRelease fires pendingAction instead of committing a key.
     */
    private boolean actionPending;
    /**
     * Set when the pressed key has more than one code, so pressKey picks codes[repeatIndex]
     * instead of codes[0].
     */
    private boolean multiStrokeActive;
    /**
     * Set when a repeatable key was already committed on press, so onRelease does not commit it
     * again.
     */
    private boolean repeatFired;
    /**
     * Blocks onMove, highlight changes and the release commit until the next onPress clears it.
     */
    private boolean inputLocked;
    private PendingAction pendingAction;
    /**
     * Raised by setKeys. After listener.onPress, which may install new keys, onPress and onMove
     * check it and look up the touch again on the new layout.
     */
    private boolean keysChanged;
    private KeyboardBaseView.OnKeyboardActionListener listener;
    private final int multiTapTimeout;

    public KeyPressHandler(int pointerId,
                           KeyboardDispatcher dispatcher,
                           KeyFinder keyLocator,
                           KeyListener callback) {

        // All three collaborators are dereferenced without checks later, so a null is rejected
        // here.
        if (callback == null || dispatcher == null || keyLocator == null)
            throw new NullPointerException();

        this.pointerId = pointerId;
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.keyLocator = keyLocator;

        tracker = new TouchTracker(keyLocator);

        // keyRepeatDelay is the key-repeat timer delay and longPressDelay the long-press delay.
        // multiTapTimeout is the window in which a second tap counts as multi-tap.
        keyRepeatDelay = 400;
        longPressDelay = KerKeyboardService.timeoutLongpress;
        multiTapTimeout = 400;

        // Starts with no committed key, so the first tap can never count as a multi-tap repeat.
        resetState();
    }

    private double distance(int x1, int y1, int x2, int y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    // 키 영역까지의 거리의 제곱
    private int squaredDistanceToKey(int x, int y, Keyboard.Key key) {

        // Clamps the point onto the key rectangle and measures to the clamped point, so any point
        // inside gives 0. E.g. a key spanning x 10 to 50 and a point at x 60 within its height
        // gives dx 10 and a result of 100.
        final int left = key.keyX;
        final int right = key.keyX + key.width;
        final int top = key.keyY;
        final int bottom = key.keyY + key.height;

        final int clampedX = (x < left) ? left
                : (x > right ? right : x);

        final int clampedY = (y < top) ? top
                : (y > bottom ? bottom : y);

        int dx = x - clampedX;
        int dy = y - clampedY;

        return dx * dx + dy * dy;
    }

    /**
     * Commits the key at hit: a key with outputText sends that text, any other key sends one code.
     * The key and timestamp are then stored for the next updateMultiStroke.
     */
    private void pressKey(int hit, int x, int y, long timestamp) {

        KeyboardBaseView.OnKeyboardActionListener l = this.listener;
        Keyboard.Key key = getKey(hit);
        // An out-of-range hit, e.g. a release off the keys, only cancels and leaves the multi-tap
        // state as it was.
        if (key == null) {
            if (l != null)
                l.onCancel();
            return;
        }

        int finalCode;

        if (key.outputText != null) {
            if (l != null) {
                l.onText(key.outputText);
                // Text keys report their release with 0 rather than a key code.
                l.onRelease(0);
            }
        } else {
            finalCode = key.codes[0];
            int[] resultBuffer = keyLocator.createHitBuffer();
            keyLocator.findKey(x, y, resultBuffer);

            // 멀티탭: 이전 입력을 지우고 다음 코드를 입력한다.
            if (multiStrokeActive) {
                // For a key with three codes, successive quick taps send codes[0], then -67 and
                // codes[1], then -67 and codes[2], then -67 and codes[0] again.
                if (repeatIndex != -1) {
                    listener.onKey(-67, null);
                } else {
                    repeatIndex = 0;
                }
                finalCode = key.codes[repeatIndex];
            }

            if (resultBuffer.length >= 2 && resultBuffer[0] != finalCode && resultBuffer[1] == finalCode) {
                resultBuffer[1] = resultBuffer[0];
                resultBuffer[0] = finalCode;
            }

            if (l != null) {
                l.onKey(finalCode, null);
                l.onRelease(finalCode);
            }
        }

        // These two values are what the next updateMultiStroke compares against.
        currentKey = hit;
        pressTime = timestamp;
    }

    /**
     * Runs on each press, before the key is committed on release, and decides whether this tap
     * continues a multi-tap sequence.
     */
    private void updateMultiStroke(long eventTime, int hit) {

        Keyboard.Key key = getKey(hit);
        if (key == null)
            return;

        // A tap counts as a repeat only on the same key within multiTapTimeout of the last press.
        // For example, pressTime 1000 accepts taps before 1400.
        final boolean reuse = eventTime < (pressTime + multiTapTimeout) && hit == currentKey;

        // On a repeat, a multi-code key advances repeatIndex cyclically, e.g. index 2 of 3 codes
        // wraps to 0. A fresh tap gets -1.
        if (key.codes.length > 1) {
            multiStrokeActive = true;
            repeatIndex = reuse ? ((repeatIndex + 1) % key.codes.length) : -1;
            return;
        }

        // A single-code key that is not a quick repeat clears multiStrokeActive, so pressKey goes
        // back to sending codes[0].
        if (!reuse)
            resetState();
    }

    /**
     * Returns true when the touch still belongs to the tracked key: either the same key, or a
     * point within the hysteresis distance of its rectangle. E.g. maxDistance 10 gives 100, so a
     * point 9 px outside (81) stays on the key.
     */
    private boolean isWithinHysteresis(int x, int y, int hit) {

        if (keys == null || hysteresisSquared < 0) {
            throw new IllegalStateException("keyboard and/or hysteresis not set");
        }

        int current = tracker.getCurrentKey();
        if (hit == current)
            return true;

        if (isValidKey(current)) {
            return squaredDistanceToKey(x, y, keys[current]) < hysteresisSquared;
        }

        return false;
    }

    // 0: 오른쪽, 1: 위, 2: 왼쪽, 3: 아래, -1: 그 외
    private int getSwipeDirection(int x0, int y0, int x1, int y1) {

        // The y difference is negated because screen y grows downward, so an upward move gives a
        // positive angle. Each direction covers a 60-degree sector around its axis, and the
        // diagonals return -1; e.g. +10 x and -10 y (up and right) gives 45 degrees, which returns
        // -1.
        double angle = Math.atan2(-(y1 - y0), x1 - x0);

        final double PI = Math.PI;
        if (-PI / 6 < angle && angle < PI / 6)
            return 0;
        if (PI / 3 < angle && angle < 2 * PI / 3)
            return 1;
        if ((-PI <= angle && angle < -5 * PI / 6) || (5 * PI / 6) < angle && angle <= PI)
            return 2;
        if (-2 * PI / 3 < angle && angle < -PI / 3)
            return 3;

        return -1;
    }

    /**
     * Needs keys set by setKeys. Any negative index, including the -1 used for no key, is invalid.
     */
    private boolean isValidKey(int hit) {
        return hit >= 0 && hit < keys.length;
    }

    /**
     * currentKey -1 keeps the next tap on any valid key from counting as a repeat, so a new
     * multi-tap sequence starts.
     */
    private void resetState() {
        currentKey = -1;
        repeatIndex = 0;
        pressTime = -1;
        multiStrokeActive = false;
    }

    private boolean isModifierKey(int hit) {

        Keyboard.Key key = getKey(hit);
        if (key == null)
            return false;

        int code = key.codes[0];
        return code == -59 || code == -204;
    }

    private void updateHighlight(int hit) {
        setHighlightedKey(hit);
    }

    private void startLongPressTimer(int hit) {
        dispatcher.startLongPressTimer(longPressDelay, hit, this);
    }

    public Keyboard.Key getKey(int hit) {
        return isValidKey(hit) ? keys[hit] : null;
    }

    /**
     * Starts a gesture: records the touch-down point and key, clears the per-gesture flags,
     * updates the multi-tap state and arms timers. Only repeatable keys are committed here.
     */
    public void onPress(int x, int y, long eventTime) {

        TouchTracker tracker = this.tracker;
        int hit = tracker.update(x, y, eventTime);

        // keysChanged is cleared first, so only a layout change made by listener.onPress below
        // triggers the second lookup.
        keysChanged = false;
        inputLocked = false;
        repeatFired = false;
        actionPending = false;
        spacePressed = false;
        pendingAction = PendingAction.NOTHING;

        updateMultiStroke(eventTime, hit);

        if (listener != null && isValidKey(hit)) {
            listener.onPress(keys[hit].codes[0]);

            if (keysChanged) {
                keysChanged = false;
                hit = tracker.update(x, y, eventTime);
            }
        }

        if (isValidKey(hit)) {
            // A repeatable key is committed at once and then repeated by the timer. repeatFired
            // keeps onRelease from committing it a second time.
            if (keys[hit].repeatable) {
                startKeyPress(hit);
                dispatcher.startKeyRepeatTimer(keyRepeatDelay, hit, this);
                repeatFired = true;
            }

            // Keys with stickyFlag get the repeat timer but are not committed here, and the
            // dispatcher is marked as in key repeat.
            if (keys[hit].stickyFlag) {
                dispatcher.startKeyRepeatTimer(keyRepeatDelay, hit, this);
                dispatcher.setInKeyRepeat(true);
            }

            startLongPressTimer(hit);
        }

        updateHighlight(hit);
    }

    /**
     * Handles a long press on a valid key: a space key sets spacePressed for onMove, the highlight
     * is dropped, and the key goes to callback.onKeyCross.
     */
    public void onLongPress(int nearestKeyIndex, KeyPressHandler owner) {
        if (isValidKey(nearestKeyIndex)) {
            if (isSpaceKey(nearestKeyIndex)) {
                spacePressed = true;
            }
            updateHighlight(-1);

            callback.onKeyCross(nearestKeyIndex, owner);
        }
    }

    public void setOnKeyboardActionListener(KeyboardBaseView.OnKeyboardActionListener listener) {
        this.listener = listener;
    }

    /**
     * The radius is squared and truncated, e.g. 12.5 gives 156. Null keys or a negative radius
     * throw IllegalArgumentException.
     */
    public void setKeys(Keyboard.Key[] newKeys, float maxDistance) {

        if (newKeys == null || maxDistance < 0) {
            throw new IllegalArgumentException();
        }

        keys = newKeys;
        hysteresisSquared = (int) (maxDistance * maxDistance);
        keysChanged = true;
    }

    public boolean isCurrentKeyModifier() {
        return isModifierKey(tracker.getCurrentKey());
    }

    /**
     * Looks the point up directly, without changing the tracker's state.
     */
    public boolean isModifierAt(int x, int y) {
        return isModifierKey(keyLocator.findKey(x, y, null));
    }

    /**
     * Stays in effect until the next onPress; onRelease calls it after a pending swipe action
     * fires.
     */
    public void lockInput() {
        inputLocked = true;
    }

    /**
     * Tracks the finger. A swipe from the touch-down point may set a pending action and stop here.
     * Otherwise the tracked key changes only when the finger enters a key with none tracked, or
     * moves beyond the hysteresis distance of the tracked key.
     */
    public void onMove(int x, int y, long eventTime) {

        if (inputLocked)
            return;

        TouchTracker tracker = this.tracker;
        int hit = tracker.locateTouch(x, y);

        final int previous = tracker.getCurrentKey();
        Keyboard.Key prevKey = getKey(previous);
        Keyboard.Key downKey = getKey(tracker.getKeyIndex());

        // Distance and direction are measured from the touch-down point kept by
        // TouchTracker.update, not from the previous move.
        final double displacement = distance(tracker.getX(), tracker.getY(), x, y);
        final int swipeDistance = (int) displacement;
        final int swipeDir = getSwipeDirection(tracker.getX(), tracker.getY(), x, y);

        if (swipeDistance >= KerKeyboardService.tapSlopPx) {
            // With spacebarLongpressAction 2, a horizontal swipe after a long press on a long
            // spacebar reports each move to the listener with code 32, the direction and the swipe
            // length.
            if (KerKeyboardService.spacebarLongpressAction == 2 && spacePressed &&
                    downKey != null && downKey.longSpacebar &&
                    (swipeDir == 0 || swipeDir == 2)) {
                actionPending = true;
                listener.onMoveEvent(tracker.getKeyIndex(),
                        32, swipeDir, swipeDistance);
            }

            if (downKey != null && downKey.userExtension &&
                    downKey.getCode() == -504 &&
                    (swipeDir == 0 || swipeDir == 2)) {
                actionPending = true;
                listener.onMoveEvent(tracker.getKeyIndex(),
                        downKey.getCode(), swipeDir, swipeDistance);
            }

            // Without a long press, a horizontal spacebar swipe of at least the sensitivity
            // distance queues a language switch, which fires on release.
            if (KerKeyboardService.swipeLanguageChange && !spacePressed &&
                    swipeDistance >= KerKeyboardService.swipeSpacebarSensitivityPx &&
                    downKey != null && downKey.longSpacebar &&
                    (swipeDir == 0 || swipeDir == 2)) {
                actionPending = true;
                pendingAction = PendingAction.LANGUAGE_SWITCH;
            }
        }

        // ㄱ, ㄷ, ㅂ, ㅅ, ㅈ 키를 아래로 밀면 쌍자음
        if (KerKeyboardService.swipeSsangjaumOn && swipeDistance >= KerKeyboardService.popupSwipeThreshold &&
                swipeDir == 3 && downKey != null && (
                downKey.getCode() == 0x3131 || downKey.getCode() == 0x3137 ||
                        downKey.getCode() == 0x3148 || downKey.getCode() == 0x3142 ||
                        downKey.getCode() == 0x3145)) {
            // Key timers are cancelled so that neither a long press nor a repeat fires during the
            // swipe. onRelease then sends the touch-down key's code plus one.
            actionPending = true;
            pendingAction = PendingAction.SSANGJAUM;
            dispatcher.cancelKeyTimers();
        }

        // Once a swipe is pending, the gesture stops tracking keys, because actionPending stays
        // set until onRelease, cancelGesture or the next onPress.
        if (actionPending)
            return;

        if (isValidKey(hit)) {
            // Entering a key with none tracked, e.g. sliding in from outside the keys, acts like a
            // new press: listener.onPress, then record the key, then the long-press timer.
            if (prevKey == null) {
                if (listener != null) {
                    listener.onPress(getKey(hit).codes[0]);

                    if (keysChanged) {
                        keysChanged = false;
                        hit = tracker.locateTouch(x, y);
                    }
                }

                tracker.recordKeys(hit, x, y);
                startLongPressTimer(hit);
            } else if (!isWithinHysteresis(x, y, hit)) {
                resetState();

                if (listener != null && keysChanged) {
                    keysChanged = false;
                    hit = tracker.locateTouch(x, y);
                }

                tracker.recordKeys(hit, x, y);
                startLongPressTimer(hit);
            }
        } else {
            // Moving off all keys beyond hysteresis releases the previous key's first code. It
            // also records the invalid hit, so prevKey is null on the next move, and stops the
            // long-press timer.
            if (prevKey != null) {
                if (!isWithinHysteresis(x, y, hit)) {
                    KeyboardBaseView.OnKeyboardActionListener l = listener;

                    if (l != null) {
                        l.onRelease(prevKey.codes[0]);
                    }

                    resetState();

                    tracker.recordKeys(hit, x, y);
                    dispatcher.cancelLongPressTimer();
                }
            }
        }

        // The highlight follows the tracked key, which stays the old key while the finger is
        // within hysteresis.
        updateHighlight(tracker.getCurrentKey());
    }

    public boolean isSpaceKey(int hit) {
        Keyboard.Key key = getKey(hit);
        return key != null && key.codes[0] == ' ';
    }

    /**
     * Ends a gesture without committing: stops timers, drops the highlight and any pending swipe,
     * and asks the callback to redraw the tracked key.
     */
    public void cancelGesture() {

        dispatcher.cancelKeyTimers();
        updateHighlight(-1);
        actionPending = false;

        int current = tracker.getCurrentKey();
        if (isValidKey(current)) {
            callback.onKeyHighlight(keys[current]);
        }
    }

    /**
     * highlightedKey is updated before the equality check. The old key is released and reported
     * before the new one is pressed, so the callback sees exit before enter.
     */
    public void setHighlightedKey(int hit) {
        if (inputLocked) {
            return;
        }
        int old = this.highlightedKey;
        highlightedKey = hit;

        if (hit == old) {
            return;
        }

        if (isValidKey(old)) {
            keys[old].release();
            callback.onKeyHighlight(keys[old]);

            callback.onKeyExit(old, this);
        }

        if (isValidKey(hit)) {
            keys[hit].press();
            callback.onKeyHighlight(keys[hit]);

            callback.onKeyEnter(hit, this);
        }
    }

    /**
     * Ends a gesture. A pending swipe fires and locks input, so no key is committed. Otherwise the
     * key under the finger, or the tracked key while within hysteresis, is committed unless a
     * repeat already did so.
     */
    public void onRelease(int x, int y, long eventTime) {

        dispatcher.cancelKeyTimers();
        updateHighlight(-1);

        if (actionPending) {
            switch (pendingAction) {
                case LANGUAGE_SWITCH:
                    listener.onKey(-204, null);
                    break;

                // Adding one to a compatibility jamo gives its doubled form, e.g. 0x3131 ㄱ becomes
                // 0x3132 ㄲ. onMove already checked that this touch-down key is one of the five
                // consonants.
                case SSANGJAUM:
                    Keyboard.Key baseKey = getKey(tracker.getKeyIndex());
                    listener.onKey(baseKey.getCode() + 1, null);
                    break;

                default:
                    break;
            }
            lockInput();
        }

        // inputLocked may also come from an earlier lockInput call made outside this release.
        actionPending = false;
        if (inputLocked)
            return;

        int hit = tracker.locateAlternate(x, y);
        // Snapping to the tracked key and its recorded point means a small drift onto a
        // neighbouring key still commits the key the touch started on.
        if (isWithinHysteresis(x, y, hit)) {
            hit = tracker.getCurrentKey();
            x = tracker.getCurrentX();
            y = tracker.getCurrentY();
        }

        if (!repeatFired) {
            pressKey(hit, x, y, eventTime);
        }

        if (isValidKey(hit)) {
            callback.onKeyHighlight(keys[hit]);
        }
    }

    /**
     * Returns the last point passed to the tracker's key lookup, whether it came from a press, a
     * move or a release.
     */
    public int getLastX() {
        return tracker.getLastTouchX();
    }

    /**
     * Commits a key without a touch. Sticky keys send their label as text and release with -13;
     * other keys go through pressKey at their top-left corner. Both paths store pressTime -1, so
     * for ordinary event times the next tap is never a multi-tap repeat.
     */
    public void startKeyPress(int hit) {

        Keyboard.Key key = getKey(hit);
        if (key == null)
            return;

        if (key.stickyFlag) {
            listener.onText(key.label);
            listener.onRelease(-13);

            currentKey = hit;
            pressTime = -1;

        } else {
            pressKey(hit, key.keyX, key.keyY, -1);
        }
    }

    public int getLastY() {
        return tracker.getLastTouchY();
    }

    /**
     * Chosen in onMove and fired in onRelease. The spacebar and -504 move-event swipes leave it
     * NOTHING, so on release they only lock input.
     */
    public enum PendingAction {NOTHING, LANGUAGE_SWITCH, SSANGJAUM}

    /**
     * Receives highlight changes from setHighlightedKey, cancelGesture and onRelease, and long
     * presses from onLongPress. The handler passed in identifies the pointer.
     */
    public interface KeyListener {
        void onKeyHighlight(Keyboard.Key key);

        void onKeyExit(int keyIndex, KeyPressHandler owner);

        void onKeyEnter(int keyIndex, KeyPressHandler owner);

        boolean onKeyCross(int keyIndex, KeyPressHandler owner);
    }

    /**
     * Keeps three sets of coordinates: the touch-down point and key, which only update sets; the
     * tracked key and its point, set by recordKeys; and the last looked-up point, set on every
     * lookup.
     */
    private static class TouchTracker {

        private final KeyFinder keyLocator;
        private int touchX;
        private int touchY;
        private long touchTime;
        private int keyIndex;
        private int currentKey = -1;
        private int currentX;
        private int currentY;
        private int lastX;
        private int lastY;

        public TouchTracker(KeyFinder keyLocator) {
            this.keyLocator = keyLocator;
        }

        private int locateKey(int x, int y) {
            lastX = x;
            lastY = y;
            return keyLocator.findKey(x, y, null);
        }

        public int getCurrentKey() {
            return currentKey;
        }

        public int locateTouch(int x, int y) {
            return locateKey(x, y);
        }

        /**
         * x and y are read back through getCurrentX and getCurrentY.
         */
        public int recordKeys(int hit, int x, int y) {
            currentKey = hit;
            currentX = x;
            currentY = y;
            return hit;
        }

        /**
         * Called once per gesture from onPress. It also resets the tracked key to the touch-down
         * key.
         */
        public int update(int x, int y, long t) {
            touchX = x;
            touchY = y;
            touchTime = t;
            keyIndex = locateKey(x, y);
            return recordKeys(keyIndex, x, y);
        }

        public int getCurrentX() {
            return currentX;
        }

        public int locateAlternate(int x, int y) {
            return locateKey(x, y);
        }

        public int getCurrentY() {
            return currentY;
        }

        public int getX() {
            return touchX;
        }

        public int getY() {
            return touchY;
        }

        public int getKeyIndex() {
            return keyIndex;
        }

        public int getLastTouchX() {
            return lastX;
        }

        public int getLastTouchY() {
            return lastY;
        }
    }
}
