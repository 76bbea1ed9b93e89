/*
 * Builds the emoji keyboard panel. On inflation it turns each category's string array of hex code
 * points into emoji strings, wraps each list in a GridView, and pages the grids through a
 * ViewPager with an icon tab strip. Tapping a cell sends onPress(-1) and then onText. The
 * language, space and enter buttons send their tagged code through onPress on touch-down and
 * through onKey on click. Backspace has its own listener that repeats deletion while it is held.
 * The favorites page comes from a space-separated setting and is reloaded when SettingsActivity
 * raises its flag.
 */
package com.vellalix.woongyee.hangul;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class EmojiView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private String logTag = EmojiView.class.getSimpleName();

    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    private ArrayList<GridView> gridViews;
    private ImageButton languageSwitchButton;

    private View spacebarKey;
    /**
     * Created in the constructor, so setOnKeyboardActionListener can hand it the listener whether
     * or not inflation has finished.
     */
    private final BackspaceTouchListener backspaceTouchListener;

    private ImageButton enterButton;
    private ImageButton backspaceButton;

    /**
     * Parallel to categoryEmojiArrays: index i gives the tab icon for the grid built from
     * categoryEmojiArrays[i]. The grid loop counts categoryIcons, so both arrays must keep the same
     * length and order. Index 0 is the favorites page.
     */
    private static final int[] categoryIcons = new int[]{
            R.drawable.ic_emoji_my_favorite,
            R.drawable.ic_emoji_faces,
            R.drawable.ic_emoji_nature,
            R.drawable.ic_emoji_objects,
            R.drawable.ic_emoji_places,
            R.drawable.ic_emoji_symbols,
            R.drawable.ic_emoji_flags
    };

    /**
     * Each array entry is one or more hex code points joined by commas, optionally followed by '|'
     * and text that parsing ignores; entry 0 is parsed and then replaced by the favorites setting.
     */
    private static final int[] categoryEmojiArrays = new int[]{
            R.array.emoji_my_favorite,
            R.array.emoji_faces,
            R.array.emoji_nature,
            R.array.emoji_objects,
            R.array.emoji_places,
            R.array.emoji_symbols,
            R.array.emoji_flags};

    private final char separatorChar = ',';
    private final String separator = codePointToString(separatorChar);
    /**
     * The regex \| matches a literal '|'; an unescaped "|" would be an alternation of two empty
     * patterns and would split between every character.
     */
    private static final String pipeSeparator = new String(new char[]{'\\', '|'});
    /**
     * Static so the selected tab outlives this view; onFinishInflate clamps it to
     * 0..categoryIcons.length-1 before use.
     */
    public static int currentCategory;

    private KeyboardBaseView.OnKeyboardActionListener listener;

    private GridPagerAdapter pagerAdapter;

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backspaceTouchListener = new BackspaceTouchListener();
    }

    /**
     * Returns the text before the first '|', or the whole input when there is none, e.g. "1f600|x"
     * gives "1f600".
     */
    private String getFirstSegment(String emojiCodes) {
        // A limit of -1 keeps trailing empty pieces, so "1f600|" splits into two pieces and yields
        // "1f600"; with the default limit it would come back whole and break parseInt.
        String[] segments = emojiCodes.split(pipeSeparator, -1);
        if (segments.length <= 1) return emojiCodes;
        return segments[0];
    }

    /**
     * Picks the background, button tint and spacebar tint by theme name. An unknown name leaves
     * all three at 0, which as ARGB is fully transparent.
     */
    private void applyTheme() {
        int backgroundColor = 0;
        int buttonColor = 0;
        int spacebarKeyColor = 0;

        if (KerKeyboardService.keyboardTheme.equals("blackTheme")) {
            backgroundColor = 0xff282828;
            buttonColor = 0xff0097a7;
            spacebarKeyColor = ContextCompat.getColor(getContext(), R.color.black_theme_btn_normal);
        } else if (KerKeyboardService.keyboardTheme.equals("whiteTheme")) {
            backgroundColor = 0xffd4d4d4;
            buttonColor = 0xff0091ea;
            spacebarKeyColor = ContextCompat.getColor(getContext(), R.color.dark_gray);
        } else if (KerKeyboardService.keyboardTheme.equals("userTheme")) {
            // userThemeValues holds hex colour strings without the leading '#'; indices 0, 7 and
            // 11 are used here.
            backgroundColor = Color.parseColor("#" + KerKeyboardService.userThemeValues[0]);
            buttonColor = Color.parseColor("#" + KerKeyboardService.userThemeValues[7]);
            spacebarKeyColor = Color.parseColor("#" + KerKeyboardService.userThemeValues[11]);
        }
        setBackgroundColor(backgroundColor);
        // 액션 바 설정하는 부분
        findViewById(R.id.emoji_category_action_bar)
                .setBackgroundColor(backgroundColor);
        // MULTIPLY tints the drawables in place; the button fields are only set in
        // onFinishInflate, so this must run after those lookups.
        languageSwitchButton.getDrawable()
                .setColorFilter(
                        buttonColor, PorterDuff.Mode.MULTIPLY);
        backspaceButton.getDrawable()
                .setColorFilter(
                        buttonColor,
                        PorterDuff.Mode.MULTIPLY);

        spacebarKey.getBackground()
                .setColorFilter(spacebarKeyColor,
                        PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Entries are emoji text used for display as-is, not hex codes. An empty setting gives a
     * one-element array holding "", which shows as one blank cell.
     */
    private String[] getMyFavoriteEmoji() {
        return KerKeyboardService.favoriteEmojiSetting.split(" ");
    }

    /**
     * Code points below U+10000 fit in one char; larger ones, e.g. 0x1F600, become a two-char
     * surrogate pair through Character.toChars.
     */
    public String codePointToString(int codePoint) {
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        } else {
            return new String(Character.toChars(codePoint));
        }
    }

    /**
     * Drops anything after '|', splits on commas and appends each hex piece as a code point, e.g.
     * "1f44d,1f3fb" yields one two-code-point string. A non-hex piece throws
     * NumberFormatException, which aborts onFinishInflate.
     */
    public String parseEmojiCodes(String emojiCodesString) {
        emojiCodesString = getFirstSegment(emojiCodesString);
        StringBuilder sb = new StringBuilder();
        String[] codes = emojiCodesString.split(separator);
        for (String code : codes) {
            sb.appendCodePoint(Integer.parseInt(code, 16));
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        Object o = v.getTag();
        // Only views tagged with an Integer key code reach onKey; the emoji cells use their own
        // click listener.
        if (!(o instanceof Integer)) return;

        final int code = (Integer) o;
        listener.onKey(code, null);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pager =
                findViewById(R.id.pager);
        languageSwitchButton =
                findViewById(R.id.emoji_keyboard_language_switch_key);
        tabStrip = findViewById(R.id.tabs);
        backspaceButton =
                findViewById(R.id.emoji_keyboard_backspace_key);

        gridViews = new ArrayList<>();
        int categoryCount = categoryIcons.length;
        // One grid per tab icon; the same index i picks the array from categoryEmojiArrays.
        for (int i = 0; i < categoryCount; i++) {
            String[] categoryEmojis =
                    getResources().getStringArray(categoryEmojiArrays[i]);
            int emojiCount = categoryEmojis.length;
            String[] emojis = new String[emojiCount];
            for (int j = 0; j < emojiCount; j++) {
                emojis[j] = parseEmojiCodes(categoryEmojis[j]);
            }
            // Page 0 shows the user's favorites, so its parsed array is discarded here.
            if (i == 0) {
                emojis = getMyFavoriteEmoji();
            }

            EmojiGridAdapter adapter = new EmojiGridAdapter(getContext(), emojis);
            GridView gridView =
                    (GridView) LayoutInflater.from(getContext()).inflate(R.layout.emoji_gridview, null);
            gridView.setAdapter(adapter);
            gridViews.add(gridView);
        }
        pagerAdapter = new GridPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);

        tabStrip.setViewPager(pager);
        // Clamps the static category before setCurrentItem in case it holds a stale or
        // out-of-range value.
        if (currentCategory < 0 || currentCategory > categoryIcons.length - 1) {
            currentCategory = 0;
        }
        pager.setCurrentItem(currentCategory);

        // Tags carry the codes sent to the listener; space and enter use 32 and 10, the character
        // codes of space and line feed.
        languageSwitchButton.setTag(-204);
        languageSwitchButton.setOnTouchListener(this);
        languageSwitchButton.setOnClickListener(this);

        spacebarKey =
                findViewById(R.id.emoji_keyboard_spacebar_key);
        spacebarKey.setBackgroundResource(
                R.drawable.btn_emoji_keyboard_spacebar_key_selector);
        spacebarKey.setTag(32);
        spacebarKey.setOnTouchListener(this);
        spacebarKey.setOnClickListener(this);

        enterButton =
                findViewById(R.id.emoji_keyboard_enter_key);
        enterButton.setTag(10);
        enterButton.setOnTouchListener(this);
        enterButton.setOnClickListener(this);

        backspaceButton.setTag(-67);
        // Backspace gets only the repeating touch listener, which consumes the events it handles,
        // so no click listener is attached.
        backspaceButton.setOnTouchListener(backspaceTouchListener);

        // Runs after every button lookup, because it tints those views' drawables.
        applyTheme();

        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;
        // The top padding is paddingTop in both branches; only left, right and bottom
        // switch to the alternate values.
        if (KerKeyboardService.landscape) {
            paddingLeft = KerKeyboardService.paddingLeftLandscape;
            paddingTop = KerKeyboardService.paddingTop;
            paddingRight = KerKeyboardService.paddingRightLandscape;
            paddingBottom = KerKeyboardService.paddingBottomLandscape;
        } else {
            paddingLeft = KerKeyboardService.paddingLeft;
            paddingTop = KerKeyboardService.paddingTop;
            paddingRight = KerKeyboardService.paddingRight;
            paddingBottom = KerKeyboardService.paddingBottom;
        }
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Sets the height to the keyboard height plus vertical padding and gives the pager that height
     * minus two action-bar-plus-divider rows; e.g. with a 700 px keyboard, a 48 px bar and a 1 px
     * divider the pager gets 700 - 98 = 602 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int pagerPixel = DimensionUtils.getKeyboardHeight(getResources());

        float actionBarHeight =
                getResources().getDimension(R.dimen.emoji_actionbar_height);
        float dividerHeight =
                getResources().getDimension(R.dimen.divider_height);

        float adjustHeight = (actionBarHeight + dividerHeight) * 2;

        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // Changing the pager's layout params requests another layout pass, where the new height
        // takes effect.
        params.height = pagerPixel - Math.round(adjustHeight);
        pager.setLayoutParams(params);

        setMeasuredDimension(widthMeasureSpec, pagerPixel + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Reports onPress with the tagged code on touch-down only, and returns false so the click
     * listener still receives onClick and sends onKey.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Object o = v.getTag();
                if (!(o instanceof Integer)) return false;

                int primaryCode = (Integer) o;
                listener.onPress(primaryCode);
            }
            break;
        }

        return false;
    }

    /**
     * Keeps the visible page in the static currentCategory, so the next inflation reopens that
     * tab.
     */
    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentCategory = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

    /**
     * On each visibility change, reloads the favorites grid if SettingsActivity set its flag, then
     * clears the flag so the reload happens once per change. gridViews is filled in
     * onFinishInflate, which must have run first.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (SettingsActivity.favoriteEmojiChanged == true) {
            EmojiGridAdapter adapter =
                    (EmojiGridAdapter) gridViews.get(0).getAdapter();

            adapter.setEmojis(getMyFavoriteEmoji());
            adapter.notifyDataSetChanged();
            SettingsActivity.favoriteEmojiChanged = false;
        }
    }

    static class EmojiCellHolder {
        public TextView textView;

        public EmojiCellHolder(TextView view) {
            this.textView = view;
        }
    }

    /**
     * A non-static inner class, so cell clicks can reach the outer view's listener field.
     */
    class EmojiGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] emojis;

        public EmojiGridAdapter(Context context, String[] emojis) {
            this.inflater = LayoutInflater.from(context);
            this.emojis = emojis;
        }

        /**
         * Only swaps the backing array; the caller must call notifyDataSetChanged afterwards, as
         * onWindowVisibilityChanged does.
         */
        public void setEmojis(String[] emojis) {
            this.emojis = emojis;
        }

        @Override
        public int getCount() {
            return emojis.length;
        }

        @Override
        public Object getItem(int position) {
            return emojis[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled cells through the holder stored in the view tag. It replaces the click
         * listener on every bind, so a recycled cell sends the emoji it now shows.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmojiCellHolder holder = null;
            final String emoji;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.emoji_cell, null);
                holder = new EmojiCellHolder((TextView) convertView);
                convertView.setTag(holder);
            } else {
                holder = (EmojiCellHolder) convertView.getTag();
            }

            emoji = getItem(position).toString();
            holder.textView.setText(emoji);
            holder.textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The press is reported before the text is committed.
                    listener.onPress(-1);
                    listener.onText(emoji);
                }
            });

            return convertView;
        }
    }

    /**
     * Pages are the prebuilt grids, so the same GridView is added and removed as the pager moves.
     * getPageIconResId(position) supplies the tab icon.
     */
    private class GridPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        @Override
        public int getCount() {
            return gridViews.size();
        }

        @Override
        public int getPageIconResId(int position) {
            return categoryIcons[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView v = gridViews.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(gridViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the GridView itself, so an identity check matches a page to
            // its view.
            return v == o;
        }

    }

    /**
     * A static nested class, so it holds no reference to EmojiView and gets the listener through
     * setListener. Holding the key starts a repeat after 400 ms that sends a delete every 70 ms
     * until release.
     */
    private static class BackspaceTouchListener implements OnTouchListener {
        private static final String TAG =
                BackspaceTouchListener.class.getSimpleName();

        private KeyboardBaseView.OnKeyboardActionListener listener;
        private Handler handler = new Handler();
        private boolean isPressed;

        private Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag stops a run that was already posted from deleting or rescheduling after
                // release; removeCallbacks in releaseKey cancels pending runs.
                if (isPressed) {
                    listener.onKey(-67, null);
                    handler.postDelayed(this, 70);
                }
            }
        };

        private void pressKey(View v) {
            listener.onPress(-67);
            v.setPressed(true);
            isPressed = true;
            // For example, a 1 s hold repeats at 400, 470, … 960 ms, which is 9 deletes, and
            // release adds one more, for 10 in all.
            handler.postDelayed(repeatRunnable, 400);
        }

        private void releaseKey(View v) {
            // Release always sends one delete, so a short tap deletes exactly once, while the
            // press itself sends only onPress.
            listener.onKey(-67, null);
            listener.onRelease(-67);
            v.setPressed(false);
            isPressed = false;
            handler.removeCallbacks(repeatRunnable);
        }

        private void clearBackground(View v) {
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        public void setListener(KeyboardBaseView.OnKeyboardActionListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pressKey(v);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Leaving the key bounds only clears the background; the key stays pressed and
                    // still deletes on release.
                    if (x < 0 || v.getWidth() < x || y < 0 || v.getHeight() < y) {
                        clearBackground(v);
                    }
                    return true;
                // Cancel is handled like release, so the repeat stops when the gesture is taken
                // away.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    releaseKey(v);
                    return true;
            }

            return false;
        }
    }

    /**
     * Gives the same listener to the backspace helper; every handler calls it directly, so set it
     * before any user input.
     */
    public void setOnKeyboardActionListener(KeyboardBaseView.OnKeyboardActionListener listener) {
        this.listener = listener;
        backspaceTouchListener.setListener(listener);
    }

}
