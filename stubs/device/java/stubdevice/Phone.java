package stubdevice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone stand-in: runs the app under Robolectric as Android would. It launches the launcher activity, starts
 * each activity that the app starts (honouring singleTop/singleTask and finish()), answers the requests that a
 * device's own apps would answer (pickers and the camera app get a file from stubs/device/media; the browser and
 * share sheet are recorded; the media player plays what it is given), has a fingerprint sensor with one enrolled
 * finger, and takes a user's steps: tap, type, swipe, drag-and-drop, back, drawer, wait, finger. Its web engine
 * loads the http(s) pages of web views from their server (the page's text is what the view shows; a tap on a
 * link's text follows it); its media framework prepares the videos of video views and plays them on. After each
 * step it can describe the screen (activity, visible texts, view ids, dialogs, toasts) and write a PNG of it
 * (with @GraphicsMode(NATIVE)).
 */
public class Phone {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Intent> mOutsideIntents = new ArrayList<>();
    private int mToastsSeen = 0;
    private Dialog mLastDialog = null;
    private final File mMediaDir;

    private final MediaStoreProvider mMediaStore;
    private final Uri mPictureUri;
    private final Uri mSoundUri;
    private final Uri mVideoUri;

    public Phone() {
        mMediaDir = new File(System.getProperty("device.media", "stubs/device/media"));
        // view animations run as the screen draws its frames (see drawFrame), calling back their views at the end
        ShadowView.setUseRealViewAnimations(true);
        // a device's media player plays any file or stream it is given: an MP3 file as long as its frames last,
        // anything else for a second
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                Object path = ReflectionHelpers.getField(source, "dataSource");
                return new ShadowMediaPlayer.MediaInfo(mp3Duration(String.valueOf(path)), 0);
            }
        });
        // the device's media store holds the media files; the pickers answer with its content:// items, as a
        // device's gallery does (an app may delete a file:// answer after reading it)
        mMediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        mMediaStore.setStoreDir(RuntimeEnvironment.getTempDirectory().createIfNotExists("media-store").toFile());
        mPictureUri = mMediaStore.add("images", new File(mMediaDir, "picture.png").getAbsoluteFile(), "image/png");
        mSoundUri = mMediaStore.add("audio", new File(mMediaDir, "sound.mp3").getAbsoluteFile(), "audio/mpeg");
        mVideoUri = mMediaStore.add("video", new File(mMediaDir, "video.mp4").getAbsoluteFile(), "video/mp4");
        // the device's camera app, which answers picture and video captures
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String capture : new String[] {android.provider.MediaStore.ACTION_IMAGE_CAPTURE,
                android.provider.MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = "com.android.camera.Camera";
            shadowOf(pm).addResolveInfoForIntent(new Intent(capture), camera);
        }
        // a fingerprint sensor with one enrolled finger
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /** Starts the app from its launcher activity. */
    public Phone launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(launcher);
    }

    /** Starts the activity the intent names, as the launcher or a link from outside would. */
    public Phone open(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        settle(2000);
        return this;
    }

    /**
     * Closes the app as Android does when the user swipes it away from the recent apps: each of its activities is
     * finished and destroyed. Its stored preferences and files stay.
     */
    public Phone close() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        mStack.clear();
        mResultCallers.clear();
        return settle(500);
    }

    /** Turns the phone's connection on or off (as from its quick settings). */
    public Phone network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // the system tells the apps that listen for it
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return settle(300);
    }

    public Activity activity() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity a = mStack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    public List<Intent> outsideIntents() {
        return mOutsideIntents;
    }

    // ---------------------------------------------------------------- time

    /**
     * Lets the app run: the main looper's messages run (the clock moves on in steps), background threads get
     * real time, activities the app starts are started, finished ones are destroyed. Returns after quietMs of
     * wall time with nothing new to do, or after a long upper bound.
     */
    public Phone settle(long quietMs) {
        long quietSince = System.currentTimeMillis();
        // since the last message that was due at once or the last activity change: only timed messages ran since
        // (a clock ticking on the screen, a player's progress) when this is long ago
        long calmSince = quietSince;
        long end = System.currentTimeMillis() + Math.max(quietMs * 20, 30000);
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                boolean frameOnly = onlyAFrameIsDue();
                // a frame alone (a view that animates): the next one comes a frame later
                runMain(frameOnly ? 16 : 0);
                busy = true;
                if (!frameOnly) {
                    calmSince = System.currentTimeMillis();
                }
            }
            if (main.getNextScheduledTaskTime().toMillis() > 0
                    && main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() <= 100) {
                // run, but not counted as new work: a blinking cursor or a spinner posts such tasks forever
                runMain(100);
            }
            if (followActivities()) {
                busy = true;
                calmSince = System.currentTimeMillis();
            }
            if (drawFrame()) {
                busy = true;
                // a scroll moves on with the clock, one frame at a time, as on a device
                runMain(16);
            }
            if (loadWebPages(topWindow()) | playVideos()) {
                busy = true;
                calmSince = System.currentTimeMillis();
            }
            if (busy && System.currentTimeMillis() - calmSince < quietMs * 3) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMs) {
                break;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
                // delayed messages (animations, postDelayed) run as the clock moves on
                runMain(100);
            }
        }
        return this;
    }

    /**
     * Runs the main looper's messages that are due within ms of the clock, one by one (the clock moves on to each),
     * and any other message but a frame that became due while they ran (each frame's vsync moves the clock a step
     * on); then moves the clock on to the end. At most 1000 messages. Robolectric's own idle() and idleFor() run
     * until nothing is due: while a media controller relayouts its window with each tick of a playing video, frames
     * stay due and they never return. A device draws those frames and takes the next touch.
     */
    private static void runMain(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        for (int i = 0; i < 1000; i++) {
            android.os.Message next = nextMessage();
            if (next == null || next.getWhen() > end && (next.getWhen() > SystemClock.uptimeMillis()
                    || next.getTarget().getClass().getName().startsWith("android.view.Choreographer"))) {
                break;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        if (SystemClock.uptimeMillis() < end) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    /**
     * The main looper's next message, as the looper takes them: the first one, or behind a sync barrier (a layout to
     * come) the first asynchronous one (a frame); null when there is none.
     */
    private static android.os.Message nextMessage() {
        try {
            java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
            java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
            synchronized (queue) {
                android.os.Message m = (android.os.Message) head.get(queue);
                if (m != null && m.getTarget() == null) {
                    do {
                        m = (android.os.Message) next.get(m);
                    } while (m != null && !m.isAsynchronous());
                }
                return m;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the main looper's work due now is only a frame: layout barriers and the Choreographer's frame
     * message. A view that animates without end (a spinner) asks for a frame after each one, as on a device.
     */
    private static boolean onlyAFrameIsDue() {
        try {
            java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
            java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            long now = SystemClock.uptimeMillis();
            android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
            synchronized (queue) {
                android.os.Message m = (android.os.Message) head.get(queue);
                for (; m != null && m.getWhen() <= now; m = (android.os.Message) next.get(m)) {
                    if (m.getTarget() != null && !m.getTarget().getClass().getName().startsWith("android.view.Choreographer")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private Bitmap mFrame;

    /**
     * Draws the app's window (and a dialog over it) as the screen does each frame: scrolls, settling drawers and
     * pagers, and view animations move on. True when a view whose scroller runs (a pager moving to a page) moved.
     * A frame that a view asks for meanwhile (a spinner, a scroll) comes without moving the clock, which the phone's
     * rounds move: Robolectric's choreographer moves it a frame at each request, past messages that then seem new.
     */
    private boolean drawFrame() {
        java.time.Duration frameDelay = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setFrameDelay(java.time.Duration.ZERO);
        boolean moved = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(mStack)) {
            if (!c.get().isDestroyed() && c.get().getWindow() != null) {
                moved |= computeScroll(c.get().getWindow().getDecorView());
            }
        }
        Dialog d = showingDialog();
        if (d != null && d.getWindow() != null) {
            moved |= computeScroll(d.getWindow().getDecorView());
        }
        Activity a = activity();
        if (a != null && a.getWindow() != null) {
            drawFrame(a.getWindow().getDecorView());
            if (d != null && d.getWindow() != null) {
                drawFrame(d.getWindow().getDecorView());
            }
        }
        for (View overlay : overlayWindows()) {
            drawFrame(overlay);
        }
        ShadowChoreographer.setFrameDelay(frameDelay);
        return moved;
    }

    private static boolean computeScroll(View v) {
        int x = v.getScrollX();
        int y = v.getScrollY();
        v.computeScroll();
        boolean moved = x != v.getScrollX() || y != v.getScrollY();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                moved |= computeScroll(g.getChildAt(i));
            }
        }
        return moved;
    }

    /** The windows the app added itself through the WindowManager (not an activity's or dialog's), shown. */
    @SuppressWarnings("unchecked")
    private static List<View> overlayWindows() {
        List<View> out = new ArrayList<View>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (View v : new ArrayList<View>((List<View>) ReflectionHelpers.getField(global, "mViews"))) {
                if (!v.getClass().getName().endsWith(".DecorView") && v.isShown()) {
                    out.add(v);
                }
            }
        } catch (ReflectiveOperationException e) {
            // no window list: only the activity's and the dialog's windows are drawn
        }
        return out;
    }

    private void drawFrame(View decor) {
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return;
        }
        if (mFrame == null || mFrame.getWidth() < decor.getWidth() || mFrame.getHeight() < decor.getHeight()) {
            mFrame = Bitmap.createBitmap(Math.max(decor.getWidth(), mFrame == null ? 0 : mFrame.getWidth()),
                    Math.max(decor.getHeight(), mFrame == null ? 0 : mFrame.getHeight()), Bitmap.Config.ARGB_8888);
        }
        // the frame's time, which view animations read (the window's own draw would set it)
        try {
            java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(decor);
            if (info != null) {
                java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
                drawingTime.setAccessible(true);
                drawingTime.setLong(info, SystemClock.uptimeMillis());
            }
        } catch (ReflectiveOperationException e) {
            // animations then stand still
        }
        Object frame = org.robolectric.shadow.api.Shadow.extract(mFrame);
        if (frame instanceof org.robolectric.shadows.ShadowLegacyBitmap) {
            // the legacy graphics paint nothing but add a text of each drawing to the bitmap: it would grow each frame
            org.robolectric.util.ReflectionHelpers.setField(frame, "description", "");
        }
        decor.draw(new Canvas(mFrame));
    }

    /** Waits as a user would: the app's clock and real time both move on by ms. */
    public Phone waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            runMain(50);
            followActivities();
            drawFrame();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        return settle(300);
    }

    /** Runs until the condition holds, or fails after timeoutMs. */
    public Phone until(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds(this)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + describe());
            }
            waitFor(100);
        }
        return this;
    }

    public interface Condition {
        boolean holds(Phone phone);
    }

    // ---------------------------------------------------------------- activities

    private boolean followActivities() {
        boolean changed = false;
        // requests for a result: the app's own screens are started below and answer when they finish; the
        // device's pickers and camera answer at once
        java.util.Set<Intent> handled = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Intent, Boolean>());
        for (ActivityController<? extends Activity> c : new ArrayList<>(mStack)) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(c.get()).getNextStartedActivityForResult()) != null) {
                if (r.requestCode < 0) {
                    continue;
                }
                if (activityClass(r.intent) != null) {
                    mResultCallers.put(r.intent, c);
                } else {
                    handled.add(r.intent);
                    answerForResult(c, r.intent);
                    changed = true;
                }
            }
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (!handled.contains(next)) {
                startActivity(next);
            }
            changed = true;
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(next);
            changed = true;
        }
        for (Iterator<Map.Entry<Thread, IntentServiceController<? extends IntentService>>> it =
                mServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Thread, IntentServiceController<? extends IntentService>> s = it.next();
            if (!s.getKey().isAlive()) {
                s.getValue().destroy();
                it.remove();
                changed = true;
            }
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                Activity finished = c.get();
                boolean wasTop = finished == topController();
                c.pause().stop().destroy();
                mStack.remove(i);
                ActivityController<? extends Activity> caller = mResultCallers.remove(finished.getIntent());
                if (caller != null && !caller.get().isDestroyed()) {
                    ShadowActivity sf = shadowOf(finished);
                    shadowOf(caller.get()).receiveResult(finished.getIntent(), sf.getResultCode(), sf.getResultIntent());
                }
                if (wasTop) {
                    resumeTop();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** Callers waiting for a result from one of the app's own screens, by the intent that started it. */
    private final java.util.Map<Intent, ActivityController<? extends Activity>> mResultCallers =
            new java.util.IdentityHashMap<>();

    private Activity topController() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** The app's activity class that the intent starts, or null when another app would answer it. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void startActivity(Intent intent) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            // a device's own app (browser, share sheet, dialer...): recorded
            mOutsideIntents.add(intent);
            System.out.println("[device] outside app asked: " + intent);
            return;
        }
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // not declared: a standard activity
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().getClass() != cls || c.get().isFinishing()) {
                continue;
            }
            boolean top = i == mStack.size() - 1;
            if (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || clearTop || (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top)) {
                // the activities above it are finished, and it gets the intent
                for (int j = mStack.size() - 1; j > i; j--) {
                    mStack.get(j).get().finish();
                    mStack.get(j).pause().stop().destroy();
                    mStack.remove(j);
                }
                if (!top) {
                    c.restart();
                    c.start();
                }
                c.newIntent(intent);
                c.resume().visible();
                showOnTop(c);
                return;
            }
        }
        ActivityController<? extends Activity> previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.windowFocusChanged(false);
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        mStack.add(controller);
        controller.setup();
        showOnTop(controller);
        if (previous != null && !previous.get().isFinishing() && !previous.get().isDestroyed()) {
            previous.stop();
        }
    }

    private void resumeTop() {
        Activity top = topController();
        if (top == null) {
            return;
        }
        ActivityController<? extends Activity> c = mStack.get(mStack.size() - 1);
        if (!top.isDestroyed()) {
            c.restart().start().resume().visible();
            showOnTop(c);
        }
    }

    /**
     * What the window manager does for the screen on top: gives it the input focus and shows its window.
     * Robolectric leaves an activity's window "gone" to its views, so a text field's drop-down list would never
     * open: the views' own record of it is set (Robolectric's window itself stays as it is). Only with native
     * graphics, since the shown views then fade their scroll bars in and out, which never ends with Robolectric's
     * legacy graphics.
     */
    private static void showOnTop(ActivityController<? extends Activity> c) {
        c.windowFocusChanged(true);
        if (org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class)
                != org.robolectric.annotation.GraphicsMode.Mode.NATIVE) {
            return;
        }
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(c.get().getWindow().getDecorView());
            if (attachInfo != null) {
                java.lang.reflect.Field visibility = attachInfo.getClass().getDeclaredField("mWindowVisibility");
                visibility.setAccessible(true);
                visibility.setInt(attachInfo, View.VISIBLE);
            }
        } catch (ReflectiveOperationException e) {
            System.out.println("[device] cannot show the window: " + e);
        }
    }

    /**
     * What a device's pickers and camera answer: an item of the media store (a file of stubs/device/media). The
     * camera writes the picture or video to the EXTRA_OUTPUT it is given and answers without data, as camera apps
     * do. Other requests are recorded.
     */
    private void answerForResult(ActivityController<? extends Activity> c, Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        String type = intent.getType() == null ? "" : intent.getType();
        Intent data = null;
        boolean answered = false;
        if ("android.media.action.IMAGE_CAPTURE".equals(action) || "android.media.action.VIDEO_CAPTURE".equals(action)) {
            Uri out = intent.getParcelableExtra("output");
            boolean video = action.endsWith("VIDEO_CAPTURE");
            if (out != null) {
                write(new File(mMediaDir, video ? "video.mp4" : "picture.png"), out);
            } else {
                data = new Intent();
                data.setData(video ? mVideoUri : mPictureUri);
            }
            answered = true;
        } else if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)
                || "android.intent.action.OPEN_DOCUMENT".equals(action)
                || "android.provider.MediaStore.RECORD_SOUND".equals(action)) {
            data = new Intent();
            data.setData(type.startsWith("video") || String.valueOf(intent.getData()).contains("video") ? mVideoUri
                    : type.startsWith("audio") || String.valueOf(intent.getData()).contains("audio")
                    || action.contains("RECORD_SOUND") ? mSoundUri : mPictureUri);
            answered = true;
        }
        if (!answered) {
            mOutsideIntents.add(intent);
            System.out.println("[device] outside app asked (for a result): " + intent);
            return;
        }
        System.out.println("[device] picker answered " + (data != null ? data.getData() : "(no data)") + " to " + intent);
        shadowOf(c.get()).receiveResult(intent, Activity.RESULT_OK, data);
    }

    /** Writes the file to the uri (a file, or a content provider's item), as the camera does. */
    private static void write(File from, Uri to) {
        try (java.io.InputStream in = new java.io.FileInputStream(from);
             java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[device] camera could not write " + to + ": " + e);
        }
    }

    // ---------------------------------------------------------------- the screen

    /** The window on top: a showing dialog, else the activity's. */
    public View topWindow() {
        Dialog d = showingDialog();
        if (d != null && d.getWindow() != null) {
            return d.getWindow().getDecorView();
        }
        Activity a = activity();
        return a == null ? null : a.getWindow().getDecorView();
    }

    public Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Finds a shown view whose text (an empty field's hint) is the given text (else contains it), or whose id name
     * is it, in a popup window (a drop-down list) first.
     */
    public View find(String textOrId) {
        List<View> popups = popups();
        for (int i = popups.size() - 1; i >= 0; i--) {
            View v = find(popups.get(i), textOrId);
            if (v != null) {
                return v;
            }
        }
        View root = topWindow();
        return root == null ? null : find(root, textOrId);
    }

    private View find(View root, String textOrId) {
        if (textOrId.startsWith("%")) {
            // a view that shows no text and has no id (a check box, a slider): %ClassName, or %ClassName:N for the
            // N-th one on the screen
            String[] w = textOrId.substring(1).split(":");
            List<View> all = new ArrayList<>();
            findByClass(root, w[0], all);
            int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
            return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
        }
        String id = textOrId.startsWith("@") ? textOrId.substring(1) : textOrId;
        View v = findById(root, id);
        if (v != null) {
            return v;
        }
        v = findByText(root, textOrId, true);
        return v != null ? v : findByText(root, textOrId, false);
    }

    private static void findByClass(View v, String simpleName, List<View> out) {
        if (!onScreen(v)) {
            return;
        }
        if (v.getClass().getSimpleName().equals(simpleName)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findByClass(((ViewGroup) v).getChildAt(i), simpleName, out);
            }
        }
    }

    /** The popup windows shown over the screen (drop-down lists, popup menus), the newest last. */
    @SuppressWarnings("unchecked")
    public List<View> popups() {
        List<View> out = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View v : new ArrayList<View>((List<View>) views.get(global))) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp instanceof WindowManager.LayoutParams
                        && ((WindowManager.LayoutParams) lp).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && ((WindowManager.LayoutParams) lp).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                        && onScreen(v)) {
                    out.add(v);
                }
            }
        } catch (ReflectiveOperationException e) {
            System.out.println("[device] cannot list the popup windows: " + e);
        }
        return out;
    }

    /** Shown and at least partly on the screen (pages of a pager beside the current one are not). */
    public static boolean onScreen(View v) {
        if (!v.isShown()) {
            return false;
        }
        if (v.getGlobalVisibleRect(new Rect())) {
            return true;
        }
        // Robolectric lays out no HTML, so a web view (and a view that only wraps it) stays 0 high where a device's
        // grows to fit its page: one with a page counts as shown when its top edge is on the screen
        return v.getHeight() == 0 && hasWebPage(v) && topEdgeOnScreen(v);
    }

    private static boolean hasWebPage(View v) {
        if (v instanceof WebView) {
            return pageOf((WebView) v) != null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasWebPage(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean topEdgeOnScreen(View v) {
        if (!(v.getParent() instanceof View)) {
            return false;
        }
        View parent = (View) v.getParent();
        Rect r = new Rect();
        if (parent.getGlobalVisibleRect(r)) {
            int[] xy = new int[2];
            v.getLocationInWindow(xy);
            return xy[1] >= r.top && xy[1] <= r.bottom && xy[0] < r.right && xy[0] + v.getWidth() >= r.left;
        }
        return parent.getHeight() == 0 && topEdgeOnScreen(parent);
    }

    /** The HTML a web view loaded last (as data), else the body of the http(s) page it shows, or null. */
    private static String pageOf(WebView v) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(v).getLastLoadDataWithBaseURL();
        String html = page != null ? page.data
                : shadowOf(v).getLastLoadData() != null ? shadowOf(v).getLastLoadData().data : null;
        String url = v.getOriginalUrl();
        if (html == null && url != null && PAGES.containsKey(url)) {
            // the page's body: a browser shows no head
            html = PAGES.get(url).replaceAll("(?is)<head>.*?</head>", "");
        }
        return html;
    }

    /** The text a view shows: a text view's text, else the text of the page a web view loaded. */
    public static String textOf(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t == null ? "" : t.toString().trim();
        }
        if (v instanceof WebView) {
            String html = pageOf((WebView) v);
            if (html != null) {
                return Html.fromHtml(html).toString().trim();
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- web pages

    /** The pages the device's web engine loaded, by URL (the HTML its server answered). */
    private static final java.util.Map<String, String> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    /** The URL each web view was last asked to load, and the one it shows (as far as the device loaded them). */
    private final java.util.Map<WebView, String> mLoadedUrls = new java.util.WeakHashMap<>();
    private final java.util.Map<WebView, String> mShownUrls = new java.util.WeakHashMap<>();

    /**
     * Loads the http(s) pages the app asked its shown web views for, as the web engine would: fetches the page
     * from its server, then tells the view's WebViewClient that the page started and finished loading.
     */
    private boolean loadWebPages(View v) {
        if (v == null || !v.isShown()) {
            return false;
        }
        boolean loaded = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            viewEngine(web);
            String last = shadowOf(web).getLastLoadedUrl();
            if (isHttp(last) && !last.equals(mLoadedUrls.get(web))) {
                // a new page: it goes into the view's history
                mLoadedUrls.put(web, last);
                shadowOf(web).pushEntryToHistory(last);
            }
            // the page of the history the view is at (going back moves it)
            String url = web.getOriginalUrl();
            if (isHttp(url) && !url.equals(mShownUrls.get(web))) {
                mShownUrls.put(web, url);
                try {
                    PAGES.put(url, fetch(url));
                } catch (IOException e) {
                    System.out.println("[device] page not loaded: " + url + ": " + e);
                }
                android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
                if (client != null) {
                    client.onPageStarted(web, url, null);
                    client.onPageFinished(web, url);
                }
                loaded = true;
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                loaded |= loadWebPages(g.getChildAt(i));
            }
        }
        return loaded;
    }

    private static boolean isHttp(String url) {
        return url != null && url.matches("(?i)https?://.*");
    }

    private final java.util.Set<WebView> mEngineViews =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<WebView, Boolean>());

    /**
     * The view side of the web engine (Robolectric's WebView engine answers nothing): the view takes the frame
     * its parent lays it out in, it can take the focus and a touch on it does, and the keys the page does not use
     * (back) go on to the view's own key handling.
     */
    private void viewEngine(final WebView web) {
        if (!mEngineViews.add(web)) {
            return;
        }
        final android.webkit.WebViewProvider provider = org.robolectric.util.ReflectionHelpers.getField(web, "mProvider");
        final android.webkit.WebViewProvider.ViewDelegate views = provider.getViewDelegate();
        final WebView.PrivateAccess view = web.new PrivateAccess();
        final Object engineViews = java.lang.reflect.Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {android.webkit.WebViewProvider.ViewDelegate.class}, new java.lang.reflect.InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("setFrame")) {
                            return view.super_setFrame((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]);
                        } else if (m.getName().equals("onTouchEvent")) {
                            if (((MotionEvent) a[0]).getAction() == MotionEvent.ACTION_DOWN) {
                                view.super_requestFocus(View.FOCUS_DOWN, null);
                            }
                            return true;
                        } else if (m.getName().equals("dispatchKeyEvent")) {
                            return view.super_dispatchKeyEvent((KeyEvent) a[0]);
                        }
                        return m.invoke(views, a);
                    }
                });
        org.robolectric.util.ReflectionHelpers.setField(web, "mProvider", java.lang.reflect.Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class<?>[] {android.webkit.WebViewProvider.class},
                new java.lang.reflect.InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a) throws Throwable {
                        return m.getName().equals("getViewDelegate") ? engineViews : m.invoke(provider, a);
                    }
                }));
        web.setFocusableInTouchMode(true);
        web.requestLayout();
    }

    private static String fetch(String url) throws IOException {
        return new String(fetchBytes(url), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] fetchBytes(String url) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (java.io.InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------- videos

    /** The video each video view was prepared for, and the clock time its position last moved on. */
    private final java.util.Map<android.widget.VideoView, String> mPreparedVideos = new java.util.WeakHashMap<>();
    private final java.util.Map<android.widget.VideoView, Long> mPlayClock = new java.util.WeakHashMap<>();

    /**
     * The device's media framework for the shown video views: a view given a video prepares it (the file, fetched
     * from its server when it is a URL, gives the video's size and length) and tells its OnPreparedListener; a
     * started video that could be loaded moves on with the clock, up to its end.
     */
    private boolean playVideos() {
        java.util.Set<android.widget.VideoView> shown = new java.util.HashSet<>();
        boolean prepared = playVideos(topWindow(), shown);
        // a video that went out of sight (another screen over it) moves on from when it is seen again
        mPlayClock.keySet().retainAll(shown);
        // one that is gone, or whose screen is under another, loses its surface: its player is released and its
        // controls hidden, and it is prepared again when it is seen again
        Activity top = activity();
        for (android.widget.VideoView video : new ArrayList<>(mPreparedVideos.keySet())) {
            if (!video.isShown() || top == null || video.getRootView() != top.getWindow().getDecorView()) {
                mPreparedVideos.remove(video);
                ReflectionHelpers.setField(video, "mMediaPlayer", null);
                ReflectionHelpers.setField(video, "mCurrentState", 0);
                android.widget.MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
                if (controls != null) {
                    controls.hide();
                }
            }
        }
        return prepared;
    }

    private boolean playVideos(View v, java.util.Set<android.widget.VideoView> shown) {
        if (v == null || !v.isShown()) {
            return false;
        }
        boolean prepared = false;
        if (v instanceof android.widget.VideoView) {
            android.widget.VideoView video = (android.widget.VideoView) v;
            shown.add(video);
            org.robolectric.shadows.ShadowVideoView shadow = shadowOf(video);
            String path = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
            long now = SystemClock.uptimeMillis();
            if (path != null && !path.equals(mPreparedVideos.get(video)) && shadow.getOnPreparedListener() != null) {
                mPreparedVideos.put(video, path);
                int[] info = null;
                try {
                    info = mp4Info(isHttp(path) ? fetchBytes(path) : java.nio.file.Files.readAllBytes(new File(path).toPath()));
                } catch (IOException | RuntimeException e) {
                    System.out.println("[device] video not loaded: " + path + ": " + e);
                }
                if (info != null) {
                    shadow.setDuration(info[2]);
                    android.media.MediaPlayer player = new android.media.MediaPlayer();
                    org.robolectric.util.ReflectionHelpers.setField(shadowOf(player), "videoWidth", info[0]);
                    org.robolectric.util.ReflectionHelpers.setField(shadowOf(player), "videoHeight", info[1]);
                    shadowOf(player).setState(org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED);
                    // as the view's own prepared listener does: it is in playback (a touch toggles its controls), it can
                    // pause and seek, and its controls are enabled
                    ReflectionHelpers.setField(video, "mMediaPlayer", player);
                    ReflectionHelpers.setField(video, "mCurrentState", 2);
                    for (String can : new String[] {"mCanPause", "mCanSeekBack", "mCanSeekForward"}) {
                        ReflectionHelpers.setField(video, can, true);
                    }
                    if (shadow.getCurrentVideoState() != org.robolectric.shadows.ShadowVideoView.START) {
                        // not started (or stopped before): a new player, not playing, that can pause
                        ReflectionHelpers.setField(shadow, "currentState", -1);
                    }
                    android.widget.MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
                    if (controls != null) {
                        controls.setEnabled(true);
                    }
                    shadow.getOnPreparedListener().onPrepared(player);
                    prepared = true;
                } else if (shadow.getOnErrorListener() != null) {
                    shadow.getOnErrorListener().onError(new android.media.MediaPlayer(), android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
            Long last = mPlayClock.put(video, now);
            // only a video that could be loaded (its length known) plays on
            if (last != null && shadow.getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START
                    && video.getDuration() > 0) {
                org.robolectric.util.ReflectionHelpers.setField(shadow, "currentPosition",
                        (int) Math.min(video.getDuration(), video.getCurrentPosition() + now - last));
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                prepared |= playVideos(g.getChildAt(i), shown);
            }
        }
        return prepared;
    }

    /** Width, height and length (ms) of an MP4 file's video (its moov's mvhd and first sized tkhd), or null. */
    private static int[] mp4Info(byte[] b) {
        int[] info = new int[3];
        return mp4Boxes(b, 0, b.length, info) && info[0] > 0 ? info : null;
    }

    private static boolean mp4Boxes(byte[] b, int from, int to, int[] info) {
        for (int p = from; p + 8 <= to; ) {
            long size = u32(b, p);
            String type = new String(b, p + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = (u32(b, p + 8) << 32) | u32(b, p + 12);
                header = 16;
            } else if (size == 0) {
                size = to - p;
            }
            if (size < header || p + size > to) {
                return false;
            }
            int end = (int) (p + size);
            int body = p + header;
            if (type.equals("moov") || type.equals("trak")) {
                mp4Boxes(b, body, end, info);
            } else if (type.equals("mvhd")) {
                boolean v1 = b[body] == 1;
                long scale = u32(b, body + (v1 ? 20 : 12));
                long length = v1 ? (u32(b, body + 24) << 32) | u32(b, body + 28) : u32(b, body + 16);
                info[2] = scale > 0 ? (int) (length * 1000 / scale) : 0;
            } else if (type.equals("tkhd") && info[0] == 0) {
                info[0] = (int) (u32(b, end - 8) >>> 16);
                info[1] = (int) (u32(b, end - 4) >>> 16);
            }
            p = end;
        }
        return true;
    }

    private static long u32(byte[] b, int p) {
        return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
    }

    /**
     * Follows the link with this text in the page the web view shows, as a finger on it would: the touch goes
     * to the view (which takes the focus), the view's WebViewClient may take over the URL, else the view loads
     * it. False when the page has no such link.
     */
    private boolean tapLink(WebView web, String text) {
        String url = web.getOriginalUrl();
        String html = url == null ? null : PAGES.get(url);
        if (html == null) {
            return false;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?is)<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>").matcher(html);
        while (m.find()) {
            if (Html.fromHtml(m.group(2)).toString().trim().equalsIgnoreCase(text.trim())) {
                final String target;
                try {
                    target = new java.net.URL(new java.net.URL(url), Html.fromHtml(m.group(1)).toString()).toString();
                } catch (java.net.MalformedURLException e) {
                    return false;
                }
                tapAt(web);
                android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
                boolean taken = client != null && client.shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
                    @Override public Uri getUrl() { return Uri.parse(target); }
                    @Override public boolean isForMainFrame() { return true; }
                    @Override public boolean isRedirect() { return false; }
                    @Override public boolean hasGesture() { return true; }
                    @Override public String getMethod() { return "GET"; }
                    @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                });
                if (!taken) {
                    web.loadUrl(target);
                }
                return true;
            }
        }
        return false;
    }

    private View findById(View v, String idName) {
        if (!onScreen(v)) {
            return null;
        }
        if (v.getId() != View.NO_ID && idName.equals(idName(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findById(g.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findByText(View v, String text, boolean exact) {
        if (!onScreen(v)) {
            return null;
        }
        String t = textOf(v);
        if (t.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) {
            // an empty field is known by its hint, as a user sees it
            t = ((EditText) v).getHint().toString().trim();
        }
        if (t.length() > 0 && (exact ? t.equalsIgnoreCase(text) : t.toLowerCase().contains(text.toLowerCase()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findByText(g.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Finds the view as find() does; when it is not on the screen, scrolls down to it as a user would. */
    public View need(String textOrId) {
        View v = find(textOrId);
        for (int i = 0; v == null && i < 20; i++) {
            View scroller = scrollable(topWindow());
            if (scroller == null) {
                break;
            }
            int[] xy = new int[2];
            scroller.getLocationInWindow(xy);
            float x = xy[0] + scroller.getWidth() / 2f;
            drag(scroller.getRootView(), x, xy[1] + scroller.getHeight() * 0.75f, x, xy[1] + scroller.getHeight() * 0.3f);
            v = find(textOrId);
        }
        if (v == null) {
            throw new AssertionError("no view '" + textOrId + "' on the screen\n" + describe());
        }
        return v;
    }

    /** The largest view on the screen that can still scroll down, or null. */
    private static View scrollable(View v) {
        if (v == null || !onScreen(v)) {
            return null;
        }
        View best = v.canScrollVertically(1) ? v : null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = scrollable(g.getChildAt(i));
                if (c != null && (best == null || c.getWidth() * c.getHeight() > best.getWidth() * best.getHeight())) {
                    best = c;
                }
            }
        }
        return best;
    }

    public static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0x01000000) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The visible texts of the top window, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        View root = topWindow();
        if (root != null) {
            collectTexts(root, out);
        }
        for (View popup : popups()) {
            collectTexts(popup, out);
        }
        return out;
    }

    private void collectTexts(View v, List<String> out) {
        if (!onScreen(v)) {
            return;
        }
        String t = textOf(v);
        if (t.length() > 0) {
            out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }

    public boolean shows(String text) {
        for (String t : texts()) {
            if (t.toLowerCase().contains(text.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** The toast shown since the last call (the latest, when several were), or an empty list. */
    public List<String> newToasts() {
        List<String> out = new ArrayList<>();
        if (ShadowToast.shownToastCount() > mToastsSeen) {
            out.add(ShadowToast.getTextOfLatestToast());
        }
        mToastsSeen = ShadowToast.shownToastCount();
        return out;
    }

    /** A text description of the screen: activity, dialog, texts, ids and states, toasts. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = activity();
        sb.append("activity: ").append(a == null ? "(none)" : a.getClass().getSimpleName());
        if (a != null && a.getActionBar() != null && a.getActionBar().isShowing() && a.getActionBar().getTitle() != null) {
            sb.append("   [bar: ").append(a.getActionBar().getTitle()).append("]");
        }
        sb.append('\n');
        Dialog d = showingDialog();
        if (d != null) {
            sb.append("dialog on top:\n");
        }
        View root = topWindow();
        if (root != null) {
            describe(root, sb, 1);
        }
        for (View popup : popups()) {
            sb.append("popup:\n");
            describe(popup, sb, 1);
        }
        for (String t : newToasts()) {
            sb.append("toast: ").append(t).append('\n');
        }
        for (String n : notifications()) {
            sb.append("notification: ").append(n).append('\n');
        }
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb, int depth) {
        if (!onScreen(v)) {
            return;
        }
        String id = idName(v);
        String text = textOf(v).replace('\n', ' ');
        if (text.isEmpty()) {
            text = v instanceof EditText && ((EditText) v).getHint() != null ? "(hint: " + ((EditText) v).getHint() + ")" : null;
        }
        boolean leaf = !(v instanceof ViewGroup);
        if (id != null || text != null || v instanceof Checkable) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(v.getClass().getSimpleName());
            if (id != null) {
                line.append(" @").append(id);
            }
            if (text != null) {
                line.append(" \"").append(text.length() > 120 ? text.substring(0, 120) + "..." : text).append('"');
            }
            if (v instanceof Checkable) {
                line.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
            }
            if (!v.isEnabled()) {
                line.append(" [disabled]");
            }
            sb.append(line).append('\n');
        } else if (leaf) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), sb, depth + 1);
            }
        }
    }

    /** Writes a PNG of the top window (and the activity under a dialog). */
    public File screenshot(File file) {
        Activity a = activity();
        if (a == null) {
            return null;
        }
        View decor = a.getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth());
        int h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog d = showingDialog();
        if (d != null && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("[device] screenshot failed: " + e);
            return null;
        }
        return file;
    }

    // ---------------------------------------------------------------- the user's hands

    /**
     * Taps the centre of the view with the text or id: a touch down and up through the window. A text that is a
     * link of a shown web page follows the link.
     */
    public Phone tap(String textOrId) {
        View v = need(textOrId);
        if (v instanceof WebView && (tapLink((WebView) v, textOrId) || followLink((WebView) v, textOrId))) {
            return settle(800);
        }
        return tap(v);
    }

    /**
     * A tap on a link of the page: the web view asks its client whether the app takes the address
     * (shouldOverrideUrlLoading) and else loads it, as a device's web view does.
     */
    private static boolean followLink(final WebView view, String text) {
        String html = pageOf(view);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(html == null ? "" : html);
        while (m.find()) {
            if (!Html.fromHtml(m.group(2)).toString().trim().toLowerCase().contains(text.toLowerCase())) {
                continue;
            }
            final Uri url = Uri.parse(Html.fromHtml(m.group(1)).toString());
            android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
            android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
                @Override public Uri getUrl() { return url; }
                @Override public boolean isForMainFrame() { return true; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return true; }
                @Override public String getMethod() { return "GET"; }
                @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
            };
            if (client == null || !client.shouldOverrideUrlLoading(view, request)) {
                view.loadUrl(url.toString());
            }
            return true;
        }
        return false;
    }

    public Phone tap(View v) {
        tapAt(v);
        return settle(800);
    }

    private void tapAt(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        Rect shown = new Rect();
        if (v.getGlobalVisibleRect(shown)) {
            // the middle of the part that is shown (a view half scrolled out of its list)
            x = shown.exactCenterX();
            y = shown.exactCenterY();
        }
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        runMain(60);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types text into the field with the id (or text), as the keyboard would. */
    public Phone type(String textOrId, String text) {
        View v = need(textOrId);
        if (!(v instanceof EditText)) {
            throw new AssertionError("'" + textOrId + "' is not a text field\n" + describe());
        }
        EditText e = (EditText) v;
        e.requestFocus();
        e.getText().insert(e.getSelectionStart() < 0 ? e.length() : e.getSelectionStart(), text);
        return settle(500);
    }

    /** Presses the keyboard's action key (done, go, send...) in the field. */
    public Phone imeAction(String textOrId) {
        View v = need(textOrId);
        ((TextView) v).onEditorAction(((TextView) v).getImeOptions() & 0xff);
        return settle(800);
    }

    /** Swipes across the view (or the whole window when null) towards "left", "right", "up" or "down". */
    public Phone swipe(String textOrId, String direction) {
        View v = textOrId == null ? topWindow() : need(textOrId);
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float cx = xy[0] + v.getWidth() / 2f;
        float cy = xy[1] + v.getHeight() / 2f;
        float dx = 0;
        float dy = 0;
        if ("left".equals(direction)) {
            dx = -v.getWidth() * 0.8f;
        } else if ("right".equals(direction)) {
            dx = v.getWidth() * 0.8f;
        } else if ("up".equals(direction)) {
            dy = -v.getHeight() * 0.6f;
        } else {
            dy = v.getHeight() * 0.6f;
        }
        return drag(v.getRootView(), cx - dx / 2, cy - dy / 2, cx + dx / 2, cy + dy / 2);
    }

    /** Opens the side drawer with a swipe from the left edge. */
    public Phone drawer() {
        View root = activity().getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        return drag(root, 2, y, root.getWidth() * 0.8f, y);
    }

    private Phone drag(View root, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = 12;
        for (int i = 1; i <= steps; i++) {
            runMain(16);
            float x = x0 + (x1 - x0) * i / steps;
            float y = y0 + (y1 - y0) * i / steps;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        return settle(1000);
    }

    /**
     * Drags the view with the text or id onto the centre of another (text or id), or onto the window point "X,Y"
     * (pixels); see dragAndDrop(View, x, y).
     */
    public Phone dragAndDrop(String textOrId, String ontoTextOrId) {
        if (ontoTextOrId.matches("\\d+(\\.\\d+)?,\\d+(\\.\\d+)?")) {
            String[] xy = ontoTextOrId.split(",");
            return dragAndDrop(need(textOrId), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        }
        View onto = need(ontoTextOrId);
        int[] xy = new int[2];
        onto.getLocationInWindow(xy);
        return dragAndDrop(need(textOrId), xy[0] + onto.getWidth() / 2f, xy[1] + onto.getHeight() / 2f);
    }

    /**
     * Drags a view with a finger to the window point (x, y). When the app starts a drag-and-drop on the way
     * (View.startDragAndDrop), the system takes the touch over: the window gets ACTION_CANCEL, then the drag
     * events (started, locations along the way, the drop at (x, y), ended) with the app's local state.
     */
    public Phone dragAndDrop(View v, float x, float y) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x0 = xy[0] + v.getWidth() / 2f;
        float y0 = xy[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        org.robolectric.shadows.ShadowWindowManagerGlobal.clearLastDragClipData();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = 12;
        int i = 1;
        android.content.ClipData clip = null;
        for (; i <= steps && clip == null; i++) {
            runMain(16);
            MotionEvent move = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x - x0) * i / steps, y0 + (y - y0) * i / steps, 0);
            withWindowSurface(root, move);
            clip = org.robolectric.shadows.ShadowWindowManagerGlobal.getLastDragClipData();
        }
        if (clip == null) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            return settle(1000);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
        android.view.ViewRootImpl window = root.getViewRootImpl();
        Object localState = org.robolectric.util.ReflectionHelpers.getField(window, "mLocalDragState");
        dragEvent(window, android.view.DragEvent.ACTION_DRAG_STARTED, x0, y0, localState, clip, false);
        for (; i <= steps; i++) {
            dragEvent(window, android.view.DragEvent.ACTION_DRAG_LOCATION, x0 + (x - x0) * i / steps,
                    y0 + (y - y0) * i / steps, localState, clip, false);
        }
        dragEvent(window, android.view.DragEvent.ACTION_DROP, x, y, localState, clip, false);
        dragEvent(window, android.view.DragEvent.ACTION_DRAG_ENDED, x, y, localState, clip, true);
        org.robolectric.shadows.ShadowWindowManagerGlobal.clearLastDragClipData();
        return settle(1000);
    }

    /**
     * Dispatches the touch while the window has a surface, as a device's windows do (the drag shadow is drawn on
     * one). Robolectric's native graphics give windows none: the phone lends one for the moment of the touch.
     */
    private static void withWindowSurface(View root, MotionEvent event) {
        android.view.ViewRootImpl window = root.getViewRootImpl();
        android.view.Surface surface = org.robolectric.util.ReflectionHelpers.getField(window, "mSurface");
        if (surface.isValid()) {
            root.dispatchTouchEvent(event);
            return;
        }
        java.util.concurrent.atomic.AtomicBoolean realDraw = org.robolectric.util.ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowView.class, "useRealDrawTraversals");
        boolean wasRealDraw = realDraw.get();
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        try {
            surface.copyFrom(new android.view.SurfaceControl.Builder(new android.view.SurfaceSession())
                    .setName("window").setBufferSize(root.getWidth(), root.getHeight()).build());
            root.dispatchTouchEvent(event);
        } finally {
            surface.release();
            org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(wasRealDraw);
        }
    }

    private static void dragEvent(android.view.ViewRootImpl window, int action, float x, float y, Object localState,
                                  android.content.ClipData clip, boolean result) {
        window.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(localState).setClipDescription(clip.getDescription())
                .setClipData(action == android.view.DragEvent.ACTION_DROP ? clip : null).setResult(result).build());
        runMain(16);
    }

    /** Touches the fingerprint sensor with the enrolled finger (a pending authentication succeeds). */
    public Phone finger() {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.authenticationSucceeds();
        return settle(800);
    }

    /** Presses the back key. */
    public Phone back() {
        Dialog d = showingDialog();
        if (d != null) {
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            Activity a = activity();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return settle(800);
    }

    // ---------------------------------------------------------------- services, pushes, notifications

    /** IntentServices at work, each on its own thread as Android runs them. */
    private final Map<Thread, IntentServiceController<? extends IntentService>> mServices =
            new LinkedHashMap<Thread, IntentServiceController<? extends IntentService>>();

    /** Runs a service the app started: an IntentService handles its intent on a worker thread. */
    @SuppressWarnings("unchecked")
    private void startService(final Intent intent) {
        Class<?> cls = null;
        try {
            cls = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // not one of the app's services
        }
        if (cls == null || !IntentService.class.isAssignableFrom(cls)) {
            System.out.println("[device] service not run: " + intent);
            return;
        }
        final IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // as the service's own worker thread does (the controller's handleIntent() keeps to the main thread)
                    ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                            ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                } catch (RuntimeException e) {
                    System.out.println("[device] service failed: " + e);
                    e.printStackTrace();
                }
            }
        }, "IntentService[" + cls.getSimpleName() + "]");
        mServices.put(worker, controller);
        worker.start();
    }

    /**
     * A push message arrives as Google's push service delivers it to a device: the ordered broadcast
     * com.google.android.c2dm.intent.RECEIVE to the app's receivers, with the message's data as string extras
     * (a JSON object's members; objects and arrays as their JSON text) and the sender in "from". The app counts
     * as in the foreground while one of its activities is on the screen. Returns once the receivers and the
     * services they started are done.
     */
    public Phone push(String data) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        process.importance = activity() != null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(app.getPackageName());
        intent.putExtra("from", "stubdevice");
        try {
            JSONObject json = new JSONObject(data);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, String.valueOf(json.get(key)));
            }
        } catch (JSONException e) {
            throw new AssertionError("a push's data is a JSON object: " + data);
        }
        // the receivers take broadcasts only from a sender holding this permission, as the push service does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        final boolean[] delivered = {false};
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                delivered[0] = true;
            }
        }, null, Activity.RESULT_OK, null, null);
        return until("the push handled", 30000, new Condition() {
            @Override
            public boolean holds(Phone p) {
                return delivered[0] && mServices.isEmpty();
            }
        }).settle(500);
    }

    /** The notifications in the status bar, as "title - text". */
    public List<String> notifications() {
        List<String> out = new ArrayList<String>();
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            out.add(notificationText(n.getNotification()));
        }
        return out;
    }

    /** Taps the notification whose title or text contains the text: its content intent is sent. */
    public Phone openNotification(String text) {
        NotificationManager nm = notificationManager();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification notification = n.getNotification();
            if (notificationText(notification).toLowerCase().contains(text.toLowerCase())) {
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    nm.cancel(n.getTag(), n.getId());
                }
                try {
                    notification.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError("the notification's intent was cancelled");
                }
                return settle(2000);
            }
        }
        throw new AssertionError("no notification '" + text + "'\n" + describe());
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String notificationText(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * How long an MP3 file plays, in ms, from its size and the bit rate of its first frame (constant bit rate);
     * 1000 for anything else.
     */
    static int mp3Duration(String path) {
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        File file = new File(path);
        if (!path.toLowerCase().endsWith(".mp3") || !file.isFile()) {
            return 1000;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[10];
            in.readFully(b);
            long start = 0;
            if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                // an ID3v2 tag: its size is given in 7-bit bytes
                start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            for (long pos = start; pos + 4 <= in.length(); pos++) {
                in.seek(pos);
                int b0 = in.read();
                int b1 = in.read();
                int b2 = in.read();
                if (b0 == 0xff && (b1 & 0xe0) == 0xe0 && ((b1 >> 1) & 3) == 1 && ((b2 >> 4) & 0xf) != 0 && ((b2 >> 4) & 0xf) != 0xf) {
                    boolean mpeg1 = ((b1 >> 3) & 3) == 3;
                    int[] kbps = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                            : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                    return (int) ((in.length() - pos) * 8 / kbps[(b2 >> 4) & 0xf]);
                }
            }
        } catch (IOException e) {
            // unreadable: as anything else
        }
        return 1000;
    }
}
