package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter for framework (android.app) fragments. Each page is added to the pager with a tag
 * made from getItemId, the page shown is the only one with menu visibility and a true user-visible
 * hint, and pages that leave the pager are removed (not detached): the subclass never hands out an
 * id twice.
 */
public abstract class MyFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;
    /**
     * Fragments removed in the pending transaction; one of them may be added back in the same one.
     */
    private final ArrayList<Fragment> mRemovedInTransaction = new ArrayList<Fragment>();

    public MyFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * Identifies the page's fragment; the position unless a subclass keeps its own ids.
     */
    public long getItemId(int position) {
        return position;
    }

    private static String makeTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        long itemId = getItemId(position);
        String tag = makeTag(container.getId(), itemId);

        Fragment fragment = mFragmentManager.findFragmentByTag(tag);

        if (fragment == null || mRemovedInTransaction.contains(fragment)) {
            fragment = getItem(position);

            if (!fragment.isAdded() || mRemovedInTransaction.contains(fragment)) {
                mCurTransaction.add(container.getId(), fragment, tag);
                mRemovedInTransaction.remove(fragment);
            }
        }

        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = (Fragment) object;
        mCurTransaction.remove(fragment);
        mRemovedInTransaction.add(fragment);

        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }

            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            FragmentTransaction transaction = mCurTransaction;
            mCurTransaction = null;
            mRemovedInTransaction.clear();
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
