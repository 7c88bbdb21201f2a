/*
 * Horizontal variant of AERowView, clearing its isVertical flag when constructed.
 */
package com.eldarix.ae.Views;

import android.content.Context;

class AERow extends AERowView {

    public AERow(Context context) {
        super(context);
        this.isVertical = false;
    }



}
