package com.eldarix.ae.fragments;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** open-url (to the browser, and a link of the app itself) and share (the share sheet). */
public class LinkCommandsTest extends CommandPageTest {

    @Test
    public void openUrlGoesToTheBrowserOrOpensTheAppsOwnPage() {
        openPage("Links and sharing", "Open the website").tap("Open the website");
        List<Intent> outside = phone.outsideIntents();
        assertEquals(1, outside.size());
        assertEquals(Intent.ACTION_VIEW, outside.get(0).getAction());
        assertEquals("https://example.com/i20", String.valueOf(outside.get(0).getData()));

        phone.tap("Open a page of the app").until("the page the link names", 30000, showing("Opened by a link"));
        assertEquals(1, outside.size());
    }

    @Test
    public void shareOffersTheItemsImageWithTheActionsTitleAndText() {
        openPage("Links and sharing", "Share this page").tap("Share this page");
        List<Intent> outside = phone.outsideIntents();
        assertEquals(1, outside.size());
        assertEquals(Intent.ACTION_CHOOSER, outside.get(0).getAction());
        Intent send = outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("A page worth reading", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Links and sharing, from the app\nhttps://example.com/i20/cover.png",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
