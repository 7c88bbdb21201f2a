/*
 * Adds one method, setupFromAction, to a plain Button; it centres the text and applies the text
 * colour, background and button font derived from an ActionItem.
 */
package com.eldarix.ae.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.eldarix.ae.models.ActionItem;

public class RoundButton extends Button {
    public RoundButton(Context context) {
        super(context);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setBackground was added in API 16, which is why the method is annotated with TargetApi
     * JELLY_BEAN.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setupFromAction(ActionItem action) {
        this.setGravity(Gravity.CENTER);
        this.setTextColor(ColorManager.getAppColorFromAction(AppColor.ButtonText, action));
        this.setBackground(GlobalHelper.getButtonBackgroundFromAction(action));
        StyleHelper.setTextFontForTextView(this, StyleHelper.AppStyle.AppStyleButton);
    }
}
