/*
 * Shows a two-page help screen where a tab strip and a swipeable ViewPager point at the same
 * pages. onCreate fills the fragment list, registers the two tabs and gives the pager an adapter
 * that serves fragments from that list. It then links the two controls so that choosing a tab
 * moves the pager and swiping the pager selects the matching tab.
 */
package com.vellalix.woongyee.hangul;

import android.os.Bundle;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

//사용 도움말 표시 액티비티
public class UserHelpActivity extends FragmentActivity {
    /**
     * Filled in onCreate before the adapter is set. Its order must match the tab order, since a
     * tab index is used directly as the pager position.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>(); // ViewPager에 표시할 fragment들의 리스트
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String[] tabTitles;
        // Its length sets the pager's page count, so it must hold as many titles as fragments
        // holds.
        tabTitles = new String[]{"설치 마무리", "키보드 설정"}; // 각 탭 Fragment의 title

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_help); // UI layout 설정

        // getActionBar returns null when the theme has no action bar; the resulting exception is
        // swallowed so the screen still opens.
        try {
            getActionBar().hide();
        } catch (Exception ex) {

        }

        FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
        // FragmentTabHost needs this setup, with the fragment manager and content container,
        // before any tab is added.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Tab menu title 각각 설정
        fragments.add(new InstallGuideFragment());
        fragments.add(new KeyboardSettingsFragment());
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("설치 마무리"),
                InstallGuideFragment.class,null);
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("키보드 설정"),
                KeyboardSettingsFragment.class,null);

        final ViewPager pager = findViewById(R.id.pager);
        // 각 탭 화면에서 표시할 Pager View layout 설정
        pager.setAdapter(new TitlePagerAdapter(getSupportFragmentManager(), tabTitles));

        // Fragment 간 전환을 위한 이벤트 등록
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                pager.setCurrentItem(tabHost.getCurrentTab());
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page selection, including a swipe, updates the tab, which completes the two-way
                // link with the tab listener above.
                tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
    public class TitlePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        String[] titles;
        public TitlePagerAdapter(FragmentManager fm, String[] pageTitles) {
            super(fm);
            this.titles = pageTitles;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in onCreate instead of making a new fragment on each
            // call.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
