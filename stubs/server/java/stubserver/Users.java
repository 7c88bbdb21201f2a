/*
 * Stand-in for the app's backend (part of stubs/server, the replacement of the server behind
 * serverURL in src/main/assets/clientconfig.json): the users, their tokens and their state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users in memory, found by name or by any of their tokens. With a state folder, everything is
 * also written to state.json there after each change and read back at start.
 * A user's fields are changed only while holding the user's own lock.
 */
final class Users {

    static final class User {
        String username;
        List<String> tokens = new ArrayList<String>();
        LinkedHashMap<String, String> variables = new LinkedHashMap<String, String>();
        int primary;
        int secondary;
        int tertiary;
        /** Completed or skipped action ids, and "rule:ACTION:KEY" for rules that gave points. */
        LinkedHashSet<String> completed = new LinkedHashSet<String>();
        LinkedHashMap<String, String> answers = new LinkedHashMap<String, String>();
        String active_branch;
        String account;
        LinkedHashMap<String, String> push_ids = new LinkedHashMap<String, String>();
        String onesignal_deviceid;
        String fbtoken;
        int invited_friends;
        String stripe_customer;

        JsonObject points() {
            JsonObject p = new JsonObject();
            p.addProperty("primary", primary);
            p.addProperty("secondary", secondary);
            p.addProperty("tertiary", tertiary);
            return p;
        }

        /** Adds to "primary", "secondary" or "tertiary"; false for another name. */
        boolean addPoints(String system, int amount) {
            if ("primary".equals(system)) {
                primary += amount;
            } else if ("secondary".equals(system)) {
                secondary += amount;
            } else if ("tertiary".equals(system)) {
                tertiary += amount;
            } else {
                return false;
            }
            return true;
        }

        /** The user's variables plus the built-in ones the placeholders may name. */
        Map<String, String> placeholderValues() {
            Map<String, String> values = new LinkedHashMap<String, String>(variables);
            values.put("username", username);
            values.put("primary_points", String.valueOf(primary));
            values.put("secondary_points", String.valueOf(secondary));
            values.put("tertiary_points", String.valueOf(tertiary));
            return values;
        }

        /** Takes over the progress of another user (an account's previous holder). */
        void copyProgressFrom(User other) {
            variables.putAll(other.variables);
            primary = other.primary;
            secondary = other.secondary;
            tertiary = other.tertiary;
            completed.addAll(other.completed);
            answers.putAll(other.answers);
            if (other.active_branch != null) {
                active_branch = other.active_branch;
            }
        }
    }

    private static final class State {
        List<User> users = new ArrayList<User>();
        Map<String, String> accounts = new LinkedHashMap<String, String>();
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mByName = new ConcurrentHashMap<String, User>();
    private final Map<String, User> mByToken = new ConcurrentHashMap<String, User>();
    /** login name → username of the user who holds the account now */
    private final Map<String, String> mAccounts = new ConcurrentHashMap<String, String>();
    private final File mStateFile;
    private final Object mSaveLock = new Object();

    Users(File stateDir) throws IOException {
        if (stateDir == null) {
            mStateFile = null;
            return;
        }
        if (!stateDir.isDirectory() && !stateDir.mkdirs()) {
            throw new IOException("cannot create state folder " + stateDir);
        }
        mStateFile = new File(stateDir, "state.json");
        if (mStateFile.isFile()) {
            State state = Json.gson().fromJson(new String(Files.readAllBytes(mStateFile.toPath()), Json.UTF8), State.class);
            if (state != null) {
                for (User u : state.users) {
                    mByName.put(u.username, u);
                    for (String t : u.tokens) {
                        mByToken.put(t, u);
                    }
                }
                mAccounts.putAll(state.accounts);
            }
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    User create() {
        User u = new User();
        u.username = "user-" + randomHex(6);
        while (mByName.containsKey(u.username)) {
            u.username = "user-" + randomHex(6);
        }
        mByName.put(u.username, u);
        return u;
    }

    User byName(String username) {
        return username == null ? null : mByName.get(username);
    }

    User byToken(String token) {
        return token == null ? null : mByToken.get(token);
    }

    /** A new token for the user; older ones stay valid until logout. Call with the user's lock. */
    String newToken(User u) {
        String token = randomHex(16);
        u.tokens.add(token);
        mByToken.put(token, u);
        return token;
    }

    /** Call with the user's lock. */
    void dropToken(User u, String token) {
        u.tokens.remove(token);
        mByToken.remove(token);
    }

    User accountHolder(String loginName) {
        String username = mAccounts.get(loginName.toLowerCase());
        return username == null ? null : mByName.get(username);
    }

    void setAccountHolder(String loginName, User u) {
        mAccounts.put(loginName.toLowerCase(), u.username);
    }

    /** Writes state.json when there is a state folder (temp file, then rename). */
    void save() throws IOException {
        if (mStateFile == null) {
            return;
        }
        synchronized (mSaveLock) {
            JsonArray users = new JsonArray();
            for (User u : mByName.values()) {
                JsonElement e;
                synchronized (u) {
                    e = Json.gson().toJsonTree(u);
                }
                users.add(e);
            }
            JsonObject state = new JsonObject();
            state.add("users", users);
            state.add("accounts", Json.gson().toJsonTree(new LinkedHashMap<String, String>(mAccounts)));
            File tmp = new File(mStateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.pretty().toJson(state).getBytes(Json.UTF8));
            Files.move(tmp.toPath(), mStateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
