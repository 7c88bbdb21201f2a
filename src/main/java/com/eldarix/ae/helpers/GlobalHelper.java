package com.eldarix.ae.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.eldarix.ae.ActivityInit;
import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.Views.AEImageViewHelper;
import com.eldarix.ae.fragments.FragmentMainPage;
import com.eldarix.ae.fragments.FragmentWebController;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.MenuItem;
import com.eldarix.ae.models.ServerConfig;
import com.eldarix.ae.models.StyleItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * App-wide helpers: conversions of the server's string values, screen sizes, storage paths, and
 * image loading from the downloaded assets folder or from a URL.
 */
public final class GlobalHelper {

    private static final String TAG = "aetrace.GlobalHelper";

    private static final String PREFS_NAME = "ae_global_helper";
    private static final String PREF_SHORTCUT_ADDED = "shortcut_added";
    private static final String SHORTCUT_ID = "ae_launcher";

    private static final String CAMERA_RESULT_FILE = "camera_result.jpg";
    private static final String CROP_RESULT_FILE = "crop_result.jpg";

    /**
     * Decoded images, keyed by file, its change time and size, and the decode options. Sized in
     * bytes to an eighth of the heap.
     */
    private static final LruCache<String, Bitmap> sBitmapCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * The path last requested for each view, so a slow load cannot overwrite a newer image in a
     * recycled view. Touched on the UI thread only.
     */
    private static final Map<ImageView, String> sViewRequests = new WeakHashMap<ImageView, String>();

    private GlobalHelper() {
    }

    /**
     * Receives a loaded image on the UI thread. A null bitmap means loading failed.
     * wasDownloaded is true when the file had to be fetched first.
     */
    public interface DownloadResTaskObserver {
        void onImageAvailable(Bitmap bitmap, boolean wasDownloaded);

        void onImageAvailable(GifDrawable gifDrawable, boolean wasDownloaded);
    }

    // ---------------------------------------------------------------------------------------
    // Conversions of server values

