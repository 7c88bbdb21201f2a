/*
 * Hosts the app's main screen: a paging view whose adapter swaps content fragments, a side drawer
 * that shows either a menu list or a fragment tied to the current action, and a custom action bar
 * with a title and point counters. New content goes through showFragment, which picks a page
 * transformer and hands the fragment to the pager adapter; setupActionBar is then run per shown
 * fragment and refreshes the status bar, side menu and top-bar widgets. A static instance, set in
 * onCreate and cleared in onDestroy, lets other classes reach the activity and its current
 * fragment. The activity also starts Facebook, Twitter and Google logins, routes their activity
 * results, and runs background tasks that upload the log, send tokens and register for push.
 */
package com.eldarix.ae;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.SmoothScrollViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.eldarix.ae.Views.AEDivContainer;
import com.eldarix.ae.Views.SwipePage.SwipePageView;
import com.eldarix.ae.ads.AdsHelper;
import com.eldarix.ae.branch_io.BranchIoHelper;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.fragments.FragmentMainPage;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ArrayAdapterMenus;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.DotMenu;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.PaymentHelper;
import com.eldarix.ae.helpers.PopupHelper;
import com.eldarix.ae.helpers.ScreenSlidePagerAdapter;
import com.eldarix.ae.helpers.SideMenuPreferences;
import com.eldarix.ae.helpers.SocialNetworkSessionObserver;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.helpers.TextSwitcherFactory;
import com.eldarix.ae.helpers.VideoMediaController;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleTransition;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.MainMenu;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.MenuItem;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.ServerData;
import com.eldarix.ae.transformers.FlipHorizontalTransformer;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.security.ProviderInstaller;
import com.onesignal.OneSignal;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * onClick here toggles the sound setting whatever view was clicked; in this class it is registered
 * only on the drawer's sound icon. The connection-failure and provider-install callbacks serve the
 * Google sign-in client and the security provider update started in onCreate.
 */
