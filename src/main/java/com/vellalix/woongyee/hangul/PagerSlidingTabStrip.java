/*
 * Keeps a row of icon tabs in step with a ViewPager. setViewPager builds one ImageView per adapter
 * page, tags it with its position and listens for page changes. A tap on a tab moves the pager,
 * and any page change, by tap or by swipe, re-marks which tab is selected.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * One icon tab per page of a ViewPager. Tapping a tab shows its page, and the tab of the current
 * page is marked as selected.
 */
public class PagerSlidingTabStrip extends LinearLayout implements View.OnClickListener {

    // 탭 아이콘을 제공하는 adapter가 구현한다.
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    // 선택되지 않은 탭은 흐리게 그린다.
    private static final float UNSELECTED_ALPHA = 0.4f;

    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        final PagerAdapter adapter = pager.getAdapter();
        // The pager's adapter must already be set and must implement IconTabProvider, or this line
        // throws.
        final IconTabProvider provider = (IconTabProvider) adapter;
        // Old tabs are removed first, so the row matches the current page count.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(provider.getPageIconResId(i));
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setTag(i);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 splits the strip equally; e.g. 5 pages on a 1000 px strip get
            // 200 px each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the page shown right now, since no page-change event is sent for it.
        selectTab(pager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        pager.setCurrentItem((Integer) v.getTag());
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            // Exactly the tab at position is selected and drawn at full alpha; a position with no
            // tab leaves every tab dimmed.
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
        }
    }
}
