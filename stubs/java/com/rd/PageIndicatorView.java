/*
 * Stand-in for PageIndicatorView (com.rd.PageIndicatorView, 1.0.x API): a row of dots, one per page of the linked
 * ViewPager, the current page's dot in the selected colour. While the pager scrolls, the selected dot follows it
 * in the manner of the animation type (NONE jumps on page change; COLOR blends the colours; SCALE and FILL also
 * grow the selected dot; SLIDE, WORM, THIN_WORM, DROP and SWAP slide the selected dot between the two dots).
 * Written from this app's calls only.
 */
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rd.animation.type.AnimationType;

public class PageIndicatorView extends View {

    private static final float RADIUS_DP = 6f;
    private static final float PADDING_DP = 8f;
    private static final float SCALE_FACTOR = 1.3f;

    private int mSelectedColor = Color.parseColor("#33B5E5");
    private int mUnselectedColor = Color.parseColor("#33000000");
    private AnimationType mAnimationType = AnimationType.NONE;

    private ViewPager mViewPager;
    private PagerAdapter mObservedAdapter;
    private int mCount;
    private int mSelected;
    /** Position of the selected mark, in pages (fractional while the pager scrolls). */
    private float mSelectedPosition;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mAnimationType != AnimationType.NONE) {
                mSelectedPosition = position + positionOffset;
                invalidate();
            }
        }

        @Override
        public void onPageSelected(int position) {
            mSelected = position;
            if (mAnimationType == AnimationType.NONE) {
                mSelectedPosition = position;
            }
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager != null) {
                mSelected = mViewPager.getCurrentItem();
                mSelectedPosition = mSelected;
                invalidate();
            }
        }
    };

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFromPager();
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                     @Nullable PagerAdapter newAdapter) {
            updateFromPager();
        }
    };

    public PageIndicatorView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        mUnselectedColor = color;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        mAnimationType = type != null ? type : AnimationType.NONE;
        mSelectedPosition = mSelected;
        invalidate();
    }

    /** Shows one dot per page of the pager and follows its current page; null unlinks. */
    public void setViewPager(ViewPager pager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mViewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(mPageListener);
            pager.addOnAdapterChangeListener(mAdapterListener);
        }
        updateFromPager();
    }

    private void updateFromPager() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        if (adapter != mObservedAdapter) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterDataSetObserver(mDataObserver);
            }
            mObservedAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(mDataObserver);
            }
        }
        int count = adapter != null ? adapter.getCount() : 0;
        mSelected = mViewPager != null ? Math.max(0, Math.min(mViewPager.getCurrentItem(), count - 1)) : 0;
        mSelectedPosition = mSelected;
        if (count != mCount) {
            mCount = count;
            requestLayout();
        }
        invalidate();
    }

    private float dp(float value) {
        return value * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float diameter = 2 * dp(RADIUS_DP) * SCALE_FACTOR;
        int width = (int) Math.ceil(mCount * diameter + Math.max(0, mCount - 1) * dp(PADDING_DP))
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(diameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float dotCentreX(float position) {
        float slot = 2 * dp(RADIUS_DP) * SCALE_FACTOR;
        float total = mCount * slot + Math.max(0, mCount - 1) * dp(PADDING_DP);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        return left + slot / 2f + position * (slot + dp(PADDING_DP));
    }

    private static int blend(int from, int to, float ratio) {
        float inverse = 1f - ratio;
        return Color.argb(
                (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio),
                (int) (Color.red(from) * inverse + Color.red(to) * ratio),
                (int) (Color.green(from) * inverse + Color.green(to) * ratio),
                (int) (Color.blue(from) * inverse + Color.blue(to) * ratio));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        float radius = dp(RADIUS_DP);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mPaint.setStyle(Paint.Style.FILL);

        boolean blends = mAnimationType == AnimationType.COLOR || mAnimationType == AnimationType.SCALE
                || mAnimationType == AnimationType.FILL;
        float position = mAnimationType == AnimationType.NONE ? mSelected : mSelectedPosition;
        int from = (int) Math.floor(position);
        float offset = position - from;

        for (int i = 0; i < mCount; i++) {
            float share = 0f;
            if (blends) {
                share = i == from ? 1f - offset : (i == from + 1 ? offset : 0f);
            } else if (mAnimationType == AnimationType.NONE) {
                share = i == mSelected ? 1f : 0f;
            }
            float r = radius;
            if (mAnimationType == AnimationType.SCALE || mAnimationType == AnimationType.FILL) {
                r = radius * (1f + (SCALE_FACTOR - 1f) * share);
            }
            mPaint.setColor(blend(mUnselectedColor, mSelectedColor, share));
            canvas.drawCircle(dotCentreX(i), cy, r, mPaint);
        }
        // WORM, THIN_WORM, DROP and SWAP all draw as SLIDE here: one dot of the normal radius
        // moves between the positions. The library draws their own shapes instead, such as the
        // stretched worm, the falling dot and the swapped dots.
        if (!blends && mAnimationType != AnimationType.NONE) {
            // the selected mark slides between the dots
            mPaint.setColor(mSelectedColor);
            canvas.drawCircle(dotCentreX(position), cy, radius, mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateFromPager();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
            mObservedAdapter = null;
        }
    }
}
