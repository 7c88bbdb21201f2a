/*
 * Builds the list-choice wheel for an article item. It inflates the container, styles the wheel
 * and the text adapter from the StyleItem, and shows the display values that setupListItemsWheel
 * derives from the item's content. A scroll listener pauses pull-to-refresh while the wheel moves
 * and, when scrolling stops, may notify a value-changed listener. The item's stored value
 * preselects the matching entry.
 */
package com.eldarix.ae.Views;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

public class AEFieldListHelper {

	public static AEFieldListContainer createWheelViewContainer(LayoutInflater inflater, final StyleItem style,
			final ArticleViewItem viewItem, final SwipeRefreshLayout swipeRefreshLayout,
			final AEOnViewValueChangedListener listener) {

		final AEFieldListContainer returnView = (AEFieldListContainer) inflater
				.inflate(R.layout.article_field_list, null);
		final WheelVerticalView fieldListWheel = (WheelVerticalView) returnView.findViewById(R.id.city);

		ShapeDrawable shape = new ShapeDrawable();
		shape.getPaint().setColor(Color.argb(180, 0, 0, 0));
		fieldListWheel.setSelectionDivider(shape);

		if (!style.hasHeight()) {
			fieldListWheel.setVisibleItems(8);
		} else {
			fieldListWheel.setVisibleItems(20);
		}

		// Must run before arrKeys and arrValues are read, since it creates them. The adapter shows
		// the values, while the keys are what the container reports as its variable data.
		returnView.setupListItemsWheel(viewItem);
		final String[] arrKeys = returnView.arrKeys;
		final String[] arrValues = returnView.arrValues;
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				inflater.getContext(), arrValues);

		if (style.getColor() != null) {
			adapter.setTextColor(style.getColor());
		}

		float fontSize = StyleHelper.getFontSize(style, true);

		if (fontSize > 0) {
			adapter.setTextSize(fontSize);
		}

		adapter.setTextTypeface(StyleHelper.getTypeface(style, true));

		if (style.getChildrenStyle() != null) {
			adapter.setPadding(style.getChildrenStyle().getPadding());
		}

		//we need to disable swipe refresh when scrolling the list field of view
		final boolean swipeRefreshLayoutState = swipeRefreshLayout.isEnabled();
		// The enabled state is captured once when the wheel is built and restored after each
		// scroll. Any change made to the refresh layout in between is overwritten when scrolling
		// ends.
		fieldListWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				swipeRefreshLayout.setEnabled(false);
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				swipeRefreshLayout.setEnabled(swipeRefreshLayoutState);

				Logger.i("aetrace", "AVIEW selected item key: " + arrKeys[wheel.getCurrentItem()] +
								" value: " + arrValues[wheel.getCurrentItem()]);

				// Notify listeners
				if (listener != null && viewItem.getUpdate_on_entry() ) {
					// Passes the displayed value, not the key, and only when the item asks for
					// updates on entry.
					listener.onViewValueChanged(returnView, viewItem, viewItem.getVariable(), arrValues[wheel.getCurrentItem()] );
				}
			}
		});


		fieldListWheel.setViewAdapter(adapter);

		if (arrKeys.length > 0) {

			// Preselect an item
			int currentItem = 0;
			if (!TextUtils.isEmpty(viewItem.getValue())) {
				// The stored value is matched first as a key and then as a display value. If
				// neither matches, indexOf returns -1 and max clamps it to 0, so a value found in
				// neither list selects the first entry.
				currentItem = returnView.listKeys.indexOf(viewItem.getValue());
				if (currentItem < 0) {
					currentItem = Math.max(0, returnView.listValues.indexOf(viewItem.getValue()));
				}
			}
			fieldListWheel.setCurrentItem(currentItem);
			fieldListWheel.scroll(currentItem, 100);
		}

		LinearLayout llFieldList = (LinearLayout) returnView.findViewById(R.id.llFieldList);
 		StyleHelper.setStyleForFieldList(llFieldList, style);
		return returnView;
	}

}
