package com.eldarix.ae.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.eldarix.ae.ScreenTest;
import com.eldarix.ae.models.AppData;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Collect media: "Photo", "Voice" and "Clip" of the "Screens" list. The phone's gallery, camera and pickers answer
 * with the files of stubs/device/media; continue uploads the file into the action's variable and completes it.
 * Native graphics, as on the phone stand-in's runs: the camera's picture is decoded and stored as a JPEG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentCollectMediaTest extends ScreenTest {

    /** Opens the screen, picks (with the chooser button, then an entry of the dialog, if any). */
    private void pick(String screen, String question, String... dialogChoice) {
        launchToMain().tap("Screens");
        showing("Notice").tap(screen);
        showing(question);
        assertEquals("continue is dimmed", 0.4f, phone.find("@btnAccept").getAlpha(), 0.01f);
        phone.tap("@btnChoose1");
        for (String choice : dialogChoice) {
            phone.tap(choice);
        }
        assertEquals("continue is lit", 1f, phone.find("@btnAccept").getAlpha(), 0.01f);
    }

    /** Continue: the upload into the variable and the completion; returns the file the server stored. */
    private byte[] continueAndUpload(String variable, String fileName) throws Exception {
        phone.tap("Continue");
        showing("Nickname");
        final URL stored = new URL(AppData.getServerConfig().serverURL + "files/uploads/"
                + AppData.getLocalSettings().getUserId() + "/" + fileName);
        final byte[][] file = new byte[1][];
        phone.until("the upload of " + fileName, 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                file[0] = read(stored);
                return file[0] != null;
            }
        });
        List<String> uploads = calls("variable/uploadfile");
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("\"variablename\":\"" + variable + "\""));
        assertEquals(1, calls("actions/completeaction").size());
        return file[0];
    }

    /** The bytes the server serves at the address, or null when it has none. */
    private static byte[] read(URL url) {
        try (InputStream in = url.openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static byte[] media(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/device/media", name).toPath());
    }

    @Test
    public void pictureFromTheGalleryIsPreviewedThenUploadedAndCompleted() throws Exception {
        pick("Photo", "photo of your desk", "Gallery");
        assertNotNull(((BitmapDrawable) ((ImageView) phone.find("@imgPreview1")).getDrawable()).getBitmap());
        assertArrayEquals(media("picture.png"), continueAndUpload("i15_photo", "1.png"));
        assertTrue("the picker's file is kept", new File("stubs/device/media/picture.png").isFile());
    }

    @Test
    public void pictureFromTheCameraGoesThroughTheMediaStoreAndIsUploaded() throws Exception {
        pick("Photo", "photo of your desk", "Camera");
        assertNotNull(((BitmapDrawable) ((ImageView) phone.find("@imgPreview1")).getDrawable()).getBitmap());
        // the media store's items: 1-3 the phone's media, 4 the camera's file, 5 the copy the app inserted
        byte[] jpeg = continueAndUpload("i15_photo", "5.jpg");
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void soundIsPlayedThenUploadedAndCompleted() throws Exception {
        pick("Voice", "recording of your voice");
        assertNotNull(phone.find("@videoPreview1"));
        assertArrayEquals(media("sound.mp3"), continueAndUpload("i15_voice", "2.mp3"));
    }

    @Test
    public void videoIsPlayedThenUploadedAndCompleted() throws Exception {
        pick("Clip", "short video clip");
        assertNotNull(phone.find("@videoPreview1"));
        assertArrayEquals(media("video.mp4"), continueAndUpload("i15_clip", "3.mp4"));
    }
}
