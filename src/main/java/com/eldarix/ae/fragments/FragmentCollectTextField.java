/*
 * Shows an action's description and optional portrait image above a single-line text field, and
 * sends the entered text to complete the action. onCreateView runs setupLayout to find and style
 * the views, then loadAction to fill them from the loaded action, which relies on the views
 * already being found. While the field holds text the accept button is fully opaque, and
 * isAllowContinue applies the same non-empty test behind a null guard. onClick passes the text,
 * the branch, the action and this fragment as listener to a background task.
 */
package com.eldarix.ae.fragments;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.FetchedDataListener;

/**
 * This fragment is used to collect a simple piece of input text.  
 */
public class FragmentCollectTextField extends FragmentMainWithContinueButton implements FetchedDataListener {

	private ImageView imgTop;
    private WebTextView tvDescription;
    private Button btnAccept;
    private EditText editText1;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = (ViewGroup) inflater.inflate(R.layout.fragment_collect_text_field, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		// loadAction touches tvDescription, imgTop, btnAccept and editText1, all of which are
		// assigned in setupLayout, so that call has to come first.
		setupLayout();
		loadAction();

		return mView;
	}

	@SuppressLint("NewApi")
	private void setupLayout() {
		imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
		tvDescription = (WebTextView) mView.findViewById(R.id.tvDescription);
        editText1 = (EditText) mView.findViewById(R.id.editText1);

        allowContinue = false;

        btnAccept = (Button) mView.findViewById(R.id.btnAccept);

        LinearLayout llEditText=(LinearLayout) mView.findViewById(R.id.llEditText);
        GradientDrawable shapeTextAreaBackground = new GradientDrawable();

        // Rounds the field's container with the configured button radius and fills it with the top
        // bar colour.
        shapeTextAreaBackground.setCornerRadius(AppData.getLocalSettings().getButtonRadius());
        shapeTextAreaBackground.setColor(ColorManager.getAppColor(AppColor.TopBar, this));

        llEditText.setBackgroundDrawable(shapeTextAreaBackground);
    }

	private void loadAction() {

		super.setupAction();
		Logger.i("aetrace", "fieldtype1: " + mLoadedAction.getActionConfig().getFieldtype1());
		Logger.i("aetrace", "file1_type: " + mLoadedAction.getActionConfig().getFile1_type());

        tvDescription.setupMessageFromAction(mLoadedAction, getActivity(), "center");

        // Only a non-empty portrait path loads an image and reveals imgTop; for an empty path the
        // view keeps its layout visibility.
        if (mLoadedAction.getActionConfig().getImagePortrait().length() > 0) {

            GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
            imgTop.setVisibility(View.VISIBLE);
        }

        // The button starts dimmed to show that nothing has been typed yet. The watcher below
        // raises it to full opacity while there is text and dims it again when it is emptied.
        btnAccept.setAlpha(0.4f);
        // The soft keyboard shows a Done action for this field.
        editText1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The check uses the full current text, not the changed span. Pasting "ab" into an
                // empty field gives length 2 and full opacity, and deleting both characters gives
                // 0 and 0.4 again.
                if (charSequence.length() > 0) {
                    btnAccept.setAlpha((float) 1.0);
                } else {
                    btnAccept.setAlpha(0.4f);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
	public void onClick(View v) {

        super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());

        // The text is captured when the button is tapped, and THREAD_POOL_EXECUTOR lets the task
        // run alongside other AsyncTasks rather than one after another.
        new CompleteActionHelper.SendTextDataAndCompleteActionTask(mBranchForAction, mLoadedAction, this, editText1.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    @Override
    public boolean isAllowContinue() {

        // Returns false instead of throwing when called before setupLayout has found the field, or
        // when the field has no text object.
        if(editText1 == null || editText1.getText() == null){
            return false;
        }

        return editText1.getText().toString().length() > 0;
    }

}
