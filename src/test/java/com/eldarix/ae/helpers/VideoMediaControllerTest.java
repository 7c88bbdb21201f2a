package com.eldarix.ae.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.eldarix.ae.FullscreenVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fullscreen button hands the video on to FullscreenVideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMediaControllerTest {

    @Test
    public void fullscreenOpensTheVideoWithItsSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        VideoMediaController controller = new VideoMediaController(activity, false);
        controller.setVideoPath("intro.mp4");
        controller.setLoop(true);
        controller.setAnchorView(anchor);

        ArrayList<View> buttons = new ArrayList<View>();
        controller.findViewsWithText(buttons, "Fullscreen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("intro.mp4", intent.getStringExtra("videoPath"));
        assertTrue(intent.getBooleanExtra("loop", false));
        assertFalse(intent.getBooleanExtra("autoStart", true));
        assertEquals(-1, intent.getIntExtra("seek", 0));
    }
}
