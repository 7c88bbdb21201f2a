/*
 * Multi-token autocomplete text field whose text is its variable value. getVariableData returns
 * the current text and setVariableData replaces it. Before each filtering pass, if the adapter is
 * a MultiAutoCompleteAdapter, the field gives it the comma-split text that precedes the token
 * being typed.
 */
package com.eldarix.ae.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.eldarix.ae.Views.MultiAutoCompleteView.MultiAutoCompleteAdapter;
import com.eldarix.ae.models.ArticleViewItem;

@SuppressLint("AppCompatCustomView")
public class AEEditText extends MultiAutoCompleteTextView implements AEViewWithVariable {

	public AEEditText(Context context) {
		super(context);
	}

	public AEEditText(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	public AEEditText(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs, defStyle);
	}

	@Override
	public String getVariableData(ArticleViewItem viewItem) {
		return this.getText().toString();
	}

	@Override
	public void setVariableData(String data, ArticleViewItem viewItem) {
		this.setText(data);
	}

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {

        // start is where the current token begins, so for text "red,blue,gr" with start 9 the
        // adapter gets ["red", "blue"], because split drops the trailing empty string. It is set
        // before super so the filter can already read it.
        if (getAdapter() instanceof MultiAutoCompleteAdapter) {
            ((MultiAutoCompleteAdapter) getAdapter()).previousTokens = getText().toString().substring(0, start).split(",");
        }

        super.performFiltering(text, start, end, keyCode);
    }
}
