/*
 * Renders a style item's CSS-like background in three layers. At the bottom is a GradientDrawable
 * carrying fill, rounded corners and border. Next comes an optional bitmap placed by
 * background-size and background-position. An optional linear-gradient drawable is painted last.
 * The constructor resolves everything from the StyleItem once: bitmap, scale mode, position
 * fractions, radius, stroke and color. draw then only computes rectangles from the current bounds.
 * shouldUseArticleViewBackgroundDrawable tells callers when this drawable is needed, and
 * hasBackgroundImage lets views such as AETextView keep their height for the image.
 */
package com.eldarix.ae.Views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;

import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.LinearColor;
import com.eldarix.ae.models.StyleItem;

public class ArticleViewBackgroundDrawable extends Drawable {
    /**
     * Bottom layer; holds fill color, corner radius and border stroke.
     */
    private GradientDrawable mGradient;
    /**
     * Top layer, drawn over the bitmap and the fill.
     */
    private Drawable mBackgroundGradient;
    private Bitmap mBitmap;
    private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Source and destination rectangles are reused on every draw rather than allocated.
     */
    private Rect mBitmapRect = new Rect();
    private Rect mDestRect = new Rect();
    private ScaleType mScaleType;
    /**
     * Set only when the style gives a non-empty first position word; it then overrides the
     * TOP_CENTER and cover placement.
     */
    private boolean mHasBackgroundPosition;
    /**
     * Fractions of the free space: 0 means left or top, 0.5 centre, 1 right or bottom.
     */
    private float mPositionLeft;
    private float mPositionTop;


    public ArticleViewBackgroundDrawable(StyleItem styleItem, boolean skipBorder) {
        String backgroundImage = styleItem.getBackgroundImage();
        // The bitmap loader is given a file name derived from the URL, not the URL itself.
        if (GlobalHelper.isHttpAddress(backgroundImage)) {
            // we already have url
            backgroundImage = GlobalHelper.fileNameForUrl(backgroundImage);
        }
        // May be null; draw then skips the image layer and hasBackgroundImage reports false.
        mBitmap = GlobalHelper.createBitmapForAsset(
                backgroundImage,
                styleItem.filter,
                false,
                styleItem.getWidthInPixels(),
                styleItem.getHeightInPixels());

        setBackgroundPosition(styleItem);

        // "cover" maps to SCALE_FILL and "contain" to SCALE_FIT; any other value, including empty,
        // draws the bitmap unscaled and centred at the top.
        if ("cover".equals(styleItem.getBackgroundSize())) {
            mScaleType = ScaleType.SCALE_FILL;
        } else if ("contain".equals(styleItem.getBackgroundSize())) {
            mScaleType = ScaleType.SCALE_FIT;
        } else {
            mScaleType = ScaleType.TOP_CENTER;
        }

        mGradient = new GradientDrawable();
        // set transparent color to let the background image be seen when it's present
        mGradient.setColor(Color.TRANSPARENT);

        // A linear color that cannot be parsed is logged, and no gradient layer is drawn.
        if (styleItem.getBackgroundLinearColor() != null) {
            LinearColor linearColor = JsonParseHelper.getLinearColorFromString(styleItem.getBackgroundLinearColor());
            if (linearColor != null) {
                mBackgroundGradient = ColorManager.getLinearGradient(linearColor);
            }
            else {
                Logger.e("aetrace","Linear color is invalid or null " + styleItem.getBackgroundLinearColor());
            }

        }

        if (styleItem.getRadiusInPixels() > 0) {
            mGradient.setCornerRadius(styleItem.getRadiusInPixels());
        }

        // A border is stroked only when a color is set and the caller does not skip it; the width
        // falls back to 1dp when the style gives none.
        if (styleItem.getBorderColor() != null && !skipBorder) {
            int width = GlobalHelper.dipToDevicePixels(1);
            if (styleItem.getBorderWidthInPixels() > 0) {
                width = styleItem.getBorderWidthInPixels();
            }

            mGradient.setStroke(width,styleItem.getBorderColor());
        }

        // Overrides the transparent fill; without a background color only the border and corners
        // of this layer show.
        if (styleItem.getBackgroundColor() != null) {
            mGradient.setColor(styleItem.getBackgroundColor());
        }
    }

