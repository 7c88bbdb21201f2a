/*
 * Keeps a low and a high integer value for an ArticleViewItem, draws them as two thumbs on a track
 * and lets the user drag them. The constructor reads the limits, colours and sizes from the item
 * once. Every value change goes through setValues (normalising) or moveThumb (dragging), and both
 * end in applyValues, which stores mLow/mHigh, redraws and calls the listener. Drawing and touch
 * handling share the value-to-pixel mapping in valueToX/xToValue. mPressedThumb, set on
 * ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, decides which thumb moves, which thumb is
 * zoomed and which is drawn on top.
 */
package com.eldarix.ae.Views.SeekBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.eldarix.ae.Views.AEOnViewValueChangedListener;
import com.eldarix.ae.Views.AEViewWithMultipleVariables;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Two-thumb slider of a "slider" item that has a second variable: the low thumb writes
 * item.variable and the high thumb item.variable2. Values snap to the item's step between its
 * min and max, and the gap between the thumbs stays within min_range and max_range (0 = no upper
 * limit). Styled like AESeekBarHelper's single slider: right track colour outside the range, left
 * track colour inside it, thumb colour or image. Each thumb shows its value in a bubble
 * (tooltip_prefix + value + tooltip_suffix) unless hide_tooltip is set; the dragged thumb is scaled
 * by thumb_zoom. Pull-to-refresh is paused while a thumb is dragged.
 */
public class RangeSeekBar extends View implements AEViewWithMultipleVariables {

    private static final String TAG = "aetrace";
    private static final int DEFAULT_THUMB_DP = 20;
    private static final int DEFAULT_WIDTH_DP = 200;
    private static final int TOOLTIP_TEXT_SP = 12;
    private static final int TOOLTIP_PADDING_DP = 4;
    private static final int TOOLTIP_GAP_DP = 4;

    /**
     * Values of mPressedThumb: THUMB_NONE when no drag is active, otherwise the thumb that follows
     * the finger.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_LOW = 1;
    private static final int THUMB_HIGH = 2;

    private final ArticleViewItem mItem;
    private final AEOnViewValueChangedListener mListener;
    private final WeakReference<SwipeRefreshLayout> mSwipeRefreshLayout;

    private final int mMin;
    private final int mMax;
    private final int mStep;
    private final int mMinGap;
    private final int mMaxGap;
    /**
     * After setValues, mMin <= mLow <= mHigh <= mMax holds, and the gap between the two values
     * stays within mMinGap and, when it is set, mMaxGap.
     */
    private int mLow;
    private int mHigh;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTooltipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final int mTrackHeight;
    private final int mThumbSize;
    private final float mThumbZoom;
    private final boolean mShowTooltip;
    private final int mTooltipPadding;
    private final int mTooltipGap;
    private Bitmap mThumbBitmap;

    private int mPressedThumb = THUMB_NONE;
    /**
     * Holds the refresh layout's enabled state from ACTION_DOWN, so ACTION_UP restores it instead
     * of always enabling refresh.
     */
    private boolean mRefreshWasEnabled = true;

    public static View newInstance(Context ctx, ArticleViewItem item, AEOnViewValueChangedListener listener, SwipeRefreshLayout swipeRefreshLayout) {
        return new RangeSeekBar(ctx, item, listener, swipeRefreshLayout);
    }

