/*
 * Shows a random digit string whose length comes from the action config, then replaces itself with
 * a FragmentNumbersPad that asks for those digits. The switch happens on click or, when the action
 * sets a number of seconds, on a timer started in onResume and cancelled in onStop.
 */
package com.eldarix.ae.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.LocalizationSystem;

import java.util.Random;

public class FragmentNumbersShow extends FragmentMainWithContinueButton implements View.OnClickListener {

    private TextView tvDescription;
    private TextView tvNumber;
    
    private final Handler mTimeoutHandler = new Handler();
    
    private Runnable mShowNextViewTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };    
    
    
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_numbers_show, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        
        setupLayout();
        loadData();
                
        return mView;
    }
    
    private void setupLayout() {
        tvNumber = (TextView)mView.findViewById(R.id.tvNumbers);
        tvDescription = (TextView)mView.findViewById(R.id.tvDescription);
        tvDescription.setText(LocalizationSystem.getLocalizedString("remember_numbers"));
        tvDescription.setTextColor(ColorManager.getAppColor(AppColor.Text, this));
    }    
    
    
     private void loadData() {
    	// The digits are built as a string, so leading zeros survive; with length 4 a result such
    	// as 0371 is possible.
    	Random rand = new Random();
    	String number = "";
    	for (int i=0; i<mLoadedAction.getActionConfig().getLength(); i++) {
    		// nextInt(10) yields 0 to 9, so each generated digit is in that range.
    		number = number +String.valueOf(rand.nextInt(10));
    	}
    	Logger.i("aetrace", "number:" + number);
    	 
    	tvNumber.setText(number);
    	
    	super.setupAction();
    }

     

 	@Override
 	public void onResume() {
 	    super.onResume();

 	    /**
 	     * When the action has a timeout configured, a runnable is scheduled that moves on to the
 	     * next view after that many seconds.
 	     */
 	    if (mLoadedAction.getActionConfig().getSeconds() != 0) {
 	        // Removing first stops a repeated resume from queuing a second timeout; for 5
 	        // configured seconds the delay is 5000 ms.
 	        mTimeoutHandler.removeCallbacks(mShowNextViewTask);
 	        mTimeoutHandler.postDelayed(mShowNextViewTask,
 	                mLoadedAction.getActionConfig().getSeconds() * 1000);
 	    }
 	}

    @Override
    public void onStop() {
        super.onStop();
        mTimeoutHandler.removeCallbacks(mShowNextViewTask);
    }

    private synchronized void onTimeout() {
        // mIsBlockNavigation lets the timeout navigate at most once; onClick ignores its view, so
        // null is passed.
        if (mIsBlockNavigation == false) {
            mIsBlockNavigation = true;
            mTimeoutHandler.removeCallbacks(mShowNextViewTask);
            onClick(null);
        }
    }
    
     
    @Override
    public synchronized void onClick(View v) {
    	
    	// The displayed text goes to the pad together with the same arguments, and only while the
    	// fragment is attached.
    	if (getActivity() != null) {
	    	final FragmentNumbersPad fragment = new FragmentNumbersPad();
	    	fragment.setArguments(getArguments());
	    	fragment.setStrNumber(tvNumber.getText().toString());
	    	ActivityMain.getInstance().showFragment(fragment);
    	}
    }
}
