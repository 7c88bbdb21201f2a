package com.eldarix.ae.helpers;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Colours and values that the server gives in styles and in a component's dynamic_android calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StyleValuesTest {

    @Test
    public void dynamicCallsTakeAShortColourAndAStringForACharSequence() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        List<List<String>> calls = Arrays.asList(Arrays.asList("setHighlightColor", "#f0c"),
                Arrays.asList("setContentDescription", "pink note"));
        DynamicParamsHelper.applyDynamicParams(calls, view, TextView.class.getName());
        assertEquals(0xffff00cc, view.getHighlightColor());
        assertEquals("pink note", String.valueOf(view.getContentDescription()));
    }

    @Test
    public void aGradientWithAColourThatDoesNotParseIsNoGradient() {
        assertNull(JsonParseHelper.getLinearColorFromString("90deg,ff0000 0%,zz0000 100%"));
    }
}
