package com.eldarix.ae.Views;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;

import com.eldarix.ae.R;

/**
 * AEButtonHelper dims Views to simulate pressed feedback and
 * records the last tap point of a View.
 */
public class AEButtonHelper{

    /**
     * Call before the view handles the touch. Acts only on views that have a click listener and
     * are clickable.
     */
    public static void beforeOnTouchEvent(View view, MotionEvent event) {
        if (view.hasOnClickListeners() && view.isClickable()) {

            /**
             * On ACTION_DOWN over an enabled View call dimView() to simulate
             * the responsive feedback of highlighted buttons.
             */

            if (event.getAction() == MotionEvent.ACTION_DOWN && view.isEnabled()) {
                dimView(view);
            }

            /**
             * Capture the last tap point for later (in case the onClick gets called and wants
             * to know more about the tap details). The point is stored in window coordinates.
             */

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // getX and getY expect a pointer index; on ACTION_UP the one remaining pointer is
                // at index 0.
                int touchIndex = 0;
                try {
                    Point p = new Point();
                    view.setTag(R.id.tag_last_tap, p);
                    p.x = (int) event.getX(touchIndex);
                    p.y = (int) event.getY(touchIndex);
                    int viewCoords[] = new int[2];
                    view.getLocationInWindow(viewCoords);

                    // Example: a tap at (10, 20) in a view located at (100, 300) in the window is
                    // stored as (110, 320).
                    p.offset(viewCoords[0], viewCoords[1]);

                } catch (IllegalArgumentException e) {
                    // the pointer index is no longer valid; carry on without a tap point
                }
            }
        }
    }

    /**
     * Call after the view has handled the touch.
     */
    public static void afterOnTouchEvent(View view, MotionEvent event){
        if (view.hasOnClickListeners() &&
                (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL
                        || (!view.isClickable() && view.getAlpha() != 1f))) {
            /**
             * Clear the dim on ACTION_UP or ACTION_CANCEL, or when the View is no longer
             * clickable but still dimmed.
             */

            removeDim(view);
        }
    }

    public static void dimView( View view) {

        if (view != null) {

            // The casts require an Integer for tag_onclick_color and a String for tag_hilite.
            Integer dimColor = (Integer) view.getTag(R.id.tag_onclick_color);
            String hilite = (String) view.getTag(R.id.tag_hilite);

            /**
             * If an onClickColor is defined, set the layer paint in the view to impose
             * that color. Otherwise fade the view, unless highlighting is disabled.
             */

            if (dimColor != null) {
                Paint paint = new Paint();
                paint.setColorFilter(new PorterDuffColorFilter(dimColor, PorterDuff.Mode.SRC_ATOP));
                // The hardware layer makes the color filter apply to everything the view draws.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
                view.requestLayout();

            } else if (!"none".equals(hilite)) {
                // Only a hilite value of "none" disables fading; null or any other value halves
                // the opacity.
                view.setAlpha(0.5f);
            }
        }
    }

    /**
     * Removes the dim by clearing the layer paint and restoring full opacity.
     */

    public static void removeDim( View view) {
        // Views without a parent are left dimmed.
        if (view != null && view.getParent() != null) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            view.setAlpha(1.0f);
        }
    }

}
