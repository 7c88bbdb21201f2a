package stubdevice;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.eldarix.ae.models.AppData;

import stubserver.StubServer;

/**
 * The phone stand-in's entry point (run by stubs/run-app, not by the test suite): starts the backend replacement
 * unless one already answers, launches the app and plays the user's steps, printing each screen and writing its
 * PNG to target/device/NN-step.png.
 *
 * Steps (from -Ddevice.steps="a; b; c" or the file -Ddevice.stepsFile, one a line, # for comments):
 *   tap TEXT|@id          type @id TEXT        ime @id (the keyboard's action key)
 *   swipe left|right|up|down [TEXT|@id]       drawer        back        wait MS
 *   link URI (a link tapped in another app, e.g. proficienttrader://open?action_id=2)
 *   close (the app is swiped away)            launch (its icon is tapped again)
 *   network off|on (no connection: the backend this run started stops answering; given first, before the launch)
 *   config KEY VALUE (a value of clientconfig.json as the app is built with it, e.g. config addShortcut 1; given
 *                     first, before the launch)
 *   push {JSON} (a push message with that data arrives, e.g. push {"title":"Hi","alert":"Hello","custom":{"i":"1"}})
 *   notification TEXT (the notification showing TEXT is tapped)
 *   finger (touches the fingerprint sensor with the enrolled finger)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceRun {

    /** The port of src/main/assets/clientconfig.json's serverURL; -Dstubserver.port=N moves both to another. */
    static final int PORT = Integer.getInteger("stubserver.port", 8787);

    private StubServer mServer;

    @Before
    public void startServer() throws Exception {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", PORT)) {
            System.out.println("[device] a backend answers on port " + PORT);
        } catch (java.io.IOException notRunning) {
            // users kept in a state folder, so that they outlive "network off"
            mServer = new StubServer(PORT, new File("stubs/server/data"),
                    Files.createTempDirectory("device-run-state").toFile()).start();
        }
        if (PORT != 8787) {
            AppData.getServerConfig(RuntimeEnvironment.getApplication()).serverURL = "http://127.0.0.1:" + PORT + "/";
        }
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("device.out", "target/device"));
        out.mkdirs();
        List<String> steps = steps();
        Phone phone = new Phone();
        // device settings at the top of the steps apply before the app starts
        while (!steps.isEmpty() && (steps.get(0).toLowerCase().startsWith("network ")
                || steps.get(0).toLowerCase().startsWith("config "))) {
            String[] w = steps.remove(0).split("\\s+", 3);
            if (w[0].equalsIgnoreCase("config") && w.length == 3) {
                ReflectionHelpers.setField(AppData.getServerConfig(RuntimeEnvironment.getApplication()), w[1], w[2]);
            } else {
                step(phone, w[0] + " " + w[1]);
            }
        }
        phone.launch();
        int n = 0;
        show(phone, out, n++, "launch");
        for (String step : steps) {
            try {
                if (!step(phone, step)) {
                    System.out.println("[device] unknown step: " + step);
                    continue;
                }
            } catch (AssertionError e) {
                System.out.println("[device] step failed: " + step + "\n" + e.getMessage());
            }
            show(phone, out, n++, step);
        }
    }

    /** Does one step; false when it is not a known step. */
    private boolean step(Phone phone, String step) throws Exception {
        String[] w = step.split("\\s+", 3);
        String verb = w[0].toLowerCase();
        if (verb.equals("tap")) {
            phone.tap(step.substring(4).trim());
        } else if (verb.equals("type")) {
            phone.type(w[1], w.length > 2 ? w[2] : "");
        } else if (verb.equals("ime")) {
            phone.imeAction(w[1]);
        } else if (verb.equals("swipe")) {
            phone.swipe(w.length > 2 ? w[2] : null, w[1]);
        } else if (verb.equals("drawer")) {
            phone.drawer();
        } else if (verb.equals("back")) {
            phone.back();
        } else if (verb.equals("wait")) {
            phone.waitFor(Long.parseLong(w[1]));
        } else if (verb.equals("finger")) {
            phone.finger();
        } else if (verb.equals("link")) {
            phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])));
        } else if (verb.equals("push")) {
            phone.push(step.substring(4).trim());
        } else if (verb.equals("notification")) {
            phone.openNotification(step.substring("notification".length()).trim());
        } else if (verb.equals("close")) {
            phone.close();
        } else if (verb.equals("launch")) {
            phone.launch();
        } else if (verb.equals("network") && w.length > 1) {
            boolean on = w[1].equalsIgnoreCase("on");
            if (mServer != null) {
                if (on) {
                    mServer.start();
                } else {
                    mServer.stop();
                }
            }
            phone.network(on);
        } else {
            return false;
        }
        return true;
    }

    private static int sShortcutsShown = 0;

    private static void show(Phone phone, File out, int n, String step) {
        String name = String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]+", "_"));
        File png = phone.screenshot(new File(out, name.length() > 60 ? name.substring(0, 56) + ".png" : name));
        System.out.println("\n===== " + step + "  ->  " + (png == null ? "(no screen)" : png.getPath()));
        System.out.println(phone.describe());
        // the launcher's home screen, when the app pinned a shortcut to it
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getPinnedShortcuts();
        for (; sShortcutsShown < pinned.size(); sShortcutsShown++) {
            ShortcutInfo s = pinned.get(sShortcutsShown);
            System.out.println("home screen: shortcut \"" + s.getShortLabel() + "\" starts " + s.getIntent().getComponent());
        }
    }

    private static List<String> steps() throws Exception {
        List<String> raw = new ArrayList<>();
        String file = System.getProperty("device.stepsFile", "");
        if (!file.isEmpty()) {
            raw.addAll(Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        String inline = System.getProperty("device.steps", "");
        for (String s : inline.split(";")) {
            raw.add(s);
        }
        List<String> steps = new ArrayList<>();
        for (String s : raw) {
            s = s.trim();
            if (!s.isEmpty() && !s.startsWith("#")) {
                steps.add(s);
            }
        }
        return steps;
    }
}