    /**
     * True when any of these holds: an image is named, the radius is positive, a border color is
     * set, or both a background color and a linear color are given. For example, a style with only
     * a plain background color returns false.
     */
    public static boolean shouldUseArticleViewBackgroundDrawable(StyleItem styleItem) {
        return styleItem != null &&
                (styleItem.getBackgroundImage().length() > 0 ||
                        styleItem.getRadiusInPixels() > 0 ||
                        (styleItem.getBackgroundColor() != null && styleItem.getBackgroundLinearColor() != null) ||
                        styleItem.getBorderColor() != null);
    }

    public boolean hasBackgroundImage() {
        return mBitmap != null;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        // The gradient layer is painted before the size check; the check keeps the bitmap branches
        // from dividing by a zero width or height.
        mGradient.setBounds(bounds);
        mGradient.draw(canvas);
        if (bounds.height() == 0 || bounds.width() == 0) {
            return;
        }

        if (mBitmap != null) {
            // The bitmap keeps its own size unless contain is set, and it is shifted by a fraction
            // of the leftover space. For example, bounds 300 wide and a bitmap 100 wide leave
            // freeX 200, and "center" (0.5) puts it 100 from the left. A wider bitmap makes freeX
            // negative and shifts it left.
            if (mHasBackgroundPosition) {
                float bitmapWidth = mBitmap.getWidth();
                float bitmapHeight = mBitmap.getHeight();
                // The smaller ratio makes the whole bitmap fit inside the bounds.
                if (mScaleType == ScaleType.SCALE_FIT) {
                    // background-size: contain;
                    float scale = Math.min(((float)bounds.width())/((float)mBitmap.getWidth()),
                            ((float)bounds.height())/((float)mBitmap.getHeight()));

                    bitmapWidth = (scale) * (float)mBitmap.getWidth();
                    bitmapHeight = (scale) * (float)mBitmap.getHeight();
                }

                float freeX = ((float)bounds.width()) - bitmapWidth;
                int fixedLeft = (int)(mPositionLeft * freeX);
                float freeY = ((float)bounds.height()) - bitmapHeight;
                int fixedTop = (int)(mPositionTop * freeY);

                mDestRect.set(bounds.left + fixedLeft,
                        bounds.top + fixedTop,
                        bounds.left + fixedLeft + (int)bitmapWidth,
                        bounds.top + fixedTop + (int)bitmapHeight);
                canvas.drawBitmap(mBitmap, null, mDestRect, mBitmapPaint);
            }
            else if (mScaleType == ScaleType.TOP_CENTER) {
                // set source rect size to minimum size of bitmap and bounds
                mBitmapRect.set(0,
                        0,
                        Math.min(mBitmap.getWidth(), bounds.width()),
                        Math.min(mBitmap.getHeight(), bounds.height()));

                // set destination rect to same size as source rect (no scaling)
                mDestRect.set(mBitmapRect);
                // offsets rectangle's position to match with bounds
                mDestRect.offset(bounds.left, bounds.top);

                // Example: bounds 200 wide and a bitmap 300 wide give -100, so the source moves
                // right by 50 and the middle 200 columns show. A bitmap 100 wide gives 100, so the
                // destination moves right by 50. Vertically the image stays at the top and is
                // cropped at the bottom.
                int translateX = bounds.width()-mBitmap.getWidth();
                if (translateX < 0) {
                    // bitmap is wider than bounds, we need to crop left and right side
                    mBitmapRect.offset(-translateX/2, 0);
                }
                else {
                    // bitmap is narrower than bounds, we need to translate it to middle
                    mDestRect.offset(translateX/2, 0);
                }
                canvas.drawBitmap(mBitmap, mBitmapRect, mDestRect, mBitmapPaint);
            }
            else if (mScaleType == ScaleType.SCALE_FILL) {
                // background-size: cover
                float scale = Math.min((float)mBitmap.getWidth()/(float)bounds.width(),
                        (float)mBitmap.getHeight()/(float)bounds.height());

                float scaledBitmapWidth = scale * (float)bounds.width();
                float scaledBitmapHeight = scale * (float)bounds.height();

                mBitmapRect.set((int)(mBitmap.getWidth()-scaledBitmapWidth)/2,
                        0,
                        (int)(mBitmap.getWidth()+scaledBitmapWidth)/2,
                        (int)scaledBitmapHeight);
                canvas.drawBitmap(mBitmap, mBitmapRect, bounds, mBitmapPaint);
            }
            else if (mScaleType == ScaleType.SCALE_FIT) {
                // background-size: contain;
                float scale = Math.min(((float)bounds.width())/((float)mBitmap.getWidth()),
                        ((float)bounds.height())/((float)mBitmap.getHeight()));

                // Example: bounds 300x200 and a 100x100 bitmap give a scale of min(3, 2) = 2, so
                // the image is 200x200. xOffset is 50, giving a destination of 50-250 across,
                // aligned to the top, with nothing drawn below.
                float scaledBitmapWidth = (scale) * (float)mBitmap.getWidth();
                float scaledBitmapHeight = (scale) * (float)mBitmap.getHeight();

                int xOffset = (int)(bounds.width()-scaledBitmapWidth)/2;
                mDestRect.set(bounds.left + xOffset,
                        bounds.top,
                        bounds.right - xOffset,
                        bounds.top + (int)scaledBitmapHeight);

               canvas.drawBitmap(mBitmap, null, mDestRect, mBitmapPaint);
            }
        }

        // Drawn last so the gradient covers the bitmap and the fill where its colors are opaque.
        if (mBackgroundGradient != null) {
            mBackgroundGradient.setBounds(bounds);
            mBackgroundGradient.draw(canvas);
        }
    }

