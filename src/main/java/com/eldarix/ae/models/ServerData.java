/*
 * Fetches user, points, action, branch, menu, style and asset data from the server through
 * RestClient and applies the parsed JSON to the shared AppData settings. Instance use covers one
 * batch: fetch starts one background task per requested FetchType, each task counts itself down
 * when it ends, and the listener is notified once the count reaches zero. Everything else is
 * static and runs on the calling thread. loginUser or createUser obtain the access token and then
 * hand the user info to processUserInfo, which rebuilds ApplicationSettings, carries over cached
 * menus and styles, refreshes assets and language, and runs the CustomApplication setup calls.
 * refreshBranches and the branch helpers merge server branches with local ones under a shared
 * lock.
 */
package com.eldarix.ae.models;

import android.app.Activity;
import android.os.AsyncTask;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.ads.AdsHelper;
import com.eldarix.ae.helpers.AssetsManager;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.SocialNetworkSessionObserver;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerData {

    /**
     * Held weakly so the listener can be collected while tasks are still running; if it is gone
     * when the count reaches zero, no one is notified.
     */
    private WeakReference<FetchedDataListener> mListener = null;
    /**
     * Number of tasks started by fetch that have not yet called decreaseOperations; read and
     * written only inside this instance's synchronized methods.
     */
    private int mStartedOperations = 0;
    /**
     * Shared by every caller: set by loginUser and createUser, cleared by logoutUser, and read by
     * getUserAccessToken to decide whether a new login is needed.
     */
    public static String userAccessToken = null;
    /**
     * Static so that every merge of branch lists, from any thread or instance, runs one at a time.
     */
    private static final Object updateBranchesLock = new Object();
    /**
     * Kept so that CreateUserTask can show its error dialog against the activity that started the
     * batch.
     */
    private Activity activity;

    private final static String TAG = "ServerData";

    /**
     * Each fetch builds a fresh instance, so the operation counter and listener belong to a single
     * batch of tasks.
     */
    public ServerData(final FetchedDataListener listener) {
        mListener = new WeakReference<FetchedDataListener>(listener);
    }

    /**
     * Starts the requested tasks with no user variables; a CreateUser request here passes null on
     * to createUser.
     */
    public static void fetch(final FetchedDataListener listener, final Activity activity, final FetchType... params) {

        final ServerData serverData = new ServerData(listener);
        serverData.fetch(activity,null, params);
    }

    /**
     * Same as the other overload, but the variables are handed to CreateUserTask and from there to
     * createUser.
     */
    public static void fetch(final FetchedDataListener listener, final Activity activity, final JsonArray variables, final FetchType... params) {

        final ServerData serverData = new ServerData(listener);
        serverData.fetch(activity,variables, params);
        
    }  

    /**
     * Synchronized on the same monitor as decreaseOperations, so a task that finishes early has to
     * wait until the loop is over. Because of that, the counter cannot drop to zero and notify the
     * listener while later tasks are still being started. FetchType values with no case here start
     * nothing. If no params match at all, the count stays zero and the listener is never called.
     */
    private synchronized void fetch(final Activity activity, final JsonArray variables, final FetchType... params) {

    	this.activity = activity;
        for (FetchType param : params) {
            switch (param) {
                case CreateUser:
                    mStartedOperations++;
                    new CreateUserTask(variables).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case Points:
                    mStartedOperations++;
                    new PointsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case Actions:
                    mStartedOperations++;
                    new ActionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    }
    
    /**
     * The listener fires only on the decrement that reaches zero. Only the criticalError flag of
     * that last caller decides the value passed. For example, if CreateUserTask fails first with
     * true and PointsTask finishes last with false, the listener gets 0.
     */
    private synchronized void decreaseOperations(final boolean criticalError) {
        // Count down
        mStartedOperations--;

        // If there are no pending operations
        if (mStartedOperations == 0) {
            // Notify the listener that data has been fetched
            FetchedDataListener listener = mListener.get();
            if (listener != null) {
            	if (criticalError==false) {
                    listener.dataFetched(0);
            	} else {
                	listener.dataFetched(-3);
            	}
                
            }
        }
    }
    
    /**
     * Parses the action list and, as a side effect, records how far the server clock is from the
     * device clock. The server time is taken from the last item and treated as whole seconds.
     */
    private static ArrayList<ActionItem> processActions(final String response) {
    	
    	ArrayList<ActionItem> items = strToActions(response);
        Logger.i(TAG,"response actions num:"+items.size());

        if (items.size() > 0) {
            String time = items.get(items.size()-1).getServerTime();
            if (time.length() > 0) {
                long ts = Long.parseLong(time);
                Date responseDate = new Date(ts*1000);
                Date now = new Date();
                // Result is in seconds and is positive when the server is ahead. For example, if
                // the server time is 100 seconds later than the device clock, the difference is
                // (100000 ms) / 1000 = 100.
                long timeDiff = (responseDate.getTime() - now.getTime())/1000;
                AppData.setServerTimeDiff(timeDiff);
            }
        } else {
        	Logger.w(TAG, "no actions in response");
        }
        
        return items;
    }

    /**
     * Expects an object whose keys are "1", "2", "3" and so on. Reading stops at the first missing
     * number, so with keys "1", "2" and "4" only two items are read. An item that fails to
     * deserialize is skipped, but counting goes on past it.
     */
    private static ArrayList<ActionItem> strToActions(final String str) {

        JsonParser parser = new JsonParser();
        JsonObject array = (JsonObject)parser.parse(str);

        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        int i = 1;
        while (array.has(String.valueOf(i))) {
            try {
                Logger.i(TAG,"response deserializing");

                JsonElement jItem = array.get(String.valueOf(i));
                ActionItem item = JsonParseHelper.getGson().fromJson(jItem, ActionItem.class);
                items.add(item);
            } catch (Exception e) {
                Logger.i(TAG, "could not deserialize action");
            }
            i++;
        }

        return items;
    }


    /**
     * Returns the empty string when the key is absent. A value that is literally two double-quote
     * characters is also turned into the empty string, so callers can treat both cases alike.
     */
    private static String getStringIfExists(final JsonObject obj, final String id) {

        String res = "";
        if (obj.has(id)) {
            res = obj.get(id).getAsString();
        }

        if (res.equals("\"\"")) {
            res = "";
        }
        return res;
    }

    /**
     * Only the exact string "1" counts as true; "true", "0", an empty value and a missing key all
     * give false.
     */
    private static boolean getBoolean(final JsonObject obj, final String id) {

        String str = getStringIfExists(obj, id);
        return str.equals("1");
    }

    /**
     * The default is used only when the key is absent; a present value is converted by getAsInt.
     * For example, a gameconfig without "button_radius" gives 5.
     */
    private static int getIntIfExists(final JsonObject obj, final String id, final int defaultVal) {
        if (obj.has(id)) {
            return obj.get(id).getAsInt();
        } else {
            return defaultVal;
        }
    }

    /**
     * Used when no server data is available: it rebuilds the string table from the application
     * settings already in AppData.
     */
    public static void processServerInfoOffline() {
        updateLanguage();
    }

    /**
     * Does nothing for null input. skipBranches keeps the current main menu and leaves branches
     * untouched, and loginUser passes its onlyUserInfo flag here. The order of steps matters: old
     * menus and styles are carried over before the update helpers compare checksums, and the
     * settings are stored in AppData before downloadAssetsItem, the setup calls and
     * updateLanguage, which read them back from there.
     */
    public static void processUserInfo(final JsonObject userInfo, final boolean skipBranches) {

        if (userInfo != null) {
            // Required keys: "gameconfig", "userpoints" and "assets" on userInfo, and
            // "maincolors", "point_config" and "config_main" on gameconfig. A missing one makes
            // get return null, and the call on it throws.
            JsonObject gameConfig = userInfo.get("gameconfig").getAsJsonObject();

            AppData.getLocalSettings().setIsHidePoints(getBoolean(gameConfig, "hide_points"));
            AppData.getLocalSettings().setIsHideSound(getBoolean(gameConfig, "hide_sound"));
            AppData.getLocalSettings().setIsShowBranches(getBoolean(gameConfig, "show_branches"));
            AppData.getLocalSettings().setIsDebugMode(getBoolean(userInfo, "debug"));

            AppData.getLocalSettings().setBackgroundImgPortrait(getStringIfExists(gameConfig, "background_image_portrait"));
            AppData.getLocalSettings().setLoginBackground(getStringIfExists(gameConfig, "login_background"));
            AppData.getLocalSettings().setLoginTopImage(getStringIfExists(gameConfig, "login_topimage"));
            AppData.getLocalSettings().setButtonRadius(getIntIfExists(gameConfig, "button_radius", 5));
            AppData.getLocalSettings().setJsonColors(gameConfig.get("maincolors").toString());

            JsonObject userPoints = userInfo.get("userpoints").getAsJsonObject();
            updatePointsFromObject(userPoints);
            AppData.getLocalSettings().setJsonPointConfig(gameConfig.get("point_config").toString());

            // keep old menu or create new one
            ApplicationSettings applicationSettings = new ApplicationSettings();
            // The old menu is kept only when settings already exist; on a first login the menu is
            // always parsed from config_mainmenu, even with skipBranches.
            if (skipBranches && AppData.getApplicationSettings() != null) {

                //Set menu as the old one
                applicationSettings.setMenu(AppData.getApplicationSettings().getMenu());
            } else {
                //Update menu
                applicationSettings.setMenu(JsonParseHelper.getGson().fromJson(gameConfig.get("config_mainmenu"), MenuResponse.class));
            }

            applicationSettings.setAuthConfig(JsonParseHelper.getGson().fromJson(gameConfig.get("auth_config"), AuthConfigItem.class));
            applicationSettings.setConfig(JsonParseHelper.getGson().fromJson((gameConfig.get("config_main").getAsJsonObject()).get("config"), ConfigItem.class));
            applicationSettings.setGameAssets(JsonParseHelper.getGson().fromJson(gameConfig.get("game_assets"), GameAssets.class));

            // Collect language entries from the default and the custom language config
            Set<Map.Entry<String, JsonElement>> set = new LinkedHashSet<>();
            if (gameConfig.has("lang_config") && !gameConfig.get("lang_config").isJsonNull()) {
                JsonObject data = gameConfig.getAsJsonObject("lang_config");
                Set<Map.Entry<String, JsonElement>> entries = null;
                if (data != null) {
                    entries = data.entrySet();
                }
                if (entries != null) {
                    set.addAll(entries);
                }
            }

            if (gameConfig.has("lang_config_custom") && !gameConfig.get("lang_config_custom").isJsonNull()) {
                JsonObject data = gameConfig.getAsJsonObject("lang_config_custom");
                Set<Map.Entry<String, JsonElement>> entries = null;
                if (data != null) {
                    entries = data.entrySet();
                }

                if (entries != null) {
                    set.addAll(entries);
                }
            }

            // Each value is stored as its JSON text through toString, so a string value keeps its
            // surrounding quotes.
            for (Map.Entry<String,JsonElement> e : set) {
                applicationSettings.setLanguageData(e.getKey(), e.getValue().toString());
            }

            applicationSettings.show_menu_only_in_main = getStringIfExists(gameConfig, "show_menu_only_in_main");
            applicationSettings.left_menu_style = getStringIfExists(gameConfig, "left_menu_style");
            applicationSettings.left_menu_action_id = getStringIfExists(gameConfig, "left_menu_action_id");
            applicationSettings.left_menu_action_width = getStringIfExists(gameConfig, "left_menu_action_width");
            applicationSettings.menu_id = getStringIfExists(gameConfig, "menu_id");

            // Copying the cached menus, styles and their checksums into the new settings object
            // lets the next two calls compare checksums and skip the network request when nothing
            // changed.
            if (AppData.getApplicationSettings() != null) {
                applicationSettings.configMenus = AppData.getApplicationSettings().configMenus;
                applicationSettings.menusChecksum = AppData.getApplicationSettings().menusChecksum;
                applicationSettings.setStyles(AppData.getApplicationSettings().getStyles(), AppData.getApplicationSettings().
                        getStyles_checksum());
            }

            updateAppMenusIfNecessary(userInfo, applicationSettings);
            // gameConfig is passed here, not userInfo, so "styles" and "styles_checksum" are
            // looked up inside gameconfig.
            updateStylesIfNecessary(gameConfig, applicationSettings);

            if (!skipBranches) {
                updateBranchesFromJson(userInfo);
            }

            JsonObject assetsObj = userInfo.get("assets").getAsJsonObject();

            // See if userInfo contains the array of assets themselves
            if (assetsObj.has("assetlist")) {
                // An inline "assetlist" is taken as is, without any checksum comparison.
                AssetsItem assets = JsonParseHelper.getGson().fromJson(assetsObj, AssetsItem.class);
                AppData.getLocalSettings().setAssets(assets);
            } else {
                // Try to compare checksums
                String old_checksum = "";
                // With no stored assets the local checksum stays empty, so any checksum from the
                // server differs and triggers a fresh asset list request.
                if (AppData.getLocalSettings().getAssets() != null) {
                    old_checksum = AppData.getLocalSettings().getAssets().getAssetlist_checksum();
                }
                String new_checksum = assetsObj.get("assetlist_checksum").getAsString();
                Logger.i(TAG, "ASSETLIST checksum, server: " + new_checksum + " local: " + old_checksum);

                if (!new_checksum.equals(old_checksum)) {
                    Logger.w(TAG, "server has different checksum, server: " + new_checksum + " local: " + old_checksum);
                    Logger.w(TAG, "will download assets...");
                    AssetsItem assets = JsonParseHelper.getGson().fromJson(getAssetJson(), AssetsItem.class);
                    AppData.getLocalSettings().setAssets(assets);
                    Logger.w("aetrace", "processUserInfo calls downloadAssetsItem()!!!");
                } else {
                    Logger.i(TAG, "server and local checksum is equal, will not download assets");
                }
            }

            // Persisted as JSON first and then installed in memory, so later calls to
            // AppData.getApplicationSettings see the new object.
            AppData.getLocalSettings().setJsonSettings(JsonParseHelper.getGson().toJson(applicationSettings));
            AppData.setApplicationSettings(applicationSettings);

            // Always called here with whatever assets are stored now, whether or not the checksum
            // changed; after the settings are installed, since the download reads their cdn config.
            AssetsManager.downloadAssetsItem(AppData.getLocalSettings().getAssets());
            
            CustomApplication.setupFlurryAfterLogin();
            CustomApplication.setupEstimote();
            CustomApplication.setupGoogleAnalyticsIfNecessary();
            CustomApplication.setupFacebook();
            CustomApplication.setupAppsFlyer();
            
            updateLanguage();
        }

    }
    

    /**
     * Returns true when new menus were stored in appSettings. Menus given inline in the response
     * are always used. Otherwise a separate request is made on the calling thread only when there
     * are no cached menus, the response has no checksum, or the checksums differ. For example,
     * cached "abc" and response "abc" means no request, so the carried-over menus stay and the
     * result is false.
     */
    private static boolean updateAppMenusIfNecessary(JsonObject userInfo, ApplicationSettings appSettings) {

        if (userInfo == null) {
            return false;
        }

        boolean updateMenu = false;

        String menusChecksum  = null;
        if (userInfo.has("menus_checksum")) {
            menusChecksum = getStringIfExists(userInfo, "menus_checksum");
        }

        ConfigMenus configMenus = null;

        // If "config_menus" exist in response we use them
        if (userInfo.has("config_menus") && userInfo.get("config_menus").isJsonObject()) {

            JsonObject configMenusJson = userInfo.get("config_menus").getAsJsonObject();
            configMenus = JsonParseHelper.getGson().fromJson(configMenusJson, ConfigMenus.class);
            appSettings.configMenus = configMenus;
            appSettings.menusChecksum = menusChecksum;

            updateMenu = true;

        } else {

            // Load menus separately
            if ((appSettings.configMenus == null) ||
                    (menusChecksum == null) ||
                    !menusChecksum.equals(appSettings.menusChecksum)) {

                // Load menus for the app
                RestClient restClient = new RestClient();
                // A null response leaves configMenus null, so appSettings keeps whatever menus it
                // already had.
                String jsonResponse = restClient.getAppMenus();

                if (jsonResponse != null) {
                    JsonParser parser = new JsonParser();
                    JsonObject obj = (JsonObject)parser.parse(jsonResponse);

                    // Both keys must be present; a partial response is reported and discarded.
                    if (obj.has("config_menus") && obj.has("menus_checksum")) {
                        configMenus = JsonParseHelper.getGson().fromJson(obj.get("config_menus"), ConfigMenus.class);
                        menusChecksum = getStringIfExists(obj, "menus_checksum");
                    } else {
                        ErrorsHandler.showError("Invalid menu response", jsonResponse, false);
                    }
                }
            }

            // If at least something was loaded
            if (configMenus != null) {
                appSettings.configMenus = configMenus;
                appSettings.menusChecksum = menusChecksum;
                updateMenu = true;
            }
        }

        return updateMenu;
    }

    /**
     * Works like the menu helper. Note that the whole object, not one field of it, is deserialized
     * as a StyleList. Inline "styles" that parse return true at once. If they fail to parse, the
     * error is reported and the code falls back to the checksum comparison and a separate request.
     */
    private static boolean updateStylesIfNecessary(JsonObject userInfo, ApplicationSettings appSettings) {

        if (userInfo == null) {
            return false;
        }

        boolean updateStyles = false;

        String stylesChecksum  = null;

        if (userInfo.has("styles_checksum")) {
            stylesChecksum = getStringIfExists(userInfo, "styles_checksum");
        }

        StyleList configMenus = null;

        // If "styles" exist in response we use them
        if (userInfo.has("styles")) {
            try {
                configMenus = JsonParseHelper.getGson().fromJson(userInfo, StyleList.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorsHandler.showError("Invalid json style", ex.getLocalizedMessage() + userInfo.toString(), false);
            }

            if (configMenus!=null) {
                appSettings.setStyles(configMenus,stylesChecksum);
                return true;
            }
            else {
                ErrorsHandler.showError("invalid styles response", "Response:" + userInfo.toString(), false);
            }
        }

        // A separate request is made when there is no cached checksum, the response has no
        // checksum, or the two differ.
        if (configMenus==null) {
            // Load styles separately
            if ((appSettings.getStyles_checksum() == null) ||
                    (stylesChecksum == null) ||
                    !stylesChecksum.equals(appSettings.getStyles_checksum())) {

                // Load styles for the app
                JsonObject userInfoJson = getStyleJson();

                if (userInfoJson != null && userInfoJson.has("styles") && userInfoJson.has("styles_checksum")) {

                    try {
                        configMenus = JsonParseHelper.getGson().fromJson(userInfoJson, StyleList.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorsHandler.showError("Invalid json style", ex.getLocalizedMessage() + userInfoJson.toString(), false);
                    }


                    // The checksum is read even if parsing failed. In that case configMenus is
                    // still null, so neither value is stored.
                    stylesChecksum = getStringIfExists(userInfoJson, "styles_checksum");

                } else {
                    ErrorsHandler.showError("invalid styles response",
                            "Response:" + (userInfoJson == null ? "null" : userInfoJson.toString()), false);
                }
            }

        }

        // If at least something was loaded
        if (configMenus != null) {
            appSettings.setStyles(configMenus, stylesChecksum);
            updateStyles = true;
        }

        return updateStyles;
    }

    /**
     * Needs application settings with a config to be installed already. It copies the string table
     * for the current default language into local settings and then rebuilds the dictionary from
     * it.
     */
    private static void updateLanguage() {
        String lang = AppData.getApplicationSettings().getConfig().getDefaultLang();
        AppData.getLocalSettings().setJsonStrings(AppData.getApplicationSettings().getLanguageData(lang));
        LocalizationSystem.initDictionary();
    }

    /**
     * Switches the default language only when the response carries "user_language", then reloads
     * the strings for the new language.
     */
    public static void updateLanguageFromResponse(final String response) {
        if (response != null) {
            JsonParser parser = new JsonParser();
            JsonObject user = (JsonObject) parser.parse(response);

            if (user != null && user.has("user_language")) {
                AppData.getApplicationSettings().getConfig().setDefaultLang(user.get("user_language").getAsString());
                updateLanguage();
            }
        }
    }

    /**
     * A JSON null body is ignored and a syntax error is reported. Points are updated only when the
     * body is an object with a "points" object.
     */
    public static void updatePointsFromResponse(final String response) {

        if (response != null) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement je = parser.parse(response);
                if (!je.isJsonNull()) {
                    JsonObject user = (JsonObject) parser.parse(response);
                    if (user != null && user.has("points")) {
                        JsonObject points = user.get("points").getAsJsonObject();
                        updatePointsFromObject(points);
                    }
                }
            } catch (JsonSyntaxException ex) {
                ErrorsHandler.showError("Unable to parse points response", response, false);
            }
        }
    }

    /**
     * All three keys must be present and numeric; a missing key makes get return null and the call
     * throws.
     */
    private static void updatePointsFromObject(final JsonObject points) {
        AppData.getLocalSettings().setPrimaryPoints(points.get("primary").getAsInt());
        AppData.getLocalSettings().setSecondaryPoints(points.get("secondary").getAsInt());
        AppData.getLocalSettings().setTertiaryPoints(points.get("tertiary").getAsInt());
    }

    /**
     * Any failure while parsing or merging is reported with the full response, and is also sent to
     * the analytics agent when the config says it is set. No exception escapes.
     */
    public static void updateBranchesFromResponse(final String response) {

        if (response != null) {
            JsonParser parser = new JsonParser();
            try {
                Logger.d("aetrace", "branches parsing: parse response");
                JsonElement je = parser.parse(response);
                if (!je.isJsonNull()) {
                    JsonObject user = (JsonObject) je;
                    updateBranchesFromJson(user);
                }
                Logger.d("aetrace", "branches parsing: end");

            } catch (Exception ex) {
                ex.printStackTrace();

                ErrorsHandler.showError("updateBranchesFromResponse exception", ex.getLocalizedMessage() +
                        "\nResponse:" + response, false);
                if (AppData.getApplicationSettings().getConfig().isFlurrySet()) {
                    FlurryAgent.onError("updateBranchesFromResponse", response, ex);
                }
            }
        }
    }

    /**
     * A "branches" array replaces the whole branch list through a merge. Without it, an "actions"
     * entry only replaces the actions of the activated branch, and it is ignored when no branch is
     * activated.
     */
    private static void updateBranchesFromJson(final JsonObject json) {

        BranchItem activeitem = AppData.getLocalSettings().getActivatedBranch();

        if (json.has("mustlogin") && json.get("mustlogin").getAsString().equals("1")) {
            Logger.w("aetrace", "User needs to login again");
            AppData.getLocalSettings().setMustLogin(true);
        }

        if (json.has("branches") && json.get("branches").isJsonArray()) {
            BranchesResponse response = JsonParseHelper.getGson().fromJson(json, BranchesResponse.class);
            mergeWithLocalBranches(response.branches);
        } else if (json.has("actions") && activeitem != null) {
            activeitem.setLoadedActions(processActions(json.get("actions").toString()));
        }
    }

    /**
     * Sorts ascending by getOrder. Collections.sort is stable, so branches with equal order keep
     * the order they arrived in.
     */
    private static void orderBranches(ArrayList<BranchItem> branches) {
        Collections.sort(branches, new Comparator<BranchItem>() {
            @Override
            public int compare(BranchItem lhs, BranchItem rhs) {
                return (lhs.getOrder() > rhs.getOrder()) ? 1 : (lhs.getOrder() < rhs.getOrder()) ? -1 : 0;
            }
        });
    }

    /**
     * Entries that carry only a checksum stand for unchanged branches and are replaced by the
     * local copy with the same id. If no local copy exists, the entry is dropped and logged. Full
     * entries have their actions converted and are taken as is. The activated branch is then
     * pointed at the new object with the same id, so it never refers to an instance that is no
     * longer in the list. If its id is gone, both the activated branch and the activated action id
     * are cleared.
     */
    public static void mergeWithLocalBranches(ArrayList<BranchItem> branches) {

        synchronized (updateBranchesLock) {

            ArrayList<BranchItem> merged = new ArrayList<BranchItem>();

            for (BranchItem branchItem : branches) {
                if (branchItem.hasOnlyChecksum()) {
                    BranchItem existingLocal = AppData.getBranchWithId(branchItem.getId());
                    if (existingLocal != null) {
                        merged.add(existingLocal);
                    } else {
                        Logger.e("aetrace", "error: empty branch - " + branchItem.getId());
                    }
                } else {
                    branchItem.convertToLoadedActions();
                    merged.add(branchItem);
                }
            }
            orderBranches(merged);
            AppData.getLocalSettings().setBranches(merged);
            boolean activatedbranchFound = false;
            BranchItem activebranch = AppData.getLocalSettings().getActivatedBranch();
            if (activebranch != null) {
                for (BranchItem item : AppData.getLocalSettings().getBranches()) {
                    if (activebranch.getId().equals(item.getId())) {
                        AppData.getLocalSettings().setActivatedBranch(item);
                        activatedbranchFound = true;
                        break;
                    }
                }
            }

            if (!activatedbranchFound) {
                AppData.getLocalSettings().setActivatedBranch(null);
                AppData.getLocalSettings().setActivatedActionId(null);
            }

            // Saved only after the activated branch has been resolved, so the stored state is
            // consistent.
            AppData.getLocalSettings().saveBranchesToFileAsync();
        }
    }

    /**
     * Makes a blocking network call, so it must run off the UI thread, as RefreshBranchesTask
     * does. Every exception is caught and only printed, so a bad response can leave the updates
     * only partly applied. The response is applied in order: login flag, branches, side menu,
     * asset checksum, menus and styles, background image, points, and finally a side menu refresh
     * on the UI thread.
     */
    public static void refreshBranches() {
        try {
            RestClient client = new RestClient();
            String response = client.listBranches();

            if (response == null) {
                return;
            }

            Logger.i("aetrace", "refreshBranches start parsing " + response.length() + " bytes");

            JsonParser parser = new JsonParser();
            JsonObject jsonResponse = parser.parse(response).getAsJsonObject();

            if (jsonResponse.has("mustlogin") && jsonResponse.get("mustlogin").getAsString().equals("1")) {
                Logger.w("aetrace", "User needs to login again");
                AppData.getLocalSettings().setMustLogin(true);
            }
            
        	if (jsonResponse.has("branches")) {
        		JsonArray jsonArr = jsonResponse.get("branches").getAsJsonArray();
        		ArrayList<BranchItem> items = new ArrayList<BranchItem>();

        		JsonElement str = null;

        		// Each branch is deserialized on its own, so one malformed entry is reported and
        		// skipped while the others are still merged.
        		for (int i=0; i<jsonArr.size(); i++) {
        			try {
        				Logger.i(TAG,"response deserializing branch");
        				str = jsonArr.get(i);
        				BranchItem item = JsonParseHelper.getGson().fromJson(str, BranchItem.class);
        				items.add(item);
        			} catch (Exception ex) {
        				ex.printStackTrace();
        				String msg = ex.getLocalizedMessage();
        				// str holds the element that failed, and its JSON is added to the error
        				// message.
        				if (str != null) {
        					msg += "\n" + str.toString();
        				}
        				ErrorsHandler.showError("Error deserialize branch", msg, false);
        				Logger.e(TAG, "could not deserialize branch");
        			}
        		}

        		ServerData.mergeWithLocalBranches(items);

        	}

            // The new side menu is stored both in memory and in the persisted settings JSON, then
            // the slider menu is redrawn on the UI thread.
            if (jsonResponse.has("sidemenu")) {
                MenuResponse menu = JsonParseHelper.getGson().fromJson(jsonResponse.get("sidemenu"), MenuResponse.class);
                if (menu != null) {
                    AppData.getApplicationSettings().setMenu(menu);
                    AppData.getLocalSettings().setJsonSettings(JsonParseHelper.getGson().toJson(AppData.getApplicationSettings()));
                }

                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            ActivityMain.getInstance().updateSliderMenu();        	
                        }		
                    });
                }
            }

            if (jsonResponse.has("assetlist_checksum")) {

                String old_checksum = "";
                if (AppData.getLocalSettings().getAssets() != null) {
                    old_checksum = AppData.getLocalSettings().getAssets().getAssetlist_checksum();
                }

                String new_checksum = jsonResponse.get("assetlist_checksum").getAsString();

                Logger.i(TAG, "ASSETLIST checksum, server: " + new_checksum + " local: " + old_checksum);

                // Unlike processUserInfo, this path downloads the new asset list straight away and
                // only when the checksum changed.
                if (!new_checksum.equals(old_checksum)) {
                    Logger.w(TAG, "server has different checksum, server: " + new_checksum + " local: " + old_checksum);

                    Logger.w(TAG, "will download assets again...");
                    AssetsItem assets = JsonParseHelper.getGson().fromJson(getAssetJson(), AssetsItem.class);
                    AppData.getLocalSettings().setAssets(assets);
                    Logger.w("aetrace", "refreshBranches calls downloadAssetsItem()!!!");
                    AssetsManager.downloadAssetsItem(assets);
                } else {
                    Logger.i(TAG, "server and local checksum is equal, will not download assets");
                }
            }
            
            // Uses the installed settings object directly, so fresh menus or styles take effect
            // without rebuilding the settings.
            updateAppMenusIfNecessary(jsonResponse, AppData.getApplicationSettings());
            updateStylesIfNecessary(jsonResponse, AppData.getApplicationSettings());

            if (jsonResponse.has("app_assets") && jsonResponse.get("app_assets").isJsonObject()) {
                JsonObject object = jsonResponse.get("app_assets").getAsJsonObject();

                if (object.has("background_image_portrait")) {
                    String bg = object.get("background_image_portrait").getAsString();
                    AppData.getLocalSettings().setBackgroundImgPortrait(bg);
                }
            }

            if (jsonResponse.has("points") && jsonResponse.get("points").isJsonObject()) {
                ServerData.updatePointsFromObject(jsonResponse.get("points").getAsJsonObject());
            }

            final ActivityMain activityMain = ActivityMain.getInstance();
            if (activityMain != null) {
                activityMain.runOnUiThread(new Runnable() {
                    public void run() {
                        activityMain.updateCurrentSideMenu();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Logger.i("aetrace", "refreshBranches end parsing");
    }

    /**
     * Returns an empty object when the server sends nothing and null when parsing fails, which
     * parseRawResponse reports.
     */
    private static JsonObject getAssetJson() {
        RestClient restClient = new RestClient();
        String jsonResponse = restClient.getAssetList();
        JsonObject userInfo;

        // Fall back to an empty object when no asset list is returned
        if (jsonResponse == null) {
            Logger.i("aetrace", "no asset list returned!!!");
            userInfo = new JsonObject();
        } else {
            userInfo = parseRawResponse(jsonResponse);
        }

        return userInfo;
    }

    /**
     * Returns null both when there is no response and when parsing fails.
     */
    private static JsonObject getStyleJson() {
        RestClient restClient = new RestClient();
        String jsonResponse = restClient.getStyles();

        return jsonResponse==null ? null : parseRawResponse(jsonResponse);
    }


    /**
     * Parse errors, and bodies that are not a JSON object, are reported and give null instead of
     * throwing.
     */
    private static JsonObject parseRawResponse(final String jsonResponse) {

        JsonObject userInfo = null;
        try {
            JsonParser parser = new JsonParser();
            userInfo = (JsonObject) parser.parse(jsonResponse);
        } catch (Exception e) {
            ErrorsHandler.showError("Error parsing response", "Exception: " + e.getMessage() + "\nResponse: " + jsonResponse, false);
        }

        return userInfo;
    }

    /**
     * True while some thread holds the right to perform a login; claimed through allowLoginUser.
     */
    private static boolean loginUserIsActive = false;
    private static final Object loginUserLock = new Object();

    /**
     * Test-and-set under the lock: exactly one caller gets true and sets the flag, and all the
     * others get false until the flag is cleared.
     */
    private static boolean allowLoginUser() {
        boolean res = true;
        synchronized (loginUserLock) {
            if (loginUserIsActive) {
                res = false;
            } else {
                loginUserIsActive = true;
            }
        }
        return res;
    }

    /**
     * Only one login runs at a time. A thread that arrives while another is logging in polls every
     * 100 ms until it can claim the flag. It returns early if a token exists by then; otherwise it
     * performs its own login. The finally block clears the flag on every path. Any failure is
     * rethrown with the login URL on its first line, followed by the original message.
     */
    public static void loginUser(final boolean onlyUserInfo) throws Exception {

        if (allowLoginUser() == false) {
            // some other thread has started to login the user

            //will wait until user is logged in or skipping
            while (allowLoginUser() == false) {
                Thread.sleep(100);
            }

            if (userAccessToken != null && !userAccessToken.isEmpty()) {
                // we are logged in, no need to execute logins again
                loginUserIsActive = false;
                return;
            }

            // otherwise continue logging in, although this is wasteful
        }

        RestClient restClient = new RestClient();
        String loginUrl = restClient.getLoginUserUrl(onlyUserInfo);

        String jsonResponse = restClient.loginUser(onlyUserInfo);
        
        int retries = 0;

        try {
            // For onlyUserInfo a null response gives up at once; processUserInfo does nothing with
            // null. A full login keeps retrying every five seconds until some response arrives.
            while (jsonResponse == null) {

                if (onlyUserInfo) {
                    processUserInfo(null, true);
                    break;
                } else {
                    if (retries > 5) {
                        retries = 0;
                    } else {
                        retries++;
                    }

                    try {
                        Thread.sleep(5000);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    jsonResponse = restClient.loginUser(onlyUserInfo);
                }
            }

            if (jsonResponse != null) {
                JsonParser parser = new JsonParser();
                JsonObject userInfo = (JsonObject) parser.parse(jsonResponse);

                // && binds tighter than ||, so a new user is created on any "error" key, or when
                // "msg" is exactly "ae user not found".
                if (userInfo.has("error") || userInfo.has("msg") && userInfo.get("msg").getAsString().equals("ae user not found")) {
                    Logger.i("aetrace", "creating new user....");
                    createUser(null);

                    if (ActivityMain.getInstance() != null) {
                        ActivityMain.getInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                ActivityMain.getInstance().showFirstBranchOrHomeFragment();
                            }
                        });
                    }

                } else {
                    Logger.i("aetrace", "processing existing user");
                    // The token is stored before processUserInfo runs, so requests made during
                    // that processing can already use it.
                    userAccessToken = userInfo.get("token").getAsString();
                    loginUserIsActive = false;
                    processUserInfo(userInfo.get("userinfo").getAsJsonObject(), onlyUserInfo);

                    (new ActivityMain.PushNotificationsTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        } catch (Exception e) {
            throw new Exception(loginUrl + "\n" + e.getMessage());
        } finally {
            loginUserIsActive = false;
        }
    }

    /**
     * The token is cleared whatever the server replies, so the next getUserAccessToken call starts
     * a new login.
     */
    public static void logoutUser() {

        RestClient restClient = new RestClient();
        String jsonResponse = restClient.logoutUser();
        Logger.i("aetrace", "user logged out:" + jsonResponse);
        userAccessToken = null;
    }

    /**
     * Lazily logs in when no token is held. The result can still be null or empty if that login
     * fails, because requestNewUserAccessToken logs the exception rather than throwing it.
     */
    static String getUserAccessToken() {

        if (userAccessToken == null || userAccessToken.isEmpty()) {
            // If we have no access token, try to request it again
            return requestNewUserAccessToken();
        }

        return userAccessToken;
    }

    /**
     * Uses the onlyUserInfo login, which does not retry on a null response and keeps the current
     * menu and branches.
     */
    static String requestNewUserAccessToken() {
        // Login the user
        try {

            ServerData.loginUser(true);

        } catch (Exception ex) {
            Logger.e("aetrace", "", ex);
        }

        return userAccessToken;
    }


    /**
     * Stores the user id and token, then processes the returned user info in full, including
     * branches. Any failure becomes a RuntimeException whose message is the server's "error" text,
     * when one was read before the failure, followed by the create-user URL.
     */
    public static void createUser(final JsonElement variables) {

        RestClient restClient = new RestClient();
        String jsonResponse = "";
        String exMsg = "";

        try {
            jsonResponse = restClient.createUser(variables);
            JsonParser parser = new JsonParser();
            JsonObject userInfo = (JsonObject) parser.parse(jsonResponse);

            if (userInfo.has("error")) {
                exMsg = userInfo.get("error").getAsString();
            }

            AppData.getLocalSettings().setUserId(userInfo.get("username").getAsString());
            userAccessToken = userInfo.get("token").getAsString();
            ServerData.processUserInfo(userInfo.get("userinfo").getAsJsonObject(), false);

            String adv_id = AdsHelper.getAdvertisingIdentifier(CustomApplication.getAppContext());

            // If we have an advertising identifier:
            if (adv_id != null && !adv_id.isEmpty()) {
                // Send advertising identifier
                (new SendAdvertisingIdentifierTask()).execute(adv_id);
                // Default settings for a new user are applied only when an advertising identifier
                // was found.
                AppData.getLocalSettings().setCreateUserDefaultSettings();
            }

            (new ActivityMain.PushNotificationsTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            ex.printStackTrace();

            throw new RuntimeException(exMsg+"\n"+restClient.getCreateUserUrl(variables));
        }
    }

    /**
     * Replaces the cached copy of an action in every branch that contains it and saves after each
     * replacement. If a matching old action has dynamic content, the method returns at once, so
     * branches later in the list are not updated either. indexOf matches by equals, so the index
     * can be -1 even after findActionWithId found the action.
     */
    public static void updateAction(final ActionItem action) {

        if (action != null && AppData.getLocalSettings().getBranches().size() > 0) {
            List<BranchItem> branches = AppData.getLocalSettings().getBranches();

            for (BranchItem item : branches) {
                ActionItem oldAction = AppData.findActionWithId(item, action.getActionId());

                if (oldAction != null) {
                    if (oldAction.getActionConfig().getLayoutConfig().hasDynamicContent()) {
                        Logger.i("ae.", "old action has dynamic content, skip save");
                        return;
                    } else {
                        int index = item.getLoadedActions().indexOf(oldAction);
                        if (index >= 0) {
                            item.getLoadedActions().set(index, action);
                            AppData.getLocalSettings().saveBranchesToFileAsync();
                        }
                    }
                }
            }
        }
    }

    public static class RefreshBranchesTask extends AsyncTask<Void, Void, Void>{

        boolean updateHomeAction;
        /**
         * Static, so it is shared by all tasks; it is set only while a refresh started with
         * updateHomeAction is running.
         */
        public static boolean doingListBranches = false;

        public RefreshBranchesTask(boolean updateHomeAction) {
            this.updateHomeAction = updateHomeAction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (updateHomeAction) {
                    doingListBranches = true;
                }
                ServerData.refreshBranches();
                if (updateHomeAction) {
                    doingListBranches = false;
                }
            } catch (Exception e) {
                Logger.e("aetrace.server", e.getLocalizedMessage());
            }

            return null;
        }

        /**
         * Runs on the UI thread after every refresh, even one whose data failed to parse.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMain.getInstance().updatePoints();
        }
    }

    public static class CreateNewUserTask extends AsyncTask<Void, Void, Void> {

        JsonElement variables;

        public CreateNewUserTask(JsonElement variables) {
            this.variables = variables;
        }


        /**
         * Failures are shown as a non-critical error; onPostExecute still runs afterwards and
         * shows the first branch or the home screen.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                ServerData.createUser(variables);
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorsHandler.showError("Createuser failed", ex.getLocalizedMessage(), false);
                return null;
            }
            Logger.i(TAG, "CreateUserTask finished");

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            ActivityMain.getInstance().showFirstBranchOrHomeFragment();
        }
    }

    /**
     * Inner class so it can report to the batch's counter and show errors against the batch's
     * activity; a failure is passed as a critical error.
     */
    private class CreateUserTask extends AsyncTask<Void, Void, Void> {

        JsonArray variables;

        CreateUserTask(JsonArray variables) {
            this.variables = variables;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ServerData.createUser(variables);
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorsHandler.showErrorHelper(activity, "Createuser failed", ex.getLocalizedMessage(), true, null);
                decreaseOperations(true);
                return null;
            }
            Logger.i(TAG, "CreateUserTask finished");
            decreaseOperations(false);

            return null;
        }
    }


    /**
     * The observer is told the login completed with 0 after the request, whatever the request
     * returned.
     */
    public static class SendVariablesTask extends AsyncTask<Void, Void, Void>{

        private SocialNetworkSessionObserver mObserver = null;
        private LinkedHashMap<String, String> mVariablesData;

        public SendVariablesTask(final SocialNetworkSessionObserver observer, LinkedHashMap<String, String> variablesData) {
            mObserver = observer;
            mVariablesData = variablesData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            RestClient client = new RestClient();
            client.updateVariables(mVariablesData, null);
            return null;
        }

        protected void onPostExecute(final Void result) {
            if (mObserver != null) {
                mObserver.onLoginComplete(0);
            }
        }
    }
    public static class CheckLicensingTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            RestClient client = new RestClient();
            client.checkLicense();

            return null;
        }
    }
    /**
     * Expects the advertising identifier as its only parameter and stores it as the "adv_id"
     * variable.
     */
    private static class SendAdvertisingIdentifierTask extends AsyncTask<String, Void, Void>{

        @Override
        protected Void doInBackground(String... params) {
            RestClient client = new RestClient();
            client.updateVariableWithName("adv_id", params[0]);

            return null;
        }
    }

    private class PointsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The early return still goes through finally, so the batch counter is decreased
                // even when no request is made.
                if (AppData.getLocalSettings().getIsHidePoints()) {
                    return null;
                }
                RestClient client = new RestClient();
                String response = client.getPoints();
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = (JsonObject)parser.parse(response);
                ServerData.updatePointsFromObject(jsonObj);

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                Logger.i(TAG, "PointsTask finished");
                // Runs on every path, including errors, so the listener is still notified when
                // this task is the last one in the batch.
                decreaseOperations(false);
            }

            return null;
        }
    }

    private class ActionsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Logger.i(TAG,"response actions called");

                RestClient client = new RestClient();
                String response = client.getActions();
                ArrayList<ActionItem> items = ServerData.processActions(response);

                // The loaded actions go to the branch that is activated when the response arrives;
                // with none activated they are discarded, although the clock difference has
                // already been stored.
                if (AppData.getLocalSettings().getActivatedBranch() != null) {
                    AppData.getLocalSettings().getActivatedBranch().setLoadedActions(items);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                Logger.i(TAG, "ActionsTask finished");
                decreaseOperations(false);
            }

            return null;
        }
    }

}
