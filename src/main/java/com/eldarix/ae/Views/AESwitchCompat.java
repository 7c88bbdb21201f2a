/*
 * A switch that stores its bound variable as "1" when checked and "0" otherwise, and restores its
 * state from a string through GlobalHelper.getBoolean.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.models.ArticleViewItem;

public class AESwitchCompat extends SwitchCompat implements AEViewWithVariable{
    public AESwitchCompat(Context context) {
        super(context);
    }

    public AESwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AESwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public String  getVariableData(ArticleViewItem viewItem) {
        // The item argument is not consulted; only the checked state decides the result.
        return isChecked() ? "1" : "0";
    }

    @Override
    public void setVariableData(String data, ArticleViewItem viewItem) {
        // A null value leaves the current checked state unchanged.
        if(data != null) {
            setChecked(GlobalHelper.getBoolean(data));
        }
    }
}
