/*
 * Renders a server-described article screen, made of a header, a scrolling body or list, a footer
 * and an overlay, by turning trees of ArticleViewItem into Android views, and sends what the user
 * enters back as variables. onCreateView builds the layout and shows the loaded action, either
 * from cache or with a refresh. Each view is built by createViewForArticleItem and configureView,
 * which register the item in the shared controls map. getVariablesData later reads values back
 * from that map, and refreshAction or completeAction hands them to background tasks whose replies
 * come back through refreshActionCompleted. That method either appends an infinite-scroll page,
 * swaps one page in place, or rebuilds the screen and then prunes stale controls in
 * finishUpdateAction. Polling, lazy row and image loading, image and place pickers, and the
 * debounced submit-on-entry task all work through the same controls map.
 */
package com.eldarix.ae.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.LoginActivity;
import com.eldarix.ae.R;
import com.eldarix.ae.Views.AEButtonHelper;
import com.eldarix.ae.Views.AECheckBox;
import com.eldarix.ae.Views.AEDivContainer;
import com.eldarix.ae.Views.AEEditText;
import com.eldarix.ae.Views.AEFieldListHelper;
import com.eldarix.ae.Views.AEFlowLayoutHelper;
import com.eldarix.ae.Views.AEImageView;
import com.eldarix.ae.Views.AEImageViewHelper;
import com.eldarix.ae.Views.AEMainMenu;
import com.eldarix.ae.Views.AEOnViewValueChangedListener;
import com.eldarix.ae.Views.AEProgressBar;
import com.eldarix.ae.Views.AERowView;
import com.eldarix.ae.Views.AESwitchCompat;
import com.eldarix.ae.Views.AETextView;
import com.eldarix.ae.Views.AEViewWithMultipleVariables;
import com.eldarix.ae.Views.AEViewWithVariable;
import com.eldarix.ae.Views.ArticleListView.AEListAdapter;
import com.eldarix.ae.Views.ArticleListView.AEListView;
import com.eldarix.ae.Views.ArticleScrollView.ArticleScrollView;
import com.eldarix.ae.Views.ArticleScrollView.ArticleScrollViewListener;
import com.eldarix.ae.Views.CalendarView.AECalendarView;
import com.eldarix.ae.Views.CardMultilineHelper;
import com.eldarix.ae.Views.FrameWrapper;
import com.eldarix.ae.Views.Gallery.GalleryAdapter;
import com.eldarix.ae.Views.LayoutViewGroup;
import com.eldarix.ae.Views.MapView.AEMapView;
import com.eldarix.ae.Views.RingProgress.CircleProgressView;
import com.eldarix.ae.Views.SeekBar.AESeekBarHelper;
import com.eldarix.ae.Views.SeekBar.RangeSeekBar;
import com.eldarix.ae.Views.SwipePage.SwipePageAdapter;
import com.eldarix.ae.Views.SwipePage.SwipePageView;
import com.eldarix.ae.Views.SwipePage.indicator.SwipePageIndicator;
import com.eldarix.ae.Views.SwipeRevealLayout;
import com.eldarix.ae.Views.SwipeStack.SwipeCardHolderView;
import com.eldarix.ae.Views.SwipeStack.SwipeStackView;
import com.eldarix.ae.Views.selectAddress.SelectAddressDialogFragment;
import com.eldarix.ae.ads.AdsHelper;
import com.eldarix.ae.estimote.LocationRegion;
import com.eldarix.ae.helpers.AnimationHelper;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ChartHelper;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.DynamicParamsHelper;
import com.eldarix.ae.helpers.EditTextHelper;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.FileUploadManager;
import com.eldarix.ae.helpers.FitToWidthVideoView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.ImagesUploadManager;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.LocationHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.RefreshActionCache;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.helpers.TimerControl;
import com.eldarix.ae.helpers.TimersHelper;
import com.eldarix.ae.helpers.ViewportChangeListener;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.ActionResponse;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleLayoutConfig;
import com.eldarix.ae.models.ArticleTransition;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.MainMenu;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.RefreshActionListener;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.ServerData;
import com.eldarix.ae.models.StyleItem;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.stripe.android.view.CardMultilineWidget;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import pl.droidsonroids.gif.GifDrawable;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements the scroll, viewport, value-change, text-change and pre-draw listener interfaces
 * itself, so callbacks from the views it creates all come back to this fragment. The views it
 * builds receive it as their listener or owner.
 */
