package com.eldarix.ae;

import com.eldarix.ae.models.AppData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push messages as the app is built without a OneSignal app id (CustomApplication.hasOneSignalAppId() false, as
 * the shadow below answers) and with a GCM sender id as clientconfig's pushkey: the GCM registration id goes to the
 * server; GcmBroadcastReceiver hands a message to GcmIntentService, which runs its onreceive_foreground commands at
 * once while the app is shown, and otherwise posts a notification that opens ActivityInit with the message.
 */
@Config(shadows = GcmPushTest.WithoutOneSignalAppId.class, instrumentedPackages = "com.eldarix.ae.CustomApplication")
public class GcmPushTest extends AppTest {

    /** The app as built without a OneSignal app id (a shadow of an Application extends ShadowApplication). */
    @Implements(CustomApplication.class)
    public static class WithoutOneSignalAppId extends ShadowApplication {
        @Implementation
        protected static boolean hasOneSignalAppId() {
            return false;
        }
    }

    /** A GCM message as the server sends it: title, message, and the commands as (escaped) JSON text. */
    private static final String PUSH = "{\"title\":\"News\",\"message\":\"Something new\",\"parameters\":"
            + "\"{\\\"onreceive_foreground\\\":[{\\\"id\\\":\\\"i21-f\\\",\\\"action\\\":\\\"open-action\\\",\\\"action_config\\\":\\\"i21-pushed\\\"}],"
            + "\\\"onopen\\\":[{\\\"id\\\":\\\"i21-o\\\",\\\"action\\\":\\\"open-action\\\",\\\"action_config\\\":\\\"i21-pushed\\\"}]}\"}";

    @Before
    public void theGcmSenderId() {
        ReflectionHelpers.setField(AppData.getServerConfig(RuntimeEnvironment.getApplication()), "pushkey", "i21-sender");
    }

    @Test
    public void gcmRegistersThenRunsAForegroundPushAtOnceAndOpensABackgroundOneFromItsNotification() {
        launchToMain().until("the registration id sent", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("users/activatepush").size() == 1;
            }
        });
        String activate = server.calls("users/activatepush").get(0);
        assertTrue(activate, activate.contains("\"pushid\":\"gcm-") && activate.contains("\"device\":\"android\"")
                && !activate.contains("onesignal_deviceid"));

        phone.push(PUSH).until("the pushed screen", 10000, PushTest.SHOWS_THE_PUSHED_SCREEN);
        assertTrue(phone.notifications().toString(), phone.notifications().isEmpty());

        phone.close().push(PUSH);
        assertEquals("[News - Something new]", phone.notifications().toString());
        phone.openNotification("Something new").until("the pushed screen", 30000, PushTest.SHOWS_THE_PUSHED_SCREEN);
    }
}
