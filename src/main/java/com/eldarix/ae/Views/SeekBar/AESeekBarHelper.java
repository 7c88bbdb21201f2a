/*
 * Builds a slider from an ArticleViewItem and a StyleItem, wraps it in a FrameLayoutWithVariable
 * and returns the wrapper. The track is two layers: a full-width bar in the right-track colour,
 * and a clipped bar in the left-track colour that grows with progress. SeekBar progress starts at
 * zero, so the item's minimum is subtracted whenever progress is set and added back whenever a
 * value is read. getSeekBarProgress snaps each read value to the step. Changes reach the listener
 * as strings, and getVariableData and setVariableData apply the same offset conversion.
 */
package com.eldarix.ae.Views.SeekBar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.eldarix.ae.Views.AEOnViewValueChangedListener;
import com.eldarix.ae.Views.AEViewWithVariable;
import com.eldarix.ae.Views.FrameLayoutWithVariable;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

import pl.droidsonroids.gif.GifDrawable;

public class AESeekBarHelper {

    public static View createSeekBar(final ArticleViewItem item, final StyleItem style, final Context context, final AEOnViewValueChangedListener listener) {

        final AESeekBar seekBar = new AESeekBar(context);
        seekBar.incrementProgressBy(item.getStep());
        int rightTrackColor = ColorManager.parseColor(item.getRightTrackColor());

        int trackHeight = item.getTrackHeight();

        // A track height of zero falls back to 1dp in device pixels, so both track layers still
        // have something to draw.
        if (trackHeight == 0) {
            trackHeight = GlobalHelper.dipToDevicePixels(1);
        }

        SeekBarBackgroundDrawable seekBarBackgroundDrawable = new SeekBarBackgroundDrawable(rightTrackColor, trackHeight);

        int leftTrackColor = ColorManager.parseColor(item.getLeftTrackColor());
        ColorDrawable progressDrawable = new ColorDrawable(leftTrackColor);
        // The left-track color fills from the start edge up to the thumb.
        SeekBarProgressDrawable clipProgressDrawable = new SeekBarProgressDrawable(progressDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL, trackHeight);
        // The background layer is listed first, so the clipped progress layer paints over it.
        Drawable[] layers = {seekBarBackgroundDrawable, clipProgressDrawable};
        LayerDrawable progressLayerDrawable = new LayerDrawable(layers);

        // The tint is applied only when the item gives a colour and a default thumb exists;
        // SRC_ATOP keeps the thumb's shape and recolours it.
        if (item.getThumbColor() != null && seekBar.getThumb() != null) {
            seekBar.getThumb().setColorFilter(item.getThumbColor(), PorterDuff.Mode.SRC_ATOP);
        }

        // A bitmap result replaces the default thumb; GIF results are ignored and leave the thumb
        // as it is.
        GlobalHelper.getImageFromPath(item.getThumbImage(), false, 0, 0, new GlobalHelper.DownloadResTaskObserver() {
            @Override
            public void onImageAvailable(Bitmap bitmap, boolean freshImageJustDownloaded) {
                if (bitmap != null) {
                    // The size comes from the item's thumb height if it is positive, else the
                    // style height, else 20dp. The bitmap is scaled to a height-by-height square,
                    // so its aspect ratio is not kept.
                    int height = style.getHeightInPixels();

                    // can override image size separately
                    if (item.getThumbHeightInPixels() > 0) {
                        height = item.getThumbHeightInPixels();
                    }

                    if (height == 0) {
                        height = GlobalHelper.dipToDevicePixels(20);
                    }

                    Bitmap correctSizedBitmap = Bitmap.createScaledBitmap(bitmap, height, height, false);
                    Drawable drawable = new BitmapDrawable(context.getResources(), correctSizedBitmap);
                    seekBar.setThumb(drawable);
                    // Padding of half the thumb width on each side keeps the thumb inside the view
                    // at both ends; a 40px thumb gives 20px of padding on each side.
                    seekBar.setPadding(correctSizedBitmap.getWidth() / 2, 0, correctSizedBitmap.getWidth() / 2, 0);
                }
            }

            @Override
            public void onImageAvailable(GifDrawable drawable, boolean freshImageJustDownloaded) {
                //do nothing
            }
        }, null);

        seekBar.setProgressDrawable(progressLayerDrawable);

        // The range is shifted so that progress runs from zero: min 10 and max 50 give setMax(40),
        // and a value of 25 becomes progress 15.
        seekBar.minValue = item.getMinValue();
        // api < 26 doesn't support min value
        seekBar.setMax(item.getMaxValue() - seekBar.minValue);
        seekBar.setProgress(GlobalHelper.toInt(item.getValue()) - seekBar.minValue);

        // setSplitTrack exists only from Lollipop on; turning it off lets the track run unbroken
        // under the thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setSplitTrack(false);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Raw progress is zero-based, so passing the minimum as the offset turns it into a
                // real value. With min 10, step 5 and raw 17: 17/5*5 = 15, plus 10 gives 25.
                // Snapping is counted from zero, not from the minimum.
                int progressWithStep = getSeekBarProgress(progress, item.getStep(), item.getMinValue());
                // Writing the snapped value back, minus the minimum, moves the thumb onto the step
                // grid; in the example above progress becomes 15.
                seekBar.setProgress(progressWithStep - item.getMinValue());

                if (listener != null) {
                    // The listener gets the real value, minimum included, as a string, together
                    // with the item's variable name.
                    listener.onViewValueChanged(seekBar, item, item.getVariable(), String.valueOf(progressWithStep));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        FrameLayoutWithVariable frameLayoutWithVariable = new FrameLayoutWithVariable(context);
        frameLayoutWithVariable.addView(seekBar);
        seekBar.setLayoutParams(seekBar.getLayoutParams());

        // The slider fills the wrapper's width, takes its own height and is centred in the
        // wrapper.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER; //FOR CENTER.
        seekBar.setLayoutParams(params);

        return frameLayoutWithVariable;
    }

    /**
     * Integer division truncates the progress down to a multiple of step before adding offset;
     * progress 17, step 5, offset 10 gives 25. A step of zero leaves progress unsnapped.
     */
    public static int getSeekBarProgress(int progress, int step, int offset) {
        if (step == 0) {
            return progress + offset;
        }
        return (progress / step) * step + offset;
    }

    /**
     * A SeekBar that keeps the item's minimum so that stored variable values and zero-based
     * progress can be converted both ways.
     */
    @SuppressLint("AppCompatCustomView")
    private static class AESeekBar extends SeekBar implements AEViewWithVariable {
        /**
         * createSeekBar sets this before any setProgress call; the default of 0 means no offset.
         */
        public int minValue = 0;

        AESeekBar(Context context) {
            super(context);
        }

        @Override
        public String getVariableData(ArticleViewItem item) {
            int value = getProgress();

            // Reads snap to the step and add the item's minimum back. setVariableData subtracts
            // the stored minValue, which createSeekBar takes from the same item.
            value = getSeekBarProgress(value, item.getStep(), item.getMinValue());

            Logger.i("aetrace", "AVIEW will have to list values update variable: " + item.getVariable() + " with value: " + value);

            return String.valueOf(value);
        }

        @Override
        public void setVariableData(String value, ArticleViewItem item) {
            setProgress(GlobalHelper.toInt(value) - minValue);
        }
    }
}
