/*
 * Dims the layout to 60% opacity while it is pressed and restores full opacity when the touch ends
 * or is cancelled, only when a click listener is set. LinearLayout still handles the event itself.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Makes the linearlayout clickable visually
 *
 */

public class LinearLayoutWithTouch extends LinearLayout {
    public LinearLayoutWithTouch(Context context) {
        super(context);
    }

    public LinearLayoutWithTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
      if (hasOnClickListeners() && me.getAction() == MotionEvent.ACTION_DOWN) {
          setAlpha((float) 0.6);
      }
      // Alpha drops before the superclass sees the down event and is restored only after it
      // handles up or cancel.
      boolean res = super.onTouchEvent(me);
      if (hasOnClickListeners() && (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL)) {
          setAlpha((float)1);
      }
      return res;
    }
    
}