    private void setBackgroundPosition(StyleItem styleItem) {
        // Words are split on single spaces. For example, "right bottom" gives 1.0 and 1.0, and
        // "25% center" gives 0.25 and 0.5. An empty string leaves one empty word, so no position
        // is set.
        String[] backgroundPositionSplit = styleItem.getBackgroundPosition().split(" ");

        if (backgroundPositionSplit.length > 0 && backgroundPositionSplit[0].length() > 0) {
            mHasBackgroundPosition = true;
        }
        else {
            mHasBackgroundPosition = false;
            return;
        }

        // Always true here, because an empty first word has already returned.
        if (backgroundPositionSplit.length > 0) {
            // parse left-offset, either left/right/center/or perc
            String leftString = backgroundPositionSplit[0];
            // A first word that matches none of these cases leaves mPositionLeft at 0.
            if (leftString.contains("left")) {
                mPositionLeft = 0.0f;
            }
            else if (leftString.contains("right")) {
                mPositionLeft = 1.0f;
            }
            else if (leftString.contains("center")) {
                mPositionLeft = 0.5f;
            }
            else if (leftString.contains("%")) {
                // The percent sign is stripped, so "30%" becomes 30 and then the fraction 0.3.
                mPositionLeft = GlobalHelper.toInt(leftString.replaceAll("%","")) / 100.0f;
            }
        }

        // parse top-offset
        String rightString = "center";
        if (backgroundPositionSplit.length > 1) {
            rightString = backgroundPositionSplit[1];
        }
        if (rightString.contains("top")) {
            mPositionTop = 0.0f;
        }
        else if (rightString.contains("bottom")) {
            mPositionTop = 1.0f;
        }
        else if (rightString.contains("center")) {
            mPositionTop = 0.5f;
        }
        else if (rightString.contains("%")) {
            mPositionTop = GlobalHelper.toInt(rightString.replaceAll("%","")) / 100.0f;
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter reaches only the gradient layer, not the bitmap or the linear gradient.
        mGradient.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the fill may be transparent and rounded corners leave
        // uncovered pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Chosen once in the constructor from background-size.
     */
    private enum ScaleType {
        TOP_CENTER,
        SCALE_FIT,
        SCALE_FILL
    }
}