    /**
     * "1", "true" and "yes" (case ignored, spaces trimmed) are true; null and anything else false.
     */
    public static boolean getBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    public static String getStringOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Parses an integer; a decimal such as "3.0" is truncated. null, empty or bad text gives 0.
     */
    public static int toInt(String value) {
        if (value == null) {
            return 0;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /**
     * Parses a float; null, empty or bad text gives 0.
     */
    public static float toFloat(String value) {
        if (value == null) {
            return 0f;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return 0f;
        }
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * A size in points ("12", "-4", "1.5", optionally ending in "dp", "dip", "pt" or "px") in
     * device pixels. null, empty or bad text gives 0.
     */
    public static int toPixels(String value) {
        if (value == null) {
            return 0;
        }
        String v = value.trim().toLowerCase(Locale.US);
        if (v.endsWith("dip")) {
            v = v.substring(0, v.length() - 3);
        } else if (v.endsWith("dp") || v.endsWith("pt") || v.endsWith("px")) {
            v = v.substring(0, v.length() - 2);
        }
        v = v.trim();
        if (v.isEmpty()) {
            return 0;
        }
        try {
            return Math.round(Float.parseFloat(v) * getDensity());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A date from the server or from a stored calendar variable. A number is Unix seconds of UTC
     * midnight and gives local midnight of that day; "yyyy-MM-dd" is read as a local date. null or
     * anything else gives null.
     */
    public static Date toDate(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        try {
            long seconds = Long.parseLong(v);
            long utcMillis = seconds * 1000L;
            // Undo the zone shift that AECalendarView.getVariableData adds.
            return new Date(utcMillis - TimeZone.getDefault().getOffset(utcMillis));
        } catch (NumberFormatException e) {
            // not a number, try a date
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            return format.parse(v);
        } catch (ParseException e) {
            Logger.w(TAG, "unable to parse date: " + v);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Screen and device

    private static DisplayMetrics getDisplayMetrics() {
        Context context = CustomApplication.getAppContext();
        if (context != null) {
            return context.getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }

    private static float getDensity() {
        return getDisplayMetrics().density;
    }

    public static int dipToDevicePixels(int dp) {
        return Math.round(dp * getDensity());
    }

    public static float fDipToDevicePixels(float dp) {
        return dp * getDensity();
    }

    public static int getDeviceWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getDeviceWidthInPoints() {
        return Math.round(getDeviceWidth() / getDensity());
    }

    public static int getDeviceHeightInPoints() {
        return Math.round(getDeviceHeight() / getDensity());
    }

    /**
     * The system status bar height in points, 0 when the system does not say.
     */
    public static int getStatusBarHeightInPoints() {
        Context context = CustomApplication.getAppContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return Math.round(res.getDimensionPixelSize(resourceId) / getDensity());
        }
        return 0;
    }

    /**
     * The action bar height of the app theme in points, 0 when the theme has none.
     */
    public static int getTopBarHeightInPoints() {
        Context context = CustomApplication.getAppContext();
        if (context == null) {
            return 0;
        }
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int px = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            return Math.round(px / getDensity());
        }
        return 0;
    }

    /**
     * Maker and model, without repeating the maker when the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = getStringOrEmpty(Build.MANUFACTURER);
        String model = getStringOrEmpty(Build.MODEL);
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static boolean isEmulator() {
        String fingerprint = getStringOrEmpty(Build.FINGERPRINT);
        String model = getStringOrEmpty(Build.MODEL);
        String hardware = getStringOrEmpty(Build.HARDWARE);
        String product = getStringOrEmpty(Build.PRODUCT);
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || model.startsWith("sdk_")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu")
                || product.startsWith("sdk")
                || (getStringOrEmpty(Build.BRAND).startsWith("generic") && getStringOrEmpty(Build.DEVICE).startsWith("generic"));
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        Context context = CustomApplication.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------------------------------
    // Views and geometry

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * True when the screen point (x, y) lies inside v's rectangle on screen.
     */
    public static boolean isInViewInBounds(View v, int x, int y) {
        if (v == null) {
            return false;
        }
        Rect rect = getScreenRect(v);
        return rect.contains(x, y);
    }

    /**
     * The position of a minus the position of b, both on screen.
     */
    public static int[] getOffsetBetweenViews(View a, View b) {
        int[] locA = new int[2];
        int[] locB = new int[2];
        a.getLocationOnScreen(locA);
        b.getLocationOnScreen(locB);
        return new int[]{locA[0] - locB[0], locA[1] - locB[1]};
    }

    /**
     * True when view's rectangle on screen overlaps the container's.
     */
    public static boolean viewIntersects(View container, View view) {
        if (container == null || view == null || !view.isShown()) {
            return false;
        }
        return Rect.intersects(getScreenRect(container), getScreenRect(view));
    }

    private static Rect getScreenRect(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    /**
     * Called before container.addView(v): raises v so that it is not drawn below the current last
     * child, whose elevation would otherwise put it on top.
     */
    public static void updateZToMatchPreviousChild(View v, ViewGroup container) {
        if (v == null || container == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int count = container.getChildCount();
        if (count == 0) {
            return;
        }
        View lastChild = container.getChildAt(count - 1);
        float lastZ = lastChild.getZ();
        if (v.getZ() < lastZ) {
            v.setTranslationZ(lastZ - v.getElevation());
        }
    }

    @SuppressWarnings("deprecation")
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A rounded background in the button colour of the action, or of the active branch and the
     * app when action is null.
     */
    public static Drawable getButtonBackgroundFromAction(ActionItem action) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(AppData.getLocalSettings().getButtonRadius());
        shape.setColor(ColorManager.getAppColorFromAction(AppColor.Button, action));
        return shape;
    }

    // ---------------------------------------------------------------------------------------
    // App flow

    /**
     * Shows the error in a dialog that cannot be cancelled; OK closes the activity and ends the
     * process. May be called from any thread.
     */
    public static void showErrorAndCloseTheApp(final Activity activity, final Exception e) {
        Logger.e(TAG, "fatal error, closing the app", e);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                String message = e == null ? "" : e.getMessage();
                if (TextUtils.isEmpty(message) && e != null) {
                    message = e.toString();
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                                Process.killProcess(Process.myPid());
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    /**
     * Adds a home-screen shortcut to the app once, when the client config asks for it.
     */
    @SuppressWarnings("deprecation")
    public static void addShortcut(Context context) {
        if (context == null) {
            return;
        }
        ServerConfig config = AppData.getServerConfig(context.getApplicationContext());
        if (config == null || !config.getAddShortcut()) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_SHORTCUT_ADDED, false)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        Intent launchIntent = new Intent(appContext, ActivityInit.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        CharSequence label = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
        int iconRes = appContext.getApplicationInfo().icon;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = appContext.getSystemService(ShortcutManager.class);
                if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                    Logger.w(TAG, "pinned shortcuts are not supported");
                    return;
                }
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(appContext, SHORTCUT_ID)
                        .setShortLabel(label)
                        .setIntent(launchIntent);
                if (iconRes != 0) {
                    builder.setIcon(Icon.createWithResource(appContext, iconRes));
                }
                shortcutManager.requestPinShortcut(builder.build(), null);
            } else {
                Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label.toString());
                if (iconRes != 0) {
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(appContext, iconRes));
                }
                addIntent.putExtra("duplicate", false);
                appContext.sendBroadcast(addIntent);
            }
            prefs.edit().putBoolean(PREF_SHORTCUT_ADDED, true).apply();
            Logger.i(TAG, "home screen shortcut requested");
        } catch (RuntimeException e) {
            Logger.e(TAG, "unable to add shortcut", e);
        }
    }

    /**
     * The fragment a side-menu item opens, or null for items ActivityMain handles itself
     * (logout, func_mainpage, send_log) and for unknown ones. "branch" opens the action list of
     * the item's branch; an item with a URL opens it in a web page.
     */
    public static Fragment getFragmentForMenu(MenuItem item) {
        if (item == null) {
            return null;
        }
        String action = getStringOrEmpty(item.getAction());

        switch (action) {
            case "logout":
            case "func_mainpage":
            case "send_log":
                return null;
            case "branch":
                if (!TextUtils.isEmpty(item.getBranchId())) {
                    return FragmentMainPage.createWithParam(item.getBranchId());
                }
                return null;
            default:
                if (!TextUtils.isEmpty(item.getUrl())) {
                    FragmentWebController fragment = new FragmentWebController();
                    fragment.setSelectedURL(item.getUrl());
                    return fragment;
                }
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Storage

    /**
     * The folder that holds downloaded assets, logs and other app files; created when missing.
     */
    public static File getStorageDir() {
        Context context = CustomApplication.getAppContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "unable to create storage dir " + dir);
        }
        return dir;
    }

    public static boolean isHttpAddress(String path) {
        if (path == null) {
            return false;
        }
        String p = path.trim().toLowerCase(Locale.US);
        return p.startsWith("http://") || p.startsWith("https://");
    }

    /**
     * A flat local file name for a URL: the MD5 of the URL plus the extension of its path, so the
     * same URL always maps to the same file.
     */
    public static String fileNameForUrl(String url) {
        if (url == null) {
            return null;
        }
        String name = MD5.md5OfString(url.trim());

        String path = url.trim();
        int cut = path.length();
        int query = path.indexOf('?');
        int hash = path.indexOf('#');
        if (query >= 0) {
            cut = query;
        }
        if (hash >= 0 && hash < cut) {
            cut = hash;
        }
        path = path.substring(0, cut);

        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash && dot < path.length() - 1) {
            String extension = path.substring(dot + 1).toLowerCase(Locale.US);
            if (extension.length() <= 5 && extension.matches("[a-z0-9]+")) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    /**
     * A URL unchanged; an asset name as its absolute path in the storage folder.
     */
    public static String getAssetPath(String assetName) {
        if (isHttpAddress(assetName)) {
            return assetName;
        }
        return new File(getStorageDir(), getStringOrEmpty(assetName)).getAbsolutePath();
    }

    private static File getPicturesDir() {
        Context context = CustomApplication.getAppContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "unable to create pictures dir " + dir);
        }
        return dir;
    }

    /**
     * The fixed file the camera writes to; it lies in a folder the file provider shares.
     */
    public static String filePathForCameraActivityResult() {
        return new File(getPicturesDir(), CAMERA_RESULT_FILE).getAbsolutePath();
    }

    public static String filePathForCropActivityResult() {
        return new File(getStorageDir(), CROP_RESULT_FILE).getAbsolutePath();
    }

    /**
     * Creates an empty camera output file at filePathForCameraActivityResult(), replacing an old
     * one. Returns the file even if it could not be created, so the camera can still write it.
     */
    public static File createImageFile(Activity activity) {
        File file = new File(filePathForCameraActivityResult());
        try {
            if (file.exists() && !file.delete()) {
                Logger.w(TAG, "unable to delete old camera file");
            }
            if (!file.createNewFile()) {
                Logger.w(TAG, "camera file already exists");
            }
        } catch (IOException e) {
            Logger.e(TAG, "unable to create camera file", e);
        }
        return file;
    }

    /**
     * Writes the bitmap as a JPEG to a new file in the cache folder and returns its content URI from
     * the app's file provider, whose type ("image/jpeg") the content resolver knows and the upload
     * sends. Returns null when it cannot be written.
     */
    public static Uri createFileForImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        OutputStream out = null;
        try {
            File file = File.createTempFile("upload_", ".jpg", CustomApplication.getAppContext().getCacheDir());
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return FileProvider.getUriForFile(CustomApplication.getAppContext(),
                    "com.eldarix.proficienttrader.provider", file);
        } catch (IOException e) {
            Logger.e(TAG, "unable to write image file", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.e(TAG, "unable to close image file", e);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Bitmaps

    /**
     * Decodes a resource, downsampled towards reqWidth x reqHeight; a size of 0 or less decodes at
     * full size.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Turns the bitmap upright as the EXIF orientation of f says. Returns b unchanged without EXIF
     * data or on error.
     */
    public static Bitmap getRotatedBitmap(Bitmap b, File f) {
        if (b == null || f == null || !f.exists()) {
            return b;
        }
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return b;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        } catch (IOException e) {
            Logger.w(TAG, "unable to read EXIF of " + f.getName());
            return b;
        }
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxDimension; never scales up.
     */
    public static Bitmap getResizedBitmap(Bitmap b, int maxDimension) {
        if (b == null || maxDimension <= 0) {
            return b;
        }
        int width = b.getWidth();
        int height = b.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxDimension) {
            return b;
        }
        float ratio = (float) maxDimension / longest;
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
    }

    /**
     * The centre square of the bitmap inside a circle, transparent outside it.
     */
    public static Bitmap getCircleImageFromImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (side <= 0) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f);
        shader.setLocalMatrix(shift);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = side / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    /**
     * Decodes an asset from the storage folder now. Returns null for an empty name or a missing
     * or undecodable file; nothing is downloaded here.
     */
    public static Bitmap createBitmapForAsset(String assetName, String filter, boolean cropToCircle, int width, int height) {
        if (TextUtils.isEmpty(assetName)) {
            return null;
        }
        File file = getAssetFile(assetName);
        if (file == null || !file.isFile()) {
            return null;
        }
        return loadBitmap(file, filter, cropToCircle, width, height);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0 || (reqWidth <= 0 && reqHeight <= 0)) {
            return inSampleSize;
        }
        // halve while both dimensions that were asked for stay at or above the request
        while (true) {
            int nextWidth = width / (inSampleSize * 2);
            int nextHeight = height / (inSampleSize * 2);
            boolean widthOk = reqWidth <= 0 || nextWidth >= reqWidth;
            boolean heightOk = reqHeight <= 0 || nextHeight >= reqHeight;
            if (widthOk && heightOk && nextWidth > 0 && nextHeight > 0) {
                inSampleSize *= 2;
            } else {
                break;
            }
        }
        return inSampleSize;
    }

    /**
     * Applies a style filter. "grayscale"/"greyscale" (also written with arguments, e.g.
     * "grayscale(100%)") removes the colour; other values leave the bitmap as it is.
     */
    private static Bitmap applyFilter(Bitmap bitmap, String filter) {
        if (bitmap == null || TextUtils.isEmpty(filter)) {
            return bitmap;
        }
        String f = filter.trim().toLowerCase(Locale.US);
        if (f.startsWith("grayscale") || f.startsWith("greyscale")) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return output;
        }
        Logger.d(TAG, "unsupported image filter: " + filter);
        return bitmap;
    }

    /**
     * The asset's file in the storage folder, or null when the name would lead outside it.
     */
    private static File getAssetFile(String assetName) {
        File dir = getStorageDir();
        File file = new File(dir, assetName);
        try {
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                Logger.e(TAG, "asset path outside storage dir: " + assetName);
                return null;
            }
        } catch (IOException e) {
            Logger.e(TAG, "invalid asset path: " + assetName);
            return null;
        }
        return file;
    }

