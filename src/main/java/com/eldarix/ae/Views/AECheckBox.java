/*
 * getVariableData returns "1" when the box is checked and "0" otherwise. setVariableData sets the
 * checked state through GlobalHelper.getBoolean and leaves it unchanged when the data is null.
 */
package com.eldarix.ae.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.models.ArticleViewItem;

/**
 * Check box that holds a variable as "1" or "0".
 */

@SuppressLint("AppCompatCustomView")
public class AECheckBox extends CheckBox implements AEViewWithVariable {


    /**
     * The three constructors only forward to CheckBox, so creating the view in code or inflating
     * it with attributes and styles works as for a plain check box.
     */
    public AECheckBox(Context context) {
        super(context);
    }

    public AECheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AECheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public String getVariableData(ArticleViewItem item) {
        if(isChecked()){
            return "1";
        } else{
            return "0";
        }
    }

    @Override
    public void setVariableData(String data, ArticleViewItem item) {
        if(data != null){
            setChecked(GlobalHelper.getBoolean(data));
        }
    }
}
