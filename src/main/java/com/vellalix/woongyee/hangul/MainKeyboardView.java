/*
 * Draws and drives the main soft keyboard on top of KeyboardBaseView. The constructor takes
 * padding from static KerKeyboardService settings, then styles the keys through setTheme, which
 * either uses a fixed shadow drawable or builds layered, state-dependent key drawables from a hex
 * colour table. setKeyboard must run before long presses are handled, because it caches the action
 * listener and finds the space and search keys. onTouchEvent records the first finger's position
 * and double-tap timing, and sends a fixed code when a second finger lands so that the two fingers
 * cover the space and search keys. Long presses are routed by key code in showPopupKeyboard to
 * direct key events, an external app launch or the slide-in favoriteView panel.
 */
package com.vellalix.woongyee.hangul;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

public class MainKeyboardView extends KeyboardBaseView {
    private String tag = MainKeyboardView.class.getSimpleName();

    /**
     * Cached from getOnKeyboardActionListener in setKeyboard and dereferenced by
     * showPopupKeyboard, so it stays null until a keyboard has been set.
     */
    private OnKeyboardActionListener actionListener;

    /**
     * Static, so every instance shares it: each constructor resets it to false, and only setTheme
     * sets it to true, when userTheme is applied.
     */
    public static boolean userThemeApplied;
    /**
     * Static copies of the last size passed to onSizeChanged, overwritten by whichever instance
     * was resized most recently.
     */
    public static int width;
    public static int height;


    /**
     * Event time in milliseconds of the last ACTION_DOWN, shared across instances. setKeyboard
     * resets it to 0, so the next tap is compared against the whole event uptime.
     */
    public static long lastTouchTime;
    public static boolean isDoubleTap;

    /**
     * First-pointer position from the latest ACTION_DOWN, in view coordinates; isTouchOnKeyPair
     * reads it when a second pointer lands.
     */
    private float touchDownX;
    private float touchDownY;


    public Keyboard.Key spaceKey;
    public Keyboard.Key searchKey;
    /**
     * Created lazily by the first showFavoriteView call and kept afterwards, which is why
     * hideFavoriteView can assume it exists.
     */
    private FavoriteTextView favoriteView;


