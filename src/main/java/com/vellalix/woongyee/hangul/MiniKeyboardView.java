package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

public class MiniKeyboardView extends KeyboardBaseView {
    private String tag = MiniKeyboardView.class.getSimpleName();

    public MiniKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only top and bottom padding are set here; left and right keep the base view's values.
        paddingTop = getResources().getDimensionPixelOffset(R.dimen.mini_keyboard_top_padding);
        paddingBottom = getResources().getDimensionPixelOffset(R.dimen.mini_keyboard_bottom_padding);
        setTheme(context);
    }

    /**
     * 16진수 문자열로 된 테마 색상 배열로 키 배경과 글자 색상을 설정한다.
     */
    private void applyColors(String[] themeColorHexes, int keyStrokeWidth, boolean isShadowOn, String shadowType, int keyCornerRadius) {
        // There is no shadow layer here, so isShadowOn and shadowType do not change the
        // result.
        int keyRightPadding = getResources().getDimensionPixelSize(R.dimen.key_right_padding);
        int keyLeftPadding = getResources().getDimensionPixelSize(R.dimen.key_left_padding);
        // Same index layout as the whiteTheme table in setTheme, except that index 0 is parsed but
        // does not set the background. userThemeValues must have at least 15 entries, and
        // themeColorHexes must be no longer than that.
        int[] themeColors = new int[KerKeyboardService.userThemeValues.length];

        // 각 테마 키들의 16진수 색상값을 파싱해 정수값으로 변환
        for(int i = 0; i < themeColorHexes.length; i++) {
            try {
                // 16진수 형식의 색상값은 그 앞에 "#"을 붙여야 색상값으로 파싱할 수 있다
                themeColors[i] = Color.parseColor("#".concat(themeColorHexes[i]));
            } catch (Exception e){
                Toast.makeText(getContext(), "테마 색상 적용 중 오류. 16진수의 수로 넣어주세요.", Toast.LENGTH_SHORT).show();
            }
        }

        // 키보드 배경색 설정
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

        int keyShadowBackgroundColor = themeColors[14];

        // DrawableLayer 설정
        GradientDrawable keyBg = new GradientDrawable();
        keyBg.setColor(Color.TRANSPARENT);

        GradientDrawable keyNormal = new GradientDrawable();
        keyNormal.setColor(themeColors[2]);
        keyNormal.setCornerRadius(keyCornerRadius);
        keyNormal.setStroke(keyStrokeWidth, themeColors[3]);

        GradientDrawable keyFunction = new GradientDrawable();
        keyFunction.setColor(themeColors[5]);
        keyFunction.setCornerRadius(keyCornerRadius);
        keyFunction.setStroke(keyStrokeWidth, themeColors[6]);

        GradientDrawable keyUserExtensionKey = new GradientDrawable();
        keyUserExtensionKey.setColor(themeColors[8]);
        keyUserExtensionKey.setCornerRadius(keyCornerRadius);
        keyUserExtensionKey.setStroke(keyStrokeWidth, themeColors[9]);

        GradientDrawable keySpacebar = new GradientDrawable();
        keySpacebar.setColor(themeColors[11]);
        keySpacebar.setCornerRadius(keyCornerRadius);
        keySpacebar.setStroke(keyStrokeWidth, themeColors[12]);

        GradientDrawable keyPressed = new GradientDrawable();
        keyPressed.setColor(themeColors[13]);
        keyPressed.setCornerRadius(keyCornerRadius);
        // The stroke uses the fill colour, so a pressed key shows no visible border.
        keyPressed.setStroke(keyStrokeWidth, themeColors[13]);

        // 각 Drawable들에 대해 DrawableLayer 만들기
        LayerDrawable normalLayers = new LayerDrawable(new Drawable[]{keyBg, keyNormal});
        LayerDrawable functionLayers = new LayerDrawable(new Drawable[]{keyBg, keyFunction});
        LayerDrawable userExtensionKeyLayers = new LayerDrawable(new Drawable[]{keyBg, keyUserExtensionKey});
        LayerDrawable spacebarLayers = new LayerDrawable(new Drawable[]{keyBg, keySpacebar});
        LayerDrawable pressedLayers = new LayerDrawable(new Drawable[]{keyBg, keyPressed});

        // 각 Key간 패딩 설정
        normalLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        functionLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        userExtensionKeyLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        spacebarLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);

        // 키보드 키 배경 설정
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_single}, functionLayers);
        stateListDrawable.addState(new int[]{R.attr.state_userextensionkey}, userExtensionKeyLayers);
        stateListDrawable.addState(new int[]{R.attr.state_spacebar_key_normal}, spacebarLayers);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedLayers);
        stateListDrawable.addState(new int[]{}, normalLayers);
        setKeybackground(stateListDrawable);

        // 키 글씨 색상 설정
        setKeyHintColor(themeColors[1]);
        setKeyLabelColor(themeColors[4]);
        setFunctionKeyLabelColor(themeColors[7]);
        setUserExtensionKeyLabelColor(themeColors[10]);
    }

    /**
     * Only whiteTheme and userTheme call applyColors; any other name keeps the base view's
     * styling. This never sets userThemeApplied or a shadow drawable. keyboardTheme must be non-null.
     */
    private void setTheme(Context context) {
        // 테마 설정 (blackTheme은 기본 배경을 그대로 사용)
        if (!KerKeyboardService.keyboardTheme.equals("blackTheme")) {
            if (KerKeyboardService.keyboardTheme.equals("whiteTheme")) {
                // KeyaBackgroundColor: 0
                // KeyHintColor = 1
                // KeyColor:[2, 3]
                // KeyLabelColor: 4
                // FunctionKeyColor: [5, 6]
                // FunctionKeyLabelColor: 7
                // UserExtensionKeyColor: [8, 9]
                // UserExtensionModeKeyLabeColor: 10
                // SpacebarKeyColor: [11, 12]
                // KeyaPressedColor: 13
                String[] colors = {
                        "d4d4d4",
                        "9c9c9c",
                        "ffffff",
                        "ffffff",
                        "000000",
                        "b2b2b2",
                        "b2b2b2",
                        "0091ea",
                        "b2b2b2",
                        "b2b2b2",
                        "000000",
                        "ffffff",
                        "ffffff",
                        "0091ea",
                        "ffffff"};
                // The stroke is in pixels, 2 px on every density. The shadow flag and "darkGray"
                // passed below have no effect in this view.
                int keyStrokeWidth = 2;
                boolean isShadowOn = true;
                String shadowType = "darkGray";
                int keyCornerRadius = getResources().getDimensionPixelSize(R.dimen.key_corner_radius);
                applyColors(colors, keyStrokeWidth, isShadowOn, shadowType, keyCornerRadius);
            } else {
                if (KerKeyboardService.keyboardTheme.equals("userTheme")) {
                    applyColors(KerKeyboardService.userThemeValues, KerKeyboardService.strokeWidth,
                            KerKeyboardService.userShadowOn, KerKeyboardService.shadowType,
                            KerKeyboardService.keyCornerRadius);
                }
            }
        }
    }
}
