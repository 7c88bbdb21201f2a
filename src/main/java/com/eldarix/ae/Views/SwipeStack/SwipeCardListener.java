package com.eldarix.ae.Views.SwipeStack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;

/**
 * Drags the floating copy of the top card (the frame) with the finger in four directions and
 * flings it out, or puts it back, when the finger lifts. Also runs the same animations for swipes
 * started by menu commands (select*) and for cards coming back (selectBack*).
 *
 * Positions are taken from the raw (screen) coordinates of the events, so the frame moving under
 * the finger does not disturb them.
 */
public class SwipeCardListener implements View.OnTouchListener {

    private static final String TAG = "ae.swipestack";

    public enum Direction {
        DirectionUp, DirectionDown, DirectionLeft, DirectionRight
    }

    public interface FlingListener {
        void onCardExited(Direction direction, View exitingCard, Object dataObject);

        /**
         * Progress towards the exit threshold, -1..1 on each axis; negative x is left, negative y is up.
         */
        void onScroll(float scrollProgressX, float scrollProgressY);

        void onCardReturned();
    }

    private static final float MAX_ROTATION = 15f;
    private static final long EXIT_DURATION = 300;
    private static final long RETURN_DURATION = 250;
    /**
     * Share of the parent's width (height) the card must be dragged to leave horizontally (vertically).
     */
    private static final float EXIT_THRESHOLD = 0.25f;

    private final View mFrame;
    private final Object mDataObject;
    private final FlingListener mFlingListener;

    private float mObjectX;
    private float mObjectY;
    private int mObjectW;
    private int mObjectH;
    private int mParentW;
    private int mParentH;
    private boolean mInitialized = false;

    private boolean mTracking = false;
    private boolean mAnimating = false;
    private float mDownRawX;
    private float mDownRawY;
    private boolean mTouchInTopHalf = true;

    public SwipeCardListener(View frame, Object dataObject, FlingListener listener) {
        mFrame = frame;
        mDataObject = dataObject;
        mFlingListener = listener;
    }

    public View getFrame() {
        return mFrame;
    }

    public Object getDataObject() {
        return mDataObject;
    }

    /**
     * Records the frame's resting position and size and its parent's size. Done on the first touch,
     * and by callers before a select call.
     */
    public void initializeOnTouch() {
        mObjectX = mFrame.getX();
        mObjectY = mFrame.getY();
        mObjectW = mFrame.getWidth();
        mObjectH = mFrame.getHeight();

        View parent = mFrame.getParent() instanceof View ? (View) mFrame.getParent() : null;
        mParentW = parent != null && parent.getWidth() > 0 ? parent.getWidth() : mObjectW;
        mParentH = parent != null && parent.getHeight() > 0 ? parent.getHeight() : mObjectH;
        mInitialized = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mAnimating) {
            // the card is already flying; swallow the rest of the gesture
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mInitialized) {
                    initializeOnTouch();
                }
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                // Event coordinates arrive in the frame's space: a grab in the lower half turns the other way.
                mTouchInTopHalf = event.getY() < mObjectH / 2f;
                mTracking = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    float dx = event.getRawX() - mDownRawX;
                    float dy = event.getRawY() - mDownRawY;
                    mFrame.setX(mObjectX + dx);
                    mFrame.setY(mObjectY + dy);
                    mFrame.setRotation(getRotationForOffset(dx));
                    reportScroll();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    mTracking = false;
                    float dx = event.getRawX() - mDownRawX;
                    float dy = event.getRawY() - mDownRawY;
                    Direction direction = event.getActionMasked() == MotionEvent.ACTION_UP ? getExitDirection(dx, dy) : null;

