package com.eldarix.ae.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * A text comes from the server's table, else the built-in English text, else the key itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizationSystemTest {

    private static void table(String json) {
        AppData.getLocalSettings().setJsonStrings(json);
        LocalizationSystem.initDictionary();
    }

    @Test
    public void tableThenEnglishThenTheKey() {
        table("{\"retry\":\"Nochmal\"}");
        assertEquals("Nochmal", LocalizationSystem.getLocalizedString("retry"));
        assertEquals("Continue", LocalizationSystem.getLocalizedString("continue"));
        assertEquals("My menu", LocalizationSystem.getLocalizedString("My menu"));
        // the two-argument form falls back to its own default, not the English text
        assertEquals("", LocalizationSystem.getLocalizedString("continue", ""));

        // a table kept as a JSON string is read as well
        table("\"{\\\"retry\\\":\\\"Encore\\\"}\"");
        assertEquals("Encore", LocalizationSystem.getLocalizedString("retry"));

        table("{not json");
        assertEquals("Retry", LocalizationSystem.getLocalizedString("retry"));
    }
}
