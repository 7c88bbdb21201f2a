/*
 * A ListView that remembers which child had focus before a layout pass and, when the bounds
 * changed, asks that child to take focus again afterwards.
 */
package com.eldarix.ae.Views.ArticleListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class AEListView extends ListView {

	public AEListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AEListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AEListView(Context context) {
		super(context);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Read before super.onLayout so the previously focused child is known even if the pass
        // changes focus.
        View focusedView = getFocusedChild();
        super.onLayout(changed, l, t, r, b);
        if (focusedView != null && changed == true) {
            // give focus back to the child that had it before the layout
            focusedView.requestFocus();
        }

    }
}
