/*
 * Keeps the app's state across runs and hands it out through getters and setters. Scalars go to
 * SharedPreferences with apply, which changes the in-memory values at once and writes to disk
 * later. The branch list, activated branch, assets, request queue and the two id maps are loaded
 * lazily on first access and then cached in fields. Locking is split: mBranchesLock guards the
 * branch list reference, mFileLock guards the branches file, mQueueLock guards the request queue,
 * and the object's own monitor guards assets, the activated branch and both maps. Asynchronous
 * branch saves run on one daemon thread.
 */
package com.eldarix.ae.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's persistent store. Scalars and small JSON texts live in the SharedPreferences file
 * "ae_local_settings"; the branches (with their loaded actions) live in the file "branches.json"
 * in the app's files folder, written through JsonParseHelper.getGson() so actions read back
 * through their deserializers. Lists and maps handed out are the live instances.
 */
public class LocalSettings {

    private static final String PREFS_NAME = "ae_local_settings";
    /**
     * Resolved inside getFilesDir by getBranchesFile; each save writes this name plus ".tmp" first
     * and then renames it.
     */
    private static final String BRANCHES_FILE = "branches.json";

    /**
     * Preference keys. Renaming one leaves any value stored under the old key unread, so an
     * existing install would fall back to the getter's default.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_JSON_SETTINGS = "json_settings";
    private static final String KEY_JSON_COLORS = "json_colors";
    private static final String KEY_JSON_POINT_CONFIG = "json_point_config";
    private static final String KEY_JSON_STRINGS = "json_strings";
    private static final String KEY_ASSETS = "assets";
    private static final String KEY_ACTIVATED_BRANCH_ID = "activated_branch_id";
    private static final String KEY_ACTIVATED_ACTION_ID = "activated_action_id";
    private static final String KEY_PRIMARY_POINTS = "primary_points";
    private static final String KEY_SECONDARY_POINTS = "secondary_points";
    private static final String KEY_TERTIARY_POINTS = "tertiary_points";
    private static final String KEY_HIDE_POINTS = "hide_points";
    private static final String KEY_HIDE_SOUND = "hide_sound";
    private static final String KEY_SHOW_BRANCHES = "show_branches";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_MUST_LOGIN = "must_login";
    private static final String KEY_BUTTON_RADIUS = "button_radius";
    private static final String KEY_BACKGROUND_IMG_PORTRAIT = "background_image_portrait";
    private static final String KEY_LOGIN_BACKGROUND = "login_background";
    private static final String KEY_LOGIN_TOP_IMAGE = "login_topimage";
    private static final String KEY_REQUEST_QUEUE = "request_queue";
    private static final String KEY_BRANCH_POSITIONS = "branch_positions";
    private static final String KEY_LAST_SWIPE_IDS = "last_swipe_ids";

    /**
     * Returned by getButtonRadius while no radius has been stored.
     */
    private static final int DEFAULT_BUTTON_RADIUS = 5;

    /**
     * Set when the main menu should list the branches again when it is shown; not persisted.
     */
    public volatile boolean shouldListBranchesOnMainMenu = false;

    /**
     * The application context when there is one, so this object does not keep a reference to the
     * Activity or other context passed in.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Guards the lazy creation and the replacement of mBranches.
     */
    private final Object mBranchesLock = new Object();
    /**
     * Serialises every read of the branches file and every write of it and its temporary file.
     */
    private final Object mFileLock = new Object();
    /**
     * Guards the lazy load of the request queue and the snapshot taken when it is saved.
     */
    private final Object mQueueLock = new Object();

