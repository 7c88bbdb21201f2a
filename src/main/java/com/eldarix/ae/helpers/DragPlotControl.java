/*
 * Lays out lines of word tokens as a wrapping paragraph of TextView children. Tokens containing
 * "[[" become equal-width blank slots, and getPlaceHolders hands their views out. Callers feed
 * lines through addLineWithTokens and the widest slot text through updatePlaceHolderLength; the
 * first onMeasure then builds every child, moving a pen through xPos and yPos and breaking text
 * across rows in placeTextView. Each child's position and size go into its LayoutParams, which
 * onLayout copies straight into child.layout. Later measure passes reuse the stored size, so
 * lines, slot text and text color must be set before the first measure.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class DragPlotControl extends ViewGroup {
    /**
     * Color for ordinary text runs, applied by addTextView as each child is added; changing it
     * later does not recolor children already built.
     */
    public int mTextColor = Color.WHITE;
    /**
     * Pen position in pixels for the next child, relative to the view's own left and top with no
     * padding offset; addNewLine resets x to zero and advances y.
     */
    private int xPos = 0;
    private int yPos = 0;
    /**
     * Row height: starts as the measured height of a single space and grows to the tallest child
     * added so far; addNewLine steps rows by it.
     */
    private int mCellHeight = 0;
    private int mMeasuredWidth = 0;
    private int mMeasuredHeight = 0;
    /**
     * Parent specs saved on the first measure so getTextViewWidth and getTextViewHeight can
     * measure children later under the same constraints.
     */
    private int mWidthMeasuredSpec = 0;
    private int mHeightMeasuredSpec = 0;
    private ArrayList<TextView> mPlaceHolders = new ArrayList<>();
    /**
     * Set on the first onMeasure; once true the children are never rebuilt.
     */
    private boolean mIsMeasured = false;
    /**
     * Set after a forced line break so the next run placed at the row start has its leading
     * whitespace removed.
     */
    private boolean mTrimNextLine = false;
    private boolean mLineHasPlaceholder = false;
    /**
     * Widest string seen by updatePlaceHolderLength, with its pixel width below; every slot shows
     * this text, so all slots share one width.
     */
    private String mPlaceHolder = "";
    private float mPlaceHolderWidth = 0;
    /**
     * One token list per source line; each list starts on a fresh row.
     */
    private ArrayList<ArrayList<String>> mLines = new ArrayList<>();

    public DragPlotControl(Context context) {
        super(context);
    }

    public DragPlotControl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DragPlotControl(Context context, AttributeSet attrs, int
            defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    /**
     * Carries the absolute x and y that addTextView assigns and onLayout reads; onLayout casts
     * every child's params to this class, and addTextView always supplies it.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private int x;
        private int y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Builds a 20sp TextView in the body font, switching to the drag-words font for slots, with
     * wrap-content params; real sizes come later from measuring against the saved parent specs.
     */
    private TextView createTextView(String text, boolean isPlaceholder) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(20.0f);
        StyleHelper.setTextFontForTextView(textView, StyleHelper.AppStyle.AppStyleBodyText);
        textView.setText(text);
        if (isPlaceholder) {
            StyleHelper.setTextFontForTextView(textView, StyleHelper.AppStyle.AppStyleDragWords);
        }
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        return (textView);
    }

    /**
     * Measures the string in the slot font and keeps it only if wider than the current widest, so
     * passing "ab" then "a" leaves "ab". Must run before the first measure.
     */
    public void updatePlaceHolderLength(String str) {
        TextView textView = createTextView(str, true);
        float width = textView.getPaint().measureText(str);
        if (width > mPlaceHolderWidth) {
            mPlaceHolderWidth = width;
            mPlaceHolder = str;
        }
    }

    public void addLineWithTokens(ArrayList<String> tokens) {
        mLines.add(tokens);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            child.layout(layoutParams.x, layoutParams.y, layoutParams.x + layoutParams.width,
                    layoutParams.y + layoutParams.height);
        }
    }

    private void addNewLine() {
        xPos = 0;
        // Rows are spaced by the current row height plus a 5dp gap, so the final height after the
        // closing break also includes one trailing gap.
        yPos += mCellHeight + GlobalHelper.dipToDevicePixels(5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are built and placed only on the first pass; later passes reuse the stored size.
        if (mIsMeasured) {
            setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
        } else {
            mIsMeasured = true;
            Logger.i("dragplot", "measuring plot");
            // Starts the build from an empty group with the pen at the origin.
            removeAllViews();
            xPos = 0;
            yPos = 0;
            mWidthMeasuredSpec = widthMeasureSpec;
            mHeightMeasuredSpec = heightMeasureSpec;
            // Width available for text is the spec size minus horizontal padding; it is both the
            // reported width and the wrap limit in placeTextView.
            mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
            // A single-space TextView gives the starting row height before any real child is
            // measured.
            TextView textView = createTextView(" ", false);
            textView.measure(getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(), textView.getLayoutParams().width),
                    getChildMeasureSpec(heightMeasureSpec,
                            getPaddingTop() + getPaddingBottom(), textView.getLayoutParams().height));

            mCellHeight = textView.getMeasuredHeight();

            int maxAvailableSpaceInLine =
                    MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();

            // Slots are tagged 1, 2, 3 and so on in reading order, counted across all lines.
            int tag = 1;
            for (ArrayList<String> tokenLine : mLines) {
                // Each source line starts on a fresh row unless the pen is already at the left
                // edge.
                if (xPos > 0) {
                    addNewLine();
                }
                for (String token : tokenLine) {
                    // Any token containing "[[" becomes a slot; its own text is dropped and the
                    // widest placeholder string is shown instead.
                    if (token.contains("[[")) {
                        textView = createTextView(mPlaceHolder, true);
                        textView.setPadding(10, 0, 10, 0);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTag(tag);
                        tag++;
                        int width = getTextViewWidth(textView);
                        // A slot is never split: with 100px left on the row and a 120px slot, the
                        // row breaks first. A slot wider than a whole row is still placed after
                        // the break.
                        if (maxAvailableSpaceInLine - xPos < width) {
                            addNewLine();
                        }
                        addTextView(textView, xPos, yPos, width, true);
                        mPlaceHolders.add(textView);
                        // A 10px horizontal gap follows each slot.
                        xPos += width + 10;
                    } else {
                        // placeTextView returns whatever did not fit, so this loop keeps placing
                        // the remainder on new rows until nothing is left.
                        while (token.length() > 0) {
                            token = placeTextView(token);
                        }
                    }
                }
            }
            // Closes the last row so yPos includes its height.
            if (xPos > 0) {
                addNewLine();
            }
            mMeasuredHeight = yPos;
            setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
        }
    }

    /**
     * Returns the live list filled during the first measure; it is empty before that.
     */
    public ArrayList<TextView> getPlaceHolders() {
        return (mPlaceHolders);
    }

    // Places TextView in line or breaks it halves and places one half on next line.
    // Returns second half of text after breaking it in halves or unadjusted text on other cases
    private String placeTextView(String testString) {
        // Drops the space where a break happened, but only at the very start of the row that
        // follows a break.
        if (xPos == 0 && mTrimNextLine) {
            mTrimNextLine = false;
            testString = testString.replaceAll("^\\s+", "");
        }
        TextView textView = createTextView(testString, false);
        int width = getTextViewWidth(textView);
        // Text that fits is added whole; a width exactly equal to the space left also counts as
        // not fitting.
        if (mMeasuredWidth - xPos <= width) {
            int spaceLeftOnLine = mMeasuredWidth - xPos;
            // Splits on single spaces and re-appends one space per word, then grows a prefix word
            // by word until it no longer fits in the space left.
            String[] separatedWords = testString.trim().split(" ");
            ArrayList<String> adjustedWords = new ArrayList<>();
            for (String word : separatedWords) {
                adjustedWords.add(word + " ");
            }
            String testString2 = "";
            String adjustedString = "";
            for (String word : adjustedWords) {
                testString2 += word;
                TextView textView2 = createTextView(testString2, false);
                int width2 = getTextViewWidth(textView2);
                if (spaceLeftOnLine > width2) {
                    adjustedString += word;
                    continue;
                }
                // At a row start where not even the first word fits, that word is placed anyway so
                // the caller's loop advances. With the pen mid-row and nothing fitting, an empty
                // view is added and the whole text comes back for the next row.
                if (adjustedString.isEmpty() && xPos == 0) {
                    adjustedString = word;
                }
                // The last measured TextView is reused to show only the words that fit, and is
                // measured again for its own width.
                textView2.setText(adjustedString);
                textView.setTextColor(mTextColor);
                addTextView(textView2, xPos, yPos, getTextViewWidth(textView2), false);

                addNewLine();
                mTrimNextLine = true;

                // Returns second half of text after breaking it in halves
                return testString.substring(Math.min(adjustedString.length(), testString.length()));
            }
        } else {
            addTextView(textView, xPos, yPos, width, false);
            xPos += width;
        }
        return ("");
    }

    /**
     * Stores position and size on fresh params, then raises the shared row height. Height is
     * measured under the view's previous wrap-content params, because the new ones attach only
     * afterwards. A 40px child after 30px rows raises mCellHeight to 40 for it and for later
     * children.
     */
    private void addTextView(TextView textView, int left, int top, int width, boolean isPlaceholder) {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.x = left;
        layoutParams.y = top;
        layoutParams.width = width;
        layoutParams.height = getTextViewHeight(textView);
        // To get offset between rows we have to know max height of the cell
        mCellHeight = Math.max(mCellHeight, layoutParams.height);
        // By setting all cells height to the max cell height we keep vertical offset correct
        layoutParams.height = mCellHeight;
        textView.setLayoutParams(layoutParams);

        // Slots use white text on a white background, so their text only reserves space.
        if (!isPlaceholder) {
            textView.setTextColor(mTextColor);
        } else {
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.WHITE);
        }

        addView(textView);
    }

    private int getTextViewHeight(TextView textView) {
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        textView.measure(getChildMeasureSpec(mWidthMeasuredSpec,
                getPaddingLeft() + getPaddingRight(), layoutParams.width),
                getChildMeasureSpec(mHeightMeasuredSpec,
                        getPaddingTop() + getPaddingBottom(), layoutParams.height));
        return (textView.getMeasuredHeight());
    }

    /**
     * Measures with the saved parent specs and the view's current params; callers use it before
     * addTextView replaces those params.
     */
    private int getTextViewWidth(TextView textView) {
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        textView.measure(getChildMeasureSpec(mWidthMeasuredSpec,
                getPaddingLeft() + getPaddingRight(), layoutParams.width),
                getChildMeasureSpec(mHeightMeasuredSpec,
                        getPaddingTop() + getPaddingBottom(), layoutParams.height));
        return (textView.getMeasuredWidth());
    }
}
