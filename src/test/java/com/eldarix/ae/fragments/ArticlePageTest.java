package com.eldarix.ae.fragments;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.eldarix.ae.ScreenTest;
import com.eldarix.ae.Views.ArticleListView.AEListView;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ServerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article page (FragmentArticleView) from the "Article pages" branch: its layout parts, refreshes and the
 * ways it asks the server again.
 */
public class ArticlePageTest extends ScreenTest {

    /** From the start page into the branch's hub. */
    private Phone openHub() {
        launchToMain();
        return phone.tap("Article pages").until("the hub", 20000, shows("Layout: header, tabs, divs"));
    }

    /** From the start page into the branch's hub, then to the page the hub line opens. */
    private Phone openPage(String hubLine, String pageText) {
        openHub();
        return phone.tap(hubLine).until(pageText, 20000, shows(pageText));
    }

    /** Back from the page showing pageText to the hub (its header), and the journal marked. */
    private Phone backToHub(final String pageText) {
        phone.back().until("the hub", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find(pageText) == null && p.shows("Article pages");
            }
        });
        markTheServerJournal();
        return phone;
    }

    /** Back from the page showing pageText to the hub, then to the page another hub line opens. */
    private Phone backToHubAndOpen(String pageText, String hubLine, String newPageText) {
        backToHub(pageText);
        return phone.tap(hubLine).until(newPageText, 20000, shows(newPageText));
    }

    private static Phone.Condition shows(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find(text) != null;
            }
        };
    }

    /** The numbers of the list items ("Story 12") in the page's scroll content, in order, on the screen or not. */
    private List<Integer> listed(String prefix) {
        List<Integer> out = new ArrayList<>();
        collect(phone.find("@llMainScroll"), prefix, out);
        return out;
    }

    private static void collect(View v, String prefix, List<Integer> out) {
        if (Phone.textOf(v).startsWith(prefix)) {
            out.add(Integer.valueOf(Phone.textOf(v).substring(prefix.length()).split(",")[0]));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), prefix, out);
        }
    }

    private static List<Integer> oneTo(int n) {
        List<Integer> out = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            out.add(i);
        }
        return out;
    }

    /** The server's log lines for a refresh of the action (by the user's playaction id). */
    private List<String> refreshesOf(String actionId) {
        return calls("actionid=" + AppData.findActionWithId(actionId).getPlayActionId());
    }

    @Test
    public void thePageShowsItsLayoutPartsAndTabsAndTheListVariantItsRows() {
        openPage("Layout: header, tabs, divs", "Layout header");
        assertTrue(phone.describe(), phone.shows("Tab one: the scroll part.") && phone.shows("Layout footer"));
        assertTrue(phone.describe(), phone.shows("A shared div"));
        View badge = phone.find("Overlay badge");
        assertTrue(phone.describe(), badge != null && badge.getParent() == phone.find("@overlay"));

        phone.tap("Show tab two").until("tab two", 20000, shows("Tab two: other content."));
        assertTrue(phone.describe(), phone.shows("Tab two footer") && phone.shows("A shared div"));
        assertFalse(phone.shows("Overlay badge"));
        assertEquals(1, calls("tabid=2").size());

        // back_button: back returns to the first tab before it leaves the page
        phone.back().until("tab one", 20000, shows("Tab one: the scroll part."));

        // layout_config_use_list: the rows are in a list view
        backToHubAndOpen("Tab one: the scroll part.", "List layout", "Row one of the list");
        View row = phone.find("Left cell");
        assertNotNull(phone.describe(), row);
        View parent = row;
        while (parent != null && !(parent instanceof AEListView)) {
            parent = (View) parent.getParent();
        }
        assertNotNull("the rows are in the list view", parent);
        assertTrue(phone.shows("Right cell") && phone.shows("Row two of the list"));
    }

    @Test
    public void theButtonAndASubmitRefreshThePageWhichRunsTheAnswersCommandsAndOnload() {
        openPage("Refresh with commands", "Not refreshed yet");
        // button_action "save": the page is asked for again
        phone.tap("@btnAccept");
        phone.until("the refresh", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return refreshesOf("i17-refresh").size() == 1;
            }
        });
        assertFalse(refreshesOf("i17-refresh").get(0).contains("menuid"));
        assertEquals(0, calls("actions/completeaction").size());
        assertFalse(phone.shows("Shown by the answer's command"));

        phone.tap("Refresh now").until("the new page", 20000, shows("Refreshed by the server"));
        assertEquals(1, calls("menuid=i17-refresh-now").size());
        assertTrue(phone.describe(), phone.shows("Shown by the answer's command"));
        assertTrue(phone.describe(), phone.shows("Onload ran after the refresh"));

        // button_action "submit": the action is completed and, with tomenu, the start page comes back
        phone.back().until("the hub", 20000, shows("Done"));
        phone.tap("Done").until("the start page", 20000, shows("About you"));
        List<String> completed = calls("actions/completeaction");
        assertEquals(1, completed.size());
        assertTrue(completed.get(0), completed.get(0).contains(AppData.findActionWithId("i17-hub").getPlayActionId()));
    }

    @Test
    public void aPageRefreshedOnOpenShowsWhatChangedAndAPrefetchedPageIsShownFromTheCache() {
        openHub();
        // sync_open: the hub's button asked for its page as soon as the hub was drawn
        List<String> prefetch = refreshesOf("i17-cached");
        assertEquals(1, prefetch.size());
        assertTrue(prefetch.get(0), prefetch.get(0).contains("cache_request=true")
                && prefetch.get(0).contains("menuid=i17-open-cached"));

        // refresh_on_open: the page still has the branch list's copy; its refresh shows the new value
        phone.tap("Send a message").until("the hub's answer", 20000, shows("Message sent: Hello from the hub"));
        phone.tap("Refreshed on open").until("the refreshed page", 20000, shows("Inbox: Hello from the hub"));
        assertEquals(1, refreshesOf("i17-live").size());

        // the prefetched page is shown from the cache, then refreshed quietly
        backToHub("Inbox: Hello from the hub");
        phone.tap("Prefetched page").until("the cached page", 20000, shows("Fetched before the tap"));
        phone.until("the quiet refresh", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                for (String refresh : refreshesOf("i17-cached")) {
                    if (!refresh.contains("cache_request")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void fieldsGoToTheServerOnPullOnCloseAndWithPolls() {
        openPage("Pull to refresh", "No note saved");
        phone.type("Note", "hello");
        phone.swipe("@scrollContent", "down").until("the saved note", 20000, shows("Saved note: hello"));
        assertEquals(1, calls("variable/updateuservariables").size());
        assertTrue(calls("variable/updateuservariables").get(0).contains("\"i17_note\":\"hello\""));

        // submit_on_close_menu_id: closing the page sends its fields
        backToHubAndOpen("Saved note: hello", "Draft saved on close", "Whatever is typed here is sent when the page closes.");
        phone.type("Draft", "Dear all");
        phone.back().until("the hub", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("Dear all") == null && p.shows("Article pages");
            }
        });
        List<String> sent = calls("variable/updateuservariables");
        assertEquals(sent.toString(), 1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("\"menuid\":\"i17-draft-close\"")
                && sent.get(0).contains("\"i17_draft\":\"Dear all\""));

        // polling updates only the parts poll_update_view names
        markTheServerJournal();
        phone.tap("Polling").until("the polling page", 20000, shows("Footer: offline"));
        phone.type("Status", "online").until("the polled footer", 20000, shows("Footer: online"));
        assertTrue(phone.describe(), phone.shows("Header: offline"));
        List<String> polls = calls("poll=1");
        assertTrue(polls.toString(), polls.size() >= 2 && polls.get(polls.size() - 1).contains("checksum="));
    }

    @Test
    public void infiniteScrollLoadsTheNextPagesAtTheBottomOrOlderOnesAtTheTop() {
        openPage("Infinite scroll", "Story 1");
        assertEquals(0, calls("next_page_id=").size());
        phone.need("Story 13");
        assertEquals(1, calls("next_page_id=1").size());
        phone.need("Story 26, the last one");
        assertEquals(1, calls("next_page_id=2").size());
        phone.swipe("@scrollContent", "up").swipe("@scrollContent", "up");
        assertEquals(2, calls("next_page_id=").size());
        // three pages, each below the one before it
        assertEquals(oneTo(26), listed("Story "));

        // add_on_top: opens at the bottom, older items are put on top
        backToHubAndOpen("Story 26, the last one", "Infinite scroll upwards", "Message 18, the newest");
        assertNull(phone.find("Message 9"));
        for (int i = 0; i < 6 && phone.find("Message 1, the oldest") == null; i++) {
            phone.swipe("@scrollContent", "down");
        }
        assertNotNull(phone.describe(), phone.find("Message 1, the oldest"));
        assertEquals(calls("next_page_id").toString(), 1, calls("next_page_id=1").size());
        assertEquals(oneTo(18), listed("Message "));
    }

    @Test
    public void theNextPageIsNotAskedForWhileThePageBeforeItIsStillBeingBuilt() throws InterruptedException {
        openPage("Infinite scroll", "Story 1");
        ScrollView scroll = (ScrollView) phone.find("@scrollContent");
        ViewGroup rows = (ViewGroup) phone.find("@llMainScroll");
        View loader = rows.getChildAt(rows.getChildCount() - 1);
        assertTrue(loader instanceof ProgressBar);
        int bottom = rows.getHeight() - scroll.getHeight();
        scroll.scrollTo(0, bottom);
        assertEquals(View.VISIBLE, loader.getVisibility());

        // The main thread runs one message at a time until page 1's answer is in. Its views are built
        // and added by a later message, which the test holds back: page 1 takes as long as the test wants.
        long end = System.currentTimeMillis() + 20000;
        while (loader.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(1, calls("next_page_id=1").size());
        assertEquals(View.GONE, loader.getVisibility());

        // the reader leaves the end and comes back before page 1 is on screen: no spinner, no request
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, bottom);
        assertEquals(View.GONE, loader.getVisibility());
        phone.until("page 1 on screen", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return listed("Story ").size() == 24;
            }
        });
        assertEquals(0, calls("next_page_id=2").size());
    }

    @Test
    public void aPageThatCameBackWithoutItsItemsIsAskedForAgainWhenTheReaderComesBackToTheEnd() throws IOException {
        openPage("Infinite scroll", "Story 1");
        ScrollView scroll = (ScrollView) phone.find("@scrollContent");
        final ViewGroup rows = (ViewGroup) phone.find("@llMainScroll");
        int bottom = rows.getHeight() - scroll.getHeight();

        // page 1's request goes to a port that nothing listens on: it comes back without a page
        ServerConfig config = AppData.getServerConfig(RuntimeEnvironment.getApplication());
        String serverUrl = config.serverURL;
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        config.serverURL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        scroll.scrollTo(0, bottom);
        phone.until("the empty answer", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return rows.getChildAt(rows.getChildCount() - 1).getVisibility() == View.GONE;
            }
        });
        config.serverURL = serverUrl;
        assertEquals(oneTo(12), listed("Story "));
        assertEquals(0, calls("next_page_id=").size());

        // the reader leaves the end and comes back: page 1 is asked for again, and comes
        scroll.scrollTo(0, 0);
        phone.need("Story 13");
        assertEquals(1, calls("next_page_id=1").size());
        assertEquals(oneTo(24), listed("Story "));
    }
}