    private static Bitmap loadBitmap(File file, String filter, boolean cropToCircle, int width, int height) {
        String key = file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length() + "|"
                + filter + "|" + cropToCircle + "|" + width + "x" + height;
        Bitmap cached = sBitmapCache.get(key);
        if (cached != null) {
            return cached;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "out of memory decoding " + file.getName());
            return null;
        }
        if (bitmap == null) {
            Logger.w(TAG, "unable to decode " + file.getName());
            return null;
        }

        bitmap = applyFilter(bitmap, filter);
        if (cropToCircle) {
            bitmap = getCircleImageFromImage(bitmap);
        }
        sBitmapCache.put(key, bitmap);
        return bitmap;
    }

    private static GifDrawable loadGif(File file) {
        try {
            return new GifDrawable(file);
        } catch (Exception e) {
            // an IOException for a damaged file, or a runtime error of the decoder
            Logger.w(TAG, "unable to read gif " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean isGif(String name) {
        return name != null && name.trim().toLowerCase(Locale.US).endsWith(".gif");
    }

    private static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Holds what was read from a file: an animated GIF or a bitmap (null when reading failed).
     */
    private static class LoadedImage {
        GifDrawable gif;
        Bitmap bitmap;
    }

    private static LoadedImage readImage(File file, boolean asGif, String filter, boolean cropToCircle, int width, int height) {
        LoadedImage image = new LoadedImage();
        if (file == null || !file.isFile() || file.length() == 0) {
            return image;
        }
        if (asGif) {
            image.gif = loadGif(file);
        }
        if (image.gif == null) {
            // plain images, and a GIF that could not be animated, as a still bitmap
            image.bitmap = loadBitmap(file, filter, cropToCircle, width, height);
        }
        return image;
    }

    private static void deliver(final DownloadResTaskObserver observer, final LoadedImage image, final boolean wasDownloaded) {
        if (observer == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image.gif != null) {
                    observer.onImageAvailable(image.gif, wasDownloaded);
                } else {
                    observer.onImageAvailable(image.bitmap, wasDownloaded);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Image loading

    public static void getImageFromPath(String path, boolean cropToCircle, int width, int height,
                                        DownloadResTaskObserver observer, ProgressBar progressBar) {
        getImageFromPath(path, null, cropToCircle, width, height, observer, progressBar);
    }

    /**
     * Loads an image given by asset name or URL. A file already in the storage folder is decoded
     * and reported at once; otherwise it is downloaded first (assets by name through the asset
     * paths, URLs directly, under fileNameForUrl) and reported later. GIFs arrive as GifDrawable.
     * The observer is called on the UI thread, with a null bitmap when the image cannot be had.
     */
    public static void getImageFromPath(final String path, final String filter, final boolean cropToCircle,
                                        final int width, final int height,
                                        final DownloadResTaskObserver observer, final ProgressBar progressBar) {
        if (TextUtils.isEmpty(path)) {
            hideProgress(progressBar);
            deliver(observer, new LoadedImage(), false);
            return;
        }

        final String assetName = isHttpAddress(path) ? fileNameForUrl(path) : path;
        final boolean asGif = isGif(assetName) || isGif(path);
        final File file = getAssetFile(assetName);

        if (file == null) {
            hideProgress(progressBar);
            deliver(observer, new LoadedImage(), false);
            return;
        }

        if (file.isFile() && file.length() > 0) {
            hideProgress(progressBar);
            deliver(observer, readImage(file, asGif, filter, cropToCircle, width, height), false);
            return;
        }

        showProgress(progressBar);
        Logger.i(TAG, "downloading image: " + path);

        new DownloadHelper.DownloadResToFileTask(path, assetName) {
            private LoadedImage mImage;

            @Override
            protected File doInBackground(Object... params) {
                File downloaded = super.doInBackground(params);
                mImage = readImage(downloaded, asGif, filter, cropToCircle, width, height);
                return downloaded;
            }

            @Override
            protected void onPostExecute(File result) {
                hideProgress(progressBar);
                if (mImage == null) {
                    mImage = new LoadedImage();
                }
                if (mImage.gif == null && mImage.bitmap == null) {
                    Logger.w(TAG, "image not available: " + path);
                }
                deliver(observer, mImage, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void showProgress(final ProgressBar progressBar) {
        if (progressBar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private static void hideProgress(final ProgressBar progressBar) {
        if (progressBar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public static void getImageFromPathForView(String path, ImageView imageView) {
        getImageFromPathForView(path, imageView, null, false);
    }

    public static void getImageFromPathForView(String path, ImageView imageView, ProgressBar progressBar) {
        getImageFromPathForView(path, imageView, progressBar, false);
    }

    /**
     * Loads the image into imageView. Nothing happens for an empty path. When the view is asked
     * for another image before this one arrives, this one is dropped.
     */
    public static void getImageFromPathForView(final String path, final ImageView imageView,
                                               final ProgressBar progressBar, boolean cropToCircle) {
        if (imageView == null || TextUtils.isEmpty(path)) {
            hideProgress(progressBar);
            return;
        }
        sViewRequests.put(imageView, path);

        getImageFromPath(path, null, cropToCircle, 0, 0, new DownloadResTaskObserver() {
            @Override
            public void onImageAvailable(Bitmap bitmap, boolean wasDownloaded) {
                if (isLatestRequest(imageView, path) && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageAvailable(GifDrawable gifDrawable, boolean wasDownloaded) {
                if (isLatestRequest(imageView, path)) {
                    imageView.setImageDrawable(gifDrawable);
                }
            }
        }, progressBar);
    }

    private static boolean isLatestRequest(ImageView imageView, String path) {
        String latest = sViewRequests.get(imageView);
        if (latest != null && latest.equals(path)) {
            sViewRequests.remove(imageView);
            return true;
        }
        return false;
    }

    /**
     * Loads an article image item with its style (filter, circle crop, size), then removes the
     * item's loader and tells the listener the layout may have moved. Images loaded lazily while
     * scrolling fade in.
     */
    public static void getImageFromPathForArticleItem(final ArticleViewItem item, StyleItem style, final ImageView imageView,
                                                      final boolean lazy, final ViewportChangeListener listener) {
        if (item == null || imageView == null) {
            return;
        }
        String path = item.getContent();
        if (TextUtils.isEmpty(path)) {
            AEImageViewHelper.removeProgressBarFromSuperview(imageView);
            return;
        }

        String filter = style != null ? style.filter : null;
        boolean cropToCircle = style != null && style.hasCropToCircle();
        int width = style != null ? style.getWidthInPixels() : 0;
        int height = style != null ? style.getHeightInPixels() : 0;

        sViewRequests.put(imageView, path);
        final String requested = path;

        getImageFromPath(path, filter, cropToCircle, width, height, new DownloadResTaskObserver() {
            @Override
            public void onImageAvailable(Bitmap bitmap, boolean wasDownloaded) {
                if (isLatestRequest(imageView, requested) && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    fadeInIfLazy();
                }
                finished();
            }

            @Override
            public void onImageAvailable(GifDrawable gifDrawable, boolean wasDownloaded) {
                if (isLatestRequest(imageView, requested)) {
                    imageView.setImageDrawable(gifDrawable);
                    fadeInIfLazy();
                }
                finished();
            }

            private void fadeInIfLazy() {
                if (lazy) {
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(300);
                    imageView.startAnimation(fadeIn);
                }
            }

            private void finished() {
                AEImageViewHelper.removeProgressBarFromSuperview(imageView);
                if (listener != null) {
                    listener.updateViewport();
                }
            }
        }, null);
    }
}
