/*
 * Stand-in for the app's backend (part of stubs/server, the replacement of the server behind
 * serverURL in src/main/assets/clientconfig.json): the API methods.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each method works on the content and the calling user's state and answers with a JSON object;
 * errors are {"error": "..."} objects too (the caller sends them with HTTP 200).
 */
final class Api {

    private static final int MAX_SUGGESTIONS = 20;

    private final Content mContent;
    private final Users mUsers;
    private final File mUploadsDir;
    private final String mServerUrl;

    /** serverUrl: this server's own address ("http://127.0.0.1:PORT"), the value of $server_url. */
    Api(Content content, Users users, File uploadsDir, String serverUrl) {
        mContent = content;
        mUsers = users;
        mUploadsDir = uploadsDir;
        mServerUrl = serverUrl;
    }

    /** The user's $placeholders, and $server_url (for web pages and feeds this server serves under /web/). */
    private Map<String, String> values(Users.User user) {
        Map<String, String> values = user.placeholderValues();
        values.put("server_url", mServerUrl);
        return values;
    }

    /** The app's gameconfig with $server_url filled in (a side menu item may open a page of /web/); a new tree. */
    private JsonObject gameConfig() {
        return Json.fillPlaceholders(mContent.gameConfig(), Collections.singletonMap("server_url", mServerUrl))
                .getAsJsonObject();
    }

    JsonObject handle(Call call) throws IOException {
        String path = call.path();

        if ("users/createuser".equals(path) || "users/loginuser".equals(path)) {
            if (!mContent.apiKey().equals(call.key)) {
                return Json.error("invalid api key");
            }
            return "users/createuser".equals(path) ? createUser(call) : loginUser(call);
        }

        Users.User user = mUsers.byToken(call.key);
        if (user == null) {
            return Json.error("not a valid access token");
        }
        call.token = call.key;

        if ("users/loginwithcredentials".equals(path)) {
            // takes the lock of the account's previous holder too, so not under the user's lock
            return loginWithCredentials(user, call);
        }

        synchronized (user) {
            switch (path) {
                case "users/logoutuser":
                    mUsers.dropToken(user, call.token);
                    return Json.ok();
                case "users/activatepush":
                    return activatePush(user, call);
                case "users/addfacebooktoken":
                    user.fbtoken = call.get("fbtoken");
                    return Json.ok();
                case "users/invitewithfacebook":
                    return inviteWithFacebook(user, call);
                case "users/manipulatepoints":
                    return manipulatePoints(user, call);
                case "variable/updateuservariable":
                    return updateUserVariable(user, call);
                case "variable/updateuservariables":
                    return updateUserVariables(user, call);
                case "variable/fetchuservariable":
                    return fetchUserVariable(user, call);
                case "variable/uploadfile":
                    return uploadFile(user, call);
                case "branches/listbranches":
                    return listBranches(user, call);
                case "branches/activatebranch":
                    return activateBranch(user, call);
                case "actions/getactions":
                    return actionsObject(user, activeBranch(user));
                case "actions/completeaction":
                    return completeAction(user, call, false);
                case "actions/skipaction":
                    return completeAction(user, call, true);
                case "actions/refreshaction":
                    return refreshAction(user, call);
                case "points/getuserpoints":
                    return user.points();
                case "apps/getappstyles":
                    return getAppStyles();
                case "menus/getappmenus":
                    return getAppMenus();
                case "apps/getappassetlist":
                    return assetsItem(call.baseUrl);
                case "data/requestdata":
                    return requestData(user, call);
                case "integrations/stripeephemeral":
                    return stripeEphemeral(user);
                default:
                    return Json.error("unknown method " + path);
            }
        }
    }

    // ---------------------------------------------------------------- users

