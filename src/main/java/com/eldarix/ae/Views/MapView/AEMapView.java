/*
 * Draws a map without tiles. Positions are projected with Web Mercator onto a square plane whose
 * side is WORLD_DP times the density times 2^zoom. The camera is a centre LatLng plus a fractional
 * zoom, and every drawing and hit test reprojects from it. The constructor parses the markers and
 * the starting camera, picks colours from map_type and wires the gesture detectors. onSizeChanged
 * fits the markers once the size is known, unless the user or an earlier fit already set the
 * camera. Pan and zoom gestures rewrite mCenter and mZoom and invalidate, and taps pick a marker
 * by the same rectangles that onDraw paints.
 */
package com.eldarix.ae.Views.MapView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.AEMapMarker;
import com.eldarix.ae.models.ArticleViewItem;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The "map" component, drawn plainly: a Web Mercator plane (256dp wide at zoom 0, doubling with
 * each zoom level) shown as a background by map_type with a grid of parallels and meridians, and
 * the item's markers as pins (or their icon) at their projected positions.
 *
 * The camera starts at position ("lat,lon") and zoom. Unless disable_fit_bounds is set, it fits
 * all markers instead. Unless static_map is set, the map pans by dragging and zooms by pinching or
 * double tapping. Tapping a marker shows its title and snippet and runs its onclick commands.
 */
public class AEMapView extends View {

    private static final String TAG = "aetrace";
    /**
     * Side of the world plane at zoom 0 in dp; each zoom level doubles it, so at zoom 12 it is 256
     * × 4096 = 1,048,576 dp.
     */
    private static final float WORLD_DP = 256f;
    private static final double DEFAULT_ZOOM = 12;
    private static final double MIN_ZOOM = 0;
    /**
     * Zoom is a double so pinches can leave it between levels; clampZoom keeps every camera change
     * within MIN_ZOOM..MAX_ZOOM.
     */
    private static final double MAX_ZOOM = 21;
    /**
     * Fitting never zooms closer than this, e.g. for a single marker.
     */
    private static final double MAX_FIT_ZOOM = 16;
    private static final int DEFAULT_HEIGHT_DP = 200;
    /**
     * Margin kept on each side when fitting; fitToMarkers subtracts it twice from both width and
     * height.
     */
    private static final int FIT_PADDING_DP = 40;
    /**
     * Height of a drawn pin and of every icon after scaling; a pin is three quarters as wide as it
     * is tall.
     */
    private static final int PIN_DP = 32;
    private static final int GRID_SPACING_DP = 80;
    /**
     * Degree steps for the grid, from coarse to fine; drawGrid keeps the last one that is still at
     * least GRID_SPACING_DP apart, so this order matters.
     */
    private static final double[] GRID_STEPS = {90, 45, 30, 15, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01,
            0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};

    /**
     * A marker with its position parsed once, and its icon bitmap once downloaded; the icon is
     * null until then, and the marker is drawn as a pin meanwhile.
     */
    private static class Marker {
        final AEMapMarker model;
        final LatLng position;
        Bitmap icon;

        Marker(AEMapMarker model, LatLng position) {
            this.model = model;
            this.position = position;
        }
    }

    /**
     * A weak reference, so the view does not keep the fragment alive; once the fragment is gone,
     * marker taps only select and redraw.
     */
    private final WeakReference<FragmentArticleView> mFragment;
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final boolean mStaticMap;
    private final boolean mFitBounds;
    private final float mDensity;

