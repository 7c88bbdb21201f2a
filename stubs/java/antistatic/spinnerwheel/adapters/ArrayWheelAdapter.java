/*
 * Stand-in for android-spinnerwheel's ArrayWheelAdapter (antistatic.spinnerwheel.adapters), with the text size
 * taken as a float and the padding as a "top right bottom left" string (in dp) as this code calls them: makes one
 * centred TextView per array item, in the text colour, size, typeface and padding set. Written from this app's
 * calls only.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {

    private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
    private static final float DEFAULT_TEXT_SIZE_SP = 18f;
    private static final float DEFAULT_PADDING_DP = 4f;

    private final Context mContext;
    private final T[] mItems;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private float mTextSize = DEFAULT_TEXT_SIZE_SP;
    private Typeface mTypeface;
    /** left, top, right, bottom in px, or null for the default. */
    private int[] mPadding;

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setTextTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    /**
     * Padding of each item as "top right bottom left" in dp, positional like CSS without the shorthands: "8 4"
     * sets top 8 and right 4, the sides not given are 0. A trailing "dp", "px" or "pt" is ignored; null keeps the
     * default padding.
     */
    public void setPadding(String padding) {
        if (padding == null) {
            mPadding = null;
            return;
        }
        float density = mContext.getResources().getDisplayMetrics().density;
        int[] sides = new int[4];
        String[] parts = padding.trim().split("\\s+");
        for (int i = 0; i < parts.length && i < 4; i++) {
            sides[i] = Math.round(parseSize(parts[i]) * density);
        }
        // from top, right, bottom, left to left, top, right, bottom
        mPadding = new int[]{sides[3], sides[0], sides[1], sides[2]};
    }

    private static float parseSize(String text) {
        String number = text.replaceAll("(?i)(dp|px|pt)$", "");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public int getItemsCount() {
        return mItems == null ? 0 : mItems.length;
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount() || mItems[index] == null) {
            return "";
        }
        T item = mItems[index];
        return item instanceof CharSequence ? (CharSequence) item : item.toString();
    }

    /** A view showing the item at index, made in the adapter's text style. */
    public View getItem(int index, ViewGroup parent) {
        TextView view = new TextView(mContext);
        view.setText(getItemText(index));
        view.setTextColor(mTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        if (mTypeface != null) {
            view.setTypeface(mTypeface);
        }
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        if (mPadding != null) {
            view.setPadding(mPadding[0], mPadding[1], mPadding[2], mPadding[3]);
        } else {
            int p = Math.round(DEFAULT_PADDING_DP * mContext.getResources().getDisplayMetrics().density);
            view.setPadding(p, p, p, p);
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
