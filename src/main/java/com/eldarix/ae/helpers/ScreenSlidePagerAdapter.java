package com.eldarix.ae.helpers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v13.app.MyFragmentPagerAdapter;
import android.support.v4.view.SmoothScrollViewPager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.fragments.FragmentMainPage;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.FetchedDataListener;

import java.util.ArrayList;

/**
 * Keeps the pager's pages as an ordered list. Each entry gets its own id from a counter that only
 * counts up, so ids are never reused. Pages that are no longer needed are removed only after the
 * pager has stopped on a page.
 */
public class ScreenSlidePagerAdapter extends MyFragmentPagerAdapter{
    private ArrayList<FragmentInfo> mFragments;
    private int mFragmentToKeep;
    private int mFragmentIdToDelete;
    private int mNextFragmentId =0;
    private int pages;
	private int pos;
    private boolean mSmoothScroll, mKeepOldFragments;
    private ViewPager.SimpleOnPageChangeListener mListener;
    private ViewPager mPager;
    private boolean mIsSwipeBranch =false;
    private boolean mIsSwipeFreely =false;

    private BranchItem currentBranch =null;

    /**
     * Ties a fragment to an id that stays the same while its position in the list changes.
     * refreshOnShow is set only on the menu page added after a swipe branch.
     */
    private class FragmentInfo {
        boolean refreshOnShow =false;
        Fragment fragment;
        int fragmentId;
        FragmentInfo(Fragment fragment,int fragmentId) {
            this.fragment = fragment;
            this.fragmentId =fragmentId;
        }
    }

    public ScreenSlidePagerAdapter(FragmentManager fm, ViewPager vp) {
        super(fm);
        mPager = vp;
        mFragments =new ArrayList<FragmentInfo>();
        // Keeps up to 100 pages on each side alive, so pages in a long swipe branch are not
        // destroyed and rebuilt while the user swipes.
        mPager.setOffscreenPageLimit(100);
    }

    /**
     * Keeps only the entry at position. With zero or one entry nothing changes. With more entries,
     * position must be a valid index or get() throws.
     */
    private void deleteAllExceptIndex(int position) {
        Logger.d("aetrace","deleteAllExcept:"+position);

        if (mFragments.size() > 1) {
            FragmentInfo lastItem = mFragments.get(position);
            Logger.d("aetrace","leave only:"+lastItem.fragment.getClass());
            mFragments.clear();
            mFragments.add(lastItem);
        }
    }

