package com.eldarix.ae.fragments;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldarix.ae.AppTest;

import org.junit.Test;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The numbers game: FragmentNumbersShow shows digits for the set seconds, FragmentNumbersPad takes them. */
public class NumbersGameTest extends AppTest {

    private static final int ANSWER_RIGHT = 0xff43a047;

    @Test
    public void theShownDigitsTypedOnThePadCompleteTheGameWithOne() {
        launchToMain();
        phone.tap("Games").tap("Remember the numbers");
        String number = Phone.textOf(phone.need("@tvNumbers"));
        assertTrue(number, number.matches("\\d{4}"));

        // after the set seconds the pad takes over
        phone.until("the pad", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@llayPlot") != null;
            }
        });
        ViewGroup cells = (ViewGroup) phone.need("@llayPlot");
        View pad = phone.activity().findViewById(android.R.id.content);
        for (char digit : number.toCharArray()) {
            phone.tap(pad.findViewWithTag(String.valueOf(digit)));
        }

        for (int i = 0; i < number.length(); i++) {
            TextView cell = (TextView) cells.getChildAt(i);
            assertEquals(String.valueOf(number.charAt(i)), cell.getText().toString());
            assertEquals(ANSWER_RIGHT, ((ColorDrawable) cell.getBackground()).getColor());
        }
        phone.until("the games list again", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Fill the gaps");
            }
        });
        assertEquals(1, server.calls("actions/completeaction").size());
        assertTrue(server.calls("actions/completeaction").get(0), server.calls("actions/completeaction").get(0).contains("answer=1,"));
        assertEquals("10", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }
}
