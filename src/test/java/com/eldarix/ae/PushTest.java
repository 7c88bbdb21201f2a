package com.eldarix.ae;

import org.junit.Test;

import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Push messages as the app is built here (with OneSignal): the push ids sent after the login, a push that arrives
 * while the app is on the screen, and one that the user opens from its notification.
 */
public class PushTest extends AppTest {

    /** A OneSignal message: its commands open "Opened by a push". */
    static final String PUSH = "{\"title\":\"News\",\"alert\":\"Something new\",\"custom\":{\"i\":\"i21-n1\","
            + "\"a\":{\"onopen\":[{\"id\":\"i21-p\",\"action\":\"open-action\",\"action_config\":\"i21-pushed\"}]}}}";

    static final Phone.Condition SHOWS_THE_PUSHED_SCREEN = new Phone.Condition() {
        @Override
        public boolean holds(Phone p) {
            return p.activity() instanceof ActivityMain && p.find("@tvSubject") != null
                    && "Opened by a push".equals(Phone.textOf(p.find("@tvSubject")));
        }
    };

    @Test
    public void afterTheLoginThePushIdsAreSentAndAPushInTheForegroundRunsItsCommandsAtOnce() {
        launchToMain().until("the push ids sent", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("users/activatepush").size() == 1;
            }
        });
        String activate = server.calls("users/activatepush").get(0);
        assertTrue(activate, activate.contains("\"device\":\"android_onesignal\"")
                && activate.contains("\"pushid\":\"onesignal-") && activate.contains("\"onesignal_deviceid\":\""));

        phone.push(PUSH).until("the pushed screen", 10000, SHOWS_THE_PUSHED_SCREEN);
        // in focus, OneSignal shows nothing itself
        assertTrue(phone.notifications().toString(), phone.notifications().isEmpty());
    }

    @Test
    public void aPushOpenedFromItsNotificationRunsItsCommandsOnceTheMainScreenIsShown() {
        launchToMain();
        phone.close().push(PUSH);
        List<String> shown = phone.notifications();
        assertEquals(1, shown.size());
        assertEquals("News - Something new", shown.get(0));

        phone.openNotification("Something new").until("the pushed screen", 30000, SHOWS_THE_PUSHED_SCREEN);
        assertTrue(phone.notifications().isEmpty());
        assertNull(CustomApplication.pushParameters);
        // once only: the start page is not covered again when the user goes back to it
        phone.back();
        assertTrue(phone.describe(), phone.shows("Background jobs") && phone.find("@tvSubject") == null);
    }
}
