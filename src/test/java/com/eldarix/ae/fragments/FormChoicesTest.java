/*
 * Exercises the choice widgets of the "Forms" pages through the helpers of FormPageTestBase. Each
 * test sets values on the page, counts the calls of a server path, taps the page's submit button,
 * and lets callAfter wait for the newer call. It then checks the JSON fragments in that call and
 * waits for the text the server's answer puts on the page. Taking the count before the tap is what
 * makes callAfter return the call caused by that tap rather than an older one.
 */
package com.eldarix.ae.fragments;

import android.graphics.Color;
import android.widget.Checkable;
import android.widget.TextView;

import com.eldarix.ae.ActivityMain;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Choices on an article page: the wheel list, check box, toggle and sliders, selectable panels, the calendar, and the
 * form commands (open-action, open-tab, complete-action).
 */
public class FormChoicesTest extends FormPageTestBase {

    @Test
    public void pickedValuesShowInTheBoundTextsAndAreSent() {
        openPage("Pickers and switches", "Save settings");

        phone.swipe("@city", "up");
        until("Extra large");
        // One tap each leaves the check box checked and the switch unchecked, which is why "1" and
        // "0" are expected in the saved call below.
        phone.tap("%AECheckBox").tap("%AESwitchCompat");
        assertTrue(((Checkable) phone.need("%AECheckBox")).isChecked());
        assertFalse(((Checkable) phone.need("%AESwitchCompat")).isChecked());

        phone.swipe("%AESeekBar", "right");
        // The slider's value is read as the text listed right after its label, so the expected
        // number follows wherever the swipe left the thumb.
        String volume = shownAfter("Volume");
        assertTrue("the slider's text follows it on its steps of 5: " + volume,
                Integer.parseInt(volume) > 50 && Integer.parseInt(volume) % 5 == 0);
        phone.swipe("%RangeSeekBar", "left");
        // The low thumb keeps its text "100", which is also expected as i18_min_price below; only
        // the high thumb's text is read here.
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

    @Test
    public void onePanelPerVariableIsActiveAndAnOptionalOneTurnsOff() {
        openPage("Choose a plan", "Save plan");
        // "Pro" starts active; each tap makes its panel the one active for the variable; the optional panel
        // (allow_unselect) turns off again on a second tap
        phone.tap("Team").tap("Priority support").tap("Basic").tap("Priority support");
        // the active panel takes its selected style, the others their own again
        assertEquals(Color.WHITE, ((TextView) phone.need("Basic")).getCurrentTextColor());
        assertEquals(Color.parseColor("#212121"), ((TextView) phone.need("Team")).getCurrentTextColor());
        assertEquals(Color.parseColor("#212121"), ((TextView) phone.need("Priority support")).getCurrentTextColor());

        int before = server.calls("i18-save-plan").size();
        phone.tap("Save plan");
        String call = callAfter("i18-save-plan", before);
        // The optional panel was turned off by its second tap, so its variable is sent as an empty
        // string instead of being left out.
        assertTrue(call, call.contains("{\"i18_plan\":\"basic\"}") && call.contains("{\"i18_extra\":\"\"}"));
        until("Plan: basic");
    }

    @Test
    public void theChosenDayAndYearGoIntoTheVariableAndOnselectShowsTheButton() {
        openPage("Pick a day", "No day chosen");
        // Tapping a day earlier than the calendar's minimum changes nothing: the placeholder text
        // stays and the onselect button never appears.
        phone.tap("3");
        assertTrue("a day before min_date is not taken\n" + phone.describe(), phone.shows("No day chosen"));
        assertNull(phone.find("Book this day"));

        phone.tap("20");
        until("20 May 2030");
        until("Book this day");
        // Tapping the month header opens a year choice; picking 2031 keeps the chosen day and
        // month, so the header then reads "May 2031".
        phone.tap("May 2030").tap("2031");
        assertTrue(phone.describe(), phone.shows("May 2031"));

        int before = server.calls("i18-book-day").size();
        phone.tap("Book this day");
        String call = callAfter("i18-book-day", before);
        // 20 May 2031, 00:00 UTC
        assertTrue(call, call.contains("{\"i18_day\":\"1937001600\"}"));
        until("The server keeps your day as 1937001600 (seconds).");
    }

    @Test
    public void formCommandsOpenActionsAndTabsAndCompleteTheAction() {
        openPage("Form commands", "Tab one");
        // The assertion passes when either form of the fetch was seen, as a query parameter or as
        // a JSON field.
        assertFalse("sync_open fetches the action when its button is drawn",
                server.calls("menuid=i18-open-details").isEmpty() && server.calls("\"menuid\":\"i18-open-details\"").isEmpty());
        phone.tap("Open details");
        until("Opened from the form commands page");
        phone.back();
        until("Go to tab two");

        phone.tap("Go to tab two");
        until("The server knows you opened tab two.");
        phone.back();
        until("Go to tab two");

        phone.tap("Details as a popup");
        until("This page is another action");
        assertTrue("the action opens in a popup", ((ActivityMain) phone.activity()).hasPopup());
        phone.back();
        assertFalse(((ActivityMain) phone.activity()).hasPopup());
        assertFalse(phone.describe(), phone.shows("This page is another action"));

        int before = server.calls("actions/completeaction").size();
        phone.tap("Finish");
        // The returned call is not inspected; this only waits until a completion newer than the
        // count arrives.
        callAfter("actions/completeaction", before);
        until("Pickers and switches");
    }

    /** The text shown right after the given one. */
    private String shownAfter(String text) {
        java.util.List<String> texts = phone.texts();
        // If the text is absent, indexOf gives -1 and the first shown text is returned.
        return texts.get(texts.indexOf(text) + 1);
    }
}
