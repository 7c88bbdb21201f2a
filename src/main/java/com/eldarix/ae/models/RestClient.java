/*
 * Builds and sends this app's HTTP API calls. Each public method assembles a query, either as a
 * JSON object or as a path with query string, and picks one of three URL forms: a
 * token-placeholder path, an api-key path, or a Base64 "params" envelope. All of them go through
 * callExecute, which swaps in the user access token, follows redirects, retries, refreshes an
 * invalid token once and blocks on license errors. Some write calls pass through a persisted
 * offline queue, which is drained in order under a static lock before a new request is sent. The
 * Volley-based methods run asynchronously and report through ResponseHandler, while every other
 * method does blocking network I/O on the calling thread, so none of them can run on Android's
 * main thread.
 */
package com.eldarix.ae.models;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.helpers.EditTextHelper;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.payment.AppEphemeralKeyProvider;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	private static final String TAG = "aetrace.RestClient";
	/**
	 * Placeholder text put into URL paths. callExecute and replaceUserAccessToken replace it with
	 * the real token just before sending, so any URL holding it fails (returns null) when no token
	 * is available at that moment.
	 */
	private static final String USER_ACCESS_TOKEN = "USER_ACCESS_TOKEN";
	/**
	 * Template whose %s receives the path. For example, "USER_ACCESS_TOKEN/points/getuserpoints"
	 * gives server URL + "api/USER_ACCESS_TOKEN/points/getuserpoints". It is read once when the
	 * object is constructed, so a later server-config change only affects new RestClient
	 * instances.
	 */
	private String serviceURL = AppData.getServerConfig().getServerURL() + "api/%s";
	/**
	 * Shared by the GET loop in callExecute and the POST loop in doUploadPost. After three 301/302
	 * hops in a row, the loop stops without reading a body.
	 */
	private static final int MAX_REDIRECTS = 3; // maximum redirects
	/**
	 * Backoff in milliseconds used by handleDelay. Only handleDelay assigns it and nothing resets
	 * it, so the delay keeps its largest value for the lifetime of this instance.
	 */
	private int delay = 0;
	/**
	 * Tag for suggestion requests, so getSuggestions can cancel earlier ones with cancelAll before
	 * queuing a new one.
	 */
	private static final String  VOLLEY_TAG = "ONE_REQUEST_AT_TIME";
	/**
	 * Volley queue shared by every instance, created lazily in getSuggestions.
	 */
	static RequestQueue mRequestQueue;

    /**
     * True while the persisted list of unsent requests is non-empty. executeOfflineRequest appends
     * to that list and executeOfflineRequests removes from it.
     */
    public static boolean hasOfflineRequests() {
        return AppData.getLocalSettings().getRequestQueue().size() > 0;
    }

    /**
     * Callback for the Volley methods. getSuggestions passes a JSONArray and getEphemeralKey
     * passes a JSONObject. For a given response at most one of the two methods is called.
     */
    public interface ResponseHandler<T> {
        void onSuccess(T response);
        void onFailure();
    }
	
	/**
	 * Base query shared by getCreateUserUrl and createUser. Both may add "variables" to it before
	 * wrapping it in the login envelope.
	 */
	private JsonObject getCreateUserParams() {
        JsonObject query = new JsonObject();
        query.addProperty("source", "client_android");
        query.addProperty("return_userinfo", "true");
		return query;
	}

    /**
     * Builds the same URL as createUser but returns it without sending it. Building it still
     * stores a fresh device id, because createEncryptedStringForLoginOrCreate does that on every
     * call.
     */
    String getCreateUserUrl(JsonElement variables) {
        JsonObject query = getCreateUserParams();

        if (variables != null) {
            query.add("variables", variables);
        }

        String encryptedString = createEncryptedStringForLoginOrCreate(query);
        return createApiKeyUrl("/users/createuser", encryptedString);
    }

	/**
	 * Creates a new user.
	 *
	 * @param variables initial user variables, may be null
	 */
	public String createUser(JsonElement variables) {
		JsonObject query = getCreateUserParams();

		if (variables != null) {
			query.add("variables", variables);
		}

		String encryptedString = createEncryptedStringForLoginOrCreate(query);
		String url = createApiKeyUrl("/users/createuser", encryptedString);
		// Sent as a GET because the whole request travels in the "params" query value of an
		// api-key URL, which needs no access token.
		return callExecute(url);
	}

	String getPoints() {
		String url = createPublicUrl("/points/getuserpoints");
        return callExecute(url);
    }

	/**
	 * Activates a branch (can be either a menu or an action or pop up actions)
	 *
	 * @param branchID ID of the branch to activate
	 */
	public String activateBranch(String branchID) {
		// branchID is formatted into the path as-is, so it must already be URL-safe.
		String query = "/branches/activatebranch?branchid=%s&returnactions=0";
		query = String.format(query, branchID);
		String url = createPublicUrl(query);
		return callExecute(url);
	}

    String getActions() {
        String url = createPublicUrl("/actions/getactions");
        return callExecute(url);
    }

	/**
	 * Sends a request to complete a component action (after reward is loaded, form submitted etc).
	 *
	 * @param actionID  ID of the action to complete
	 * @param answer additional variables to send with the request
	 */
	public String completeAction(String token, String actionID, String answer, boolean act, boolean ads, boolean hasOfflineMode) {
		// The answer is percent-encoded before it goes into the query object.
		// executeOfflineRequestHelper later builds the URL from that object with Uri.Builder.
		String urlEncodedanswer = Uri.encode(answer);
		JsonObject query = new JsonObject();
		query.addProperty("token", token);
		query.addProperty("actionid", actionID);
		query.addProperty("answer", urlEncodedanswer);

		// returnactions is only added when requested. adstatus, by contrast, is always sent, as
		// "1" or "0".
		if (act) {
            query.addProperty("returnactions", "1");
        }

		if (ads) {
            query.addProperty("adstatus", "1");
        } else {
            query.addProperty("adstatus", "0");
        }

        // The checksums go in the POST body. Because this map is non-null,
        // executeOfflineRequestHelper passes a post map and callExecute uses POST rather than GET.
        JsonObject postParams = new JsonObject();
        postParams.addProperty("branch_checksums", getBranchesChecksum());

        String result;

		// In offline mode the request is queued behind any earlier unsent ones, and on failure it
		// stays queued while null is returned. Otherwise it is sent once directly and never
		// queued.
		if (hasOfflineMode) {
            result = createOfflineRequestWithPost("/actions/completeaction", query, false, postParams);
        } else {
            RestClientRequest currentRequest = new RestClientRequest();
            currentRequest.urlPath = "/actions/completeaction";
            currentRequest.getParams = query;
            currentRequest.encodeGetParams = false;
            currentRequest.postParams = postParams;
            result = executeOfflineRequestHelper(currentRequest);
        }

		return result;
	}

    String listBranches() {
        // Unsent queued requests are sent first, so the server has applied them before the branch
        // list is produced. The result of that drain is ignored and the list is fetched either
        // way.
        executeOfflineRequests();
        String query = "/branches/listbranches?getsidemenu=1";
        String url = createPublicUrl(query);
        JsonObject postParams = new JsonObject();
        postParams.addProperty("branch_checksums", getBranchesChecksum());
        // The non-null post map makes this a POST carrying branch_checksums. retry=true allows one
        // automatic token refresh.
        return callExecute(url, createParamsMapFrom(postParams), true);
    }

	public String getAssetList() {
		String url = createPublicUrl("/apps/getappassetlist");
		Logger.i("aetrace", "asset url: "+ url);
		String response = callExecute(url);
		return response;
	}
	
	public String getStyles() {
		String url = createPublicUrl("/apps/getappstyles");
		Logger.i("aetrace", "AVIEW style url: "+ url);
		return callExecute(url);
	}
	
	public String getAppMenus() {
		String url = createPublicUrl("/menus/getappmenus");
		return callExecute(url);
	}
	
	private JsonObject getLoginParams(boolean no_branches) {
        JsonObject query = new JsonObject();
		query.addProperty("username",AppData.getLocalSettings().getUserId());
		query.addProperty("source","client_android");
        query.addProperty("return_userinfo", "true");

		// With no_branches the checksums are omitted entirely. Otherwise the current checksums are
		// sent in their place.
		if (no_branches) {
			query.addProperty("no_branches", "true");
		} else {
			String branch_checksums = getBranchesChecksum();
			query.addProperty("branch_checksums", branch_checksums);
		}

		return query;
	}

    String getLoginUserUrl(boolean no_branches) {
        JsonObject query = getLoginParams(no_branches);
        String encryptedString = createEncryptedStringForLoginOrCreate(query);
        return createApiKeyUrl("/users/loginuser", encryptedString);
    }

	/**
	 * Logs in a user.
	 *
	 * @param no_branches true/false - do not load new branches in response
	 */
	public String loginUser(boolean no_branches)  {
        String url = getLoginUserUrl(no_branches);
        String response = callExecute(url);
		return response;
	}

	public String loginWithCredentials(String loginName, String password, String loginMethod){
		JsonObject query = new JsonObject();
		query.addProperty("username", AppData.getLocalSettings().getUserId());
		query.addProperty("loginname", loginName);
		query.addProperty("loginpassword", password);
		query.addProperty("loginmethod", loginMethod);

		// The credentials travel inside the Base64 envelope built by createEncryptedString.
		// callExecuteEncrypted chooses between GET and POST by its length.
		return callExecuteEncrypted("/users/loginwithcredentials", query);
	}

	/**
	 * Sends a request to add a fb token to connect to facebook.
	 */
	public String addFBToken(String fbtoken)  {
		JsonObject query = new JsonObject();
		query.addProperty("username",AppData.getLocalSettings().getUserId());
		query.addProperty("fbtoken",fbtoken);

		return callExecuteEncrypted("/users/addfacebooktoken", query);
	}
	
	/**
	 *  Sets an active action to expire at some point of time. 
	 */
	
	public String setTimer(String token, String actionid, String expire) {
		String query = "/actions/settoexpire?token=%s&actionid=%s&expire=%s";
		query = String.format(query, token, actionid, expire);
		String url = createPublicParams(query);
		return callExecute(url);
	}

	/** 
	 * Assigns or deducts points from the user. 
	 */
	
	public String manipulatePoints(String pointsystem, String points, String actionid) {
		JsonObject query = new JsonObject();
		query.addProperty("username", AppData.getLocalSettings().getUserId());
		query.addProperty("pointsystem", pointsystem);
		query.addProperty("points", points);
		query.addProperty("actionid", actionid);

        // encodeGetParams=true makes executeOfflineRequestHelper send this through
        // callExecuteEncrypted, and it may be queued if the server cannot be reached.
        return createOfflineRequest("/users/manipulatepoints", query, true);

	}

	public String inviteFriends(String friendlist) {
		JsonObject query = new JsonObject();
		query.addProperty("username", AppData.getLocalSettings().getUserId());
		query.addProperty("friendlist", friendlist);
		return callExecuteEncrypted("/users/invitewithfacebook", query);
	}
	
	public String fetchUserVariable(String variablename) {
		JsonObject query = new JsonObject();
		query.addProperty("username", AppData.getLocalSettings().getUserId());
		query.addProperty("variablename", variablename);
		return callExecuteEncrypted("/variable/fetchuservariable", query);
	} 

    public String sendLogFile(Uri logPath) {
        // The only overload that returns the server response. It marks the upload as an error log,
        // so no extension or mime is added.
        return updateVariableWithData(null,logPath,null,true);
    }

	public void updateVariableWithData(String variablename, Uri imageuri) {
		updateVariableWithData(variablename, imageuri,null,false);
	}

	public void updateVariableWithData(String variablename, Uri imageuri, String resize) {
		updateVariableWithData(variablename, imageuri, resize,false);
	}

    /**
     * Hand-builds a JSON object from branch ids to checksums. For example, branches A (checksum x)
     * and B (checksum y) give {"A":"x","B":"y"}. No eligible branches give "{}".
     */
    private String getBranchesChecksum() {
        String branchChecksumToSend = "{";

        for (BranchItem b : AppData.getLocalSettings().getBranches()) {
            // Branches with no loaded actions are left out, so the server sees no checksum for
            // them.
            if (b.getLoadedActions().size() == 0) {
                Logger.e("aetrace", "empty branch - will not include checksum");
            }  else {
                // "{" is one character, so a length above two means an entry already exists and a
                // separator is needed.
                if (branchChecksumToSend.length() > 2) {
                    branchChecksumToSend = branchChecksumToSend + ",";
                }

                branchChecksumToSend = branchChecksumToSend + "\"" + b.getId() + "\":\"" + b.getChecksum() + "\"";
            }
        }

        branchChecksumToSend = branchChecksumToSend + "}";
        return branchChecksumToSend;
    }

	/**
	 * Uploads a file to the server, either as a user variable or as an error log.
	 */
	private String updateVariableWithData(String variablename, Uri imageuri, String resize, boolean uploadErrorLog) {

		ContentResolver cR = CustomApplication.getAppContext().getContentResolver();
		MimeTypeMap mime = MimeTypeMap.getSingleton();

		String response = null;
		
		if (imageuri!=null && cR!=null) {
			Logger.i("aetrace", "AVIEW uploading variable: "+ variablename+ " file: "+imageuri);
            String uri = imageuri.toString();
			// Uses the last path segment of the URI as the base filename. For example,
			// ".../images/42" becomes "42".
			String filename = uri.substring(uri.lastIndexOf("/")+1, uri.length());

            JsonObject query = new JsonObject();
            query.addProperty("username",AppData.getLocalSettings().getUserId());

			// A name containing "_" is sent as variablename. Any other name is sent as variableid.
			if (variablename != null) {
				if (variablename.contains("_")) {
					query.addProperty("variablename",variablename);
				} else {
					query.addProperty("variableid",variablename);
				}
			}

			if (resize != null) {
				query.addProperty("serverside_resizing",resize);
			}

			if (uploadErrorLog) {
                query.addProperty("errorlog", "1");
            }

			LinkedHashMap<String,Object> post = new LinkedHashMap<String, Object>();

			// Ordinary uploads get an extension from the resolver's mime type. For example, "42"
			// with image/jpeg becomes "42.jpg".
			if (!uploadErrorLog) {
                filename = filename+"."+mime.getExtensionFromMimeType(cR.getType(imageuri));
            }

			post.put("filename", filename);
			// Returns null only on an I/O error. A resolver that yields no stream gives an empty
			// array, which is still uploaded.
			byte[] file = readBytes(imageuri,cR);

			if (file == null) {
                Logger.e("ae","unable to upload file");
                return null;
            }

			// Base64 enlarges the body by about a third, so a 3 MB file becomes a field of about 4
			// MB. The file size is logged from this encoded length.
			String fileStr = Base64.encodeToString(file, Base64.DEFAULT);
			post.put("file", fileStr);

			Logger.i("aetrace.variables", "File size:" + post.get("file").toString().length());

			if (!uploadErrorLog) {
                post.put("mime", cR.getType(imageuri));
            }
			
			try {
				// The file is deleted after its bytes are in memory but before the upload, so if
				// the upload fails the file cannot be sent again. Any deletion error is only
				// logged.
				File fdelete = new File(imageuri.getPath());
				
				if (!fdelete.delete()) {
					Logger.e("aetrace","unable to delete file:"+filename);
				}
				
			} catch (Exception e) {
			    e.printStackTrace();
            }
			
			Logger.i("aetrace", "AVIEW queryObj: "+ query.toString());
			// The query goes into the URL as the small envelope, while filename, file and mime go
			// into the form body. The LinkedHashMap keeps that field order.
			String encryptedString = createEncryptedString(query);
			
			String urlREST = createPrivateUrl("/variable/uploadfile", encryptedString);
			Logger.i("aetrace", "AVIEW upload file url: "+ urlREST);
			
			response = callExecute(urlREST,post,true);

		} else {
			// Reached when the URI or resolver is missing. The method then returns null without a
			// request and, if Flurry is configured, reports the case to it.
			if (AppData.getApplicationSettings().getConfig().isFlurrySet()) {
				FlurryAgent.onError("updateVariableWithData error", "incorrect data", "ui");
			}
		}

		return response;
	}

	public String updateVariableWithName(String key, String variable) {
		JsonObject query = new JsonObject();
        query.addProperty("username", AppData.getLocalSettings().getUserId());
        query.addProperty("variablename", key);
        query.addProperty("variablevalue", variable);

        return callExecuteEncrypted("/variable/updateuservariable", query);
	}

	/**
	 * Wraps the query in the short envelope and sends it to a token-placeholder URL.
	 */
	private String callExecuteEncrypted(String urlFilePath,JsonObject query) {
		String encryptedString = createEncryptedString(query);

		// Envelopes longer than 2000 characters are sent as POST form fields, params and
		// cryptversion=3. Shorter ones go in the GET query string through createPrivateUrl. The
		// POST URL carries no fb_login parameter.
		if (encryptedString.length() > 2000) {
			Map<String,Object> post = new HashMap<>();
			post.put("params", encryptedString);
			post.put("cryptversion", "3");

			String url = this.serviceURL;
			String  urlPath = urlFilePath;
			String  s = USER_ACCESS_TOKEN.concat(urlPath);
			url = String.format(url, s);
			return callExecute(url, post, true);
		} else {
			String urlREST = createPrivateUrl(urlFilePath, encryptedString);
			return callExecute(urlREST);
		}
	}

    @NonNull
    public ActionResponse updateVariables(LinkedHashMap<String, String> variables, RefreshActionFlags refreshActionFlags) {
        String json = doUpdateVariables(variables, refreshActionFlags);
        return parseActionResponse(json, false);
    }

    /**
     * Copies only the non-empty refresh fields into the query. A play action id also sets
     * return_action=1, and cache_request is added only when true. Null flags or a null query leave
     * it unchanged.
     */
    private void addRefreshActionParams(RefreshActionFlags refreshActionFlags, JsonObject queryObj) {
        if (refreshActionFlags != null && queryObj != null) {
            if (!TextUtils.isEmpty(refreshActionFlags.playActionId)) {
                queryObj.addProperty("return_action", "1");
                queryObj.addProperty("actionid", refreshActionFlags.playActionId);
            }

			if (!TextUtils.isEmpty(refreshActionFlags.getMenuId())) {
                queryObj.addProperty("menuid", refreshActionFlags.getMenuId());
            }

			if (!TextUtils.isEmpty(refreshActionFlags.tabId)) {
                queryObj.addProperty("tabid", refreshActionFlags.tabId);
            }

			if (!TextUtils.isEmpty(refreshActionFlags.purchase_completed)) {
                queryObj.addProperty("purchase_completed", refreshActionFlags.purchase_completed);
            }

			if (!TextUtils.isEmpty(refreshActionFlags.purchase_product_id)) {
                queryObj.addProperty("purchase_product_id", refreshActionFlags.purchase_product_id);
            }

			if (!TextUtils.isEmpty(refreshActionFlags.touchid_result)) {
                queryObj.addProperty("touchid_result", refreshActionFlags.touchid_result);
            }

			if (refreshActionFlags.cache_request) {
                queryObj.addProperty("cache_request", "true");
            }
        }
    }

    /**
     * Sends every entry in the order of the map. The optional refresh flags ride in the same
     * query, so the server can answer with an updated action.
     */
    public String doUpdateVariables(LinkedHashMap<String, String> variables, RefreshActionFlags refreshActionFlags) {
        Logger.i("aetrace","AVIEW unprocessed variables: "+variables.size());

        JsonObject queryObj = new JsonObject();
        queryObj.addProperty("username",AppData.getLocalSettings().getUserId());

        addRefreshActionParams(refreshActionFlags, queryObj);

        JsonArray variableArray = new JsonArray();

        for (String key : variables.keySet()) {
            if (key != null) {
                JsonObject keyvalue = new JsonObject();
                // Each pair becomes its own one-key object, and null values are sent as empty
                // strings. For example, {a=1, b=null} gives [{"a":"1"},{"b":""}]. Null keys are
                // skipped.
                keyvalue.add(key, new JsonPrimitive(variables.get(key) == null? "": variables.get(key)));
                variableArray.add(keyvalue);
            }
        }

        Logger.i("aetrace","AVIEW will send user "+AppData.getLocalSettings().getUserId()+ " variables: "+ variableArray.toString());
        queryObj.add("variables", variableArray);
        Logger.i("aetrace", "AVIEW queryObj: " + queryObj.toString());

        return callExecuteEncrypted("/variable/updateuservariables", queryObj);
    }

    @NonNull
    public ActionResponse refreshAction(RefreshActionFlags refreshActionFlags) {
        String json = doRefreshAction(refreshActionFlags);
        ActionResponse response = parseActionResponse(json, false);
        return response;
    }

    /**
     * Parses with the shared Gson instance. A parse exception is shown through ErrorsHandler, with
     * the critical flag passed through, and then handled like an empty result.
     */
    public static ActionResponse parseActionResponse(String json, boolean critical) {
        ActionResponse response = null;

        try {
            response = JsonParseHelper.getGson().fromJson(json, ActionResponse.class);
        } catch (Exception e) {
            ErrorsHandler.showError("Error parsing action", e.getLocalizedMessage() + "\n" + json, critical);
        }

        // A null or empty json string also ends up here, so callers always get an object.
        if (response == null) {
            response = new ActionResponse();
        }

        // Stamps the parsed action with the current time as its last update.
        if (response.action != null) {
            response.action.setLastUpdateTimeNow();
        }

        return response;
    }

    /**
     * Builds a GET query from the refresh flags and returns the raw response. It returns null
     * without any request when the flags are null.
     */
    private String doRefreshAction(RefreshActionFlags refreshActionFlags) {
        String response = null;

        if (refreshActionFlags == null) {
            return null;
        }

		String menuId = refreshActionFlags.getMenuId();

        // Only the menu id is URL-encoded. A null menu id makes encode throw, the exception is
        // swallowed, and menuId stays null, so the isEmpty check below leaves it out. The other
        // values are appended exactly as stored.
        try {
			menuId = URLEncoder.encode(refreshActionFlags.getMenuId(), "utf-8");
        } catch (Exception e) {
        }

        Logger.i("aetrace","Executing refresh action request: " + menuId );
        String query = "/actions/refreshaction?actionid=" + refreshActionFlags.playActionId;

        if (!TextUtils.isEmpty(menuId)) {
            query += "&menuid=" + menuId;
        }

        if (!TextUtils.isEmpty(refreshActionFlags.tabId)) {
            query += "&tabid=" + refreshActionFlags.tabId;
        }

        if (!TextUtils.isEmpty(refreshActionFlags.refActionId)) {
            query += "&referring_action=" + refreshActionFlags.refActionId;
        }

		if (!TextUtils.isEmpty(refreshActionFlags.refBranchId)) {
            query += "&referring_branch=" + refreshActionFlags.refBranchId;
        }

		if (!TextUtils.isEmpty(refreshActionFlags.swipeId)) {
            query += "&swid=" + refreshActionFlags.swipeId;
        }

		// A page id of 0 or below means there is no next page, so the parameter is left out.
		if (refreshActionFlags.next_page_id > 0) {
            query += "&next_page_id=" + String.valueOf(refreshActionFlags.next_page_id);
        }

		if (!TextUtils.isEmpty(refreshActionFlags.poll)) {
            query += "&poll=" + refreshActionFlags.poll;
        }

		if (!TextUtils.isEmpty(refreshActionFlags.checksum)) {
            query += "&checksum=" + refreshActionFlags.checksum;
        }

		if (!TextUtils.isEmpty(refreshActionFlags.getContext())) {
            query += "&context=" + refreshActionFlags.getContext();
        }

		if (!TextUtils.isEmpty(refreshActionFlags.purchase_completed)) {
            query += "&purchase_completed=" + refreshActionFlags.purchase_completed;
        }

		if (!TextUtils.isEmpty(refreshActionFlags.purchase_product_id)) {
            query += "&purchase_product_id=" + refreshActionFlags.purchase_product_id;
        }

		if (!TextUtils.isEmpty(refreshActionFlags.touchid_result)) {
            query += "&touchid_result=" + refreshActionFlags.touchid_result;
        }

		// Each container entry becomes its own key=value pair, appended in the order of the map's
		// key set.
		if (refreshActionFlags.container_ids != null && refreshActionFlags.container_ids.size() > 0) {
            Iterator iter = refreshActionFlags.container_ids.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
				String value = refreshActionFlags.container_ids.get(key);
                query += "&" + key + "=" + value;
            }
        }

		if (refreshActionFlags.world_ending) {
            query += "&world_ending=1";
        }

		if (refreshActionFlags.cache_request) {
            query += "&cache_request=true";
        }

        // createPublicUrl appends fb_login after these parameters with "&", because the query
        // already contains "?".
        String url = createPublicUrl(query);
        response = callExecute(url);

        return response;
    }

	/**
	 * Copies the whole content stream into memory in 1 KB chunks and returns it as one array.
	 */
	private byte[] readBytes(Uri uri, ContentResolver resolver) {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		
		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		try (InputStream is = resolver.openInputStream(uri)) {
			// openInputStream can return null, in which case the loop body never runs and an empty
			// array is returned rather than null. try-with-resources skips close for a null
			// resource.
			while (is!=null && (len = is.read(buffer)) != -1) {
			    byteBuffer.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return byteBuffer.toByteArray();
	}
	
	public String logoutUser() {
        JsonObject query = new JsonObject();
		query.addProperty("username", AppData.getLocalSettings().getUserId());
		return callExecuteEncrypted("/users/logoutuser", query);
	}
	
	public String activatePush(String pushid, String oneSignalUserId) {
        JsonObject query = new JsonObject();
        query.addProperty("username",AppData.getLocalSettings().getUserId());
        query.addProperty("pushid", pushid);

		// Without a second id the device is registered as plain "android". With one it is
		// registered as "android_onesignal", carrying that id.
		if (TextUtils.isEmpty(oneSignalUserId)) {
            query.addProperty("device","android");
        } else {
            query.addProperty("device","android_onesignal");
            query.addProperty("onesignal_deviceid", oneSignalUserId);
        }

		return callExecuteEncrypted("/users/activatepush", query);
	}
	
	/**
	 * The optional flag is appended before formatting, so the template still has exactly two %s
	 * slots for token and actionid.
	 */
	public String skipAction(String token, String actionid, boolean returnactions) {
		String query = "/actions/skipaction?token=%s&actionid=%s";

		if (returnactions) {
            query += "&returnactions=1";
        }

		query = String.format(query, token, actionid);
		String url = createPublicUrl(query);
		return callExecute(url);
	}

	/**
	 * Full envelope used by the login and create calls: api key, fixed version fields, device name
	 * and screen metrics in points, timezone, language, login flag and fingerprint support, then
	 * Base64-encoded.
	 */
	private String createEncryptedStringForLoginOrCreate(JsonObject query) {
        JsonObject obj = new JsonObject();

		if (query != null) {
            obj.add("query", query);
        }

		obj.addProperty("api_key", AppData.getServerConfig().getApiKey());
		obj.addProperty("api_version", "2.5");
		obj.addProperty("build_version", 1930);
		obj.addProperty("app_version", "1.5");
		obj.addProperty("format", "json");
		obj.addProperty("device", GlobalHelper.getDeviceName());
		obj.addProperty("screen_height", GlobalHelper.getDeviceHeightInPoints());
		obj.addProperty("statusbar_height", GlobalHelper.getStatusBarHeightInPoints());
		obj.addProperty("topbar_height", GlobalHelper.getTopBarHeightInPoints());
		obj.addProperty("timezone_id", TimeZone.getDefault().getID());
		obj.addProperty("device_language", Locale.getDefault().getLanguage());
		obj.addProperty("screen_width", GlobalHelper.getDeviceWidthInPoints());

		if (CustomApplication.isFacebookTokenValid()) {
            obj.addProperty("fb_login", "true");
        } else {
            obj.addProperty("fb_login", "false");
        }

		boolean touchIdSupported = false;

		// Fingerprint support is reported as true only on API 23 or later when FingerprintManager
		// exists and detects hardware. Older versions always report false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			FingerprintManager fingerprintManager = (FingerprintManager) CustomApplication.getAppContext().getSystemService(Context.FINGERPRINT_SERVICE);

			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				touchIdSupported = true;
			} else {
				touchIdSupported = false;
			}
		}

		obj.addProperty("touchid_supported", touchIdSupported);

		// A new random device id is made and saved on every call, replacing the one from the
		// previous login or create.
		String deviceId = UUID.randomUUID().toString();
		AppData.getLocalSettings().setDeviceId(deviceId);
		obj.addProperty("deviceid",deviceId);

		Logger.d("aetrace", "AVIEW before encrypted string(ext): " + obj.toString());

		String encrypted = encryptString(obj.toString());

		return encrypted;
	}

	/**
	 * Short envelope used for per-user calls: only the query, api key, login flag and format.
	 */
	private String createEncryptedString(JsonObject query) {
        JsonObject obj = new JsonObject();

		if (query != null) {
            obj.add("query", query);
        }

		obj.addProperty("api_key", AppData.getServerConfig().getApiKey());

		if (CustomApplication.isFacebookTokenValid()) {
            obj.addProperty("fb_login", "true");
        } else {
            obj.addProperty("fb_login", "false");
        }

		obj.addProperty("format", "json");

		Logger.d("aetrace","AVIEW before encrypted string: "+obj.toString());
		String encrypted = encryptString(obj.toString());
		return encrypted;
	}

	/**
	 * Example: "/points/getuserpoints" becomes server +
	 * "api/USER_ACCESS_TOKEN/points/getuserpoints?fb_login=false". The placeholder is replaced
	 * later in callExecute.
	 */
	public String createPublicUrl(String query) {
        query = USER_ACCESS_TOKEN+query;
        String url = String.format(serviceURL, query);
        return createPublicParams(url);
	}

	private String createPublicParams(String url) {
        String isFbLogin = Boolean.toString(CustomApplication.isFacebookTokenValid());
        String publicParams = "fb_login=" + isFbLogin;
        return urlWithExtraParams(url, publicParams);
	}

	/**
	 * Like createPublicUrl, but it appends the Base64 envelope and cryptversion=3 instead of
	 * fb_login. The envelope is inserted without URL encoding.
	 */
	private String createPrivateUrl(String query, String encryptedStr) {
        query = USER_ACCESS_TOKEN+query;
        String result = String.format(serviceURL, query);
        String secretParams = String.format("params=%s&cryptversion=3", encryptedStr);
        return urlWithExtraParams(result, secretParams);
	}

	/**
	 * Uses "&" if the URL already has a query and "?" otherwise. For example, "x?a=1" plus "b=2"
	 * gives "x?a=1&b=2".
	 */
	private String urlWithExtraParams(String url, String params) {
        if (url.contains("?")) {
            url += "&" + params;
        } else {
            url += "?" + params;
        }

        return url;
	}

	/**
	 * Puts the api key in the path where the token placeholder would go, so callExecute does no
	 * token substitution for these URLs.
	 */
	private String createApiKeyUrl(String query, String encryptedStr) {
        query = AppData.getServerConfig().getApiKey()+query;
        String result = String.format(serviceURL, query);
        String secretParams = String.format("params=%s&cryptversion=3", encryptedStr);
        return urlWithExtraParams(result, secretParams);
	}

    /**
     * Static, so every RestClient instance shares one lock and queued requests are sent by one
     * thread at a time.
     */
    private static final Object offlineRequestsLock = new Object();

    /**
     * Packs the request into the form the offline queue stores. encodeGetParams decides between
     * the encrypted path and the plain path when it is sent.
     */
    private String createOfflineRequestWithPost(String urlPath, JsonObject getParams, boolean encodeGetParams, JsonObject postParams) {
        RestClientRequest currentRequest = new RestClientRequest();
        currentRequest.urlPath = urlPath;
        currentRequest.getParams = getParams;
        currentRequest.encodeGetParams = encodeGetParams;
        currentRequest.postParams = postParams;
        return executeOfflineRequest(currentRequest);
    }

    private String createOfflineRequest(String urlPath, JsonObject getParams, boolean encodeGetParams) {
        return createOfflineRequestWithPost(urlPath, getParams, encodeGetParams, null);
    }

    /**
     * Converts a flat JSON object into a form-field map, or null when there is no object, which
     * makes callExecute use GET. Every value has to be a JSON primitive for getAsString.
     */
    private Map<String, Object> createParamsMapFrom(JsonObject jsonObject) {
        Map<String, Object> params = null;

        if (jsonObject != null) {
            params = new HashMap<>();

            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                params.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        return params;
    }

    /**
     * Sends one stored request. A null request gives "", which callers treat as success, so such
     * an entry is simply dropped from the queue. A null result means the call failed.
     */
    private String executeOfflineRequestHelper(RestClientRequest currentRequest) {
        String response;

        if (currentRequest == null) {
            response = "";
        } else if (currentRequest.encodeGetParams != null && currentRequest.encodeGetParams) {
            // The encrypted path sends only getParams. Any postParams are not used in this branch.
            response = callExecuteEncrypted(currentRequest.urlPath, currentRequest.getParams);
        } else {
            // Turns the stored path and params into a query string. For example,
            // "/actions/completeaction" with token=t and actionid=5 gives
            // "/actions/completeaction?token=t&actionid=5", which createPublicUrl then prefixes.
            Uri uri = Uri.parse(currentRequest.urlPath).buildUpon().build();
            Uri.Builder builder = uri.buildUpon();

            for (Map.Entry<String, JsonElement> entry : currentRequest.getParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue().getAsString());
            }

            String url = createPublicUrl(builder.build().toString());
            Map<String, Object> postParams = createParamsMapFrom(currentRequest.postParams);
            response = callExecute(url, postParams, true);
        }

        return response;
    }

    /**
     * Sends queued requests from the head in order. It stops at the first null response and
     * returns false, leaving that entry and everything after it queued. It returns true once the
     * queue is empty.
     */
    private boolean executeOfflineRequests() {
        synchronized (offlineRequestsLock) {
            CopyOnWriteArrayList<RestClientRequest> offlineRequests = AppData.getLocalSettings().getRequestQueue();

            while (offlineRequests.size() > 0) {
                RestClientRequest currentRequest = offlineRequests.get(0);
                String response = executeOfflineRequestHelper(currentRequest);

                if (response == null) {
                    return false;
                }

                // Each entry is removed and the queue is saved only after its own success, so a
                // crash mid-drain re-sends at most the request in flight.
                offlineRequests.remove(currentRequest);
                AppData.getLocalSettings().saveRequestQueue();
            }
        }

        return true;
    }

    /**
     * Keeps server order: if older requests cannot be sent, this one is appended without being
     * tried. It returns the response, or null when the request was queued.
     */
    private String executeOfflineRequest(RestClientRequest currentRequest) {
        String response = null;
        CopyOnWriteArrayList<RestClientRequest> offlineRequests = AppData.getLocalSettings().getRequestQueue();
        boolean serverOk = false;

        if (executeOfflineRequests()) {
            serverOk = true;
        }

        if (!serverOk) {
            offlineRequests.add(currentRequest);
            AppData.getLocalSettings().saveRequestQueue();
        } else {
            response = executeOfflineRequestHelper(currentRequest);

            // A failure after a successful drain also queues the request, so a later drain retries
            // it.
            if (response == null) {
                offlineRequests.add(currentRequest);
                AppData.getLocalSettings().saveRequestQueue();
            }
        }

        return response;
    }

	public String callExecute(String url) {
        // GET with retry enabled, so an invalid-token reply triggers one token refresh and one
        // repeat.
        return callExecute(url, null, true);
	}

	/**
	 * Sends a GET, or a form POST when post is non-null, and returns the body text. It returns
	 * null when no token is available or when offline mode is allowed and the second attempt
	 * fails. retry=false disables the token-refresh repeat.
	 */
	public String callExecute(String urlString, Map<String, Object> post, boolean retry) {

        if ("flavorclientapp".equals("apptestaction") && urlString.contains(USER_ACCESS_TOKEN)) {
            Logger.e(TAG, "test action can't make server calls");
            return "";
        } else {
            String url = urlString;

            if (url.contains(USER_ACCESS_TOKEN)) {
                String accessToken = ServerData.getUserAccessToken();

                // Without a token the request is not attempted at all. executeOfflineRequests
                // treats this null like any other failure.
                if (accessToken == null) {
                    Logger.e(TAG, "callExecute:" + url + ", unable to get access token");
                    return null;
                }

                url = url.replace(USER_ACCESS_TOKEN, accessToken);
            }

            Logger.i(TAG, "callExecute:" + urlString);

            // Applied to both the connect and the read timeout of GET requests. POST connections
            // in doUploadPost keep their defaults.
            int timeoutInMillis = 35000;
            int retries = 0;

            // keeps retrying until a response is received or offline mode allows giving up
            while (true) {

                try {
                    boolean printErrors = false;

                    if (retries != 0) {
                        printErrors = true;
                    }

                    String responseText = "";
                    HttpURLConnection connection = null;

                    if (post == null) {
                        int redirect = 0;

                        // normal http call - keep track of redirects
                        while (redirect < MAX_REDIRECTS) {
                            URL requestUrl = new URL(url);
                            // This static setting affects every HttpURLConnection in the process.
                            // Redirects that HttpURLConnection does not follow itself, such as
                            // ones between protocols, reach the switch below.
                            HttpURLConnection.setFollowRedirects(true);
                            connection = (HttpURLConnection) requestUrl.openConnection();
                            connection.setReadTimeout(timeoutInMillis);
                            connection.setConnectTimeout(timeoutInMillis);
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.connect();

                            int status = connection.getResponseCode();

                            switch (status) {
                                case HttpURLConnection.HTTP_MOVED_PERM:
                                case HttpURLConnection.HTTP_MOVED_TEMP:
                                    String location = connection.getHeaderField("Location");
                                    URL baseUrl = new URL(url);
                                    location = new URL(baseUrl, location).toExternalForm();
                                    url = location;
                                    redirect++;
                                    break;

                                default:
                                    responseText = convertStreamToString(connection, printErrors);
                                    // Forces the redirect loop to end after any non-redirect
                                    // status.
                                    redirect = MAX_REDIRECTS;
                                    break;
                            }
                        }
                    } else {
                        // we are posting data (a map/hashmap)
                        responseText = doUploadPost(url, post, printErrors);
                    }

                    // An empty body, including the one left after three redirects in a row, is
                    // returned as "" and not treated as an error.
                    if (responseText.length() > 0) {
                        Logger.d(TAG, "data received:(%d bytes) %s", responseText.length(), responseText.substring(0, Math.min(500, responseText.length())));

                        // long responses are returned without checking for errors
                        if (responseText.length() >= 500) {
                            return responseText;
                        }

                        boolean invalidToken = false;

                        try {
                            JSONObject json = new JSONObject(responseText);

                            // The token error is only checked when retry is true, so the repeat
                            // call made below, which passes false, cannot loop.
                            if (retry && json.has("error") && json.get("error").equals("not a valid access token")) {
                                invalidToken = true;
                            }

                            // license errors are only checked when the token is valid
                            if (invalidToken == false) {
                                String licenseError = null;

                                // A license_error field always counts. A plain error field counts
                                // only on the license-check URL used by checkLicense.
                                if (json.has("license_error")) {
                                    licenseError = json.getString("license_error");
                                } else if (json.has("error") && url.contains("verifyclient?api_key=")) {
                                    licenseError = json.getString("error");
                                }

                                if (licenseError != null) {
                                    // Blocks until the user dismisses the error, then repeats the
                                    // same request. continue skips the retry counter, so this
                                    // repeats for as long as the server keeps reporting the error.
                                    ErrorsHandler.showFatalErrorAndWait(licenseError);
                                    // repeat the request once the error has been dismissed
                                    continue;
                                }
                            }
                        } catch (JSONException e) {
                            // response is not JSON
                        }

                        // Gets a new token and repeats once from the original URL, which still
                        // holds the placeholder, so the new token is substituted in.
                        if (invalidToken) {
                            ServerData.requestNewUserAccessToken();
                            String res = callExecute(urlString, post, false);

                            return res;
                        } else {
                            return responseText;
                        }
                    } else {
                        Logger.d(TAG, "data received: no data");
                        return responseText;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("aetrace", e.getLocalizedMessage());
                }

                // The first failure retries at once. From the second failure on, offline mode
                // gives up with null. Otherwise the method waits with a growing delay and keeps
                // trying without limit.
                if (retries > 0) {
                    if (AppData.allowOfflineMode()) {
                        return null;
                    } else {
                        handleDelay();
                    }
                }

                timeoutInMillis = 35000;
                retries++;
            }
        }
	}
	
	 /**
	  * Form-encodes the map once as UTF-8 and posts it, writing the same body again to each
	  * redirect target. It reads the body of the last connection.
	  */
	 private String doUploadPost(String url, Map<String,Object> params, boolean printErrors) 
			   throws Exception {

		 	StringBuilder postData = new StringBuilder();

	        for (Map.Entry<String,Object> param : params.entrySet()) {
	            if (postData.length() != 0) postData.append('&');
	            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
	            postData.append('=');
	            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
	        }
	        byte[] postDataBytes = postData.toString().getBytes("UTF-8");
	        
			HttpURLConnection conn = null;
			int redirect = 0;

			// post the data again to the redirect target - keep track of redirects
			while (redirect < MAX_REDIRECTS) {

				URL requestUrl = new URL(url);
				conn = (HttpURLConnection) requestUrl.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setDoOutput(true);
				// Writing to the output stream opens the connection, so the request is sent before
				// getResponseCode reads the status.
				conn.getOutputStream().write(postDataBytes);
				
				int status = conn.getResponseCode();

				switch (status) {
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					String location = conn.getHeaderField("Location");
					URL baseUrl = new URL(url);
					location = new URL(baseUrl, location).toExternalForm();
					url = location;
					redirect++;
					break; 

				default:
					redirect = MAX_REDIRECTS;
					break;
				}
			}

			// After three redirects in a row, the body read here comes from the third redirect
			// response itself.
			String res = convertStreamToString(conn,printErrors);
			return res;
		}


	 /**
	  * Steps the delay 0→1000→2000→5000 ms and stays at 5000. The checks run from the largest
	  * value down, so each call moves only one step. Checking 0 first would jump from 0 to 5000 in
	  * a single call.
	  */
	 private void handleDelay() {
			if (delay == 2000) {
				this.delay = 5000; 
			}
			
			if (delay == 1000) {
				this.delay = 2000;
			}
			
			if (delay == 0) {
				this.delay = 1000;
			}
		
			try {
				Logger.i("aetrace.restclient", "handle delay:" + this.delay);
				Thread.sleep(this.delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Base64-encodes the platform-default bytes of the text and strips line breaks, so the result
	 * fits in a single URL parameter. The fallback string is returned only if encoding throws.
	 */
	private static String encryptString(String string) {
		String result = "error encrypting data";
		
		try {
            byte[] data = string.getBytes();
            result = Base64.encodeToString(data, Base64.DEFAULT).replace("\n","");
		} catch (Throwable e) {
		}

		return result;

	}
	
    private static String convertStreamToString(HttpURLConnection c, boolean print) throws IOException {
    	// For HTTP statuses of 400 and above, getInputStream throws IOException, which callExecute
    	// counts as a failed attempt.
    	InputStream is = c.getInputStream();
    	String res = convertStreamToString(is);
    	return res;
    }
    
    /**
     * Reads the whole stream in 4 KB chunks using the platform default charset, and closes both
     * the stream and the reader even on error.
     */
    private static String convertStreamToString(InputStream in) throws IOException {
    	BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        StringBuffer result = new StringBuffer();
	        
	    try {
	        char[] buffer = new char[4096];
	        int read = 0;
	        result = new StringBuffer();
	        while ((read = rd.read(buffer)) > 0) {
	        	result.append(buffer, 0, read);
	        	Logger.d("aetrace", "bytes read: %d", result.length());
	        }
	    } finally {
	    	try {
				in.close();
				rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
        String textValue = result.toString();
        return textValue;
    }

    public static boolean responseIsOk(String response) {
        // A plain text match, so it only recognises "msg":"ok" written with no spaces around the
        // colon.
        return response != null && response.trim().contains("\"msg\":\"ok\"");
    }

	/**
	 * Asynchronous: Volley delivers the result later through responseHandler. If the response has
	 * no "data" array, or "data" is not an array, neither callback is called.
	 */
	public void getSuggestions(final EditTextHelper.SuggestionsFlags suggestionsFlags, final ResponseHandler responseHandler) {

		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(CustomApplication.getAppContext());
		}

		String url = getSuggestionsUrl(suggestionsFlags);
		// Cancels any pending suggestion request first, so only the newest input can deliver a
		// result.
		mRequestQueue.cancelAll(VOLLEY_TAG);

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.has("data")) {
							JSONArray arr;

							try {
								arr = response.getJSONArray("data");
							} catch (JSONException e) {
								Logger.e("aetrace", e.getLocalizedMessage(), e);
								return;
							}

							responseHandler.onSuccess(arr);
						}
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.e("aetrace", error.getLocalizedMessage(), error);
						responseHandler.onFailure();
					}
				}
		);
		jsonObjectRequest.setTag(VOLLEY_TAG);
		mRequestQueue.add(jsonObjectRequest);
	}

    /**
     * Calls the license check with retry=false. An error field in its reply is treated as a
     * license error by callExecute, which shows it and repeats the request. The response itself is
     * discarded.
     */
    public void checkLicense() {
        String s = "https://dashboard.vendor.example/api/verifyclient?api_key=" + AppData.getServerConfig().getApiKey() + "&type=android&app_id=com.example.clientapp";
        new RestClient().callExecute(s, null, false);
    }

    public void getEphemeralKey(final AppEphemeralKeyProvider.EphemeralKeyFlags flags, final ResponseHandler responseHandler) {
        // A new Volley queue is created for each call, unlike the shared queue used by
        // getSuggestions.
        RequestQueue requestQueue = Volley.newRequestQueue(CustomApplication.getAppContext());
        String query = "/integrations/stripeephemeral?actionid=" + flags.actionId;

        if (!TextUtils.isEmpty(flags.apiVersion)) {
            query = query + "&api_version=" + flags.apiVersion;
        }

        String  s = USER_ACCESS_TOKEN.concat(query);
        String  url = String.format(serviceURL, s);
        // The token is substituted here because this request bypasses callExecute. Volley receives
        // a null URL if no token is available.
        url = replaceUserAccessToken(url);
        Logger.i("aetrace", "AVIEW url: "+ query);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a "stripe_object" in the reply counts as success. Anything else, or
                        // a failure to read it, ends in onFailure.
                        if (response.has("stripe_object")) {
                            try {
                                JSONObject obj = response.getJSONObject("stripe_object");
                                responseHandler.onSuccess(obj);
                                return;
                            } catch (JSONException e) {
                                Logger.e("aetrace", e.getLocalizedMessage(), e);
                            }
                        }

                        Logger.e("ae.stripe: unknown response:%@", response.toString());
                        responseHandler.onFailure();
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("aetrace", error.getLocalizedMessage(), error);
                responseHandler.onFailure();
            }
        }
        );
        requestQueue.add(jsonObjectRequest);
	}

	/**
	 * Builds the request-data URL with the token already substituted. Of the input values, only
	 * fullInput is URL-encoded and the others are appended as stored.
	 */
	public String getSuggestionsUrl(EditTextHelper.SuggestionsFlags suggestionsFlags) {
        String query = "/data/requestdata?actionid=" + suggestionsFlags.actionId;
        String encodedFullInput = null;

        try {
            encodedFullInput = URLEncoder.encode(suggestionsFlags.fullInput, "utf-8");
        } catch (UnsupportedEncodingException e) {}

        if (!TextUtils.isEmpty(encodedFullInput)) {
            query = query + "&full_input=" + encodedFullInput;
        }

		if (!TextUtils.isEmpty(suggestionsFlags.userInput)) {
            query = query + "&user_input=" + suggestionsFlags.userInput;
        }

		if (!TextUtils.isEmpty(suggestionsFlags.suggestionUpdateMethod)) {
            query = query + "&method=" + suggestionsFlags.suggestionUpdateMethod;
        }

		if (!TextUtils.isEmpty(suggestionsFlags.componentId)) {
            query = query + "&component_id=" + suggestionsFlags.componentId;
        }

        String url = createPublicUrl(query);
        url = replaceUserAccessToken(url);
        Logger.i("aetrace", "AVIEW url: "+ query);

		return url;
	}

    /**
     * Same substitution as in callExecute, for URLs sent through Volley. It returns null when no
     * token is available and the URL unchanged when it has no placeholder.
     */
    private String replaceUserAccessToken(String url) {
        if (url.contains(USER_ACCESS_TOKEN)) {
            String accessToken = ServerData.getUserAccessToken();

            if (accessToken == null) {
                Logger.e(TAG, "callExecute:" + url + ", unable to get access token");
                return null;
            }

            url = url.replace(USER_ACCESS_TOKEN, accessToken);
        }

        return url;
    }
}
