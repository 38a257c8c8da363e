/*
 * Wraps another pager adapter so that scrolling can wrap around. When the wrapped adapter has more
 * than one page, it reports two extra positions: a copy of the last page before the first, and a
 * copy of the first page after the last. instantiateItem maps outer positions to wrapped ones. The
 * update, state and view-matching callbacks forward to the wrapped adapter.
 */
package com.welvirel.tl.ss.main.autoscrollviewpager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class InfinitePagerAdapter extends PagerAdapter {
    private PagerAdapter wrappedAdapter;

    InfinitePagerAdapter(PagerAdapter adapter) {
        wrappedAdapter = adapter;
    }

    @Override
    public int getCount() {
        //infinite loop
        if (wrappedAdapter == null) {
            return 0;
        } else {
            // With 0 or 1 wrapped pages no padding is added, so there is nothing to loop over.
            return wrappedAdapter.getCount() > 1 ? wrappedAdapter.getCount() + 2 : wrappedAdapter.getCount();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //infinite loop
        int realPosition = position;
        // With 3 wrapped pages there are 5 outer positions: 0 maps to 2, positions 1 to 3 map to 0
        // to 2, and 4 maps to 0.
        if (position == 0) {
            realPosition = wrappedAdapter.getCount() - 1;
        } else if (position == wrappedAdapter.getCount() + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }
        return wrappedAdapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        wrappedAdapter.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (wrappedAdapter != null) {
            wrappedAdapter.finishUpdate(container);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        if (wrappedAdapter != null) {
            wrappedAdapter.startUpdate(container);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page objects are the wrapped adapter's, so the identity test is delegated to it.
        return wrappedAdapter.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (wrappedAdapter != null) {
            wrappedAdapter.restoreState(state, loader);
        }
        // The wrapped adapter restores its state first, then the base adapter runs its own
        // restore.
        super.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        if (wrappedAdapter != null) {
            // When a wrapped adapter is present, the saved state is entirely its own.
            return wrappedAdapter.saveState();
        }
        return super.saveState();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }
}