    private JsonObject createUser(Call call) {
        Users.User user = mUsers.create();
        synchronized (user) {
            JsonObject start = Json.objectOrEmpty(mContent.app(), "initial_points");
            user.primary = Json.integer(start, "primary", 0);
            user.secondary = Json.integer(start, "secondary", 0);
            user.tertiary = Json.integer(start, "tertiary", 0);
            for (Map.Entry<String, JsonElement> e : Json.objectOrEmpty(mContent.app(), "initial_variables").entrySet()) {
                user.variables.put(e.getKey(), e.getValue().getAsString());
            }
            storeVariables(user, call.getJson("variables"));

            JsonObject result = new JsonObject();
            result.addProperty("username", user.username);
            result.addProperty("token", mUsers.newToken(user));
            result.add("userinfo", userInfo(user, call, false, null));
            return result;
        }
    }

    private JsonObject loginUser(Call call) {
        Users.User user = mUsers.byName(call.get("username"));
        if (user == null) {
            JsonObject result = Json.error("ae user not found");
            result.addProperty("msg", "ae user not found");
            return result;
        }
        synchronized (user) {
            boolean noBranches = "true".equals(call.get("no_branches"));
            JsonObject result = new JsonObject();
            result.addProperty("username", user.username);
            result.addProperty("token", mUsers.newToken(user));
            result.add("userinfo", userInfo(user, call, noBranches, parseChecksums(call.get("branch_checksums"))));
            return result;
        }
    }

    private JsonObject userInfo(Users.User user, Call call, boolean noBranches, Map<String, String> checksums) {
        JsonObject gameConfig = gameConfig();
        Json.stripServerKeys(gameConfig);
        gameConfig.addProperty("styles_checksum", mContent.stylesChecksum());
        // the user's language (in the variable that config_main.config.language_variable names) is their default
        JsonObject config = Json.objectOrEmpty(Json.objectOrEmpty(gameConfig, "config_main"), "config");
        String language = user.variables.get(Json.str(config, "language_variable"));
        if (language != null && Json.objectOrEmpty(gameConfig, "lang_config").has(language)) {
            config.addProperty("default_lang", language);
        }

        JsonObject info = new JsonObject();
        info.add("gameconfig", gameConfig);
        info.add("userpoints", user.points());
        info.addProperty("menus_checksum", mContent.menusChecksum());
        info.add("assets", Json.object("assetlist_checksum", mContent.assetsChecksum()));
        if (!noBranches) {
            info.add("branches", branchList(user, checksums));
        }
        if (mustLogin(user)) {
            info.addProperty("mustlogin", "1");
        }
        if (Json.flag(mContent.app(), "debug")) {
            // the app's debug mode: it logs everything, also to the log file that send_log uploads
            info.addProperty("debug", "1");
        }
        return info;
    }

    private boolean mustLogin(Users.User user) {
        JsonObject auth = Json.objectOrEmpty(mContent.gameConfig(), "auth_config");
        return "0".equals(Json.str(auth, "start_without_registration")) && user.account == null;
    }

    private JsonObject loginWithCredentials(Users.User user, Call call) {
        String loginName = call.get("loginname").trim();
        JsonObject account = mContent.account(loginName);
        if (loginName.isEmpty() || account == null || !Json.str(account, "password").equals(call.get("loginpassword"))) {
            return Json.error("invalid login name or password");
        }

        // the account's progress follows it to the device that logs in now
        Users.User holder = mUsers.accountHolder(loginName);
        Users.User progress = null;
        if (holder != null && holder != user) {
            progress = new Users.User();
            synchronized (holder) {
                progress.copyProgressFrom(holder);
                holder.account = null;
            }
        }

        synchronized (user) {
            if (progress != null) {
                user.copyProgressFrom(progress);
            }
            user.account = Json.str(account, "loginname");
            for (Map.Entry<String, JsonElement> e : Json.objectOrEmpty(account, "variables").entrySet()) {
                if (!user.variables.containsKey(e.getKey())) {
                    user.variables.put(e.getKey(), e.getValue().getAsString());
                }
            }
            mUsers.setAccountHolder(user.account, user);

            JsonObject result = Json.ok();
            result.addProperty("username", user.username);
            result.addProperty("loginname", user.account);
            return result;
        }
    }

