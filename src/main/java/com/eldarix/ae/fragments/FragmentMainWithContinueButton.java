/*
 * Abstract fragment base that keeps a continue button in step with navigation: setupAction
 * configures the button from the loaded action, and cancelNavigation lifts the navigation block
 * and restores the button.
 */
package com.eldarix.ae.fragments;

import android.view.View;

import com.eldarix.ae.helpers.ContinueButtonView;

public abstract class FragmentMainWithContinueButton extends
    FragmentCommonVideoParams implements View.OnClickListener {

    protected ContinueButtonView continueButtonView;

    @Override
    public void cancelNavigation(boolean showDialog) {
        mIsBlockNavigation = false;
        continueButtonView.getButton().setAlpha(1.0f);

        continueButtonView.getButton().setEnabled(true);

        super.cancelNavigation(showDialog);
    }

    @Override
    public void setupAction() {
        super.setupAction();

        // Created once and reused, so later setupAction calls reconfigure the same button view.
        if (continueButtonView == null) {
            continueButtonView = new ContinueButtonView();
        }

        continueButtonView.setupFromAction(mLoadedAction, mView, this);
    }
}
