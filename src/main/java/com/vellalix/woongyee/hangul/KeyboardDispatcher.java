/*
 * Main-looper Handler that drives long press and key repeat for a KeyPressHandler. The start
 * methods post a delayed message carrying the key index in arg1 and the tracker in obj, and
 * handleMessage calls back into that tracker. A repeat message re-posts itself, so a repeat only
 * stops when cancel, cancelKeyTimers or reset removes it. The inKeyRepeat and canceled flags are
 * only stored here, for the view to set and read around its touch handling.
 */
package com.vellalix.woongyee.hangul;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Long-press and key-repeat timers of a keyboard view, run on the main looper, and the state of a
 * key held in repeat that the view's onTouchEvent asks about.
 */
public class KeyboardDispatcher extends Handler {

    private static final int MSG_LONGPRESS = 1;
    private static final int MSG_REPEAT_KEY = 2;
    // 반복 입력 간격(ms)
    private static final int REPEAT_INTERVAL = 50;

    private boolean inKeyRepeat;
    private boolean canceled;

    public KeyboardDispatcher() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        final KeyPressHandler tracker = (KeyPressHandler) msg.obj;
        switch (msg.what) {
            case MSG_LONGPRESS:
                // The tracker receives the key index and itself back, so the long press is
                // reported to the tracker that started the timer.
                tracker.onLongPress(msg.arg1, tracker);
                break;
            case MSG_REPEAT_KEY:
                tracker.startKeyPress(msg.arg1);
                // Sending the key and then re-arming gives one key per REPEAT_INTERVAL; e.g. with
                // a first delay of 400 ms, keys go at 400, 450, 500 ms and so on until the message
                // is removed.
                startKeyRepeatTimer(REPEAT_INTERVAL, msg.arg1, tracker);
                break;
        }
    }

    public void startLongPressTimer(long delay, int keyIndex, KeyPressHandler tracker) {
        // Removing the pending message first keeps at most one long-press timer, so a new press
        // replaces the old timer rather than adding a second.
        removeMessages(MSG_LONGPRESS);
        sendMessageDelayed(obtainMessage(MSG_LONGPRESS, keyIndex, 0, tracker), delay);
    }

    public void startKeyRepeatTimer(long delay, int keyIndex, KeyPressHandler tracker) {
        removeMessages(MSG_REPEAT_KEY);
        sendMessageDelayed(obtainMessage(MSG_REPEAT_KEY, keyIndex, 0, tracker), delay);
    }

    public void setInKeyRepeat(boolean inKeyRepeat) {
        this.inKeyRepeat = inKeyRepeat;
        // Starting or stopping a repeat also clears an earlier cancel.
        canceled = false;
    }

    public void cancelLongPressTimer() {
        removeMessages(MSG_LONGPRESS);
    }

    // 키를 떼면 두 타이머와 반복 상태를 모두 끝낸다.
    public void cancelKeyTimers() {
        removeMessages(MSG_REPEAT_KEY);
        removeMessages(MSG_LONGPRESS);
        inKeyRepeat = false;
        canceled = false;
    }

    /** True while a key held in repeat is being pressed. */
    public boolean isActive() {
        return inKeyRepeat;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Stops the repeat of the held key, for example when a second key is pressed, and lets the
     * following events through.
     */
    public void cancel() {
        removeMessages(MSG_REPEAT_KEY);
        // The long-press timer keeps running, and isCanceled stays true until setInKeyRepeat,
        // cancelKeyTimers or reset clears it.
        canceled = true;
    }

    public void reset() {
        // A null token removes every message and posted callback of this handler, not only the two
        // timers.
        removeCallbacksAndMessages(null);
        inKeyRepeat = false;
        canceled = false;
    }
}
