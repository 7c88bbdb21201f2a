/*
 * A text view for article items that works in two ways: it holds a single variable value that it
 * reads and writes through the item, or it shows rich text built from a list of child items. In
 * the rich-text case, each child's text run gets its own color, background, size, underline and
 * optional click handler. Touch events are bracketed by AEButtonHelper calls before and after the
 * standard handling. Measuring collapses the height to zero for empty text, unless the height is
 * exact or a background image needs room. The style's border is painted after the view's own
 * drawing.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;

import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AETextView extends android.support.v7.widget.AppCompatTextView implements AEViewWithVariable {
    /**
     * Kept only so dispatchDraw can paint the style's border.
     */
    private StyleItem style;

    public AETextView(Context context, StyleItem style) {
        super(context);
        this.style = style;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        AEButtonHelper.beforeOnTouchEvent(this,me);

        // The base result is returned unchanged; the helper calls around it do not alter it.
        boolean res = super.onTouchEvent(me);

        AEButtonHelper.afterOnTouchEvent(this,me);

        return res;
    }

    @Override
    public String getVariableData(ArticleViewItem viewItem) {
        // Reads the value stored on the item, not the displayed text, so text built by
        // setTextFromArray is not returned here.
        return viewItem.getValue();
    }

    @Override
    public void setVariableData(String data, ArticleViewItem viewItem) {
        setText(data);
        // measured again: an empty text had collapsed the height to zero (onMeasure), and a new
        // one-line text keeps the text layout's height, so setText alone does not re-measure
        requestLayout();
        viewItem.setValue(data);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure runs first so getMeasuredWidth is valid for the override below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);


        boolean hasBackgroundImage = false;
        if (getBackground() instanceof ArticleViewBackgroundDrawable) {
            hasBackgroundImage = ((ArticleViewBackgroundDrawable)getBackground()).hasBackgroundImage();
        }

        // Example: empty text with a wrap-style height spec (AT_MOST or UNSPECIFIED) measures to
        // the normal width and zero height; an EXACTLY 40px spec, or a drawable holding a bitmap,
        // keeps the base size.
        if (getText().length() == 0 &&
                heightMode != MeasureSpec.EXACTLY &&
                !hasBackgroundImage) {

            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }

    public void setTextFromArray(ArrayList<ArticleViewItem> children, final FragmentArticleView fragmentArticleView) {

        // BREAK_STRATEGY_SIMPLE is only available from API 23, so older devices keep the default
        // line breaking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        SpannableStringBuilder spannableBuilder= new SpannableStringBuilder();

        for (final ArticleViewItem child : children) {
            // Each child's content occupies the half-open range from startPos to endPos. For
            // example, children "Hi " and "there" give ranges 0-3 and 3-8, so each span styles
            // only its own run.
            int startPos = spannableBuilder.length();
            spannableBuilder.append(child.getContent());
            int endPos = spannableBuilder.length();
            StyleItem finalStyle = child.getFinalStyle();

            if (finalStyle.getColor() != null) {
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at a run's edges from taking on its
                // span.
                spannableBuilder.setSpan(new ForegroundColorSpan(finalStyle.getColor()), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (finalStyle.getBackgroundColor() != null) {
                spannableBuilder.setSpan(new BackgroundColorSpan(finalStyle.getBackgroundColor()), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A size of zero or less leaves the view's own text size for this run.
            if (finalStyle.getFontSize() > 0) {
                // the converted size is applied in device pixels as a span
                spannableBuilder.setSpan(new AbsoluteSizeSpan((int) GlobalHelper.fDipToDevicePixels(finalStyle.getFontSize())), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (finalStyle.isUnderlined()) {
                spannableBuilder.setSpan(new UnderlineSpan(), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (child.getOnclick() != null) {
                // ClickableSpan only receives taps when LinkMovementMethod is set, so it is
                // installed as soon as one child has an onclick.
                setMovementMethod(LinkMovementMethod.getInstance());

                // The span lives inside the view's text, so a weak reference keeps it from holding
                // the fragment. The reference may yield null by click time, and that null is
                // passed on.
                final WeakReference<FragmentArticleView> wFramgment = new WeakReference<>(fragmentArticleView);

                ClickableSpan span = new ClickableSpan() {

                    // Left empty so the default link look (link color and underline) is not
                    // applied; clickable runs keep the colors and underline from their style.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }

                    @Override
                    public void onClick(View widget) {
                        FragmentArticleView.handleOnClickEvent(wFramgment.get(),widget,child);
                    }
                };

                spannableBuilder.setSpan(span, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Replaces any previous text and its spans in one step.
        setText(spannableBuilder);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Painted after the view's own drawing so the border sits over the text and background.
        AERowView.drawBorder(canvas,style);
    }
}
