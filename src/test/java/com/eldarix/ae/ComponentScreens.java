package com.eldarix.ae;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubdevice.Phone;

/**
 * Base of the flow tests (SwipeComponentsTest, PageComponentsTest) of the page components of the "Components" branch (stubs/server/data/branches/19-components.json):
 * opens one of its actions from the app's start, and lets the screen draw its frames, which moves pagers (the app's
 * own screen pager and the swipe pages) on to where they settle.
 */
public abstract class ComponentScreens extends AppTest {

    /** Launches the app, opens the Components branch's action list and the action named there. */
    protected Phone openComponent(String name) {
        launchToMain();
        phone.tap("Components");
        frames();
        phone.tap(name);
        return frames();
    }

    /**
     * Draws the window as the screen does, frame by frame for a second of the app's time: scrolling pagers move on
     * only when they are drawn.
     */
    protected Phone frames() {
        for (int i = 0; i < 12; i++) {
            View decor = phone.activity().getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return phone.settle(300);
    }

    /** Runs (drawing frames) until the screen shows the text. */
    protected Phone untilShown(final String text) {
        return phone.until("'" + text + "' on the screen", 15000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                frames();
                return p.shows(text);
            }
        });
    }

    /** Runs (drawing frames) until the server got a call containing all the parts; returns that call. */
    protected String untilCall(final String method, final String... parts) {
        phone.until(method + " with " + java.util.Arrays.toString(parts), 15000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                frames();
                return callWith(method, parts) != null;
            }
        });
        return callWith(method, parts);
    }

    protected String callWith(String method, String... parts) {
        for (String call : server.calls(method)) {
            boolean all = true;
            for (String part : parts) {
                all &= call.contains(part);
            }
            if (all) {
                return call;
            }
        }
        return null;
    }

    /** The title in the top bar. */
    protected String title() {
        return ((TextView) phone.find("@tvActionbarTitle")).getText().toString();
    }

    /** The views of the class shown on the screen, in drawing order. */
    protected <T extends View> List<T> shown(Class<T> cls) {
        List<T> out = new ArrayList<>();
        collect(phone.topWindow(), cls, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (v == null || !Phone.onScreen(v)) {
            return;
        }
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    /** The texts inside a view, in order. */
    protected static List<String> textsIn(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(textsIn(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Types into a field as the keyboard does (for fields that have neither id nor text, only a hint), then closes
     * the keyboard.
     */
    protected void typeInto(EditText field, String text) {
        field.getText().insert(field.length(), text);
        for (EditText e : shown(EditText.class)) {
            if (e.isFocused()) {
                e.clearFocus();
            }
        }
    }

    /**
     * Swipes across the view (a page of a pager) towards "left" or "right" and lets the pager settle while the screen
     * draws (a pager that never settles keeps refreshes of its content waiting).
     */
    protected Phone swipeAcross(String textOrId, String direction) {
        View v = phone.need(textOrId);
        return lift(press(v, ("left".equals(direction) ? -0.8f : 0.8f) * v.getWidth(), 0));
    }

    /** Taps the view at a point given as fractions of its width and height. */
    protected Phone tapAt(View v, float fx, float fy) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() * fx;
        float y = xy[1] + v.getHeight() * fy;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return frames();
    }

    /** Puts a finger down on the view's centre and moves it by (dx, dy) px, without lifting it; returns the time. */
    protected long press(View v, float dx, float dy) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        mPressX = x + dx;
        mPressY = y + dy;
        mPressRoot = root;
        return down;
    }

    private float mPressX;
    private float mPressY;
    private View mPressRoot;

    /** Lifts the finger put down by press(). */
    protected Phone lift(long down) {
        mPressRoot.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                mPressX, mPressY, 0));
        return frames();
    }
}
