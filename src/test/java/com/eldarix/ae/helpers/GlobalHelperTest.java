package com.eldarix.ae.helpers;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Looper;

import com.eldarix.ae.fragments.FragmentMainPage;
import com.eldarix.ae.fragments.FragmentWebController;
import com.eldarix.ae.models.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import pl.droidsonroids.gif.GifDrawable;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's string values, calendar days, image files by name or URL, and side-menu items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalHelperTest {

    @Test
    public void serverStringsAsFlagsNumbersAndSizes() {
        assertTrue(GlobalHelper.getBoolean("1"));
        assertTrue(GlobalHelper.getBoolean(" Yes "));
        assertFalse(GlobalHelper.getBoolean("0"));
        assertFalse(GlobalHelper.getBoolean(null));
        assertEquals(3, GlobalHelper.toInt("3.0"));
        assertEquals(7, GlobalHelper.toInt(" 7 "));
        assertEquals(0, GlobalHelper.toInt("x"));
        assertEquals(0, GlobalHelper.toInt(null));
        // sizes are points, 2 pixels each on xhdpi
        assertEquals(16, GlobalHelper.toPixels("8"));
        assertEquals(3, GlobalHelper.toPixels("1.5dp"));
        assertEquals(0, GlobalHelper.toPixels("abc"));
    }

    @Test
    public void aStoredDayIsTheSameLocalDayInEveryZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String id : new String[]{"America/Los_Angeles", "Asia/Tokyo"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(2024, Calendar.MARCH, 5);
                // 2024-03-05 00:00 UTC, as the calendar stores the day
                assertEquals(id, day.getTime(), GlobalHelper.toDate("1709596800"));
                assertEquals(id, day.getTime(), GlobalHelper.toDate("2024-03-05"));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        assertNull(GlobalHelper.toDate("5 March"));
    }

    @Test
    public void aUrlIsStoredUnderOneFlatNameWithItsExtension() {
        String name = GlobalHelper.fileNameForUrl("http://host/img/anim.GIF?v=2");
        assertTrue(name, name.matches("[0-9a-f]{32}\\.gif"));
        assertEquals(name, GlobalHelper.fileNameForUrl("http://host/img/anim.GIF?v=2"));
        assertNotEquals(name, GlobalHelper.fileNameForUrl("http://host/other/anim.GIF?v=2"));
    }

    /** Collects what an image load reports. */
    private static class Result implements GlobalHelper.DownloadResTaskObserver {
        Object image;
        Boolean wasDownloaded;

        @Override
        public void onImageAvailable(Bitmap bitmap, boolean downloaded) {
            image = bitmap;
            wasDownloaded = downloaded;
        }

        @Override
        public void onImageAvailable(GifDrawable gifDrawable, boolean downloaded) {
            image = gifDrawable;
            wasDownloaded = downloaded;
        }
    }

    @Test
    public void aStoredImageArrivesAtOnceAndABadNameAsNothing() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(GlobalHelper.getStorageDir(), "pic.png"));
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Result stored = new Result();
        GlobalHelper.getImageFromPath("pic.png", false, 0, 0, stored, null);
        assertEquals(4, ((Bitmap) stored.image).getWidth());
        assertFalse(stored.wasDownloaded);

        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 3, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED),
                "gif", new File(GlobalHelper.getStorageDir(), "anim.gif"));
        Result gif = new Result();
        GlobalHelper.getImageFromPath("anim.gif", false, 0, 0, gif, null);
        assertTrue(gif.image instanceof GifDrawable);

        Result outside = new Result();
        GlobalHelper.getImageFromPath("../pic.png", false, 0, 0, outside, null);
        assertNull(outside.image);
        assertFalse(outside.wasDownloaded);
    }

    @Test
    public void anImageFromAUrlIsDownloadedFirst() throws Exception {
        StubServer server = new StubServer(0, new File("stubs/server/data")).start();
        int port = server.getPort();
        try {
            Result result = new Result();
            GlobalHelper.getImageFromPath("http://127.0.0.1:" + port + "/files/image/logo.png", false, 0, 0, result, null);
            for (int i = 0; i < 100 && result.wasDownloaded == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(result.image instanceof Bitmap);
            assertTrue(result.wasDownloaded);
        } finally {
            server.stop();
        }
    }

    @Test
    public void menuItemsOpenABranchOrAPageOrAreLeftToTheActivity() {
        Fragment branch = GlobalHelper.getFragmentForMenu(new MenuItem("Tips", "", "branch", "", "tips"));
        assertTrue(branch instanceof FragmentMainPage);
        assertTrue(GlobalHelper.getFragmentForMenu(new MenuItem("Site", "", "web", "http://host/", "")) instanceof FragmentWebController);
        assertNull(GlobalHelper.getFragmentForMenu(new MenuItem("Logout", "", "logout", "", "")));
    }
}