    private LatLng mCenter;
    private double mZoom;
    /**
     * Set once the camera fitted the markers or the user moved it; stops later fits.
     */
    private boolean mCameraSet = false;
    /**
     * The marker whose bubble is drawn; every single tap replaces it, with null when the tap hits
     * no marker.
     */
    private Marker mSelected;

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSnippetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final boolean mDrawGrid;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    /**
     * Markers without a parsable position are dropped and logged here, so later code may assume
     * every Marker has a position.
     */
    public AEMapView(FragmentArticleView fragment, ArticleViewItem item) {
        super(fragment.getActivity());
        mFragment = new WeakReference<>(fragment);
        mStaticMap = item.isStaticMap();
        mFitBounds = !item.disableBounds();
        mDensity = getResources().getDisplayMetrics().density;

        if (item.getMarkers() != null) {
            for (AEMapMarker marker : item.getMarkers()) {
                LatLng position = marker == null ? null : parseLatLng(marker.getLat(), marker.getLon());
                if (position == null) {
                    Logger.e(TAG, "map marker without a valid position skipped");
                } else {
                    mMarkers.add(new Marker(marker, position));
                }
            }
        }

        mCenter = parsePosition(item.getPosition());
        // A zoom of 0 or less counts as unset and gives DEFAULT_ZOOM; any other value is clamped,
        // e.g. 25 becomes 21.
        mZoom = item.getZoom() > 0 ? clampZoom(item.getZoom()) : DEFAULT_ZOOM;
        // Without a parsable position, the camera starts at the first marker, or at 0,0 when there
        // are none; a fit in onSizeChanged may still replace this.
        if (mCenter == null) {
            mCenter = mMarkers.isEmpty() ? new LatLng(0, 0) : mMarkers.get(0).position;
        }

        // The comparison ignores case, and unknown or missing types fall through to the last
        // branch.
        String mapType = item.getMap_type() == null ? "" : item.getMap_type().toLowerCase(Locale.US);
        int background;
        int grid;
        if ("satellite".equals(mapType) || "hybrid".equals(mapType)) {
            background = 0xFF2F4A3C;
            grid = 0x66FFFFFF;
        } else if ("terrain".equals(mapType)) {
            background = 0xFFE6E2C8;
            grid = 0xFFC9C3A4;
        } else if ("none".equals(mapType)) {
            background = 0x00000000;
            grid = 0x00000000;
        } else {
            background = 0xFFF2EFE9;
            grid = 0xFFD9D4CA;
        }
        mDrawGrid = !"none".equals(mapType);
        mBackgroundPaint.setColor(background);
        mGridPaint.setColor(grid);
        mGridPaint.setStrokeWidth(mDensity);
        mPinPaint.setColor(0xFFE53935);
        mPinDotPaint.setColor(0xFFFFFFFF);
        mInfoPaint.setColor(0xFFFFFFFF);
        mInfoPaint.setShadowLayer(2 * mDensity, 0, mDensity, 0x55000000);
        mTitlePaint.setColor(0xFF212121);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mSnippetPaint.setColor(0xFF616161);
        mSnippetPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A static map still gets taps but never moves.
                if (mStaticMap) {
                    return false;
                }
                // distanceX/Y is the last position minus the new one, so adding it in world pixels
                // moves the camera against the finger and the map follows it; the result is
                // unprojected at the same zoom.
                double[] center = project(mCenter, mZoom);
                mCenter = unproject(center[0] + distanceX, center[1] + distanceY, mZoom);
                // Any user move stops a later automatic fit in onSizeChanged.
                mCameraSet = true;
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mStaticMap) {
                    return false;
                }
                // One level closer, keeping the tapped point under the finger.
                zoomAround(e.getX(), e.getY(), mZoom + 1);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only confirmed single taps select, so the first tap of a double tap does not
                // pick a marker.
                onTap(e.getX(), e.getY());
                return true;
            }
        });

        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mStaticMap) {
                    return false;
                }
                // The scale factor maps to zoom by log2: spreading the fingers to twice their
                // distance adds one level, and halving it removes one.
                double zoom = mZoom + Math.log(detector.getScaleFactor()) / Math.log(2);
                zoomAround(detector.getFocusX(), detector.getFocusY(), zoom);
                return true;
            }
        });

        loadMarkerIcons();
    }

    /**
     * Icons arrive asynchronously; each one is scaled to the pin height with its aspect kept (e.g.
     * 64×128 at density 1 becomes 16×32) and triggers a redraw. GIF results are ignored, so those
     * markers stay pins.
     */
    private void loadMarkerIcons() {
        final int pinSize = Math.round(PIN_DP * mDensity);
        for (final Marker marker : mMarkers) {
            if (TextUtils.isEmpty(marker.model.getIcon())) {
                continue;
            }
            GlobalHelper.getImageFromPath(marker.model.getIcon(), false, 0, 0, new GlobalHelper.DownloadResTaskObserver() {
                @Override
                public void onImageAvailable(Bitmap bitmap, boolean freshImageJustDownloaded) {
                    if (bitmap != null && bitmap.getHeight() > 0) {
                        int width = Math.max(1, Math.round(bitmap.getWidth() * pinSize / (float) bitmap.getHeight()));
                        marker.icon = Bitmap.createScaledBitmap(bitmap, width, pinSize, true);
                        invalidate();
                    }
                }

                @Override
                public void onImageAvailable(GifDrawable drawable, boolean freshImageJustDownloaded) {
                    //do nothing
                }
            }, null);
        }
    }

    /**
     * "lat,lon" (also separated by ";" or spaces); null when it does not hold two numbers.
     */
    static LatLng parsePosition(String position) {
        if (TextUtils.isEmpty(position)) {
            return null;
        }
        // Splits on runs of commas, semicolons and whitespace, so "52.5, 13.4" and "52.5;13.4"
        // both give two parts; parts after the second are ignored.
        String[] parts = position.trim().split("[,;\\s]+");
        if (parts.length < 2) {
            return null;
        }
        return parseLatLng(parts[0], parts[1]);
    }

    /**
     * Returns null when either part is null or not a number; the caught NullPointerException
     * covers a missing lat or lon.
     */
    private static LatLng parseLatLng(String lat, String lon) {
        try {
            return new LatLng(Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static double clampZoom(double zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Plane side in pixels; a fractional zoom gives a size between those of the two levels.
     */
    private double worldSize(double zoom) {
        return WORLD_DP * mDensity * Math.pow(2, zoom);
    }

    /**
     * Web Mercator: the point's position in pixels on the world plane at the given zoom.
     */
    double[] project(LatLng point, double zoom) {
        double size = worldSize(zoom);
        // Longitude maps linearly onto x, from 0 at -180 to size at 180. Latitude is clamped to
        // the Web Mercator limit, where the plane is square, so the log stays finite near the
        // poles; 0,0 lands at size/2, size/2.
        double x = (point.longitude + 180.0) / 360.0 * size;
        double sinLat = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.latitude))));
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    LatLng unproject(double x, double y, double zoom) {
        double size = worldSize(zoom);
        double lon = x / size * 360.0 - 180.0;
        // y is clamped to the plane, so points above or below it give the limit latitude; x is not
        // clamped.
        double n = Math.PI * (1 - 2 * Math.max(0, Math.min(size, y)) / size);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }

    /**
     * The point's position on screen, taking the copy of the world nearest to the centre.
     */
    private float[] toScreen(LatLng point) {
        double size = worldSize(mZoom);
        double[] center = project(mCenter, mZoom);
        double[] p = project(point, mZoom);
        // The world repeats horizontally, so keeping dx within half a width draws a point just
        // across the 180th meridian beside the centre; with size 1024, a dx of 900 becomes -124.
        double dx = p[0] - center[0];
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        return new float[]{(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + p[1] - center[1])};
    }

    /**
     * Centres the camera on all markers at the closest zoom that shows them all with a margin.
     */
    private void fitToMarkers() {
        // Needs a measured size, because the space available for the markers depends on it.
        if (mMarkers.isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Marker marker : mMarkers) {
            builder.include(marker.position);
        }
        LatLngBounds bounds = builder.build();

        // Spans are measured at zoom 0, so scale = available / span is the magnification from zoom
        // 0 and its log2 is the zoom; a 64 px span in 320 px gives scale 5 and zoom about 2.32.
        double[] sw = project(bounds.southwest, 0);
        double[] ne = project(bounds.northeast, 0);
        double spanX = ne[0] - sw[0];
        if (spanX < 0) {
            // the bounds cross the 180th meridian
            spanX += worldSize(0);
        }
        // Mercator y grows southwards, so south minus north is positive.
        double spanY = sw[1] - ne[1];
        double padding = 2 * FIT_PADDING_DP * mDensity;
        double availableW = Math.max(1, getWidth() - padding);
        double availableH = Math.max(1, getHeight() - padding);

        double zoom = MAX_FIT_ZOOM;
        // A single marker, or markers at one point, give zero spans and keep MAX_FIT_ZOOM; a zero
        // span on one axis drops out because its ratio becomes Double.MAX_VALUE.
        if (spanX > 0 || spanY > 0) {
            double scale = Math.min(spanX > 0 ? availableW / spanX : Double.MAX_VALUE,
                    spanY > 0 ? availableH / spanY : Double.MAX_VALUE);
            zoom = Math.min(MAX_FIT_ZOOM, Math.log(scale) / Math.log(2));
        }
        mZoom = clampZoom(zoom);
        LatLng center = bounds.getCenter();
        // the Mercator middle of the bounds, not the middle latitude
        mCenter = unproject(project(center, 0)[0], (sw[1] + ne[1]) / 2, 0);
        Logger.i(TAG, "map fitted to " + mMarkers.size() + " markers, zoom " + mZoom);
    }

    /**
     * Finds the focus point in world pixels at the old zoom, scales it by 2^(new − old), and
     * places the centre at the same screen offset from it. A double tap 100 px right of centre,
     * going from zoom 12 to 13, moves the centre 100 new-zoom pixels right, so the tapped point
     * stays put.
     */
    private void zoomAround(float focusX, float focusY, double newZoom) {
        newZoom = clampZoom(newZoom);
        // keep the point under the focus where it is
        double[] center = project(mCenter, mZoom);
        double fx = center[0] + focusX - getWidth() / 2.0;
        double fy = center[1] + focusY - getHeight() / 2.0;
        double factor = Math.pow(2, newZoom - mZoom);
        mCenter = unproject(fx * factor - (focusX - getWidth() / 2.0), fy * factor - (focusY - getHeight() / 2.0), newZoom);
        mZoom = newZoom;
        mCameraSet = true;
        invalidate();
    }

    /**
     * Hit testing uses the drawing rectangle widened by 8 dp on each side; a miss clears the
     * selection, and a hit marker with onclick commands hands them to the fragment.
     */
    private void onTap(float x, float y) {
        Marker tapped = null;
        // the last drawn marker lies on top
        for (int i = mMarkers.size() - 1; i >= 0 && tapped == null; i--) {
            Marker marker = mMarkers.get(i);
            getMarkerRect(marker, mRect);
            float slop = 8 * mDensity;
            if (x >= mRect.left - slop && x <= mRect.right + slop && y >= mRect.top - slop && y <= mRect.bottom + slop) {
                tapped = marker;
            }
        }

        mSelected = tapped;
        invalidate();

        if (tapped != null && tapped.model.getOnclick() != null) {
            FragmentArticleView fragment = mFragment.get();
            if (fragment != null) {
                fragment.openMenuItems(tapped.model.getOnclick(), this);
            }
        }
    }

    /**
     * The marker's pin or icon, anchored at its bottom centre.
     */
    private void getMarkerRect(Marker marker, RectF rect) {
        // Icon bitmaps are already scaled, so their pixel size is used as is.
        float[] p = toScreen(marker.position);
        float height = marker.icon != null ? marker.icon.getHeight() : PIN_DP * mDensity;
        float width = marker.icon != null ? marker.icon.getWidth() : PIN_DP * mDensity * 0.75f;
        rect.set(p[0] - width / 2, p[1] - height, p[0] + width / 2, p[1]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height asks for 200 dp, but resolveSize lets an exact
        // or smaller at-most spec win.
        int desiredHeight = Math.round(DEFAULT_HEIGHT_DP * mDensity);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first real size is the earliest point at which a fit can use the view's dimensions;
        // mCameraSet makes it happen once, so later resizes, or a user move before layout, keep
        // the camera.
        if (!mCameraSet && mFitBounds && !mMarkers.isEmpty() && w > 0 && h > 0) {
            fitToMarkers();
            mCameraSet = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mStaticMap && event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // the page must not scroll while the map is dragged
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors see every event, the scale detector first; returning true keeps the rest
        // of each gesture coming to this view, even on a static map, so marker taps still work.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clipping keeps grid lines, pins and bubbles that reach past the edges inside the view;
        // the steps below draw markers over the grid and the bubble over everything.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());

        canvas.drawRect(0, 0, getWidth(), getHeight(), mBackgroundPaint);
        if (mDrawGrid) {
            drawGrid(canvas);
        }

        for (Marker marker : mMarkers) {
            drawMarker(canvas, marker);
        }
        if (mSelected != null) {
            drawInfo(canvas, mSelected);
        }
        canvas.restore();
    }

    /**
     * Parallels and meridians at a round step of degrees, about GRID_SPACING_DP apart.
     */
    private void drawGrid(Canvas canvas) {
        // The step is the finest candidate still at least GRID_SPACING_DP apart. At zoom 12 and
        // density 1, a degree is about 2913 px, so 0.05 (146 px) is kept and 0.02 (58 px) is not.
        // When none qualifies, as at zoom 0 where 90° is 64 px, the step stays 90.
        double pxPerDegree = worldSize(mZoom) / 360.0;
        double step = GRID_STEPS[0];
        for (double candidate : GRID_STEPS) {
            if (candidate * pxPerDegree >= GRID_SPACING_DP * mDensity) {
                step = candidate;
            }
        }

        LatLng topLeft = screenToLatLng(0, 0);
        LatLng bottomRight = screenToLatLng(getWidth(), getHeight());
        // Meridians are evenly spaced in x, so the visible range comes straight from pixels per
        // degree; parallels are not evenly spaced, which is why they go through toScreen.
        double westLon = mCenter.longitude - getWidth() / 2.0 / pxPerDegree;
        double eastLon = mCenter.longitude + getWidth() / 2.0 / pxPerDegree;

        // Starts at the multiple of step at or west of the left edge, so lines fall on round
        // degrees.
        for (double lon = Math.floor(westLon / step) * step; lon <= eastLon; lon += step) {
            float x = (float) (getWidth() / 2.0 + (lon - mCenter.longitude) * pxPerDegree);
            canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
        }
        // Runs south to north, from the bottom edge's latitude to the top edge's.
        for (double lat = Math.floor(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
            float y = toScreen(new LatLng(lat, mCenter.longitude))[1];
            canvas.drawLine(0, y, getWidth(), y, mGridPaint);
        }
    }

    private LatLng screenToLatLng(float x, float y) {
        double[] center = project(mCenter, mZoom);
        return unproject(center[0] + x - getWidth() / 2.0, center[1] + y - getHeight() / 2.0, mZoom);
    }

    /**
     * For the default 32×24 dp rectangle, the head has a 12 dp radius centred 12 dp below the top.
     * The triangle from the tip at the marker's position meets the head below its centre, so the
     * two shapes form one pin, and the white dot is 40% of the radius.
     */
    private void drawMarker(Canvas canvas, Marker marker) {
        getMarkerRect(marker, mRect);
        if (marker.icon != null) {
            canvas.drawBitmap(marker.icon, mRect.left, mRect.top, null);
            return;
        }
        // a pin: a round head over a point at the marker's position
        float radius = mRect.width() / 2;
        float cx = mRect.centerX();
        float cy = mRect.top + radius;
        mPath.reset();
        mPath.moveTo(cx, mRect.bottom);
        mPath.lineTo(cx - radius * 0.8f, cy + radius * 0.6f);
        mPath.lineTo(cx + radius * 0.8f, cy + radius * 0.6f);
        mPath.close();
        canvas.drawPath(mPath, mPinPaint);
        canvas.drawCircle(cx, cy, radius, mPinPaint);
        canvas.drawCircle(cx, cy, radius * 0.4f, mPinDotPaint);
    }

    /**
     * The selected marker's title and snippet in a bubble above it.
     */
    private void drawInfo(Canvas canvas, Marker marker) {
        // Nothing is drawn when both texts are empty. Otherwise the bubble is as wide as the
        // longer text plus 8 dp padding on each side, sits 4 dp above the pin or icon, and gets
        // one line for each non-empty text.
        String title = marker.model.getTitle();
        String snippet = marker.model.getSnippet();
        if (title.length() == 0 && snippet.length() == 0) {
            return;
        }
        getMarkerRect(marker, mRect);
        float padding = 8 * mDensity;
        Paint.FontMetrics titleMetrics = mTitlePaint.getFontMetrics();
        Paint.FontMetrics snippetMetrics = mSnippetPaint.getFontMetrics();
        float titleHeight = title.length() > 0 ? titleMetrics.descent - titleMetrics.ascent : 0;
        float snippetHeight = snippet.length() > 0 ? snippetMetrics.descent - snippetMetrics.ascent : 0;
        float width = Math.max(mTitlePaint.measureText(title), mSnippetPaint.measureText(snippet)) + 2 * padding;
        float height = titleHeight + snippetHeight + 2 * padding;

        float cx = mRect.centerX();
        float bottom = mRect.top - 4 * mDensity;
        RectF bubble = new RectF(cx - width / 2, bottom - height, cx + width / 2, bottom);
        canvas.drawRoundRect(bubble, 4 * mDensity, 4 * mDensity, mInfoPaint);

        // ascent is negative, so subtracting it moves from the top of a line down to its baseline;
        // adding descent then reaches the bottom of that line, where the next text starts.
        float baseline = bubble.top + padding;
        if (title.length() > 0) {
            baseline -= titleMetrics.ascent;
            canvas.drawText(title, bubble.left + padding, baseline, mTitlePaint);
            baseline += titleMetrics.descent;
        }
        if (snippet.length() > 0) {
            baseline -= snippetMetrics.ascent;
            canvas.drawText(snippet, bubble.left + padding, baseline, mSnippetPaint);
        }
    }
}
