/*
 * Stand-in for android-spinnerwheel's WheelVerticalView (antistatic.spinnerwheel): the vertical wheel, with the
 * selection divider drawn as a line above and below the middle item. Written from this app's calls only.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {

    private static final float DIVIDER_HEIGHT_DP = 2f;

    private Drawable mSelectionDivider;

    public WheelVerticalView(Context context) {
        super(context);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSelectionDivider(Drawable divider) {
        mSelectionDivider = divider;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSelectionDivider == null || getItemHeight() <= 0) {
            return;
        }
        int dividerHeight = mSelectionDivider.getIntrinsicHeight() > 0 ? mSelectionDivider.getIntrinsicHeight()
                : Math.round(DIVIDER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        int top = getPaddingTop() + (inner - getItemHeight()) / 2;
        int bottom = top + getItemHeight();
        mSelectionDivider.setBounds(0, top - dividerHeight, getWidth(), top);
        mSelectionDivider.draw(canvas);
        mSelectionDivider.setBounds(0, bottom, getWidth(), bottom + dividerHeight);
        mSelectionDivider.draw(canvas);
    }
}
