/*
 * AERowView variant whose constructor sets the inherited isVertical flag to true.
 */
package com.eldarix.ae.Views;

import android.content.Context;

class AEColumn extends AERowView {

    public AEColumn(Context context) {
        super(context);
        isVertical = true;
    }
}
