/*
 * Finds an enabled input method that offers a subtype whose mode is "voice", and switches input to
 * it. findVoiceInputMethod scans the enabled methods in the order the system lists them and
 * returns the first that has such a subtype. startVoiceInput then switches to that method with
 * that subtype.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

/**
 * Switches the keyboard to an enabled input method that offers a voice subtype, such as Google
 * voice typing.
 */
public class VoiceInputHelper {

    private static final String VOICE_MODE = "voice";

    private final InputMethodService service;

    public VoiceInputHelper(InputMethodService service) {
        this.service = service;
    }

    public static boolean isAvailable(Context context) {
        return findVoiceInputMethod(context) != null;
    }

    public void startVoiceInput() {
        final InputMethodInfo info = findVoiceInputMethod(service);
        if (info == null) {
            // Does nothing when no enabled method has a voice subtype; isAvailable lets a caller
            // check this first.
            return;
        }
        final InputMethodManager imm =
                (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
        final InputMethodSubtype subtype = findVoiceSubtype(imm, info);
        // From API 28 the service can switch itself; earlier releases need the input window's
        // token for the InputMethodManager call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            service.switchInputMethod(info.getId(), subtype);
        } else {
            final IBinder token = service.getWindow().getWindow().getAttributes().token;
            imm.setInputMethodAndSubtype(token, info.getId(), subtype);
        }
    }

    private static InputMethodInfo findVoiceInputMethod(Context context) {
        final InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            if (findVoiceSubtype(imm, info) != null) {
                return info;
            }
        }
        return null;
    }

    // 음성 입력 모드의 subtype, 없으면 null
    private static InputMethodSubtype findVoiceSubtype(InputMethodManager imm, InputMethodInfo info) {
        // Passing true also counts subtypes the system enabled implicitly, not only ones the user
        // chose.
        for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(info, true)) {
            if (VOICE_MODE.equals(subtype.getMode())) {
                return subtype;
            }
        }
        return null;
    }
}
