/*
 * Shows a home list that holds either the branches marked visible in the main menu or, when
 * created with a branch id, the loaded actions of that one branch. onCreateView reads the
 * argument, inflates the layout and calls setupLayout, which builds the adapter, top padding and
 * background. Pull-to-refresh, the connectivity receiver (active between onResume and onPause) and
 * some list clicks start RefreshBranchesTask, whose onPostExecute rebuilds the layout on the UI
 * thread. Other clicks store the chosen branch and action in AppData's local settings and call
 * loadNextAction, open a web fragment or start Facebook login.
 */
package com.eldarix.ae.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.LoginActivity;
import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ArrayAdapterHome;
import com.eldarix.ae.helpers.ArrayAdapterHomeActions;
import com.eldarix.ae.helpers.ArrayAdapterHomeBranches;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.SocialNetworkSessionObserver;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleTransition;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.FetchType;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.ServerData;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainPage extends FragmentMain implements FetchedDataListener,
		AdapterView.OnItemClickListener {

	/**
	 * Static, so it outlives fragment instances: only the first onResume in the process plays the
	 * points sound, and later resumes may refresh instead.
	 */
	private static boolean mIsFirstRun = true;
    private static final String EXTRA_ACTIVE_BRANCH_ID = "EXTRA_ACTIVE_BRANCH_ID";

	private BranchItem mActionListBranch = null;
	private ListView lvHome;
	private ArrayList<BranchItem> visibleBranches = new ArrayList<BranchItem>();
	private BroadcastReceiver mConnReceiver = null;
	private Activity activity = null;
	private FragmentMainPage instance = null;
	SwipeRefreshLayout mSwipeRefreshLayout;
    private ArrayAdapterHome mArrayAdapter;

    /**
     * An empty id makes onCreateView treat the fragment as the branch list, the same as having no
     * arguments.
     */
    public static FragmentMainPage createWithParam(String actionListBranchId) {
        FragmentMainPage fragment = new FragmentMainPage();

        Bundle bundle =  new Bundle(1);
        bundle.putString(EXTRA_ACTIVE_BRANCH_ID, actionListBranchId);
        fragment.setArguments(bundle);

        return fragment;
    }

    public boolean isActionList() {
        return (mActionListBranch != null);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Logger.i("aetrace", "FragmentMainPage.onCreateView");

        activity = getActivity();
		instance = this;
        String actionListBranchId = "";

        if (getArguments() != null) {
            actionListBranchId = getArguments().getString(EXTRA_ACTIVE_BRANCH_ID, "");
        }

        // No id clears the activated branch. With an id, a lookup that yields null leaves
        // mActionListBranch null, so every later check falls back to branch-list mode.
        if (actionListBranchId.length() == 0) {
            AppData.getLocalSettings().setActivatedBranch(null);
        } else {
            mActionListBranch = AppData.getBranchWithId(actionListBranchId);
            isActionList = isActionList();
        }

        mView = (ViewGroup) inflater.inflate(R.layout.fragment_mainpage, container,
                false);

        super.setupAds(true);

		setupLayout();

        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.fragment_mainpage_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.orange, R.color.green, R.color.blue);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );

        // The app config can turn pull-to-refresh off; refreshes started in code still show the
        // spinner through setRefreshing.
        mSwipeRefreshLayout.setEnabled(!AppData.getApplicationSettings().getConfig().getDisallowDragToRefresh());

		// Created here but only registered in onResume and unregistered in onPause, so
		// connectivity broadcasts are handled only while the fragment is resumed.
		mConnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkNetworkStatus();
			}
		};

		return mView;
	}

	/**
	 * Refreshes only when the network is up and RestClient still has queued offline requests; a
	 * connectivity change with nothing queued does nothing.
	 */
	public void checkNetworkStatus() {
		if (GlobalHelper.isNetworkAvailable() && RestClient.hasOfflineRequests()) {
			refreshContent();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (RestClient.hasOfflineRequests()) {
            checkNetworkStatus();
            // The spinner appears after a 300 ms delay; RefreshBranchesTask.onPostExecute removes
            // this callback, so a refresh that finishes sooner never shows it.
            mSwipeRefreshLayout.postDelayed(mShowSpinner, 300);
        }
		ServerData.fetch(this, getActivity(), FetchType.Points);

		// The shouldListBranchesOnMainMenu flag is cleared before refreshing, so it triggers one
		// refresh, and only in branch-list mode.
		if (mIsFirstRun) {
			super.playSound(AppData.getApplicationSettings().getGameAssets()
					.getMp3Points());
			mIsFirstRun = false;
		} else {
			if (AppData.getLocalSettings().shouldListBranchesOnMainMenu) {
                if (mActionListBranch == null) {
                    AppData.getLocalSettings().shouldListBranchesOnMainMenu = false;
                    refreshContent();
                }
			}
		}

        // With a single branch the list must not scroll
        if (visibleBranches.size() == 1) {
            // Returning true for ACTION_MOVE consumes drags, while down and up events fall
            // through, so taps still reach onItemClick. setupLayout removes this listener whenever
            // the count is not one.
            lvHome.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
	}

	private final Runnable mShowSpinner = new Runnable() {
		@Override
		public void run() {
			mSwipeRefreshLayout.setRefreshing(true);
		}
	};

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(mConnReceiver);
		super.onPause();
	}

    @Override
    public void onDestroy() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }
        super.onDestroy();
    }

    /**
     * Builds a new list rather than clearing the old one; setupLayout then creates a fresh adapter
     * on it, so the list and the adapter stay paired.
     */
    private void updateVisibleBranches() {
        List<BranchItem> branches = AppData.getLocalSettings().getBranches();
        visibleBranches = new ArrayList<BranchItem>();

        for (int i=0; i<branches.size(); i++) {
            BranchItem branch = branches.get(i);
            if (branch.isVisibleInMainMenu()) {
                visibleBranches.add(branches.get(i));
            }
        }
    }
	
	/**
	 * Gives 10 dp of top padding when the first row has no image and none otherwise, rounded to
	 * pixels: at density 2.0, 10 * 2 + 0.5 = 20.5 gives 20 px; at density 1.5, 15.5 gives 15 px.
	 */
	private void updateTableTopMargin(boolean hasImage) {
		final float scale = getResources().getDisplayMetrics().density;
		int rawTopMargin = (hasImage) ? 0 : 10;
		int topMargin = (int) (rawTopMargin * scale + 0.5f);

		lvHome.setPadding(0, topMargin, 0, 0);
	}
	
	@SuppressWarnings("deprecation")
	private synchronized void setupLayout() {
        lvHome = (ListView) mView.findViewById(R.id.lvHome);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        updateVisibleBranches();

        if (mActionListBranch != null) {
            List<ActionItem> loadedActions = mActionListBranch.getLoadedActions();
            mArrayAdapter = new ArrayAdapterHomeActions(getActivity(), loadedActions);

            if (loadedActions.size() > 0) {
                ActionItem action = loadedActions.get(0);
                boolean hasImage = (TextUtils.isEmpty(action.getImageMenu())) ? false : true;
                updateTableTopMargin(hasImage);
            }
        } else {
            mArrayAdapter = new ArrayAdapterHomeBranches(getActivity(), visibleBranches);

            if (visibleBranches.size() > 0) {
                BranchItem branchItem = visibleBranches.get(0);
                boolean hasImage = (TextUtils.isEmpty(branchItem.getImage())) ? false : true;
                updateTableTopMargin(hasImage);
            }
        }

        lvHome.setAdapter(mArrayAdapter);
        lvHome.setOnItemClickListener(this);
        // visibleBranches is computed in both modes, so the no-scroll listener from onResume is
        // cleared by branch count even when actions are shown.
        if (visibleBranches.size() != 1) {
            lvHome.setOnTouchListener(null);
        }

		setupBackgroundWithBranch(mActionListBranch);
	}

    /**
     * The base color is placed first. The portrait image is then drawn over it, unless an
     * action-list branch supplies its own background.
     */
    private void setupBackgroundWithBranch(BranchItem branch) {
        super.placeColorForBackgroundFromColor(ColorManager.getAppColor(AppColor.BackgroundColor, null));

        String bgImageStr = AppData.getLocalSettings().getBackgroundImgPortrait();

        if (branch != null && branch.isActionList()) {
            bgImageStr = branch.getActionListBackground();
        }

        super.placeImageForBackgroundFromPath(bgImageStr);
    }

	/**
	 * Runs in the background with no result. Exceptions are printed and go no further, so the
	 * caller never learns whether activation succeeded.
	 */
	public static class ActivateBranchTask extends AsyncTask<Void, Void, Void> {

		private String mBranchId = "";
		
		public ActivateBranchTask(String branchId) {
			mBranchId = branchId;
		}

		@Override
		protected Void doInBackground(Void... urls) {

			try {
				RestClient client = new RestClient();
				client.activateBranch(mBranchId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}
	}
	
	/**
	 * An inner class, so onPostExecute can reach the fragment's views. The server refresh runs off
	 * the main thread and the UI rebuild runs on it.
	 */
	public class RefreshBranchesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... urls) {
			Logger.w("aetrace", "refreshing content...");

			try {
				ServerData.refreshBranches();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
        	Logger.w("aetrace", "refresh finished!");
            // A null activity means the fragment was detached while the task ran, so all UI work
            // is skipped.
            if (getActivity() != null) {
                // After sending the user to login it still rebuilds the layout, which keeps the
                // fragment consistent if it remains attached.
                if (AppData.getLocalSettings().getMustLogin()) {
                    LoginActivity.logoutAndShowLoginActivityFrom(getActivity());
                }

                setupLayout();

                ((ActivityMain) getActivity()).setupActionBar(FragmentMainPage.this);
                // Removing the pending delayed runnable first keeps it from turning the spinner
                // back on after setRefreshing(false).
                mSwipeRefreshLayout.removeCallbacks(mShowSpinner);
                mSwipeRefreshLayout.setRefreshing(false);

                refreshListView();
                //Update points counter
                ActivityMain.getInstance().updatePoints();
            }
       }

    }
	
	@Override
	public void dataFetched(int errorCode) {
	}

	/**
	 * Shows the spinner on the UI thread, then starts the refresh; onPostExecute hides it again.
	 */
	private void refreshContentWithLoader() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

                // Show the progress indicator
                mSwipeRefreshLayout.setRefreshing(true);
			}
		});

        // Start our refresh background task
        refreshContent();
	}

	/**
	 * Each call starts a new task on the thread pool rather than AsyncTask's serial default, so
	 * repeated calls can run at the same time.
	 */
	public void refreshContent() {
		new RefreshBranchesTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BranchItem branch;

        //Special case for action list
        if (mActionListBranch != null) {
            Logger.i("aetrace", "clicked position: " + position);
            // The position indexes the loaded actions directly, which matches the adapter built
            // from the same list in setupLayout.
            ActionItem action = mActionListBranch.getLoadedActions().get(position);

            // The branch is looked up again by id in AppData rather than reusing the instance this
            // fragment holds.
            BranchItem branchItem = AppData.getBranchWithId(mActionListBranch.getId());

            AppData.getLocalSettings().setActivatedBranch(branchItem);
            AppData.getLocalSettings().setActivatedActionId(action.getActionId());

            loadNextAction();
        } else {
            try {
                // A position past the end of the list means the list changed under the adapter, so
                // a refresh with the spinner runs instead of a navigation.
                branch = instance.visibleBranches.get(position);
                Logger.i("aetrace", "branch is properly set");
            } catch (IndexOutOfBoundsException ioe) {
                refreshContentWithLoader();
                return;
            }

            // Navigation is posted to the activity's handler, so it runs after this click callback
            // returns.
            if (branch.isActionList()) {
                AppData.getLocalSettings().setActivatedBranch(
                        instance.visibleBranches.get(position));
                ActivityMain.getInstance().getHandler().post(showHomeFragment);

                Logger.i("aetrace", "actionlist clicked position: " + position);
            } else if (branch.getEndpoint() != null && branch.getEndpoint().equals("func_facebook")) {
                // When login completes, and only if the fragment is still attached, the branches
                // are refreshed with the spinner showing.
                ActivityMain.getInstance().loginWithFacebook(new SocialNetworkSessionObserver() {

                    @Override
                    public void onLoginComplete(int errorCode) {
                        if (FragmentMainPage.this.getActivity() != null) {
                            FragmentMainPage.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Show the progress indicator
                                    mSwipeRefreshLayout.setRefreshing(true);
                                }
                            });
                            refreshContent();
                        }
                    }

                    @Override
                    public void onSendingToken() {

                    }
                }, null);
            } else if (branch.getEndpointType() != null && branch.getEndpointType().equals("url")) {
                // A branch whose endpoint type is "url" opens its endpoint in a web fragment
                // instead of loading actions.
                FragmentWebController fragment = new FragmentWebController();
                fragment.setSelectedURL(branch.getEndpoint());
                ((ActivityMain) activity).showFragment(fragment);
            } else if (branch.getLoadedActions().size() == 0) {
                // A branch with no loaded actions is not opened; a refresh with the spinner runs
                // instead.
                refreshContentWithLoader();
            } else {
                // Activation is reported to the server in the background while navigation carries
                // on at once. The activated action id is cleared and mBranchForAction set before
                // loadNextAction reads them.
                ActivateBranchTask activateBranchTask = new ActivateBranchTask(branch.getId());
                activateBranchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                playSound(AppData.getApplicationSettings().getGameAssets().getMp3OpenBranch());

                AppData.getLocalSettings().setActivatedBranch(branch);
                AppData.getLocalSettings().setActivatedActionId(null);

                mBranchForAction = branch;

                loadNextAction();
            }
        }
	}

	/**
	 * Posted through the activity's handler when an action-list branch is clicked.
	 */
	Runnable showHomeFragment = new Runnable() {
		@Override
		public void run() {
			((ActivityMain) activity).showFirstBranchOrHomeFragment(true,
					ArticleTransition.slide, false);
		}
	};

	@SuppressWarnings("deprecation")
	private void refreshListView() {
		try {
			if (mArrayAdapter != null) {
		        Logger.i("aetrace", "will refresh list view");
				mArrayAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean ismIsFirstRun() {
		return mIsFirstRun;
	}
}
