package com.eldarix.ae.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.LoginActivity;
import com.eldarix.ae.R;
import com.eldarix.ae.Views.AEDivContainer;
import com.eldarix.ae.Views.MainMenuListener;
import com.eldarix.ae.ads.AdsHelper;
import com.eldarix.ae.braintree.BraintreeHelper;
import com.eldarix.ae.branch_io.BranchIoHelper;
import com.eldarix.ae.estimote.EstimoteHelper;
import com.eldarix.ae.estimote.IBeaconListener;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.DotMenuAudioPlayer;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.PaymentHelper;
import com.eldarix.ae.helpers.PopupHelper;
import com.eldarix.ae.helpers.SimpleMediaPlayer;
import com.eldarix.ae.helpers.SocialNetworkSessionObserver;
import com.eldarix.ae.helpers.TimerControl;
import com.eldarix.ae.helpers.TimersHelper;
import com.eldarix.ae.models.ActionConfigItem;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ApplicationSettings;
import com.eldarix.ae.models.ArticleLayoutConfig;
import com.eldarix.ae.models.ArticleTransition;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.MainMenu;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.ServerData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Base of every action screen. It keeps the screen's action, branch and parameters, drives the
 * "view is visible" callbacks from the pager's user-visible hint, completes and skips actions and
 * runs the command lists (MainMenuItem) that pages, menus, pushes and deep links send.
 */