                    if (direction != null && canExit(direction)) {
                        flyOut(direction, dx, dy);
                    } else {
                        returnToOrigin();
                    }
                }
                break;

            default:
                break;
        }
        return true;
    }

    public void selectUp() {
        flyOut(Direction.DirectionUp, 0, -1);
    }

    public void selectDown() {
        flyOut(Direction.DirectionDown, 0, 1);
    }

    public void selectLeft() {
        flyOut(Direction.DirectionLeft, -1, 0);
    }

    public void selectRight() {
        flyOut(Direction.DirectionRight, 1, 0);
    }

    /**
     * The card comes back in from the left edge to its resting place.
     */
    public void selectBackFromLeft() {
        comeBack(-getParentWidth() - mObjectW, -MAX_ROTATION);
    }

    /**
     * The card comes back in from the right edge to its resting place.
     */
    public void selectBackFromRight() {
        comeBack(getParentWidth() + mObjectW, MAX_ROTATION);
    }

    /**
     * The card fades in at its resting place.
     */
    public void selectBackWithFade() {
        ensureInitialized();
        mAnimating = true;
        mFrame.setX(mObjectX);
        mFrame.setY(mObjectY);
        mFrame.setRotation(0);
        mFrame.setAlpha(0f);
        mFrame.animate()
                .alpha(1f)
                .setDuration(RETURN_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setUpdateListener(null)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFrame.animate().setListener(null);
                        mAnimating = false;
                        mFlingListener.onCardReturned();
                    }
                });
    }

    private void comeBack(float offsetX, float rotation) {
        ensureInitialized();
        mAnimating = true;
        mFrame.setX(mObjectX + offsetX);
        mFrame.setY(mObjectY);
        mFrame.setRotation(rotation);
        animateTo(mObjectX, mObjectY, 0, RETURN_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFrame.animate().setListener(null);
                mAnimating = false;
                mFlingListener.onScroll(0, 0);
                mFlingListener.onCardReturned();
            }
        });
    }

    private void returnToOrigin() {
        mAnimating = true;
        animateTo(mObjectX, mObjectY, 0, RETURN_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFrame.animate().setListener(null);
                mAnimating = false;
                mFlingListener.onScroll(0, 0);
                mFlingListener.onCardReturned();
            }
        });
    }

    /**
     * Moves the card off screen in the given direction, keeping the slope of (dx, dy) along the
     * other axis, then reports the exit.
     */
    private void flyOut(final Direction direction, float dx, float dy) {
        ensureInitialized();
        mAnimating = true;
        Logger.d(TAG, "card exits: " + direction);

        float targetX = mFrame.getX();
        float targetY = mFrame.getY();
        float distanceX = getParentWidth() + mObjectW;
        float distanceY = getParentHeight() + mObjectH;

        switch (direction) {
            case DirectionLeft:
            case DirectionRight:
                float signX = direction == Direction.DirectionLeft ? -1f : 1f;
                targetX = mObjectX + signX * distanceX;
                targetY = mObjectY + (dx != 0 ? dy / Math.abs(dx) * distanceX : 0);
                break;
            case DirectionUp:
            case DirectionDown:
                float signY = direction == Direction.DirectionUp ? -1f : 1f;
                targetY = mObjectY + signY * distanceY;
                targetX = mObjectX + (dy != 0 ? dx / Math.abs(dy) * distanceY : 0);
                break;
        }

        float rotation = direction == Direction.DirectionLeft ? -MAX_ROTATION * 2
                : direction == Direction.DirectionRight ? MAX_ROTATION * 2 : mFrame.getRotation();

        animateTo(targetX, targetY, rotation, EXIT_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFrame.animate().setListener(null);
                mAnimating = false;
                mFlingListener.onCardExited(direction, mFrame, mDataObject);
            }
        });
    }

    private void animateTo(float x, float y, float rotation, long duration, AnimatorListenerAdapter endListener) {
        mFrame.animate()
                .x(x)
                .y(y)
                .rotation(rotation)
                .setDuration(duration)
                .setInterpolator(duration == EXIT_DURATION ? new AccelerateInterpolator() : new DecelerateInterpolator())
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        reportScroll();
                    }
                })
                .setListener(endListener);
    }

    /**
     * Progress of the frame's offset from its resting place towards the exit thresholds.
     */
    private void reportScroll() {
        float progressX = (mFrame.getX() - mObjectX) / (getParentWidth() * EXIT_THRESHOLD);
        float progressY = (mFrame.getY() - mObjectY) / (getParentHeight() * EXIT_THRESHOLD);
        mFlingListener.onScroll(clamp(progressX), clamp(progressY));
    }

    /**
     * The axis whose threshold is passed further wins; null when neither threshold is passed.
     */
    Direction getExitDirection(float dx, float dy) {
        float ratioX = Math.abs(dx) / (getParentWidth() * EXIT_THRESHOLD);
        float ratioY = Math.abs(dy) / (getParentHeight() * EXIT_THRESHOLD);

        if (ratioX < 1f && ratioY < 1f) {
            return null;
        }
        if (ratioX >= ratioY) {
            return dx < 0 ? Direction.DirectionLeft : Direction.DirectionRight;
        }
        return dy < 0 ? Direction.DirectionUp : Direction.DirectionDown;
    }

    /**
     * A card leaves by dragging only in a direction it has a swipe id for.
     */
    private boolean canExit(Direction direction) {
        if (!(mDataObject instanceof ArticleViewItem)) {
            return true;
        }
        ArticleViewItem item = (ArticleViewItem) mDataObject;
        switch (direction) {
            case DirectionLeft:
                return !TextUtils.isEmpty(item.leftswipeid);
            case DirectionRight:
                return !TextUtils.isEmpty(item.rightswipeid);
            case DirectionUp:
                return !TextUtils.isEmpty(item.upswipeid);
            case DirectionDown:
                return !TextUtils.isEmpty(item.downswipeid);
        }
        return false;
    }

    private float getRotationForOffset(float dx) {
        float rotation = MAX_ROTATION * dx / getParentWidth();
        return mTouchInTopHalf ? rotation : -rotation;
    }

    private void ensureInitialized() {
        if (!mInitialized) {
            initializeOnTouch();
        }
    }

    private float getParentWidth() {
        return mParentW > 0 ? mParentW : 1;
    }

    private float getParentHeight() {
        return mParentH > 0 ? mParentH : 1;
    }

    private static float clamp(float value) {
        return value < -1f ? -1f : (value > 1f ? 1f : value);
    }
}
