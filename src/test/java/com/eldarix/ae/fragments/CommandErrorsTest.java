package com.eldarix.ae.fragments;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Commands whose service is not in this build, and a harmless mistake in the content: each shows its error and
 * the page stays usable. (The errors are shown by ErrorsHandler.showError.)
 */
public class CommandErrorsTest extends CommandPageTest {

    @Test
    public void commandsWithoutTheirServiceAndAMissingViewIdShowTheirErrors() {
        openPage("Links and sharing", "Share a Branch link").tap("Share a Branch link");
        assertErrorShown("Configuration error", "The application is compiled without BranchIO");
        assertEquals(0, phone.outsideIntents().size());

        phone.back().until("the action list", 20000, showing("Links and sharing"));
        phone.tap("Shop").until("the shop", 20000, showing("Pay with Braintree")).tap("Pay with Braintree");
        assertErrorShown("Configuration error", "Braintree is not enabled for this project");

        phone.back().until("the action list", 20000, showing("Links and sharing"));
        phone.tap("Fingerprint and beacons").until("the page", 20000, showing("Watch for beacons")).tap("Watch for beacons");
        assertErrorShown("Configuration error", "Estimote is not enabled for this project");

        phone.back().until("the action list", 20000, showing("Links and sharing"));
        phone.tap("Show and hide").until("the page", 20000, showing("Show a view that is not there"))
                .tap("Show a view that is not there");
        assertErrorShown("Error", "Unable to find view with id:'i20-nowhere'");
        phone.tap("Show the extras").until("the page still working", 10000, showing("The second extra"));
        assertTrue(phone.shows("The first extra"));
    }
}
