/*
 * A FragmentActivity base that, while monitoring is on, watches the window's visible height on
 * every global layout and sets the bottom padding of the viewPagerContainer LinearLayout to the
 * keyboard's height. startMonitoringForKeypadChange sets the flag, attaches the listener and sets
 * the detection threshold; onStart attaches it again if monitoring is on;
 * stopMonitoringForKeypadChange removes it. The listener compares each visible height with the
 * previous one to decide whether the keyboard was shown, hidden or resized.
 */
package com.eldarix.ae;

import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;

/**
 * Activity Super Class to be used in place of the "FragmentActivity" if resize on keyboard event is needed.
 * Resize on keyboard event can be turned on and off.
 *
 */
public class ActivityWithKeyboardResize extends FragmentActivity {
	
	/**
	 * The listener is attached only while this is true, so subclasses that never start monitoring
	 * get no padding changes.
	 */
	private boolean resizeOnKeypadChange = false;
	private boolean isKeyboardVisible = false;
	
	/**
	 * Start monitoring for key board events and resize the root layouts.
	 */
	public void startMonitoringForKeypadChange(){
		resizeOnKeypadChange = true;
		// The threshold is set right after attaching; the first layout callback only records a
		// baseline, so no comparison uses it before it has a value.
		attachGlobalLayoutListener();

        // Any value we know a keyboard will definitely be bigger than.
        MIN_KEYBOARD_HEIGHT_PX = GlobalHelper.dipToDevicePixels(100);
	}
	
	/**
	 * Stop monitoring for key board events
	 */
	public void stopMonitoringForKeypadChange(){
		resizeOnKeypadChange = false;
		detachListener();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Calling attach again is harmless: it does nothing when monitoring is off or a listener
        // already exists.
        attachGlobalLayoutListener();
    }
	
	/**
	 * Global layout listener watching the visible decor view height
	 */
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Zero until startMonitoringForKeypadChange sets it to 100 dp in device pixels.
     */
    int MIN_KEYBOARD_HEIGHT_PX;

	private void attachGlobalLayoutListener() {
		 if(resizeOnKeypadChange){
             final View decorView = getWindow().getDecorView();
			 // The null check keeps a single listener registered however often attach is called.
			 if(mGlobalLayoutListener == null){
                 Logger.i("aetrace.ui","attachGlobalLayoutListener");

                 mGlobalLayoutListener =
                         new ViewTreeObserver.OnGlobalLayoutListener() {
                             // Remember some values to observe how they change so we can decide what to do.
                             private int lastVisibleDecorViewHeight;
                             // Visible height from just before the keyboard appeared; the keyboard
                             // counts as hidden only when the height returns to exactly this
                             // value.
                             private int decorHeightBeforeKeypad;
                             private final Rect windowVisibleDisplayFrame = new Rect();

                             @Override
                             public void onGlobalLayout() {
                                 decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                                 final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                                 Logger.i("aetrace.ui","onGlobalLayout: visible height" + visibleDecorViewHeight + " view height:" + decorView.getHeight());
                                 // On the first callback the last height is still 0, so the height
                                 // is only recorded as a baseline.
                                 if (lastVisibleDecorViewHeight != 0) {
                                     // Shown means the visible height dropped by more than the
                                     // threshold: with a 300 px threshold, going from 1800 to 1000
                                     // passes since 1800 > 1300, and a 1920 px decor view with a
                                     // frame bottom of 1060 gives a keyboard height of 860.
                                     if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                                         // Calculate the displacement of the keyboard
                                         final int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;

                                         onKeyboardShown(currentKeyboardHeight);
                                         decorHeightBeforeKeypad = lastVisibleDecorViewHeight;
                                         isKeyboardVisible = true;
                                     } else if (decorHeightBeforeKeypad == visibleDecorViewHeight) {
                                         // Checked so onKeyboardHidden runs once, not on every
                                         // layout that keeps the original height.
                                         if(isKeyboardVisible){
                                             onKeyboardHidden();
                                         }
                                         isKeyboardVisible = false;
                                     } else if(isKeyboardVisible){
                                         // Calculate the displacement of the keyboard
                                         final int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                                         // A smaller change while the keyboard is up, such as its
                                         // suggestion strip appearing, only updates the padding.
                                         onKeyboardResize(currentKeyboardHeight);
                                     }
                                 }

                                 // Recorded on every pass so each layout is compared with the one
                                 // just before it.
                                 lastVisibleDecorViewHeight = visibleDecorViewHeight;
                             }
                         };
                 getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
             }
         }
	}
	
	 /**
	  * Remove listeners for key board events
	  */
	 private void detachListener(){
	     final View decorView = getWindow().getDecorView();
		 if(mGlobalLayoutListener != null){
             Logger.i("aetrace.ui","detachListener");
             decorView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
             // Cleared so a later attach builds and registers a new listener.
             mGlobalLayoutListener = null;
         }
	 }
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void onKeyboardResize(int height){
		Logger.i("aetrace.ui","onKeyboardResize:" + height);
	      // Looked up on each call; if the window has no view with this id, nothing changes, and a
	      // view that is not a LinearLayout would fail the cast.
	      LinearLayout rLayout = ((LinearLayout) this.getWindow()
	                .findViewById(R.id.viewPagerContainer));
		if (rLayout != null)
			rLayout.setPadding(rLayout.getPaddingLeft(), rLayout
					.getPaddingTop(), rLayout.getPaddingRight(), height);

	 }
	
	private void onKeyboardShown(int height){
	    Logger.i("aetrace.ui","onKeyboardShown:" + height);
	      LinearLayout rLayout = ((LinearLayout) this.getWindow()
	                .findViewById(R.id.viewPagerContainer));
		if (rLayout != null)
			rLayout.setPadding(rLayout.getPaddingLeft(), rLayout
					.getPaddingTop(), rLayout.getPaddingRight(), height);
	 }
	
	/**
	 * Resets the bottom padding to 0 and requests a new layout so the container fills the space
	 * the keyboard freed.
	 */
	private void onKeyboardHidden(){
	    Logger.i("aetrace.ui","onKeyboardHidden");
		LinearLayout rLayout = ((LinearLayout) this.getWindow()
	            .findViewById(R.id.viewPagerContainer));

        if (rLayout != null) {
		    rLayout.setPadding(rLayout.getPaddingLeft(), rLayout
			    .getPaddingTop(), rLayout.getPaddingRight(), 0);
		    rLayout.requestLayout();
        }
	 }
}
