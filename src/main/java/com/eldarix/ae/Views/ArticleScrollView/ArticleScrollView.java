package com.eldarix.ae.Views.ArticleScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The article page's vertical scroll view (layout article_scroll). It tells its listener the
 * scroll direction on every scroll, and when the visible part comes within NEAR_END_DP of the end
 * it scrolls towards (the top or the bottom of the content), so infinite-scroll lists can load the
 * next page. A page too short to scroll is checked at both ends whenever its height changes, so it
 * still asks for more. A taller one is checked only as it scrolls: at its first layout it stands at
 * the top before the page moves it to its viewport, and on its way down to the bottom it passes the
 * top, where a list that loads at the top must not ask for a page yet.
 *
 * Each end asks once when it is reached, and again only after views were added to the content (or
 * removed) or after the reader left that end, not on every step of a fling. The content height
 * does not tell a page apart from the loader that the listener shows while it asks.
 *
 * Set keepScrollPosition just before content is inserted above what is on screen: the next layout
 * then moves the scroll position down by the height gained, so the visible content stays in place.
 */
public class ArticleScrollView extends ScrollView {

    private static final int NEAR_END_DP = 300;

    public boolean keepScrollPosition = false;

    private ArticleScrollViewListener mListener;
    private int mLastContentHeight = -1;
    private int mContentViews = 0;
    // the number of views in the content when that end last asked, or -1 when it may ask
    private int mViewsAtBottomAsk = -1;
    private int mViewsAtTopAsk = -1;
    private final int mNearEndThreshold;

    public ArticleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNearEndThreshold = Math.round(NEAR_END_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(ArticleScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mListener != null) {
            mListener.onScrollChanged(t > oldt);
            checkEnds(t, t < oldt, t > oldt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int contentHeight = getContentHeight();
        mContentViews = getChildCount() > 0 ? countViews(getChildAt(0)) : 0;

        if (keepScrollPosition) {
            keepScrollPosition = false;
            if (mLastContentHeight >= 0 && contentHeight > mLastContentHeight) {
                scrollTo(getScrollX(), getScrollY() + contentHeight - mLastContentHeight);
            }
        }

        if (contentHeight != mLastContentHeight) {
            mLastContentHeight = contentHeight;
            if (mListener != null && contentHeight > 0 && contentHeight <= getHeight()) {
                checkEnds(getScrollY(), true, true);
            }
        }
    }

    private int getContentHeight() {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        return content != null ? content.getHeight() : 0;
    }

    private static int countViews(View v) {
        int n = 1;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += countViews(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }

    private void checkEnds(int scrollY, boolean top, boolean bottom) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content == null) {
            return;
        }

        boolean nearBottom = scrollY + getHeight() >= content.getBottom() - mNearEndThreshold;
        boolean nearTop = scrollY <= mNearEndThreshold;
        if (!nearBottom || mContentViews != mViewsAtBottomAsk) {
            mViewsAtBottomAsk = -1;
        }
        if (!nearTop || mContentViews != mViewsAtTopAsk) {
            mViewsAtTopAsk = -1;
        }

        if (bottom && nearBottom && mViewsAtBottomAsk < 0) {
            mViewsAtBottomAsk = mContentViews;
            mListener.onScrollNearBottom();
        }
        if (top && nearTop && mViewsAtTopAsk < 0) {
            mViewsAtTopAsk = mContentViews;
            mListener.onScrollNearTop();
        }
    }
}