    /**
     * null until getBranches loads it. It is volatile so the unsynchronised first read in
     * getBranches sees a fully built list.
     */
    private volatile ArrayList<BranchItem> mBranches;
    private volatile BranchItem mActivatedBranch;
    /**
     * Tells "looked up and found none" apart from "not looked up yet", so a null activated branch
     * is not searched for again on every call.
     */
    private volatile boolean mActivatedBranchResolved = false;
    private volatile AssetsItem mAssets;
    /**
     * Same role for mAssets: set even when the stored text could not be parsed.
     */
    private volatile boolean mAssetsLoaded = false;
    private volatile CopyOnWriteArrayList<RestClientRequest> mRequestQueue;
    /**
     * Both maps are guarded by the synchronized methods and stay null until first use, when
     * readMap fills them from the preferences.
     */
    private HashMap<String, String> mBranchPositions;
    private HashMap<String, String> mLastSwipeIds;

    /**
     * A single thread, so saves never overlap. Each one writes the list as it is when the task
     * runs, not when it was queued.
     */
    private final ExecutorService mSaveExecutor;

    public LocalSettings(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Marked daemon so a pending save does not keep the JVM from shutting down.
        mSaveExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ae-save-branches");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    // ---- small helpers --------------------------------------------------------------------

    private void putString(String key, String value) {
        // A null value removes the key, so the matching getter falls back to its default (null, or
        // "" for the image getters).
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            // apply updates the in-memory preferences at once, so a getter called right after
            // already sees the new value.
            mPrefs.edit().putString(key, value).apply();
        }
    }

    private void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key, empty text, invalid JSON or a null parse result all give an empty map, so
     * callers can put into it without a null check. The bad stored text is replaced on the next
     * set.
     */
    private HashMap<String, String> readMap(String key) {
        HashMap<String, String> map = null;
        String json = mPrefs.getString(key, null);

        if (!TextUtils.isEmpty(json)) {
            try {
                // The TypeToken keeps the generic type that erasure would lose, so Gson builds a
                // map of strings.
                Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                map = JsonParseHelper.getGson().fromJson(json, type);
            } catch (Exception ex) {
                Logger.e("aetrace", "could not read " + key + ": " + ex.getMessage());
            }
        }

        return (map != null) ? map : new HashMap<String, String>();
    }

    // ---- user -----------------------------------------------------------------------------

