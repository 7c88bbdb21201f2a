package com.eldarix.ae.fragments;

import com.eldarix.ae.ScreenTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Collect a choice: "Language" of the "Screens" list stores the app's language variable (en;English;fi;Suomi). */
public class FragmentCollectListTest extends ScreenTest {

    @Test
    public void firstRowIsPreselectedAndTheChosenLanguageChangesTheAppsStrings() {
        launchToMain().tap("Screens");
        showing("Language").tap("Language");
        showing("Suomi");
        phone.tap("Continue");
        showing("Nickname");
        List<String> completed = calls("actions/completeaction");
        assertEquals(1, completed.size());
        assertTrue(completed.get(0), completed.get(0).contains("answer=en,"));

        phone.tap("Language");
        showing("Suomi").tap("Suomi").tap("Continue");
        called("answer=fi,");
        showing("Nickname");
        // the language was fetched after completing, and the app speaks it from now on
        assertEquals(2, calls("variable/fetchuservariable").size());
        phone.tap("A letter");
        showing("Dear friend");
        assertTrue(phone.describe(), phone.shows("Jatka"));
    }
}