public class ActivityMain extends ActivityWithKeyboardResize implements View.OnClickListener,
		GoogleApiClient.OnConnectionFailedListener, ProviderInstaller.ProviderInstallListener {
	
	/**
	 * Created in onCreate; onActivityResult forwards every result to it, which is how the callback
	 * registered in loginWithFacebook gets the login outcome.
	 */
	public CallbackManager callbackManager;
	/**
	 * Set in onCreate and nulled in onDestroy, so getInstance and getCurrentFragmentMain return
	 * null outside that span.
	 */
	private static ActivityMain instance;
	/**
	 * Static, so it outlives a single activity instance; bringDrawerToFront hides this controller
	 * on each drawer state change so video controls do not sit over the open drawer.
	 */
	private static VideoMediaController mcInstance = null;

	/**
	 * Bound to the pager in setupPageAdapter but kept GONE until updateSwipeNavigationForFragment
	 * finds a branch with swipe navigation and at most 10 loaded actions.
	 */
	private UnderlinePageIndicator upi;
	private SmoothScrollViewPager mPager;
	/**
	 * Replaced on every setupPageAdapter call; getCurrentFragment and goHome read the fragment at
	 * the pager's current index from it.
	 */
	public ScreenSlidePagerAdapter mPagerAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ImageView imgSound;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * While true, back presses, taps on the action bar and the menu button close the popup first,
	 * and onActivityResult hands results to the popup fragment instead of the pager's fragment.
	 */
	private boolean hasPopup = false;
	/**
	 * Time in milliseconds of the last quit notice; showExitConfirmationMessage exits only if the
	 * next press comes within 3500 ms of it.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Checked in onDrawerClosed; doListBranchesOnClose clears it again, so a request triggers
	 * exactly one branch refresh per drawer close.
	 */
	public boolean doListBranchesOnMenuClose = false;
	/**
	 * Reset to true in every onCreate; if still true when the activity is destroyed, the user is
	 * logged out on a background thread.
	 */
	public boolean logoutOnDestroy = true;
	private RelativeLayout rlayDrawer;
	/**
	 * The side menu page last added; its transaction may still be pending, so the tag lookup
	 * misses it.
	 */
	private FragmentMain sideMenuFragment;
	private Toast toast;
	private DotMenu dotMenu;

	/**
	 * Kept in a field because the Google result arrives later through onActivityResult, where
	 * handleGoogleSignInResult reports to it.
	 */
	private SocialNetworkSessionObserver googleAuthObserver;
	private PaymentHelper paymentHelper;
	/**
	 * Only created when the server config enables shortcuts; onDestroy unregisters it only when
	 * non-null.
	 */
	private InstallReceiver shortCutReceiver;
	/**
	 * Built while the activity is constructed, so posted work runs on the thread that created the
	 * activity; other classes reach it through getHandler.
	 */
	Handler mHandler = new Handler();
	/**
	 * Bar with left and right arrows and a page text, shown instead of the underline indicator for
	 * branches with more than 10 loaded actions.
	 */
	private RelativeLayout navigator;
	private ImageView navLeft;
	private ImageView navRight;
	private TextView navText;

	// Twitter
	private TwitterAuthClient twitterAuthClient;

    /**
     * Milliseconds timestamp of the last ACTION_DOWN, written by dispatchTouchEvent and read by
     * onTouchEvent to tell a tap from a drag.
     */
    private double touchEventActionDownTime = 0;

	public Handler getHandler() {
		return mHandler;
	}

	// Google auth stuff
	private final static int RC_GOOGLE_LOGIN = 9001;

    /**
     * Whether the security provider installation should be retried when the activity resumes
     * after the Google Play Services error dialog.
     */  
    private boolean mRetryProviderInstall;
	
	// Google security provider
	private static final int ERROR_DIALOG_REQUEST_CODE = 9002;
	/**
	 * Built lazily on the first Google login and auto-managed with this activity, so later logins
	 * reuse the same client.
	 */
	private GoogleApiClient googleAuthClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Registered before anything else so code that looks up the current activity through
		// AppData during creation finds this one.
		AppData.setCurrentActivity(this);
		super.onCreate(savedInstanceState);

		// Runs asynchronously; the result comes back through onProviderInstalled or
		// onProviderInstallFailed.
		ProviderInstaller.installIfNeededAsync(this, this);
		
		AdsHelper.setupInterstitial(this);
		CustomApplication.setupTwitter();
		
        callbackManager = CallbackManager.Factory.create();
		logoutOnDestroy = true;

		registerShortcutReceiver();

		// Must be set before the setup calls below: setupSliderMenu can reach showHomeFragment,
		// whose hideSwipeNavigation goes through getInstance().
		instance = this;
		// The feature has to be requested before setContentView; with an overlay action bar
		// content lies under the bar, which is why fragments adjust their top padding and the
		// drawer gets padding equal to the bar height.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_main);
		Logger.w("aetrace","starting ActivityMain...");


		
		mPager = (SmoothScrollViewPager) findViewById(R.id.pager);

		upi = (UnderlinePageIndicator) findViewById(R.id.indicator);
		upi.setVisibility(View.GONE); // Until properly set up
		dotMenu = new DotMenu(this);

		// Navigator views and the pager adapter must exist before setupSliderMenu, because it may
		// show the first branch fragment straight away, which hides the navigator and hands a
		// fragment to the adapter.
		setupNavigator();
		setupPageAdapter();
		setupSliderMenu(savedInstanceState);

		GlobalHelper.addShortcut(getApplicationContext());

		// Subscription info is only created and sent when a payments key is configured.
		if (!TextUtils.isEmpty(AppData.getApplicationSettings().getConfig().getAndroid_payments_key())) {
			paymentHelper = PaymentHelper.createAndSendSubscriptionInfo();
		}
	}

	/**
	 * Runs when the existing activity is brought back with a new intent; a pending deep link takes
	 * over, otherwise the first branch or the home page is shown again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppData.setCurrentActivity(this);

		if (CustomApplication.deepLinkUrl != null) {
			CustomApplication.handleDeepLink();
		} else {
			showFirstBranchOrHomeFragment();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		AppData.setCurrentActivity(this);
		AdsHelper.resumeAdColony(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AdsHelper.pauseAdColony();
	}

	@Override
	protected void onStop() {
		hideSoftKeyboard();
        super.onStop();


	}
	/**
	 * Every cleanup step sits in one try block so a failure in unregistering the receiver or
	 * saving branches is only printed and does not stop destruction; note that a failing save also
	 * skips the logout below.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        instance=null;

		try {
			if (shortCutReceiver != null) {
				unregisterReceiver(shortCutReceiver);
			}

			AppData.getLocalSettings().saveBranchesToFile();
			if (logoutOnDestroy) {

				// The logout server call runs on a plain new thread, off the main thread, and is
				// not tied to the activity, which is already being destroyed.
				new Thread(new Runnable() {
					public void run() {
						ServerData.logoutUser();
					}
				}).start();

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * With the phone status bar shown, fullscreen is cleared and, from Lollipop on, the bar is
     * tinted with the StatusBarBackground color for the fragment's branch and action, falling back
     * to the TopBar color; otherwise the window goes fullscreen. Keyboard-change monitoring from
     * the base class runs only in fullscreen mode.
     */
    public void setupStatusBar(FragmentMain fragment) {
        Logger.i("aetrace","setting up status bar");
		Window window = getWindow();

		if (AppData.getApplicationSettings().getConfig().isShowPhoneStatusBar()) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getActionBar().setElevation(0);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				Integer statusBackgroundColor = ColorManager.getAppColorOrNull(AppColor
						.StatusBarBackground,fragment.getBranch(),fragment.getAction());

				if (statusBackgroundColor == null) {
					statusBackgroundColor = ColorManager.getAppColor(AppColor.TopBar, fragment);
				}

				window.setStatusBarColor(statusBackgroundColor);

				// Change system icon color on M and higher
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Integer statusBarTextColor = ColorManager.getAppColorOrNull(AppColor
							.StatusBarText,fragment.getBranch(),fragment.getAction());
					boolean dark;

					if (statusBarTextColor != null) {
						// An explicit status bar text color decides the icon style: any color that
						// is not white asks for dark icons, e.g. black text gives dark = true.
						dark = !ColorManager.isWhiteColor(statusBarTextColor);
					} else {
						// Without an explicit text color, a light background gets dark icons so
						// they stay readable on it.
						dark = ColorManager.isLightColor(statusBackgroundColor);
					}

					StyleHelper.setSystemBarTheme(this, dark);
				}
			}

            super.stopMonitoringForKeypadChange();

		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            super.startMonitoringForKeypadChange();
		}
	}

	/**
	 * A fresh adapter is made on every call, so fragments held by a previous adapter are dropped.
	 * The indicator is given the pager and then receives the adapter's page listener, so page
	 * changes reach the adapter through the indicator; a null transformer means the default slide.
	 */
	public void setupPageAdapter() {
		mPager.setVisibility(View.VISIBLE);
		mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(),mPager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setPageTransformer(false, null);
		upi.setViewPager(mPager);
		upi.setSelectedColor(Color.CYAN);
		upi.setOnPageChangeListener(mPagerAdapter.getListener());
	}
	// This is currently not used
	private void logMenuItems() {
		ArrayList<MenuItem> items = AppData.getApplicationSettings().getMenu().getItems();

		for (MenuItem item : items) {
			Logger.i("aetrace","found menuitem: "+ LocalizationSystem.getLocalizedString(item.getTitle()) + " with action: "+item.getAction());
		}

		MenuItem myItem = new MenuItem("Branch 3319","","branch","","3319");
		AppData.getApplicationSettings().getMenu().getItems().add(myItem);
	}

	/**
	 * Rebuilds the list adapter from the current menu items; does nothing before setupSliderMenu
	 * has found the list view.
	 */
	public void updateSliderMenu() {
		if (mDrawerList != null) {
			mDrawerList.setAdapter(new ArrayAdapterMenus(this,
					AppData.getApplicationSettings().getMenu().getItems()));
			mDrawerList.deferNotifyDataSetChanged();
		}
	}


	/**
	 * Check if there is a branch which is opened on start and return its first action
	 * @param activateBranch flag for setting the activeBranch in settings
	 * @return ActionItem or null
	 */
	public static ActionItem getHomeAction(boolean activateBranch) {
		ActionItem homeAction = null;
		BranchItem homeBranch = null;

		// The loop does not stop at the first match, so when several branches are marked
		// open-on-start the last one in the list wins.
		for (BranchItem branchItem: AppData.getLocalSettings().getBranches()) {
			if (branchItem.isOpenOnStart()) {
				homeBranch = branchItem;
			}
		}

		if (homeBranch != null) {
			if (activateBranch) {
				AppData.getLocalSettings().setActivatedBranch(homeBranch);
			}

			// Takes the first loaded action of that branch, so an open-on-start branch is expected
			// to have at least one loaded action.
			homeAction = homeBranch.getLoadedActions().get(0);
		}

		return homeAction;
	}

	/**
	 * This function will check, if there is a branch which is opened on start and show that branch,
	 * otherwise it will show navigation menu
	 */
	public void showFirstBranchOrHomeFragment(boolean showActiveBranch, ArticleTransition transition, boolean reverse) {
		// An action from an incoming link takes precedence over the home branch; its stored id is
		// cleared after use so the link applies only once, and in that case no branch is
		// activated.
		ActionItem homeAction = BranchIoHelper.getActionFromLink();

		if (homeAction == null) {
			homeAction = getHomeAction(true);
		} else {
			BranchIoHelper.setActionId(null);
		}

		// Check for home action
		if (homeAction != null) {
			Logger.d("aetrace.ActivityMain", "showFirstBranchOrHomeFragment() action id: " + homeAction.getActionId());
			showFragment(FragmentMain.getFragmentForAction(homeAction), transition, reverse, false);
		} else {
			Logger.d("aetrace.ActivityMain", "showFirstBranchOrHomeFragment() home action");
			showHomeFragment(showActiveBranch, transition, reverse);
		}
	}

	/**
	 * showFirstBranchOrHomeFragment with a slide transition and without the active branch
	 */
	public void showFirstBranchOrHomeFragment() {
		showFirstBranchOrHomeFragment(false, ArticleTransition.slide, false);
	}

	private void setupSliderMenu(Bundle savedInstanceState) {
		Logger.i("aetrace","setting up slider menu...");
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
		mDrawerList = (ListView) findViewById(R.id.lvMenu);
		rlayDrawer  = (RelativeLayout) findViewById(R.id.rlayDrawer);
		// The drawer background comes from the side menu color of the main colors, parsed from its
		// string form.
		rlayDrawer.setBackgroundColor(ColorManager.parseColor(AppData.getMainColors().getSideMenuColor()));
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Set the adapter for the list view only if there is content (builder mode with
		// empty json will return null mainMenu).
		if ((AppData.getApplicationSettings().getMenu() != null) &&
				AppData.getApplicationSettings().getMenu().getItems() != null) {
			mDrawerList.setAdapter(new ArrayAdapterMenus(this,
					AppData.getApplicationSettings().getMenu().getItems()));
		}

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout, new Toolbar(this), R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a closed state */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
				// the side menu (and its width) of the screen shown while the drawer was open
				updateCurrentSideMenu();
				rlayDrawer.requestLayout();

				
				if (doListBranchesOnMenuClose) {
					doListBranchesOnClose();
				}
			}

			/** Called when a drawer has settled in an open state */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
				hideSoftKeyboard();
			}
			
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);

				// Any drawer movement hides the shared video controls so they do not draw over the
				// drawer.
				bringDrawerToFront();
				
				if (hasPopup) {
				}
			}

			public void onDrawerSlide(View drawerView, float slideOffset){
				// The toggle is given 0 instead of the real offset, so its indicator stays in the
				// closed position while the drawer moves; the keyboard is hidden as soon as the
				// drawer starts sliding.
				super.onDrawerSlide(drawerView, 0);
				hideSoftKeyboard();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Only when branches exist and are set to be shown is the first branch or home page opened
		// here; otherwise the pager starts empty.
		if (AppData.getLocalSettings().getBranches().size() > 0 && AppData.getLocalSettings().getIsShowBranches()) {
			showFirstBranchOrHomeFragment();
		}

		// Finally set the logo for sidemenu
		ImageView imgMenuTitle = (ImageView) mDrawerLayout.findViewById(R.id.imgMenuTitle);
		GlobalHelper.getImageFromPathForView(AppData.getApplicationSettings().getConfig().getLogo(), imgMenuTitle);

		// Set the sound for sidemenu
		imgSound = (ImageView) mDrawerLayout.findViewById(R.id.imgSound);
		// When sound is hidden the icon is GONE and gets no click listener, so the sound setting
		// cannot be toggled from the drawer.
		final boolean isHiddenSoundView = AppData.getLocalSettings().getIsHideSound();
		imgSound.setVisibility(isHiddenSoundView ? View.GONE : View.VISIBLE);

		if (!isHiddenSoundView) {
			updateVolumeIcons();
			imgSound.setOnClickListener(this);
		}
	}

	/**
	 * The flag is cleared first, so a refresh runs once per request. The current fragment is
	 * fetched again in each callback because it may change while the task runs; the loading
	 * animation and UI update apply only when it shows an open-on-start branch.
	 */
	public void doListBranchesOnClose() {
		doListBranchesOnMenuClose = false;

		new ServerData.RefreshBranchesTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
				FragmentMain fragmentMain = ActivityMain.getCurrentFragmentMain();

				if (fragmentMain != null && fragmentMain.getBranch() != null && fragmentMain.getBranch().isOpenOnStart()) {
					fragmentMain.startCompleteActionAnimation(null);
				}
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
				FragmentMain fragmentMain = ActivityMain.getCurrentFragmentMain();

				if (fragmentMain != null && fragmentMain.getBranch() != null && fragmentMain.getBranch().isOpenOnStart()) {
					fragmentMain.updateActionAndUI();
					fragmentMain.stopCompleteActionAnimation();
				}
            }
        }.execute();
	}

	/**
	 * Stored statically, so the latest registered controller is shared across activity instances
	 * until replaced.
	 */
	public void setMcInstance(VideoMediaController mc) {
		mcInstance = mc;
	}

	public void openLeftSideMenu() {
		mDrawerLayout.openDrawer(GravityCompat.START);
	}

	public void bringDrawerToFront() {
		/*
		 * Helper function which hides media controls from the video view
		 */
		if (mcInstance != null) {
			Logger.i("aetrace","hiding media player controls");
			mcInstance.hide();
		}
	}


	/**
	 * The activity only receives touches that no view consumed. When a focused view has an active
	 * keyboard, the raw screen point is moved into the focus view's parent coordinates and
	 * compared with its bounds. Example: focus left 20, screen x 100, tap at raw x 90 gives x = 90
	 * + 20 - 100 = 10, which is below 20, so it is outside.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);

		// Check if soft keyboard is showing and touch event was received outside form view. If so,
		// hide the keyboard.
		InputMethodManager imm =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final View focus = getCurrentFocus();

		if (focus != null && imm != null && imm.isAcceptingText() && imm.isActive()) {
			int[] scrcoords = new int[2];

			focus.getLocationOnScreen(scrcoords);

			float x = event.getRawX() + focus.getLeft() - scrcoords[0];
			float y = event.getRawY() + focus.getTop() - scrcoords[1];

			boolean isOutsideFormView = x < focus.getLeft() || x >= focus.getRight() ||
					y < focus.getTop() || y > focus.getBottom();

            // This prevents closing keyboard when dragging outside form view(e.g. when scrolling)
            double timeBetweenDownAndUp = System.currentTimeMillis() - touchEventActionDownTime;

			// The keyboard is only closed if the touch lasted less than
			// 150ms and the event is ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_UP &&
					isOutsideFormView && timeBetweenDownAndUp < 150) {
				hideSoftKeyboard();
				focus.clearFocus();
			}

			// Whenever a focused view has an active keyboard the event is reported as handled,
			// even when the keyboard is left open.
			result = true;
		}

		return result;
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /*
        * Helper function for tracking down touch event action down time. This is used to avoid
        * closing the keyboard when scrolling a bit more than allowed (150)
        * */
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            // Recorded here because dispatchTouchEvent sees every touch before views consume it,
            // while onTouchEvent only gets the leftovers and may miss the down event.
            touchEventActionDownTime = System.currentTimeMillis();
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Does nothing for a null view or one that refuses focus; toggleSoftInput flips the keyboard
     * state rather than only showing it.
     */
    public void showSoftKeyboard(View view) {
        if (view != null && view.requestFocus()) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }
	
	/**
	 * Does nothing without a focused view; after hiding the keyboard it also clears focus inside
	 * the current fragment when that fragment is a FragmentMain.
	 */
	public void hideSoftKeyboard() {
		View focusView = getCurrentFocus();
		
		if (focusView != null) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (imm != null) {
				Logger.i("ae.ui", "hideSoftKeyboard");
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				
				if (getCurrentFragment() instanceof FragmentMain) {
					((FragmentMain) getCurrentFragment()).clearFocus();
				}
			}
		}
	}

	/**
	 * Resolves the theme's actionBarSize attribute and converts it to pixels with the display
	 * metrics; returns 0 when the theme does not define it. Used as the drawer's top padding.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;

		TypedValue tv = new TypedValue();

		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		return actionBarHeight;
	}
	
	/**
	 * The bar is hidden when any branch hides the menu and the fragment is the main page, when the
	 * fragment's branch hides it, or when a non-main-page fragment's action hides it. Example: a
	 * main page while one unrelated branch hides the menu still gets no action bar.
	 */
	public void setupActionBarVisibility(FragmentMain currentFragment) {
	    BranchItem branch = currentFragment.getBranch();
		ActionItem action = currentFragment.getAction();
		Logger.i("aetrace","setupActionBar branch: "+ branch + " fragment: "+currentFragment);
		Logger.i("aetrace", "hasHideMenuCurrentBranch: "+ AppData.hasHideMenu(branch)+" hasHideMenu(action): " + AppData.hasHideMenu(action) + " hasHideMenuAnyBranch: "+ AppData.hasHideMenuAnyBranch());

		if (currentFragment instanceof FragmentMainPage) {
			Logger.i("aetrace","currentFragment is instance of FragmentMainPage");
		}

		if ((AppData.hasHideMenuAnyBranch() && currentFragment instanceof FragmentMainPage) || AppData.hasHideMenu(branch) || (!(currentFragment instanceof FragmentMainPage) && AppData.hasHideMenu(action))) {

			Logger.i("aetrace","setupActionBar() hiding the ActionBar...");
			getActionBar().hide();
			currentFragment.updateTopPadding(false);
			setupStatusBar(currentFragment);

			// With the bar hidden the drawer starts at the top; in the shown case below it is
			// padded by the bar height so its content is not covered by the overlay bar.
			rlayDrawer.setPadding(0, 0, 0, 0);

		} else {
			Logger.i("aetrace","setupActionBar() showing the ActionBar... action: "+action);

			setupStatusBar(currentFragment);
			getActionBar().setBackgroundDrawable(new ColorDrawable(ColorManager.getAppColor(AppColor.
					TopBar, currentFragment)));
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setDisplayUseLogoEnabled(false);

			Drawable menuIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
			// SRC_ATOP keeps the icon's shape and replaces its white pixels with the TopBarIcon
			// color.
			menuIcon.setColorFilter(ColorManager.getAppColor(AppColor.TopBarIcon,currentFragment),
					PorterDuff.Mode.SRC_ATOP);

			getActionBar().setIcon(menuIcon);
			getActionBar().show();
			currentFragment.updateTopPadding(true);
			
			rlayDrawer.setPadding(0, getActionBarHeight(), 0, 0);
		}
	}


	public Fragment getCurrentFragment() {
	   return mPagerAdapter.getItem(mPager.getCurrentItem());
	}

	public DotMenu getDotMenu() {
		return dotMenu;
	}

	/**
	 * Popup and side-menu fragments are skipped so they never overwrite the main screen's bar. A
	 * new custom view is inflated on each call and must be set before setTopBarTitle, which finds
	 * its views through getCustomView.
	 */
	public void setupActionBar(final FragmentMain fragment) {
		if (!fragment.getParams().isPopup && !fragment.isSideMenu) {
			setupActionBarVisibility(fragment);
			setupStatusBar(fragment);

			LayoutInflater inflater = getLayoutInflater();
			ViewGroup customActionBar = (ViewGroup) inflater.inflate(R.layout.actionbar_default, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			getActionBar().setCustomView(customActionBar, layout);

			ImageView imgPrimaryPoints = (ImageView) customActionBar.findViewById(R.id.imgPrimaryPoints);
			ImageView imgSecondaryPoints = (ImageView) customActionBar.findViewById(R.id.imgBonusPoints);
			ImageView imgBackwardPoints = (ImageView) customActionBar.findViewById(R.id.imgBackwardPoints);
			TextView tvActionbarTitle = (TextView) customActionBar.findViewById(R.id.tvActionbarTitle);

            // The drawer content is synced with every fragment that sets up the action bar.
            setSideMenuFragmentIfNecessary(fragment);

			Logger.i("aetrace","DOTMENU will setup dot menu...");

			final ImageView menuButton = (ImageView) customActionBar.findViewById(R.id.menuButton);
			menuButton.setColorFilter(ColorManager.getAppColor(AppColor.TopBarIcon,fragment));

			// INVISIBLE rather than GONE keeps the button's space, so the rest of the bar does not
			// shift when the menu is hidden.
			if (!fragment.shouldShowTopMenu()) {
				dotMenu.clearData();
				menuButton.setVisibility(View.INVISIBLE);
			} else {

                // default icon if share is not available
				menuButton.setImageResource(R.drawable.ic_more_vert_white_48dp);

                dotMenu.setupMenuFromFragment(fragment);
				menuButton.setVisibility(View.VISIBLE);

                final MainMenuItem fMenuToOpen;
                MainMenuItem menuToOpen = null;

                MainMenu menu = AppData.getApplicationSettings().getMenu(fragment.getMenuId());

                //single item items menu
                if (menu != null && menu.items.size()==1) {
                    menuToOpen = menu.getItems().get(0);

                	// share icon is default if action is available
					if (menu.items.get(0).getAction().equals("share")) {
						menuButton.setImageResource(R.drawable.ic_share_black_36dp);
					}

                    if (menu.items.get(0).getIcon().length() > 0) {
                        // 48 dp converted to device pixels is the requested width and height of
                        // the downloaded icon.
                        int size = GlobalHelper.dipToDevicePixels(48);

                        GlobalHelper.getImageFromPath(menu.items.get(0).getIcon(), false, size, size, new GlobalHelper.DownloadResTaskObserver() {
                            @Override
                            public void onImageAvailable(Bitmap bitmap, boolean wasDownloaded) {
                                // The tint is removed so the downloaded bitmap keeps its own
                                // colors; animated GIF results are ignored below.
                                menuButton.setColorFilter(null);
                                menuButton.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onImageAvailable(GifDrawable bitmap, boolean wasDownloaded) {

                            }
                        }, null);
                    }
                }

                // Final copy so the click listener can read the item chosen above.
                fMenuToOpen = menuToOpen;

				menuButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        // Click priority: open the single menu item, else close an open popup,
                        // else toggle the dot menu.
                        if (fMenuToOpen != null) {
                            fragment.openMenuItem(fMenuToOpen, menuButton, null);
                        } else if (hasPopup) {
							PopupHelper.closePopup();
						} else {
							dotMenu.toggle();
						}
					}
				});
			}

			// Tapping anywhere on the bar closes an open popup.
			customActionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (hasPopup) {
						PopupHelper.closePopup();
					}
				}
			});
			
			TextView primaryPointsView = (TextView) customActionBar.findViewById(R.id.tvPrimaryPoints);
			primaryPointsView.setTextColor(ColorManager.getAppColor(AppColor.TopBarText,fragment));
			primaryPointsView.setText(String.valueOf(AppData.getLocalSettings().getPrimaryPoints()));
			StyleHelper.setTextFontForTextView(primaryPointsView, StyleHelper.AppStyle.AppStyleTitleBar);
			
			TextView secondaryPointsView = (TextView) customActionBar.findViewById(R.id.tvBonusPoints);
			secondaryPointsView.setTextColor(ColorManager.getAppColor(AppColor.TopBarText,fragment));
			secondaryPointsView.setText(String.valueOf(AppData.getLocalSettings().getSecondaryPoints()));
			StyleHelper.setTextFontForTextView(secondaryPointsView, StyleHelper.AppStyle.AppStyleTitleBar);
			
			TextSwitcher backwardPointsView = (TextSwitcher) customActionBar.findViewById(R.id.tsBackwardPoints);
			backwardPointsView.setFactory(new TextSwitcherFactory(null));
			
			tvActionbarTitle.setTextColor(ColorManager.getAppColor(AppColor.TopBarText,fragment));
			StyleHelper.setTextFontForTextView(tvActionbarTitle, StyleHelper.AppStyle.AppStyleTitleBar);

			// A non-empty title hides all point views, and the icon loads further down only run
			// for views still visible.
			setTopBarTitle(fragment.getTopBarTitle());

			// When the branch counts backwards, its countdown and icon are shown and the primary
			// and secondary points are hidden; otherwise the countdown views are removed.
			boolean backwardPoints = true;
			
			if (fragment.mBranchForAction != null && fragment.mBranchForAction.isCountBackwardsEnabled()) {
				GlobalHelper.getImageFromPathForView(fragment.mBranchForAction.getCountPointsIcon(),imgBackwardPoints);
				backwardPointsView.setText(String.valueOf(fragment.mBranchForAction.getCountBackwardsNum()));
			} else {
				backwardPoints = false;
				imgBackwardPoints.setVisibility(View.GONE);
				backwardPointsView.setVisibility(View.GONE);
			}
			
			if (AppData.getLocalSettings().getIsHidePoints() || backwardPoints) {
				primaryPointsView.setVisibility(View.GONE);
				secondaryPointsView.setVisibility(View.GONE);
				imgPrimaryPoints.setVisibility(View.GONE);
				imgSecondaryPoints.setVisibility(View.GONE);
			}

			// Zero counts are hidden separately. Example: points not hidden, no countdown, primary
			// 5 and secondary 0 shows only the primary icon and number.
			if (AppData.getLocalSettings().getPrimaryPoints() == 0) {
				imgPrimaryPoints.setVisibility(View.GONE);
				primaryPointsView.setVisibility(View.GONE);
			}
			
			if (AppData.getLocalSettings().getSecondaryPoints() == 0) {
				imgSecondaryPoints.setVisibility(View.GONE);
				secondaryPointsView.setVisibility(View.GONE);
			}
			
			if (imgSecondaryPoints.getVisibility() == View.VISIBLE) {
				GlobalHelper.getImageFromPathForView(AppData.getPointConfig().getIconSecondaryPoints(), imgSecondaryPoints);
			}
			
			if (imgPrimaryPoints.getVisibility() == View.VISIBLE) {
				GlobalHelper.getImageFromPathForView(AppData.getPointConfig().getIconPrimaryPoints(), imgPrimaryPoints);
			}
			
			// The pager indicator takes the top bar color of the shown fragment.
			upi.setSelectedColor(ColorManager.getAppColor(AppColor.TopBar, fragment));
		}
	}

	/**
	 * Does nothing without a custom view; an empty title leaves the current visibility of title
	 * and points untouched.
	 */
	public void setTopBarTitle(String titleText) {
        ViewGroup customActionBar = (ViewGroup) getActionBar().getCustomView();

        if (customActionBar != null) {

            ImageView imgPrimaryPoints = (ImageView) customActionBar.findViewById(R.id.imgPrimaryPoints);
            ImageView imgSecondaryPoints = (ImageView) customActionBar.findViewById(R.id.imgBonusPoints);
            ImageView imgBackwardPoints = (ImageView) customActionBar.findViewById(R.id.imgBackwardPoints);
            TextView tvActionbarTitle = (TextView) customActionBar.findViewById(R.id.tvActionbarTitle);

            TextView primaryPointsView = (TextView) customActionBar.findViewById(R.id.tvPrimaryPoints);

            TextView secondaryPointsView = (TextView) customActionBar.findViewById(R.id.tvBonusPoints);
            TextSwitcher backwardPointsView = (TextSwitcher) customActionBar.findViewById(R.id.tsBackwardPoints);


            if (titleText.length() > 0) {
                tvActionbarTitle.setVisibility(View.VISIBLE);
                tvActionbarTitle.setText(titleText);

                imgPrimaryPoints.setVisibility(View.GONE);
                primaryPointsView.setVisibility(View.GONE);
                imgSecondaryPoints.setVisibility(View.GONE);
                secondaryPointsView.setVisibility(View.GONE);
                imgBackwardPoints.setVisibility(View.GONE);
                backwardPointsView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * With no action the plain list menu is used. Otherwise the side menu action and width come
     * from SideMenuPreferences; the fragment is rebuilt only when its action id or last update
     * time differs from the one already shown.
     */
    public void setSideMenuFragmentIfNecessary(FragmentMain fragment) {
        if (fragment.getAction() == null) {
            showSimpleSideMenu();
        } else {
            Logger.i("ae.ui", "setSideMenuFragmentIfNecessary for action:" + fragment.getAction().getActionInfo());

            ActionItem sideMenuAction = SideMenuPreferences.getLeftMenuAction(fragment.getAction(), fragment.getBranch());
            int sideMenuWidth = SideMenuPreferences.getLeftMenuActionWidthInPixels(fragment.getAction(),
                    fragment.getBranch());

            if (mDrawerLayout.isDrawerVisible(rlayDrawer)) {
                // A drawer resized while it slides shut stops partly open, so the width follows
                // once it has closed (onDrawerClosed).
            } else if (sideMenuWidth > 0) {
                // A positive width in pixels is used as is, e.g. 300 gives a 300-pixel drawer.
                rlayDrawer.getLayoutParams().width = sideMenuWidth;
            } else {
                // MATCH_PARENT is used when the action sets no positive menu width.
                rlayDrawer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            if (sideMenuAction != null) {
                FragmentManager manager = getFragmentManager();
                // The tag lookup finds a committed fragment; the field covers one added by a
                // transaction that has not run yet.
                FragmentMain oldSideMenuFragment = (FragmentMain) manager.findFragmentByTag("LEFT_MENU_FRAGMENT");
                if (oldSideMenuFragment == null) {
                    oldSideMenuFragment = sideMenuFragment;
                }

                if (oldSideMenuFragment == null || !sideMenuAction.getActionId().
                        equals(oldSideMenuFragment.getActionId()) ||

                        sideMenuAction.getLastUpdateTime() != oldSideMenuFragment.getAction().getLastUpdateTime()) {

                    sideMenuFragment = FragmentMain.getFragmentForAction(sideMenuAction);
                    sideMenuFragment.isSideMenu = true;

                    FragmentTransaction transaction = manager.beginTransaction();

                    if (oldSideMenuFragment != null) {
                        transaction.remove(oldSideMenuFragment);
                    }

                    // Not added to the back stack, so a back press never undoes the side menu
                    // swap; commitAllowingStateLoss lets this run even after the activity state
                    // has been saved, for example from drawer callbacks.
                    transaction.add(R.id.side_menu_fragment_container, sideMenuFragment, "LEFT_MENU_FRAGMENT").
                            disallowAddToBackStack();

                    transaction.commitAllowingStateLoss();
                }

                // Exactly one of the two drawer containers is visible: the action fragment or the
                // menu list.
                findViewById(R.id.side_menu_fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.list_container).setVisibility(View.GONE);
            } else {
                showSimpleSideMenu();
            }
        }
    }

    /**
     * The field is cleared so a later call does not try to remove the same fragment again; the
     * list container becomes visible instead.
     */
    private void showSimpleSideMenu() {
        //remove previous
        FragmentManager manager = getFragmentManager();
        Fragment oldSideMenuFragment = manager.findFragmentByTag("LEFT_MENU_FRAGMENT");
        if (oldSideMenuFragment == null) {
            oldSideMenuFragment = sideMenuFragment;
        }
        sideMenuFragment = null;

        if(oldSideMenuFragment != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(oldSideMenuFragment);
            transaction.commitAllowingStateLoss();
        }

        findViewById(R.id.side_menu_fragment_container).setVisibility(View.GONE);
        findViewById(R.id.list_container).setVisibility(View.VISIBLE);
    }
	
    public void closeSideMenu() {
        mDrawerLayout.closeDrawers();
    }

	/**
	 * Only refreshes the numbers in the current bar; visibility set by setupActionBar is left as
	 * it is.
	 */
	public void updatePoints() {
		View actionBar = getActionBar().getCustomView();
		
		if (actionBar != null) {
			TextView tvPrimaryPoints = (TextView) actionBar.findViewById(R.id.tvPrimaryPoints);
			
			if (tvPrimaryPoints != null) {
				tvPrimaryPoints.setText(String.valueOf(AppData.getLocalSettings().getPrimaryPoints()));
				TextView tvSecondaryPoints = (TextView) actionBar.findViewById(R.id.tvBonusPoints);
				tvSecondaryPoints.setText(String.valueOf(AppData.getLocalSettings().getSecondaryPoints()));
			}
		}
	}

	/**
	 * Every item is reported as handled whether or not the drawer toggle used it.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return true;
	}
	
	/**
	 * Called from onDrawerClosed, which applies a side menu width that was deferred while the
	 * drawer was visible.
	 */
	public void updateCurrentSideMenu() {
		FragmentMain fragment = getCurrentFragmentMain();
		
		if (fragment != null) {
            setSideMenuFragmentIfNecessary(fragment);
		}
	}
	
	/**
	 * The activated branch's id is passed to the main page only when requested and that branch is
	 * an action list; the drawer is closed afterwards.
	 */
	public void showHomeFragment(boolean showActiveBranch, ArticleTransition transition, boolean reverse) {
		hideSwipeNavigation();
		
		String activeBranchId = "";
		if (showActiveBranch && AppData.getLocalSettings().getActivatedBranch() != null
				&& AppData.getLocalSettings().getActivatedBranch().isActionList()) {
			activeBranchId = AppData.getLocalSettings().getActivatedBranch().getId();
		}
		
		Fragment fragment = (Fragment) FragmentMainPage.createWithParam(activeBranchId);
		showFragment(fragment, transition, reverse, false);
				
		mDrawerLayout.closeDrawer(rlayDrawer);
	}

	/**
	 * Menu items that map to a fragment are shown without animation; the rest are handled by
	 * action name and unknown ones produce an error. The drawer closes in every case.
	 */
	public void selectItem(int position) {
		MenuItem selectedMenu = (MenuItem) mDrawerList.getAdapter().getItem(position);
		Fragment fragment = GlobalHelper.getFragmentForMenu(selectedMenu);

		if (fragment != null) {
			showFragment(fragment, ArticleTransition.none, false, false);
		} else {
			switch (selectedMenu.getAction()) {
				case "logout":
					LoginActivity.logoutAndShowLoginActivityFrom(this);
					break;
				case "func_mainpage":
					showFirstBranchOrHomeFragment(false, ArticleTransition.none, false);
					break;
				case "send_log":
					new SendLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				default:
					ErrorsHandler.showError("Unknown action", "Action:" + selectedMenu.getAction(), false);
					break;
			}
		}
		
		mDrawerLayout.closeDrawer(rlayDrawer);
	}
	
	/**
	 * Without further information a forward flip is used.
	 */
	public void showFragment(Fragment fragment) {
		showFragment(fragment, ArticleTransition.flip, false, false);
	}
	/**
	 * Maps the server's transition name: "swipe" and any unknown name give a slide, "turn" gives a
	 * flip; this path never reverses.
	 */
	public void showFragment(Fragment fragment, String serverTransition, boolean keepOld) {
		Logger.i("aetrace","SHOW ACTION transition: "+serverTransition);
		
		if (fragment instanceof FragmentMainPage) {
			hideSwipeNavigation();
		}
		
		switch (serverTransition) {
			case "swipe":
				showFragment(fragment, ArticleTransition.slide, false, keepOld);
				Logger.i("aetrace","Inside SHOW ACTION transition: Transition.Slide");
				break;
			case "turn":
				showFragment(fragment, ArticleTransition.flip, false, keepOld);
				Logger.i("aetrace","Inside SHOW ACTION transition: Transition.Flip");
				break;
			default:
				showFragment(fragment, ArticleTransition.slide, false, keepOld);
				break;
		}
	}
	
    public Fragment showPreviousFragment(boolean smoothScroll) {
    	return mPagerAdapter.showPreviousFragment(smoothScroll);
    }

	/**
	 * The main path for showing content. back is turned into a reversed slide; the transformer is
	 * chosen from the transition; none tells the adapter not to animate.
	 */
	public void showFragment(Fragment fragment, ArticleTransition transition, boolean reverse, boolean keepOld) {
		AEDivContainer.hideDivs();

		Logger.i("aetrace","Showing action: "+ fragment.getClass().getName() +
				" transition: "+transition+" pager size: "+mPagerAdapter.getCount());

		if (fragment instanceof FragmentMainPage) {
			hideSwipeNavigation();
		}

		if (transition == ArticleTransition.back) {
			transition = ArticleTransition.slide;
			reverse = true;
		}

		// Only forward opens store their transition; goHome reads it later to decide whether going
		// back scrolls smoothly.
		if (!reverse && fragment instanceof FragmentMain) {
			((FragmentMain) fragment).getParams().openTransition = transition;
		}


        if (transition == ArticleTransition.flip) {
            mPager.setPageTransformer(false, new FlipHorizontalTransformer());
        } else if (transition == ArticleTransition.slide) {
            mPager.setPageTransformer(false, null);
        } else {
            mPager.setPageTransformer(false,
                    SwipePageView.getTransformerFromTransition(transition, ArticleTransition.slide));
        }

        mPagerAdapter.setFragment(fragment, reverse, transition != ArticleTransition.none, keepOld);
	}

	/**
	 * Helper function
	 * @param observer - nullable SocialNetworkSessionObserver
	 */
	public void loginWithFacebook(final SocialNetworkSessionObserver observer, ArrayList<String> permissions) {
		// A valid, unexpired token is sent to the server without showing any login screen.
		// Otherwise the callback is registered before login starts, so the result, delivered
		// through callbackManager in onActivityResult, finds it.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken != null && !accessToken.isExpired()) {
			//Already logged in with FB, sending token
			new SendFacebookToken(observer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			//Facebook callback
			LoginManager.getInstance().registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							Logger.e("aetrace", "facebook success");

							if (observer != null) {
								observer.onSendingToken();
							}

							//Sending token to the server
							new SendFacebookToken(observer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}

						@Override
						public void onCancel() {
							Logger.e("aetrace", "facebook cancelled");
							if (observer != null) observer.onLoginComplete(SocialNetworkSessionObserver.ERROR);
						}

						@Override
						public void onError(FacebookException exception) {
							Logger.e("aetrace", "facebook error" + exception.getLocalizedMessage());
							if (observer != null) observer.onLoginComplete(SocialNetworkSessionObserver.ERROR);
						}
					});

            String facebookId = FacebookSdk.getApplicationId();

            // Without a Facebook application id an error is shown and the observer is never
            // called.
            if (facebookId == null || facebookId.length() == 0) {
                ErrorsHandler.showError("Configuration error", "Facebook is not configured: config.fbapp_id is missing", false);
            } else {
                // Uses the caller's permissions when given, else a fixed default set of read
                // permissions.
                if (permissions != null && permissions.size() > 0) {
                    LoginManager.getInstance().logInWithReadPermissions(this, permissions);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.
                        asList("public_profile", "user_friends", "user_about_me", "user_birthday", "email"));
                }
			}
		}
	}

	/**
	 * Any existing session is cleared first so the user always goes through authorization; the
	 * client is kept so onActivityResult can forward results to it. On success the session's
	 * token, secret, name and id go to the server.
	 */
	public void loginWithTwitter(final SocialNetworkSessionObserver observer) {
		Twitter.getSessionManager().clearActiveSession();
		Twitter.logOut();

		twitterAuthClient = new TwitterAuthClient();
		twitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
			@Override
			public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
				Logger.d("aetrace", "Logged with twitter" + String.valueOf(result.data));

				TwitterSession session = result.data;

				new ServerData.SendVariablesTask(observer, getTwitterVariablesData(session)).
						executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			@Override
			public void failure(TwitterException e) {
				Logger.w("aetrace", "Failed login with twitter", e);
				if (observer != null)  {
					observer.onLoginComplete(SocialNetworkSessionObserver.ERROR);
				}
			}
		});
	}

    /**
     *
     * @param observer - mandatory callback object
     */
	public void loginWithGoogle(final SocialNetworkSessionObserver observer) {
		// The observer must not be null; it is used directly on the error path and stored for
		// onActivityResult. The configured web key is requested as the ID token audience.
		String webKey = AppData.getApplicationSettings().getConfig().getGoogleLogin();

        if (TextUtils.isEmpty(webKey)) {
            ErrorsHandler.showError("Configuration error", "config.google_login_android is not defined", false);
            observer.onLoginComplete(SocialNetworkSessionObserver.ERROR);
        } else {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webKey)
                    .requestEmail()
                    .build();

            if (googleAuthClient == null) {
                googleAuthClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this,this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }

            googleAuthObserver = observer;

            final Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleAuthClient);
            startActivityForResult(signInIntent, RC_GOOGLE_LOGIN);
        }
	}
	
	/**
	 * Every result goes to the Facebook manager and, once created, the Twitter client. The error
	 * dialog code only sets the retry flag that onPostResume reads; Google results are parsed
	 * here, and any other result goes to the popup fragment or the current FragmentMain.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	   	if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
	   		mRetryProviderInstall = true;
	   	}

		callbackManager.onActivityResult(requestCode, resultCode, data);

		if (twitterAuthClient != null) {
			twitterAuthClient.onActivityResult(requestCode,resultCode,data);
		}

		if (requestCode == RC_GOOGLE_LOGIN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleGoogleSignInResult(result);
		} else {
			FragmentMain fragmentMain;

			// Popup activity should handle this
			if (hasPopup()) {
				fragmentMain = PopupHelper.getPopupFragment();
			} else {
				fragmentMain = getCurrentFragmentMain();
			}

			if (fragmentMain != null) {
				fragmentMain.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * On success the account fields go to the server in insertion order; on failure an error with
	 * the status is shown and the stored observer gets ERROR.
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		Logger.d("ae.ui", "handleSignInResult:" + result.isSuccess());

		if (result.isSuccess()) {
			LinkedHashMap<String, String> variablesData = new LinkedHashMap<>();
			GoogleSignInAccount account = result.getSignInAccount();

			variablesData.put("google_token", account.getIdToken());
			variablesData.put("google_name", account.getDisplayName());
			variablesData.put("google_first_name", account.getGivenName());
			variablesData.put("google_last_name", account.getFamilyName());
			variablesData.put("google_email", account.getEmail());
			// Accounts without a profile picture have no photo URL
			variablesData.put("google_profilepic",
					account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "");

			new ServerData.SendVariablesTask(
					googleAuthObserver, variablesData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ErrorsHandler.showError("Login error", "code:" + result.getStatus().toString(), false);
			googleAuthObserver.onLoginComplete(SocialNetworkSessionObserver.ERROR);
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Finds out the current fragment and returns to home page
	 * @return true if we should really go home, false if we shouldn't.
	 */
	public boolean goHome() {
		boolean result = true;
		hideSoftKeyboard();

        // The article view may use the back press itself, for example for its own navigation; then
        // nothing else happens.
        Fragment currentFragment = mPagerAdapter.getItem(mPager.getCurrentItem());
		boolean isHomePage = currentFragment instanceof FragmentMainPage;
		
		if (!isHomePage && currentFragment instanceof FragmentArticleView) {
			FragmentArticleView fragmentArticle = (FragmentArticleView) currentFragment;
			if (fragmentArticle.onBackPressed()) {
				return false;
			}
		}

        // For a FragmentMain the adapter's previous fragment is shown, smooth unless the fragment
        // was opened without transition; if one exists and sync close is set, it is refreshed. A
        // fragment of an open-on-start branch counts as home.
        if (!isHomePage && currentFragment instanceof FragmentMain) {
        	FragmentMain fragmentMain = (FragmentMain) currentFragment;
        	boolean syncClose = fragmentMain.getParams().mSyncClose;
        	ArticleTransition openTransition = fragmentMain.getParams().openTransition;
        	BranchItem currentBranch = fragmentMain.getBranch();
        	isHomePage = currentBranch != null && currentBranch.isOpenOnStart();
        	boolean noTransition = openTransition == ArticleTransition.none || openTransition == null;
        	
        	Fragment prevFragment = showPreviousFragment(!noTransition);
			
        	if (prevFragment != null) {
        		if (syncClose && prevFragment instanceof FragmentMain) {
					((FragmentMain) prevFragment).refreshActionWithLoader(new RefreshActionFlags());
        		}
        		return false;
			}
        }

		// Away from home, the first branch or home page slides in reversed and false keeps the
		// activity open.
		if (!isHomePage) {
			showFirstBranchOrHomeFragment(true, ArticleTransition.slide, true);
			setNavigatorPageVisibile(false);
			navigator.setVisibility(View.GONE);
			result = false;
		} else {
			if (currentFragment instanceof FragmentMainPage) {
				FragmentMainPage mainPage = (FragmentMainPage) currentFragment;

				// An action-list main page goes back to the plain home page.
				if (mainPage.isActionList()) {
					showHomeFragment(false, ArticleTransition.slide, true);
					return false;
				}
			}

			setNavigatorPageVisibile(false);
			navigator.setVisibility(View.GONE);

			boolean showBackPressWarning = AppData.getApplicationSettings()!= null &&
					AppData.getApplicationSettings().getConfig() != null &&
					GlobalHelper.getBoolean(AppData.getApplicationSettings().getConfig().getQuit_warning());

			// The quit warning applies only when this is the task's root activity. Example: at
			// home with the warning on, the first back only shows the notice and returns false.
			if (showBackPressWarning && isTaskRoot()) {
				showExitConfirmationMessage();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Back handling order: close the drawer, close the popup, hide the top-most div, respect a
	 * disabled back on article views, then goHome, and finish only when goHome returns true.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else if (hasPopup) {
			Logger.i("aetrace","AVIEW closing existing popup");
			PopupHelper.closePopup();
		} else if (!AEDivContainer.hideTopMostDiv()) {
			Fragment currentFragment = mPagerAdapter.getItem(mPager.getCurrentItem());

			//Do nothing if back is disabled for current action.
			if (currentFragment instanceof FragmentArticleView) {
				FragmentArticleView fragmentArticle = (FragmentArticleView) currentFragment;

				if (fragmentArticle.getAction() != null &&
						GlobalHelper.getBoolean(fragmentArticle.getAction().disable_back)) {
					return;
				}
			}

			if (goHome()) {
				finish();
				super.onBackPressed();
			}
		}
	}

	private void showExitConfirmationMessage() {
		// Example: notice shown at 10000 ms; a press at 12000 ms fails 10000 < 8500 and exits,
		// while a press at 15000 ms passes 10000 < 11500 and shows the notice again.
		if (lastBackPressTime < System.currentTimeMillis() - 3500) {
			toast = Toast.makeText(this, LocalizationSystem.getLocalizedString("quit_notice"), Toast.LENGTH_LONG);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			if (toast != null){
				toast.cancel();
			}

			super.onBackPressed();
		}
	}
	
	/**
	 * Collects token, secret, user name and user id in insertion order for the server variables
	 * task.
	 */
	private static LinkedHashMap<String, String> getTwitterVariablesData(TwitterSession twitterSession) {
		LinkedHashMap<String, String> variablesData = new LinkedHashMap<>();

		variablesData.put("twitter_token", twitterSession.getAuthToken().token);
		variablesData.put("twitter_token_secret", twitterSession.getAuthToken().secret);
		variablesData.put("twitter_name", twitterSession.getUserName());
		variablesData.put("twitter_id", String.valueOf(twitterSession.getUserId()));

		return variablesData;
	}

	/**
	 * Icon reflects the stored sound setting and is tinted with the side menu text color.
	 */
	private void updateVolumeIcons() {
		if (AppData.getLocalSettings().getIsSoundEnabled()) {
			imgSound.setImageResource(R.drawable.ic_volume_up_black_36dp);
		} else {
			imgSound.setImageResource(R.drawable.ic_volume_off_black_36dp);
		}
		
		imgSound.setColorFilter(ColorManager.parseColor(AppData.getMainColors()
				.getSideMenuTextColor()));
	}

	@Override
	public void onClick(View v) {
		AppData.getLocalSettings().setIsSoundEnabled(!AppData.getLocalSettings().getIsSoundEnabled());
		updateVolumeIcons();
	}

	public static ActivityMain getInstance() {
		return instance;
	}
	/**
	 * Returns null when there is no instance, no current fragment, the fragment is not attached to
	 * an activity, or it is not a FragmentMain.
	 */
	public static FragmentMain getCurrentFragmentMain(){

		if (getInstance() != null
				&& getInstance().getCurrentFragment() != null &&
				getInstance().getCurrentFragment().getActivity() != null) {

			Fragment fragment = getInstance().getCurrentFragment();

			if (fragment instanceof FragmentMain) {
				return (FragmentMain) fragment;

			}
		}

		return null;
	}

	public boolean hasPopup() {
		return hasPopup;
	}
	public void setHasPopup(boolean hasPopup) {
		this.hasPopup = hasPopup;
	}

	/**
	 * Package broadcasts carry a package URI, so the filter needs the package data scheme to match
	 * them.
	 */
	private void registerShortcutReceiver() {
		if (AppData.getServerConfig().getAddShortcut()) {
			Logger.w("aetrace","register shortcut receiver");

			IntentFilter filter = new IntentFilter();

			// Add actions for Platform
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			filter.addAction("android.intent.action.PACKAGE_CHANGED");
			filter.addAction("android.intent.action.PACKAGE_DATA_CLEARED");
			filter.addAction("android.intent.action.PACKAGE_INSTALL");
			filter.addAction("android.intent.action.PACKAGE_REMOVED");
			filter.addAction("android.intent.action.PACKAGE_REPLACED");
			filter.addAction("android.intent.action.PACKAGE_RESTARTED");
			filter.addDataScheme("package");

			shortCutReceiver = new InstallReceiver();
			registerReceiver(shortCutReceiver, filter);
		}
	}

	public UnderlinePageIndicator getUpi() {
		return upi;
	}

	/**
	 * Goes through getInstance() rather than this, so it only works while the static instance is
	 * set.
	 */
	public void hideSwipeNavigation() {
		getInstance().getNavigator().setVisibility(View.GONE);
		getInstance().getUpi().setVisibility(View.GONE);
		getInstance().showHideNavArrows(false, false);
		getInstance().setNavigatorPageVisibile(false);
	}

	public void updateSwipeNavigationForFragment(FragmentMain fragment) {
		BranchItem branch = fragment.getBranch();

		// More than 10 loaded actions use the navigator bar, colored like the top bar; fewer use
		// the underline indicator. Example: 12 actions show the navigator, 10 show the indicator.
		if (branch != null && branch.showSwipeNavigation()) {
			if (branch.getLoadedActions().size() > 10) {
				Logger.i("aetrace","showing Navigator with arrows...");
				getNavigator().setBackgroundColor(ColorManager.getAppColor(
						AppColor.TopBar, fragment));
				setNavTextColor(ColorManager.getAppColor(
						AppColor.TopBarText, fragment));
				setNavArrowsColor(ColorManager.getAppColor(
						AppColor.TopBarText, fragment));
				getNavigator().setVisibility(View.VISIBLE);
			} else {
				Logger.i("aetrace", "showing UnderlinePageIndicator...");

				getInstance().getUpi().setVisibility(View.VISIBLE);
			}
		} else {
			hideSwipeNavigation();
		}
	}

	public RelativeLayout getNavigator() {
		return navigator;
	}

	/**
	 * This function hides and shows the navigation arrows.
	 *
	 * @param left  Flag, if true show left arrow, otherwise hide
	 * @param right Flag, if true show right arrow, otherwise hide
	 */
	public void showHideNavArrows(boolean left, boolean right) {
		if (left) {
			navLeft.setVisibility(View.VISIBLE);
		} else {
			navLeft.setVisibility(View.GONE);
		}

		if (right) {
			navRight.setVisibility(View.VISIBLE);
		} else {
			navRight.setVisibility(View.GONE);
		}
	}

	public void setNavigatorText(String text) {
		navText.setText(text);
	}

	/**
	 * Set navigator page indicator
	 * @param visible
	 */
	public void setNavigatorPageVisibile(boolean visible) {
		if (visible) {
			navText.setVisibility(View.VISIBLE);
		} else {
			navText.setVisibility(View.GONE);
		}
	}

	public void setNavTextColor(int color) {
		navText.setTextColor(color);
	}

	public void setNavArrowsColor(int color) {
		navLeft.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		navRight.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * The arrows move the pager one page back or forward from its current item.
	 */
	public void setupNavigator() {
		navigator = (RelativeLayout) findViewById(R.id.navigator);
		navigator.setVisibility(View.GONE);

		navLeft = (ImageView) findViewById(R.id.navLeft);
		navRight = (ImageView) findViewById(R.id.navRight);
		navText = (TextView) findViewById(R.id.navText);

		navLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.i("aetrace", "navLeft clicked");
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
		});

		navRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.i("aetrace", "navRight clicked");
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
		});
	}

	@Override
	public void onProviderInstalled() {
		
	}
	
	/**
	 * A user-resolvable error shows a dialog whose result sets the retry flag in onActivityResult;
	 * cancelling it or an unresolvable error goes to onProviderInstallerNotAvailable.
	 */
	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
		if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
	        GoogleApiAvailability.getInstance().showErrorDialogFragment(this, errorCode, 
	                ERROR_DIALOG_REQUEST_CODE, new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        onProviderInstallerNotAvailable();
	                    }
	                });
			
	        
	    } else {
	        // Google Play services is not available.
	        onProviderInstallerNotAvailable();
	    }
	}
	
	@Override
	protected void onPostResume() {
	    super.onPostResume();
	    
	    // The flag is cleared after each resume, so each dialog result leads to at most one retry.
	    if (mRetryProviderInstall) {
	    	ProviderInstaller.installIfNeededAsync(this, this);
	    }
	    
	    mRetryProviderInstall = false;
	}
	
	private void onProviderInstallerNotAvailable() {		
	}

	/**
	 * Skips tokens up to the first start tag of the percent_params layout and builds
	 * PercentRelativeLayout params from its attributes; returns null if parsing fails, and the
	 * parser is closed either way.
	 */
	public PercentRelativeLayout.LayoutParams generateLayoutParams() {
		XmlResourceParser parser = getResources().getLayout(R.layout.percent_params);
		PercentRelativeLayout.LayoutParams params = null;

		try {
			while (parser.nextToken() != XmlResourceParser.START_TAG) {
			}

			params = new PercentRelativeLayout.LayoutParams(this, parser);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}

		return params;
	}

	/**
	 * Sets the pager's blockUI flag; how it is used is up to the pager.
	 */
	public void blockUI(boolean blockUI) {
		Logger.i("ae.ui", "blockUI:" + blockUI);
		mPager.blockUI = blockUI;
	}

	/**
	 * Shows a progress dialog on the current activity, uploads the log file in the background and
	 * dismisses the dialog in onPostExecute whatever happened.
	 */
	public static class SendLogTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressdialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressdialog = new ProgressDialog(AppData.getCurrentActivity());
			progressdialog.setMessage("Sending data...");
			progressdialog.show();
		}

		@Override
		protected Void doInBackground(Void... urls) {
			try {
				RestClient client = new RestClient();
				String response = client.sendLogFile(Logger.getFileUri());

				if (response != null) {
					// A response containing msg set to ok counts as success and deletes the local
					// log; a null response is reported as no internet.
					if (response.contains("\"msg\":\"ok\"")) {
						ErrorsHandler.showSimpleMessage("", "Log file sent successfully!");
						Logger.deleteLogFile();
					} else {
						ErrorsHandler.showError("Invalid response from server:", response, false);
					}
				} else {
					ErrorsHandler.showSimpleMessage("Error sending log file", "No internet");
				}
			} catch (Exception ex) {
				Logger.e("aetrace", "Sending log failed with exception:", ex);
				ErrorsHandler.showError("Error while sending log file", ex.getLocalizedMessage(), false);
				
				FlurryAgent.onError("send_log", ex.getLocalizedMessage(), ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressdialog.dismiss();
		}
	}
	
	/**
	 * Helper classes
	 */
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
    }

    /**
     * Sends the current Facebook token, if any, from a background thread, then reports SUCCESS to
     * a non-null observer on completion.
     */
    public static class SendFacebookToken extends AsyncTask<Void, Void, Void> {
		private SocialNetworkSessionObserver mObserver;
		
		SendFacebookToken(SocialNetworkSessionObserver observer) {
			mObserver = observer;
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			RestClient client = new RestClient();
			AccessToken accessToken = AccessToken.getCurrentAccessToken();

			if (accessToken != null)
				client.addFBToken(accessToken.getToken());

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mObserver != null) {
				mObserver.onLoginComplete(SocialNetworkSessionObserver.SUCCESS);
			}
		}
	}

	/**
	 * With a OneSignal app id, the ids handler passes the server registration to AsyncTask.execute
	 * so it runs on a background executor. Otherwise GCM registration runs only for a non-empty
	 * push key, and errors are logged and shown.
	 */
	public static class PushNotificationsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... urls) {
			if (CustomApplication.hasOneSignalAppId()) {
				OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
					@Override
					public void idsAvailable(final String userId, final String registrationId) {
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								RestClient client = new RestClient();
								client.activatePush(registrationId, userId);
							}
						});
					}
				});
			} else {
				try {
					if (AppData.getServerConfig().getPushkey().length() > 0) {
						GoogleCloudMessaging gcm = GoogleCloudMessaging
								.getInstance(AppData.getCurrentActivity());

						String regId = gcm.register(AppData.getServerConfig().getPushkey());

						{
							RestClient client = new RestClient();
							client.activatePush(regId, null);
						}
					}
				} catch (Exception ex) {
					Logger.i("aetrace.push","error sending token:" + ex.getMessage());

					ErrorsHandler.showError("Push messages", "Registration error:" + ex.getMessage(), false);
				}
			}

			return null;
		}
	}
}
