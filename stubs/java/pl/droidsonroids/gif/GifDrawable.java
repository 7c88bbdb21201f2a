/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif.GifDrawable), whose real decoder is a
 * native library that cannot load on a JVM: the platform's ImageDecoder decodes the GIF from a file, path or
 * stream into an AnimatedImageDrawable (a still image gives a plain drawable), which this Drawable draws and
 * animates. Like the library's, the animation starts as soon as the drawable is made. Written from this app's
 * calls only.
 */
package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class GifDrawable extends Drawable implements Animatable {

    private final Drawable mDecoded;

    private final Drawable.Callback mFrameCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    };

    public GifDrawable(File file) throws IOException {
        this(ImageDecoder.createSource(file));
    }

    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    /** Reads the whole stream (the caller closes it). */
    public GifDrawable(InputStream stream) throws IOException {
        this(ImageDecoder.createSource(ByteBuffer.wrap(readAll(stream))));
    }

    private GifDrawable(ImageDecoder.Source source) throws IOException {
        mDecoded = ImageDecoder.decodeDrawable(source);
        mDecoded.setCallback(mFrameCallback);
        start();
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("no GIF stream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void start() {
        if (mDecoded instanceof Animatable) {
            ((Animatable) mDecoded).start();
        }
    }

    @Override
    public void stop() {
        if (mDecoded instanceof Animatable) {
            ((Animatable) mDecoded).stop();
        }
    }

    @Override
    public boolean isRunning() {
        return mDecoded instanceof Animatable && ((Animatable) mDecoded).isRunning();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDecoded.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mDecoded.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDecoded.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDecoded.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDecoded.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDecoded.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
