/*
 * Layout holding a vertical wheel of list choices, whose selected key is the view's variable
 * value. setupListItemsWheel must run before getVariableData, because it locates the wheel and
 * fills the key and value lists and arrays from the item's content map. Index i refers to the same
 * map entry in all four collections. setVariableData ignores its input, so the selection is only
 * set by whoever builds the wheel.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.WheelVerticalView;

import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentCollectList;
import com.eldarix.ae.models.ArticleViewItem;

import java.util.ArrayList;
import java.util.Map;

public class AEFieldListContainer extends LinearLayout implements AEViewWithVariable {
	public ArrayList<String> listValues;
	public ArrayList<String> listKeys;
	public String[] arrValues;
	public String[] arrKeys;
	WheelVerticalView fieldListWheel;
	
	
	public AEFieldListContainer(Context context) {
		super(context);
	}
	
	public AEFieldListContainer(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AEFieldListContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getVariableData(ArticleViewItem viewItem) {
		// Returns the key, not the displayed value; a position outside the key array, such as on a
		// wheel with no items, yields null.
		int selectedItem = fieldListWheel.getCurrentItem();
		if (selectedItem >= 0 && selectedItem < arrKeys.length) {
			return arrKeys[selectedItem];
		}
		return null;
	}

	@Override
	public void setVariableData(String data, ArticleViewItem viewItem) {

	}

	public void setupListItemsWheel(ArticleViewItem item) {
		fieldListWheel = (WheelVerticalView) findViewById(R.id.city);

		listValues = new ArrayList<String>();
		listKeys = new ArrayList<String>();
		// Keys and values are appended together in the map's iteration order, which keeps the
		// parallel indexes aligned.
		for (Map.Entry<String, String> pair: FragmentCollectList.getListMap(item.getContent()).entrySet()) {
			listKeys.add(pair.getKey());
			listValues.add(pair.getValue());
		}

		arrValues = listValues.toArray(new String[listValues.size()]);
		arrKeys = listKeys.toArray(new String[listKeys.size()]);
	}
}
