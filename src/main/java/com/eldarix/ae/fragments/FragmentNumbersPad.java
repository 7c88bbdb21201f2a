/*
 * Shows one empty cell per digit of strNumber and has the player enter the digits in order with
 * ten round buttons, checking each against the stored string. setStrNumber must be called before
 * the view is created, because loadData builds the cells from it. Each press fills the current
 * cell, colours it right or wrong and moves a white highlight to the next one. The last press
 * locks input and completes the action with the overall result.
 */
package com.eldarix.ae.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.RoundButton;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.LocalizationSystem;

import java.util.ArrayList;

public class FragmentNumbersPad extends FragmentMain implements View.OnClickListener {

    private TextView tvDescription;
    private LinearLayout llayPlot;
    
    private boolean mIsCorrect = true;
    private int mCurrentCellIndex = 0;
    /**
     * Cells in left-to-right order; mCurrentCellIndex indexes this list and strNumber at the same
     * position.
     */
    private ArrayList<TextView> mNumberViews = new ArrayList<TextView>();
    private String strNumber = "";
    /**
     * Set once the last cell is filled, so further presses are ignored while completion runs.
     */
    private boolean mIsCompletingAction = false;    
    
    public void setStrNumber (String str) {
    	strNumber = str;
    }
      
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_numbers_pad, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        setupLayout();
        loadData();
        
        return mView;
    }
    
    private void setupLayout() {
        tvDescription = (TextView)mView.findViewById(R.id.tvDescription);
        tvDescription.setText(LocalizationSystem.getLocalizedString("repeat_numbers"));
        tvDescription.setTextColor(ColorManager.getAppColor(AppColor.Text, this));
        
        llayPlot = (LinearLayout)mView.findViewById(R.id.llayPlot);

        // Buttons are found by the tags 0 to 9, and a missing tag is skipped.
        for (int i = 0; i < 10; i++) {
            RoundButton btn = (RoundButton) mView.findViewWithTag(String.valueOf(i));
            
            if (btn != null) {
                btn.setupFromAction(mLoadedAction);
                btn.setOnClickListener(this);
            }
        }
    }    
    
    
     private void loadData() {
    	 // Each cell is one ninth of the device width.
    	 int cellWidth = GlobalHelper.getDeviceWidth() / 9;
    	 
    	 for (int i=0; i< strNumber.length(); i++) {
	    	 TextView tv = new TextView(getActivity());
	    	 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	 params.setMargins(5, 5, 5, 5);
	    	 tv.setLayoutParams(params);
	    	 
	    	 GradientDrawable gd = new GradientDrawable();
	    	 gd.setColor(Color.TRANSPARENT);
	    	 gd.setStroke(8, Color.WHITE);
	    	 tv.setBackgroundDrawable(gd);
	    	 tv.setText(" ");
	    	 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalHelper.dipToDevicePixels(20));
	    	 tv.setPadding(10, 10, 10, 10);
	    	 	    	 
	    	 llayPlot.addView(tv);
	    	 mNumberViews.add(tv);	    	 
    	 }
    	 
    	 // The first cell starts highlighted as the one to fill.
    	 TextView tvNext = mNumberViews.get(0); 
    	 tvNext.setBackgroundColor(Color.WHITE);     
    	 
    	 setupAction();    	 
    }     

     
    @Override
    public void onClick(View v) {    	
    	if (!mIsCompletingAction) {
	    	// The pressed button's label is the digit, compared as text with the character at the
	    	// current index: for strNumber 472, pressing 4, 1, 2 marks the cells right, wrong,
	    	// right and leaves mIsCorrect false.
	    	int number = Integer.valueOf(((TextView) v).getText().toString());
	    	
	    	final TextView tvCurrent = mNumberViews.get(mCurrentCellIndex);
	    	tvCurrent.setText(String.valueOf(number));
	    	
	    	if (String.valueOf(number).equals(String.valueOf(strNumber.charAt(mCurrentCellIndex)))) {
	    		tvCurrent.setBackgroundColor(ColorManager.getAppColor(AppColor.AnswerRight, this));
	    	}
	    	else {
	    		mIsCorrect = false;
	    		tvCurrent.setBackgroundColor(ColorManager.getAppColor(AppColor.AnswerWrong, this));
	    	}
	    	
	    	if (mCurrentCellIndex < mNumberViews.size()-1) {
	    		mCurrentCellIndex++;
	        	TextView tvNext = mNumberViews.get(mCurrentCellIndex); 
	        	tvNext.setBackgroundColor(Color.WHITE);     
	    	}
	    	else {
	    		// A correct answer plays the points sound, while a wrong one subtracts backward
	    		// points when the branch counts backwards; either way the completion task receives
	    		// mIsCorrect.
	    		mIsCompletingAction = true;
	    		
	    		if (mIsCorrect) {
	    			super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());
	    		}
	    		else {

	                if (mBranchForAction.isCountBackwardsEnabled()) {
	            		decreaseBackwardPoints(mLoadedAction);
	                }
	                
	    		}
	    		
    	        new CompleteActionHelper.CompleteNumbersActionTask(mBranchForAction, mLoadedAction, this, mIsCorrect)
        		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	    		
	    	}
    	}
    }
}