    /**
     * null until a user has been created.
     */
    public String getUserId() {
        return mPrefs.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    /**
     * Back to the defaults of a new user: sound on, no forced login, no remembered swipe or branch
     * positions. The user id and the server's settings stay.
     */
    public void setCreateUserDefaultSettings() {
        setIsSoundEnabled(true);
        setMustLogin(false);

        // Uses the same lock as the synchronized map accessors, so they never see one map reset
        // and the other not.
        synchronized (this) {
            mBranchPositions = new HashMap<String, String>();
            mLastSwipeIds = new HashMap<String, String>();
        }
        // Removes the stored JSON too, otherwise loadBranchPositions or a lazy readMap would bring
        // the old entries back.
        mPrefs.edit().remove(KEY_BRANCH_POSITIONS).remove(KEY_LAST_SWIPE_IDS).apply();
    }

    // ---- JSON texts from the server -------------------------------------------------------

    /**
     * The application settings as JSON; null until the first login.
     */
    public String getJsonSettings() {
        return mPrefs.getString(KEY_JSON_SETTINGS, null);
    }

    public void setJsonSettings(String json) {
        putString(KEY_JSON_SETTINGS, json);
    }

    public String getJsonColors() {
        return mPrefs.getString(KEY_JSON_COLORS, null);
    }

    public void setJsonColors(String json) {
        putString(KEY_JSON_COLORS, json);
    }

    public String getJsonPointConfig() {
        return mPrefs.getString(KEY_JSON_POINT_CONFIG, null);
    }

    public void setJsonPointConfig(String json) {
        putString(KEY_JSON_POINT_CONFIG, json);
    }

    /**
     * The current language's string table as JSON; null when none was stored.
     */
    public String getJsonStrings() {
        return mPrefs.getString(KEY_JSON_STRINGS, null);
    }

    public void setJsonStrings(String json) {
        putString(KEY_JSON_STRINGS, json);
    }

    /**
     * The asset list; null until one was stored.
     */
    public AssetsItem getAssets() {
        // Double-checked. The flag is set even when parsing fails, so a bad stored text is parsed
        // at most once per run and the method keeps returning null.
        if (!mAssetsLoaded) {
            synchronized (this) {
                if (!mAssetsLoaded) {
                    String json = mPrefs.getString(KEY_ASSETS, null);
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            mAssets = JsonParseHelper.getGson().fromJson(json, AssetsItem.class);
                        } catch (Exception ex) {
                            Logger.e("aetrace", "could not read the stored assets: " + ex.getMessage());
                        }
                    }
                    mAssetsLoaded = true;
                }
            }
        }
        return mAssets;
    }

    public void setAssets(AssetsItem assets) {
        synchronized (this) {
            mAssets = assets;
            mAssetsLoaded = true;
        }
        // A null asset list removes the key rather than storing the JSON text "null".
        putString(KEY_ASSETS, (assets == null) ? null : JsonParseHelper.getGson().toJson(assets));
    }

    // ---- branches -------------------------------------------------------------------------

    private File getBranchesFile() {
        return new File(mContext.getFilesDir(), BRANCHES_FILE);
    }

    /**
     * The live branch list, read from the branches file on first use; empty, never null.
     */
    public ArrayList<BranchItem> getBranches() {
        // Reads the volatile field once into a local, so the fast path returns one consistent
        // reference even while setBranches replaces it.
        ArrayList<BranchItem> branches = mBranches;

        if (branches == null) {
            synchronized (mBranchesLock) {
                if (mBranches == null) {
                    // The file is read while mBranchesLock is held; loadBranchesFromFile takes
                    // mFileLock inside it.
                    mBranches = loadBranchesFromFile();
                }
                branches = mBranches;
            }
        }

        return branches;
    }

    /**
     * Replaces the list in memory only; saveBranchesToFile or saveBranchesToFileAsync stores it.
     */
    public void setBranches(ArrayList<BranchItem> branches) {
        synchronized (mBranchesLock) {
            // null becomes an empty list. This keeps the never-null promise of getBranches, and
            // because mBranches never returns to null, the file is never lazily read again.
            mBranches = (branches != null) ? branches : new ArrayList<BranchItem>();
        }
    }

    private ArrayList<BranchItem> loadBranchesFromFile() {
        ArrayList<BranchItem> branches = null;

        // Shares its lock with saveBranchesToFile, so a read never overlaps a write or a rename.
        synchronized (mFileLock) {
            File file = getBranchesFile();

            if (file.exists()) {
                Reader reader = null;
                try {
                    // UTF-8 on both sides, matching the writer in saveBranchesToFile.
                    reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                    Type type = new TypeToken<ArrayList<BranchItem>>() {}.getType();
                    // Gson returns null for an empty file; that case is turned into an empty list
                    // below.
                    branches = JsonParseHelper.getGson().fromJson(reader, type);
                    Logger.i("aetrace", "branches loaded from file: " + ((branches == null) ? 0 : branches.size()));
                } catch (Exception ex) {
                    Logger.e("aetrace", "could not read the branches file: " + ex.getMessage());
                } finally {
                    closeQuietly(reader);
                }
            }
        }

        if (branches == null) {
            branches = new ArrayList<BranchItem>();
        }

        // Entries that failed to parse come back as null.
        branches.removeAll(Collections.singleton((BranchItem) null));

        return branches;
    }

    /**
     * Writes the branches now, to a temporary file first so a half-written file never replaces
     * the last good one.
     */
    public void saveBranchesToFile() {
        // Loaded before the file lock is taken: a first getBranches reads the file under it.
        getBranches();

        synchronized (mFileLock) {
            // Gson serialises this copy and not the live list, so changes made to the live list
            // after this point do not affect the text being written.
            ArrayList<BranchItem> snapshot = new ArrayList<BranchItem>(getBranches());
            File file = getBranchesFile();
            // The temporary file sits in the same folder as the target, so renameTo never has to
            // move it across file systems.
            File tmp = new File(file.getPath() + ".tmp");
            Writer writer = null;
            boolean written = false;

            try {
                writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
                JsonParseHelper.getGson().toJson(snapshot, writer);
                writer.flush();
                written = true;
            } catch (Exception ex) {
                Logger.e("aetrace", "could not write the branches file: " + ex.getMessage());
            } finally {
                closeQuietly(writer);
            }

            if (written) {
                // If the rename fails, the previous branches file stays and the .tmp file is left
                // for the next save to overwrite.
                if (tmp.renameTo(file)) {
                    Logger.i("aetrace", "branches saved to file: " + snapshot.size());
                } else {
                    Logger.e("aetrace", "could not replace the branches file");
                }
            } else {
                // A failed write removes the partial temporary file and leaves the existing
                // branches file untouched.
                tmp.delete();
            }
        }
    }

    /**
     * The same write on a background thread; writes run one after another in call order.
     */
    public void saveBranchesToFileAsync() {
        // Returns at once. The single-thread executor runs the submitted saves in submission
        // order.
        mSaveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveBranchesToFile();
            }
        });
    }

    /**
     * Close errors are only logged, so they never hide whether the read or write itself worked.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                Logger.w("aetrace", "close failed: " + ex.getMessage());
            }
        }
    }

    /**
     * The branch in use, or null. After a restart it is found again by its stored id.
     */
    public BranchItem getActivatedBranch() {
        // Not fully double-checked, so two threads may both search. The synchronized block keeps
        // the first result, and because setActivatedBranch also sets the flag, a branch set in the
        // meantime is not overwritten.
        if (!mActivatedBranchResolved) {
            String branchId = mPrefs.getString(KEY_ACTIVATED_BRANCH_ID, null);
            BranchItem found = null;

            if (!TextUtils.isEmpty(branchId)) {
                for (BranchItem branch : getBranches()) {
                    // Example: the stored id is "b7" and no loaded branch has it. The result is
                    // null and the flag is set, so a "b7" added later is not found until
                    // setActivatedBranch is called. A branch whose getId() returns null throws
                    // here.
                    if (branch.getId().equals(branchId)) {
                        found = branch;
                        break;
                    }
                }
            }

            synchronized (this) {
                if (!mActivatedBranchResolved) {
                    mActivatedBranch = found;
                    mActivatedBranchResolved = true;
                }
            }
        }

        return mActivatedBranch;
    }

    public void setActivatedBranch(BranchItem branch) {
        synchronized (this) {
            mActivatedBranch = branch;
            mActivatedBranchResolved = true;
        }
        // The id is stored rather than the branch, so after a restart the branch is matched again
        // against the branch list as read from the file.
        putString(KEY_ACTIVATED_BRANCH_ID, (branch == null) ? null : branch.getId());
    }

    /**
     * The action in use within the activated branch, or null.
     */
    public String getActivatedActionId() {
        return mPrefs.getString(KEY_ACTIVATED_ACTION_ID, null);
    }

    public void setActivatedActionId(String actionId) {
        putString(KEY_ACTIVATED_ACTION_ID, actionId);
    }

    /**
     * The branch's remembered page, "0" when none is stored.
     */
    public synchronized String getBranchPosition(String branchId) {
        // Read lazily on first use; loadBranchPositions forces a fresh read.
        if (mBranchPositions == null) {
            mBranchPositions = readMap(KEY_BRANCH_POSITIONS);
        }

        String position = mBranchPositions.get(branchId);
        // Example: a branch with no stored page gives "0"; positions are kept as strings exactly
        // as they were set.
        return (position != null) ? position : "0";
    }

    /**
     * Stored at once.
     */
    public synchronized void setBranchPosition(String branchId, String position) {
        if (mBranchPositions == null) {
            mBranchPositions = readMap(KEY_BRANCH_POSITIONS);
        }

        mBranchPositions.put(branchId, position);
        // The whole map is serialised on each set, for example {"b1":"2","b2":"0"}, so every
        // stored position is rewritten each time.
        putString(KEY_BRANCH_POSITIONS, JsonParseHelper.getGson().toJson(mBranchPositions));
    }

    public synchronized void loadBranchPositions() {
        // Each set stores at once, so reloading only replaces the cache with what is already
        // stored.
        mBranchPositions = readMap(KEY_BRANCH_POSITIONS);
    }

    /**
     * Id of the swipe page last shown in a container, or null.
     */
    public synchronized String getLastSavedSwipeId(String containerId) {
        if (mLastSwipeIds == null) {
            mLastSwipeIds = readMap(KEY_LAST_SWIPE_IDS);
        }

        // null when the container never stored a swipe id.
        return mLastSwipeIds.get(containerId);
    }

    /**
     * Stored at once.
     */
    public synchronized void setLastSavedSwipeId(String containerId, String swipeId) {
        if (mLastSwipeIds == null) {
            mLastSwipeIds = readMap(KEY_LAST_SWIPE_IDS);
        }

        mLastSwipeIds.put(containerId, swipeId);
        // As with branch positions, the whole map is rewritten on each set.
        putString(KEY_LAST_SWIPE_IDS, JsonParseHelper.getGson().toJson(mLastSwipeIds));
    }

    // ---- offline request queue ------------------------------------------------------------

    /**
     * The live queue of requests still to be sent; never null. Callers change it and then call
     * saveRequestQueue.
     */
    public CopyOnWriteArrayList<RestClientRequest> getRequestQueue() {
        // Reads the volatile field once; later calls skip the lock and return the same live queue.
        CopyOnWriteArrayList<RestClientRequest> queue = mRequestQueue;

        if (queue == null) {
            synchronized (mQueueLock) {
                if (mRequestQueue == null) {
                    ArrayList<RestClientRequest> stored = null;
                    String json = mPrefs.getString(KEY_REQUEST_QUEUE, null);

                    if (!TextUtils.isEmpty(json)) {
                        try {
                            Type type = new TypeToken<ArrayList<RestClientRequest>>() {}.getType();
                            stored = JsonParseHelper.getGson().fromJson(json, type);
                        } catch (Exception ex) {
                            Logger.e("aetrace", "could not read the request queue: " + ex.getMessage());
                        }
                    }

                    // Built after parsing, so a failed parse still yields an empty queue. Null
                    // entries left by unparsable items are skipped.
                    mRequestQueue = new CopyOnWriteArrayList<RestClientRequest>();
                    if (stored != null) {
                        for (RestClientRequest request : stored) {
                            if (request != null) {
                                mRequestQueue.add(request);
                            }
                        }
                    }
                }
                queue = mRequestQueue;
            }
        }

        return queue;
    }

    public void saveRequestQueue() {
        synchronized (mQueueLock) {
            // The snapshot is taken under mQueueLock, so two concurrent saves serialise the queue
            // one after the other. Copying a CopyOnWriteArrayList captures a single point-in-time
            // view.
            ArrayList<RestClientRequest> snapshot = new ArrayList<RestClientRequest>(getRequestQueue());
            putString(KEY_REQUEST_QUEUE, JsonParseHelper.getGson().toJson(snapshot));
        }
    }

    // ---- points ---------------------------------------------------------------------------

    public int getPrimaryPoints() {
        // 0 until a value is stored; the secondary and tertiary counts behave the same way.
        return mPrefs.getInt(KEY_PRIMARY_POINTS, 0);
    }

    public void setPrimaryPoints(int points) {
        putInt(KEY_PRIMARY_POINTS, points);
    }

    public int getSecondaryPoints() {
        return mPrefs.getInt(KEY_SECONDARY_POINTS, 0);
    }

    public void setSecondaryPoints(int points) {
        putInt(KEY_SECONDARY_POINTS, points);
    }

    public int getTertiaryPoints() {
        return mPrefs.getInt(KEY_TERTIARY_POINTS, 0);
    }

    public void setTertiaryPoints(int points) {
        putInt(KEY_TERTIARY_POINTS, points);
    }

    // ---- flags and looks from gameconfig --------------------------------------------------

    public boolean getIsHidePoints() {
        return mPrefs.getBoolean(KEY_HIDE_POINTS, false);
    }

    public void setIsHidePoints(boolean value) {
        putBoolean(KEY_HIDE_POINTS, value);
    }

    public boolean getIsHideSound() {
        return mPrefs.getBoolean(KEY_HIDE_SOUND, false);
    }

    public void setIsHideSound(boolean value) {
        putBoolean(KEY_HIDE_SOUND, value);
    }

    public boolean getIsShowBranches() {
        return mPrefs.getBoolean(KEY_SHOW_BRANCHES, false);
    }

    public void setIsShowBranches(boolean value) {
        putBoolean(KEY_SHOW_BRANCHES, value);
    }

    public boolean getIsDebugMode() {
        return mPrefs.getBoolean(KEY_DEBUG_MODE, false);
    }

    /**
     * Stored, and the log level follows at once.
     */
    public void setIsDebugMode(boolean value) {
        putBoolean(KEY_DEBUG_MODE, value);
        // apply has already updated memory, so updateLogLevel reads the new value.
        updateLogLevel();
    }

    /**
     * Everything is logged in debug mode; otherwise only warnings and errors.
     */
    public void updateLogLevel() {
        // Called from setIsDebugMode, and callable on its own to apply the stored flag.
        Logger.setLogLevel(getIsDebugMode() ? Logger.LogLevel.LOG_VERBOSE : Logger.LogLevel.LOG_DISABLE_INFO_IN_RELEASE);
    }

    /**
     * The user's sound switch; on until turned off.
     */
    public boolean getIsSoundEnabled() {
        // Defaults to true, so a user who never touched the switch hears sound.
        return mPrefs.getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setIsSoundEnabled(boolean value) {
        putBoolean(KEY_SOUND_ENABLED, value);
    }

    public boolean getMustLogin() {
        return mPrefs.getBoolean(KEY_MUST_LOGIN, false);
    }

    public void setMustLogin(boolean value) {
        putBoolean(KEY_MUST_LOGIN, value);
    }

    public int getButtonRadius() {
        // Falls back to DEFAULT_BUTTON_RADIUS, 5, when nothing is stored.
        return mPrefs.getInt(KEY_BUTTON_RADIUS, DEFAULT_BUTTON_RADIUS);
    }

    public void setButtonRadius(int radius) {
        putInt(KEY_BUTTON_RADIUS, radius);
    }

    /**
     * The image getters below give "" when none is set.
     */
    public String getBackgroundImgPortrait() {
        // Storing null removes the key, after which this getter returns "" again.
        return mPrefs.getString(KEY_BACKGROUND_IMG_PORTRAIT, "");
    }

    public void setBackgroundImgPortrait(String image) {
        putString(KEY_BACKGROUND_IMG_PORTRAIT, image);
    }

    public String getLoginBackground() {
        return mPrefs.getString(KEY_LOGIN_BACKGROUND, "");
    }

    public void setLoginBackground(String image) {
        putString(KEY_LOGIN_BACKGROUND, image);
    }

    public String getLoginTopImage() {
        return mPrefs.getString(KEY_LOGIN_TOP_IMAGE, "");
    }

    public void setLoginTopImage(String image) {
        putString(KEY_LOGIN_TOP_IMAGE, image);
    }
}
