/*
 * Stand-in for the app's backend (part of stubs/server, the replacement of the server behind
 * serverURL in src/main/assets/clientconfig.json): the app's content, read from the data folder.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One app: app.json (api key, gameconfig, accounts, starting points and variables), styles.json,
 * menus.json, assets.json with the files under assets/TYPE/, and branches/*.json (one branch with
 * its actions per file, in file name order). Read once; never changed afterwards, so callers copy
 * before they change anything.
 */
final class Content {

    static final String[] ASSET_TYPES = {"image", "mp3", "video", "zip"};

    private final File mDataDir;
    private final JsonObject mApp;
    private final JsonObject mStyles;
    private final String mStylesChecksum;
    private final JsonObject mConfigMenus;
    private final String mMenusChecksum;
    private final JsonArray mAssetList;
    private final String mAssetsChecksum;
    private final List<JsonObject> mBranches = new ArrayList<JsonObject>();
    private final Map<String, JsonObject> mBranchById = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> mActionById = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> mBranchOfAction = new LinkedHashMap<String, String>();

    private Content(File dataDir) throws IOException {
        mDataDir = dataDir;
        mApp = readObject("app.json");
        if (Json.str(mApp, "api_key").isEmpty()) {
            throw new IOException("app.json: api_key is missing");
        }
        if (!Json.objectOrEmpty(mApp, "gameconfig").has("config_main")) {
            throw new IOException("app.json: gameconfig.config_main is missing");
        }

        mStyles = readObject("styles.json");
        mStylesChecksum = Json.checksum(mStyles);

        mConfigMenus = readObject("menus.json");
        if (!mConfigMenus.has("menus") || !mConfigMenus.get("menus").isJsonArray()) {
            throw new IOException("menus.json: a \"menus\" array is missing");
        }
        mMenusChecksum = Json.checksum(mConfigMenus);

        mAssetList = readAssets();
        mAssetsChecksum = Json.checksum(mAssetList);

        readBranches();
    }

    static Content load(File dataDir) throws IOException {
        if (!new File(dataDir, "app.json").isFile()) {
            throw new IOException("no app.json in data folder " + dataDir.getAbsolutePath());
        }
        return new Content(dataDir);
    }

    private JsonObject readObject(String name) throws IOException {
        JsonElement e = Json.readFile(new File(mDataDir, name));
        if (!e.isJsonObject()) {
            throw new IOException(name + ": not a JSON object");
        }
        return e.getAsJsonObject();
    }

    private JsonArray readAssets() throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement e : Json.arrayOrEmpty(readObject("assets.json"), "assetlist")) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            String type = Json.str(entry, "type");
            String filename = Json.str(entry, "filename");
            File file = assetFile(type, filename);
            if (file == null || !file.isFile()) {
                throw new IOException("assets.json: no file assets/" + type + "/" + filename);
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            entry.addProperty("md5", Json.md5(bytes));
            entry.addProperty("size", String.valueOf(bytes.length));
            entry.addProperty("prio", Json.integer(entry, "prio", 2));
            int[] size = pngSize(bytes);
            if (size != null && !entry.has("width")) {
                entry.addProperty("width", String.valueOf(size[0]));
                entry.addProperty("height", String.valueOf(size[1]));
            }
            result.add(entry);
        }
        return result;
    }

    /** Width and height from a PNG header, or null for other files. */
    private static int[] pngSize(byte[] b) {
        if (b.length < 24 || (b[0] & 0xff) != 0x89 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') {
            return null;
        }
        return new int[] {readInt(b, 16), readInt(b, 20)};
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private void readBranches() throws IOException {
        File dir = new File(mDataDir, "branches");
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".json");
            }
        });
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);

        for (String name : names) {
            JsonElement e = Json.readFile(new File(dir, name));
            if (!e.isJsonObject()) {
                throw new IOException("branches/" + name + ": not a JSON object");
            }
            JsonObject branch = e.getAsJsonObject();
            String id = Json.str(branch, "id");
            if (id.isEmpty() || mBranchById.containsKey(id)) {
                throw new IOException("branches/" + name + ": missing or repeated branch id \"" + id + "\"");
            }
            if (Json.str(branch, "name").isEmpty()) {
                throw new IOException("branches/" + name + ": a branch needs a name (without one the app takes it for an unchanged one)");
            }
            if (!branch.has("actions") || !branch.get("actions").isJsonArray()) {
                throw new IOException("branches/" + name + ": \"actions\" must be an array");
            }
            for (JsonElement a : branch.getAsJsonArray("actions")) {
                JsonObject action = a.getAsJsonObject();
                String actionId = Json.str(action, "action_id");
                if (actionId.isEmpty() || mActionById.containsKey(actionId)) {
                    throw new IOException("branches/" + name + ": missing or repeated action_id \"" + actionId + "\"");
                }
                if (!action.has("action_config") || !action.get("action_config").isJsonObject()) {
                    throw new IOException("branches/" + name + ": action " + actionId + " needs an action_config object");
                }
                mActionById.put(actionId, action);
                mBranchOfAction.put(actionId, id);
            }
            mBranches.add(branch);
            mBranchById.put(id, branch);
        }
    }

    String apiKey() {
        return Json.str(mApp, "api_key");
    }

    JsonObject app() {
        return mApp;
    }

    JsonObject gameConfig() {
        return Json.objectOrEmpty(mApp, "gameconfig");
    }

    JsonObject styles() {
        return mStyles;
    }

    String stylesChecksum() {
        return mStylesChecksum;
    }

    JsonObject configMenus() {
        return mConfigMenus;
    }

    String menusChecksum() {
        return mMenusChecksum;
    }

    JsonArray assetList() {
        return mAssetList;
    }

    String assetsChecksum() {
        return mAssetsChecksum;
    }

    List<JsonObject> branches() {
        return Collections.unmodifiableList(mBranches);
    }

    JsonObject branch(String id) {
        return mBranchById.get(id);
    }

    JsonObject action(String actionId) {
        return mActionById.get(actionId);
    }

    Iterable<String> actionIds() {
        return mActionById.keySet();
    }

    String branchOfAction(String actionId) {
        return mBranchOfAction.get(actionId);
    }

    /** The login account with this name from app.json "accounts", or null. */
    JsonObject account(String loginName) {
        for (JsonElement e : Json.arrayOrEmpty(mApp, "accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (Json.str(account, "loginname").equalsIgnoreCase(loginName)) {
                return account;
            }
        }
        return null;
    }

    /** The file of an asset, or null for an unknown type or a name that leaves the folder. */
    File assetFile(String type, String filename) {
        if (!Arrays.asList(ASSET_TYPES).contains(type) || filename.isEmpty()
                || filename.contains("/") || filename.contains("\\") || filename.startsWith(".")) {
            return null;
        }
        return new File(new File(new File(mDataDir, "assets"), type), filename);
    }
}