public class FragmentArticleView extends FragmentMainWithContinueButton implements FetchedDataListener,
		RefreshActionListener, ArticleScrollViewListener, ViewportChangeListener, AEOnViewValueChangedListener, EditTextHelper.AfterTextChangedListener, ViewTreeObserver.OnPreDrawListener {
	/**
	 * Request code for the gallery and camera pickers. onActivityResult routes results with this
	 * code to handleUploadImageRequest, and uCrop's own request code to the crop handler.
	 */
	private final static int UPLOAD_IMAGE_REQUEST = 1005;
	/**
	 * Request code for the place autocomplete screen. Its result fills a field and stores the
	 * place JSON in extraVariablesToSend.
	 */
	private final static int GOOGLE_PLACES_REQUEST = 2005;
	/**
	 * Every video view created for a video item is collected here so onPauseAndViewIsVisible can
	 * stop playback. The list is cleared on each full rebuild.
	 */
	private ArrayList<FitToWidthVideoView> videos = new ArrayList<>();
	/**
	 * Passed into AEImageViewHelper.createImageView to collect preview image views.
	 * removeUnusedControls drops entries whose view is no longer under mView.
	 */
	private LinkedHashMap<String, ImageView> previewImageViews = new LinkedHashMap<>();
	/**
	 * One upload manager is shared by the picker uploads and the refresh, submit and complete
	 * tasks, so files picked earlier are handed to the next request that goes out.
	 */
	private FileUploadManager uploadManager = new FileUploadManager();
	/**
	 * In list mode listContent and listAdapter are set and scrollContent and llMainScroll are
	 * null. In scroll mode it is the other way round, because createArticleScroll and
	 * createArticleList each null the other pair.
	 */
	private AEListView listContent;
	private AEListAdapter listAdapter;
	/**
	 * Upload commands keyed by their variable, stored by uploadFileFromMenu. When the picked image
	 * returns, handleUploadImageRequestHelper reads its max dimensions, sync-upload flag and
	 * server-side resizing from here.
	 */
	private LinkedHashMap<String, MainMenuItem> actions = new LinkedHashMap<>();
	/**
	 * Map containing all views which have onclick actions.
	 */
	protected Map<MainMenuItem, View> onClickActions = new LinkedHashMap<>();
	/**
	 * Variable that the pending picker result belongs to. It is static, so it is shared by all
	 * instances of the fragment. It is set just before a picker or camera is launched and cleared
	 * when the result is processed.
	 */
	private static String variableForUploadImage;

	/**
	 * items that are only shown while variables are being submitted
	 */
	private ArrayList<ArticleViewItem> onLoadingItems = new ArrayList<>();

	/**
	 * all items currently created in the UI
	 */
	private ConcurrentHashMap<ArticleViewItem, Boolean> controls = new ConcurrentHashMap<>();

	/**
	 * Filled by the place picker with the full place JSON. getVariablesData removes keys that no
	 * onclick command on a live control still uses, then adds the rest last, so they override
	 * values read from views.
	 */
	private static HashMap<String, String> extraVariablesToSend; // variables that need to be sent, but do not resolve from components

	/**
	 * Viewport to use for poll requests. onCreateView takes it from the flags the previous view
	 * asked for.
	 */
	public String defaultViewPort = null;
	/**
	 * Set to true when a lazy image item is created. Both lazy loaders return at once while it is
	 * false, and nothing in this class sets it back to false.
	 */
	public boolean hasLazyControls = false;
	/**
	 * Copy-on-write list, so loadLazyRows and loadLazyImages can remove entries while iterating.
	 * The list itself is also the monitor both methods lock on.
	 */
	private final CopyOnWriteArrayList<ArticleViewItem> lazyControls = new CopyOnWriteArrayList<>();
	/**
	 * Marks lazyControls as stale after new lazy items were created. The lazy loaders rebuild the
	 * list from controls before using it.
	 */
	public boolean lazyControlsNeedsUpdate = false;

	/**
	 * Set by showOrHideView when the command asks for the "bottom" viewport. The layout
	 * transition's end callback compares each appearing view with this one and scrolls until it is
	 * fully visible.
	 */
	private View viewToShowAfterTransition;

	private LinearLayout llMainScroll;
	private ArticleScrollView scrollContent;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	/**
	 * Set by pullToRefresh. The next refreshAction consumes it and runs the branch listing task
	 * instead; that task then calls refreshAction again.
	 */
	private boolean mDoListBranches = false;

	/**
	 * Id of the next infinite-scroll page to request; 0 means there are no more pages. It is
	 * updated only from an infinite_scroll component, either on a rebuild or after an appended
	 * page.
	 */
	private int nextPageId = 0;
	/**
	 * Page id already requested. The scroll-near callbacks fire only while it differs from
	 * nextPageId, so each page is requested once. It is reset when a rebuild happens or when a
	 * page request returns no action.
	 */
	private int lastNextPageId = 0;
	/**
	 * True when pages are prepended above older content. Near-top scrolling then requests pages,
	 * and the default viewport becomes "bottom".
	 */
	private boolean addOnTop = false;
	/**
	 * Loader view for infinite scroll. It is shown when a page is requested and hidden when a page
	 * response arrives.
	 */
	private ProgressBar infiniteScrollLoader = null;
	/**
	 * Checksum of the last response per page id, stored as a string key; "0" is the main page.
	 * Poll requests send the checksum stored for the page they ask about, or null if none was seen
	 * yet.
	 */
	private HashMap<String, String> lastChecksum = new HashMap<>();
	/**
	 * Tab that was open before a tab switch whose command enabled the back button. onBackPressed
	 * opens it again once and then clears it.
	 */
	private Integer previousTabIndex = null;

	/**
	 * Static, so all instances share it: the variable map last sent by
	 * SubmitVariablesIfChangedTask. A new submit goes out only when the current variables differ
	 * from this map.
	 */
	static HashMap<String, String> mVariablesValuesSent;
	static RefreshActionListener lastListener;

	/**
	 * Variable of the control that had focus before a rebuild. Empty when nothing was focused or
	 * after the focus has been given back.
	 */
	private String mVariableOfLastFocusedEditText = "";

	/**
	 * Set when a rebuild keeps the keypad open but no matching edit text exists yet.
	 * createViewForArticleItem then requests focus on the view whose item has the remembered
	 * variable.
	 */
	private boolean mSetInputFocusLater = false;

	/**
	 * Double tapping the header, body or footer flips the debug background flag and rebuilds the
	 * screen from the loaded action. The rebuild keeps user data and uses the "current" viewport,
	 * which updateViewport does not act on.
	 */
	final GestureDetector gesture = new GestureDetector(
			getActivity(),
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true on down lets the touch listener consume the stream, so the
					// detector sees the second tap it needs to recognise a double tap.
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					mDebugShowRandomBackgrounds = !mDebugShowRandomBackgrounds;

					RefreshActionFlags actionFlags = new RefreshActionFlags();
					actionFlags.keepUserData = true;
					actionFlags.viewport = "current";
					showArticleList(actionFlags);

					return false;
				}
			});

	/**
	 * Schedules pollRunnable after the poll interval. restartPolling replaces any pending run, and
	 * onPauseAndViewIsVisible removes it.
	 */
	private Handler pollHandler = new Handler();
	private Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			startPollingIfNecessary();
		}
	};
	/**
	 * Reposted by loadLazyRows, either to retry after scrolling stops or to run the next pass of
	 * at most two rows.
	 */
	private Runnable loadLazyRowsRunnable = new Runnable() {

		@Override
		public void run() {
			loadLazyRows();
		}
	};

	/**
	 * onScrollChanged sets isScrolling and reposts scrollRunnable each time. isScrolling therefore
	 * becomes false only 100 ms after the last scroll or pre-draw event.
	 */
	private Handler scrollHandler = new Handler();
	private Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			isScrolling = false;
		}
	};
	private boolean isScrolling;
	private LinearLayout llHeader;
	private LinearLayout llFooter;
	private LayoutViewGroup overlay;
	private boolean isPolling;
	private LayoutInflater inflater;
	private String viewport;

	/**
	 * Toggled by double tapping the layout.
	 */
	private boolean mDebugShowRandomBackgrounds = false;
	/**
	 * False until the first refresh has finished, or set at once when the action does not refresh
	 * on open. updateCaches does nothing while it is false.
	 */
	private boolean firstRefreshCompleted;

	/**
	 * Set when onCreateView applied a cached response and already sent a refresh.
	 * onResumeAndViewIsVisible then skips its own refresh-on-open and clears the flag.
	 */
	private boolean skipRefreshOnOpen;

	/**
	 * The swipe stack view is kept across rebuilds. createViewForArticleItem updates the existing
	 * view instead of creating a new one, and updateContent drops it once the layout has no
	 * swipestack.
	 */
	private SwipeCardHolderView mSwipeCardHolder;
	private SwipeStackView mSwipeStack;

	/**
	 * Because the queue is an unbounded LinkedBlockingQueue, the pool never grows past its single
	 * core thread. Submit checks and the sends they start therefore run one at a time, in order.
	 */
	ThreadPoolExecutor mSubmitVariablesExecutor = new ThreadPoolExecutor(1, 100, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	{
		// Lets the single thread end after one idle second instead of staying alive for the
		// fragment's lifetime.
		mSubmitVariablesExecutor.allowCoreThreadTimeOut(true);
	}
	/**
	 * Static state for the place picker, shared by all instances. It holds the command to run
	 * after a place is chosen, its sender held weakly so the view can still be collected, and the
	 * variable the place fills.
	 */
	private static MainMenuItem placesCommand;
	private static WeakReference<View> placesCommandView;
	private static String variableForGooglePlace;

	/**
	 * Static single-thread executor, so refreshActionWithParams tasks from every instance run
	 * strictly in the order they were queued.
	 */
	static ThreadPoolExecutor mRefreshTaskExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Sets up the views, then picks how to show content. With no refresh request from the previous
	 * view, the stored layout is shown and onload commands run. Otherwise a cached response is
	 * applied, or a loading state is shown, before a refresh is sent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflaterp, ViewGroup containerp, Bundle savedInstanceState) {
		// mView is set before anything else because setupLayout finds all of its child views by id
		// from it.
		mView = (ViewGroup) inflaterp.inflate(R.layout.fragment_article_view, containerp, false);
		super.onCreateView(inflaterp, containerp, savedInstanceState);

		// setupLayout reads the loaded action's pull-to-refresh setting, so mLoadedAction must
		// already be set when onCreateView runs.
		setupLayout();
		loadAction();

		if (mFlagsForRefreshAfterOpen == null) {
			RefreshActionFlags actionFlags = new RefreshActionFlags();
			// First we show just the content without updating it
			showArticleList(actionFlags);

			// Onload commands are posted so they run only after the first layout pass of the
			// freshly built views.
			mView.post(new Runnable() {

				@Override
				public void run() {
					executeOnLoad();
				}
			});
		} else {
			// A refresh was requested; its viewport becomes the one used later by polling.
			defaultViewPort = mFlagsForRefreshAfterOpen.viewport;
		}

		// When the action completes right after opening, no refresh is sent and polling is not
		// started.
		if (!mParams.mCompleteAfterOpen) {
			if (mFlagsForRefreshAfterOpen != null) {
				refreshAfterOpenMenuId = mFlagsForRefreshAfterOpen.getMenuId();
				// Do the refresh as previous view requested.
				mFlagsForRefreshAfterOpen.forceRefreshAction = true;
				mFlagsForRefreshAfterOpen.update_cache = true;

				// A cached response is used only when its play action id equals the one requested.
				// Otherwise the code falls through to the live-refresh branch.
				ActionResponse actionResponse = RefreshActionCache.getInstance().getActionResponseFromParams(mFlagsForRefreshAfterOpen);

				if (actionResponse != null && actionResponse.action != null &&
						actionResponse.action.getPlayActionId().equals(mFlagsForRefreshAfterOpen.playActionId)) {
					// The cached response is shown at once, then a quiet refresh follows: no
					// animation, user data and keypad kept. checkJson makes refreshActionCompleted
					// skip the rebuild when the new tab JSON equals the cached one.
					refreshActionCompleted(actionResponse, mFlagsForRefreshAfterOpen);

					mFlagsForRefreshAfterOpen.keepUserData = true;
					mFlagsForRefreshAfterOpen.refreshAnimation = false;
					mFlagsForRefreshAfterOpen.checkJson = true;
					mFlagsForRefreshAfterOpen.keepKeypadOn = true;
					refreshAction(mFlagsForRefreshAfterOpen, null);
					skipRefreshOnOpen = true;
				} else {

					// Without a usable cache, a layout with dynamic content is shown as stored,
					// and only its dynamic items are replaced when the reply arrives. Any other
					// layout gets the full-page loader until the refresh returns.
					if (mLoadedAction.getActionConfig().getLayoutConfig().hasDynamicContent()) {
						RefreshActionFlags actionFlags = new RefreshActionFlags();
						showArticleList(actionFlags);
						mFlagsForRefreshAfterOpen.replaceDynamicContentOnly = true;
					} else {
						// replace whole view
						showLoading();
					}
					refreshAction(mFlagsForRefreshAfterOpen, mView);
				}
				// The request is consumed here, so onResumeAndViewIsVisible does not see it again.
				mFlagsForRefreshAfterOpen = null;

			} else if (!mLoadedAction.getActionConfig().getRefreshOnOpen()) {
				// No refresh will run, so the first refresh counts as done now. That lets
				// updateCaches prefetch and polling start without waiting for a reply that will
				// not come.
				firstRefreshCompleted = true;
				updateCaches();
				startPollingIfNecessary();
			}
		}

		if (ServerData.RefreshBranchesTask.doingListBranches && mBranchForAction.isOpenOnStart()) {
			startCompleteActionAnimation(null);
		}

		// The saved scroll position is applied after layout by posting to the scroll view.
		// Add-on-top lists are skipped because their viewport already scrolls them to the bottom.
		if (!addOnTop && getParams().scrollPosition > 0 && scrollContent != null) {
			scrollContent.post(new Runnable() {

				@Override
				public void run() {
					scrollContent.scrollTo(0, getParams().scrollPosition);
				}
			});
		}

		return mView;
	}

	/**
	 * Does something only when the poll interval is positive. It cancels any pending poll and
	 * schedules one after the interval, given in seconds; for example 5 becomes a delay of 5000
	 * ms.
	 */
	private void restartPolling() {

		if (mLoadedAction.getPollInterval() > 0) {
			pollHandler.removeCallbacks(pollRunnable);
			pollHandler.postDelayed(pollRunnable, mLoadedAction.getPollInterval() * 1000);
		}
	}

	/**
	 * Only one poll request is in flight at a time: isPolling is set here and cleared in
	 * PollUpdateTask.onPostExecute. An interval below 1 disables polling.
	 */
	private void startPollingIfNecessary() {
		int pollInterval = mLoadedAction.getPollInterval();

		if (pollInterval >= 1 && !isPolling) {
			isPolling = true;

			RefreshActionFlags actionFlags = new RefreshActionFlags();
			actionFlags.setPoll("1");
			actionFlags.setPlayActionId(mLoadedAction.getPlayActionId());
			actionFlags.tabId = mParams.mTabId;
			// The poll asks about the infinite-scroll page currently on screen and sends the
			// checksum last stored for that page, or null if that page was never seen.
			actionFlags.next_page_id = getVisiblePageInInfiniteScroll();
			actionFlags.setChecksum(lastChecksum.get(String.valueOf(actionFlags.next_page_id)));
			actionFlags.viewport = defaultViewPort;

			new PollUpdateTask(actionFlags).execute();
		}
	}

	/**
	 * Returns 0 unless infinite scrolling is active. It walks llMainScroll's children from the top
	 * until the first one that overlaps the visible window, then returns the next-page id of the
	 * child just before it. For example, with scrollY 1000 and height 800 the window is 1000 to
	 * 1800; children at 0–600 and 600–1200 make the second one visible, so the first one's id is
	 * returned. If the very first child is visible, the result is 0.
	 */
	private int getVisiblePageInInfiniteScroll() {
		int integer = 0;

		if (nextPageId != 0 || lastNextPageId != 0) {

			int scrollY = scrollContent.getScrollY();
			int scrollY2 = scrollY + scrollContent.getHeight();

			View prevView = null;
			boolean found = false;

			for (int i = 0; i < llMainScroll.getChildCount(); i++) {
				View view = llMainScroll.getChildAt(i);
				float y1 = view.getY();
				float y2 = y1 + view.getHeight();

				if (y1 < scrollY2 && y2 > scrollY) {
					found = true;
					break;
				}
				prevView = view;
			}
			if (prevView != null && found) {
				ArticleViewItem viewItem = getViewItemForView(prevView);

				if (viewItem != null) {
					return viewItem.getNextPageId();
				}
			}
		}

		return integer;
	}

	/**
	 * Returns the first control of that type the map yields, or null. ConcurrentHashMap iteration
	 * has no defined order, so when several controls share the type, any one of them may be
	 * returned.
	 */
	@Nullable
	public ArticleViewItem getControlByType(ArticleViewItem.Type type) {
		ArticleViewItem viewItem = null;

		Iterator<ArticleViewItem> iterator = controls.keySet().iterator();

		while (iterator.hasNext()) {
			ArticleViewItem next = iterator.next();
			if(next.getType() == type) {
				viewItem = next;
				break;
			}
		}

		return viewItem;
	}

	/**
	 * Merges the layout's onload commands with the one-shot mExecuteOnOpen list and the items not
	 * executed earlier, in that order, and opens them all. When there are no onload or open
	 * commands, nothing is executed at all. Cache prefetching runs in every case.
	 */
	private void executeOnLoad() {
		ArticleLayoutConfig config = mLoadedAction.getActionConfig().getLayoutConfig();
		ArrayList<MainMenuItem> items = config.onload;

		if (mExecuteOnOpen != null) {
			if (items == null) {
				items = mExecuteOnOpen;
			} else {
				items.addAll(mExecuteOnOpen);
			}

			mExecuteOnOpen = null;
		}

		if (items != null) {
			if (notExecutedMenuItems != null) {
				items.addAll(notExecutedMenuItems);
			}

			super.openMenuItems(items, null);
		}

		updateCaches();
	}

	/**
	 * Depth-first search for the infinite_scroll component in the given action's scroll config for
	 * the current tab.
	 */
	ArticleViewItem getInfiniteScroll(ActionItem action) {
		int tabId = getTabId();
		ArrayList<ArticleViewItem> items =
				action.getActionConfig().getArticleScrollConfig(tabId);
		ArticleViewItem listComponent = findComponent(ArticleViewItem.Type.infinite_scroll, items);
		return listComponent;
	}

	/**
	 * Finds the control whose next page id matches the new infinite-scroll component and, if the
	 * JSON differs, rebuilds it in a later UI-thread message and swaps it in place. Returns true as
	 * soon as such a control with a parent is found, even when nothing needs replacing. Returns false
	 * when the action has no infinite-scroll component or no page matches.
	 */
	private boolean updateInfiniteScrollPage(ActionItem action) {
		// Pages are matched by next-page id only. The comparison with the old JSON happens later,
		// inside the posted runnable.
		final ArticleViewItem newListComponent = getInfiniteScroll(action);

		if (newListComponent == null) {
			return false;
		}

		for (final ArticleViewItem viewItem : controls.keySet()) {
			final View oldView = viewItem.getDataViewInUi();

			if (viewItem.getNextPageId() == newListComponent.getNextPageId()) {
				// oldView comes from the matched control. A control whose view is no longer
				// attached yields a null parent and is skipped.
				final ViewGroup parent = (ViewGroup)oldView.getParent();

				if (parent != null) {
					Logger.i("ae.ui", "updateInfiniteScrollPage:" + newListComponent.getNextPageId());

					// Building the new view is posted to the UI thread. The nested runOnUiThread
					// therefore runs immediately, in the same message, because it is already on
					// that thread.
					mView.post(new Runnable() {
						@Override
						public void run() {
							if (!newListComponent.getJson().equals(viewItem.getJson())) {
								final View newView = createViewForArticleItem(newListComponent, false);

								ActivityMain.getInstance().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int ind = parent.indexOfChild(oldView);
										Logger.i("ae.ui", "replacing view with ind:" + ind);
										// An index of -1 means oldView already left this parent,
										// for example when an earlier reply for the same page
										// swapped it out first.
										if (ind == -1) {
											Logger.w("ae.ui", "view has already been replaced");
										} else {
											parent.removeView(oldView);
											parent.addView(newView, ind);
											// The old item is removed after the swap. The new item
											// was already put into controls when its view was
											// created.
											controls.remove(viewItem);
										}
									}
								});
							}
						}
					});
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Appends one infinite-scroll page taken from a page reply. A reply with no infinite_scroll
	 * component stops paging by setting nextPageId to 0. Otherwise the reply's checksum is stored
	 * under the new page's id.
	 */
	private void updateInfiniteScroll(ActionResponse actionResponse) {
		if (actionResponse != null) {
			final ArticleViewItem listComponent = getInfiniteScroll(actionResponse.action);

			if (listComponent == null) {
				updateNextPageFromItem(null);
			} else {
				Logger.i("ae.ui", "updateInfiniteScroll with " + listComponent.getNextPageId());
				lastChecksum.put(String.valueOf(listComponent.getNextPageId()), actionResponse.checksum);

				mView.post(new Runnable() {
					@Override
					public void run() {
						// The page view is built inside the posted runnable, and the lazy list is
						// refreshed right after, so lazy items of the new page are known before it
						// is added.
						final View view = createViewForArticleItem(listComponent, false);
						updateLazyControls();

						ActivityMain.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The next page id moves on only as this page's views are added, so
								// the page after it is not asked for before this one is on screen.
								updateNextPageFromItem(listComponent);
								// Works out where to insert the page. Add-on-top: a loader at
								// index 0 puts the page at 1, below the loader; with no loader it
								// goes to 0; a loader elsewhere puts the page just above it.
								// Bottom mode: the page goes just above the loader, or at the end
								// if there is none.
								int ind = llMainScroll.indexOfChild(infiniteScrollLoader);

								if (addOnTop) {
									if (ind == 0) {
										ind = 1;
									} else if (ind == -1) {
										ind = 0;
									}
									if (scrollContent != null) {
										scrollContent.keepScrollPosition = true;
									}
								} else {
									if (ind == -1) {
										ind = llMainScroll.getChildCount();
									}
								}
								llMainScroll.addView(view, ind);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * A null component stops paging and turns off add-on-top. Otherwise both values are copied
	 * from the component.
	 */
	private void updateNextPageFromItem(ArticleViewItem listComponent) {
		if (listComponent == null) {
			Logger.i("aetrace", "list component not found");
			nextPageId = 0;
			addOnTop = false;
		} else {
			addOnTop = listComponent.addOnTop();
			nextPageId = listComponent.getNextPageId();
		}
	}

	/**
	 * Pre-order depth-first search: each item is checked first, then its row content, then its
	 * column content, and the first match is returned. Null items and null lists are skipped.
	 */
	private ArticleViewItem findComponent(ArticleViewItem.Type type, ArrayList<ArticleViewItem> items) {
		if (items != null) {
			for(ArticleViewItem item : items) {
				if (item != null) {
					if (item.getType() == type) {
						return item;
					}
					ArticleViewItem component = findComponent(type, item.getRowContent());
					if (component != null) {
						return component;
					}
					component = findComponent(type, item.getColumnContent());
					if (component != null) {
						return component;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Has two modes. With dynamic-content flags, only matching live items are rebuilt in place,
	 * found again by id in the loaded layout. Otherwise the whole screen is rebuilt in a fixed
	 * order: clear, common setup, header, body (unless skipScroll), footer, overlay, then
	 * finishUpdateAction to prune and refocus.
	 */
	private void showArticleList(@NonNull RefreshActionFlags actionFlags) {
		Logger.i("aetrace", "AVIEW will show article list");

		int tabId = getTabId();

		if (actionFlags.replaceDynamicContentOnly || actionFlags.use_dynamic_content) {
			for (ArticleViewItem viewItem : controls.keySet()) {
				// use_dynamic_content selects items with async dynamic content, while
				// replaceDynamicContentOnly selects any item with dynamic content. Only items
				// still attached to a parent are replaced.
				boolean replaceView = ((actionFlags.use_dynamic_content && viewItem.hasAsyncDynamicContent()) ||
						(actionFlags.replaceDynamicContentOnly && viewItem.hasDynamicContent()));

				if (replaceView && viewItem.getViewInUi() != null && viewItem.getViewInUi().getParent() != null) {
					// Replacement items are looked up by id, so a dynamic item without an id is
					// reported and left as it is.
					if (viewItem.getId().length() == 0) {
						ErrorsHandler.showError("", "Item with dynamic content does not have id, it will be skipped", false);
					} else {
						View v = viewItem.getViewInUi();
						ArticleViewItem newItem = mLoadedAction.getActionConfig().getLayoutConfig().findComponentWithId(viewItem.getId());
						View newView = createViewForArticleItem(newItem, false);

						replaceView(v, newView, viewItem.getTransition());
					}
				}
			}
		} else {
			// A full rebuild does not empty controls. Old entries stay in the map until
			// removeUnusedControls finds their views detached from mView.
			clearDataAfterRefresh();
			updateActionCommon(actionFlags);
			updateHeader(tabId);
			if (!actionFlags.skipScroll) {
				updateContent(tabId, actionFlags);
			}
			updateFooter(tabId);
			updateOverlay(tabId);

			finishUpdateAction(actionFlags);
		}
	}

	/**
	 * Converts mParams.mTabId to a number and treats 0 as tab 1, so a missing or zero tab id shows
	 * the first tab.
	 */
	private int getTabId() {
		int tabId = GlobalHelper.toInt(mParams.mTabId);
		if (tabId == 0) {
			tabId = 1;
		}
		return tabId;
	}

	private void executeCommands(ArrayList<MainMenuItem> commands) {
		if (commands != null) {
			openMenuItems(commands, null);
		}
	}

	/**
	 * Runs before a rebuild. It turns pull-to-refresh on or off per config and refreshes the
	 * action bar unless the flags skip that. It also remembers which control's variable had focus,
	 * so setInputFocus can restore it afterwards.
	 */
	private void updateActionCommon(RefreshActionFlags actionFlags) {
		mSetInputFocusLater = false;

		mSwipeRefreshLayout.setEnabled(mLoadedAction.getActionConfig().isPullToRefresh());

		if (actionFlags == null || !actionFlags.skipActionBarUpdate) {
			super.setupAction();
			((ActivityMain) getActivity()).setupActionBar(this);
		}

		// Focus is matched against each control's outer view in the UI, so it is remembered only
		// when that outer view is the focused one.
		ArticleViewItem viewItem = getViewItemForView(mView.findFocus());
		if (viewItem != null) {
			mVariableOfLastFocusedEditText = viewItem.getVariable();
		} else {
			mVariableOfLastFocusedEditText = "";
		}

	}

	/**
	 * Walks up the parent chain until it reaches mView. A null view, or a chain that ends without
	 * reaching mView, gives false. This is how the pruning methods tell views dropped by a rebuild
	 * from live ones.
	 */
	public boolean viewHasParent(View v) {
		boolean found = false;

		if (v != null) {
			ViewParent parent = v.getParent();

			while (parent != mView) {
				if (parent instanceof View) {
					parent = parent.getParent();
				} else {
					return found;
				}
			}

			found = true;
		}

		return found;
	}

	/**
	 * Returns the ancestor of the given view whose parent is an instance of the given class
	 */
	public View findPreParent(View view, Class cl) {
		// Walks up from the view's parent and stops at mView. For example, for a button inside a
		// RecyclerView cell it returns the cell, whose parent is the RecyclerView.
		View found = null;

		if (view != null) {
			ViewParent parent = view.getParent();

			while (parent != mView) {
				if (parent instanceof View) {
					if (cl.isInstance(parent.getParent())) {
						found = (View) parent;
						break;
					}

					parent = parent.getParent();
				} else {
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Returns the ancestor of the given view which is an instance of the given class
	 */
	public View findParent(View view, Class cl) {
		// Returns the parent of the ancestor found by findPreParent, or null if there is none.
		View found = findPreParent(view, cl);

		return found != null ? (View) found.getParent() : null;
	}

	/**
	 * Pruning runs first so that the focus and lazy-list steps see only live controls. Lazy rows
	 * start 100 ms later, and swipe navigation indicators are linked to their pages using the
	 * final controls map.
	 */
	void finishUpdateAction(RefreshActionFlags actionFlags) {
		boolean keepKeypad = actionFlags != null &&actionFlags.keepKeypadOn;
		removeUnusedControls(actionFlags);
		setInputFocus(keepKeypad);
		updateLazyControls();
		mView.postDelayed(new Runnable() {
			public void run() {
				loadLazyRows();
			}
		}, 100);
		SwipePageIndicator.linkSwipeNavigation(controls);
	}

	/**
	 * Drops click mappings, preview images and controls whose views are no longer under mView, and
	 * cancels timers on dropped timer controls. With keepUserData, text typed into dropped edit
	 * fields is saved by variable and written into the new controls with the same variable. For
	 * example, a rebuilt "email" field keeps "a@b".
	 */
	void removeUnusedControls(RefreshActionFlags actionFlags) {
		Iterator<Map.Entry<MainMenuItem, View>> iter = onClickActions.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<MainMenuItem, View> entry = iter.next();
			if (!viewHasParent(entry.getValue())) {
				iter.remove();
			}
		}
		Iterator<Map.Entry<String, ImageView>> imgIter = previewImageViews.entrySet().iterator();
		while (imgIter.hasNext()) {
			Map.Entry<String, ImageView> entry = imgIter.next();
			if (!viewHasParent(entry.getValue())) {
				imgIter.remove();
			}
		}

		boolean keepUserData = (actionFlags != null && actionFlags.keepUserData);

		LinkedHashMap<String, String> oldVariablesData = new LinkedHashMap<>();

		for (ArticleViewItem item : controls.keySet()) {
			View view = item.getViewInUi();

			if (!viewHasParent(view)) {
				if (view instanceof AEEditText && keepUserData && item.getVariable().length() > 0) {
					String data = ((AEEditText) view).getVariableData(item);

					if (!TextUtils.isEmpty(data)) {
						oldVariablesData.put(item.getVariable(), data);
					}
				}
				// Removing from a ConcurrentHashMap during iteration over its key set is allowed;
				// the iterator does not throw.
				controls.remove(item);

				if (view instanceof TimerControl) {
					((TimerControl) view).cancelTimer();
				}
			}
		}
		if (oldVariablesData.size() > 0) {
			// The old text is put back without error reporting, because some saved variables may
			// have no control in the new layout.
			setVariables(oldVariablesData, false);
		}
	}

	/**
	 * Of the edit texts, the last one marked "initially" is chosen, unless one whose variable was
	 * focused before the rebuild matches while keepKeypadOn or its keep-open flag is set. That one
	 * wins and ends the search. With no candidate, the keyboard is hidden, or, when the keypad
	 * should stay, focusing is left to the views created later.
	 */
	private void setInputFocus(boolean keepKeypadOn) {
		View focusView = null;
		for (ArticleViewItem viewItem : controls.keySet()) {
			View view = viewItem.getDataViewInUi();

			if (view instanceof EditText) {
				if (viewItem.hasInitiallyFlag()) {
					focusView = view;
				}
				if ((keepKeypadOn || viewItem.hasKeepOpenFlag()) && viewItem.getVariable().equals(mVariableOfLastFocusedEditText)) {
					focusView = view;
					mVariableOfLastFocusedEditText = "";
					break;
				}
			}
		}

		// Errors while hiding the keyboard are ignored, so focus handling cannot stop a rebuild.
		if (focusView == null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			Activity activity = getActivity();
			try {
				if (activity != null) {
					if (keepKeypadOn == false) {
						imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView()
								.getWindowToken(), 0);
					} else {
						mSetInputFocusLater = true;
					}
				}
			} catch (Exception e) {

			}
		} else {
			ActivityMain.getInstance().showSoftKeyboard(focusView);
		}
	}

	/**
	 * Rebuilds the lazy list from scratch by scanning controls for items that are still lazy.
	 */
	private void updateLazyControls() {
		lazyControlsNeedsUpdate = false;
		lazyControls.clear();

		for (ArticleViewItem viewItem : controls.keySet()) {
			if (viewItem.isLazy()) {
				lazyControls.add(viewItem);
			}
		}
	}

	/**
	 * Runs on the UI thread. It is deferred while scrolling and retried 100 ms later. A row is
	 * removed from the list whether or not its initialisation did any work, and only rows that
	 * report work count against the per-pass limit.
	 */
	public void loadLazyRows() {
		if (hasLazyControls && getActivity() != null) {

			synchronized (lazyControls) {
				if (this.isScrolling) {
					mView.postDelayed(loadLazyRowsRunnable, 100);
					return;
				}

				if (lazyControlsNeedsUpdate) {
					updateLazyControls();
				}

				int i = 2; // Initialise at most two rows per pass, then schedule another pass
				for (ArticleViewItem viewItem : lazyControls) {
					if (viewItem.isLazy()) {
						View controlView = viewItem.getDataViewInUi();

						if (controlView != null && controlView instanceof AERowView) {
							AERowView rowView = (AERowView)controlView;
							this.lazyControls.remove(viewItem);
							if (rowView.finishInitialisation()) {
								Logger.i("ae.ui", "loading another row");
								--i;
								if (i == 0) {
									// Once two rows have been initialised, the rest are left for a
									// new message, which keeps each pass short.
									mView.post(loadLazyRowsRunnable);
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads images in viewport
	 */
	private void loadLazyImages() {
		// Only lazy items whose view intersects the scroll view are handled. Images load only if
		// they have no drawable yet, and rows are finished; each handled item then leaves the
		// list, so it is not checked again on later scrolls.
		if (hasLazyControls) {
			synchronized (lazyControls) {
				if (lazyControlsNeedsUpdate) {
					updateLazyControls();
				}

				for (ArticleViewItem viewItem : lazyControls) {
					if (viewItem.isLazy()) {
						View controlView = viewItem.getDataViewInUi();

						if (viewItem.getType() == ArticleViewItem.Type.image) {
							// The data view of an image item may be a wrapper, so the helper is
							// used to find the actual image view.
							controlView = AEImageViewHelper.getImageView(viewItem);

						}
						if (controlView != null && GlobalHelper.viewIntersects(scrollContent, controlView)) {
							if (controlView instanceof AEImageView) {
								if (((AEImageView)controlView).getDrawable() == null) {
									GlobalHelper.getImageFromPathForArticleItem(viewItem, viewItem.getFinalStyle(), (AEImageView) controlView, true, this);
								}
							} else if (controlView instanceof AERowView) {
								AERowView rowView = (AERowView)controlView;
								rowView.finishInitialisation();
							}
							this.lazyControls.remove(viewItem);
						}
					}

				}
			}
		}
	}

	/**
	 * In scroll mode it clears llMainScroll and adds every body item; in list mode it hands the
	 * items to the adapter. It then sets up infinite-scroll paging or clears it, drops an unused
	 * swipe stack, applies the viewport, and styles the scroll containers from the tab config.
	 */
	private void updateContent(int tabId, RefreshActionFlags actionFlags) {

		ArrayList<ArticleViewItem> items =
				mLoadedAction.getActionConfig().getArticleScrollConfig(tabId);

		createContentView();

		if (scrollContent != null) {
			llMainScroll.removeAllViews();

			for (ArticleViewItem item : items) {
				addItemToContainer(item, llMainScroll);
			}

			ArticleViewItem infScrollitem = findComponent(ArticleViewItem.Type.infinite_scroll, items);

			if (infScrollitem != null) {
				StyleItem styleItem = new StyleItem();
				int textColor = ColorManager.getAppColorFromAction(AppColor.Text, this.getAction());
				// The loader takes the action's text color with alpha removed. For example
				// 0xFF336699 becomes 0x336699 and is formatted as "#336699".
				String hexColor = String.format("#%06X", (0xFFFFFF & textColor));
				styleItem.setColor(hexColor);

				if (GlobalHelper.getBoolean(infScrollitem.show_loader)) {
					ArticleViewItem progressItem = new ArticleViewItem(ArticleViewItem.Type.loader, styleItem);
					View loader;
					// For add-on-top the loader goes first in the list, otherwise last. It stays
					// hidden until a page is requested.
					if (infScrollitem.addOnTop()) {
						loader = createViewForArticleItem(progressItem, false);
						llMainScroll.addView(loader, 0);
					} else {
						loader = addItemToContainer(progressItem, llMainScroll);
					}
					infiniteScrollLoader = (ProgressBar)loader;
					if (infiniteScrollLoader != null) {
						infiniteScrollLoader.setVisibility(View.GONE);
					}
				}
				updateNextPageFromItem(findComponent(ArticleViewItem.Type.infinite_scroll, items));
			} else {
				// No infinite-scroll component: both page ids go to 0, so the scroll-near
				// callbacks request nothing.
				nextPageId = 0;
				lastNextPageId = 0;
			}
		} else {
			listAdapter.updateItems(items);
			listContent.setAdapter(listAdapter);
		}

		ArticleViewItem swipeItem = findComponent(ArticleViewItem.Type.swipestack, items);
		// The layout no longer has a swipestack, so the kept stack is detached from its parent and
		// from the card holder and released.
		if (swipeItem == null && mSwipeStack != null) {
			mSwipeCardHolder.removeSwipeCard();

			if (mSwipeStack.getParent() != null) {
				((ViewGroup)mSwipeStack.getParent()).removeView(mSwipeStack);
			}
			mSwipeStack = null;
			mSwipeCardHolder.setSwipeStackView(null);
		}

		viewport = actionFlags.viewport;
		updateViewport();

		ArticleLayoutConfig articleTab = mLoadedAction.getActionConfig().getArticleTab(tabId);

		if (articleTab !=null) {
			if (articleTab.scroll_config != null) {
				// The tab's scroll_config styles the refresh layout and scrollcontent_config
				// styles the inner linear layout. isInRow is false, so setCommonParams runs, but
				// no percentage-width wrapper is added.
				configureView(mSwipeRefreshLayout, articleTab.scroll_config, articleTab.scroll_config.getFinalStyle(),
						new CreateItemFlags(false, true, false), false);
			}
		}

		if (articleTab !=null) {
			if (articleTab.scrollcontent_config != null) {
				configureView(llMainScroll, articleTab.scrollcontent_config, articleTab.scrollcontent_config.getFinalStyle(),
						new CreateItemFlags(false, true, false), false);
			}
		}
	}

	@Override
	public void updateViewport() {
		String aViewport = viewport;
		if (TextUtils.isEmpty(aViewport) && addOnTop) {
			aViewport = "bottom";
		}
		final String finalViewport = aViewport;

		if (!TextUtils.isEmpty(finalViewport)) {

			if (listAdapter != null) {
				switch (finalViewport) {
					case "bottom":
						listContent.setSelection(listAdapter.getCount() - 1);
						break;
					case "top":
						listContent.setSelection(0);
						break;
				}
			} else {
				scrollContent.post(new Runnable() {

					@Override
					public void run() {

						switch (finalViewport) {
							case "bottom":
								scrollContent.fullScroll(View.FOCUS_DOWN);
								break;
							case "top":
								scrollContent.fullScroll(View.FOCUS_UP);
								break;
						}
					}
				});
			}
		}
	}

	/**
	 * Clears the footer, refills it with the tab's footer items, and styles the footer container
	 * if the tab has a footer_config.
	 */
	private void updateFooter(int tabId) {
		llFooter.removeAllViews();
		final ArrayList<ArticleViewItem> footer = mLoadedAction.getActionConfig().getArticleFooterConfig(tabId);

		for (ArticleViewItem item : footer) {
			addItemToContainer(item, llFooter);
		}

		ArticleLayoutConfig articleTab = mLoadedAction.getActionConfig().getArticleTab(tabId);
		if (articleTab !=null) {
			if (articleTab.footer_config != null) {
				configureView(llFooter, articleTab.footer_config, articleTab.footer_config.getFinalStyle(),
						new CreateItemFlags(false, true, false), false);
			}
		}
	}

	/**
	 * Same steps as the footer, using the tab's header items and header_config.
	 */
	private void updateHeader(int tabId) {
		llHeader.removeAllViews();
		ArrayList<ArticleViewItem> header = mLoadedAction.getActionConfig().getArticleHeaderConfig(tabId);

		for (ArticleViewItem item : header) {
			addItemToContainer(item, llHeader);
		}

		ArticleLayoutConfig articleTab = mLoadedAction.getActionConfig().getArticleTab(tabId);
		if (articleTab != null) {
			if (articleTab.header_config != null) {
				configureView(llHeader, articleTab.header_config, articleTab.header_config.getFinalStyle(),
						new CreateItemFlags(false, true, false), false);
			}
		}
	}

	/**
	 * Overlay items are placed by LayoutViewGroup parameters made from each item's layout and the
	 * view's own layout params.
	 */
	private void updateOverlay(int tabId) {
		overlay.removeAllViews();
		final ArrayList<ArticleViewItem> items = mLoadedAction.getActionConfig().getArticleOverlayConfig(tabId);

		for (ArticleViewItem item : items) {
			View v = createViewForArticleItem(item, false);
			overlay.addView(v, new LayoutViewGroup.LayoutParams(item.layout, v.getLayoutParams()));
		}
	}

	/**
	 * Resets per-build state before a full rebuild. lastNextPageId goes to 0 so the first page of
	 * the new layout can be requested. onLoadingItems gets a new list, while a running submit task
	 * keeps its own copy.
	 */
	private void clearDataAfterRefresh() {
		Logger.d("aetrace", "clear Data After Refresh");
		videos.clear();
		lastNextPageId = 0;
		onLoadingItems = new ArrayList<>();
		this.onClickActions.clear();
	}

	/**
	 * Pausing sends submit-on-close variables, stops list caching, removes the pre-draw listener,
	 * stops every video and cancels pending polls.
	 */
	@Override
	public void onPauseAndViewIsVisible() {
		super.onPauseAndViewIsVisible();

		Logger.i("ae.ui", "onPauseAndViewIsVisible for:" + (mLoadedAction != null ? mLoadedAction.getActionId() : ""));
		updateVariablesOnClose();

		if (listAdapter != null) {
			listAdapter.stopCache();
		}
		// In list mode scrollContent is null; the exception from that is caught so pausing goes
		// on.
		try {
			scrollContent.getViewTreeObserver().removeOnPreDrawListener(this);
		} catch (Exception e) {

		}

		for (FitToWidthVideoView video : videos) {
			if (video != null) {
				video.stopPlayback();
			}
		}

		pollHandler.removeCallbacks(pollRunnable);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Sends variables only when a submit-on-close menu id is set and at least one variable exists.
	 * The task runs without an upload manager, and the reply goes to this fragment as its
	 * listener.
	 */
	private void updateVariablesOnClose() {
		if (!mLoadedAction.getActionConfig().getSubmitOnCloseMenuId().isEmpty() && this.getVariablesData().size() > 0) {
			Logger.i("aetrace", "AVIEW refreshAction() save called");
			RefreshActionFlags actionFlags = new RefreshActionFlags(mLoadedAction.getActionConfig().getSubmitOnCloseMenuId());
			setRefreshActionFlags(actionFlags);

			new CompleteActionHelper.SendFilesAndUpdateVariablesTask(null, actionFlags, this, this.getVariablesData(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Resuming re-runs focus, re-attaches the pre-draw listener, lists branches once if the
	 * settings request it, refreshes unless onCreateView already did, and restarts polling.
	 */
	@Override
	public void onResumeAndViewIsVisible() {
		super.onResumeAndViewIsVisible();
		// The pager moves focus when it makes this page current, so the initial focus is set again.
		setInputFocus(false);
		if (scrollContent != null) {
			// The listener is removed before it is added so repeated resumes do not register it
			// twice.
			scrollContent.getViewTreeObserver().removeOnPreDrawListener(this);
			scrollContent.getViewTreeObserver().addOnPreDrawListener(this);
		}

		if (getBranch() != null && getBranch().isOpenOnStart() && AppData.getLocalSettings().shouldListBranchesOnMainMenu) {
			new ListBranchesAndRefreshActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The setting is cleared right after the task starts, so branches are listed once per
			// request.
			AppData.getLocalSettings().shouldListBranchesOnMainMenu = false;
		}
		if (mLoadedAction.getActionConfig().getRefreshOnOpen() && !skipRefreshOnOpen) {
			RefreshActionFlags actionFlags = new RefreshActionFlags();
			actionFlags.keepUserData = true;
			actionFlags.refreshAnimation = false;
			actionFlags.checkJson = true;
			actionFlags.keepKeypadOn = true;
			refreshAction(actionFlags, null);
		}
		skipRefreshOnOpen = false;
		startPolling();
		mFlagsForRefreshAfterOpen = null;
	}

	@Override
	public String getTopBarTitle() {
		String title;

		// Returns the first non-empty title from a swipe page view. With several swipe views,
		// which one is asked first depends on the map's iteration order.
		for (ArticleViewItem viewItem : controls.keySet()) { // Scan into items that have swiping
			if (viewItem.getDataViewInUi() instanceof SwipePageView) {
				SwipePageView swipePageView = (SwipePageView)viewItem.getDataViewInUi();
				
				title = swipePageView.getTopBarTitle();

				if (!TextUtils.isEmpty(title)) {
					return title;
				}	
			}
		}

		return super.getTopBarTitle();
	}

	/*
	 * Called before the scroll content is drawn, so lazy images in view get loaded
	 */

	@Override
	public boolean onPreDraw() {
		// Runs on every frame of the scroll view. It checks lazy images in view and, through
		// onScrollChanged, also marks scrolling, which holds lazy rows back until frames stop for
		// 100 ms. Returning true lets the frame draw.
		Logger.v("ae.ui onPredraw", this.getAction().getActionId());
		onScrollChanged(false);
		return true;
	}

	/**
	 * The scroll view is created only once and reused across rebuilds. A weight sum of 100 lets
	 * child weights act as percentages, which setCommonParams relies on.
	 */
	private void createArticleScroll() {
		listContent = null;
		listAdapter = null;
		if (scrollContent == null) {

			scrollContent = (ArticleScrollView) inflater.inflate(R.layout.article_scroll, mSwipeRefreshLayout, false);
			scrollContent.setListener(this);

			scrollContent.getViewTreeObserver().addOnPreDrawListener(this);

			llMainScroll = (LinearLayout) scrollContent.findViewById(R.id.llMainScroll);
			llMainScroll.setWeightSum(100);
			mSwipeRefreshLayout.addView(scrollContent);
		}
	}

	private void createContentView() {
		if (mLoadedAction.getActionConfig().useList()) {
			createArticleList();
		} else {
			createArticleScroll();
		}
	}

	/**
	 * Removing every child of the refresh layout drops any earlier scroll view before the list is
	 * added.
	 */
	private void createArticleList() {
		llMainScroll = null;
		scrollContent = null;
		if (listContent == null) {
			listAdapter = new AEListAdapter(getActivity(), this);

			mSwipeRefreshLayout.removeAllViews();
			listContent = (AEListView) inflater.inflate(R.layout.article_list, mSwipeRefreshLayout, false);
			mSwipeRefreshLayout.addView(listContent);
		}
	}

	/**
	 * Must run after mView is inflated. llMainScroll is null in list mode, in which case
	 * setOnDoubleTouchListener skips it.
	 */
	private void setupLayout() {
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llHeader = (LinearLayout) mView.findViewById(R.id.llHeader);
		llFooter = (LinearLayout) mView.findViewById(R.id.llFooter);
		overlay = (LayoutViewGroup) mView.findViewById(R.id.overlay);

		progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		llHeader.setWeightSum(100);
		llFooter.setWeightSum(100);

		mSwipeCardHolder = (SwipeCardHolderView)mView.findViewById(R.id.swipe_card_holder);

		mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);

		createContentView();

		mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.orange, R.color.green, R.color.blue);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pullToRefresh();
			}
		});
		mSwipeRefreshLayout.setEnabled(mLoadedAction.getActionConfig().isPullToRefresh());

		setOnDoubleTouchListener(llMainScroll);
		setOnDoubleTouchListener(llHeader);
		setOnDoubleTouchListener(llFooter);
	}

	private void loadAction() {
		super.setupAction();

		allowContinue = true;
	}

	/**
	 * mIsBlockNavigation ignores further taps until refreshActionCompleted clears it. "save" sends
	 * a refresh, and "submit" sends the variables and completes the action.
	 */
	@Override
	public void onClick(View v) {
		Logger.i("aetrace", "AVIEW received click event, button action: " + mLoadedAction.getActionConfig().getButtonAction());
		if (!mIsBlockNavigation) {
			mIsBlockNavigation = true;

			super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());

			if (mLoadedAction.getActionConfig().getButtonAction().equals("save")) {
				Logger.i("aetrace", "AVIEW we have save action");
				refreshAction(null, null);
			} else if (mLoadedAction.getActionConfig().getButtonAction().equals("submit")) {
				Logger.i("aetrace", "AVIEW we have complete action");
				new CompleteActionHelper.SendFilesAndDataAndCompleteActionTask(mBranchForAction, mLoadedAction,
						mParams.mTabId, this, this
						.getVariablesData(), uploadManager, v, false)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Writes values into every control whose variable is in the map, whether it holds one or two
	 * variables. For two-variable views the second value is null when absent. If the number of
	 * distinct variables found differs from the map size and errors are wanted, it reports both
	 * sets. For example {a, b} with only a found reports an error.
	 */
	public void setVariables(HashMap<String, String> values, boolean showErrorOnVariablesNotFound) {
		HashSet<String> variablesFound = new HashSet<>();

		for (ArticleViewItem viewItem : controls.keySet()) {
			String var = viewItem.getVariable();

			if (!TextUtils.isEmpty(var) && values.containsKey(var)) {
				View view = viewItem.getDataViewInUi();
				if (view instanceof AEViewWithVariable) {
					((AEViewWithVariable)view).setVariableData(values.get(var), viewItem);
					variablesFound.add(var);
				} else if (view instanceof AEViewWithMultipleVariables) {
					String secondVar = viewItem.getVariable2();
					String val2 = null;
					if (!TextUtils.isEmpty(secondVar) && values.containsKey(secondVar)) {
						val2 = values.get(secondVar);
						variablesFound.add(secondVar);
					}
					String[] s = { values.get(var), val2};

					((AEViewWithMultipleVariables)view).setVariableData(s, viewItem);
					variablesFound.add(var);
				}
			}
		}

		if (variablesFound.size() != values.size() && showErrorOnVariablesNotFound) {
			ErrorsHandler.showError("Some of the variables were not found:", "Action variables: " + variablesFound.toString() +
			"\n variables to update: " + values.toString(), false);
		}
	}

	/**
	 * Collects variables in three passes. Selection states come first: an active item's value
	 * overrides, and an inactive one adds "" only if nothing is set yet. Then values read from
	 * views. Last come the place extras.
	 */
	private LinkedHashMap<String, String> getVariablesData() {
		LinkedHashMap<String, String> retVars = new LinkedHashMap<>();

		for (ArticleViewItem viewItem : controls.keySet()) {
			if (viewItem.getSelectedState() != null) {
				if (viewItem.getSelectedState().isActive()) {
						Logger.i("aetrace", "AVIEW will have to controls update variable: " +
								viewItem.getVariable() + " with value: " + viewItem.getSelectedState().getVariableValue());

					if (viewItem.getSelectedState().getVariableValue() != null) {
						retVars.put(viewItem.getVariable(), viewItem.getSelectedState().getVariableValue());
					}
				} else {
					// An active item's value is stored unconditionally, so it replaces an earlier
					// "" from an inactive panel whichever order the map yields them in.
					if (retVars.get(viewItem.getVariable()) == null) {
						retVars.put(viewItem.getVariable(), "");
					}
				}
			}
		}

		for (ArticleViewItem viewItem : controls.keySet()) {
			if (!TextUtils.isEmpty(viewItem.getVariable())) {
				View view = viewItem.getDataViewInUi();

				if (view instanceof AEViewWithVariable) {
					String s = ((AEViewWithVariable) view).getVariableData(viewItem);

					if (s != null) {
						// The "" from an inactive panel is not null, so an AETextView with the
						// same variable does not replace it.
						if (!(view instanceof AETextView) || retVars.get(viewItem.getVariable()) == null) {
							// AETextView's variableData is set by some select-type item, not by user
							// We do not set it if selection state exists
							retVars.put(viewItem.getVariable(), s);
						}
					}
				} else if (view instanceof AEViewWithMultipleVariables) {
						// For two-variable views the first value goes under the item's variable
						// and the second under variable2.
						String[] s = ((AEViewWithMultipleVariables)view).getVariableData(viewItem);

						if (s != null) {
							if (s.length > 0) {
								retVars.put(viewItem.getVariable(), s[0]);
							}
							if (s.length > 1) {
								retVars.put(viewItem.getVariable2(), s[1]);
							}
						}
	 			} else if (view instanceof RecyclerView) {
					RecyclerView recyclerView = (RecyclerView) view;

					if (recyclerView.getAdapter() instanceof GalleryAdapter) {
						GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
						// A gallery sends its adapter's contents as a single JSON string.
						String data = adapter.getDataAsJsonString();
						if (data != null) {
							retVars.put(viewItem.getVariable(), data);
						}
					}
				}
			}
		}

		// Keys in the static extras map are deleted when no live control has an onclick command
		// with that variable. The rest are added last and replace values read from views.
		if (extraVariablesToSend != null) {
			Iterator<String> keyIter = extraVariablesToSend.keySet().iterator();
			while (keyIter.hasNext()) {
				String menuId = keyIter.next();
				boolean commandFound = false;
				for(ArticleViewItem viewItem : controls.keySet()) {
					if (viewItem.getOnclick() != null) {
						for(MainMenuItem mm : viewItem.getOnclick()) {
							if (menuId.equals(mm.getVariable())) {
								commandFound = true;
								break;
							}
						}
					}
				}
				if (!commandFound) {
					keyIter.remove();
				}
			}
			retVars.putAll(extraVariablesToSend);
		}
		return retVars;
	}

	/**
	 * Adds an item to container. And returns the view that corresponds to the item
	 */
	private View addItemToContainer(ArticleViewItem item, ViewGroup container) {
		// Items or containers that are null are ignored. The new view's z is matched to the
		// previous child before it is added.
		View v = null;
		if (container != null && item != null) {
			v = createViewForArticleItem(item, false);
			if (v != null) {
				GlobalHelper.updateZToMatchPreviousChild(v, container);
				container.addView(v);
			}
		}
		return v;
	}

	/**
	 * Creates the view for the given item, loading its images
	 */
	public View createViewForArticleItem(ArticleViewItem item, boolean isInRow) {
		// Shortcut used by most callers: images load at once and placeholder handling is off.
		return createViewForArticleItem(item, new CreateItemFlags(isInRow, true, false));
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View createViewForArticleItem(ArticleViewItem architem, CreateItemFlags flags) {
		// Returns null for a null item or for a fragment that is no longer attached to an
		// activity. Callers that add views ignore a null result.
		if (architem == null) {
			return null;
		}

		if (getActivity() == null) {
			return null;
		}

		View contentView = null;
		StyleItem style = architem.getFinalStyle();
		String content = architem.getContent();

		boolean isWrappedInPlaceholder = false;
		// Only for placeholder builds whose content contains "$". Such views are tagged at the end
		// so the placeholder text can be replaced later.
		if (flags.isInPlaceholder && content.contains("$")) {
			isWrappedInPlaceholder = true;
		}

		switch (architem.getType()) {
			case map:
				Logger.i("aetrace", "AVIEW === adding map: " + content);
				contentView = new AEMapView(this, architem);
				break;
			case calendar:
				Logger.i("aetrace", "AVIEW === adding calendar: " + content);
				// The calendar, like the toggle, is built with the app's compat theme wrapped
				// around the activity context.
				ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppBaseThemeCompat);
				AECalendarView cal = new AECalendarView(ctw, architem, this);
				contentView = cal;
				break;
			case wrap_row:
				contentView = AEFlowLayoutHelper.createFlowLayout(this, architem, flags);
				break;
			case msg_plain:
				Logger.i("aetrace", "AVIEW === adding msg-plain: " + content);
				AETextView tvText = new AETextView(getActivity(), style);
				contentView = tvText;
				// The variable is set as the view tag.
				tvText.setTag(architem.getVariable());
				tvText.setText(content);
				StyleHelper.setStyleForTextView(tvText, style);
				Logger.i("aetrace", "AVIEW === adding msg-plain: finish");
				break;
			case gallery:
				Logger.i("aetrace", "AVIEW === adding gallery: " + content);
				RecyclerView recyclerView = new RecyclerView(getActivity());
				LinearLayoutManager layoutManagerResource = new LinearLayoutManager(this.getActivity());
				layoutManagerResource.setOrientation(LinearLayoutManager.HORIZONTAL);
				recyclerView.setLayoutManager(layoutManagerResource);
				// The horizontal gallery and the vertical list share GalleryAdapter.
				// getVariablesData reads either one back as JSON under the item's variable.
				GalleryAdapter adapter = new GalleryAdapter(architem.data, architem.placeholder, this);
				recyclerView.setAdapter(adapter);
				recyclerView.setItemAnimator(new ScaleInAnimator());
				contentView = recyclerView;
				break;
			case list:
				Logger.i("aetrace", "AVIEW === adding vertical gallery: " + content);
				RecyclerView recyclerView2 = new RecyclerView(getActivity());
				LinearLayoutManager layoutManagerResource2 = new LinearLayoutManager(this.getActivity());
				layoutManagerResource2.setOrientation(LinearLayoutManager.VERTICAL);
				recyclerView2.setLayoutManager(layoutManagerResource2);
				GalleryAdapter adapter2 = new GalleryAdapter(architem.data, architem.placeholder, this, LinearLayoutManager.VERTICAL);
				recyclerView2.setAdapter(adapter2);
				recyclerView2.setItemAnimator(new ScaleInAnimator());
				contentView = recyclerView2;
				break;
			case rich_text:
				Logger.i("aetrace", "AVIEW === adding rich_text: " + content);
				AETextView tvText2 = new AETextView(getActivity(), style);
				contentView = tvText2;
				StyleHelper.setStyleForTextView(tvText2, style);
				tvText2.setTag(architem.getVariable());
				tvText2.setTextFromArray(architem.getChildren(), this);
				break;
			case field_text:
				// Only field_text gets suggestions; the text-view and password types skip that
				// step. Padding is zeroed here, and configureView reapplies any style padding
				// afterwards.
				MultiAutoCompleteTextView editText = EditTextHelper.createEditText(getActivity(), this, architem, style);
				EditTextHelper.setEditActionListenerForSubmitMenuId(getActivity(), editText, architem, onClickActions);
				EditTextHelper.setTextChangedListener(editText, architem, this, style.getColor() != null);
				EditTextHelper.setSuggestions(this, architem, editText);
				editText.setPadding(0, 0, 0, 0);
				contentView = editText;
				break;
			case field_textview:
			case field_password:
				Logger.i("aetrace", "AVIEW === adding field_textview, field_password: " + content);
				MultiAutoCompleteTextView editText2 = EditTextHelper.createEditText(getActivity(), this, architem, style);
				EditTextHelper.setEditActionListenerForSubmitMenuId(getActivity(), editText2, architem, onClickActions);
				EditTextHelper.setTextChangedListener(editText2, architem, this, style.getColor() != null);
				editText2.setPadding(0, 0, 0, 0);
				contentView = editText2;
				break;
			case msg_html:
				Logger.i("aetrace", "AVIEW === adding msg-html: " + content);
				contentView = inflater.inflate(R.layout.article_msg_html, null);
				WebTextView tvText3 = (WebTextView) contentView.findViewById(R.id.tvText);
				tvText3.setHtmlText(content);
				StyleHelper.setStyleForWebTextView(tvText3, style);
				break;
			case webview:
				final WebView webView = new WebView(getActivity());
				WebSettings webSettings = webView.getSettings();
				// JavaScript is enabled, and returning false from shouldOverrideUrlLoading keeps
				// link navigation inside the WebView.
				webSettings.setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return false;
					}
				});
				webView.loadUrl(architem.getContent());
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Pull-to-refresh is off while a finger is down on the page, so vertical
						// drags scroll the page instead of starting a refresh. It is turned back
						// on at touch-up.
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mSwipeRefreshLayout.setEnabled(false);
						} else if (event.getAction() == MotionEvent.ACTION_UP){
							mSwipeRefreshLayout.setEnabled(true);
						}
						return webView.onTouchEvent(event);
					}
				});
				contentView = webView;
				break;
			case image:
				Logger.i("aetrace", "AVIEW === adding image: " + content);

				contentView = AEImageViewHelper.createImageView(inflater.getContext(), architem, style, previewImageViews, flags.loadImages, this);

				// A lazy image marks the fragment as having lazy controls, and marks the lazy list
				// stale so the next loader pass picks this item up.
				if (architem.isLazy()) {
					hasLazyControls = true;
					lazyControlsNeedsUpdate = true;
				}
				// A scrollable image is swapped for a zoomable PhotoView only when a drawable is
				// already loaded. Otherwise the plain image view stays.
				if (architem.isScrollable()) {
					ImageView imageView = AEImageViewHelper.getImageView(contentView);
					PhotoView photoView = new PhotoView(getActivity());
					if (imageView != null && imageView.getDrawable() != null) {
						photoView.setImageDrawable(imageView.getDrawable());
						photoView.setScaleType(ImageView.ScaleType.CENTER);
						photoView.setBackgroundColor(0x0);
						contentView = photoView;
					}
				}
				break;
			case field_list:
				Logger.i("aetrace", "AVIEW === adding field_list: " + content);
				contentView = AEFieldListHelper.createWheelViewContainer(inflater, style, architem, mSwipeRefreshLayout, this);
				break;
			case field_checkbox:
				AECheckBox checkBox = new AECheckBox(getActivity());
				// Checkbox and toggle take their initial state from the item content parsed as a
				// boolean.
				checkBox.setChecked(GlobalHelper.getBoolean(content));
				contentView = checkBox;
				break;
			case toggle:
				ContextThemeWrapper aContext = new ContextThemeWrapper(getActivity(), R.style.AppBaseThemeCompat);
				AESwitchCompat switchCompat = new AESwitchCompat(aContext);
				switchCompat.setChecked(GlobalHelper.getBoolean(content));

				contentView = switchCompat;
				break;
			case video:
				Logger.i("aetrace", "AVIEW === adding video: " + content);
				contentView = inflater.inflate(R.layout.article_video, null);
				FitToWidthVideoView vv = (FitToWidthVideoView) contentView.findViewById(R.id.vvArticle);
				ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.pbArticleVideo);
				// The video view is registered in videos so onPauseAndViewIsVisible can stop it.
				videos.add(vv);
				FitToWidthVideoView.setupVideoParams(vv, pb, architem);
				StyleHelper.setStyleForVideoView(vv, style);
				break;
			case menu:
				Logger.i("aetrace", "AMENU === adding menu: " + content);

				MainMenu menu = architem.getMenu_content();

				// An inline menu is used if present; otherwise a menu is looked up from the app
				// settings by the content string.
				if (menu == null) {
					menu = AppData.getApplicationSettings().getMenu(content);
				}

				AEMainMenu mainMenu = new AEMainMenu(getActivity());

				mainMenu.setupFromMainMenu(menu, style, this, this.onClickActions);

				contentView = mainMenu;
				break;
			case swipe:
				Logger.i("aetrace", "AVIEW === adding swipe: " + architem.getSwipeContent());
				SwipePageAdapter adapter1 = new SwipePageAdapter(architem, this);
				// Swipe pages and their indicator get the controls map so they can register their
				// own child items and find each other.
				contentView = SwipePageView.newInstance(getActivity(), architem, adapter1, style, controls, this);
				break;
			case swipe_navigation:
				Logger.i("aetrace", "AVIEW === adding swipe_navigation: " + architem.getSwipe_id());
				contentView = SwipePageIndicator.newInstance(getActivity(), architem, controls, this);
				break;
			case row:
			case column:
			case infinite_scroll:
				// Rows, columns and infinite-scroll containers are all built as row components.
				contentView = AERowView.createRowComponent(this, architem, style, flags);
				break;
			case progress:
				AEProgressBar aeProgressBar = new AEProgressBar(getActivity());
				aeProgressBar.setupFromViewItem(architem);
				contentView = aeProgressBar;
				break;
			case ad:
				contentView = AdsHelper.createAdView(getActivity(), content, architem.getAdSize());
				// A null ad view falls through to the empty placeholder below. A real one is
				// centered inside a full-size wrapper.
				if (contentView != null) {
					LinearLayout wrapper = new LinearLayout(getActivity());
					wrapper.setGravity(Gravity.CENTER);
					wrapper.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					contentView = wrapper;
				}
				break;
			case loader:
				ProgressBar progressBar;
				progressBar = new ProgressBar(getActivity(),null, android.R.attr.progressBarStyle);
				progressBar.setIndeterminate(true);
				if (style != null && style.getColor() != null) {
					progressBar.getIndeterminateDrawable().setColorFilter(style.getColor(), PorterDuff.Mode.SRC_IN);
				}
				contentView = progressBar;
				break;
			case ring_progress:
				contentView = new CircleProgressView(getActivity(), architem, null);
				break;
			case swipestack:

				// Only one swipe stack exists. A later build updates it from the new item and
				// takes it out of its old parent so it can be added again.
				if (mSwipeStack == null) {
					mSwipeStack = new SwipeStackView(this.getActivity());
					mSwipeStack.setupFromViewItem(architem, this);
				} else {
					mSwipeStack.updateFromViewItem(architem);
					if (mSwipeStack.getParent() != null) {
						((ViewGroup)mSwipeStack.getParent()).removeView(mSwipeStack);
					}
				}
				mSwipeCardHolder.setSwipeStackView(mSwipeStack);
				mSwipeCardHolder.setFragmentArticle(this);
				contentView = mSwipeStack;
				break;
			case timer:
				TimerControl timerControl = new TimerControl(getActivity(), R.layout.component_timer);
				timerControl.setMenuId(architem.getSubmit_menu_id());
				// Remaining time is the timer's end time minus now, in elapsed-realtime
				// milliseconds, and is clamped at 0. With content "60" the duration passed on is
				// 60000 ms; if the end time lies 15 s in the past the timer starts at 0. The timer
				// is also registered with TimersHelper through a weak reference.
				long now = SystemClock.elapsedRealtime();
				long time = TimersHelper.getTimerEndTime(architem.getTimerId(), mLoadedAction
						.getLastUpdateTime(), GlobalHelper.toInt(content) * 1000) - now;
				if (time < 0) {
					time = 0;
				}
				timerControl.setOnExpiredListener(this);
				timerControl.startTimer(time);
				contentView = timerControl;
				StyleHelper.setStyleForTextView(timerControl.getTvTime(), style);
				TimersHelper.addTimer(mLoadedAction.getActionId(), new WeakReference<TimerControl>(timerControl));
				break;
			case slider:
				// A slider with a second variable becomes a range slider with two thumbs.
				if (!TextUtils.isEmpty(architem.getVariable2())) {
					// We have multiple values
					contentView = RangeSeekBar.newInstance(getActivity(), architem, this, mSwipeRefreshLayout);
				} else {
					contentView = AESeekBarHelper.createSeekBar(architem, style, getActivity(), this);
				}
				break;
			case div:
				// A div refers to a shared definition by id. The view built for that definition is
				// returned directly, so the referring item itself is neither configured nor
				// registered.
				HashMap<String, ArticleViewItem> divsHash = mLoadedAction.getActionConfig().getLayoutConfig().divs;
				if (divsHash != null) {
					ArticleViewItem divItem = divsHash.get(architem.div_id);
					if (divItem != null) {
						return createViewForArticleItem(divItem, flags);
					}
				}
				ErrorsHandler.showError("Error", "Div '" + architem.div_id + "'not found", false);
				break;
			case stripe_input:
				CardMultilineWidget cardWidget = CardMultilineHelper.createCardMultilineWidget(getActivity(), architem, architem.getFinalStyle());
				controls.put(architem, false);
				contentView = cardWidget;
				break;
			case chart_line:
				contentView = ChartHelper.createLineChart(this, architem);
				break;
			case chart_bar:
				contentView = ChartHelper.createBarChart(this, architem);
				break;
			case chart_pie:
				contentView = ChartHelper.createPieChart(this, architem);
				break;
		}

		// An unknown or failed type becomes a full-width, zero-height empty view and an error is
		// shown, so the rest of the layout still builds.
		if (contentView == null) {
			contentView = new View(getActivity());
			contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			ErrorsHandler.showError("Unknown component", "", false);
		}

		// Extra per-platform settings are applied by the view's class name before styling.
		DynamicParamsHelper.applyDynamicParams(architem.getDynamicAndroid(), contentView, contentView.getClass().getName());

		// dataView keeps the bare view, while contentView may become a wrapper. Placeholder tags
		// go on the bare view, and the wrapper is what the item records as its view in the UI.
		View dataView = contentView;
		contentView = configureView(contentView, architem, style, flags, true);
		// Every built item is registered here, which is what makes it visible to variable
		// collection, focus, lazy loading and pruning.
		controls.put(architem, true);
		architem.setViewInUi(contentView);

		// Items that are not always visible start hidden. OnLoading items are collected for the
		// submit task to show during a send. Delay items become visible after their delay in
		// seconds; for example 1.5 gives 1500 ms.
		if (architem.getVisibility() != ArticleViewItem.Visibility.Always) {
			if (architem.getVisibility() == ArticleViewItem.Visibility.OnLoading) {
				onLoadingItems.add(architem);
			}
			if (architem.getVisibility() == ArticleViewItem.Visibility.Delay) {
				final View viewToShow = contentView;
				mView.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewToShow.setVisibility(View.VISIBLE);
					}
				}, (long) (architem.getVisibility_delay() * 1000f));
			}
			contentView.setVisibility(View.GONE);
		}

		// Restores focus deferred by setInputFocus to the new view whose variable matches the one
		// focused before.
		if(architem.getVariable().equals(mVariableOfLastFocusedEditText) && mVariableOfLastFocusedEditText.length() > 0 && mSetInputFocusLater) {
			contentView.requestFocus();
		}

		if (isWrappedInPlaceholder) {
			// We mark item as having placeholder so that we will later change it
			dataView.setTag(R.id.tag_has_placeholder, "");
			dataView.setTag(R.id.tag_view_item, architem);
		}

		return contentView;
	}

	/**
	 * Configures a view with given style parameters, overlays and click listeners and returns the resulting view
	 */
	private View configureView(View contentView, ArticleViewItem aItem, StyleItem style, CreateItemFlags flags,
	                           boolean changeView) {
		// Applies, in order: background, padding, overlay, common size and margin params unless
		// inside a row, the click listener, highlight and swipe tags, and the selection listener.
		// The result may be a wrapper around the view that was passed in.
		if (contentView == null) {
			return null;
		}

		// Progress items keep their own look and get no style background.
		if (aItem.getType() != ArticleViewItem.Type.progress) {

			StyleHelper.setBackgroundStyle(contentView, style);

		}

		if (style != null && style.getPadding().length() > 0) {
			View viewToSetPadding = contentView;
			// On a swipe-reveal layout, padding goes to its main view instead of the outer
			// container.
			if (viewToSetPadding instanceof SwipeRevealLayout) {
				viewToSetPadding = ((SwipeRevealLayout)contentView).getMainView();
			}
			StyleHelper.setPaddingFromString(viewToSetPadding, style.getPadding());
		}

		if (aItem.overlay != null && !aItem.overlay.isEmpty()) {
			boolean tmpIsInRow = flags.isInRow;
			flags.isInRow = true;
			// isInRow is forced to true while overlay children are built, so they are not wrapped
			// by setCommonParams. The old value is restored afterwards. A ViewGroup built for a
			// container gets the overlay as a child; any other view is wrapped in a FrameWrapper.
			if (!changeView && contentView instanceof ViewGroup) {
				// Overlay items can be added to viewgroup
				LayoutViewGroup overlay = new LayoutViewGroup(getActivity());

				for (ArticleViewItem overlayItem : aItem.overlay) {
					View v = createViewForArticleItem(overlayItem, flags);

					overlay.addView(v, new LayoutViewGroup.LayoutParams(overlayItem.layout, v.getLayoutParams()));
				}
				((ViewGroup)contentView).addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

			} else {

				FrameLayout frame = new FrameWrapper(getActivity(), contentView);

				LayoutViewGroup overlay = new LayoutViewGroup(getActivity());

				for (ArticleViewItem overlayItem : aItem.overlay) {
					View v = createViewForArticleItem(overlayItem, flags);

					overlay.addView(v, new LayoutViewGroup.LayoutParams(overlayItem.layout, v.getLayoutParams()));
				}

				frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				contentView = frame;
			}
			flags.isInRow = tmpIsInRow;
		}

		if (!flags.isInRow) {
			// We only wrap views in layout if we do not already add it as a child of layout
			contentView=setCommonParams(contentView, style, changeView);
		}

		setOnClickListener(contentView, aItem, false);
		if (aItem.getOnClickColor() != null) {
			contentView.setTag(R.id.tag_onclick_color, aItem.getOnClickColor());
		}
		if (aItem.click_hilite != null) {
			contentView.setTag(R.id.tag_hilite, aItem.click_hilite);
		}

		if (aItem.hideWhenSwiping()) {
			contentView.setTag(R.id.tag_hide_when_swiping, 1);
		}

		// A view holds a single click listener, so for an item with a selected state this replaces
		// the listener set a few steps earlier on the same view.
		contentView = addOnSelectListener(contentView, aItem);

		return contentView;
	}

	/**
	 * Mirrors a value into every text control bound to the variable and stores it on the item. A
	 * text view collapsed to height 0 is switched to wrap content so the new text shows.
	 */
	private void updateViewByVariable(String varName, String newText) {
		if (getView() != null && !TextUtils.isEmpty(varName)) {
			for(ArticleViewItem viewItem : controls.keySet()) {
				if (viewItem.getVariable().equals(varName)) {
					if (viewItem.getDataViewInUi() instanceof AETextView) {
						TextView tv = (TextView)viewItem.getDataViewInUi();
						tv.setText(newText);
						viewItem.setValue(newText);
						if (tv.getHeight() == 0) {
							tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							tv.requestLayout();
						}
					}
				}
			}
		}
	}

	/**
	 * Adds listener for onclick actions on given view
	 */
	public void setOnClickListener(View v, final ArticleViewItem item, boolean isPlaceholderView) {

		// On a swipe-reveal layout the listener goes on its main view.
		if (v instanceof SwipeRevealLayout) {
			v = ((SwipeRevealLayout)v).getMainView();
		}
		// A view becomes clickable if it has onclick commands, tap-to-open, or selected content.
		if (item.getOnclick() != null || item.getTapToOpen() || item.selected_content != null) {
			v.setClickable(true);
			v.setFocusable(true);

			if (item.getOnclick() != null) {
				// Commands are registered in onClickActions only when the view is not tap-to-open
				// and not a placeholder view. Open-action commands marked sync-open with cache
				// allowed have their responses prefetched into RefreshActionCache.
				if (!item.getTapToOpen() && !isPlaceholderView) {
					// We do not do onclick actions here if we do tap image to open
					for(MainMenuItem item1 : item.getOnclick()) {
						onClickActions.put(item1, v);
					}

					for(MainMenuItem item2 : item.getOnclick()) {

						if (item2.getAction().equals("open-action") && item2.getIsSyncOpen() &&
								item2.disableCache() == false) {
							RefreshActionCache.getInstance().requestCacheFromParams(
									RefreshActionFlags.createParamsForSyncOpenRefresh(item2, this));
						}
					}
				}
			}


			// The listener holds the fragment weakly, so a view that outlives the fragment does
			// not keep it alive; handleOnClickEvent ignores a collected fragment.
			final WeakReference<FragmentArticleView> wFragment=new WeakReference<FragmentArticleView>(this);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleOnClickEvent(wFragment.get(), v, item);
				}
			});
		}
	}

	/**
	 * Tap-to-open shows the image full screen. In the side menu, checkbox and toggle commands run
	 * on the side menu fragment, which stays open; other commands run on the current main fragment
	 * and close the menu. Elsewhere commands run only if the view is enabled, and fadeAndDisable
	 * disables views while a refresh runs.
	 */
	public static void handleOnClickEvent(FragmentArticleView fragmentArticleView,View v, final ArticleViewItem item) {
		Logger.i("aetrace", "onclick for view:" + v.getClass() + "(" + v.toString() + ")");
		if (fragmentArticleView != null) {
			if (item.getTapToOpen()) {
				ImageView iv = AEImageViewHelper.getImageView(item);
				if (iv != null) {
					fragmentArticleView.showFullScreenView(item, iv);
				}
			} else {
				if (fragmentArticleView.isSideMenu) {
					FragmentMain currentFragment = ActivityMain.getCurrentFragmentMain();
					if (currentFragment != null) {
						if(item.getType() == ArticleViewItem.Type.field_checkbox || item
								.getType() == ArticleViewItem.Type.toggle) {
							fragmentArticleView.openMenuItems(item.getOnclick(), v);

							if (item.hasListBranchesOnChange()) {
								ActivityMain.getInstance().doListBranchesOnMenuClose = true;
							}
						} else {
							currentFragment.openMenuItems(item.getOnclick(), v);
							ActivityMain.getInstance().closeSideMenu();
						}
					}
				} else {
					if (v.isEnabled()) {
						fragmentArticleView.openMenuItems(item.getOnclick(), v);
					} else {
						Logger.e("ae.ui", "view is disabled");
					}
				}

				if (v instanceof AEImageView) {
					((AEImageView)v).changeSelectedState(item);
				}
			}
		}
	}

	/**
	 * Adds listener for on select actions on given view
	 */
	private View addOnSelectListener(View contentView, final ArticleViewItem item) {
		// The item is stored as the view's tag; itemSelected reads it back from there.
		if (item.getSelectedState() != null) {
			contentView.setClickable(true);
			contentView.setTag(item);

			contentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					itemSelected(v);
				}
			});
		}

		return contentView;
	}

	/**
	 * Called when user clicks on certain panel
	 */
	private void itemSelected(View v) {
		// Toggles the panel, or just activates it when unselecting is not allowed. Every other
		// panel with the same variable, or listing it among its other variables, is deactivated.
		// Panels in this item's own other-variables list copy its new state. Each changed panel is
		// rebuilt. For example, tapping B in panels A and B that share "plan" makes B active and A
		// inactive.
		boolean newSelectionValue = true;

		ArticleViewItem item = (ArticleViewItem) v.getTag();

		if (item.getSelectedState().isAllowedUnselect()) {
			item.getSelectedState().setActive(!item.getSelectedState().isActive());
		} else {
			item.getSelectedState().setActive(true);
		}

		for (ArticleViewItem selectedItem : controls.keySet()) {
			if (selectedItem.getSelectedState() != null) {
				if (selectedItem.getVariable().equals(item.getVariable()) || selectedItem.otherVariablesContains(item.getVariable())) {
					// only one can be active for one variable (actions should not be shared between panels)
					if (item != selectedItem) {
						selectedItem.getSelectedState().setActive(false);

						updateViewForViewItem(selectedItem);
					}
				}
			}
		}

		if (item.hasOtherVariables()) {
			newSelectionValue = item.getSelectedState().isActive();

			for(ArticleViewItem selectedItem : controls.keySet()) {
				if (selectedItem.getSelectedState() != null) {
					if (item.otherVariablesContains(selectedItem.getVariable())) {
						if (item != selectedItem) {
							selectedItem.getSelectedState().setActive(newSelectionValue);

							updateViewForViewItem(selectedItem);
						}
					}
				}
			}
		}

		updateViewForViewItem(item);
	}

	/**
	 * A FrameWrapper parent from an overlay is skipped, so a wrapped view inside a row is still
	 * treated as being in a row and is not given wrapper params.
	 */
	private void updateViewForViewItem(ArticleViewItem viewItem) {
		Logger.d("aetrace", "viewItem:" + viewItem.getType());
		final View view = viewItem.getViewInUi();
		ViewParent parent = view.getParent();
		if (parent instanceof FrameWrapper) {
			parent = parent.getParent();
		}
		boolean isInRow = (parent instanceof AERowView);

		View newView = createViewForArticleItem(viewItem, isInRow);

		replaceView(view, newView, null);
	}

	@SuppressLint("NewApi")
	private void replaceView(View oldViewToReplace, View newView, ArticleTransition transition) {
		boolean keepId = true;
		final ViewGroup parent = (ViewGroup) oldViewToReplace.getParent();
		boolean alwaysUpdateIds = transition != null && transition != ArticleTransition.none && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (alwaysUpdateIds) {
			keepId = false;
		}
		// TransitionManager creates an animations for all views of parent layout
		if (alwaysUpdateIds) {
			AutoTransition autoTransition = new AutoTransition();
			TransitionManager.beginDelayedTransition(parent, autoTransition);
		}

		int index = parent.indexOfChild(oldViewToReplace);
		newView.setLayoutParams((oldViewToReplace.getLayoutParams()));
		if (keepId) {
			newView.setId(oldViewToReplace.getId());
		} else {
			if (parent instanceof AERowView) {
				((AERowView) parent).replaceIdOfViews(oldViewToReplace, newView);
			}
		}
		parent.removeView(oldViewToReplace);
		parent.addView(newView, index);
	}

	/**
	 * Linear scan of controls by item id; null for a null id or when nothing matches.
	 */
	private ArticleViewItem getViewItemForViewId(String id) {
		if (id != null) {
			for (ArticleViewItem viewItem : controls.keySet()) {
				if (id.equals(viewItem.getId())) {
					return viewItem;
				}
			}
		}

		return null;
	}

	/**
	 * Matches the outer view in the UI, so passing a wrapped inner view finds nothing.
	 */
	private ArticleViewItem getViewItemForView(View view) {
		for (ArticleViewItem viewItem : controls.keySet()) {
			if (viewItem.getViewInUi() == view) {
				return viewItem;
			}
		}

		return null;
	}

	/**
	 * The type check applies to the item's data view. That lets the picker tell image targets from
	 * gallery targets that share one variable.
	 */
	private ArticleViewItem getViewItemForVariable(String variable, Class cl) {
		for (ArticleViewItem viewItem : controls.keySet()) {
			if (viewItem.getVariable().equals(variable) && (cl.isInstance(viewItem.getDataViewInUi()))) {
				return viewItem;
			}
		}

		return null;
	}

	private void logAllControls() {
		String s = "controls(" + controls.size() + "):";

		for (ArticleViewItem viewItem : controls.keySet()) {
			s += "type:" + viewItem.getType() + ",";
		}

		Log.d("ae.ui", s);

	}

	/**
	 * pass every "touch" of this view to the gesture detector
	 */
	private void setOnDoubleTouchListener(View view) {
		// Null views are skipped. Every touch goes to the shared gesture detector, which also
		// decides whether the touch is consumed.
		if (view != null) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return gesture.onTouchEvent(event);
				}
			});
		}
	}

	/**
	 * applies size and margins from the style, wrapping the view for percentage widths if allowed
	 */
	private View setCommonParams(View contentView, StyleItem style, boolean canAddWrapper) {
		// A pixel width wins over a percentage. A percentage between 1 and 99 wraps the view in a
		// horizontal layout with weight sum 100 when wrapping is allowed. For example 50 gives the
		// child width 0 with weight 50, so it takes half of the wrapper's full width. A view
		// without params gets MATCH_PARENT by WRAP_CONTENT.
		if (style == null || contentView == null) {
			return contentView;
		}

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();

		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		if (style.getHeightInPixels() > 0) {
			params.height = style.getHeightInPixels();
		}

		if (style.getWidthInPixels() > 0) {
			params.width = style.getWidthInPixels();
		} else if (style.getWidthInPercentage() > 0 && style.getWidthInPercentage() < 100 && canAddWrapper){
			//custom width per column
			LinearLayout llWrapper = new LinearLayout(getActivity());
			llWrapper.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams llWrapperParams = new LinearLayout.LayoutParams(0, params.height);
			llWrapperParams.weight = style.getWidthInPercentage();
			llWrapper.addView(contentView, llWrapperParams);
			llWrapper.setWeightSum(100);
			contentView = llWrapper;
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, params.height);
		}

		if (style.getMargin().length() > 0) {
			StyleHelper.setMarginsFromString(params, style.getMargin());
		}

		contentView.setLayoutParams(params);

		return contentView;
	}

	public LinkedHashMap<String, String> getListMap(String list) {
		LinkedHashMap<String, String> retMap = new LinkedHashMap<>();

		// Splits on ";" and pairs the pieces in order as key, value. For example "a;1;b;2" gives
		// {a=1, b=2}. With an odd count the last piece is skipped, so "a;1;b" gives {a=1}.
		String[] data = list.split(";");

		for (int i = 0; i < data.length - 1; i += 2) {
			String variable = data[i];
			String value = data[i + 1];

			retMap.put(variable, value);

			Logger.i("aetrace", "list key: " + variable + " value: " + value);
		}

		return retMap;
	}

	/**
	 * Lets the user choose between gallery and camera. Each button starts its picker for the
	 * variable and then closes the dialog.
	 */
	private void showPictureDialog(final String variable) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_picture);
		dialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT
		);

		Button btnGallery = (Button) dialog.findViewById(R.id.btn_gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startPhotoPicker(variable);
				dialog.dismiss();
			}
		});

		Button btnCamera = (Button) dialog.findViewById(R.id.btn_camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startCameraPicker(variable);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void startPhotoPicker(String variable) {
		Logger.i("aetrace", "start photo picker");

		// The variable is remembered before launch so that the result can find its target
		// component.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		variableForUploadImage = variable;
		startActivityForResult(photoPickerIntent, UPLOAD_IMAGE_REQUEST);
	}

	private void startCameraPicker(String variable) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Only launches when some activity handles image capture. The camera writes into a new
		// file shared through a FileProvider URI, and the variable is remembered only if the
		// launch happens.
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

			Uri uriForFile = FileProvider.getUriForFile(getActivity(), "com.eldarix.proficienttrader.provider",
					GlobalHelper.createImageFile(getActivity()));
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);

			variableForUploadImage = variable;

			startActivityForResult(takePictureIntent, UPLOAD_IMAGE_REQUEST);
		} else {
			Logger.e("ae.ui", "unable to find ACTION_IMAGE_CAPTURE intent");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// A chosen place shows its name in the field, while the full place JSON is kept under the
		// same variable in the extras. Because extras are added last, the JSON is what gets sent.
		// A sync-close command then refreshes using the remembered sender, if it is still alive.
		if (requestCode == GOOGLE_PLACES_REQUEST) {

			if (resultCode == Activity.RESULT_OK) {
				Place place = PlaceAutocomplete.getPlace(this.getActivity(), imageReturnedIntent);

				if (place != null && !TextUtils.isEmpty(variableForGooglePlace)) {
					HashMap<String, String> valueMap = new HashMap<>();
					valueMap.put(variableForGooglePlace, place.getName().toString());
					setVariables(valueMap, true);

					String valueToSend = JsonParseHelper.getJsonFromPlace(place);

					if (extraVariablesToSend == null) {
						extraVariablesToSend = new HashMap<>();
					}
					extraVariablesToSend.put(variableForGooglePlace, valueToSend);

					if (placesCommand != null && placesCommand.getIsSyncClose()) {
						View sender = null;

						if (placesCommandView != null) {
							sender = placesCommandView.get();
						}
						refreshAction(placesCommand.createRefreshActionFlags(), sender);
					}
				}
			} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
				com.google.android.gms.common.api.Status status = PlaceAutocomplete.getStatus(this.getActivity(), imageReturnedIntent);

				Log.e("ae.ui", "Error in google places: " + status.getStatusMessage());
			}
		}

		// Image results go through the crop decision first. A finished crop comes back with
		// uCrop's request code, and its output is processed directly.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == UPLOAD_IMAGE_REQUEST) {
				handleUploadImageRequest(imageReturnedIntent);
			} else if (requestCode == UCrop.REQUEST_CROP) {
				handleUploadImageRequestHelper(UCrop.getOutput(imageReturnedIntent));
			}
		}
	}

	private void handleUploadImageRequest(Intent imageReturnedIntent) {
		Logger.i("ae.ui", "handleUploadImageRequest");

		if (imageReturnedIntent != null) {
			Logger.i("ae.ui", "imageIntent first: " + imageReturnedIntent.getData());
		}

		final String varName = variableForUploadImage;
		Logger.i("ae.ui", "AVIEW got result from picker, varName: " + varName);

		// The target component is checked before anything else, so an unknown variable stops the
		// flow before any crop screen opens.
		ArticleViewItem viewItem = getViewItemForVariable(varName, AEImageView.class);
		if (viewItem == null) {
			viewItem = getViewItemForVariable(varName, RecyclerView.class);
			if (viewItem == null) {
				ErrorsHandler.showError("Image component not found",
						"Image component with variable (" + varName + ") not found", false);
				return;
			}
		}
		Uri selectedImage = null;
		try {
			// The gallery returns a URI in the intent. The camera returns none, so the file it
			// wrote is published to the media store and the returned URI is used, or the file URI
			// if publishing gives nothing.
			if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
				selectedImage = imageReturnedIntent.getData();

			} else if (GlobalHelper.filePathForCameraActivityResult() != null) {
				File f = new File(GlobalHelper.filePathForCameraActivityResult());
				File direct = new File("/sdcard/Pictures");

				direct.mkdirs();

				String path = MediaStore.Images.Media.insertImage(getActivity()
						.getApplicationContext()
						.getContentResolver(), f.getAbsolutePath(), null, null);
				if (path != null) {
					selectedImage = Uri.parse(path);
				} else
					selectedImage = Uri.fromFile(f);

			}
		}catch (Exception ex) {
			Logger.e("ae.ui", "unable to get image uri", ex);
			return;
		}

		boolean cropToCircle = false;
		StyleItem finalStyle = viewItem.getFinalStyle();
		if(finalStyle != null) {
			// Circle crop goes through the crop screen unless the style skips that dialog. The
			// crop is square, 1:1, at most 1200 px per side, and its result comes back through
			// onActivityResult.
			if (finalStyle.hasCropToCircle() && !finalStyle.skipClipDialog()) {
				cropToCircle = true;
			} else {
				cropToCircle = false;
			}
		}

		if (cropToCircle) {
			UCrop.Options options = new UCrop.Options();
			options.setCircleDimmedLayer(true);
			options.setShowCropGrid(false);
			options.setShowCropFrame(false);

			UCrop.of(selectedImage,
					Uri.fromFile(new File(GlobalHelper.filePathForCropActivityResult())))
					.withAspectRatio(1, 1)
					.withMaxResultSize(1200, 1200)
					.withOptions(options)
					.start(getActivity());
		} else {
			handleUploadImageRequestHelper(selectedImage);
		}
	}

	private void handleUploadImageRequestHelper(Uri uri) {
		// The variable is read and cleared before anything can fail, so a later result cannot
		// reuse it.
		String varName = variableForUploadImage;
		variableForUploadImage = null;
		File f = new File(uri.getPath());

		Bitmap bitmap;
		InputStream inputStream = null;
		try {
			inputStream = getActivity().getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (FileNotFoundException ex) {
			Logger.e("ae.ui", "Unable to decode file", ex);
			return;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		bitmap = GlobalHelper.getRotatedBitmap(bitmap, f);

		// Images are scaled down to 1200 px unless the upload command sets its own max dimensions.
		int maxDimensions = 1200;

		MainMenuItem mainMenuItem = actions.get(varName);

		if (mainMenuItem != null && !mainMenuItem.getMaxDimensions().isEmpty()) {
			maxDimensions = GlobalHelper.toInt(mainMenuItem.getMaxDimensions());
		}

		bitmap = GlobalHelper.getResizedBitmap(bitmap, maxDimensions);

		uri = GlobalHelper.createFileForImage(bitmap);

		Logger.i("ae.ui", "AVIEW selected image: " + uri);

		ArticleViewItem viewItem = getViewItemForVariable(varName, AEImageView.class);
		if (viewItem == null) {
			viewItem = getViewItemForVariable(varName, RecyclerView.class);
			if (viewItem == null) {
				ErrorsHandler.showError("Image component not found",
						"Image component with variable (" + varName + ") not found", false);
				return;
			}
		}
		// A circle-crop style is also applied to the bitmap shown here, whether or not the crop
		// screen ran.
		StyleItem finalStyle = viewItem.getFinalStyle();
		if(finalStyle != null) {
			if (finalStyle.hasCropToCircle()){
				bitmap = GlobalHelper.getCircleImageFromImage(bitmap);
			}
		}
		View view = viewItem.getDataViewInUi();

		if (view instanceof  RecyclerView) {
			final RecyclerView recyclerView = (RecyclerView) view;
			final GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
			long millis = new Date().getTime();

			// Each gallery image gets a name made of the variable and the current time in seconds.
			// For example "photos" at 1234567 ms becomes "photos_1234".
			final String newVarName = varName + "_" + String.valueOf(millis / 1000);

			ImagesUploadManager.getInstance().addImage(newVarName, bitmap);

			recyclerView.scrollToPosition(adapter.getItemCount() - 1);
			uploadManager.uploadFile(newVarName,uri,false, null);
			// The image is added to the adapter 300 ms after the upload starts, then the list
			// scrolls to the new last item.
			recyclerView.postDelayed(new Runnable(){
				public void run(){
					adapter.addImageWithName(newVarName);
					adapter.notifyItemInserted(adapter.getItemCount() - 1);
					recyclerView.scrollToPosition(adapter.getItemCount() - 1);
				}
			},300);
		} else {

			// A single image uploads using the options stored for its variable, or async with no
			// resizing if none were stored, and is shown at once.
			boolean syncUpload=false;
			String serverside_resizing=null;
			if (actions.get(varName)!=null) {
				syncUpload = actions.get(varName).getIsSyncUpload();
				serverside_resizing = actions.get(varName).serverside_resizing;
			}

			uploadManager.uploadFile(varName, uri, syncUpload, serverside_resizing);

			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else if (view == null) {
				Logger.e("ae.ui", "cannot find image with variable:" + varName);
			}
		}
		// Deletes the file at the path of the incoming URI.
		f.delete();
	}

	@Override
	public void refreshActionStarted(RefreshActionFlags actionFlags) {
		isRefreshActionExecuting = true;
	}
	@Override
	public void refreshActionCompleted(ActionResponse actionResponse, @NonNull final RefreshActionFlags actionFlags) {
		Logger.i("aetrace", "AVIEW got saved action: " + actionResponse);

		isRefreshActionExecuting = false;

		if (actionResponse == null) {
			actionResponse = new ActionResponse();
		}

		int tabId = getTabId();
		boolean jsonSame = false;
		// The old tab JSON must be taken before mLoadedAction is replaced. With checkJson and an
		// identical new tab, the rebuild is skipped, but commands and onload still run.
		boolean doJsonComparison = actionFlags.checkJson;
		if (actionResponse.action == null) {
			doJsonComparison = false;
		}

		String oldJson = "";
		if (doJsonComparison) {
			ArticleLayoutConfig oldConfig = mLoadedAction.getActionConfig().getArticleTab(tabId);
			oldJson = JsonParseHelper.getGson().toJson(oldConfig);
		}

		mIsBlockNavigation = false;
		if (doJsonComparison) {
			ArticleLayoutConfig newConfig = actionResponse.action.getActionConfig().getArticleTab(tabId);
			String newJson = JsonParseHelper.getGson().toJson(newConfig);

			if (newJson.equals(oldJson)) {
				Logger.i("ae.ui", "new json matches the old one, no need to update it");
				jsonSame = true;
			}
		}

		// If the fragment has detached, the reply is dropped after the flags are cleared.
		if (getActivity() == null) {
			return;
		}

		boolean stayOnArticle = actionResponse.action == null;

		if (actionFlags.refreshAnimation) {
			stopRefreshActionAnimation(actionFlags);
		}

		if (!stayOnArticle) {
			mLoadedAction = actionResponse.action;
		}

		if (actionFlags.next_page_id > 0 && infiniteScrollLoader != null) {
			infiniteScrollLoader.setVisibility(View.GONE);
		}

		if (stayOnArticle) {
			// A failed page request resets lastNextPageId so the same page can be requested again.
			if (actionFlags.next_page_id > 0) {
				// In case we receive null as the next page from refreshaction, we clear the state variables
				// so we can eventually get a next page again.
				lastNextPageId = 0;
			}

			// Merged branches may lead to a different action, so loadNextAction runs right after.
			if (actionResponse.branches != null) {
				ServerData.mergeWithLocalBranches(actionResponse.branches);

				loadNextAction();
			}
		} else {
			if (actionFlags.world_ending) {
				// Check if there is an active swipe animation, if there is reschedule this to be called later
				for(ArticleViewItem viewItem : controls.keySet()) {
					// A swipe page still animating delays the update. The same reply is re-applied
					// every 100 ms until all swipe pages are idle.
					if (viewItem.getDataViewInUi() instanceof SwipePageView) {
						SwipePageView swipeView = (SwipePageView)viewItem.getDataViewInUi();
						if (!swipeView.isIdle()) {
							final ActionResponse pendingResponse = actionResponse;
							Logger.i("ae.swipe", "still swiping");
							mView.postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshActionCompleted(pendingResponse, actionFlags);
								}
							}, 100);
							return;
						}
					}
				}
			}

			// Page replies append a page. Other replies first try to swap a matching
			// infinite-scroll page. If a page was swapped, the rest is rebuilt without the body;
			// if not, the whole screen is rebuilt unless the JSON was the same.
			if (actionFlags.next_page_id > 0) {
				updateInfiniteScroll(actionResponse);
			} else {
				boolean updated = updateInfiniteScrollPage(actionResponse.action);
				if (!updated) {
					if (!jsonSame) {
						showArticleList(actionFlags);
					}
				} else {
					actionFlags.skipScroll = true;
					showArticleList(actionFlags);
				}
			}

			// After the views are settled, divs are refreshed, reply commands run, and onload
			// commands run.
			AEDivContainer.updateDivs(this);

			executeCommands(actionResponse.command);
			executeOnLoad();
			mView.requestLayout();
		}
	}

	@Override
	public void startRefreshActionAnimation(final RefreshActionFlags flags) {
		// Show animation/block UI only when no flags are given or a refresh animation is requested
		if (flags ==null || flags.refreshAnimation) {
			// Called from background tasks, so the UI work is posted. blockUI is used only if the
			// flags ask for it, and the sender, or the whole screen when there is none, is dimmed
			// and disabled.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (flags != null) {
						if (flags.blockUI) {
							ActivityMain.getInstance().blockUI(true);
						}
						fadeAndDisable(flags.sender);
					} else {
						fadeAndDisable(null);
					}
				}
			});
		}
	}

	@Override
	public void afterRefreshAction() {
		firstRefreshCompleted = true;
		openNotExecutedMenuItems();
		updateCaches();
		startPolling();
	}

	public void startPolling() {
		// Polling is skipped for actions that complete right after opening.
		if (!mParams.mCompleteAfterOpen) {
			restartPolling();
		}
	}

	public void stopRefreshActionAnimation(final RefreshActionFlags flags) {
		// flags must not be null, because its sender is restored. The UI work is posted so it is
		// safe to call from a task thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				ActivityMain.getInstance().blockUI(false);
				restoreView(flags.sender);
				mSwipeRefreshLayout.setRefreshing(false);
				stopCompleteActionAnimation();
			}
		});
	}

	public void fadeAndDisable(View v) {
		// A null view means the whole screen. Disabled views ignore taps in handleOnClickEvent
		// until restoreView enables them again.
		AERowView.addLoaderOnTopOf(v);
		View viewToFade = v;
		if (viewToFade == null) {
			viewToFade = mView;
		}
		if (viewToFade != null) {
			AEButtonHelper.dimView(viewToFade);
			viewToFade.setEnabled(false);
		}
	}

	public void restoreView(View sender) {
		AERowView.removeLoaderFromView(sender);
		View viewToRestore = sender;
		if (viewToRestore == null) {
			viewToRestore = mView;
		}
		if (viewToRestore != null) {
			AEButtonHelper.removeDim(viewToRestore);
			viewToRestore.setEnabled(true);
		}
	}

	@Override
	public void uploadFileFromMenu(MainMenuItem item, View sender) {
		// The command is remembered by variable so the image result can read its upload options.
		actions.put(item.getVariable(), item);
		showPictureDialog(item.getVariable());
	}

	@Override
	public void openTab(MainMenuItem item, View sender) {
		// With a tab id, the new tab is shown at once from the local config. The same flags object
		// is then changed so that a refresh follows which keeps user data and keypad, updates the
		// action bar, and skips rebuilding if the JSON is unchanged.
		String tabId = item.getTabId();
		RefreshActionFlags actionFlags = item.createRefreshActionFlags();

		if (tabId != null) {
			if (item.isBackButtonEnabled()) {
				// then update previousTabIndex variable
				previousTabIndex = getTabId();
			}

			mParams.mTabId = tabId;

			actionFlags.refreshAnimation = false; // Just show the tab content without any refresh animation
			actionFlags.skipActionBarUpdate = true; // Action Bar not needed at this point because we already have one
			showArticleList(actionFlags);

			actionFlags.keepKeypadOn=true;
			actionFlags.keepUserData=true;
			actionFlags.skipActionBarUpdate=false;
			actionFlags.checkJson=true;
			// Now we want to show the actionBar after aleady having shown a new tab, and avoid the refresh animation
			// we want to actually keep Keypad visible no matter what, if configured
			refreshAction(actionFlags, sender);
		} else {
			refreshAction(actionFlags, sender);
		}
	}

	@Override
	protected void updateContent(ActionItem action) {
		ActionResponse actionResponse = new ActionResponse();
		actionResponse.action = action;

		RefreshActionFlags actionFlags = new RefreshActionFlags();
		actionFlags.keepUserData = true;
		refreshActionCompleted(actionResponse, actionFlags);
	}

	@Override
	public void refreshActionWithLoader(final RefreshActionFlags actionFlags) {
		// Posted so the refresh spinner is set after layout, and the refresh starts together with
		// it.
		mSwipeRefreshLayout.post(new Runnable() {

			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				refreshAction(actionFlags, null);
			}
		});
	}

	public void pullToRefresh() {
		// Pulling on a branch that opens on start lists branches first. refreshAction consumes
		// this flag.
		mDoListBranches = this.mBranchForAction.isOpenOnStart();
		refreshAction(null,null);
	}

	public void refreshActionWithParams(RefreshActionFlags actionFlags){
		setRefreshActionFlags(actionFlags);

		Logger.i("ae.swipestack", "add refresh action to queue(size:" + mRefreshTaskExecutor.getQueue().size() +
				") swipd:" + actionFlags.getSwipeId());

		// Queued on the static single-thread executor, so refreshes from swipe stacks run one
		// after another in order.
		new CompleteActionHelper.RefreshActionTask(null, actionFlags, this, uploadManager).executeOnExecutor(
				mRefreshTaskExecutor);
	}

	@Override
	public void refreshAction(RefreshActionFlags actionFlags, View sender) {
		RefreshActionListener listener = this;

		if (getActivity() == null) {
			listener = null;
		}

		if (actionFlags == null) {
			actionFlags = new RefreshActionFlags();
		}

		setRefreshActionFlags(actionFlags);
		actionFlags.sender = sender;

		if (mDoListBranches) {
			mDoListBranches = false;
			new ListBranchesAndRefreshActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {

			LinkedHashMap<String, String> variables = getVariablesData();

			if (variables.size() > 0 && !actionFlags.forceRefreshAction) {
				Logger.i("aetrace", "AVIEW refreshAction() save called");
				new CompleteActionHelper.SendFilesAndUpdateVariablesTask(sender, actionFlags, listener, variables, uploadManager)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Logger.i("aetrace", "AVIEW refreshAction() refresh called");
				new CompleteActionHelper.RefreshActionTask(sender, actionFlags, listener, uploadManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Maps each swipe page view's item id to its current item id or index, skipping null values.
	 */
	public HashMap<String, String> getContainerIds() {
		HashMap<String, String> ret = new HashMap<>();

		for (ArticleViewItem articleItem : controls.keySet()) {
			View view = articleItem.getDataViewInUi();

			if (view instanceof SwipePageView) {
				String param = articleItem.getId();

				SwipePageView spv = (SwipePageView) view;
				String val = spv.getCurrentItemIdOrInd();

				if (val != null && param != null) {
					ret.put(param, val);
				}
			}
		}

		return ret;
	}

	private void setRefreshActionFlags(RefreshActionFlags actionFlags) {
		// Stamps every request with the loaded play action id and the current tab. Container ids
		// are added only when the flags ask for them.
		actionFlags.playActionId = mLoadedAction.getPlayActionId();
		actionFlags.tabId = mParams.mTabId;
		if (actionFlags.sendIds) {
			actionFlags.container_ids = getContainerIds();
		}
	}

	@Override
	public void completeAction(View sender, boolean forceOpenBranches) {
		Logger.i("aetrace", "AVIEW completeAction() called");

		// Sends files and variables with the current branch, action and tab, then completes the
		// action.
		new CompleteActionHelper.SendFilesAndDataAndCompleteActionTask(
				mBranchForAction, mLoadedAction, mParams.mTabId, this, this.getVariablesData(), uploadManager, sender, forceOpenBranches)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onScrollNearTop() {
		// Mirror of the near-bottom case, used when pages are added on top. Page requests run
		// without an upload manager, so no files are sent with them.
		if (addOnTop && nextPageId != lastNextPageId && nextPageId > 0) {
			RefreshActionFlags actionFlags = new RefreshActionFlags();
			setRefreshActionFlags(actionFlags);
			actionFlags.next_page_id = nextPageId;
			lastNextPageId = nextPageId;

			if (infiniteScrollLoader != null) {
				infiniteScrollLoader.setVisibility(View.VISIBLE);
			}
			new CompleteActionHelper.RefreshActionTask(null, actionFlags, this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onScrollNearBottom() {
		// lastNextPageId stops the same page from being requested twice while scrolling, and it is
		// reset when a page request returns no action. Example: with nextPageId 3, one request for
		// page 3 is sent, and further calls do nothing until the response's page is added and moves
		// nextPageId on.
		if (!addOnTop && nextPageId != lastNextPageId && nextPageId > 0) {
			RefreshActionFlags actionFlags = new RefreshActionFlags();
			setRefreshActionFlags(actionFlags);
			actionFlags.next_page_id = nextPageId;
			lastNextPageId = nextPageId;

			if (infiniteScrollLoader != null) {
				infiniteScrollLoader.setVisibility(View.VISIBLE);
			}
			new CompleteActionHelper.RefreshActionTask(null, actionFlags, this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onScrollChanged(boolean heightMayBeChanged) {
		// Marks scrolling for 100 ms after the latest event, then checks lazy images in view.
		isScrolling=true;
		scrollHandler.removeCallbacks(scrollRunnable);
		scrollHandler.postDelayed(scrollRunnable, 100);

		loadLazyImages();
	}

	@Override
	public boolean openMenuItem(MainMenuItem item, View sender, ArrayList<MainMenuItem> next) {
		boolean itemExecuted = false;

		// Commands starting with "swipe-" are handled here: "swipe-left" passes "left" to
		// swipeCardTo and returns false. All other commands go to the superclass.
		if(item.getAction().indexOf("swipe-") == 0) {
			String s = item.getAction();
			s = s.substring(s.indexOf("-") + 1);
			swipeCardTo(s, sender, item.getContainerId(), item.createRefreshActionFlags());
		} else {
			itemExecuted = super.openMenuItem(item, sender, next);

		}

		return itemExecuted;
	}

	private void enableLayoutTransition(ViewGroup parentView, ArticleTransition transitionStr) {
		// We will enable/disable layout transition only with hide/show view commands
		if (transitionStr == ArticleTransition.none) {
			// Transition none removes any layout transition. Otherwise a 200 ms transition is
			// installed once, and later calls keep it.
			parentView.setLayoutTransition(null);
		} else if (parentView.getLayoutTransition() == null) {
			LayoutTransition transition = new LayoutTransition();
			transition.setDuration(200);
			transition.addTransitionListener(new LayoutTransition.TransitionListener() {
				@Override
				public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

				}

				@Override
				public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
					// When the view marked for bottom viewport finishes appearing, the scroll
					// moves by the amount its bottom lies below the scroll view's bottom. For
					// example bottoms at 1500 and 1300 scroll it by 200.
					if(transitionType == LayoutTransition.APPEARING && viewToShowAfterTransition == view) {
						int[] locations=new int[2];
						view.getLocationInWindow(locations);
						int bottomPos = locations[1] + view.getHeight();
						int[] scrollLoc=new int[2];
						scrollContent.getLocationInWindow(scrollLoc);
						int bottomScrollViewPos = scrollLoc[1] + scrollContent.getHeight();

						if (bottomScrollViewPos < bottomPos) {
							scrollContent.setScrollY(scrollContent.getScrollY() + bottomPos - bottomScrollViewPos);
						}
					}
				}
			});
			parentView.setLayoutTransition(transition);
		}
	}

	public void showOrHideView(MainMenuItem item, boolean show) {
		// Matches control ids exactly, or as a pattern when the id contains "*". Each "*" becomes
		// ".*", so "card*" matches "card1" and "cards", and other characters keep their regex
		// meaning. A pattern that fails to compile leaves regexp null, and exact matching is used
		// instead.
		if (item.view_id != null) {
			boolean found = false;
			Pattern regexp = null;
			if (item.view_id.contains("*")) {
				try {
					String viewSearch = item.view_id.replace("*", ".*");
					regexp = Pattern.compile(viewSearch);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for (final ArticleViewItem viewItem : controls.keySet()) {
				if (!TextUtils.isEmpty(viewItem.getId())) {
					boolean idMatched;
					if (regexp != null) {
						idMatched = regexp.matcher(viewItem.getId()).matches();
					} else {
						idMatched = item.view_id.equals(viewItem.getId());
					}
					if (idMatched) {
						found = true;

						View view = viewItem.getViewInUi();

						if (show) {
							if (view != null && view.getParent() instanceof ViewGroup) {

								// Only a change of visibility triggers the transition. A shown row
								// finishes any lazy initialisation it still has.
								if (view.getVisibility() != View.VISIBLE) {
									Logger.i("ae.ui", "show view " + viewItem.getId());
									ViewGroup parentView = (ViewGroup) view.getParent();

									enableLayoutTransition(parentView, item.getTransition());

									view.setVisibility(View.VISIBLE);
									// Tells AERowView that it has something to do here
									if (view instanceof AERowView) {
										((AERowView) view).finishInitialisation();
									}
								}
								if (item.getViewport().equals("bottom")) {
									// Scroll so that we get this new view into visible area when animation has finished
									viewToShowAfterTransition = view;
								}
							}
						} else {
							// Hide view
							if (view.getVisibility() != View.GONE) {
								Logger.i("ae.ui", "hide view " + viewItem.getId());
								final ViewGroup parentView = (ViewGroup) view.getParent();
								enableLayoutTransition(parentView, item.getTransition());
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			// The error is shown when no control id matched, whether or not anything changed.
			if (!found) {
				ErrorsHandler.showError("Error", "Unable to find view with id:'" + item.view_id + "'", false);
			}
		}
	}

	public void swipeCardTo(String type, View sender, String container_id, RefreshActionFlags flags) {
		// A swipe stack takes precedence. Otherwise the container id must name a swipe page view,
		// whose current item is removed. Failing that, a sender inside a RecyclerView cell has
		// that cell's item removed from the gallery adapter.
		if (mSwipeStack != null) {
			mSwipeCardHolder.swipeCardTo(type, true);
		} else {
			ArticleViewItem foundViewItem = getViewItemForViewId(container_id);

			if (foundViewItem == null) {
				// Try to find recyclerview with container id
				View view = findPreParent(sender, RecyclerView.class);

				if (view != null) {
					RecyclerView recyclerView = (RecyclerView)view.getParent();
					int pos = recyclerView.getChildAdapterPosition(view);
					final GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
					// The removal is announced to the RecyclerView only when the adapter actually
					// removed the item.
					if (adapter.removeItemAt(pos)) {
						adapter.notifyItemRemoved(pos);
					}
				} else {
					ErrorsHandler.showError("Unknown container id", "Container with id: " + container_id + " not found", false);
				}

			} else {
				if (foundViewItem.getDataViewInUi() instanceof SwipePageView) {
					SwipePageView pageView = (SwipePageView) foundViewItem.getDataViewInUi();

					pageView.removeCurrentItemWithAnimation(flags);
				} else {
					Logger.e("aetrace", "container is not SwipePageView");
				}
			}
		}
	}

	/**
	 * Options for building a view: isInRow skips common size params, isInPlaceholder enables
	 * placeholder tagging, and loadImages controls whether images load during creation.
	 */
	public static class CreateItemFlags {
		public boolean isInRow = false;
		public boolean isInPlaceholder = false;
		public boolean loadImages = false;

		public CreateItemFlags() {

		}

		public CreateItemFlags(boolean isInRow, boolean loadImages, boolean isInPlaceholder) {
			this.isInRow = isInRow;
			this.isInPlaceholder = isInPlaceholder;
			this.loadImages = loadImages;
		}
	}

	@Override
	public void timerExpired(TimerControl timerControl) {
		Logger.i("aetrace.timer", "timer expired");
		refreshAction(new RefreshActionFlags(timerControl.getMenuId()), null);
	}

	@Override
	public void afterTextChanged(Editable editable, ArticleViewItem viewItem) {
		// Only one reaction per change: filtering first, then submit on entry, then update on
		// entry for items with a variable.
		if (viewItem.getFilter_on_entry()) {
			filterControls(editable.toString());
		} else if (viewItem.getSubmit_on_entry()) {
			submitVariablesIfChanged(viewItem.getSubmit_menu_id());
		} else if (viewItem.getVariable().length() > 0) {
			if (viewItem.getUpdate_on_entry()) {
				onViewValueChanged(viewItem.getDataViewInUi(), viewItem, viewItem.getVariable(), editable.toString());
			}
		}
	}

	/**
	 * Case-insensitive substring match against each item's filter tag; items without a filter are
	 * left alone. For example, filter "Red Apple" with search "app" stays visible. An empty search
	 * matches every tag.
	 */
	private void filterControls(String searchString) {
		if (searchString != null) {
			searchString = searchString.toLowerCase();
		}

		for (ArticleViewItem viewItem : controls.keySet()) {
			if (!TextUtils.isEmpty(viewItem.filter)) {
				String filterTag = viewItem.filter.toLowerCase();

				if (filterTag.contains(searchString) && viewItem.getViewInUi() != null) {
					viewItem.getViewInUi().setVisibility(View.VISIBLE);
				} else {
					viewItem.getViewInUi().setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * submits variables unless an earlier submission is already waiting in the queue
	 */
	private void submitVariablesIfChanged(String menuId) {
		Logger.d("aetrace.variable", "text change detected");

		// Only waiting tasks are counted, not the running one, so one check can run while one more
		// waits. Text changes inside that window are dropped; the waiting check covers them
		// because it reads the variables when it finishes.
		if (mSubmitVariablesExecutor.getQueue().size() < 1) {
			// The task is queued on the serial executor, so it runs after any check or send that
			// is already waiting.
			new SubmitVariablesIfChangedTask(menuId).executeOnExecutor(mSubmitVariablesExecutor);
		} else {
			Logger.d("aetrace.variable", "skip updatevariables, we have already one on the queue" +
					mSubmitVariablesExecutor.getQueue().size());
		}
	}

	/**
	 * class which submits variables on the server if the current input differs from the recorded one
	 */
	private class SubmitVariablesIfChangedTask extends AsyncTask<Void, Void, Boolean> implements
			RefreshActionListener {
		/**
		 * Copy of the on-loading items taken when a send starts. Later rebuilds replace
		 * onLoadingItems, but this copy does not change.
		 */
		private ArrayList<ArticleViewItem> animatingViews;

		String mMenuId = "";

		SubmitVariablesIfChangedTask(String menuId) {
			this.mMenuId = menuId;
		}

		/**
		 * No background work is done. The check runs in onPostExecute, on the UI thread, once the
		 * executor reaches this task.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			HashMap<String, String> variables = getVariablesData();
			// Compares with the static map of the last values sent, so identical input sends
			// nothing.
			changed = !variables.equals(mVariablesValuesSent);

			if (changed) {
				RefreshActionFlags actionFlags = new RefreshActionFlags(mMenuId);
				setRefreshActionFlags(actionFlags);
				actionFlags.keepKeypadOn=true;

				// Recorded before the send, so checks that run while the send is in flight treat
				// these values as already sent.
				mVariablesValuesSent = getVariablesData();

				Logger.d("aetrace.variable", "variables has changed, app will update server");
				animatingViews = new ArrayList<>(onLoadingItems);

				// The send goes on the same serial executor, so the next queued check waits until
				// it finishes. This task is the listener, so the reply updates only the body.
				new CompleteActionHelper.SendFilesAndUpdateVariablesTask(null, actionFlags, this, getVariablesData(), uploadManager).executeOnExecutor(mSubmitVariablesExecutor);

				lastListener = this;
			} else {
				Logger.d("aetrace.variable", "variables are equal, app will not update server");
			}
		}

		@Override
		public void refreshActionStarted(RefreshActionFlags actionFlags) {
		}

		@Override
		public void refreshActionCompleted(ActionResponse actionResponse, @NonNull RefreshActionFlags actionFlags) {
			// The reply is applied only with an attached fragment and an action. On-loading views
			// are hidden, reply commands run, and then the common setup and body are rebuilt
			// without a JSON comparison.
			if (FragmentArticleView.this.getActivity() != null && actionResponse != null && actionResponse.action != null) {
				for (ArticleViewItem viewItem : animatingViews) {
					View view = viewItem.getViewInUi();
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				mLoadedAction = actionResponse.action;

				int tabId = getTabId();

				executeCommands(actionResponse.command);

				updateActionCommon(actionFlags);
				updateContent(tabId, actionFlags);

				finishUpdateAction(actionFlags);
			}
		}

		@Override
		public void startRefreshActionAnimation(RefreshActionFlags actionFlags) {
			// On-loading items become visible while the send runs.
			for (ArticleViewItem viewItem : animatingViews) {
				View view = viewItem.getViewInUi();
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void afterRefreshAction() {
		}
	}

	@Override
	public void startCompleteActionAnimation(View sender) {

	}

	@Override
	public void showLoading() {
		// The full-page loader is skipped when the body already contains a loader component.
		if (findComponent(ArticleViewItem.Type.loader, mLoadedAction.getActionConfig().getArticleScrollConfig(getTabId())) == null) {
			// Do not show full page animation if we already have one in the layout
			super.showLoading();
		}
	}

	/*
	 * requests cache for all dynamic content in sub-menus.
	 */
	private void updateCaches() {
		// Look for dynamic content with menu_ids
		if (getActivity() != null) {
			// Prefetching waits for the first refresh. It covers each submit-form-content command
			// with dynamic content whose cache is not disabled.
			if (firstRefreshCompleted) {
				for (ArticleViewItem viewItem : controls.keySet()) {
					if (viewItem.getOnclick() != null) {
						for (MainMenuItem item : viewItem.getOnclick()) {
							if (item.getAction().equals("submit-form-content") && item.hasDynamicContent() &&
									item.disableCache() == false) {
								RefreshActionFlags actionFlags = item.createRefreshParamsForDynamicContent(this);
								actionFlags.update_cache = true;
								RefreshActionCache.getInstance().requestCacheFromParams(actionFlags);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * shows an image in fullscreen
	 */
	private void showFullScreenView(final ArticleViewItem item, final ImageView iv) {
		// Loads the item's content image and shows it in the full-screen PhotoView, using the
		// thumbnail's drawable when loading gives no bitmap. It then zooms from the thumbnail over
		// 250 ms. GIF results are ignored.
		final PhotoView pv = (PhotoView) mView.findViewById(R.id.photoViewFullScreen);

		GlobalHelper.getImageFromPath(item.getContent(), false, 0, 0, new GlobalHelper.DownloadResTaskObserver() {

			@Override
			public void onImageAvailable(Bitmap icon, boolean wasDownloaded) {
				Drawable d = null;

				if (icon == null) {
					d = iv.getDrawable();
				} else {
					d = new BitmapDrawable(getResources(), icon);
				}
				pv.setImageDrawable(d);
				pv.setScaleType(iv.getScaleType());
				pv.setBackgroundColor(0x0);

				AnimationHelper.zoomImageFromThumb(mView,iv, pv, 250, item.getTapImage());
			}

			@Override
			public void onImageAvailable(GifDrawable gifDrawable, boolean wasDownloaded) {

			}
		}, null);
	}
	

	/**
	 * sets action to be done when back button is pressed
	 *
	 * @return true if the event is handled
	 */
	public boolean onBackPressed() {
		// Tab history comes first: if a previous tab is stored and differs from the current one,
		// it is opened and cleared. Otherwise a visible full-screen photo is closed. Returning
		// false leaves back handling to the caller.
		boolean eventHandled = false;

		if(mView != null) {
			if (previousTabIndex != null) {
				// case viewing a tab
				if (previousTabIndex != getTabId()) {
					// first click on back button opens previous menu
					final MainMenuItem backMenuItem = new MainMenuItem();
					// The tab id is passed through action_config, which openTab reads back through
					// getTabId.
					backMenuItem.setAction("open-tab");
					backMenuItem.setAction_config(previousTabIndex.toString());
					openTab(backMenuItem, null);
					previousTabIndex = null;
					eventHandled = true;
				}
			} else {
				PhotoView pv = (PhotoView) mView.findViewById(R.id.photoViewFullScreen);

				if (pv != null && pv.getVisibility() == View.VISIBLE) {
					// close full screen image
					AnimationHelper.closePhotoView();
					eventHandled = true;
				}
			}
		}

		return eventHandled;
	}

	@Override
	public void onViewValueChanged(final View v, final ArticleViewItem viewItem, String variable, final String msgPlainValue) {
		// Text controls bound to the same variable are updated first. A calendar selection then
		// runs the item's onselect commands 150 ms later.
		Logger.i("ae.ui","view value changed: " + variable + ":" + msgPlainValue);

		updateViewByVariable(variable, msgPlainValue);

		// Calendar selections run the item's onselect commands
		if(v instanceof  AECalendarView) {
			if(viewItem != null && viewItem.onselect != null) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						openMenuItems(viewItem.onselect, v);
					}
				}, 150);
			}
		}
	}

	@Override
	public void showSelectAddressDialog(MainMenuItem menuItem, View sender) {

		// Without a custom dialog, the standard place autocomplete opens full screen, and the
		// static fields remember what its result should fill. With a custom dialog, any earlier
		// dialog with the same tag is removed first, so only one shows.
		if (!GlobalHelper.getBoolean(menuItem.custom_dialog)) {
			variableForGooglePlace = menuItem.getVariable();
			placesCommand = menuItem;
			placesCommandView = new WeakReference<View>(sender);

			try {
				AutocompleteFilter autocompleteFilter;

				// A country code limits results to that country, sent in upper case.
				if (!TextUtils.isEmpty(menuItem.getCountry())) {
					autocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter(
							Place.TYPE_COUNTRY)
							.setCountry(menuItem.getCountry().toUpperCase())
							.build();
				} else {
					autocompleteFilter = new AutocompleteFilter.Builder().build();
				}

				Intent intent;
				LocationRegion locationRegion = menuItem.getRegion();

				// A region biases results toward a circle built from its latitude, longitude and
				// radius in meters.
				if (locationRegion != null) {
					intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
							.setFilter(autocompleteFilter)
							.setBoundsBias(LocationHelper.toBounds(new LatLng(Double.valueOf(locationRegion.getLat()),
									Double.valueOf(locationRegion.getLon())), Double.valueOf(locationRegion.getMeters())))
							.build(this.getActivity());
				} else {
					intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
							.setFilter(autocompleteFilter)
							.build(this.getActivity());
				}

				startActivityForResult(intent, GOOGLE_PLACES_REQUEST);
			} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			FragmentManager fm = getFragmentManager();

			Fragment prev = fm.findFragmentByTag("SelectAddressDialogFragment");

			if (prev != null) {
				fm.beginTransaction().remove(prev).commit();
			}

			SelectAddressDialogFragment selectAddressDialogFragment = SelectAddressDialogFragment.newInstance(menuItem.component_style,
					menuItem.getVariable());
			selectAddressDialogFragment.setCallback(this);
			selectAddressDialogFragment.show(fm, "SelectAddressDialogFragment");
		}
	}

	/**
	 * Polls the action in the background. The reply's commands run, and the action replaces
	 * mLoadedAction. A matching infinite-scroll page is swapped in place; a main-page poll updates
	 * only the sections the action allows. Each reply with an action also prunes controls and
	 * schedules the next poll.
	 */
	private class PollUpdateTask extends AsyncTask<Void, ActionResponse, ActionResponse> {
		private RefreshActionFlags actionFlags;

		PollUpdateTask(RefreshActionFlags actionParams) {
			this.actionFlags = actionParams;
		}

		@Override
		protected ActionResponse doInBackground(Void... unused) {
			Logger.i("aetrace", "refreshAction with flags:" + actionFlags.playActionId);
			ActionResponse result = null;
			RestClient client = null;

			try {
				// Any error, including a null reply, is logged and leaves result null;
				// onPostExecute then only reschedules.
				client = new RestClient();

				result = client.refreshAction(actionFlags);

				// The checksum is stored under the polled page id, so the next poll of that page
				// sends it.
				if (result.checksum != null) {
					lastChecksum.put(String.valueOf(actionFlags.next_page_id), result.checksum);
				}
			} catch (Exception e) {
				Logger.e("aetrace", "", e);
			}

			return (result);
		}

		@Override
		protected void onPostExecute(ActionResponse action) {
			Logger.i("aetrace", "finished refreshAction with flags!");
			// Cleared first so the next scheduled poll can start.
			isPolling = false;

			// A detached or hidden fragment stops here without rescheduling.
			// onResumeAndViewIsVisible starts polling again.
			if (getActivity() == null || FragmentArticleView.this.getUserVisibleHint() == false) {
				return;
			}

			if (action != null) {
				executeCommands(action.command);
			}

			if (action != null && action.action != null) {
				ActionItem actionItem = action.action;

				mLoadedAction = actionItem;

				if (!updateInfiniteScrollPage(action.action)) {
					// Only main-page polls update sections. A page poll with no matching page
					// changes nothing visible but still runs the pruning step.
					if (actionFlags.next_page_id == 0) {
						int tabId = getTabId();

						updateActionCommon(null);
						if (actionItem.getPollUpdateHeader()) {
							updateHeader(tabId);
						}
						if (actionItem.getPollUpdateScroll()) {
							updateContent(tabId, actionFlags);
						}
						if (actionItem.getPollUpdateFooter()) {
							updateFooter(tabId);
						}
						if (actionItem.getPollUpdateOverlay()) {
							updateOverlay(tabId);
						}
					}
				}
				finishUpdateAction(actionFlags);
				restartPolling();
			} else {
				restartPolling();
			}
		}
	}

	/**
	 * Used by pull-to-refresh to first handle branches and then do the complete action
	 */
	private class ListBranchesAndRefreshActionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Logger.i("aetrace", "refreshing content...");
			try {
				// Branch errors are only printed, so the refresh still runs afterwards.
				ServerData.refreshBranches();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			Logger.i("aetrace", "refresh finished!");

			if (getActivity() != null) {
				// If the refreshed settings require login, the login screen is opened. The action
				// is refreshed and points are updated in either case.
				if (AppData.getLocalSettings().getMustLogin()) {
					LoginActivity.logoutAndShowLoginActivityFrom(getActivity());
				}
				refreshAction(null, null);
				ActivityMain.getInstance().updatePoints();
			}
		}
	}
}