    private RangeSeekBar(Context context, final ArticleViewItem item, AEOnViewValueChangedListener listener, SwipeRefreshLayout swipeRefreshLayout) {
        super(context);
        mItem = item;
        mListener = listener;
        mSwipeRefreshLayout = new WeakReference<>(swipeRefreshLayout);

        mMin = item.getMinValue();
        // Raising max to min keeps mMax - mMin from going negative, so the divisions below never
        // use a negative span.
        mMax = Math.max(item.getMaxValue(), mMin);
        mStep = item.getStep() > 0 ? item.getStep() : 1;
        // The minimum gap is clamped into [0, max - min]; e.g. min 0, max 10, min_range 15 gives a
        // gap of 10.
        mMinGap = Math.max(0, Math.min(item.getMin_range(), mMax - mMin));
        // When max_range is set, it is raised to at least the minimum gap so both limits can hold
        // at once; e.g. max_range 2 with a min gap of 5 becomes 5.
        mMaxGap = item.getMax_range() > 0 ? Math.max(item.getMax_range(), mMinGap) : 0;

        int trackHeight = item.getTrackHeight();
        // like the single slider: 0 means unset and falls back to 1dp
        mTrackHeight = trackHeight > 0 ? trackHeight : GlobalHelper.dipToDevicePixels(1);
        mThumbSize = item.getThumbHeightInPixels() > 0 ? item.getThumbHeightInPixels() : GlobalHelper.dipToDevicePixels(DEFAULT_THUMB_DP);
        // The zoom is never below 1, so the pressed thumb never shrinks.
        mThumbZoom = Math.max(1f, item.getThumb_zoom());
        mShowTooltip = !item.shouldHide_tooltip();
        mTooltipPadding = GlobalHelper.dipToDevicePixels(TOOLTIP_PADDING_DP);
        mTooltipGap = GlobalHelper.dipToDevicePixels(TOOLTIP_GAP_DP);

        mTrackPaint.setColor(ColorManager.parseColor(item.getRightTrackColor()));
        int leftTrackColor = ColorManager.parseColor(item.getLeftTrackColor());
        mRangePaint.setColor(leftTrackColor);
        // A null thumb colour falls back to the left track colour, and the tooltip colour in turn
        // falls back to the thumb colour.
        int thumbColor = item.getThumbColor() != null ? item.getThumbColor() : leftTrackColor;
        mThumbPaint.setColor(thumbColor);
        mTooltipPaint.setColor(item.getTooltip_color() != null ? item.getTooltip_color() : thumbColor);
        mTooltipTextPaint.setColor(0xFFFFFFFF);
        mTooltipTextPaint.setTextAlign(Paint.Align.CENTER);
        mTooltipTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TOOLTIP_TEXT_SP,
                context.getResources().getDisplayMetrics()));

        // The initial values are applied without notifying, so building the view reports no
        // change.
        setValues(item.getIntValue(), item.getIntValue2(), false);
        if (mLow == mHigh && item.getIntValue2() < item.getIntValue()) {
            // no usable high value: open the range up to max
            setValues(mLow, mMax, false);
        }

        if (!TextUtils.isEmpty(item.getThumbImage())) {
            // The image arrives through a callback, and circles are drawn until it does. It is
            // scaled to the unzoomed thumb size, and drawBitmap stretches it to the zoomed rect
            // while the thumb is pressed.
            GlobalHelper.getImageFromPath(item.getThumbImage(), false, 0, 0, new GlobalHelper.DownloadResTaskObserver() {
                @Override
                public void onImageAvailable(Bitmap bitmap, boolean freshImageJustDownloaded) {
                    if (bitmap != null) {
                        mThumbBitmap = Bitmap.createScaledBitmap(bitmap, mThumbSize, mThumbSize, true);
                        invalidate();
                    }
                }

                @Override
                public void onImageAvailable(GifDrawable drawable, boolean freshImageJustDownloaded) {
                    //do nothing
                }
            }, null);
        }
    }

    @Override
    public String[] getVariableData(ArticleViewItem viewItem) {
        Logger.i(TAG, "AVIEW range slider values: " + viewItem.getVariable() + "=" + mLow + ", " + viewItem.getVariable2() + "=" + mHigh);
        // The order is low then high, the same order setVariableData reads.
        return new String[]{String.valueOf(mLow), String.valueOf(mHigh)};
    }

    /**
     * data[0] is the low value and data[1] the high one; a null entry keeps the current value.
     */
    @Override
    public void setVariableData(String[] data, ArticleViewItem viewItem) {
        if (data == null) {
            return;
        }
        // A missing or null entry keeps the current value. Because setValues is called with notify
        // true, only the values that really change are reported.
        int low = data.length > 0 && data[0] != null ? GlobalHelper.toInt(data[0]) : mLow;
        int high = data.length > 1 && data[1] != null ? GlobalHelper.toInt(data[1]) : mHigh;
        setValues(low, high, true);
    }

    int getLowValue() {
        return mLow;
    }

    int getHighValue() {
        return mHigh;
    }

    /**
     * Clamps both values into [min, max], snaps them to the step and keeps the gap within its limits
     * (moving the high value when needed); then redraws and, if asked, reports changed values.
     */
    void setValues(int low, int high, boolean notify) {
        // Each value is snapped on its own first, and the high value is then raised to the low one
        // if they cross.
        int newLow = snap(low);
        int newHigh = snap(high);
        if (newHigh < newLow) {
            newHigh = newLow;
        }
        // Example with min 0, max 10 and a min gap of 3: low 9 and high 9 give high = min(10, 12)
        // = 10, then low = max(0, 7) = 7. The high value moves first, and the low value gives way
        // only when max is reached.
        if (newHigh - newLow < mMinGap) {
            newHigh = Math.min(mMax, newLow + mMinGap);
            newLow = Math.max(mMin, newHigh - mMinGap);
        }
        // Only the high value is cut back; e.g. low 2, high 9 and a max gap of 4 give high 6.
        if (mMaxGap > 0 && newHigh - newLow > mMaxGap) {
            newHigh = newLow + mMaxGap;
        }
        applyValues(newLow, newHigh, notify);
    }

    private void applyValues(int low, int high, boolean notify) {
        // The change flags are taken before the fields are overwritten, so each variable
        // (getVariable for low, getVariable2 for high) is reported only when its own value
        // changed.
        boolean lowChanged = low != mLow;
        boolean highChanged = high != mHigh;
        mLow = low;
        mHigh = high;
        invalidate();

        if (notify && mListener != null) {
            if (lowChanged) {
                mListener.onViewValueChanged(this, mItem, mItem.getVariable(), String.valueOf(mLow));
            }
            if (highChanged) {
                mListener.onViewValueChanged(this, mItem, mItem.getVariable2(), String.valueOf(mHigh));
            }
        }
    }

    /**
     * Nearest value on the step grid counted from min, kept within [min, max].
     */
    private int snap(int value) {
        if (value <= mMin) {
            return mMin;
        }
        if (value >= mMax) {
            return mMax;
        }
        int snapped = AESeekBarHelper.getSeekBarProgress(value - mMin + mStep / 2, mStep, mMin);
        // The capped result stays within max even when a grid point near max lies past it.
        return Math.min(mMax, snapped);
    }

    private float getThumbRadius() {
        // Uses the zoomed size, so the track's insets and the measured height already leave room
        // for the enlarged pressed thumb.
        return mThumbSize * mThumbZoom / 2f;
    }

    private float getTrackLeft() {
        // The track is inset by the thumb radius so a thumb at min or max stays fully inside the
        // view.
        return getPaddingLeft() + getThumbRadius();
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - getThumbRadius();
    }

    private float valueToX(int value) {
        // When min equals max, the span would be zero, so both values map to the track's left end.
        if (mMax == mMin) {
            return getTrackLeft();
        }
        // Example: track from 20 to 220, min 0, max 100 and value 25 give 20 + 200 * 0.25 = 70.
        return getTrackLeft() + (getTrackRight() - getTrackLeft()) * (value - mMin) / (float) (mMax - mMin);
    }

    private int xToValue(float x) {
        float width = getTrackRight() - getTrackLeft();
        if (width <= 0 || mMax == mMin) {
            return mMin;
        }
        float ratio = (x - getTrackLeft()) / width;
        // The ratio is clamped to 0..1, so a touch outside the track selects min or max. The
        // inverse of valueToX: x 70 on the track above gives 0 + round(0.25 * 100) = 25.
        ratio = ratio < 0 ? 0 : (ratio > 1 ? 1 : ratio);
        return mMin + Math.round(ratio * (mMax - mMin));
    }

    private float getTooltipHeight() {
        if (!mShowTooltip) {
            return 0;
        }
        Paint.FontMetrics metrics = mTooltipTextPaint.getFontMetrics();
        // The band reserved above the thumbs is the text height, the padding above and below it,
        // and the gap to the thumb.
        return (metrics.descent - metrics.ascent) + 2 * mTooltipPadding + mTooltipGap;
    }

    private float getTrackCenterY() {
        return getPaddingTop() + getTooltipHeight() + getThumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = GlobalHelper.dipToDevicePixels(DEFAULT_WIDTH_DP) + getPaddingLeft() + getPaddingRight();
        // The default width is 200dp plus padding. The height fits the tooltip band and the zoomed
        // thumb diameter, and resolveSize lets the parent's spec override both.
        int desiredHeight = Math.round(getTooltipHeight() + 2 * getThumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerY = getTrackCenterY();
        float top = centerY - mTrackHeight / 2f;
        float lowX = valueToX(mLow);
        float highX = valueToX(mHigh);

        canvas.drawRect(getTrackLeft(), top, getTrackRight(), top + mTrackHeight, mTrackPaint);
        // The range colour is painted over the full track, between the two thumb centres.
        canvas.drawRect(lowX, top, highX, top + mTrackHeight, mRangePaint);

        // the dragged thumb is drawn last, over the other one
        if (mPressedThumb == THUMB_LOW) {
            drawThumb(canvas, highX, centerY, mHigh, false);
            drawThumb(canvas, lowX, centerY, mLow, true);
        } else {
            drawThumb(canvas, lowX, centerY, mLow, false);
            drawThumb(canvas, highX, centerY, mHigh, mPressedThumb == THUMB_HIGH);
        }
    }

    private void drawThumb(Canvas canvas, float x, float centerY, int value, boolean pressed) {
        // An unpressed thumb uses the base size, and only the pressed one is scaled by the zoom.
        float radius = mThumbSize / 2f * (pressed ? mThumbZoom : 1f);

        if (mThumbBitmap != null) {
            mRect.set(x - radius, centerY - radius, x + radius, centerY + radius);
            canvas.drawBitmap(mThumbBitmap, null, mRect, null);
        } else {
            canvas.drawCircle(x, centerY, radius, mThumbPaint);
        }

        if (mShowTooltip) {
            String text = mItem.getTooltip_prefix() + value + mItem.getTooltip_suffix();
            Paint.FontMetrics metrics = mTooltipTextPaint.getFontMetrics();
            float textWidth = mTooltipTextPaint.measureText(text);
            // The bubble is anchored to the zoomed radius rather than the drawn one, so it stays
            // put when the thumb grows on press.
            float bottom = centerY - getThumbRadius() - mTooltipGap;
            float bubbleTop = bottom - (metrics.descent - metrics.ascent) - 2 * mTooltipPadding;
            float halfWidth = textWidth / 2f + mTooltipPadding;

            mRect.set(x - halfWidth, bubbleTop, x + halfWidth, bottom);
            canvas.drawRoundRect(mRect, mTooltipPadding, mTooltipPadding, mTooltipPaint);
            // Font ascent is negative, so subtracting it moves the baseline down from the padded
            // top of the bubble.
            canvas.drawText(text, x, bubbleTop + mTooltipPadding - metrics.ascent, mTooltipTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so it does not take the gesture.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The chosen thumb jumps to the touch point at once, through the moveThumb call
                // below.
                mPressedThumb = pickThumb(event.getX());
                if (getParent() != null) {
                    // Keeps scrolling parents from taking the horizontal drag away mid-gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                SwipeRefreshLayout refreshLayout = mSwipeRefreshLayout.get();
                if (refreshLayout != null) {
                    mRefreshWasEnabled = refreshLayout.isEnabled();
                    refreshLayout.setEnabled(false);
                }
                moveThumb(event.getX());
                return true;

            case MotionEvent.ACTION_MOVE:
                // pickThumb never returns THUMB_NONE, so this check only skips moves that arrive
                // without a preceding ACTION_DOWN.
                if (mPressedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != THUMB_NONE) {
                    // The last position is applied on both release and cancel, before the pressed
                    // state is cleared.
                    moveThumb(event.getX());
                }
                mPressedThumb = THUMB_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                SwipeRefreshLayout layout = mSwipeRefreshLayout.get();
                if (layout != null) {
                    layout.setEnabled(mRefreshWasEnabled);
                }
                // Redraws so the released thumb goes back to its base size and to the normal
                // drawing order.
                invalidate();
                return true;

            default:
                return true;
        }
    }

    /**
     * The thumb nearer to x; when both are equally near (e.g. on top of each other), the one
     * that can move towards x.
     */
    private int pickThumb(float x) {
        float lowDistance = Math.abs(x - valueToX(mLow));
        float highDistance = Math.abs(x - valueToX(mHigh));
        if (lowDistance < highDistance) {
            return THUMB_LOW;
        }
        if (highDistance < lowDistance) {
            return THUMB_HIGH;
        }
        // Tie-break example: both thumbs sit at max. A touch to their right picks the low thumb,
        // because high >= max and cannot move further. A touch left of the low thumb also picks
        // the low thumb. Otherwise the high thumb is picked.
        return x < valueToX(mLow) || mHigh >= mMax ? THUMB_LOW : THUMB_HIGH;
    }

    /**
     * Moves the pressed thumb to the value at x. A thumb cannot pass the other one nor break the
     * gap limits; it stops where a limit is reached.
     */
    private void moveThumb(float x) {
        int value = snap(xToValue(x));

        if (mPressedThumb == THUMB_LOW) {
            // Example: high 8, min gap 2, max gap 5. Dragging the low thumb to 9 stops it at 6,
            // and dragging it to 1 stops it at 3. The last step still clamps the result to min.
            int low = Math.min(value, mHigh - mMinGap);
            if (mMaxGap > 0) {
                low = Math.max(low, mHigh - mMaxGap);
            }
            applyValues(Math.max(mMin, low), mHigh, true);
        } else if (mPressedThumb == THUMB_HIGH) {
            // The same limits, mirrored: the high thumb stays at least min gap above low, at most
            // max gap above it, and never past max.
            int high = Math.max(value, mLow + mMinGap);
            if (mMaxGap > 0) {
                high = Math.min(high, mLow + mMaxGap);
            }
            applyValues(mLow, Math.min(mMax, high), true);
        }
    }
}
