/*
 * Holds app-wide static state and builds most of it lazily, caching each object in a static field
 * on first use. The server config comes from the bundled clientconfig.json asset. Application
 * settings, point config and main colors are parsed by Gson from JSON kept in LocalSettings.
 * Lookup helpers walk the branches stored in LocalSettings to find branches and loaded actions by
 * id and to answer menu-hiding and offline questions. The test-application methods seed this state
 * from asset files instead of server data.
 */
package com.eldarix.ae.models;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppData
{
	private static Activity mCurrentActivity;

	private static ServerConfig mServerConfig = null;
	public static PointConfigItem mPointConfig = null;
	public static MainColorsItem mMainColors = null;

	static long mServerTimeDiff = 0;

	private static ApplicationSettings mApplicationSettings=null;
	private static LocalSettings mLocalSettings=null;

	public static ServerConfig getServerConfig() {
		return getServerConfig(CustomApplication.getAppContext());
	}

	/**
	 * Reads the asset line by line and joins the lines without separators before parsing. A URL
	 * lacking a trailing slash gets one, so "api" becomes "api/" and callers can append paths
	 * directly. If the asset cannot be read, the exception is printed and null is returned; the
	 * next call tries again because the cache is still null.
	 */
	public static ServerConfig getServerConfig(Context context){
		if(mServerConfig==null) {

			try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.getAssets().open("clientconfig.json")))) {

				StringBuilder total = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				mServerConfig = JsonParseHelper.getGson().fromJson(total.toString(),ServerConfig.class);

				if (!mServerConfig.getServerURL().endsWith("/")){
					mServerConfig.serverURL = mServerConfig.serverURL + "/";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return mServerConfig;
	}

	/**
	 * Builds a minimal in-memory app: settings with config id "1", empty game assets and styles,
	 * and default colors set directly so getMainColors won't parse stored JSON. It then parses
	 * testaction.json. Only if that yields an action is a single branch, flagged to open on start,
	 * stored with branch display enabled. Returns whether the action was parsed.
	 */
	public static boolean createTestApplication(Context context){
		ApplicationSettings appSetting = new ApplicationSettings();
		appSetting.setConfig(new ConfigItem("1"));
		appSetting.setGameAssets(new GameAssets());
		appSetting.setStyles(new StyleList(),"checksum");
		mMainColors = new MainColorsItem();

		AppData.setApplicationSettings(appSetting);

		ArrayList<BranchItem> branches = new ArrayList<>();
		BranchItem branchItem = new BranchItem();
		branchItem.open_on_start = "1";
		ArrayList<ActionItem> actions = new ArrayList<>();
		ActionResponse actionResponse = RestClient.parseActionResponse(getTestAction(context),true);
		if(actionResponse.action!=null){
			actions.add(actionResponse.action);
			branchItem.setLoadedActions(actions);
			branches.add(branchItem);
			AppData.getLocalSettings().setIsShowBranches(true);
			AppData.getLocalSettings().setBranches(branches);
		}

		return actionResponse.action!=null;
	}

	/**
	 * Applies a user-creation response read from testcreateuser.json. The username is optional,
	 * but token and userinfo must be present, since Gson's get returns null for a missing key and
	 * the chained call would then throw.
	 */
	public static void createTestApplication2(Context context){

		String response = getTestCreateUser(context);

		JsonParser parser = new JsonParser();
		JsonObject jsonObj = (JsonObject) parser.parse(response);

		if(jsonObj.has("error")){
			jsonObj.get("error").getAsString();
		}

		if(jsonObj.has("username")){
			AppData.getLocalSettings().setUserId(jsonObj.get("username").getAsString());
		}

		ServerData.userAccessToken = jsonObj.get("token").getAsString();

		ServerData.processUserInfo(jsonObj.get("userinfo").getAsJsonObject(),false);
	}

	private static String getTestCreateUser(Context context){
		return readFile(context, "testcreateuser.json");
	}

	private static String getTestAction(Context context){
		return readFile(context, "testaction.json");
	}

	/**
	 * Returns the asset's lines concatenated with line breaks removed, or null if the asset cannot
	 * be opened or read.
	 */
	private static String readFile(Context context,String filename) {

		try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.getAssets().open(filename)))) {

			StringBuilder total = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				total.append(line);
			}

			return total.toString();

		} catch (final IOException e) {
			e.printStackTrace();
		}


		return null;
	}

	/**
	 * Parsed once from the JSON kept in LocalSettings; if the parse yields null, the next call
	 * parses again.
	 */
	public static PointConfigItem getPointConfig(){
		if(mPointConfig==null){
			mPointConfig = JsonParseHelper.getGson().fromJson(AppData.getLocalSettings().getJsonPointConfig(), PointConfigItem.class);
		}

		return mPointConfig;
	}

	public static MainColorsItem getMainColors(){
		if(mMainColors==null){
			mMainColors = JsonParseHelper.getGson().fromJson(AppData.getLocalSettings().getJsonColors(), MainColorsItem.class);
		}

		return mMainColors;
	}

	public static long getServerTimeDiff() {
		return mServerTimeDiff;
	}
	public static void setServerTimeDiff(long value) {
		mServerTimeDiff = value;
	}

	/**
	 * Parsed from the stored settings JSON on first access; after setApplicationSettings, later
	 * calls return the given object without reparsing.
	 */
	public static ApplicationSettings getApplicationSettings() {
		if (mApplicationSettings == null) {

			String jsonStr = getLocalSettings().getJsonSettings();
			mApplicationSettings = JsonParseHelper.getGson().fromJson(jsonStr, ApplicationSettings.class);
		}
		return mApplicationSettings;
	}
	public static void setApplicationSettings(ApplicationSettings value) {
		mApplicationSettings = value;
	}

	public static LocalSettings getLocalSettings() {
		if(mLocalSettings==null){
			mLocalSettings = new LocalSettings(CustomApplication.getAppContext());
		}
		return mLocalSettings;
	}

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }
    public static void setCurrentActivity(Activity value) {
        // Compares references, so setting the same activity again does nothing extra, while
        // switching activities or setting null moves the open error dialogs.
        boolean changedActivity = mCurrentActivity != value;

        mCurrentActivity = value;

        // move open error dialogs over to the new activity
        if (changedActivity) {
            ErrorsHandler.moveErrorDialogs();
        }
    }

    /**
     * Returns the activated branch's action whose id matches the activated action id, falling back
     * to the branch's first loaded action; e.g. activated id "7" with loaded actions "3","5" gives
     * "3". Returns null when no branch is activated or it has no loaded actions.
     */
    public static ActionItem getCurrentAction() {
    	ActionItem result = null;
    	BranchItem branch = getLocalSettings().getActivatedBranch();
    	String currentActionId = getLocalSettings().getActivatedActionId();
    	
    	if (branch != null) {
    		
    		if (branch.getLoadedActions().size() > 0) {
    			
    			result = AppData.findActionWithId(branch, currentActionId);
    			
    			if (result == null) {
    				result = branch.getLoadedActions().get(0);
    			}
    			
    			Logger.i("aetrace", "call to AppData.getCurrentAction(), action: " + result.getActionId());
    		}
    		else {
    			Logger.i("aetrace", "call to AppData.getCurrentAction(), action: NONE");
    		}
    	}
    	else {
    		Logger.i("aetrace", "call to AppData.getCurrentAction(), action: NO ACTIVE BRANCH");
    	}
    	
    	return result;
    }

    /**
     * Returns null if actionId is null or no loaded action of the branch has that id
     */
    public static ActionItem findActionWithId(BranchItem branch, String actionId) {
    	ActionItem result = null;
    	
    	if (branch.getLoadedActions().size() > 0 && actionId != null) {
    		// Scans while holding the lock of a synchronized wrapper around the branch's own list;
    		// the first action with an equal id wins.
    		List<ActionItem> actions = Collections.synchronizedList(branch.getLoadedActions());
    		
    		synchronized (actions) {
	    		for (ActionItem action : actions) {
	    			if (action.getActionId().equals(actionId)) {
	    				result = action;
	    				break;
	    			}
	    		}
    		}
    	}
    	
    	return result;
    }

    /**
     * Searches branches in list order and returns the first match; a null id yields null because
     * the per-branch search rejects it.
     */
    public static ActionItem findActionWithId(String actionId) {
        ActionItem result = null;

        if (AppData.getLocalSettings().getBranches().size() > 0) {
            List<BranchItem> branches = AppData.getLocalSettings().getBranches();

            for (BranchItem branch : branches) {
                result = findActionWithId(branch, actionId);
                if (result != null)
                    break;
            }
        }

        return result;
    }

    public static BranchItem getBranchWithId(String branchId) {
        BranchItem result = null;

        // A null or empty id returns null without scanning.
        if (!TextUtils.isEmpty(branchId)) {
            List<BranchItem> branches = AppData.getLocalSettings().getBranches();

            for (BranchItem branch : branches) {
                if (branch.getId().equals(branchId)) {
                    result = branch;
                    break;
                }
            }
        }

        return result;
    }

    public static BranchItem getBranchByActionId(String actionId) {
        BranchItem result = null;

        if (AppData.getLocalSettings().getBranches().size() > 0) {
            List<BranchItem> branches = AppData.getLocalSettings().getBranches();

            // The label lets a match break out of both loops at once, so the first branch in list
            // order holding the action is returned.
            loop: for (BranchItem branch : branches) {

                if (branch.getLoadedActions().size() > 0) {
                    List<ActionItem> actions = Collections.synchronizedList(branch.getLoadedActions());

                    for (ActionItem action : actions) {

                        if (action.getActionId().equals(actionId)) {

                        	Logger.i("aetrace", "getBranchByActionId(" + actionId + ") found branch: " + branch.getName());

                            result = branch;
                            break loop;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * True as soon as one stored branch hides its main-menu bar; the outcome is logged either way.
     */
    public static boolean hasHideMenuAnyBranch() {
        boolean result = false;

        List<BranchItem> branches = getLocalSettings().getBranches();

        for (BranchItem branch : branches) {
        	
            if (branch.hasHideMenuBarMainMenu()) {
            	
            	Logger.v("aetrace", "hasHideMenuAnyBranch:YES");
            	
                result = true;
                break;
            }
        }

        if (!result) {
        	Logger.v("aetrace", "hasHideMenuAnyBranch:NO");
        }
        
        return result;
    }

    public static boolean hasHideMenu(ActionItem action) {
        return action != null && action.getActionConfig().hasHideMenuBar();
    }

    public static boolean hasHideMenu(BranchItem branch) {
        return branch != null && branch.hasHideMenuBar();
    }
    
    public static boolean allowOfflineMode() {
    	
    	// Needs settings, a stored user id and a branch list, and the config must not force
    	// loading on startup; the null checks come first so getConfig is only reached when
    	// settings exist.
    	return getApplicationSettings() != null && getLocalSettings().getUserId() != null && getLocalSettings().getBranches() != null 
    				&& !getApplicationSettings().getConfig().getForce_load_on_startup();
    }
}