    private JsonObject activatePush(Users.User user, Call call) {
        String device = call.get("device");
        user.push_ids.put(device.isEmpty() ? "android" : device, call.get("pushid"));
        if (!call.get("onesignal_deviceid").isEmpty()) {
            user.onesignal_deviceid = call.get("onesignal_deviceid");
        }
        return Json.ok();
    }

    private JsonObject inviteWithFacebook(Users.User user, Call call) {
        JsonElement list = call.getJson("friendlist");
        int count = 0;
        if (list != null && list.isJsonArray()) {
            count = list.getAsJsonArray().size();
        } else {
            String text = call.get("friendlist").trim();
            if (text.startsWith("[")) {
                try {
                    count = Json.parse(text).getAsJsonArray().size();
                } catch (RuntimeException e) {
                    return Json.error("friendlist is not a list");
                }
            } else if (!text.isEmpty()) {
                count = text.split(",").length;
            }
        }
        user.invited_friends += count;
        JsonObject result = Json.ok();
        result.addProperty("invited", count);
        return result;
    }

    private JsonObject manipulatePoints(Users.User user, Call call) {
        int points;
        try {
            points = Integer.parseInt(call.get("points").trim());
        } catch (NumberFormatException e) {
            return Json.error("points must be a whole number");
        }
        if (!user.addPoints(call.get("pointsystem"), points)) {
            return Json.error("unknown pointsystem " + call.get("pointsystem"));
        }
        JsonObject result = Json.ok();
        result.add("points", user.points());
        return result;
    }

    // ---------------------------------------------------------------- variables and files

    private JsonObject updateUserVariable(Users.User user, Call call) {
        String name = call.get("variablename");
        if (name.isEmpty()) {
            return Json.error("variablename is missing");
        }
        user.variables.put(name, call.get("variablevalue"));
        return Json.ok();
    }

