/*
 * Builds a card-entry widget from the Stripe library, styled with the app's compat theme.
 */
package com.eldarix.ae.Views;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import com.eldarix.ae.R;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;
import com.stripe.android.view.CardMultilineWidget;

public class CardMultilineHelper {
    public static CardMultilineWidget createCardMultilineWidget(Activity activity,
                                                                ArticleViewItem item,
                                                                StyleItem style) {
        // The wrapper gives the widget AppBaseThemeCompat without changing the activity's own
        // theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(
                activity, R.style.AppBaseThemeCompat);
        return new CardMultilineWidget(ctw);
    }
}
