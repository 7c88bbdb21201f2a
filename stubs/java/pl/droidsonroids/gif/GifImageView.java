/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif.GifImageView): an ImageView that shows a
 * GifDrawable it is given (the drawable animates itself). Written from this app's calls only.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }
}