    /**
     * p-- is needed because remove() shifts the next entry into index p. Without it, the entry
     * after each removed one would be skipped. If no entry has this id, the list ends up empty.
     */
    private void deleteAllExceptId(int id) {
        Logger.d("aetrace","deleteAllExcept id:"+Integer.toString(id));

        for (int p=0;p<mFragments.size();p++) {
            if (mFragments.get(p).fragmentId!=id) {
                Logger.d("aetrace","remove:"+Integer.toString(mFragments.get(p).fragmentId));
                mFragments.remove(p);
                p--;
            }
            else {
                Logger.d("aetrace","keep:"+Integer.toString(id));
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * This is an important method - used for showing fragments. Handles
     * also showing and removing of old fragments if necessary
     *
     * @param fragment				  - page to show
     * @param addToLeft				 - shall it be added to left fro the current position or right
     * @param smoothScroll			  - use animation or not
     * @param keepOld				   - should we keep the old fragment or not
     */
    public synchronized void setFragment(Fragment fragment,boolean addToLeft,boolean smoothScroll, boolean keepOld) {
        if (addToLeft) {
            Logger.i("aetrace","setFragment"+fragment.getClass()+"to left");
        }
        else {
            Logger.i("aetrace","setFragment"+fragment.getClass()+" to right");
        }


        int positionToShow;
        mSmoothScroll = smoothScroll;

        BranchItem curBranch =null;
        FragmentMain fragmentMain =null;

        if (fragment instanceof FragmentMain) {
            fragmentMain = (FragmentMain) fragment;
            curBranch = fragmentMain.getBranch();

            currentBranch = curBranch;
        }

        if (fragment instanceof FragmentMainPage) {
            ActivityMain.getInstance().setNavigatorPageVisibile(false);
        }

        mIsSwipeBranch = curBranch != null && curBranch.isSwipe();
        mIsSwipeFreely = curBranch != null && curBranch.isSwipeFreely();
        mIsSwipeBranch = mIsSwipeBranch || mIsSwipeFreely;

        // Trims the list to the page now on screen before the new page is added.
        if (!keepOld) {
            deleteAllExceptIndex(mPager.getCurrentItem());
        }

        // The oldest remaining page is queued for removal once the pager settles. On an empty list
        // the previous queued id stays.
        if (mFragments.size() > 0) {
            mFragmentIdToDelete = mFragments.get(0).fragmentId;
        }

        mFragmentToKeep = mNextFragmentId++;
        mKeepOldFragments = keepOld;
        positionToShow = mFragments.size(); //Default: add to right most

        // Adding on the left puts the new page at index 0 and moves every other page one place to
        // the right.
        if (addToLeft) {
            FragmentInfo f = new FragmentInfo(fragment,mFragmentToKeep);
            mFragments.add(0,f);
            positionToShow = 0;
        }
        else {
            FragmentInfo f = new FragmentInfo(fragment,mFragmentToKeep);
            mFragments.add(f);
        }

        if (mIsSwipeBranch && fragmentMain != null && curBranch != null) {
            boolean addMainMenuAsLast;

            // The menu page is appended only if the first page hides its continue button, or if
            // the branch can be swiped freely.
            if (fragmentMain.shouldHideContinueButton() || mIsSwipeFreely) {
                addMainMenuAsLast = true;
            }
            else {
                addMainMenuAsLast = false;
            }

            /**
             * If this fragment represents a branch that can be swiped through, load all the fragments
             * that should be in there as fragments that can be swiped to
             *
             * Note: here we start from 1 since the first action is already included as an instance as fragment
             */
            for (int i = 1; i < curBranch.getLoadedActions().size(); i++) {
                FragmentMain newFragment = FragmentMain.getFragmentForAction(curBranch.getLoadedActions().get(i));

                FragmentInfo f = new FragmentInfo(newFragment,mNextFragmentId++);
                mFragments.add(f);

                // In a free-swipe branch every loaded action becomes a page. Otherwise the first
                // page that still shows a continue button becomes the last page.
                if (!newFragment.shouldHideContinueButton() && !mIsSwipeFreely) {
                    //if the user can still continue from the newly added fragment, it means it is not finished
                    addMainMenuAsLast = false;
                    break;
                }
            }

            // Falls back to a plain main page when no home action exists.
            if (addMainMenuAsLast) {
                ActionItem action = ActivityMain.getHomeAction(false);

                Fragment f;

                if (action!=null) {
                    f = FragmentMain.getFragmentForAction(action);
                }
                else {
                    f = FragmentMainPage.createWithParam("");
                }

                FragmentInfo fi = new FragmentInfo(f,mNextFragmentId++);
                fi.refreshOnShow =true;
                mFragments.add(fi);

                mFragmentToKeep = fi.fragmentId;
            }
        }

        ((SmoothScrollViewPager) mPager).setSwipeIsEnabled(mIsSwipeBranch);

        // Must run before setCurrentItem, so the pager knows the new page count. Otherwise a
        // position past the old count cannot be selected.
        notifyDataSetChanged();


        ((SmoothScrollViewPager) mPager).setUserInteractionEnabled(false);
        // Input is unblocked after 500 ms, or sooner when the pager reaches idle; the idle
        // listener then cancels this callback.
        mHandler.postDelayed(mAllowUserInteraction, 500); //Block page changes for a short time

        Logger.i("aetrace","SHOW FRAGMENT: mIsSwipeFreely: "+mIsSwipeFreely+" currentBranch: "+currentBranch);

        if (currentBranch!=null) {
            Logger.i("aetrace","isSwipeRememberPosition: "+currentBranch.isSwipeRememberPosition());
        }

        if (mIsSwipeFreely && currentBranch!=null && currentBranch.isSwipeRememberPosition()) {
            AppData.getLocalSettings().loadBranchPositions();
            // The stored value must be a decimal integer string, or parseInt throws
            // NumberFormatException.
            int newPos = Integer.parseInt(AppData.getLocalSettings().getBranchPosition(""+currentBranch.getId()));

            Logger.i("aetrace", "will load and restore branch " + currentBranch.getId() + " at position " + newPos);

            // The pager goes to one page past the stored index. For example, a stored 3 shows page
            // 4 with animation, and a stored 12 jumps to page 13 without animation, so it does not
            // scroll through many pages.
            if (newPos>10) {
                // load fast without animation
                mPager.setCurrentItem(newPos + 1, false);
            }
            else {
                mPager.setCurrentItem(newPos + 1 , true);
            }
        }
        else {
            // position to show is the new fragment
            mPager.setCurrentItem(positionToShow, smoothScroll);
        }
    }

    /**
     * Scrolls back to the previous fragment and marks the last one for removal
     */
    public Fragment showPreviousFragment(boolean smoothScroll) {
        // With fewer than two pages, or when the page shown is not the last one (the pages of a
        // swipe branch lie ahead of it), there is no previous page. The method returns null and
        // changes nothing.
        if(mFragments.size()<2 || mPager.getCurrentItem() != mFragments.size() - 1) {
            return null;
        }

        // The last page is only queued here. The page-change listener removes it after the pager
        // settles, and clearing this flag stops that step from returning early.
        mKeepOldFragments = false;
        int positionToShow = mFragments.size()-2;
        mFragmentIdToDelete = mFragments.get(mFragments.size() - 1).fragmentId;
        mSmoothScroll = smoothScroll;

        mPager.setCurrentItem(positionToShow, smoothScroll);

        return mFragments.get(positionToShow).fragment;
    }

    /**
     * Assumes the pager's current item is a valid index in the list.
     */
    private Fragment getCurrentFragment() {
        return mFragments.get(mPager.getCurrentItem()).fragment;
    }

    /**
     * Returns null for positions outside the list.
     */
    @Override
    public Fragment getItem(int position) {
        if (position>= 0 && position<mFragments.size()) {
            return mFragments.get(position).fragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    /**
     * Returns the entry's own id rather than its position, so the id stays with its fragment when
     * entries shift. Has no range check.
     */
    @Override
    public long getItemId(int position) {
        return mFragments.get(position).fragmentId;
    }

    /**
     * Returns the index (starting from 0) of the fragment passed as parameter (must be one of the fragments of the array)
     * Otherwise, -2. For removed or recycled views, use -2
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager to drop that page on notifyDataSetChanged. An argument that is not a Fragment throws ClassCastException.
        Fragment f = (Fragment) object;

        for(int i = 0; i < mFragments.size(); i++) {
            Fragment item = mFragments.get(i).fragment;
            if (item.equals(f)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /*
     * This listener will clear up any unnecessary fragments for every page change
     * and update icons in Actionbar when appropriate
     */
    public ViewPager.SimpleOnPageChangeListener getListener() {
        if (mListener == null) {
            createListener();
        }
        return mListener;
    }

    /**
     * Refreshes only when the list has shrunk to a single page and that page is the main page.
     */
    private void refreshMainMenuIfNecessary() {
        if (mFragments.size() == 1) { //if we are in the main menu
            FragmentInfo info = mFragments.get(0);

            if (info.fragment instanceof FragmentMainPage) {
                ((FragmentMainPage) info.fragment).refreshContent();
            }
        }
    }

    /**
     * Complete the action associated with the current fragment (some actions are automatically completed when their
     * associated fragment closes, or when in left to right swipe mode, if the fragment is to the right of the one
     * that is currently shown
     */
    private void completeActionForFragment(Fragment fragment) {
        if (fragment instanceof FragmentMain) {
            final FragmentMain fragmentMain = (FragmentMain) fragment;
            // Taken when the task is created, not when it finishes. The menu is refreshed only if
            // exactly two pages existed at that point and one page is left when the task
            // completes.
            final boolean register = mFragments.size() == 2;

            // A page with no action starts no task.
            if (fragmentMain.getAction() == null) {
                return;
            }

            // Uses the thread pool rather than the serial executor, so several completions started
            // by one swipe can run at the same time.
            new CompleteActionHelper.CompleteActionTask(fragmentMain.getBranch(), fragmentMain.getAction(), new FetchedDataListener() {
                @Override
                public void startCompleteActionAnimation(View sender) {
                }

                @Override
                public void stopCompleteActionAnimation() {
                }

                @Override
                public void dataFetched(int errorCode) {
                    Logger.i("aetrace", "Action " + fragmentMain.getAction().getActionId() + " is completed");
                    if (register) {
                        refreshMainMenuIfNecessary();
                    }
                }

                @Override
                public boolean waitForAdsToFinish() {
                    return false;
                }
            }, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
     * This method will remove the necessary fragment(s) after a page change
     * In "swipe mode", i.e. if the action leads to a branch that can be swiped, the logic
     * is until a page is swiped to, all the pages to its left will be considered completed and
     * should be removed from view, and their corresponding actions completed
     * In the case of plain screen swipes, simply the last selected fragment will be removed
     */
    private synchronized void removeUnnecessaryFragments() {
        // While old pages are kept, nothing is ever removed here.
        if (mKeepOldFragments) {
            Logger.i("ae.ui","keep old fragments");
            return;
        }
        int currentPosition =mPager.getCurrentItem();

        Logger.i("aetrace","removeUnnecessaryFragments:"+mFragments.size()+" pos:"+Integer.toString(currentPosition));

        int prevSize = mFragments.size();

        if (!mIsSwipeBranch) {
            //no swipe branch, just remove the frame for which the delete was queued, or delete all frames
            if (mFragmentIdToDelete>0) {
                removeMarkedFragment();
            }
            else {
                deleteAllExceptId(mFragmentToKeep);
            }
        }
        else if (mIsSwipeFreely) {
            // free swipe - no need to complete any actions
            removeMarkedFragment();
        }
        else {
            // normal swipe with actions completed and fragments removed

            for (int f=0;f<currentPosition;f++) {
                //keep removing pages until you end up at the current one
                FragmentInfo info = mFragments.get(0);
                // Removes from the front as many times as the current index. For example, at index
                // 3, pages 0 to 2 are removed and their actions completed, and the shown page
                // becomes index 0. The notify call below lets the pager pick up the new indexes.
                mFragments.remove(0);

                Fragment fragment = info.fragment;
                completeActionForFragment(fragment);
            }
        }

        //update swipe navigation, which contains icons and text visible in the action bar to the right
        if (mFragments.size()>0 && mFragments.get(0).fragment instanceof FragmentMain) {
            //in the case of swipe branch, will show how many screens are left to view in the branch
            ActivityMain.getInstance().updateSwipeNavigationForFragment((FragmentMain) mFragments.get(0).fragment);
        }

        // Notifies the pager only when the list size actually changed.
        if (mFragments.size()!=prevSize) {
            notifyDataSetChanged();
        }
    }

    //remove the fragment associated with the current state of mFragmentIdToDelete
    private void removeMarkedFragment() {
        // Removes only the first matching entry. The marker is reset to -1 even when nothing
        // matched, so a queued deletion runs at most once.
        for (int f=0;f<mFragments.size();f++) {
            if (mFragments.get(f).fragmentId== mFragmentIdToDelete) {
                mFragments.remove(f);
                break;
            }
        }
        mFragmentIdToDelete = -1;
    }

    private void createListener() {
        mListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int scrollState) {
                // Pruning is posted so that it runs after the pager finishes dispatching this
                // callback. Input is re-enabled at once and the pending 500 ms callback is
                // dropped.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {

						/*
						 * SCROLL_STATE_IDLE
						 * Indicates that the pager is in an idle, settled state.
						 * The current page is fully in view and no animation is in progress.
						 */
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            removeUnnecessaryFragments();
                        }
                    };

                    final Handler handler = new Handler();
                    handler.post(myRunnable);

                    ((SmoothScrollViewPager)mPager).setUserInteractionEnabled(true);
                    mHandler.removeCallbacks(mAllowUserInteraction);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            	/*
				 * Scroll State doesn't change when using setScrollContent so manually call it.
				 * To avoid removing fragment that is still in process of scrolling. */
                if (!mSmoothScroll) {
                    onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
                }

                Logger.d("aetrace","onPageSelected("+position+") fragments: "+ mFragments.size());

                // For example, 5 pages give pages = 3, so the text reads "1/4" at position 0 and
                // the right arrow is hidden at position 3.
                pages = mFragments.size()-2; //and keep number of screens/page that the user can see (last page always different than the others so those are not counted)
                pos = position;

                ActivityMain.getInstance().setNavigatorText((pos+1)+"/"+(pages+1));

                // update the navigation arrows
                if (position==0) {
                    Logger.i("aetrace", "hide left arrow");
                    ActivityMain.getInstance().showHideNavArrows(false,true);
                    ActivityMain.getInstance().setNavigatorPageVisibile(true);
                }
                else if (position > 0 && position < pages) {
                    Logger.i("aetrace", "show both arrows");
                    ActivityMain.getInstance().showHideNavArrows(true,true);
                } else if (position == pages) {
                    Logger.i("aetrace", "hide right arrow");
                    ActivityMain.getInstance().showHideNavArrows(true,false);
                }

                // remember swipe position
                if (mIsSwipeFreely && currentBranch != null && !(getCurrentFragment() instanceof FragmentMainPage)) {
                    Logger.i("aetrace", "old position for branch "+currentBranch.getId()+" is "+AppData.getLocalSettings().getBranchPosition(""+currentBranch.getId()));
                    Logger.i("aetrace", "will save branch "+currentBranch.getId()+" at position "+position);

                    if (currentBranch!=null) {
                        AppData.getLocalSettings().setBranchPosition("" + currentBranch.getId(), "" + position);
                    }
                }

                if (getCurrentFragment() instanceof FragmentMainPage) {
                    ActivityMain.getInstance().setupActionBarVisibility((FragmentMainPage) getCurrentFragment());
                    ActivityMain.getInstance().hideSwipeNavigation();

                    if (currentBranch!=null) {
                        AppData.getLocalSettings().setBranchPosition("" + currentBranch.getId(), "0");
                    }
                }

                // Posted so the analytics event is sent after this selection callback has
                // returned.
                Runnable sendGA = new Runnable() {
                    @Override
                    public void run() {
                        if (currentBranch != null) {
                            if (((FragmentMain) getCurrentFragment()).getAction() != null) {
                                String name = currentBranch.getName() + ":" + ((FragmentMain) getCurrentFragment()).getAction().getName();

                                Logger.i("aetrace","GATR viewPager sending data: "+name);
                                CustomApplication.sendGAViewScreenEvent(name);
                            } else { // if the action isn't present we should be at the main menu
                                Logger.i("aetrace","GATR viewPager is at the main menu");
                                CustomApplication.sendGAViewScreenEvent("Main menu");
                            }
                        }
                    }
                };

                android.os.Handler gaHandler = new android.os.Handler();
                gaHandler.post(sendGA);
            }
        };
    }

    /**
     * Re-enables user interaction with the pager after it was blocked
     * while a new fragment is being shown.
     */
    private Handler mHandler = new Handler();
    /**
     * Fallback that re-enables input in case the pager never reports idle within 500 ms.
     */
    private Runnable mAllowUserInteraction = new Runnable() {
        @Override
        public void run() {
            ((SmoothScrollViewPager) mPager).setUserInteractionEnabled(true);
        }
    };
}
