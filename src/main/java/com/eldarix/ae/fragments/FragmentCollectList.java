/*
 * Shows an action's description, an optional top image and a tappable list of options, then
 * submits the key of the chosen option. The options come from the action's list-values string,
 * which getListMap parses into an ordered map, one TextView per entry. The first entry is
 * preselected, so a non-empty list always has a selection. Tapping an entry dims and unstyles
 * every sibling before highlighting it. The continue click sends selectedItem through
 * CompleteActionHelper on the thread-pool executor.
 */
package com.eldarix.ae.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.FetchedDataListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentCollectList extends FragmentMainWithContinueButton implements FetchedDataListener {

	private ImageView imgTop;
	private WebTextView tvDescription;
	private LinearLayout llCollectList;
	private LinkedHashMap<String, String> listItems;
	
	// Action specific data 
	private String selectedItem = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mView is inflated before the superclass call, so the superclass runs with the layout
		// already set.
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_collect_list,container,false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		setupLayout();
		loadAction();

		return mView;
	}

	@SuppressLint("NewApi")
	private void setupLayout() {
		imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
		tvDescription = (WebTextView) mView.findViewById(R.id.tvDescription);
		llCollectList = (LinearLayout) mView.findViewById(R.id.llCollectList);
	}

	private void loadAction(){
		super.setupAction();
		
		// The top image is shown only for a non-empty portrait path; otherwise the view keeps the
		// visibility from its layout.
		if (mLoadedAction.getActionConfig().getImagePortrait().length() > 0) {
			GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
			imgTop.setVisibility(View.VISIBLE);
		}
		
		Logger.i("aetrace", "fieldtype1: "+mLoadedAction.getActionConfig().getFieldtype1());
		
		setupListItems();
		// The description is set after the list is built, centred.
		tvDescription.setupMessageFromAction(mLoadedAction, getActivity(), "center");
	}
	
	@Override
	public void onClick(View v) {
		super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());
		
		// The flag is true only when variable1 equals the app's configured language variable, so
		// completing this action also tells the task to update the language.
		boolean updateLanguageAfterComplete = false;
		if (mLoadedAction.getActionConfig().getVariable1().equals(AppData.getApplicationSettings().getConfig().getLanguageVariable())) {
			updateLanguageAfterComplete = true;
		}
		
		new CompleteActionHelper.SendTextDataAndCompleteActionTask(mBranchForAction,
				mLoadedAction,this,selectedItem,updateLanguageAfterComplete)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Parses alternating key and value records separated by semicolons, keeping their order. For
	 * example, "a;Apple;b;Banana" gives {a=Apple, b=Banana}. An odd trailing record has no value
	 * and is dropped: "a;Apple;b" stops when i reaches 2, giving {a=Apple}. A repeated key takes
	 * the later value but keeps its first position. An empty string splits to one record, so the
	 * map is empty.
	 */
	public static LinkedHashMap<String, String> getListMap(String list) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String records[] = list.split(";");
		for (int i = 0; i < records.length-1; ) {
			String key = records[i++];
			String value = records[i++];
			map.put(key, value);
			Logger.i("aetrace", "list key: "+key+" value: "+value);
		}
		return map;
	}

	@SuppressLint("NewApi")
	private void setupListItems() {
		
		// Each map key becomes a tag and each value becomes visible text.
		listItems = getListMap(mLoadedAction.getActionConfig().getListValues());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		Iterator<Map.Entry<String, String>> iterator = listItems.entrySet().iterator();
		while (iterator.hasNext()) {
			
			View newView = null;
			TextView tvLi = null;
			
			  Map.Entry<String, String> pair = iterator.next();

			  newView = inflater.inflate(R.layout.collect_list_item, null);
			  // The item layout's root must be a TextView, since it is cast directly.
			  tvLi = (TextView) newView;
			  // The key is kept in the tag so selectItem can read it back as the submitted value.
			  tvLi.setTag(pair.getKey());
			  tvLi.setText(pair.getValue());
			  
			  tvLi.setTextColor(ColorManager.getAppColor(AppColor.Text,this));
			  
			  tvLi.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      selectItem((TextView)v);
                  }
			  });

			  llCollectList.addView(newView);
		}
        // With at least one item, the first is selected at once, so isAllowContinue is true from
        // the start.
        if (llCollectList.getChildCount() > 0) {
            selectItem((TextView)llCollectList.getChildAt(0));
        }
	}

	/**
	 * resetSiblings first sets every item, including this one, to no background, normal weight and
	 * 0.7 alpha. This item then gets a one-pixel stroke in its own text colour, bold text and full
	 * alpha. The border needs API 16 for setBackground; bold and alpha apply on all levels.
	 */
	private void selectItem(TextView tvLi) {
		resetSiblings(tvLi);
		int[] attrs = new int[] { android.R.attr.dividerHorizontal };
		getActivity().obtainStyledAttributes(attrs).recycle();
		PaintDrawable border = new PaintDrawable();
		border.getPaint().setColor(tvLi.getCurrentTextColor());
		border.getPaint().setStyle(Paint.Style.STROKE);
		border.getPaint().setStrokeWidth(1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			tvLi.setBackground(border);
		}
		tvLi.setTypeface(null, Typeface.BOLD);
		tvLi.setAlpha(1f);
		// The submitted value is the tag, i.e. the map key, not the displayed text.
		selectedItem = String.valueOf(tvLi.getTag());
	}

	@SuppressLint("NewApi")
	private void resetSiblings(View v) {
		ViewGroup parent = (ViewGroup) v.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			TextView view = (TextView) parent.getChildAt(i);
			view.setBackground(null);
			view.setTypeface(null, Typeface.NORMAL);
			view.setAlpha(0.7f);
		}
	}

	@Override
	public boolean isAllowContinue() {
		if (selectedItem != null) {
			return true;
		}
		return false;
	}
}
