/*
 * Checks the text fields of the "Forms" pages: their input types and initial focus, and what
 * typing sends to the server. The tests also check filters and bound texts that follow typing, and
 * suggestions answered either from the page or by a server lookup. As in the other form tests,
 * each count of server calls is taken before the action, so that callAfter returns the call that
 * action caused.
 */
package com.eldarix.ae.fragments;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Text fields of an article page (field-text, field-password, field-textview), suggestions and tokens, and the form
 * they send.
 */
public class FormFieldsTest extends FormPageTestBase {

    @Test
    public void theInitialFieldHasFocusAndDoneOnTheLastFieldSubmitsTheForm() {
        openPage("Text fields", "Sign up");
        EditText email = (EditText) phone.need("Email");
        assertTrue("the field with activation 'initially' has the focus\n" + phone.describe(), email.isFocused());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, email.getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) phone.need("Age")).getInputType());
        // Only the variation bits are compared, so any class or flags the password field adds do
        // not affect the check.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) phone.need("Password")).getInputType() & InputType.TYPE_MASK_VARIATION);
        assertTrue((((EditText) phone.need("Bio")).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        int before = server.calls("variable/updateuservariables").size();
        phone.type("Name", "Ann Lee").type("Email", "ann@example.com").type("Password", "secret")
                .type("Bio", "Likes maps").type("Age", "42");
        // The IME action is sent to the field now showing "42", the Age field. That done action
        // alone must produce the save call checked below.
        phone.imeAction("42");

        String call = callAfter("variable/updateuservariables", before);
        assertTrue(call, call.contains("\"menuid\":\"i18-save-text\""));
        for (String v : new String[] {"{\"i18_name\":\"Ann Lee\"}", "{\"i18_email\":\"ann@example.com\"}",
                "{\"i18_age\":\"42\"}", "{\"i18_password\":\"secret\"}", "{\"i18_bio\":\"Likes maps\"}"}) {
            assertTrue(v + " in " + call, call.contains(v));
        }
        // the page is drawn again from the server's answer; keep_user_data keeps what was typed
        until("Saved: Ann Lee, ann@example.com, age 42");
        // The field is found by its own text, so this shows that the redrawn field still holds the
        // typed name.
        assertEquals("Ann Lee", ((EditText) phone.need("Ann Lee")).getText().toString());
    }

    @Test
    public void typingFiltersUpdatesTheBoundTextAndSubmitsOnlyWhatChanged() {
        openPage("Live fields", "Greeting");
        // Typing into the filter narrows the visible list: "warm" keeps Red and Orange and hides
        // Blue.
        phone.type("Filter", "warm");
        assertTrue(phone.shows("Red") && phone.shows("Orange"));
        assertFalse(phone.describe(), phone.shows("Blue"));

        int before = server.calls("i18-nickname-typed").size();
        phone.type("Nickname", "Zed");
        String call = callAfter("i18-nickname-typed", before);
        assertTrue(call, call.contains("{\"i18_nickname\":\"Zed\"}"));
        until("The server has: Zed");

        // the same value typed again over the field: nothing changed, nothing is sent
        EditText nickname = (EditText) phone.need("Zed");
        // The whole text is replaced with an identical value. After the wait, the call count must
        // still be exactly one above the count taken before typing.
        nickname.getText().replace(0, nickname.length(), "Zed");
        phone.waitFor(1500);
        assertEquals(before + 1, server.calls("i18-nickname-typed").size());

        phone.type("Greeting", "Hello there");
        // Two matches are expected: the greeting field itself and the text bound to its variable.
        assertEquals(2, countShown("Hello there"));
    }

    @Test
    public void chosenSuggestionsAndTokensGoIntoTheVariables() {
        openPage("Suggestions", "Save choices");

        phone.type("Fruit", "ap");
        assertTrue(phone.describe(), phone.shows("Apple") && phone.shows("Apricot"));
        assertFalse(phone.shows("Banana"));
        phone.tap("Apricot");

        int before = server.calls("data/requestdata").size();
        phone.type("City", "l");
        // The city lookup is a server request that carries the typed text, the match method and
        // the component id. Only what the server returns is offered as a suggestion.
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
        // The fruit and city values are expected with a trailing ", " after the chosen entry,
        // while the tag value is expected without one.
        assertTrue(call, call.contains("{\"i18_fruit\":\"Apricot, \"}") && call.contains("{\"i18_city\":\"London, \"}")
                && call.contains("{\"i18_tags\":\"music\"}"));
        until("Saved: Apricot,  / London,  / music");
    }

    /**
     * Counts shown texts that equal the given text exactly; partial matches are not counted.
     */
    private int countShown(String text) {
        int n = 0;
        for (String t : phone.texts()) {
            if (t.equals(text)) {
                n++;
            }
        }
        return n;
    }
}
