package com.eldarix.ae.fragments;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Suggestions under a text field: a static list, the server's data/requestdata, and tokens (chips). */
public class SuggestionsTest extends FormPageTestBase {

    @Test
    public void chosenSuggestionsAndTokensGoIntoTheVariables() {
        openPage("Suggestions", "Save choices");

        phone.type("Fruit", "ap");
        assertTrue(phone.describe(), phone.shows("Apple") && phone.shows("Apricot"));
        assertFalse(phone.shows("Banana"));
        phone.tap("Apricot");

        int before = server.calls("data/requestdata").size();
        phone.type("City", "l");
        String request = callAfter("data/requestdata", before);
        assertTrue(request, request.contains("user_input=l") && request.contains("method=startswith")
                && request.contains("component_id=i18-city"));
        until("London (GB)");
        assertFalse("only the server's matches are offered\n" + phone.describe(), phone.shows("Helsinki"));
        phone.tap("London (GB)");

        phone.type("Tags", "mu");
        phone.tap("music");

        before = server.calls("i18-save-suggestions").size();
        phone.tap("Save choices");
        String call = callAfter("i18-save-suggestions", before);
        assertTrue(call, call.contains("{\"i18_fruit\":\"Apricot, \"}") && call.contains("{\"i18_city\":\"London, \"}")
                && call.contains("{\"i18_tags\":\"music\"}"));
        until("Saved: Apricot,  / London,  / music");
    }
}
