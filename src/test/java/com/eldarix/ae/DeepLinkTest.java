package com.eldarix.ae;

import android.content.Intent;
import android.net.Uri;

import com.eldarix.ae.models.AppData;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Links tapped in another app (proficienttrader://open|complete?action_id=...[&menuid=...]) into ActivityInit. */
public class DeepLinkTest extends AppTest {

    private Phone tapLink(String uri) {
        return phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void anOpenLinkStartsTheAppOpensTheActionAndSendsItWithTheMenuId() {
        tapLink("proficienttrader://open?action_id=i21-linked&menuid=i21-link-submit")
                .until("the page the link sent", 30000, new Phone.Condition() {
                    @Override
                    public boolean holds(Phone p) {
                        return p.activity() instanceof ActivityMain && p.shows("The link sent this page");
                    }
                });
        List<String> refreshes = server.calls("actions/refreshaction");
        assertEquals(1, refreshes.size());
        assertTrue(refreshes.get(0), refreshes.get(0).contains("menuid=i21-link-submit"));
        assertNull(CustomApplication.deepLinkUrl);
    }

    @Test
    public void aCompleteLinkCompletesTheAction() {
        launchToMain();
        tapLink("proficienttrader://complete?action_id=i21-linked").until("the completion", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("actions/completeaction").size() == 1;
            }
        });
        String completion = server.calls("actions/completeaction").get(0);
        assertTrue(completion, completion.contains(
                "actionid=" + AppData.findActionWithId("i21-linked").getPlayActionId() + ","));
        // the action has tomenu: its branch's action list again, with the points the action gave
        phone.until("the action list", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@lvHome") != null && p.shows("A bonus")
                        && "3".equals(Phone.textOf(p.find("@tvPrimaryPoints")));
            }
        });
    }

    @Test
    public void aLinkWithoutActionIdIsADeeplinkErrorAndChangesNothing() {
        launchToMain();
        ShadowLog.clear();
        tapLink("proficienttrader://open?menuid=i21-link-submit");
        assertTrue(ShadowLog.getLogsForTag("aetrace").toString(), loggedError(
                "Deeplink error:action_id is missing (proficienttrader://open?menuid=i21-link-submit)"));
        assertNull(CustomApplication.deepLinkUrl);
        assertTrue(phone.describe(), phone.activity() instanceof ActivityMain && phone.shows("Background jobs"));
        assertTrue(server.calls("actions/refreshaction").isEmpty());
    }

    private static boolean loggedError(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aetrace")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }
}
