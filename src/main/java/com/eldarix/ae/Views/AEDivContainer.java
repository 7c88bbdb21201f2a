/*
 * Shows configured popup "divs" above the activity's drawer layout, places their content from
 * edge, centre or last-tap settings, and removes them with animations on request, on a tap outside
 * the content or on a swipe. showDiv builds a container from the current action's div map, may add
 * one shared blur view tagged "ae_blur_view" beneath it, fills it through updateFromItem and adds
 * it to the drawer layout, after which each onMeasure runs calculateLayoutParams to place the
 * content. The static hide methods walk the drawer layout's children from the top down and call
 * removeViewWithAnimation, whose animation end leads to removeFromParent detaching the div and, if
 * flagged, the blur view. Two static flags are shared by every container: hasAnimation makes
 * showDiv retry until a removal animation ends, and removeBlurView decides whether the shared blur
 * view leaves with the closing div.
 */
package com.eldarix.ae.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleTransition;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.DivLayout;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.StyleItem;
import com.crashlytics.android.Crashlytics;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AEDivContainer extends BlurView {
    /**
     * A press held longer than this many milliseconds is treated as a drag by shouldStartDragging,
     * even if the finger barely moved.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    /**
     * Movement beyond this distance from the down point, in touch-event coordinate units, also
     * turns a press into a drag.
     */
    private static final int MAX_CLICK_DISTANCE = 10;
    private static final String TAG = "ae.div";
    /**
     * Holds the left/right/top/bottom/center/middle/width/height strings read by the layout
     * getters; showDiv substitutes a default DivLayout when the menu item has none.
     */
    private DivLayout divLayout;
    private boolean hasTapToClose;
    /**
     * Chooses both the enter and exit animations and the direction in which a swipe may dismiss
     * the div.
     */
    private ArticleTransition transition;
    private boolean hasSwipeToClose;
    /**
     * The div's article view, measured and positioned by calculateLayoutParams and moved directly
     * during a swipe.
     */
    private View contentView;
    /**
     * FrameLayout wrapper around contentView that fills this container; slide transitions animate
     * it instead of the whole container so the background does not slide.
     */
    private ViewGroup contentContainer;

    /**
     * Resting position of contentView from the last layout pass; swipes start from it and snap
     * back to it.
     */
    private float contentX;
    private float contentY;
    /**
     * Static, so shared by all containers: true from the start of a removal animation until its
     * end, and showDiv waits while it is set.
     */
    private static boolean hasAnimation = false;
    /**
     * Static flag read when the blur fade runs and when the div is detached; showDiv clears it
     * during a running removal so a new blurred div keeps the existing blur view.
     */
    private static boolean removeBlurView = true;

    private String divId;
    /**
     * Last tap position taken from the sender's R.id.tag_last_tap tag; used only where a layout
     * value is "tap", and each "tap" branch falls back to pixel conversion when it is null.
     */
    private Point tapPoint;
    /**
     * Weak so an open div does not keep its fragment alive; updateFromItem does nothing once it is
     * cleared.
     */
    private WeakReference<FragmentArticleView> vc;
    /**
     * Down-event position and time, written by setStartDraggingPos and used for the drag
     * thresholds and swipe offsets.
     */
    private float pressedX;
    private float pressedY;
    private long pressStartTime;
    /**
     * Both flags are reset on every ACTION_DOWN in onInterceptTouchEvent; closeOnTouchUp is set
     * only when the down lands outside contentView.
     */
    private boolean isDragging = false;
    private boolean closeOnTouchUp = false;
    private float lastHeight = 0;
    private float lastWidth = 0;


    /**
     * Copy of contentView's layout params from the first layout pass, restored at the start of
     * each later pass so the margins written by the previous pass do not feed into the next
     * measurement.
     */
    private FrameLayout.LayoutParams originalLayoutParams = null;

    /**
     * The divId given here is what hideDivsWithId and updateDivs match against; the XML
     * constructors leave it null.
     */
    public AEDivContainer(Context context, String divId) {
        super(context);
        this.divId = divId;
    }

    public AEDivContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AEDivContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * hides all divs
     */
    public static boolean hideDivs() {
        return hideDivsWithId(null, false);
    }

    /**
     * hides the topmost div
     */
    public static boolean hideTopMostDiv() {
        return hideDivsWithId(null, true);
    }

    /**
     * A null divId matches every container; hideOnly1 applies only then and stops after the first
     * match, which is the topmost div because children are scanned from last to first. With a
     * divId every matching container is removed. Returns whether any removal was started, and
     * returns false after logging when there is no activity or window.
     */
    public static boolean hideDivsWithId(String divId, boolean hideOnly1) {
        boolean removalAction = false;
        boolean all = false;

        if (divId == null) {
            all = true;
        }

        if (ActivityMain.getInstance() == null || ActivityMain.getInstance().getWindow() == null) {
            Crashlytics.log(Log.ERROR, "null activity", "hideDivsWithId has null activity");
            return false;
        }

        ViewGroup vg = (ViewGroup) ActivityMain.getInstance().getWindow().findViewById(R.id.drawer_layout);
        int count = vg.getChildCount();

        // Removal is animated and the view is detached later, so child indices stay valid while
        // this loop runs.
        for (int i = count - 1; i >= 0; i--) {
            View v = vg.getChildAt(i);
            if (v instanceof AEDivContainer) {
                AEDivContainer adc = (AEDivContainer) v;

                if (all) {
                    adc.removeViewWithAnimation();
                    removalAction = true;

                    if (hideOnly1) {
                        return removalAction;
                    }

                } else {
                    if (divId.equals(((AEDivContainer) v).divId)) {
                        adc.removeViewWithAnimation();
                        removalAction = true;
                    }
                }
            }
        }

        // The keyboard is hidden only when at least one div actually started closing.
        if (removalAction) {
            ActivityMain.getInstance().hideSoftKeyboard();
        }

        return removalAction;
    }

    /**
     * Unlike hideDivsWithId, an id with no open div is reported to the user as an error.
     */
    public static void hideDiv(MainMenuItem item) {
        boolean removalAction = hideDivsWithId(item.div_id, false);

        if (!removalAction) {
            ErrorsHandler.showError("Error", "Div with id '" + item.div_id + "' not found", false);
        }
    }

    /**
     * Finds the shared blur view by its tag anywhere under the decor view; returns null when there
     * is no activity or no blur view has been added.
     */
    private static View getBlurView() {
        if (ActivityMain.getInstance() == null) {
            return null;
        }
        return ActivityMain.getInstance().getWindow().getDecorView().findViewWithTag("ae_blur_view");
    }

    /**
     * Navigation bar height as the gap between the real and the usable display height, for example
     * 1920 real minus 1794 usable gives 126; below API 17 or when the heights match it returns 0.
     */
    private static int getSoftButtonsBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics needs api 17
            DisplayMetrics metrics = new DisplayMetrics();
            AppData.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            AppData.getCurrentActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds the content of each open div whose id exists in the fragment's current div map;
     * open divs without an entry, and all divs when the map is null, are left unchanged.
     */
    public static void updateDivs(FragmentArticleView vc) {
        ActionItem action = vc.getAction();
        HashMap<String, ArticleViewItem> divs = action.getActionConfig().getLayoutConfig().divs;

        if (divs != null) {
            ViewGroup vg = (ViewGroup) ActivityMain.getInstance().getWindow().findViewById(R.id.drawer_layout);
            int count = vg.getChildCount();

            for (int i = count - 1; i >= 0; i--) {
                View v = vg.getChildAt(i);

                if (v instanceof AEDivContainer) {
                    String divId = ((AEDivContainer) v).divId;
                    ArticleViewItem item = divs.get(divId);
                    if (item != null) {
                        ((AEDivContainer) v).updateFromItem(item);
                    }
                }
            }
        }
    }

    static public void showDiv(final MainMenuItem menuItem, final View sender, final FragmentArticleView vc) {
        /* wait until the running animation is over */
        if (hasAnimation) {
            // A new blurred div arriving while another closes clears removeBlurView, so the
            // pending fade and detach of the closing div leave the shared blur view in place for
            // this one.
            if (menuItem.hasBackgroundBlur()) {
                removeBlurView = false;
            }

            // Re-enters showDiv with the same arguments every 10 ms on the main thread until
            // hasAnimation is cleared by the running animation's end.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDiv(menuItem, sender, vc);
                }
            }, 10);

            return;
        }

        // The div definition is looked up by menuItem.div_id in the current action's div map; a
        // missing map or entry only shows an error and adds nothing.
        HashMap<String, ArticleViewItem> divs = vc.getAction().getActionConfig().getLayoutConfig().divs;

        if (divs != null) {
            ArticleViewItem item = divs.get(menuItem.div_id);
            if (item != null) {
                ViewGroup vg = (ViewGroup) ActivityMain.getInstance().getWindow().findViewById(R.id.drawer_layout);
                ActivityMain.getInstance().hideSoftKeyboard();

                final AEDivContainer container = new AEDivContainer(ActivityMain.getInstance(), menuItem.div_id);
                container.divLayout = menuItem.layout;

                if (container.divLayout == null) {
                    // if no layout defined, use a default one
                    container.divLayout = new DivLayout();
                    ErrorsHandler.showError("Json error", "Div with id " + menuItem.div_id + " does not have layout propery", false);
                }

                // vc must be set before updateFromItem below, because updateFromItem reads the
                // fragment through this reference.
                container.vc = new WeakReference<>(vc);
                container.transition = menuItem.getTransition();
                container.hasTapToClose = menuItem.hasTapToClose();
                container.hasSwipeToClose = menuItem.hasSwipeToClose();

                if (sender != null) {
                    // The tap point is taken only when the sender's tag holds a Point; otherwise
                    // "tap" layout values fall back to pixel conversion.
                    if (sender.getTag(R.id.tag_last_tap) instanceof Point) {
                        container.tapPoint = (Point) sender.getTag(R.id.tag_last_tap);
                    }
                }

                if (menuItem.hasBackgroundBlur()) {
                    // blurred background behind the div
                    final float radius = 7.5f;
                    View decorView = ActivityMain.getInstance().getWindow().getDecorView();
                    ViewGroup rootView;
                    Drawable windowBackground;
                    BlurView blurView;

                    // At most one blur view is created; when one is already present it is reused
                    // and no second one is added.
                    if (getBlurView() == null) {
                        rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
                        windowBackground = decorView.getBackground();
                        blurView = new BlurView(container.getContext());

                        // The blur is configured only on API 17 and above; on older versions a
                        // plain BlurView is still added and tagged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            blurView.setupWith(rootView)
                                    .windowBackground(windowBackground)
                                    .blurAlgorithm(new RenderScriptBlur(ActivityMain.getInstance()))
                                    .blurRadius(radius)
                                    .setHasFixedTransformationMatrix(true)
                                    .setBlurAutoUpdate(false);

                        }


                        // The tag is how getBlurView, removeViewWithAnimation and removeFromParent
                        // find this view later.
                        blurView.setTag("ae_blur_view");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            TransitionManager.beginDelayedTransition(vg);
                        }

                        // Added before the container, so the blur sits beneath the div in drawing
                        // order.
                        vg.addView(blurView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }

                // first update the item with the curernt data
                container.updateFromItem(item);

                // .. and then add
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // updateFromItem has already run, so contentContainer exists when the enter
                // animation below starts on it.
                vg.addView(container, params);

                Animation a1 = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.fade_in);

                // apply the transition
                if (menuItem.getTransition() == ArticleTransition.from_bottom) {
                    // Slide-in transitions animate only the content wrapper; every other
                    // transition fades in the whole container, background included.
                    Animation a = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.from_bottom);
                    container.contentContainer.startAnimation(a);
                } else if (menuItem.getTransition() == ArticleTransition.from_top) {
                    Animation a = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.from_top);
                    container.contentContainer.startAnimation(a);
                } else {
                    container.startAnimation(a1);
                }
            } else {
                ErrorsHandler.showError("show-div error", "Div with id '"
                        + menuItem.div_id + " 'is not defined in the current action." +
                        " 'divs':" + divs.toString(), false);
            }
        } else {
            ErrorsHandler.showError("show-div error", "No divs found in the current action", false);
        }
    }

    private void updateFromItem(ArticleViewItem item) {
        // first make sure there's no views added another way
        for (int i = 0; i < getChildCount(); i++) {
            removeView(getChildAt(i));
        }

        // When the fragment has been collected or is not attached to an activity nothing is added
        // and contentView and contentContainer keep their earlier values.
        FragmentArticleView vc = this.vc.get();

        if (vc != null && vc.getActivity() != null) {
            View v;

            if (item.getViewInUi() == null) {
                // create the popup from scratch
                v = vc.createViewForArticleItem(item, false);
            } else {
                // reuse existing view
                v = item.getViewInUi();
                // A view can have only one parent, so a reused view is detached from its previous
                // parent first; its top is reset so an old offset does not carry over.
                if (v.getParent() != null) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                // reset the top offset
                v.setTop(0);
            }

            // the div in the popup container
            contentView = v;

            // Starts as WRAP_CONTENT; the style's pixel width or height replaces a dimension only
            // when it is positive.
            FrameLayout.LayoutParams listP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            StyleItem style = item.getFinalStyle();
            if (style != null) {
                if (style.getWidthInPixels() > 0) {
                    listP.width = style.getWidthInPixels();
                }
                if (style.getHeightInPixels() > 0) {
                    listP.height = style.getHeightInPixels();
                }
            }


            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The wrapper fills the container, and calculateLayoutParams later positions
            // contentView inside it through margins.
            FrameLayout fw = new FrameLayout(getContext());
            fw.addView(v, listP);

            addView(fw, params);
            contentContainer = fw;

            setFocusable(true);

            setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Returns -1 when no left value is set. For "tap", the tap x is pulled back so the content
     * still fits: measured width 1080, content 400, tap x 900 gives 680. Any other value is
     * converted with GlobalHelper.toPixels.
     */
    private int getLayoutLeft(int contentWidth) {
        int left = -1;

        if (!TextUtils.isEmpty(divLayout.left)) {
            if ("tap".equals(divLayout.left) && tapPoint != null) {
                if (tapPoint.x > getMeasuredWidth() - contentWidth) {
                    left = getMeasuredWidth() - contentWidth;
                } else {
                    left = tapPoint.x;
                }
            } else {
                left = GlobalHelper.toPixels(divLayout.left);
            }
        }

        return left;
    }

    /**
     * Returns an absolute right-edge coordinate, not a margin: measured width minus the converted
     * value, so "16" on 1080 gives 1080 minus 16 dp in pixels. For "tap", the edge is at least
     * contentWidth so the left edge cannot go negative: tap x 150 with content 400 gives 400.
     */
    private int getLayoutRight(int contentWidth) {
        int right = -1;

        if (!TextUtils.isEmpty(divLayout.right)) {
            if ("tap".equals(divLayout.right) && tapPoint != null) {
                if (tapPoint.x < contentWidth) {
                    right = contentWidth;
                } else {
                    right = tapPoint.x;
                }
            } else {
                right = getMeasuredWidth() - GlobalHelper.toPixels(divLayout.right);
            }
        }

        return right;
    }

    /**
     * Returns -1 when no top value is set; a non-tap value is offset by the top padding, and "tap"
     * is clamped so the content fits above the bottom edge.
     */
    private int getLayoutTop(int contentHeight) {
        int top = -1;

        if (!TextUtils.isEmpty(divLayout.top)) {
            if ("tap".equals(divLayout.top) && tapPoint != null) {
                if (tapPoint.y > getMeasuredHeight() - contentHeight) {
                    top = getMeasuredHeight() - contentHeight;
                } else {
                    top = tapPoint.y;
                }
            } else {
                top = getPaddingTop() + GlobalHelper.toPixels(divLayout.top);
            }
        }

        return top;
    }

    /**
     * Returns an absolute bottom coordinate, measured height minus the value minus bottom padding;
     * "tap" is at least contentHeight so the top stays at or below 0.
     */
    private int getLayoutBottom(int contentHeight) {
        int bottom = -1;

        if (!TextUtils.isEmpty(divLayout.bottom)) {
            if ("tap".equals(divLayout.bottom) && tapPoint != null) {
                if (tapPoint.y < contentHeight) {
                    bottom = contentHeight;
                } else {
                    bottom = tapPoint.y;
                }
            } else {
                bottom = getMeasuredHeight() - GlobalHelper.toPixels(divLayout.bottom) - getPaddingBottom();
            }
        }

        return bottom;
    }

    /**
     * Measures contentView and turns divLayout into its size and position, stored in
     * contentX/contentY and in new layout params whose margins place it. It relies on this view's
     * measured size already being set for the current pass.
     */
    private void calculateLayoutParams() {
        lastHeight = getMeasuredHeight();
        lastWidth = getMeasuredWidth();

        // pl/pt/pr/pb bound the padded area; w and h are its size, and left/top/right/bottom
        // default to that whole area.
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getMeasuredWidth() - getPaddingRight();
        int pb = getMeasuredHeight() - getPaddingBottom();

        int w = pr - pl;
        int h = pb - pt;

        int screenWidth = getMeasuredWidth();
        int screenHeight = getMeasuredHeight();

        int left = pl;
        int top = pt;
        int right = pl + w;
        int bottom = pt + h;

        // first reset the content layout params
        final View v = contentView;

        // Later passes restore a fresh copy of the original params; the first pass instead saves a
        // copy of the params updateFromItem set.
        if (originalLayoutParams != null) {
            v.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) originalLayoutParams));
        } else {
            originalLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) v.getLayoutParams());
        }

        int widthSpec;
        int heightSpec;
        boolean widthFixed = false;
        int contentWidth = w;
        int contentHeight = h;

        // first place the thing
        if (divLayout != null && !TextUtils.isEmpty(divLayout.left) && !TextUtils.isEmpty(divLayout.right)) {
            // there are fixed left and right attributes
            left = getLayoutLeft(w);
            // With both left and right set, the width is fixed before measuring: on 1080 px with
            // "0" on both sides, left 0 and right 1080 give an exact width of 1080.
            right = getLayoutRight(w);
            contentWidth = right - left;
            widthFixed = true;
        }

        // explicitly defined width
        if (v.getLayoutParams().width > 0) {
            // An explicit positive width from the item's style also fixes the width and takes
            // precedence over the left/right span.
            widthFixed = true;
            contentWidth = v.getLayoutParams().width;
        }


        // A fixed width is measured EXACTLY and written back to the params; otherwise the content
        // may shrink up to the available width.
        if (widthFixed) {
            // we can allow the use of real width
            widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            contentView.getLayoutParams().width = contentWidth;
        } else {
            // width is allowed to shrink
            widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
        }


        // Height is EXACTLY only for an explicit positive style height; otherwise it may grow up
        // to the padded height.
        if (v.getLayoutParams().height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(v.getLayoutParams().height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);
        }

        // This measurement supplies vw and vh for placement; super.onMeasure measures the child
        // again afterwards with the params set at the end.
        v.measure(widthSpec, heightSpec);

        int vw = v.getMeasuredWidth();
        int vh = v.getMeasuredHeight();

        if (divLayout == null) {
            contentX = left;
            contentY = top;
        } else {

            // A layout width or height overrides the measured size for placement only; the new
            // params below use the resulting edge span.
            if (!TextUtils.isEmpty(divLayout.width)) {
                vw = GlobalHelper.toPixels(divLayout.width);
            }

            // first x axis, see if we have a defined center
            if (!TextUtils.isEmpty(divLayout.center)) {
                // For "tap", the content is centred on the tap x plus left padding and kept inside
                // the screen: width 1080, vw 400, tap 1000 gives 800, clamped to 680. Any other
                // value is an offset from screen centre, so "0" gives 540 minus 200, which is 340.
                if ("tap".equals(divLayout.center) && tapPoint != null) {
                    left = Math.max(0, tapPoint.x + pl - vw / 2);
                    if (left > screenWidth - vw) {
                        left = screenWidth - vw;
                    }
                } else {
                    int ot = GlobalHelper.toPixels(divLayout.center);
                    left = screenWidth / 2 + pl - vw / 2 + ot;
                }
                right = left + vw;
            } else {
                // With no centre, the set edges decide position; if neither left nor right is set,
                // the padded-area defaults stay.
                if (!TextUtils.isEmpty(divLayout.left) && !TextUtils.isEmpty(divLayout.right)) {
                    // there are fixed left and right attributes
                    left = getLayoutLeft(vw);
                    right = getLayoutRight(vw);
                } else if (!TextUtils.isEmpty(divLayout.left)) {
                    // only fixed left definition
                    left = getLayoutLeft(vw);
                    right = left + vw;
                } else if (!TextUtils.isEmpty(divLayout.right)) {
                    // only fixed right definition
                    right = getLayoutRight(vw);
                    left = right - vw;
                }
            }

            // now, y axis
            if (!TextUtils.isEmpty(divLayout.height)) {
                vh = GlobalHelper.toPixels(divLayout.height);
            }

            // see if we have a defined middle
            if (!TextUtils.isEmpty(divLayout.middle)) {
                // Same scheme vertically: "tap" centres on the tap y clamped to the screen, other
                // values offset from the middle, then top/bottom edges, else the defaults.
                if ("tap".equals(divLayout.middle) && tapPoint != null) {
                    top = Math.max(0, tapPoint.y - vh / 2);
                    if (top > screenHeight - vh) {
                        top = screenHeight - vh;
                    }
                } else {
                    int ot = GlobalHelper.toPixels(divLayout.middle);
                    top = screenHeight / 2 - vh / 2 + ot;
                }
                bottom = top + vh;
            } else {
                if (!TextUtils.isEmpty(divLayout.top) && !TextUtils.isEmpty(divLayout.bottom)) {
                    // there are fixed top and bottom attributes
                    top = getLayoutTop(vh);
                    bottom = getLayoutBottom(vh);
                } else if (!TextUtils.isEmpty(divLayout.top)) {
                    // only fixed top definition
                    top = getLayoutTop(vh);
                    bottom = top + vh;
                } else if (!TextUtils.isEmpty(divLayout.bottom)) {
                    // only fixed bottom definition
                    bottom = getLayoutBottom(vh);
                    top = bottom - vh;
                }
            }

            // These become the resting position that swipes start from and snap back to.
            contentX = left;
            contentY = top;

            if (originalLayoutParams == null) {
                originalLayoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            }

            // Size comes from the edge span, and the left and top margins place the content inside
            // the wrapper FrameLayout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(right - left, bottom - top);
            params.leftMargin = left;
            params.rightMargin = right;
            params.bottomMargin = bottom;
            params.topMargin = top;

            v.setLayoutParams(params);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Taking the full spec size first means getMeasuredWidth and getMeasuredHeight inside
        // calculateLayoutParams return this pass's size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // Content params are set before super.onMeasure so the children are measured with the new
        // size.
        calculateLayoutParams();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void removeViewWithAnimation() {
        // Set here, but showDiv may clear it again before the posted blur fade or the detach runs.
        removeBlurView = true;
        final Animation[] animation = new Animation[1];

        // Slide transitions clear the background and slide only the wrapper out; other transitions
        // fade the whole container.
        if (transition == ArticleTransition.from_bottom) {
            setBackground(null);
            animation[0] = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.to_bottom);
            contentContainer.startAnimation(animation[0]);
        } else if (transition == ArticleTransition.from_top) {
            setBackground(null);
            animation[0] = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.to_top);
            contentContainer.startAnimation(animation[0]);
        } else {
            animation[0] = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.popup_fade_out);
            startAnimation(animation[0]);
        }

        // The blur fade is posted to the next frame and runs only if removeBlurView is still set
        // then.
        final View blurView = getBlurView();
        if (blurView != null) {
            blurView.post(new Runnable() {
                @Override
                public void run() {
                    if (removeBlurView) {
                        final Animation animation = AnimationUtils.loadAnimation(ActivityMain.getInstance(), R.anim.popup_fade_out);
                        getBlurView().startAnimation(animation);
                    }
                }
            });
        }

        // Blocks showDiv until the exit animation ends; the listener clears it and detaches the
        // view.
        hasAnimation = true;

        animation[0].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hasAnimation = false;
                removeFromParent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) getParent();
            final View blurView = getBlurView();

            // Alpha 0 hides the div at once, since the actual removal happens only when the posted
            // runnable runs.
            setAlpha(0);

            if (removeBlurView && blurView != null) {
                blurView.setAlpha(0);
            }


            // Removal is posted to the parent's queue instead of done directly inside the
            // animation callback that calls this method.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    if (removeBlurView && blurView != null) {
                        if (blurView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) blurView.getParent()).removeView(blurView);
                        }
                    }

                    parent.removeView(AEDivContainer.this);
                    // Puts the content back at its computed resting point, undoing any swipe
                    // offset.
                    contentView.setY(contentY);
                    contentView.setX(contentX);

                }
            });
        }
    }

    // when a press on the whole screen occurs
    private void setStartDraggingPos(MotionEvent evt) {
        // Only ACTION_DOWN records the start time and position; other actions leave them
        // unchanged.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            pressStartTime = System.currentTimeMillis();
            pressedX = evt.getX();
            pressedY = evt.getY();
        }
    }

    /**
     * Returns true only on ACTION_MOVE once the press has lasted over 1000 ms or moved more than
     * 10 units: a move 1200 ms after the down counts as a drag even without movement.
     */
    private boolean shouldStartDragging(MotionEvent evt) {
        long pressDuration;
        float distance;

        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                pressDuration = System.currentTimeMillis() - pressStartTime;
                distance = GlobalHelper.distance(pressedX, pressedY, evt.getX(), evt.getY());

                if (pressDuration > MAX_CLICK_DURATION || distance > MAX_CLICK_DISTANCE) {
                    Logger.i("", "start dragging" +
                            " [dist:" + distance + "]" +
                            "[time:" + pressDuration + "]");
                    // a drag is in progress
                    return true;
                }
                break;
        }

        Logger.i(TAG, "still not dragging");

        // still waiting for actions
        return false;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.d(TAG, "onInterceptTouchEvent" + ev.getAction());
        // Each new gesture starts with no drag and no pending close.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isDragging = false;
            closeOnTouchUp = false;
        }

        // Whether the touch lies within contentView, as decided by GlobalHelper.isInViewInBounds.
        boolean isTapOnDivItself = GlobalHelper.isInViewInBounds(contentView, (int) ev.getX(), (int) ev.getY());

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setStartDraggingPos(ev);
            Logger.d(TAG, "onInterceptTouchEvent: is in view bounds: " + isTapOnDivItself);
            // A down outside the content is intercepted right away, so the matching up reaches
            // onTouchEvent and can close the div.
            if (!isTapOnDivItself) {
                closeOnTouchUp = true;
                // tap outside the div: intercept so the touch up can close it
                return true;
            }
        }

        // A drag starting inside the content is taken from the children once the thresholds pass,
        // so onTouchEvent handles it as a swipe.
        if (shouldStartDragging(ev)) {
            isDragging = true;
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.d(TAG, "onTouchEvent:" + event.getAction());
        // Closing by tap needs an up with tap-to-close enabled, no drag, and a down that landed
        // outside the content.
        if (event.getAction() == MotionEvent.ACTION_UP && hasTapToClose && !isDragging && closeOnTouchUp) {
            contentView.playSoundEffect(SoundEffectConstants.CLICK);
            removeViewWithAnimation();
            // Cleared so further taps during the exit animation do not start a second removal.
            hasTapToClose = false;

        } else if (hasSwipeToClose) {
            // During a move the content follows the finger one way only: down normally, up for
            // from_top. With contentY 300, pressedY 500 and event y 620, it is placed at 420.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                isDragging = true;
                float y = contentY;
                float moveY;
                moveY = Math.max(0, event.getY() - pressedY);

                if (transition == ArticleTransition.from_top) {
                    moveY = Math.min(0, event.getY() - pressedY);
                }
                contentView.setY(y + moveY);

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {

                // On release the drag is clamped to the allowed direction and compared with 200 or
                // the content height; destY lies just past the bottom edge, or above the top for
                // from_top.
                float destY = getMeasuredHeight() - getPaddingBottom();
                float dragY = event.getY() - pressedY;
                boolean isEnough = false;

                if (transition == ArticleTransition.from_top) {
                    destY = -getMeasuredHeight() + getPaddingTop();
                    dragY = Math.min(0, event.getY() - pressedY);

                    if (dragY < -200 || dragY * -1 > contentView.getHeight()) {
                        isEnough = true;
                    }
                } else {
                    dragY = Math.max(0, event.getY() - pressedY);

                    if (dragY > 200 || dragY > contentView.getHeight()) {
                        isEnough = true;
                    }
                }

                // Enough drag slides the content off in 300 ms and then detaches it; this path
                // does not set hasAnimation. Otherwise, as with a 120 drag on 400 px content, it
                // springs back in 150 ms with an overshoot.
                if (isEnough) {
                    contentView.animate()
                            .setDuration(300)
                            .x(contentX)
                            .y(destY)
                            .rotation(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    removeFromParent();
                                }
                            });
                } else {
                    contentView.animate()
                            .setDuration(150)
                            .setInterpolator(new OvershootInterpolator(1.5f))
                            .x(contentX)
                            .y(contentY)
                            .rotation(0);
                }

            }
        }

        // Every event reaching here is consumed, so touches never pass through the div to the
        // views beneath.
        return true;
    }
}
