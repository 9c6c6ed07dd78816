// Stand-in for tobishiba's CircularViewPagerHandler (small working replacement): resting on an end copy jumps to the real page; the listener gets real-item positions (adapter position - 1).
package com.tobishiba.circularviewpager.library;

import android.support.v4.view.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public CircularViewPagerHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null) listener.onPageSelected(position - 1);
        // A jump without scrolling (setCurrentItem) reports no idle state: jump once the pager has settled.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    jumpFromCopy();
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) jumpFromCopy();
        if (listener != null) listener.onPageScrollStateChanged(state);
    }

    private void jumpFromCopy() {
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        int current = viewPager.getCurrentItem();
        if (count < 3) return;
        if (current == 0) viewPager.setCurrentItem(count - 2, false);
        else if (current == count - 1) viewPager.setCurrentItem(1, false);
    }
}
