/*
 * Stand-in for BlurView (eightbitlab.com.blurview.BlurView, 1.4/1.5 API), plain: a FrameLayout that, once set up
 * with the root view behind it, draws that content dimmed (a translucent dark layer over its area) instead of
 * blurred. The fluent settings of setupWith are taken and need nothing here, as there is no blur to tune. Before
 * setupWith (as when it is only a base class) it is a plain FrameLayout. Written from this app's calls only.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    private static final int DIM_COLOR = Color.argb(102, 0, 0, 0);

    private final Paint mDimPaint = new Paint();
    private ViewGroup mRootView;

    /** The settings chain returned by setupWith. */
    public class BlurViewFacade {

        public BlurViewFacade windowBackground(Drawable windowBackground) {
            return this;
        }

        public BlurViewFacade blurAlgorithm(BlurAlgorithm algorithm) {
            return this;
        }

        public BlurViewFacade blurRadius(float radius) {
            return this;
        }

        public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
            return this;
        }

        public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
            return this;
        }
    }

    public BlurView(Context context) {
        super(context);
        mDimPaint.setColor(DIM_COLOR);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDimPaint.setColor(DIM_COLOR);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDimPaint.setColor(DIM_COLOR);
    }

    /** Dims the content of rootView that lies behind this view. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        mRootView = rootView;
        invalidate();
        return new BlurViewFacade();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mRootView != null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mDimPaint);
        }
        super.dispatchDraw(canvas);
    }
}