    /** Stores [{"name":"value"}, ...] (or one {"name":"value", ...} object). */
    private static void storeVariables(Users.User user, JsonElement variables) {
        if (variables == null) {
            return;
        }
        List<JsonObject> objects = new ArrayList<JsonObject>();
        if (variables.isJsonArray()) {
            for (JsonElement e : variables.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    objects.add(e.getAsJsonObject());
                }
            }
        } else if (variables.isJsonObject()) {
            objects.add(variables.getAsJsonObject());
        }
        for (JsonObject obj : objects) {
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                user.variables.put(e.getKey(), Json.str(obj, e.getKey()));
            }
        }
    }

    private JsonObject updateUserVariables(Users.User user, Call call) {
        storeVariables(user, call.getJson("variables"));

        String actionId = resolveAction(user, call.get("actionid"));
        if (actionId == null) {
            return call.get("actionid").isEmpty() ? Json.ok() : Json.error("unknown action " + call.get("actionid"));
        }
        JsonObject action = mContent.action(actionId);
        JsonArray commands = applyRules(user, action, ruleKeys(call));
        if (!"1".equals(call.get("return_action"))) {
            JsonObject result = Json.ok();
            if (commands.size() > 0) {
                result.add("command", commands);
            }
            return result;
        }
        return actionResponse(user, action, 0, commands, "");
    }

    private JsonObject fetchUserVariable(Users.User user, Call call) {
        String name = call.get("variablename");
        String value = user.variables.get(name);
        if (value == null) {
            return Json.error("variable not set: " + name);
        }
        return Json.object(name, value);
    }

    private JsonObject uploadFile(Users.User user, Call call) throws IOException {
        boolean errorLog = "1".equals(call.get("errorlog"));
        String variable = call.get("variablename");
        if (variable.isEmpty()) {
            variable = call.get("variableid");
        }
        if (!errorLog && variable.isEmpty()) {
            return Json.error("variablename is missing");
        }
        String data = call.form.get("file");
        if (data == null) {
            return Json.error("file is missing");
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(data.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return Json.error("file is not Base64");
        }

        String filename = safeName(call.form.get("filename"));
        File dir = new File(mUploadsDir, errorLog ? user.username + "/logs" : user.username);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return Json.error("cannot store the file");
        }
        Files.write(new File(dir, filename).toPath(), bytes);

        JsonObject result = Json.ok();
        result.addProperty("size", bytes.length);
        if (!errorLog) {
            String url = call.baseUrl + "/files/uploads/" + user.username + "/" + filename;
            user.variables.put(variable, url);
            result.addProperty("variablename", variable);
            result.addProperty("url", url);
        }
        return result;
    }

    private static String safeName(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        while (s.startsWith(".")) {
            s = s.substring(1);
        }
        return s.isEmpty() ? "upload" : s;
    }

    // ---------------------------------------------------------------- branches and actions

    private JsonObject listBranches(Users.User user, Call call) {
        JsonObject result = new JsonObject();
        result.add("branches", branchList(user, parseChecksums(call.get("branch_checksums"))));
        if ("1".equals(call.get("getsidemenu")) && mContent.gameConfig().has("config_mainmenu")) {
            result.add("sidemenu", gameConfig().get("config_mainmenu"));
        }
        result.addProperty("assetlist_checksum", mContent.assetsChecksum());
        result.addProperty("menus_checksum", mContent.menusChecksum());
        result.addProperty("styles_checksum", mContent.stylesChecksum());
        String background = Json.str(mContent.gameConfig(), "background_image_portrait");
        if (!background.isEmpty()) {
            result.add("app_assets", Json.object("background_image_portrait", background));
        }
        result.add("points", user.points());
        if (mustLogin(user)) {
            result.addProperty("mustlogin", "1");
        }
        return result;
    }

    private JsonObject activateBranch(Users.User user, Call call) {
        String id = call.get("branchid");
        if (mContent.branch(id) == null) {
            return Json.error("unknown branch " + id);
        }
        user.active_branch = id;
        JsonObject result = Json.ok();
        if ("1".equals(call.get("returnactions"))) {
            result.add("actions", actionsObject(user, id));
        }
        return result;
    }

    private String activeBranch(Users.User user) {
        if (user.active_branch != null && mContent.branch(user.active_branch) != null) {
            return user.active_branch;
        }
        List<JsonObject> all = mContent.branches();
        return all.isEmpty() ? null : Json.str(all.get(0), "id");
    }

    /** Complete (answer, points, rules) or skip; then the user moves on to the branch's next action. */
    private JsonObject completeAction(Users.User user, Call call, boolean skip) {
        String actionId = resolveAction(user, call.get("actionid"));
        if (actionId == null) {
            return Json.error("unknown action " + call.get("actionid"));
        }
        String token = call.get("token");
        if (!token.isEmpty() && !token.equals(actionToken(user, actionId))) {
            return Json.error("invalid action token");
        }
        JsonObject action = mContent.action(actionId);
        JsonObject config = Json.objectOrEmpty(action, "action_config");
        JsonArray commands = new JsonArray();

        if (skip) {
            if (!Json.flag(config, "skip_action_posibility")) {
                return Json.error("action " + actionId + " cannot be skipped");
            }
            user.completed.add(actionId);
        } else {
            // the client encodes the answer twice
            String answer = Call.percentDecode(call.get("answer"), false);
            if (user.completed.add(actionId) && answeredRight(action, answer)) {
                user.primary += Json.integer(action, "primary_points", 0);
                user.secondary += Json.integer(action, "secondary_points", 0);
                user.tertiary += Json.integer(action, "tertiary_points", 0);
            }
            user.answers.put(actionId, answer);
            String variable = Json.str(config, "variable1");
            if (!variable.isEmpty() && !answer.isEmpty()) {
                user.variables.put(variable, answer);
            }
            List<String> keys = new ArrayList<String>();
            keys.add("complete");
            keys.add("answer=" + answer);
            commands = applyRules(user, action, keys);
        }

        String branchId = mContent.branchOfAction(actionId);
        String next = Json.str(action, "activate_branch_id");
        user.active_branch = mContent.branch(next) != null ? next : branchId;

        JsonObject result = Json.ok();
        result.add("points", user.points());
        if ("1".equals(call.get("returnactions"))) {
            result.add("actions", actionsObject(user, branchId));
        }
        if (commands.size() > 0) {
            result.add("command", commands);
        }
        return result;
    }

    /**
     * Whether the answer earns the action's points: a day-question's answer is the 1-based number of the tapped
     * choice, right when it is correct_answer (a number 1-5, else the text of the right choice); numbers-game and
     * drag-words send "1" (right) or "0"; any other action is always right.
     */
    private static boolean answeredRight(JsonObject action, String answer) {
        String type = Json.str(action, "type");
        if ("numbers-game".equals(type) || "drag-words".equals(type)) {
            return "1".equals(answer);
        }
        if (!"day-question".equals(type)) {
            return true;
        }
        JsonObject config = Json.objectOrEmpty(action, "action_config");
        String correct = Json.str(config, "correct_answer").trim();
        if (correct.matches("[1-5]")) {
            return correct.equals(answer.trim());
        }
        return answer.trim().matches("[1-5]") && !correct.isEmpty()
                && correct.equalsIgnoreCase(Json.str(config, "choice" + answer.trim()).trim());
    }

    private JsonObject refreshAction(Users.User user, Call call) {
        String actionId = resolveAction(user, call.get("actionid"));
        if (actionId == null) {
            return Json.error("unknown action " + call.get("actionid"));
        }
        JsonObject action = mContent.action(actionId);
        JsonArray commands = applyRules(user, action, ruleKeys(call));
        int page;
        try {
            page = Math.max(0, Integer.parseInt(call.get("next_page_id").trim()));
        } catch (NumberFormatException e) {
            page = 0;
        }
        return actionResponse(user, action, page, commands, call.get("checksum"));
    }

    /**
     * {"action", "checksum", "command"}; only {"checksum"} when the client's checksum is still
     * current and there are no commands; {"msg":"no more pages"} past the last page.
     */
    private JsonObject actionResponse(Users.User user, JsonObject action, int page, JsonArray commands, String clientChecksum) {
        JsonObject rendered = renderAction(user, action, page);
        JsonObject result = new JsonObject();
        if (rendered == null) {
            result.addProperty("msg", "no more pages");
        } else {
            String checksum = Json.md5(Json.compact(rendered) + "#" + page);
            result.addProperty("checksum", checksum);
            if (checksum.equals(clientChecksum) && commands.size() == 0) {
                return result;
            }
            rendered.addProperty("servertime", String.valueOf(System.currentTimeMillis() / 1000));
            result.add("action", rendered);
        }
        if (commands.size() > 0) {
            result.add("command", commands);
        }
        return result;
    }

    /**
     * The rule keys a refresh or update carries: "menuid=ID", "swid=ID", "tabid=ID", and the outcome of a
     * purchase or a fingerprint check: "purchase_completed=1|2", "touchid_result=1|0".
     */
    private static List<String> ruleKeys(Call call) {
        List<String> keys = new ArrayList<String>();
        for (String name : new String[] {"menuid", "swid", "tabid", "purchase_completed", "touchid_result"}) {
            if (!call.get(name).isEmpty()) {
                keys.add(name + "=" + call.get(name));
            }
        }
        return keys;
    }

    /**
     * Runs the action's server_on rules named by the keys: set_variables (values may hold
     * $variables), add_points (once per user), command (returned to the client).
     */
    private JsonArray applyRules(Users.User user, JsonObject action, List<String> keys) {
        JsonArray commands = new JsonArray();
        JsonObject on = Json.objectOrEmpty(action, Json.SERVER_PREFIX + "on");
        String actionId = Json.str(action, "action_id");
        for (String key : keys) {
            JsonObject rule = Json.objectOrEmpty(on, key);
            JsonObject set = Json.objectOrEmpty(rule, "set_variables");
            for (Map.Entry<String, JsonElement> e : set.entrySet()) {
                user.variables.put(e.getKey(), Json.fillText(Json.str(set, e.getKey()), values(user)));
            }
            JsonObject add = Json.objectOrEmpty(rule, "add_points");
            if (add.size() > 0 && user.completed.add("rule:" + actionId + ":" + key)) {
                for (Map.Entry<String, JsonElement> e : add.entrySet()) {
                    user.addPoints(e.getKey(), Json.integer(add, e.getKey(), 0));
                }
            }
            for (JsonElement c : Json.arrayOrEmpty(rule, "command")) {
                commands.add(Json.fillPlaceholders(c, values(user)));
            }
        }
        return commands;
    }

    private JsonArray branchList(Users.User user, Map<String, String> clientChecksums) {
        JsonArray result = new JsonArray();
        Map<String, String> values = values(user);
        for (JsonObject branch : mContent.branches()) {
            if (!Json.conditionHolds(branch, values)) {
                continue;
            }
            JsonObject rendered = renderBranch(user, branch);
            String id = Json.str(rendered, "id");
            String checksum = Json.str(rendered, "checksum");
            if (clientChecksums != null && checksum.equals(clientChecksums.get(id))) {
                result.add(Json.object("id", id, "checksum", checksum));
            } else {
                result.add(rendered);
            }
        }
        return result;
    }

    /** The branch with the user's remaining actions under "1", "2", ... and its checksum. */
    private JsonObject renderBranch(Users.User user, JsonObject branch) {
        JsonObject copy = branch.deepCopy();
        copy.remove("actions");
        Json.stripServerKeys(copy);
        JsonObject rendered = Json.fillPlaceholders(copy, values(user)).getAsJsonObject();
        JsonObject actions = new JsonObject();
        int i = 1;
        for (JsonObject action : remainingActions(user, branch)) {
            actions.add(String.valueOf(i++), renderAction(user, action, 0));
        }
        rendered.add("actions", actions);
        rendered.addProperty("checksum", Json.checksum(rendered));
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        for (Map.Entry<String, JsonElement> e : actions.entrySet()) {
            e.getValue().getAsJsonObject().addProperty("servertime", now);
        }
        return rendered;
    }

    /** getactions / returnactions: {"1": action, "2": ...} of the branch. */
    private JsonObject actionsObject(Users.User user, String branchId) {
        JsonObject result = new JsonObject();
        JsonObject branch = branchId == null ? null : mContent.branch(branchId);
        if (branch == null) {
            return result;
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        int i = 1;
        for (JsonObject action : remainingActions(user, branch)) {
            JsonObject rendered = renderAction(user, action, 0);
            rendered.addProperty("servertime", now);
            result.add(String.valueOf(i++), rendered);
        }
        return result;
    }

    /**
     * The branch's actions that the user has not done (server_repeat ones always stay) and whose
     * server_if conditions hold. A branch that opens on start, or has server_restart "1", starts
     * over when nothing is left.
     */
    private List<JsonObject> remainingActions(Users.User user, JsonObject branch) {
        Map<String, String> values = values(user);
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : branch.getAsJsonArray("actions")) {
            if (Json.conditionHolds(e.getAsJsonObject(), values)) {
                all.add(e.getAsJsonObject());
            }
        }
        List<JsonObject> remaining = new ArrayList<JsonObject>();
        for (JsonObject action : all) {
            if (!user.completed.contains(Json.str(action, "action_id")) || Json.flag(action, Json.SERVER_PREFIX + "repeat")) {
                remaining.add(action);
            }
        }
        if (remaining.isEmpty() && !all.isEmpty()
                && (Json.flag(branch, "open_on_start") || Json.flag(branch, Json.SERVER_PREFIX + "restart"))) {
            for (JsonObject action : all) {
                user.completed.remove(Json.str(action, "action_id"));
            }
            remaining = all;
        }
        return remaining;
    }

    /**
     * The action as the user sees it: layout_config as an object, page PAGE of its infinite
     * scroll, server_if conditions applied, server keys removed, $variables filled, with the
     * user's playaction_id and token. Null when the page does not exist.
     */
    private JsonObject renderAction(Users.User user, JsonObject action, int page) {
        JsonObject copy = action.deepCopy();
        JsonObject config = copy.getAsJsonObject("action_config");
        if (config.has("layout_config") && config.get("layout_config").isJsonPrimitive()) {
            try {
                JsonElement layout = Json.parse(config.get("layout_config").getAsString());
                if (layout.isJsonObject()) {
                    config.add("layout_config", layout);
                }
            } catch (RuntimeException e) {
                // left as the text it is
            }
        }
        if (!applyPage(config, page)) {
            return null;
        }
        Map<String, String> values = values(user);
        Json.applyConditions(copy, values);
        Json.stripServerKeys(copy);
        JsonObject rendered = Json.fillPlaceholders(copy, values).getAsJsonObject();
        String actionId = Json.str(action, "action_id");
        rendered.addProperty("playaction_id", playId(user, actionId));
        rendered.addProperty("token", actionToken(user, actionId));
        return rendered;
    }

    /**
     * Pages of the first infinite-scroll component: its items are page 0; server_pages holds
     * pages 1..n. next_page_id names the page after the one served ("0" after the last).
     */
    private static boolean applyPage(JsonObject config, int page) {
        if (!config.has("layout_config")) {
            return page == 0;
        }
        for (JsonObject component : Json.allObjects(config.get("layout_config"))) {
            if ("infinite-scroll".equals(Json.str(component, "type"))) {
                JsonArray pages = Json.arrayOrEmpty(component, Json.SERVER_PREFIX + "pages");
                if (page > pages.size()) {
                    return false;
                }
                if (page > 0) {
                    component.add("items", pages.get(page - 1).deepCopy());
                }
                if (page > 0 || !component.has("next_page_id")) {
                    component.addProperty("next_page_id", String.valueOf(page < pages.size() ? page + 1 : 0));
                }
                return true;
            }
        }
        return page == 0;
    }

    private static String playId(Users.User user, String actionId) {
        return Json.md5("play:" + user.username + ":" + actionId).substring(0, 16);
    }

    private static String actionToken(Users.User user, String actionId) {
        return Json.md5("token:" + user.username + ":" + actionId).substring(0, 16);
    }

    /** An action id, or a playaction_id of this user; null when neither. */
    private String resolveAction(Users.User user, String id) {
        if (id.isEmpty()) {
            return null;
        }
        if (mContent.action(id) != null) {
            return id;
        }
        for (String actionId : mContent.actionIds()) {
            if (playId(user, actionId).equals(id)) {
                return actionId;
            }
        }
        return null;
    }

    /** The client's {"branchId":"checksum",...} text; empty for anything else. */
    private static Map<String, String> parseChecksums(String text) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (text.isEmpty()) {
            return result;
        }
        try {
            JsonElement e = Json.parse(text);
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                    result.put(entry.getKey(), Json.str(e.getAsJsonObject(), entry.getKey()));
                }
            }
        } catch (RuntimeException ex) {
            // unreadable: every branch is sent in full
        }
        return result;
    }

    // ---------------------------------------------------------------- look, assets, data

    private JsonObject getAppStyles() {
        JsonObject result = new JsonObject();
        result.add("styles", mContent.styles().deepCopy());
        result.addProperty("styles_checksum", mContent.stylesChecksum());
        return result;
    }

    private JsonObject getAppMenus() {
        JsonObject result = new JsonObject();
        result.add("config_menus", mContent.configMenus().deepCopy());
        result.addProperty("menus_checksum", mContent.menusChecksum());
        return result;
    }

    private JsonObject assetsItem(String baseUrl) {
        JsonObject result = new JsonObject();
        result.add("assetlist", mContent.assetList().deepCopy());
        result.addProperty("assetlist_checksum", mContent.assetsChecksum());
        for (String type : Content.ASSET_TYPES) {
            result.addProperty("path_" + type, baseUrl + "/files/" + type + "/");
        }
        return result;
    }

    /**
     * Suggestions of a component of the action (its server_suggestions, else its suggestions)
     * whose value contains user_input, or starts with it for method "startswith".
     */
    private JsonObject requestData(Users.User user, Call call) {
        String actionId = resolveAction(user, call.get("actionid"));
        if (actionId == null) {
            return Json.error("unknown action " + call.get("actionid"));
        }
        String componentId = call.get("component_id");
        JsonArray candidates = null;
        for (JsonObject component : Json.allObjects(mContent.action(actionId))) {
            if (componentId.isEmpty() || componentId.equals(Json.str(component, "id"))) {
                if (component.has(Json.SERVER_PREFIX + "suggestions")) {
                    candidates = Json.arrayOrEmpty(component, Json.SERVER_PREFIX + "suggestions");
                } else if (!componentId.isEmpty() && component.has("suggestions")) {
                    candidates = Json.arrayOrEmpty(component, "suggestions");
                }
                if (candidates != null) {
                    break;
                }
            }
        }
        if (candidates == null) {
            return Json.error("no suggestions for component " + componentId);
        }

        String input = call.get("user_input").trim().toLowerCase();
        boolean prefix = "startswith".equals(call.get("method"));
        JsonArray data = new JsonArray();
        for (JsonElement e : candidates) {
            if (!e.isJsonObject()) {
                continue;
            }
            String value = Json.str(e.getAsJsonObject(), "value").toLowerCase();
            if (input.isEmpty() || (prefix ? value.startsWith(input) : value.contains(input))) {
                data.add(e.deepCopy());
                if (data.size() == MAX_SUGGESTIONS) {
                    break;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("data", data);
        return result;
    }

    /** A locally issued key in the shape of a Stripe ephemeral key, for the user's customer id. */
    private JsonObject stripeEphemeral(Users.User user) {
        // The customer id is made up here from random hex, whereas Stripe issues real customer ids
        // through its own API. Stripe itself has no customer with this id; it lives only in this
        // server's user record.
        if (user.stripe_customer == null) {
            user.stripe_customer = "cus_local_" + mUsers.randomHex(7);
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject customer = Json.object("type", "customer", "id", user.stripe_customer);
        JsonArray associated = new JsonArray();
        associated.add(customer);

        // A real Stripe ephemeral key is created by Stripe's API for an existing customer. This
        // one only copies that shape: an ephkey_ id, an ek_ secret, and an expiry one hour after
        // created. Stripe's servers would not accept its secret.
        JsonObject key = new JsonObject();
        key.addProperty("id", "ephkey_local_" + mUsers.randomHex(8));
        key.addProperty("object", "ephemeral_key");
        key.add("associated_objects", associated);
        key.addProperty("created", now);
        key.addProperty("expires", now + 3600);
        key.addProperty("livemode", false);
        key.addProperty("secret", "ek_local_" + mUsers.randomHex(16));

        JsonObject result = new JsonObject();
        result.add("stripe_object", key);
        return result;
    }
}
