/*
 * Two tests each write values through one LocalSettings and read them back through a fresh
 * instance on the same application context, so a check passes only for what that instance can load
 * again. The first saves a branch parsed from a stub JSON file, together with the activated
 * branch, a position, a swipe id and a queued request, and then checks the restored copies. The
 * second checks what setCreateUserDefaultSettings resets.
 */
package com.eldarix.ae.models;

import android.content.Context;

import com.eldarix.ae.helpers.JsonParseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * What the app finds again after a restart (a new LocalSettings on the same storage).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void branchesQueueAndPositionsSurviveANewInstance() throws Exception {
        LocalSettings settings = new LocalSettings(mContext);
        String json = new String(Files.readAllBytes(new File("stubs/server/data/branches/01-welcome.json").toPath()),
                StandardCharsets.UTF_8);
        BranchItem welcome = JsonParseHelper.getGson().fromJson(json, BranchItem.class);
        // Fills the branch's loaded actions before it is saved; the restored branch's second
        // loaded action is checked for three article scroll entries below.
        welcome.convertToLoadedActions();
        settings.getBranches().add(welcome);
        // Only the branch list is written here; the activated branch, position and swipe id are
        // set afterwards and still come back, so those setters store their values themselves.
        settings.saveBranchesToFile();
        settings.setActivatedBranch(welcome);
        settings.setBranchPosition("welcome", "3");
        settings.setLastSavedSwipeId("stack", "page-2");
        RestClientRequest request = new RestClientRequest();
        request.urlPath = "/users/manipulatepoints";
        request.postParams = new JsonObject();
        request.postParams.addProperty("points", 5);
        settings.getRequestQueue().add(request);
        settings.saveRequestQueue();

        LocalSettings again = new LocalSettings(mContext);
        // The same list comes back on each call, so items added to it are the ones that the save
        // methods write.
        assertSame(again.getBranches(), again.getBranches());
        BranchItem restored = again.getBranches().get(0);
        assertEquals("[welcome-message, how-it-works]", BranchItemTest.actionIds(restored));
        assertEquals(3, restored.getLoadedActions().get(1).getActionConfig().getArticleScrollConfig(0).size());
        // The activated branch resolves to the restored list's own object, not to a separate copy.
        assertSame(restored, again.getActivatedBranch());
        assertEquals("3", again.getBranchPosition("welcome"));
        // A branch with no stored position reads as "0", not null.
        assertEquals("0", again.getBranchPosition("other"));
        assertEquals("page-2", again.getLastSavedSwipeId("stack"));
        assertSame(again.getRequestQueue(), again.getRequestQueue());
        assertEquals(5, again.getRequestQueue().get(0).postParams.get("points").getAsInt());

        // Clearing the activated branch is stored as well: a third instance reads null.
        again.setActivatedBranch(null);
        assertNull(new LocalSettings(mContext).getActivatedBranch());
    }

    @Test
    public void aNewUserGetsSoundOnAndForgetsPositions() {
        LocalSettings settings = new LocalSettings(mContext);
        assertTrue(settings.getIsSoundEnabled());
        settings.setIsSoundEnabled(false);
        settings.setMustLogin(true);
        settings.setBranchPosition("welcome", "2");
        settings.setLastSavedSwipeId("stack", "page-2");

        // After the reset, positions fall back to "0" while the swipe id reads null, matching the
        // unset cases of the first test.
        settings.setCreateUserDefaultSettings();
        LocalSettings again = new LocalSettings(mContext);
        assertTrue(again.getIsSoundEnabled());
        assertFalse(again.getMustLogin());
        assertEquals("0", again.getBranchPosition("welcome"));
        assertNull(again.getLastSavedSwipeId("stack"));
    }
}
