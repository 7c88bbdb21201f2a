package com.eldarix.ae.fragments;

import android.widget.Checkable;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The wheel list, check box, toggle, slider and two-thumb slider of an article page. */
public class PickersTest extends FormPageTestBase {

    @Test
    public void pickedValuesShowInTheBoundTextsAndAreSent() {
        openPage("Pickers and switches", "Save settings");

        phone.swipe("@city", "up");
        until("Extra large");
        phone.tap("%AECheckBox").tap("%AESwitchCompat");
        assertTrue(((Checkable) phone.need("%AECheckBox")).isChecked());
        assertFalse(((Checkable) phone.need("%AESwitchCompat")).isChecked());

        phone.swipe("%AESeekBar", "right");
        String volume = shownAfter("Volume");
        assertTrue("the slider's text follows it on its steps of 5: " + volume,
                Integer.parseInt(volume) > 50 && Integer.parseInt(volume) % 5 == 0);
        phone.swipe("%RangeSeekBar", "left");
        String maxPrice = shownAfter("100");
        assertTrue("the high thumb's text follows it, at least 50 above the low one: " + maxPrice,
                Integer.parseInt(maxPrice) < 500 && Integer.parseInt(maxPrice) >= 150);

        int before = server.calls("i18-save-pickers").size();
        phone.tap("Save settings");
        String call = callAfter("i18-save-pickers", before);
        for (String v : new String[] {"{\"i18_size\":\"xl\"}", "{\"i18_news\":\"1\"}", "{\"i18_dark\":\"0\"}",
                "{\"i18_volume\":\"" + volume + "\"}", "{\"i18_min_price\":\"100\"}", "{\"i18_max_price\":\"" + maxPrice + "\"}"}) {
            assertTrue(v + " in " + call, call.contains(v));
        }
        until("Saved: size xl, news 1, dark 0, volume " + volume + ", price 100-" + maxPrice);
    }

    /** The text shown right after the given one. */
    private String shownAfter(String text) {
        java.util.List<String> texts = phone.texts();
        return texts.get(texts.indexOf(text) + 1);
    }
}