    public MainKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 키보드 패딩 설정
        paddingLeft = KerKeyboardService.paddingLeft;
        paddingRight = KerKeyboardService.paddingRight;
        paddingTop = KerKeyboardService.paddingTop;
        paddingBottom = KerKeyboardService.paddingBottom;
        // Alternate padding replaces left, right and bottom only; top keeps paddingTop.
        if (KerKeyboardService.landscape) {
            paddingLeft = KerKeyboardService.paddingLeftLandscape;
            paddingRight = KerKeyboardService.paddingRightLandscape;
            paddingBottom = KerKeyboardService.paddingBottomLandscape;
        }
        // Reset before setTheme so that a view built under another theme does not inherit the flag
        // from an earlier userTheme view.
        userThemeApplied = false;
        setTheme(context);
    }

    /**
     * 16진수 문자열로 된 테마 색상 배열로 키 배경과 글자 색상을 설정한다.
     */
    private void applyColors(String[] themeColorHexes, int keyStrokeWidth, boolean isShadowOn, String shadowType, int keyCornerRadius) {
        // Both insets are applied to the coloured layer of each key drawable, so a strip of
        // transparent keyBg shows between neighbouring keys.
        int keyRightPadding = getResources().getDimensionPixelSize(R.dimen.key_right_padding);
        int keyLeftPadding = getResources().getDimensionPixelSize(R.dimen.key_left_padding);

        // Index layout read below: 0 keyboard background, 1 hint label, 2/3 normal key
        // fill/stroke, 4 normal label, 5/6 function key fill/stroke, 7 function label, 8/9
        // user-extension key fill/stroke, 10 its label, 11/12 spacebar fill/stroke, 13 pressed
        // fill and stroke. The array takes its length from userThemeValues, which must have at
        // least 15 entries because index 14 is read. themeColorHexes must not be longer than that.
        int[] themeColors = new int[KerKeyboardService.userThemeValues.length];

        // 각 테마 키들의 16진수 색상값을 파싱해 정수값으로 변환
        for(int i = 0; i < themeColorHexes.length; i++) {
            // A failed parse leaves that slot at 0, which is fully transparent, shows one toast
            // per bad entry, and lets the loop continue. For example, "0091ea" becomes "#0091ea"
            // and parses to the opaque colour 0xFF0091EA, while an eight-digit value is read as
            // ARGB with its own alpha.
            try {
                // 16진수 형식의 색상값은 그 앞에 "#"을 붙여야 색상값으로 파싱할 수 있다
                themeColors[i] = Color.parseColor("#".concat(themeColorHexes[i]));
            } catch (Exception e){
                Toast.makeText(getContext(), "테마 색상 적용 중 오류. 16진수의 수로 넣어주세요.", Toast.LENGTH_SHORT).show();
            }
        }

        // 키보드 배경색 설정
        setBackgroundColor(themeColors[0]);

        int keyShadowBackgroundColor = themeColors[14];

        // DrawableLayer 설정
        GradientDrawable keyBg = new GradientDrawable();
        // Transparent base layer shared by every LayerDrawable below; it gives each drawable the
        // full key bounds beneath the inset coloured layer.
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
        // Fill and stroke both use index 13, so a pressed key shows no separate outline colour.
        keyPressed.setStroke(keyStrokeWidth, themeColors[13]);

        GradientDrawable keyBgShadow = new GradientDrawable();
        keyBgShadow.setCornerRadius(keyCornerRadius);
        int keyShadowColor;
        // 키 그림자 색상
        if (shadowType.equals("black")) {
            keyShadowColor = Color.BLACK;
        } else {
            keyShadowColor = 0xFF959595;
        }
        keyBgShadow.setColor(keyShadowColor);
        keyBgShadow.setStroke(keyStrokeWidth, keyShadowColor);

        // 각 Drawable들에 대해 DrawableLayer 만들기
        LayerDrawable normalLayers = new LayerDrawable(new Drawable[]{keyBg, keyNormal});
        LayerDrawable functionLayers = new LayerDrawable(new Drawable[]{keyBg, keyFunction});
        LayerDrawable userExtensionKeyLayers = new LayerDrawable(new Drawable[]{keyBg, keyUserExtensionKey});
        LayerDrawable spacebarLayers = new LayerDrawable(new Drawable[]{keyBg, keySpacebar});
        LayerDrawable pressedLayers = new LayerDrawable(new Drawable[]{keyBg, keyPressed});
        // This layer goes to setKeyBackgroundShadow rather than into the state list, and
        // isShadowOn decides whether it is switched on.
        LayerDrawable keyBackgroundLayer = new LayerDrawable(new Drawable[]{keyBg, keyBgShadow});

        // 각 Key간 패딩 설정
        normalLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        functionLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        userExtensionKeyLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        spacebarLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        pressedLayers.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);
        keyBackgroundLayer.setLayerInset(1, keyLeftPadding, 0, keyRightPadding, 0);

        // 키보드 키 배경 설정
        setKeyBackgroundShadow(keyBackgroundLayer);
        setKeyBackgroundShadowOn(isShadowOn);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable picks the first entry whose states all match, so order matters. A
        // key in state_single keeps its function colours even while pressed, and the empty set
        // must stay last as the fallback for plain keys.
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
     * secondDownX/secondDownY hold the second pointer's position; the first pointer's comes from
     * touchDownX/touchDownY, saved on ACTION_DOWN. Both are shifted by the padding into key
     * coordinates, and either finger may be on either key. spaceKey and searchKey must be
     * non-null.
     */
    private boolean isTouchOnKeyPair(float secondDownX, float secondDownY) {
        // 첫 번째 터치 좌표와 두 번째 터치 좌표를 키보드 기준 좌표로 변환한다.
        int firstDownEventX = (int) touchDownX - paddingLeft;
        int firstDownEventY = (int) touchDownY - paddingTop;
        int secondDownEventX = (int) secondDownX - paddingLeft;
        int secondDownEventY = (int) secondDownY - paddingTop;

        // 두 터치가 spaceKey와 searchKey를 각각 누른 것인지 판단한다.
        return spaceKey.isInside(firstDownEventX, firstDownEventY) && searchKey.isInside(secondDownEventX, secondDownEventY) ||
                searchKey.isInside(firstDownEventX, firstDownEventY) && spaceKey.isInside(secondDownEventX, secondDownEventY);
    }


    private boolean showFavoriteView(Keyboard.Key key) {
        // 처음 호출된 거면 favoriteView 생성
        if (favoriteView == null) {
            // Inflated with a null parent and attached to previewPlacer at 0,0; every call after
            // this one only repositions it.
            favoriteView = (FavoriteTextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.favorite_text_view, null);
            favoriteView.setOnKeyboardActionListener(getOnKeyboardActionListener());
            previewPlacer.addView(favoriteView, KeyboardLayoutUtils.newLayoutParams(previewPlacer, 0, 0));
        }


        // 키보드 뷰의 창 내 위치를 구한다.
        getLocationInWindow(locationInWindow);


        int favoriteTextViewWidth = getResources().getDimensionPixelOffset(R.dimen.favorite_text_view_width);
        int favoriteTextViewHeight = getResources().getDimensionPixelOffset(R.dimen.favorite_text_view_height);
        // Right-aligns the panel: with a view 1080 px wide and a panel 240 px wide, x is 840. y is
        // the view's vertical position in its window.
        int favoriteTextViewX = getWidth() - favoriteTextViewWidth;
        int favoriteTextViewY = PointUtil.getY(locationInWindow);
        // favoriteView를 키보드 오른쪽 끝에 키보드 높이만큼 배치
        KeyboardLayoutUtils.placeViewAt(favoriteView, favoriteTextViewX, favoriteTextViewY, favoriteTextViewWidth, getHeight());
        favoriteView.setVisibility(VISIBLE);

        // makeInAnimation with false slides the panel in from the right edge over 200 ms. The
        // method always returns true, and the code 10 branch ignores that result.
        Animation inAnim = AnimationUtils.makeInAnimation(getContext(), false);
        inAnim.setDuration(200);
        favoriteView.startAnimation(inAnim);
        return true;
    }

    /**
     * Only blackTheme, whiteTheme and userTheme change anything; any other name leaves the base
     * view's styling as it is. keyboardTheme must be non-null.
     */
    private void setTheme(Context context) {
        // 테마 설정
        if (KerKeyboardService.keyboardTheme.equals("blackTheme")) {
            // This theme sets only a fixed shadow drawable and switches it on, and does not call
            // applyColors.
            setKeyBackgroundShadow(ContextCompat.getDrawable(context, R.drawable.shape_keybackground_shadow_dark));
            setKeyBackgroundShadowOn(true);
        } else {
            if (KerKeyboardService.keyboardTheme.equals("whiteTheme")) {
                // LabelColor: 4
                // KeyColor:[2, 3]
                // FunctionKeyColor: [5, 6]
                // FunctionKeyLabelColor: 7
                // HintColor: 1
                // BackgroundColor: 0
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
                // The stroke width is in pixels, as GradientDrawable.setStroke takes it.
                // "darkGray" is not "black", so applyColors uses its grey shadow.
                int keyStrokeWidth = 2;
                boolean isShadowOn = true;
                String shadowType = "darkGray";
                int keyCornerRadius = getResources().getDimensionPixelSize(R.dimen.key_corner_radius);
                applyColors(colors, keyStrokeWidth, isShadowOn, shadowType, keyCornerRadius);
            } else {
                if (KerKeyboardService.keyboardTheme.equals("userTheme")) {
                    // Set before applyColors, so the flag is true even if some user colours fail
                    // to parse.
                    userThemeApplied = true;
                    applyColors(KerKeyboardService.userThemeValues, KerKeyboardService.strokeWidth,
                            KerKeyboardService.userShadowOn, KerKeyboardService.shadowType,
                            KerKeyboardService.keyCornerRadius);
                }
            }
        }
    }

    @Override
    protected boolean showPopupKeyboard(Keyboard.Key popupKey) {
        char keyLabel = 0;
        // Each branch either handles the long press itself and returns true, so no popup keyboard
        // is shown, or defers to the base class. Only the code 32 branch returns false directly.
        switch(popupKey.codes[0]) {
            case -506:
                // Needs keyboardService, which setService provides; an empty or null selection
                // only shows a toast.
                CharSequence hanQuery = keyboardService.getSelectedText();
                if (TextUtils.isEmpty(hanQuery)) {
                    Toast.makeText(getContext(), "먼저 검색할 내용을 영역으로 선택하세요.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Any exception while building or starting the intent ends in the toast below,
                // including the one thrown when no launch intent exists for that package.
                try {
                    // 한검색 앱에 선택한 텍스트를 검색어로 넘긴다.
                    PackageManager pm = getContext().getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage("com.example.hansearch");
                    intent.putExtra("query", hanQuery);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                } catch(Exception e) {
                    Toast.makeText(getContext(), "통합검색은 [한검색]앱이 설치되어 있어야 동작합니다. 플레이스토어에서 설치하세요.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return true;
            case -279:
                // Each direct branch sends onPress and then onKey with a substitute code, so the
                // listener sees the same sequence as a real tap.
                actionListener.onPress(-1009);
                actionListener.onKey(-1009, null);
                return true;
            case -63:
                if (KerKeyboardService.shortcutEmojiKeyboard) {
                    actionListener.onPress(-94);
                    actionListener.onKey(-94, null);
                    return true;
                } else {
                    actionListener.onPress(-14);
                    actionListener.onKey(-14, null);
                    return true;
                }
            case 10:
                showFavoriteView(popupKey);
                return true;
            case 32:
                // Action 1 sends one of two codes, chosen by whether the popup characters equal
                // that single character. Action 2 returns false only when spaceKey is marked
                // longSpacebar. Any other value, and action 2 otherwise, does nothing and reports
                // the press as handled.
                switch(KerKeyboardService.spacebarLongpressAction) {
                    case 1:
                        if ("\u21ab".equals(popupKey.popupCharacters)) {
                            actionListener.onPress(-204);
                            actionListener.onKey(-204, null);
                        } else {
                            actionListener.onPress(-15);
                            actionListener.onKey(-15, null);
                        }
                        break;
                    case 2:
                        if (spaceKey.longSpacebar) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            default:
                // 마침표 키의 쉼표 팝업을 도메인 팝업으로 바꾼다.
                if (popupKey.codes[0] == 46 && ",".equals(popupKey.popupCharacters) && KerKeyboardService.rawTextMode) {
                    popupKey.popupCharacters = null;
                    popupKey.popupResId = R.xml.popup_domains;
                }
                // A key with popup characters never opens a popup here; only the first character
                // is sent as a key code, so a popup of ",!" sends ','.
                if (!TextUtils.isEmpty(popupKey.popupCharacters)) {
                    keyLabel = popupKey.popupCharacters.charAt(0);
                    actionListener.onPress(keyLabel);
                    actionListener.onKey(keyLabel, null);
                    return true;
                }
                // Reached only when the key has no popup characters, so the base class decides
                // from the key's popup resource.
                return super.showPopupKeyboard(popupKey);
        }
    }

    // favoriteView가 보이는 중이면 애니메이션과 함께 숨긴다.
    public boolean hideFavoriteView() {
        // favoriteView must already exist, which means showFavoriteView has run at least once. The
        // view is made INVISIBLE first, then slides out to the right over 200 ms. Always returns
        // true.
        if (favoriteView.getVisibility() == VISIBLE) {
            favoriteView.setVisibility(INVISIBLE);
            Animation outAnim = AnimationUtils.makeOutAnimation(getContext(), true);
            outAnim.setDuration(200);
            favoriteView.startAnimation(outAnim);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Calls super first, then publishes the new size in the static fields.
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    /**
     * 두 번째 손가락이 spaceKey와 searchKey를 함께 누르면 검색 키 이벤트를 보내고,
     * 첫 터치에서는 더블탭 여부와 터치 좌표를 기록한다.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // getActionMasked strips the pointer index, so ACTION_POINTER_DOWN matches no matter which
        // pointer index goes down.
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_POINTER_DOWN:
                if (KerKeyboardService.secondLanguageOn) {
                    if (searchKey != null && spaceKey != null) {
                        // Index 1 is the second pointer. On a match, code -12 is sent and the
                        // event is consumed, so the base class never sees this pointer-down.
                        if(isTouchOnKeyPair(event.getX(1), event.getY(1))) {
                            getOnKeyboardActionListener().onKey(-12, null);
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // reset isDoubleTap flag
                isDoubleTap = false;
                long curTime = event.getEventTime();
                // Example: a last down at 1000 ms, this one at 1150 ms and timeoutSsangjaum of 300
                // give 150 < 300, so isDoubleTap is true. The flag is cleared on every down, so it
                // only describes the current tap.
                if ((curTime - lastTouchTime) < KerKeyboardService.timeoutSsangjaum) {
                    isDoubleTap = true;
                }
                lastTouchTime = curTime;

                // Stored after the timing check, so that a later second finger is compared against
                // this first touch.
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            default:
                break;
        }
        // Every event except a matched key pair reaches the base class.
        return super.onTouchEvent(event);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        lastTouchTime = 0;
        // showPopupKeyboard uses this cached copy, so it reflects the listener as of the most
        // recent setKeyboard call.
        actionListener = getOnKeyboardActionListener();
        // A caps lock left on from the previous keyboard is cleared whenever a new keyboard is
        // set.
        if (isCapsLocked()) {
            setShiftLocked(false);
        }

        // If several keys use code -204, the last one found becomes searchKey; with none, there is none.
        searchKey = null;
        for (Keyboard.Key k : keyboard.getKeys()) {
            switch (k.codes[0]){
                case -204:
                    searchKey = k;
                    break;
            }
        }

        // isTouchOnKeyPair and the code 32 branch read this value, and the two-finger check is
        // skipped when it is null.
        spaceKey = keyboard.getSpaceKey();
    }

    /**
     * Must be called before a long press on code -506, which reads the selected text through this
     * service.
     */
    public void setService(KerKeyboardService keyboardService) {
        this.keyboardService = keyboardService;
    }
}
