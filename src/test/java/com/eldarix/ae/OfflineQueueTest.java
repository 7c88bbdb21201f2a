package com.eldarix.ae;

import android.support.v4.widget.SwipeRefreshLayout;

import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.RestClientRequest;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The offline queue: with the server out of reach, points taken on the device (users/manipulatepoints) and the
 * completions of an aggressive branch are kept in order, across a restart, and sent when the connection is back.
 */
public class OfflineQueueTest extends AppTest {

    @After
    public void sharedDataForTheNextTest() {
        server.stop();
        server = null;
    }

    @Test
    public void callsMadeOfflineAreKeptAcrossARestartAndSentInOrderWhenTheConnectionIsBack() throws Exception {
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        server.stop();
        server = new StubServer(PORT, new File("stubs/server/data"), state).start();
        launchToMain().tap("Quick quiz").tap("Start").until("the question", 10000, shows("Jupiter"));

        // the connection goes; the user hides an answer (2 points), answers, and reads on
        server.stop();
        phone.network(false).tap("@btnAccept").tap("Jupiter").until("the next action", 10000, shows("A fact"))
                .tap("Next").until("the last action", 10000, shows("The end of the quiz"));
        assertEquals("[/users/manipulatepoints, /actions/completeaction, /actions/completeaction]", queued());

        // the app is closed and started again, still without a connection: the queue is still there, and the
        // start page shows its spinner
        phone.close();
        startServerAndPhone();
        phone.network(false);
        launchToMain();
        assertEquals("[/users/manipulatepoints, /actions/completeaction, /actions/completeaction]", queued());
        phone.waitFor(500);
        assertTrue(spinner().isRefreshing());
        String question = AppData.getLocalSettings().getRequestQueue().get(1).getParams.get("actionid").getAsString();
        String fact = AppData.getLocalSettings().getRequestQueue().get(2).getParams.get("actionid").getAsString();

        // the connection is back: the queue goes out in order, before the branches are listed
        server = new StubServer(PORT, new File("stubs/server/data"), state).start();
        phone.network(true).until("the queue sent", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return AppData.getLocalSettings().getRequestQueue().isEmpty() && !spinner().isRefreshing();
            }
        });
        List<String> calls = new ArrayList<String>();
        for (String call : server.calls("")) {
            if (call.startsWith("users/manipulatepoints") || call.startsWith("actions/") || call.startsWith("branches/")) {
                calls.add(call);
            }
        }
        assertTrue(calls.toString(), calls.size() >= 4 && calls.get(0).startsWith("users/manipulatepoints")
                && calls.get(0).contains("\"points\":\"-2\"") && calls.get(1).startsWith("actions/completeaction")
                && calls.get(1).contains("actionid=" + question + ",") && calls.get(1).contains("answer=2,")
                && calls.get(2).startsWith("actions/completeaction") && calls.get(2).contains("actionid=" + fact + ",")
                && calls.get(3).startsWith("branches/listbranches"));
        assertTrue(server.calls("actions/completeaction").get(0).contains("{}"));
    }

    private static String queued() {
        List<String> paths = new ArrayList<String>();
        for (RestClientRequest r : AppData.getLocalSettings().getRequestQueue()) {
            paths.add(r.urlPath);
        }
        return paths.toString();
    }

    private SwipeRefreshLayout spinner() {
        return (SwipeRefreshLayout) phone.find("@fragment_mainpage_swipe_refresh_layout");
    }

    private static Phone.Condition shows(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows(text);
            }
        };
    }
}
