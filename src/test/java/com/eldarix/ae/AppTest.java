package com.eldarix.ae;

import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ServerData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import stubdevice.Phone;
import stubserver.StubServer;

/**
 * Base of the tests that run the app as a user would: the backend replacement runs in-process on the port of
 * clientconfig.json, and the phone stand-in launches the app from ActivityInit. Each test class runs in its own JVM
 * (surefire reuseForks=false); between the tests of one class the app's session statics are cleared, as a new
 * process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /**
     * The port of clientconfig.json's serverURL; -Dstubserver.port=N moves the server and the app's configured URL
     * to another port (so that two builds can run their tests at once on one machine); the second of the test
     * JVMs that run at once (surefire's fork 2, -Dstubserver.fork) takes that port plus 100.
     */
    protected static final int PORT = Integer.getInteger("stubserver.port", 8787)
            + 100 * (Integer.getInteger("stubserver.fork", 1) - 1);

    protected static StubServer server;
    protected Phone phone;

    @Before
    public void startServerAndPhone() throws Exception {
        if (server == null) {
            server = new StubServer(PORT, new File("stubs/server/data")).start();
        }
        clearStatics(AppData.class);
        clearStatics(ServerData.class);
        clearStatics(ServerData.RefreshBranchesTask.class);
        CustomApplication.deepLinkUrl = null;
        CustomApplication.pushParameters = null;
        if (PORT != 8787) {
            AppData.getServerConfig(RuntimeEnvironment.getApplication()).serverURL = "http://127.0.0.1:" + PORT + "/";
        }
        phone = new Phone();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void clearStatics(Class<?> cls) throws IllegalAccessException {
        for (Field f : cls.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? (Object) false : t.isPrimitive() ? (Object) 0 : null);
            }
        }
    }

    /** Launches the app and waits for the main screen. */
    protected Phone launchToMain() {
        return phone.launch().until("the main screen", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.activity() instanceof ActivityMain && p.find("@pager") != null;
            }
        });
    }
}