public class FragmentMain extends android.app.Fragment implements FetchedDataListener, MainMenuListener,
        TimerControl.TimerExpiredListener, View.OnClickListener {

    /**
     * Action types (ActionItem.type) that choose the screen in getFragmentForAction. "staticmsg",
     * "mail" and "variable" come from the server as they are; any other type opens an article page.
     */
    public static final String TYPE_STATIC_MESSAGE = "staticmsg";
    public static final String TYPE_MAIL = "mail";
    public static final String TYPE_VARIABLE = "variable";
    public static final String TYPE_DAY_QUESTION = "day-question";
    public static final String TYPE_DRAG_WORDS = "drag-words";
    public static final String TYPE_NUMBERS_GAME = "numbers-game";
    public static final String TYPE_MEDIA_FEED = "media-feed";
    public static final String TYPE_WEB_PAGE = "web-page";
    public static final String TYPE_ARTICLE = "article";

    /**
     * Values of ActionConfigItem.fieldtype1 / file1_type for "variable" actions.
     */
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_TEXTAREA = "textarea";
    public static final String FIELD_LIST = "list";
    public static final String FIELD_FILE = "file";
    public static final String FILE_IMAGE = "image";
    public static final String FILE_VIDEO = "video";
    public static final String FILE_SOUND = "sound";

    /**
     * Command names (MainMenuItem.action) that openMenuItem runs.
     */
    public static final String CMD_OPEN_ACTION = "open-action";
    public static final String CMD_OPEN_POPUP = "open-popup";
    public static final String CMD_CLOSE_POPUP = "close-popup";
    public static final String CMD_COMPLETE_ACTION = "complete-action";
    public static final String CMD_SUBMIT_FORM_CONTENT = "submit-form-content";
    public static final String CMD_OPEN_TAB = "open-tab";
    public static final String CMD_OPEN_URL = "open-url";
    public static final String CMD_SHARE = "share";
    public static final String CMD_SHOW_DIV = "show-div";
    public static final String CMD_HIDE_DIV = "hide-div";
    public static final String CMD_SHOW_VIEW = "show-view";
    public static final String CMD_HIDE_VIEW = "hide-view";
    public static final String CMD_UPLOAD_IMAGE = "upload-image";
    public static final String CMD_SELECT_ADDRESS = "select-address";
    public static final String CMD_SET_VARIABLES = "set-variables";
    public static final String CMD_IN_APP_PURCHASE = "in-app-purchase";
    public static final String CMD_BRAINTREE_PURCHASE = "braintree-purchase";
    public static final String CMD_FACEBOOK_LOGIN = "facebook-login";
    public static final String CMD_GOOGLE_LOGIN = "google-login";
    public static final String CMD_TWITTER_LOGIN = "twitter-login";
    public static final String CMD_FACEBOOK_INVITE = "facebook-invite";
    public static final String CMD_LIST_BRANCHES = "list-branches";
    public static final String CMD_GO_HOME = "go-home";
    public static final String CMD_OPEN_SIDE_MENU = "open-side-menu";
    public static final String CMD_CLOSE_SIDE_MENU = "close-side-menu";
    public static final String CMD_LOGOUT = "logout";
    public static final String CMD_SHOW_AD = "show-ad";
    public static final String CMD_START_BEACON_MONITORING = "start-beacon-monitoring";
    public static final String CMD_FIND_BEACONS = "find-beacons";
    public static final String CMD_STOP_BEACON_MONITORING = "stop-beacon-monitoring";
    public static final String CMD_TOUCH_ID = "touch-id";

    /**
     * Key of the FragmentParams JSON in the arguments Bundle.
     */
    private static final String ARG_PARAMS = "com.eldarix.ae.fragments.FragmentMain.params";

    /**
     * Root view of the screen. Subclasses inflate it before calling super.onCreateView. Declared
     * here so it hides the framework Fragment's own package field of the same name.
     */
    protected ViewGroup mView;
    protected ActionItem mLoadedAction;
    public BranchItem mBranchForAction;
    protected FragmentParams mParams;

    /**
     * Commands to run once the screen has opened; consumed once.
     */
    public ArrayList<MainMenuItem> mExecuteOnOpen;
    /**
     * The rest of a command list, waiting for an asynchronous command (a refresh) to finish.
     */
    protected ArrayList<MainMenuItem> notExecutedMenuItems;
    /**
     * Refresh that the opener asked this screen to run when it opens (sync_open); used once.
     */
    protected RefreshActionFlags mFlagsForRefreshAfterOpen;
    public String refreshAfterOpenMenuId;

    public boolean mIsBlockNavigation = false;
    protected boolean allowContinue = true;
    public boolean isSideMenu = false;
    protected boolean isActionList;
    protected boolean isRefreshActionExecuting;
    /**
     * Completion waits until subclass animations set this back to true.
     */
    protected volatile boolean completeAnimationFinished = true;
    protected ProgressBar progressBar;

    private PaymentHelper paymentHelper;
    private boolean mIsResumedForVisibility = false;
    private boolean mIsShownToUser = false;
    private boolean mCompletedOnOpen = false;
    private int mBackgroundColor = 0;
    private String mBackgroundImagePath = null;
    private Drawable mBackgroundImage = null;
    private WeakReference<View> mAnimationSender;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public FragmentMain() {
    }

    // ---------------------------------------------------------------------------------------
    // Identity and parameters
    // ---------------------------------------------------------------------------------------

    /**
     * Never null. Read from the arguments Bundle the first time, otherwise created empty.
     */
    public FragmentParams getParams() {
        if (mParams == null) {
            mParams = readParamsFromArguments();

            if (mParams == null) {
                mParams = new FragmentParams();
            }
        }

        return mParams;
    }

    private FragmentParams readParamsFromArguments() {
        Bundle args = getArguments();

        if (args == null) {
            return null;
        }

        String json = args.getString(ARG_PARAMS);

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return JsonParseHelper.getGson().fromJson(json, FragmentParams.class);
        } catch (Exception e) {
            Logger.e("aetrace", "unable to read fragment params: " + json, e);
            return null;
        }
    }

    /**
     * Writes the params (without their transient fields) into the arguments Bundle, so a screen
     * rebuilt from its arguments finds its action again.
     */
    protected void saveParamsToArguments() {
        Bundle args = getArguments();

        if (args == null) {
            // Arguments can only be given before the fragment is added.
            if (isAdded()) {
                return;
            }
            args = new Bundle();
            setArguments(args);
        }

        args.putString(ARG_PARAMS, JsonParseHelper.getGson().toJson(getParams()));
    }

    /**
     * Fills mLoadedAction and mBranchForAction from the params when they are not set yet.
     */
    private void resolveActionFromParams() {
        FragmentParams params = getParams();

        if (mLoadedAction == null) {
            if (params.mAction != null) {
                mLoadedAction = params.mAction;
            } else if (!TextUtils.isEmpty(params.mActionId)) {
                mLoadedAction = AppData.findActionWithId(params.mActionId);
            }
        }

        if (mBranchForAction == null && mLoadedAction != null) {
            mBranchForAction = findBranchForAction(mLoadedAction);
        }
    }

    private static BranchItem findBranchForAction(ActionItem action) {
        BranchItem branch = AppData.getBranchByActionId(action.getActionId());

        if (branch == null) {
            branch = AppData.getLocalSettings().getActivatedBranch();
        }

        return branch;
    }

    /**
     * May be null, e.g. on the main page or a web page opened from a branch.
     */
    public ActionItem getAction() {
        if (mLoadedAction == null) {
            resolveActionFromParams();
        }
        return mLoadedAction;
    }

    /**
     * "" when the screen has no action.
     */
    public String getActionId() {
        ActionItem action = getAction();

        if (action != null) {
            return action.getActionId();
        }

        return GlobalHelper.getStringOrEmpty(getParams().mActionId);
    }

    public BranchItem getBranch() {
        if (mBranchForAction == null) {
            resolveActionFromParams();
        }
        return mBranchForAction;
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveActionFromParams();
    }

    /**
     * Subclasses inflate mView, then call this and ignore its result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resolveActionFromParams();

        if (mView != null) {
            progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

            ActivityMain activityMain = ActivityMain.getInstance();
            if (activityMain != null && activityMain.getActionBar() != null) {
                updateTopPadding(activityMain.getActionBar().isShowing());
            }

            setupAds(false);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumedForVisibility = true;
        updateVisibilityState();
    }

    @Override
    public void onPause() {
        mIsResumedForVisibility = false;
        updateVisibilityState();
        super.onPause();
    }

    /**
     * The pager sets the hint on the page it shows (true) and on every other page (false).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibilityState();
    }

    /**
     * Fires onResumeAndViewIsVisible / onPauseAndViewIsVisible once per change, only for the
     * screen the user actually sees.
     */
    private void updateVisibilityState() {
        boolean visible = mIsResumedForVisibility && getUserVisibleHint() && mView != null;

        if (visible && !mIsShownToUser) {
            mIsShownToUser = true;
            onResumeAndViewIsVisible();
        } else if (!visible && mIsShownToUser) {
            mIsShownToUser = false;
            onPauseAndViewIsVisible();
        }
    }

    public void onResumeAndViewIsVisible() {
        Logger.i("aetrace", "onResumeAndViewIsVisible: " + getActionId());

        if (getActivity() instanceof ActivityMain) {
            ((ActivityMain) getActivity()).setupActionBar(this);
        }

        if (!isSideMenu && !getParams().isPopup) {
            // Posted, so the commands run after the fragment transaction that showed this screen.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (CustomApplication.deepLinkUrl != null || CustomApplication.pushParameters != null) {
                        CustomApplication.handleDeepLink();
                    }

                    runCommandsOnOpen();
                }
            });
        }

        if (getParams().mCompleteAfterOpen && !mCompletedOnOpen && mLoadedAction != null) {
            mCompletedOnOpen = true;
            completeAction(null, false);
        }
    }

    /**
     * Article pages run mExecuteOnOpen together with their onload commands; every other screen
     * runs them here.
     */
    private void runCommandsOnOpen() {
        if (!(this instanceof FragmentArticleView) && mExecuteOnOpen != null) {
            ArrayList<MainMenuItem> items = mExecuteOnOpen;
            mExecuteOnOpen = null;
            openMenuItems(items, null);
        }
    }

    public void onPauseAndViewIsVisible() {
        Logger.i("aetrace", "onPauseAndViewIsVisible: " + getActionId());

        ActivityMain activityMain = ActivityMain.getInstance();

        if (activityMain != null && activityMain.getDotMenu() != null) {
            DotMenuAudioPlayer audioPlayer = activityMain.getDotMenu().getAudioPlayer();

            if (audioPlayer != null) {
                audioPlayer.pausePlayerOnContainerPause(mLoadedAction);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (paymentHelper != null && paymentHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        BraintreeHelper.handleActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getArguments() != null) {
            getArguments().putString(ARG_PARAMS, JsonParseHelper.getGson().toJson(getParams()));
        }
    }

    @Override
    public void onDestroyView() {
        if (mView != null) {
            View scroll = mView.findViewById(R.id.scrollContent);

            if (scroll instanceof ScrollView) {
                getParams().scrollPosition = scroll.getScrollY();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (paymentHelper != null) {
            paymentHelper.onDestroy();
            paymentHelper = null;
        }

        // Timers of this action stop with the screen, unless the same action is on screen again.
        if (mLoadedAction != null) {
            FragmentMain current = ActivityMain.getCurrentFragmentMain();

            if (current == null || current == this || !mLoadedAction.getActionId().equals(current.getActionId())) {
                TimersHelper.cancelTimers(mLoadedAction.getActionId());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // UI helpers
    // ---------------------------------------------------------------------------------------

    /**
     * Applies what every screen takes from its action: background colour and image. Called by the
     * subclasses after their layout is set up, and again when the action changes.
     */
    public void setupAction() {
        if (mLoadedAction == null) {
            resolveActionFromParams();
        }

        if (mView == null) {
            return;
        }

        int color = ColorManager.getAppColor(AppColor.BackgroundColor, this);
        String image = "";

        if (mLoadedAction != null) {
            Integer configColor = ColorManager.parseColorOrNull(mLoadedAction.getActionConfig().getBackgroundColor());

            if (configColor != null) {
                color = configColor;
            }

            image = mLoadedAction.getBkgrImage();
        }

        if (TextUtils.isEmpty(image)) {
            image = AppData.getLocalSettings().getBackgroundImgPortrait();
        }

        placeColorForBackgroundFromColor(color);

        if (TextUtils.isEmpty(image)) {
            clearBackgroundImage();
        } else {
            placeImageForBackgroundFromPath(image);
        }
    }

    /**
     * Adds the ad view below the content when the action asks for ads, and always on the main
     * page.
     */
    public void setupAds(boolean isMainPage) {
        if (mView == null) {
            return;
        }

        boolean showAds = isMainPage || (mLoadedAction != null &&
                GlobalHelper.getBoolean(mLoadedAction.getActionConfig().getShowAds()));

        if (showAds) {
            View adView = AdsHelper.createAdsView(mView);

            if (adView != null && adView != mView && adView.getParent() == null) {
                if (mView instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mView.addView(adView, params);
                } else {
                    mView.addView(adView);
                }
            }
        }
    }

    /**
     * Plays an asset sound unless the user switched sound off. An empty name plays nothing.
     */
    public void playSound(String assetPath) {
        if (TextUtils.isEmpty(assetPath) || !AppData.getLocalSettings().getIsSoundEnabled()) {
            return;
        }

        Context context = getActivity() != null ? getActivity() : CustomApplication.getAppContext();
        SimpleMediaPlayer player = SimpleMediaPlayer.createMediaPlayerForAsset(context, assetPath);

        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    public void placeColorForBackgroundFromColor(int color) {
        mBackgroundColor = color;
        applyBackground();
    }

    /**
     * Loads the image and lays it over the background colour. An empty path does nothing.
     */
    public void placeImageForBackgroundFromPath(final String path) {
        if (TextUtils.isEmpty(path) || mView == null || path.equals(mBackgroundImagePath)) {
            return;
        }

        mBackgroundImagePath = path;
        mBackgroundImage = null;

        GlobalHelper.getImageFromPath(path, false, 0, 0, new GlobalHelper.DownloadResTaskObserver() {
            @Override
            public void onImageAvailable(Bitmap bitmap, boolean wasDownloaded) {
                // Skipped when the screen is gone or another background was asked for meanwhile.
                if (bitmap != null && getActivity() != null && path.equals(mBackgroundImagePath)) {
                    mBackgroundImage = new BitmapDrawable(getResources(), bitmap);
                    applyBackground();
                }
            }

            @Override
            public void onImageAvailable(GifDrawable gif, boolean wasDownloaded) {
                if (gif != null && path.equals(mBackgroundImagePath)) {
                    mBackgroundImage = gif;
                    applyBackground();
                }
            }
        }, null);
    }

    private void clearBackgroundImage() {
        mBackgroundImagePath = null;
        mBackgroundImage = null;
        applyBackground();
    }

    private void applyBackground() {
        if (mView == null) {
            return;
        }

        if (mBackgroundImage == null) {
            mView.setBackgroundColor(mBackgroundColor);
        } else {
            mView.setBackground(new LayerDrawable(new Drawable[]{new ColorDrawable(mBackgroundColor), mBackgroundImage}));
        }
    }

    /**
     * A wrong answer in a count-backwards branch takes the action's negative points (at least 1)
     * right away, and the top bar shows the new count.
     */
    public void decreaseBackwardPoints(ActionItem action) {
        BranchItem branch = getBranch();

        if (branch == null || action == null || !branch.isCountBackwardsEnabled()) {
            return;
        }

        branch.decreaseBackwardPointsIfPossible(Math.max(1, action.getNegativePoints()));

        ActivityMain activityMain = ActivityMain.getInstance();

        if (activityMain != null && activityMain.getActionBar() != null && activityMain.getActionBar().getCustomView() != null) {
            View view = activityMain.getActionBar().getCustomView().findViewById(R.id.tsBackwardPoints);

            if (view instanceof TextSwitcher) {
                ((TextSwitcher) view).setText(String.valueOf(branch.getCountBackwardsNum()));
            }
        }
    }

    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An empty title keeps the points in the top bar.
     */
    public String getTopBarTitle() {
        return "";
    }

    /**
     * The action bar overlays the content (popups too), so a visible bar pushes the screen down by
     * its height.
     */
    public void updateTopPadding(boolean actionBarVisible) {
        if (mView == null || isSideMenu) {
            return;
        }

        int top = 0;

        if (actionBarVisible && ActivityMain.getInstance() != null) {
            top = ActivityMain.getInstance().getActionBarHeight();
        }

        mView.setPadding(mView.getPaddingLeft(), top, mView.getPaddingRight(), mView.getPaddingBottom());
    }

    public void clearFocus() {
        if (mView != null) {
            View focused = mView.findFocus();

            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    /**
     * The view the top-right menu is attached to (a RelativeLayout in every screen layout).
     */
    public View getContainerView() {
        return mView;
    }

    /**
     * The top-right menu: the action's menu_id, else the application's.
     */
    public String getMenuId() {
        ActionItem action = getAction();

        if (action != null && !TextUtils.isEmpty(action.getActionConfig().getMenuId())) {
            return action.getActionConfig().getMenuId();
        }

        ApplicationSettings settings = AppData.getApplicationSettings();

        return settings != null ? settings.menu_id : null;
    }

    public boolean shouldShowTopMenu() {
        ApplicationSettings settings = AppData.getApplicationSettings();

        if (settings == null) {
            return false;
        }

        if (GlobalHelper.getBoolean(settings.show_menu_only_in_main) && !(this instanceof FragmentMainPage)) {
            return false;
        }

        MainMenu menu = settings.getMenu(getMenuId());

        if (menu != null && menu.getItems() != null && menu.getItems().size() > 0) {
            return true;
        }

        ActionItem action = getAction();

        if (action != null) {
            ActionConfigItem config = action.getActionConfig();
            return config.getAudioOrStreamShowPlayer() || config.getShowCustomViewButton();
        }

        return false;
    }

    /**
     * Static messages have no continue button; the user swipes or navigates on.
     */
    public boolean shouldHideContinueButton() {
        ActionItem action = getAction();
        return action == null || TYPE_STATIC_MESSAGE.equals(action.getType());
    }

    public boolean isAllowContinue() {
        return allowContinue;
    }

    // ---------------------------------------------------------------------------------------
    // Completion and navigation
    // ---------------------------------------------------------------------------------------

    private void runOnUi(Runnable runnable) {
        Activity activity = getActivity();

        if (activity == null) {
            activity = ActivityMain.getInstance();
        }

        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * May be called from a worker thread.
     */
    @Override
    public void startCompleteActionAnimation(final View sender) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                showLoading();

                if (sender != null) {
                    mAnimationSender = new WeakReference<View>(sender);
                    sender.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void stopCompleteActionAnimation() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                View sender = mAnimationSender != null ? mAnimationSender.get() : null;

                if (sender != null) {
                    sender.setEnabled(true);
                }

                mAnimationSender = null;
            }
        });
    }

    /**
     * Runs on the completion worker thread; true when an interstitial was shown.
     */
    @Override
    public boolean waitForAdsToFinish() {
        Activity activity = getActivity();

        if (activity == null || mLoadedAction == null) {
            return false;
        }

        return AdsHelper.showInterstitialAndWait(activity, mLoadedAction);
    }

    /**
     * Completion result, usually on a worker thread: 0 shows the next view, -1 (server failure)
     * re-enables the screen with an error, -2 (Facebook login cancelled) re-enables it quietly.
     */
    @Override
    public void dataFetched(final int errorCode) {
        // Completion waits for the screen's own animations (at most 10 s, in case the screen
        // went away before they ended).
        if (Looper.myLooper() != Looper.getMainLooper()) {
            for (int waited = 0; !completeAnimationFinished && waited < 100; waited++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0) {
                    showNextViewAfterCompletion();
                } else {
                    cancelNavigation(errorCode == -1 || errorCode == -3);
                }
            }
        });
    }

    /**
     * After completing: the action's activate_branch_id moves on to that branch, tomenu goes to
     * the start page, otherwise the branch's next action opens.
     */
    private void showNextViewAfterCompletion() {
        ActionItem completed = mLoadedAction;
        String nextBranchId = getNextBranchId(getBranch(), completed);

        if (nextBranchId != null) {
            BranchItem nextBranch = AppData.getBranchWithId(nextBranchId);

            if (nextBranch != null) {
                AppData.getLocalSettings().setActivatedBranch(nextBranch);
                AppData.getLocalSettings().setActivatedActionId(null);
            }
        } else if (completed != null && completed.isToMenuTrue()) {
            if (ActivityMain.getInstance() != null) {
                ActivityMain.getInstance().showFirstBranchOrHomeFragment(true, ArticleTransition.slide, false);
            }
            return;
        }

        loadNextAction();
    }

    /**
     * Opens the current action of the activated branch (the activated action, else the branch's
     * first one), or the start page when the branch has none left.
     */
    public void loadNextAction() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                ActivityMain activityMain = ActivityMain.getInstance();

                if (activityMain == null) {
                    return;
                }

                ActionItem next = AppData.getCurrentAction();

                if (next == null) {
                    Logger.i("aetrace", "loadNextAction: branch finished, showing the start page");
                    activityMain.showFirstBranchOrHomeFragment(true, ArticleTransition.slide, false);
                } else {
                    Logger.i("aetrace", "loadNextAction: " + next.getActionInfo());
                    activityMain.showFragment(getFragmentForAction(next), next.getTransition(), false);
                }
            }
        });
    }

    /**
     * Lets the user continue or skip again after a failed completion.
     */
    public void cancelNavigation(boolean showDialog) {
        mIsBlockNavigation = false;
        stopCompleteActionAnimation();

        if (showDialog) {
            ErrorsHandler.showError(LocalizationSystem.getLocalizedString("connection_lost"),
                    LocalizationSystem.getLocalizedString("Please try again later"), false);
        }
    }

    /**
     * Takes the action again from the (re-listed) branches and shows it.
     */
    public void updateActionAndUI() {
        ActionItem action = AppData.findActionWithId(getActionId());

        if (action != null) {
            BranchItem branch = AppData.getBranchByActionId(action.getActionId());

            if (branch != null) {
                mBranchForAction = branch;
            }

            updateContent(action);
        }
    }

    protected void updateContent(ActionItem action) {
        mLoadedAction = action;
        getParams().mAction = action;
        setupAction();
    }

    public void completeAction(View sender, boolean forceOpenBranches) {
        BranchItem branch = getBranch();

        if (mLoadedAction == null || branch == null) {
            Logger.e("aetrace", "completeAction: no action or branch for this screen");
            return;
        }

        new CompleteActionHelper.CompleteActionTask(branch, mLoadedAction, this, sender, forceOpenBranches)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The continue button: plays the points sound and completes the action.
     */
    @Override
    public void onClick(View v) {
        playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());
        completeAction(null, false);
    }

    /**
     * A timer on the screen ran out: its menu is submitted.
     */
    @Override
    public void timerExpired(TimerControl timerControl) {
        Logger.i("aetrace.timer", "timer expired: " + timerControl.getMenuId());
        refreshAction(new RefreshActionFlags(timerControl.getMenuId()), null);
    }

    // ---------------------------------------------------------------------------------------
    // Refresh hooks. Only article pages have a server layout; here a refresh has nothing to
    // reload, so any commands waiting for it go on at once.
    // ---------------------------------------------------------------------------------------

    public void refreshAction(RefreshActionFlags flags, View sender) {
        Logger.i("aetrace", "refreshAction: no server layout on " + getClass().getSimpleName());
        openNotExecutedMenuItems();
    }

    public void refreshActionWithLoader(RefreshActionFlags flags) {
        refreshAction(flags, null);
    }

    public void openTab(MainMenuItem item, View sender) {
        refreshAction(item.createRefreshActionFlags(), sender);
    }

    public void uploadFileFromMenu(MainMenuItem item, View sender) {
        showArticleOnlyError(item);
    }

    public void showSelectAddressDialog(MainMenuItem item, View sender) {
        showArticleOnlyError(item);
    }

    private void showArticleOnlyError(MainMenuItem item) {
        ErrorsHandler.showError("Unsupported command", "'" + item.getAction() + "' works only on article pages", false);
    }

    // ---------------------------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------------------------

    /**
     * Runs the commands in order. A command that finishes later (a refresh, a login, a purchase)
     * keeps the rest and they run when it is done. An item with "delay" (seconds) runs, with the
     * rest, that much later.
     */
    public void openMenuItems(ArrayList<MainMenuItem> items, final View sender) {
        if (items == null) {
            return;
        }

        // Waiting commands that come back inside this list (an article's onload) run only here.
        if (notExecutedMenuItems != null && items.containsAll(notExecutedMenuItems)) {
            notExecutedMenuItems = null;
        }

        for (int i = 0; i < items.size(); i++) {
            final MainMenuItem item = items.get(i);
            final ArrayList<MainMenuItem> rest = new ArrayList<MainMenuItem>(items.subList(i + 1, items.size()));

            if (item == null) {
                continue;
            }

            float delaySeconds = GlobalHelper.toFloat(item.delay);

            if (delaySeconds > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            if (!openMenuItem(item, sender, rest)) {
                                openMenuItems(rest, sender);
                            }
                        }
                    }
                }, (long) (delaySeconds * 1000));
                break;
            }

            if (openMenuItem(item, sender, rest)) {
                break;
            }
        }
    }

    public void openNotExecutedMenuItems() {
        ArrayList<MainMenuItem> items = notExecutedMenuItems;
        notExecutedMenuItems = null;

        if (items != null && items.size() > 0) {
            openMenuItems(items, null);
        }
    }

    /**
     * Runs one command. Returns true when the command goes on asynchronously and has taken over
     * the rest of the list (next); false when the caller should go on with the next command.
     */
    @Override
    public boolean openMenuItem(final MainMenuItem item, final View sender, final ArrayList<MainMenuItem> next) {
        if (item == null) {
            return false;
        }

        String command = item.getAction();
        Logger.i("aetrace", "openMenuItem: " + command + " id: " + item.getId());

        switch (command) {
            case CMD_OPEN_ACTION:
            case CMD_OPEN_POPUP:
                openActionFromMenu(item, sender);
                return false;

            case CMD_CLOSE_POPUP:
                PopupHelper.closePopup();
                return false;

            case CMD_COMPLETE_ACTION:
                completeAction(sender, false);
                return true;

            case CMD_SUBMIT_FORM_CONTENT:
                notExecutedMenuItems = next;
                refreshAction(item.hasDynamicContent() ? item.createRefreshParamsForDynamicContent(this)
                        : item.createRefreshActionFlags(), sender);
                return true;

            case CMD_OPEN_TAB:
                notExecutedMenuItems = next;
                openTab(item, sender);
                return true;

            case CMD_OPEN_URL:
                openUrl(item.getOpenUrl());
                return false;

            case CMD_SHARE:
                share(item);
                return false;

            case CMD_SHOW_DIV:
                if (this instanceof FragmentArticleView) {
                    AEDivContainer.showDiv(item, sender, (FragmentArticleView) this);
                } else {
                    showArticleOnlyError(item);
                }
                return false;

            case CMD_HIDE_DIV:
                AEDivContainer.hideDiv(item);
                return false;

            case CMD_SHOW_VIEW:
            case CMD_HIDE_VIEW:
                if (this instanceof FragmentArticleView) {
                    ((FragmentArticleView) this).showOrHideView(item, CMD_SHOW_VIEW.equals(command));
                } else {
                    showArticleOnlyError(item);
                }
                return false;

            case CMD_UPLOAD_IMAGE:
                uploadFileFromMenu(item, sender);
                return false;

            case CMD_SELECT_ADDRESS:
                showSelectAddressDialog(item, sender);
                return false;

            case CMD_SET_VARIABLES:
                if (this instanceof FragmentArticleView) {
                    if (item.variablesData() != null) {
                        ((FragmentArticleView) this).setVariables(item.variablesData(), true);
                    }
                } else {
                    showArticleOnlyError(item);
                }
                return false;

            case CMD_IN_APP_PURCHASE:
                // The purchase ends in refreshActionWithLoader, which then runs the rest.
                if (paymentHelper != null) {
                    paymentHelper.onDestroy();
                }
                notExecutedMenuItems = next;
                paymentHelper = PaymentHelper.createAndPurchaseItem(item, this);
                return true;

            case CMD_BRAINTREE_PURCHASE:
                BraintreeHelper.buyProduct(getActivity(), item);
                return false;

            case CMD_FACEBOOK_LOGIN:
            case CMD_GOOGLE_LOGIN:
            case CMD_TWITTER_LOGIN:
                return login(command, item, sender, next);

            case CMD_FACEBOOK_INVITE:
                return inviteFacebookFriends(item, sender, next);

            case CMD_LIST_BRANCHES:
                listBranches(sender, next);
                return true;

            case CMD_GO_HOME:
                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().showFirstBranchOrHomeFragment(false,
                            item.getTransition() != null ? item.getTransition() : ArticleTransition.slide, true);
                }
                return false;

            case CMD_OPEN_SIDE_MENU:
                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().openLeftSideMenu();
                }
                return false;

            case CMD_CLOSE_SIDE_MENU:
                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().closeSideMenu();
                }
                return false;

            case CMD_LOGOUT:
                if (getActivity() != null) {
                    LoginActivity.logoutAndShowLoginActivityFrom(getActivity());
                }
                return true;

            case CMD_SHOW_AD:
                showAd(item, sender, next);
                return true;

            case CMD_START_BEACON_MONITORING:
                EstimoteHelper.getInstance().startMonitoringForRegion(getActivity(), item.getRegion());
                return false;

            case CMD_FIND_BEACONS:
                EstimoteHelper.getInstance().findBeaconsWithRegion(getActivity(), item.getRegion(), new IBeaconListener() {
                    @Override
                    public void onComplete(boolean useWhenScreenOff) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                openMenuItems(next, sender);
                            }
                        });
                    }
                });
                return true;

            case CMD_STOP_BEACON_MONITORING:
                if (TextUtils.isEmpty(item.getRegionId())) {
                    EstimoteHelper.getInstance().stopAllRegions();
                } else {
                    EstimoteHelper.getInstance().stopRegion(item.getRegionId());
                }
                return false;

            case CMD_TOUCH_ID:
                notExecutedMenuItems = next;
                authenticateWithTouchId(item, sender);
                return true;

            default:
                ErrorsHandler.showError("Unknown command", "Command: '" + command + "'", false);
                return false;
        }
    }

    /**
     * Opens the action named by action_config (else fallback_id) on top of this screen, or as a
     * popup. Returns the new screen, or null when the action is unknown.
     */
    public FragmentMain openActionFromMenu(MainMenuItem item, View sender) {
        ActionItem action = AppData.findActionWithId(item.getAction_config());

        if (action == null && !TextUtils.isEmpty(item.getFallback_id())) {
            action = AppData.findActionWithId(item.getFallback_id());
        }

        if (action == null) {
            ErrorsHandler.showError("Unknown action", "open-action: '" + item.getAction_config() + "'", false);
            return null;
        }

        FragmentMain fragment = getFragmentForAction(action);
        FragmentParams params = fragment.getParams();
        params.mTabId = item.getTabId();
        params.mSyncClose = item.getIsSyncClose();
        params.isPopup = item.getIsOpen_popup() || CMD_OPEN_POPUP.equals(item.getAction());
        fragment.saveParamsToArguments();

        // Same flags as the cache request made when the button was drawn, so the cached answer
        // is found.
        if (item.getIsSyncOpen() && this instanceof FragmentArticleView) {
            RefreshActionFlags flags = RefreshActionFlags.createParamsForSyncOpenRefresh(item, (FragmentArticleView) this);

            if (!TextUtils.isEmpty(item.getViewport())) {
                flags.viewport = item.getViewport();
            }

            fragment.mFlagsForRefreshAfterOpen = flags;
        }

        if (params.isPopup) {
            PopupHelper.openPopup(fragment);
        } else if (ActivityMain.getInstance() != null) {
            ArticleTransition transition = item.getTransition() != null ? item.getTransition() : ArticleTransition.slide;
            // The opener stays in the pager, so back returns to it.
            ActivityMain.getInstance().showFragment(fragment, transition, false, true);
        }

        return fragment;
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url) || getActivity() == null) {
            ErrorsHandler.showError("Unable to open URL", "open-url: '" + url + "'", false);
            return;
        }

        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ErrorsHandler.showError("Unable to open URL", url, false);
        }
    }

    /**
     * The item's share_* texts, else the action's; a Branch.io link when the item says use_branch
     * or the action has mobile_sharing, else the system share sheet.
     */
    private void share(MainMenuItem item) {
        ActionConfigItem config = mLoadedAction != null ? mLoadedAction.getActionConfig() : null;

        String title = firstNonEmpty(item.share_title, config != null ? config.getShare_title() : null);
        String description = firstNonEmpty(item.share_description, config != null ? config.getShare_description() : null);
        String image = firstNonEmpty(item.share_image, config != null ? config.getShare_image() : null);

        if (item.useBranch() || (config != null && config.getMobile_sharing())) {
            BranchIoHelper.branchSharingAction(title, description, image, getActionId(), item.getId());
            return;
        }

        if (getActivity() == null) {
            return;
        }

        String text = description;

        if (GlobalHelper.isHttpAddress(image)) {
            text = TextUtils.isEmpty(text) ? image : text + "\n" + image;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        getActivity().startActivity(Intent.createChooser(intent, title));
    }

    private static String firstNonEmpty(String first, String second) {
        return !TextUtils.isEmpty(first) ? first : GlobalHelper.getStringOrEmpty(second);
    }

    /**
     * Signs in; on success the rest of the list runs, on failure it is dropped.
     */
    private boolean login(String command, MainMenuItem item, final View sender, final ArrayList<MainMenuItem> next) {
        ActivityMain activityMain = ActivityMain.getInstance();

        if (activityMain == null) {
            return false;
        }

        SocialNetworkSessionObserver observer = new SocialNetworkSessionObserver() {
            @Override
            public void onLoginComplete(final int status) {
                Logger.i("aetrace", "login finished: " + status);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (status == SocialNetworkSessionObserver.SUCCESS && getActivity() != null) {
                            openMenuItems(next, sender);
                        }
                    }
                });
            }

            @Override
            public void onSendingToken() {
            }
        };

        if (CMD_FACEBOOK_LOGIN.equals(command)) {
            activityMain.loginWithFacebook(observer, item.read_permissions);
        } else if (CMD_GOOGLE_LOGIN.equals(command)) {
            activityMain.loginWithGoogle(observer);
        } else {
            activityMain.loginWithTwitter(observer);
        }

        return true;
    }

    /**
     * Signs in with Facebook (friends permission), then asks the server to invite the friends
     * listed in action_config (comma-separated ids).
     */
    private boolean inviteFacebookFriends(final MainMenuItem item, final View sender, final ArrayList<MainMenuItem> next) {
        ActivityMain activityMain = ActivityMain.getInstance();

        if (activityMain == null) {
            return false;
        }

        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add("user_friends");

        activityMain.loginWithFacebook(new SocialNetworkSessionObserver() {
            @Override
            public void onLoginComplete(int status) {
                if (status != SocialNetworkSessionObserver.SUCCESS) {
                    return;
                }

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return new RestClient().inviteFriends(item.getAction_config());
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        Logger.i("aetrace", "facebook invite: " + response);
                        if (getActivity() != null) {
                            openMenuItems(next, sender);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onSendingToken() {
            }
        }, permissions);

        return true;
    }

    /**
     * Lists the branches again (the side menu and points too), then runs the rest.
     */
    private void listBranches(final View sender, final ArrayList<MainMenuItem> next) {
        new ServerData.RefreshBranchesTask(false) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                if (AppData.getLocalSettings().getMustLogin()) {
                    LoginActivity.logoutAndShowLoginActivityFrom(getActivity());
                    return;
                }

                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().updateSliderMenu();
                }

                openMenuItems(next, sender);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the interstitial of adcolony_zoneid and waits for it off the UI thread, then runs the
     * rest.
     */
    private void showAd(final MainMenuItem item, final View sender, final ArrayList<MainMenuItem> next) {
        final Activity activity = getActivity();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return activity != null && AdsHelper.showInterstitialAndWait(activity, item.getAdcolony_zoneid());
            }

            @Override
            protected void onPostExecute(Boolean shown) {
                Logger.i("aetrace", "ad shown: " + shown);
                if (getActivity() != null) {
                    openMenuItems(next, sender);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for a fingerprint and submits the item's menu with touchid_result "1" (recognised) or
     * "0" (no sensor, no enrolled finger, cancelled or failed).
     */
    private void authenticateWithTouchId(final MainMenuItem item, final View sender) {
        Activity activity = getActivity();
        FingerprintManager fingerprintManager = null;

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        }

        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            sendTouchIdResult(item, sender, "0");
            return;
        }

        final CancellationSignal cancellationSignal = new CancellationSignal();
        final boolean[] done = new boolean[]{false};

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(!TextUtils.isEmpty(item.getText()) ? item.getText() : "Touch the fingerprint sensor")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancellationSignal.cancel();
                    }
                })
                .setCancelable(false)
                .show();

        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish("1");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                finish("0");
            }

            // A finger that does not match lets the user try again, so onAuthenticationFailed
            // does not end the request.

            private void finish(String value) {
                if (!done[0]) {
                    done[0] = true;
                    dialog.dismiss();
                    sendTouchIdResult(item, sender, value);
                }
            }
        }, null);
    }

    private void sendTouchIdResult(MainMenuItem item, View sender, String value) {
        RefreshActionFlags flags = item.createRefreshActionFlags();
        flags.touchid_result = value;
        refreshAction(flags, sender);
    }

    // ---------------------------------------------------------------------------------------
    // Static helpers: screen for an action, branch rules, skip
    // ---------------------------------------------------------------------------------------

    /**
     * The screen for an action, with its params (action and id) already set.
     */
    public static FragmentMain getFragmentForAction(ActionItem action) {
        if (action == null) {
            return FragmentMainPage.createWithParam("");
        }

        FragmentMain fragment = createFragmentForType(action);

        fragment.mLoadedAction = action;
        fragment.mBranchForAction = findBranchForAction(action);

        FragmentParams params = fragment.getParams();
        params.mAction = action;
        params.mActionId = action.getActionId();
        fragment.saveParamsToArguments();

        return fragment;
    }

    private static FragmentMain createFragmentForType(ActionItem action) {
        if (action.isMessageAction()) {
            return new FragmentPlainText();
        }

        switch (action.getType()) {
            case TYPE_VARIABLE:
                return createFragmentForVariable(action.getActionConfig());
            case TYPE_DAY_QUESTION:
                return new FragmentDayQuestions();
            case TYPE_DRAG_WORDS:
                return new FragmentDragWords();
            case TYPE_NUMBERS_GAME:
                return new FragmentNumbersShow();
            case TYPE_MEDIA_FEED:
                return new FragmentMediaFeed();
            case TYPE_WEB_PAGE:
                return new FragmentWebController();
            case TYPE_ARTICLE:
                return new FragmentArticleView();
            default:
                break;
        }

        // An action with only a web address and no page layout is a web page.
        boolean hasUrl = action.getActionurlMobileEn().length() > 0 || action.getActionurlMobileFi().length() > 0;

        if (hasUrl && !hasLayout(action.getActionConfig().getLayoutConfig())) {
            return new FragmentWebController();
        }

        return new FragmentArticleView();
    }

    /**
     * fieldtype1 "list", "textarea", "file" (file1_type "image", "video" or "sound"), else a
     * single text field.
     */
    private static FragmentMain createFragmentForVariable(ActionConfigItem config) {
        String fieldType = config.getFieldtype1().trim().toLowerCase();

        switch (fieldType) {
            case FIELD_LIST:
                return new FragmentCollectList();
            case FIELD_TEXTAREA:
                return new FragmentCollectTextArea();
            case FIELD_FILE:
                String fileType = config.getFile1_type().trim().toLowerCase();

                if (FILE_VIDEO.equals(fileType)) {
                    return new FragmentCollectVideo();
                } else if (FILE_SOUND.equals(fileType)) {
                    return new FragmentCollectSound();
                }
                return new FragmentCollectPicture();
            default:
                return new FragmentCollectTextField();
        }
    }

    private static boolean hasLayout(ArticleLayoutConfig layout) {
        return layout != null && (layout.tab1 != null || layout.header != null || layout.scroll != null
                || layout.footer != null || layout.overlay != null);
    }

    /**
     * The branch that completing the action activates, or null.
     */
    public static String getNextBranchId(BranchItem branch, ActionItem action) {
        if (action == null || TextUtils.isEmpty(action.getActivateBranchId())) {
            return null;
        }

        return action.getActivateBranchId();
    }

    public static boolean hasUnknownNextBranch(BranchItem branch, ActionItem action) {
        String nextBranchId = getNextBranchId(branch, action);
        return nextBranchId != null && AppData.getBranchWithId(nextBranchId) == null;
    }

    /**
     * True when completing the action leads to the start page: tomenu, or no other action is left
     * in the branch.
     */
    public static boolean willShowMainMenu(BranchItem branch, ActionItem action) {
        if (action != null && action.isToMenuTrue()) {
            return true;
        }

        if (branch == null) {
            return true;
        }

        for (ActionItem loaded : new ArrayList<ActionItem>(branch.getLoadedActions())) {
            if (action == null || !loaded.getActionId().equals(action.getActionId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Aggressive branches move on before the server answers: the completed action leaves the
     * branch, so the branch's current action becomes the next one.
     */
    public static void finishAggressiveAction(BranchItem branch, String actionId) {
        if (branch == null || actionId == null) {
            return;
        }

        // A new list, so screens iterating the old one are not disturbed.
        ArrayList<ActionItem> remaining = new ArrayList<ActionItem>();

        for (ActionItem action : new ArrayList<ActionItem>(branch.getLoadedActions())) {
            if (!actionId.equals(action.getActionId())) {
                remaining.add(action);
            }
        }

        branch.setLoadedActions(remaining);
        AppData.getLocalSettings().saveBranchesToFileAsync();
    }

    /**
     * Skips the action on the server, takes the branches from the answer and moves on like a
     * completion (or lets the user try again when the call fails).
     */
    public static class SkipActionTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<FragmentMain> mFragment;
        private final ActionItem mAction;

        public SkipActionTask(BranchItem branch, ActionItem action, FragmentMain fragment) {
            mFragment = new WeakReference<FragmentMain>(fragment);
            mAction = action;

            if (branch == null && action != null) {
                branch = findBranchForAction(action);
            }

            AppData.getLocalSettings().setActivatedBranch(branch);
            AppData.getLocalSettings().setActivatedActionId(action != null ? action.getActionId() : null);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;

            if (mAction != null) {
                response = new RestClient().skipAction(mAction.getToken(), mAction.getPlayActionId(), true);

                if (response != null) {
                    ServerData.updateBranchesFromResponse(response);
                }
            }

            FragmentMain fragment = mFragment.get();

            if (fragment != null) {
                fragment.dataFetched(response != null ? 0 : -1);
            }

            return response;
        }
    }
}
