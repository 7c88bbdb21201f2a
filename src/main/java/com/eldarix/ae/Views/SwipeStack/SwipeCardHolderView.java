/*
 * Lets the user drag the top swipeable card of a card stack in any of four directions, or swipe it
 * by command, and sends the chosen direction's swipe id to the article fragment. When a drag
 * starts over that card, it draws the card into a bitmap, hides the real card and adds a floating
 * copy with four fading overlays on top of this view. A SwipeCardListener then moves the copy and
 * calls back onScroll, onCardExited or onCardReturned. A non-null mListener marks a swipe in
 * progress and blocks new ones. Swiped parents are pushed onto the SwipeStackModel history, which
 * bringBackViewWithAnimation pops to restore the last card.
 */
package com.eldarix.ae.Views.SwipeStack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.RefreshActionFlags;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Acts as the fling callback for the copy's listener and as the scroll-up check for a descendant
 * pull-to-refresh layout.
 */
public class SwipeCardHolderView extends FrameLayout implements SwipeCardListener.FlingListener, SwipeRefreshLayout.OnChildScrollUpCallback {

    private static final String TAG = "ae.swipestack";
    /**
     * Set by shouldIgnoreGesture when the visible item has neither a left nor a right swipe id;
     * shouldStartDragging then drops drags that are mostly horizontal.
     */
    public boolean mIgnoreHorizontalGesture;
    private SwipeStackView mSwipeStackView;
    /**
     * Held weakly so this view does not keep the fragment alive; get() can return null once the
     * fragment is gone.
     */
    private WeakReference<FragmentArticleView> mFragmentArticle;
    /**
     * Non-null only while a copy is being swiped or animated; cleared in onCardExited,
     * onCardReturned and setSwipeStackView(null).
     */
    private SwipeCardListener mListener;
    /**
     * The floating copy, added as a child of this view; null when no swipe is running.
     */
    private RelativeLayout mSwipeCard;
    /**
     * Decided on each ACTION_DOWN and kept for the whole gesture; when true, touches pass through
     * and canChildScrollUp reports false.
     */
    private boolean mIgnoreGesture = false;
    /**
     * Tag values that onScroll uses to find each overlay inside the copy.
     */
    private int LEFT_OVERLAY_ID = 1;
    private int RIGHT_OVERLAY_ID = 2;
    private int UP_OVERLAY_ID = 3;
    private int DOWN_OVERLAY_ID = 4;
    /**
     * The real card hidden behind the copy; onCardReturned makes it visible again.
     */
    private View mCardInSwipeStack;
    // Distance that separates a click from a drag; set from the configured touch slop minus 2
    private static int MAX_CLICK_DISTANCE = 10;
    /**
     * In milliseconds: a press held longer than this counts as a drag even without movement.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    /**
     * Down-event time and local coordinates, stored by setStartDraggingPos and read by
     * shouldStartDragging.
     */
    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    public SwipeCardHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field is static, so the last constructed instance sets it for all; for example, a
        // touch slop of 16 px gives 14.
        MAX_CLICK_DISTANCE = ViewConfiguration.get(context).getScaledTouchSlop() - 2;
    }

    public void setSwipeStackView(SwipeStackView swipeStackView) {

        // findViewById searches only this view's own subtree, so the refresh layout has to be a
        // descendant for the callback to be set.
        SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_layout);

        if (pullToRefresh != null) {
            pullToRefresh.setOnChildScrollUpCallback(this);
        }

        // The copy is removed before the stack reference is cleared; the listener is dropped with
        // it.
        if (swipeStackView == null) {
            removeSwipeCard();
        }

        mSwipeStackView = swipeStackView;
        if (swipeStackView == null) {
            mListener = null;
        }
    }
    /**
     * Returns bitmap image that was drawn in canvas
     *
     * @param view to be drawn onto canvas
     * @return bitmap created from the view
     */
    public static Bitmap loadBitmapFromView(View view) {
        // The bitmap takes the outer view's current size even when a ViewPager child is drawn; a
        // zero width or height makes createBitmap throw, which attachSwipeRecognizer catches.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        View childView = view;
        // if view is ViewPager get child that is visible
        if (view instanceof ViewPager) {
            ViewPager viewPager = (ViewPager)view;
            int count = viewPager.getChildCount();
            for (int index = 0; index < count; ++index) {
                View currentChild = viewPager.getChildAt(index);
                // ViewPager children are not kept in page order, so each child's page index is
                // read from the private position field of its layout params by reflection.
                ViewPager.LayoutParams itemLayoutParams = (ViewPager.LayoutParams)currentChild.getLayoutParams();
                int itemPosition = 0;
                try {
                    Field field = itemLayoutParams.getClass().getDeclaredField("position");
                    field.setAccessible(true);
                    itemPosition = field.getInt(itemLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (itemPosition == viewPager.getCurrentItem()) { // item selected
                    childView = currentChild;
                }
            }
        }
        Canvas canvas = new Canvas(returnedBitmap);
        // The chosen child draws at the canvas origin; with no match the whole view is drawn.
        childView.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Each overlay fills the copy, starts fully transparent and is tagged so onScroll can find it;
     * a null overlay is skipped.
     */
    private void addOverlayView(View v, int id) {
        if (v != null) {
            mSwipeCard.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setAlpha(0);
            v.setTag(id);
        }
    }

    /**
     * Walks the whole subtree and toggles only views tagged with tag_hide_when_swiping; INVISIBLE
     * keeps their layout space, so the snapshot's geometry is unchanged.
     */
    private void hideViews(View v, boolean hide) {
        if (v != null && v.getTag(R.id.tag_hide_when_swiping) != null) {
            v.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                hideViews(vg.getChildAt(i), hide);
            }
        }
    }


    private void createCardCopyAndHideView(final View card) {

        // Tagged parts are hidden only while the bitmap is drawn, so the copy leaves them out but
        // the real card still has them when it is shown again.
        hideViews(card, true);
        Bitmap virtualCardImage = loadBitmapFromView(card);
        hideViews(card, false);

        mCardInSwipeStack = card;

        mSwipeCard = new RelativeLayout(this.getContext());
        // The copy takes the card's size through the bitmap dimensions.
        mSwipeCard.setLayoutParams(new ViewGroup.LayoutParams(virtualCardImage.getWidth(), virtualCardImage.getHeight()));

        // Elevation and outline exist only from API 21, so on older devices the copy has no shadow
        // or outline clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSwipeCard.setElevation(card.getElevation());
            mSwipeCard.setOutlineProvider(card.getOutlineProvider());
            mSwipeCard.setClipToOutline(card.getClipToOutline());
        }

        // Places the copy exactly over the card, in this view's coordinates.
        int[] offsets = GlobalHelper.getOffsetBetweenViews(card, this);
        mSwipeCard.setX(offsets[0]);
        mSwipeCard.setY(offsets[1]);

        // Measured and laid out by hand so the copy already has its final size before it is
        // attached and handed to the listener.
        int measureSpecW = MeasureSpec.makeMeasureSpec(virtualCardImage.getWidth(), MeasureSpec.EXACTLY);
        int measureSpecH = MeasureSpec.makeMeasureSpec(virtualCardImage.getHeight(), MeasureSpec.EXACTLY);
        mSwipeCard.measure(measureSpecW, measureSpecH);
        mSwipeCard.layout(0, 0, mSwipeCard.getMeasuredWidth(), mSwipeCard.getMeasuredHeight());

        ImageView cardImage = new ImageView(this.getContext());
        cardImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cardImage.setImageBitmap(virtualCardImage);

        mSwipeCard.addView(cardImage);

        // Overlays are added after the image so they draw above it.
        addOverlayView(mSwipeStackView.createOverlayView(mSwipeStackView.leftOverlayItem), LEFT_OVERLAY_ID);
        addOverlayView(mSwipeStackView.createOverlayView(mSwipeStackView.rightOverlayItem), RIGHT_OVERLAY_ID);
        addOverlayView(mSwipeStackView.createOverlayView(mSwipeStackView.upOverlayItem), UP_OVERLAY_ID);
        addOverlayView(mSwipeStackView.createOverlayView(mSwipeStackView.downOverlayItem), DOWN_OVERLAY_ID);

        // The original is hidden only after the snapshot, so it does not show behind the moving
        // copy.
        card.setVisibility(View.INVISIBLE);
        // A tap on the copy is passed to the original card, so card clicks still work while the
        // copy covers it.
        mSwipeCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                card.callOnClick();
            }
        });

        this.addView(mSwipeCard);
    }


    private void attachSwipeRecognizer() {
        Logger.i(TAG, "attachSwipeRecognizer");
        // Builds the copy and a listener for the visible swipeable item; if there is none or the
        // copy fails, no listener is created and callers see mListener still null.
        ArticleViewItem currentVisibleCard = mSwipeStackView.getVisibleItemWithSwipeId();
        if (null != currentVisibleCard) {
            View topView = currentVisibleCard.getViewInUi();
            try {
                createCardCopyAndHideView(topView);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorsHandler.showError("Swipestack", "Unable to create swipe card:" + e.getLocalizedMessage(), false);
                return;
            }

            mListener = new SwipeCardListener(mSwipeCard, currentVisibleCard, this);
        }
    }

    // Check whether we are trying to swipe an item?
    // If we are actually pressing something else then ignore the gesture
    private boolean shouldIgnoreGesture(MotionEvent event) {
        // Defaults to true, so with no swipeable card every gesture is ignored.
        boolean ignoreGesture = true;
        ArticleViewItem currentVisibleCard = mSwipeStackView.getVisibleItemWithSwipeId();

        // A stack view that has been detached from the hierarchy is dropped, so later events skip
        // all swipe handling.
        if (mSwipeStackView != null && mSwipeStackView.getParent() == null) {
            mSwipeStackView = null;
        }
        if (null != currentVisibleCard) { // We have a view that can be swiped
            View currentView = currentVisibleCard.getViewInUi();
            this.mIgnoreHorizontalGesture = currentVisibleCard.leftswipeid == null && currentVisibleCard.rightswipeid == null;
            // Raw screen coordinates are tested against the card's bounds, so a press that lands
            // outside the card is ignored.
            ignoreGesture = currentView == null || !GlobalHelper.isInViewInBounds(currentView, (int) event.getRawX(), (int) event.getRawY());
            Logger.i(TAG, "shouldIgnoreGesture:" + ignoreGesture);
        }
        return ignoreGesture;
    }

    // We need to start dragging
    private boolean startDragging(MotionEvent event) {
        // The current event is delivered to the card listener as ACTION_DOWN,
        // shifted by the offset between this view and the card frame
        attachSwipeRecognizer();
        boolean consumed = false;
        if (mListener != null) {
            // Offset from this view to the copy's frame, applied before the listener sees the
            // event.
            int offsets[] = GlobalHelper.getOffsetBetweenViews(this, mListener.getFrame());
            event.setAction(MotionEvent.ACTION_DOWN);
            event.offsetLocation(offsets[0], offsets[1]);
            consumed = mListener.onTouch(mListener.getFrame(), event);
        }
        return consumed;
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout view, @Nullable View v) {
        // Returning true blocks pull-to-refresh, so a refresh can only start when there is no
        // stack or the current gesture is ignored.
        return mSwipeStackView != null && !mIgnoreGesture;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Recorded before interception is decided, so the thresholds use this gesture's own down
        // event.
        setStartDraggingPos(event);

        boolean intercepted = false;
        if (mSwipeStackView != null) {
            // ACTION_DOWN is never intercepted, so children still get taps; it only decides
            // whether the gesture is ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Ignore gesture
                mIgnoreGesture = shouldIgnoreGesture(event);
                // A new press while a previous copy is still animating is ignored as a whole.
                if (mListener != null) {
                    // A card is already being swiped
                    mIgnoreGesture = true;
                }
                // Do not intercept the down gesture here

            } else if (!mIgnoreGesture && shouldStartDragging(event)) {
                // After interception, the rest of the gesture goes to onTouchEvent, where the copy
                // is created.
                intercepted = true;
            }
        }
        return intercepted;
    }

    /* Ontouch event. Dispatch the touch event to the underlying card and make sure out local overlay
     * views get visibility  */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gets events that no child consumed, plus everything after interception; the first event
        // past the click thresholds creates the copy.
        setStartDraggingPos(event);
        boolean handled = false;
        if (mSwipeStackView != null) {
            if (!mIgnoreGesture) {
                // For example, a down event no child consumed takes the else branch and is
                // consumed, so the following moves keep arriving here.
                if (mListener == null && shouldStartDragging(event)) {
                    handled = startDragging(event);
                } else if (mListener != null) {
                    // Shift the event into the card frame coordinates before passing it on
                    int offsets[] = GlobalHelper.getOffsetBetweenViews(this, mListener.getFrame());
                    event.offsetLocation(offsets[0], offsets[1]);
                    handled = mListener.onTouch(mListener.getFrame(), event);
                } else {
                    // We are deliberately consuming touch
                    handled = true;
                }
            }
        }
        return handled;
    }

    public void startRefreshActionAndAddToPreviousItems(SwipeCardListener.Direction direction, ArticleViewItem directedItem, ArticleViewItem parentItem) {

        // The itemWasSwiped flag makes this run at most once per item, so a second call for the
        // same item, or a null item, returns at once.
        if (directedItem != null && !directedItem.itemWasSwiped) {
            directedItem.itemWasSwiped = true;
        } else {
            return; // the item was already swiped so there's no need to actually do anything
        }

        FragmentArticleView frag = mFragmentArticle.get();
        // With the fragment gone, the item stays marked as swiped but no refresh is sent and no
        // history is recorded.
        if (null != frag) {

            RefreshActionFlags paramsObj = new RefreshActionFlags();
            String swipeId = "";

            // The direction picks which of the item's swipe ids is sent; for example,
            // DirectionLeft sends leftswipeid.
            switch (direction) {

                case DirectionDown:
                    swipeId = directedItem.downswipeid;
                    break;
                case DirectionUp:
                    swipeId = directedItem.upswipeid;
                    break;
                case DirectionLeft:
                    swipeId = directedItem.leftswipeid;
                    break;
                case DirectionRight:
                    swipeId = directedItem.rightswipeid;
                    break;
            }

            paramsObj.swipeId = swipeId;
            paramsObj.firstSwipeId = directedItem.getFirstSwipeId();
            paramsObj.refreshAnimation = false;

            frag.refreshActionWithParams(paramsObj);
            // The parent remembers the id it was left through; bringBackViewWithAnimation compares
            // it to pick the return animation.
            parentItem.prevswipeid = swipeId;
            // Pushed onto the history that bringBackViewWithAnimation pops.
            SwipeStackModel.getInstance().addPreviousItem(parentItem);
        }
    }

    /* FlingListener callbacks */
    @Override
    public void onCardExited(SwipeCardListener.Direction direction, View exitingCard, Object dataObject) {
        Logger.d(TAG, "onCardExited");
        if (mSwipeStackView != null) {
            try {
                // The copy is removed first, and the parent is looked up before the item leaves
                // the UI; any exception is printed and the listener is still cleared.
                removeSwipeCard();
                ArticleViewItem directedItem = (ArticleViewItem) dataObject;
                ArticleViewItem parentItem = mSwipeStackView.getParentItem(directedItem);

                mSwipeStackView.removeItemFromUI(directedItem, true);
                mSwipeStackView.addSwipeCardsFromNextItems();
                startRefreshActionAndAddToPreviousItems(direction, directedItem, parentItem);

            } catch (Exception e) {
                e.printStackTrace();

            }
            mListener = null;
        }
    }

    @Override
    public void onScroll(float scrollProgressX, float scrollProgressY) {
        // Progress is signed: negative X fades in the left overlay and positive X the right one;
        // for example, X = -0.4 gives the left overlay alpha 0.4.
        if (mSwipeCard != null) {

            Logger.d("ae.swipe", "onScroll:" + scrollProgressX + ", " + scrollProgressY);

            // Show alpha to our view
            View leftView = mSwipeCard.findViewWithTag(LEFT_OVERLAY_ID);

            if (null != leftView) {
                leftView.setAlpha(-scrollProgressX);
            }

            View rightView = mSwipeCard.findViewWithTag(RIGHT_OVERLAY_ID);

            if (null != rightView) {
                rightView.setAlpha(scrollProgressX);
            }

            View upView = mSwipeCard.findViewWithTag(UP_OVERLAY_ID);

            if (null != upView) {
                upView.setAlpha(-scrollProgressY);
            }

            View downView = mSwipeCard.findViewWithTag(DOWN_OVERLAY_ID);

            if (null != downView) {
                downView.setAlpha(scrollProgressY);
            }
        }
    }

    public void removeSwipeCard() {
        // Does nothing when no copy exists, so it can be called at any point.
        if (mSwipeCard != null) {
            removeView(mSwipeCard);
            mSwipeCard = null;
        }
    }

    @Override
    public void onCardReturned() {
        Logger.d(TAG, "onCardReturned");
        removeSwipeCard();
        mCardInSwipeStack.setVisibility(View.VISIBLE);
        mListener = null;
    }

    public void setFragmentArticle(FragmentArticleView frag) {
        mFragmentArticle = new WeakReference<>(frag);
    }

    public void swipeCardTo(final String direction, boolean retryIsLayoutOut) {
        // While a copy is still moving, commands are dropped.
        if (mListener != null) {
            Logger.e(TAG, "still swiping menu command ignored");
            return;
        }

        // Swipe direction "back" brings back the previously swiped card
        if ("back".equals(direction)) {
            bringBackViewWithAnimation();
            return;
        }

        // If the top card is not laid out yet, one retry is posted with the flag false, so it is
        // retried at most once.
        if (retryIsLayoutOut) { // It's possible that card is tried to be attached, while it's hierarchy is not layout out
            // Lets try to wait for layout out completion
            ArticleViewItem currentVisibleCard = mSwipeStackView.getVisibleItemWithSwipeId();
            if (currentVisibleCard == null) {
                return;
            }
            View topView = currentVisibleCard.getViewInUi();
            if (!ViewCompat.isLaidOut(topView)) {
                Logger.w(TAG, "view is not layout out");
                topView.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeCardTo(direction, false);
                    }
                });
                return;
            }
        }

        attachSwipeRecognizer();

        if (mListener == null) {
            return;
        }
        // The listener is initialized before the select calls that animate the copy off screen.
        mListener.initializeOnTouch();

        ArticleViewItem directedItem = (ArticleViewItem) mListener.getDataObject();
        ArticleViewItem parentItem = mSwipeStackView.getParentItem(directedItem);

        // Without an item or its parent, the copy is removed and the original is shown again
        // through onCardReturned.
        if (directedItem == null || parentItem == null) {
            ErrorsHandler.showError("Swipe error", "No more cards to swipe?", false);
            onCardReturned();
            return;
        }

        if ("up".equals(direction)) {
            mListener.selectUp();
            // The refresh starts right away, while the copy is still animating.
            startRefreshActionAndAddToPreviousItems(SwipeCardListener.Direction.DirectionUp, directedItem, parentItem);
        } else if ("down".equals(direction)) {
            mListener.selectDown();
            startRefreshActionAndAddToPreviousItems(SwipeCardListener.Direction.DirectionDown, directedItem, parentItem);
        } else if ("left".equals(direction)) {
            mListener.selectLeft();
            startRefreshActionAndAddToPreviousItems(SwipeCardListener.Direction.DirectionLeft, directedItem, parentItem);
        } else if ("right".equals(direction)) {
            mListener.selectRight();
            startRefreshActionAndAddToPreviousItems(SwipeCardListener.Direction.DirectionRight, directedItem, parentItem);
        } else {
            Logger.e(TAG, "unknown direction:" + direction);
        }
    }

    public void bringBackViewWithAnimation() {
        // Pops the last swiped parent; if the history is empty, an error is shown and nothing
        // changes.
        final ArticleViewItem lastItem = SwipeStackModel.getInstance().removePreviousItem();
        if (lastItem == null) {
            ErrorsHandler.showError("", "No more cards to swipe back", false);
            return;
        }

        final ArticleViewItem lastItemWithSwipeId = SwipeStackModel.findItemWithSwipeId(lastItem);
        // back on the stack, the card is sent again when it is swiped again
        lastItemWithSwipeId.itemWasSwiped = false;
        Logger.i("ae.swipe", "swipe-back %@" + lastItemWithSwipeId.backswipeid);
        mSwipeStackView.checkIfSwipeCardAlreadyExists(lastItem);
        mSwipeStackView.addSwipeCard(lastItem, true);

        // Now all cards are layout out
        // Lets start attaching swipelistener
        // First hide card, till everything is setup.
        lastItem.getViewInUi().setVisibility(View.INVISIBLE);
        // The 10 ms delay gives the re-added card time to be laid out before the copy is drawn
        // from it.
        lastItem.getViewInUi().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Show the original view again before attaching the swipe listener
                lastItem.getViewInUi().setVisibility(View.VISIBLE);

                attachSwipeRecognizer();
                if (mListener == null) {
                    return;
                }
                mListener.initializeOnTouch();
                // prevswipeid holds the id sent when the card left; a match with the left or right
                // id animates from that side, while "false", null or no match fades the card in.
                if (lastItem.prevswipeid == null) {
                    ErrorsHandler.showError("Swipestack", "prevswipeid is null", false);
                    mListener.selectBackWithFade();
                } else if (lastItem.prevswipeid.equals(lastItemWithSwipeId.leftswipeid)) {
                    mListener.selectBackFromLeft();
                } else if (lastItem.prevswipeid.equals((lastItemWithSwipeId.rightswipeid))) {
                    mListener.selectBackFromRight();
                } else if (lastItem.prevswipeid.equals("false")){
                    mListener.selectBackWithFade();
                } else {
                    ErrorsHandler.showError("Swipestack", "prevswipeid can't be matched", false);
                    mListener.selectBackWithFade();
                }
            }
        }, 10);

        // The refresh with backswipeid starts without waiting for the delayed animation, and it is
        // sent even after a missing id has been reported.
        mSwipeStackView.removeExtraVisibleCards();
        RefreshActionFlags params = new RefreshActionFlags();
        params.swipeId = lastItemWithSwipeId.backswipeid;
        params.refreshAnimation = false;

        if (lastItemWithSwipeId.backswipeid == null){
            ErrorsHandler.showError("Swipestack", "Swipe card does not have backswipeid", false);
        }

        mFragmentArticle.get().refreshActionWithParams(params);

    }

    // Record the time and position of the down event so later moves can be told apart from clicks.
    private void setStartDraggingPos(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressStartTime = System.currentTimeMillis();
            // getX and getY are local to this view, the same frame the move events use below.
            pressedX = event.getX();
            pressedY = event.getY();
        }
    }

    // Detect if we are moving or just clicking, using MAX_CLICK_DURATION and MAX_CLICK_DISTANCE.
    private boolean shouldStartDragging(MotionEvent event) {
        // For example, with a distance limit of 14, a move of 20 px after 200 ms starts a drag,
        // and so does staying still for more than 1000 ms.
        boolean shouldStart = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                long pressDuration = System.currentTimeMillis() - pressStartTime;
                float pressedDxy = GlobalHelper.distance(pressedX, pressedY, event.getX(), event.getY());
                if (pressDuration > MAX_CLICK_DURATION || pressedDxy > MAX_CLICK_DISTANCE) {
                    Logger.i(TAG, "start dragging [dist:" + pressedDxy +  "][time:" + pressDuration + "]");

                    if (mIgnoreHorizontalGesture) {
                        // Make sure it isn't a horizontal gesture, if this stack has no horizontal swipes
                        if (GlobalHelper.distance(pressedX, pressedY, event.getX(), pressedY) > GlobalHelper.distance(pressedX, pressedY, pressedX, event.getY())) {
                            mIgnoreGesture = true;
                            break;
                        }
                    }

                    shouldStart = true;
                } else {
                    Logger.i(TAG, "still not dragging");
                }
                break;
            // Only ACTION_MOVE can start a drag; down, up and cancel never do.
            default:
                Logger.i(TAG, "still not dragging");
        }
        return shouldStart;
    }
}
