/*
 * Supplies the TextViews a ViewSwitcher swaps between: centred 24sp text with 10 px right padding,
 * coloured with the top-bar text colour resolved for the given action.
 */
package com.eldarix.ae.helpers;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.models.ActionItem;

public class TextSwitcherFactory implements ViewSwitcher.ViewFactory {
	private ActionItem mAction;
	
	public TextSwitcherFactory(ActionItem action) {
		mAction = action;
	}
	
	@Override
    public View makeView() {
        // Views are created on the main activity instance rather than the switcher's own context.
        TextView textView = new TextView(ActivityMain.getInstance());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(24);
        textView.setPadding(0, 0, 10, 0);
        
	    textView.setTextColor(ColorManager.getAppColorFromAction(AppColor.TopBarText, mAction));
        
        return textView;
    }

}
