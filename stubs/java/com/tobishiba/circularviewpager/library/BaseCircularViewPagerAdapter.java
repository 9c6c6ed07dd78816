// Stand-in for tobishiba's BaseCircularViewPagerAdapter (small working replacement): the items between a copy of the last (position 0) and a copy of the first (position n + 1).
package com.tobishiba.circularviewpager.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public abstract class BaseCircularViewPagerAdapter<T> extends FragmentStatePagerAdapter {
    private final List<T> items;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<T> items) {
        super(fragmentManager);
        this.items = items;
    }

    protected abstract Fragment getFragmentForItem(T item);

    @Override
    public Fragment getItem(int position) {
        int size = items.size();
        if (position == 0) return getFragmentForItem(items.get(size - 1));
        if (position == size + 1) return getFragmentForItem(items.get(0));
        return getFragmentForItem(items.get(position - 1));
    }

    @Override
    public int getCount() {
        return items.isEmpty() ? 0 : items.size() + 2;
    }
}
