package com.eldarix.ae;

import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The points in the top bar: primary and secondary with their icons, and a branch's backward counter. */
public class PointsTest extends AppTest {

    @Test
    public void theTopBarShowsThePointsOfCompletionsAndOfTheServerAndABranchsBackwardCounter() {
        launchToMain();
        assertNull("no points yet: none shown", phone.find("@tvPrimaryPoints"));

        phone.tap("Background jobs").tap("A reward").tap("Collect").until("the points", 20000, points("10", "2"));
        assertNotNull(((ImageView) phone.find("@imgPrimaryPoints")).getDrawable());
        assertNotNull(((ImageView) phone.find("@imgBonusPoints")).getDrawable());

        // the server adds 7 points for a page's button; the app hears of them from points/getuserpoints
        phone.waitFor(1000).tap("A bonus").tap("Claim the bonus").until("the bonus", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("The bonus is yours");
            }
        });
        final int asked = server.calls("points/getuserpoints").size();
        phone.back().until("the points asked for", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("points/getuserpoints").size() > asked;
            }
        });
        phone.tap("Opened by a push").until("the new points", 10000, points("17", "2"));

        // a branch that counts backwards shows its counter instead; a wrong answer takes one
        phone.back().back().tap("Three lives").until("the question", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Eight");
            }
        });
        assertEquals("3", backwardCounter());
        assertNotNull(((ImageView) phone.find("@imgBackwardPoints")).getDrawable());
        assertNull(phone.find("@tvPrimaryPoints"));
        phone.tap("Six").until("the start page", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@lvHome") != null;
            }
        });
        phone.tap("Three lives");
        assertEquals("2", backwardCounter());
    }

    private String backwardCounter() {
        TextSwitcher counter = (TextSwitcher) phone.find("@tsBackwardPoints");
        assertNotNull(phone.describe(), counter);
        return ((TextView) counter.getCurrentView()).getText().toString();
    }

    private static Phone.Condition points(final String primary, final String secondary) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@tvPrimaryPoints") != null && primary.equals(Phone.textOf(p.find("@tvPrimaryPoints")))
                        && p.find("@tvBonusPoints") != null && secondary.equals(Phone.textOf(p.find("@tvBonusPoints")));
            }
        };
    }
}
