// Stand-in for Stripe's com.stripe.android.view.CardMultilineWidget (stripe-android), card entry for
// payments: the card number, expiry date and CVC fields one under the other. Nothing is sent to Stripe.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CardMultilineWidget extends LinearLayout {

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addField("Card number", InputType.TYPE_CLASS_NUMBER);
        addField("MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        addField("CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private void addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
