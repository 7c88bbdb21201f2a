/*
 * A FrameLayout that can send all drag events to a single listener held through a WeakReference,
 * so the layout does not keep that listener alive. While the listener is still reachable, each
 * drag event goes to it with a null view and is reported as consumed, and children receive none.
 * Once it is cleared or collected, normal dispatch applies again.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class FrameLayoutDraggable extends FrameLayout {
    private WeakReference<OnDragListener> mOnDragListener = null;
    
    public FrameLayoutDraggable(Context context) {
        super(context);
    }    
    
    public FrameLayoutDraggable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutDraggable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }    

    /**
     * Replaces View's own registration: super is not called and only a weak reference is stored,
     * so the caller must keep a strong reference or events fall back to default dispatch.
     */
    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = new WeakReference<OnDragListener>(listener);
    }
    
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        if (mOnDragListener != null && mOnDragListener.get() != null) {
            mOnDragListener.get().onDrag(null, event);
            return true;
        }
        else {
            return super.dispatchDragEvent(event);
        }
    }     
}
