/*
 * Wraps a MainMenuItem as a dot menu row with an icon and text. getView inflates the row once and
 * caches it, and both color setters go through getView, so they work whether or not the row has
 * been shown yet.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.models.MainMenuItem;

public class DotMenuItem
{
	public enum Type { button, image, player };

	public enum State { active, inactive, hidden };

	private Context context;

	private MainMenuItem menuItem;

	private LinearLayout mView;

	public boolean bottomSpacer;

	public DotMenuItem(Context context, MainMenuItem menuItem)
	{
		this.context = context;
		this.menuItem = menuItem;
	}

	/**
	 * The context argument is used only on the first call, when the row is inflated; later calls
	 * return the cached row whatever context is passed.
	 */
	public LinearLayout getView(Context context)
	{
		if (mView != null)
		{
			return mView;
		}

		Logger.i("aetrace", "DOTMENU creating view for dot menu item: " + menuItem.getText());

		mView = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dot_menu_item_button, null);

		ImageView iv = (ImageView) mView.findViewById(R.id.dotMenuItemIcon);
		TextView tv = (TextView) mView.findViewById(R.id.dotMenuItemText);

		// A share action with the ic_share icon gets the bundled share drawable; any other icon is
		// loaded from its path.
		if (menuItem.getAction().equals("share")
    && menuItem.getIcon().equals("ic_share")) {
			iv.setImageResource(R.drawable.ic_share_black_36dp);
    }
		else 
			GlobalHelper.getImageFromPathForView(menuItem.getIcon(), iv);

		tv.setText(menuItem.getText());

		StyleHelper.setTextFontForTextView(tv, StyleHelper.AppStyle.AppStyleTopRightMenuItem);

		return mView;
	}

	public void setBackgroundColor(int color)
	{
		getView(context).setBackgroundColor(color);
	}

	public void setTextColor(int color)
	{
		TextView tv = (TextView) getView(context).findViewById(R.id.dotMenuItemText);

		tv.setTextColor(color);
		
		// mView is non-null here because the getView call above has already inflated it.
		ImageView iv = (ImageView) mView.findViewById(R.id.dotMenuItemIcon);
		
		// The color tints the icon as well as the text.
		iv.setColorFilter(color);
	}

	public MainMenuItem getMenuItem()
	{
		return menuItem;
	}

}
