/*
 * Fetches the files listed in an asset list into the app's storage directory. Priority-1 assets
 * are handled at once on the calling thread, with priority-1 zips first and unpacked in place. All
 * other assets are handed to a single background worker that takes them by ascending priority.
 * Priorities 8 and 9 are downloaded only when an image item in a loaded action layout names them;
 * unreferenced priority-9 files are deleted during the first background run only. The two queues
 * are guarded by locking mBackgroundDownloadAssets. Each download tries the CDN host first and
 * falls back to the origin, and every file name is checked so the resolved path stays inside the
 * storage directory.
 */
package com.eldarix.ae.helpers;

import android.graphics.Point;
import android.text.TextUtils;

import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.ActionResponse;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleLayoutConfig;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.AssetInfo;
import com.eldarix.ae.models.AssetsItem;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.ViewItemsVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AssetsManager {

    private static final String TAG = "aetrace.assets";
    /**
     * Assets with priority below 8 waiting for the background worker; this list also serves as the
     * lock for both queues and the name set.
     */
    private static final ArrayList<AssetInfo> mBackgroundDownloadAssets = new ArrayList<>();
    /**
     * Priority 8 and 9 assets, downloaded only when referenced by loaded layouts.
     */
    private static final ArrayList<AssetInfo> mLowPriorityAssets = new ArrayList<>();
    /**
     * Image content names found in the loaded actions' layouts; rebuilt lazily by getNextAsset
     * when the stale flag is set.
     */
    private static final HashSet<String> assetNamesInJson = new HashSet<>();

    private static boolean assetNamesInJsonNeedsUpdate = true;
    /**
     * Cleared when the first background run ends, so unreferenced files are deleted only during
     * that run.
     */
    private static boolean deleteUnusedAssets = true;
    /**
     * Set under claimBackgroundDownload and cleared by the worker thread; volatile so the worker's
     * reset is seen by later claims.
     */
    private static volatile boolean isDownloadingInBackground = false;
    private static final int DO_NOT_DOWNLOAD_PRIORITY = 8;
    private static final int DO_NOT_DOWNLOAD_DELETE_PRIORITY = 9;

    /**
     * Marks the referenced-name set stale and starts a worker if none is running, so newly loaded
     * layouts can pull in their low-priority assets.
     */
    public static void setAssetNamesInJsonNeedsUpdate() {
        assetNamesInJsonNeedsUpdate = true;
        handleBackgroundAssets();
    }

    /**
     * Recursive walk: image items add their content name, and the four child lists are visited in
     * turn, so nested rows, columns and swipe pages are covered.
     */
    private static void updateAssetsFromViewItem(ArticleViewItem viewItem, HashSet<String> assets) {
        if (viewItem != null) {
            if (viewItem.getType() == ArticleViewItem.Type.image &&
                    !TextUtils.isEmpty(viewItem.getContent())){
                assets.add(viewItem.getContent());
            }

            updateAssetsFromArrayOfItems(viewItem.getItems(), assets);
            updateAssetsFromArrayOfItems(viewItem.getSwipeContent(), assets);
            updateAssetsFromArrayOfItems(viewItem.getColumnContent(), assets);
            updateAssetsFromArrayOfItems(viewItem.getRowContent(), assets);
        }
    }

    private static void updateAssetsFromArrayOfItems(ArrayList<ArticleViewItem> items, HashSet<String> assets) {
        if (items != null) {
            for (ArticleViewItem viewItem: items) {
                updateAssetsFromViewItem(viewItem, assets);
            }
        }
    }

    private static void updateAssetsFromLayoutConfig(ArticleLayoutConfig config, HashSet<String> assets) {
        if (config != null) {
            updateAssetsFromArrayOfItems(config.scroll, assets);
            updateAssetsFromArrayOfItems(config.header, assets);
            updateAssetsFromArrayOfItems(config.footer, assets);
        }
    }

    /**
     * Clears the flag first, then rebuilds the set from every loaded action of every branch,
     * including the layouts of tabs one to five. Callers must hold the lock on
     * mBackgroundDownloadAssets.
     */
    private static void updateAssetNamesInJson() {
        assetNamesInJsonNeedsUpdate = false;
        List<BranchItem> branches = AppData.getLocalSettings().getBranches();

        assetNamesInJson.clear();

        for (BranchItem branchItem : branches) {
            for (ActionItem actionItem : branchItem.getLoadedActions()) {
                ArticleLayoutConfig layoutConfig = actionItem.getActionConfig().getLayoutConfig();
                updateAssetsFromLayoutConfig(layoutConfig, assetNamesInJson);
                if (layoutConfig != null) {
                    updateAssetsFromLayoutConfig(layoutConfig.tab1, assetNamesInJson);
                    updateAssetsFromLayoutConfig(layoutConfig.tab2, assetNamesInJson);
                    updateAssetsFromLayoutConfig(layoutConfig.tab3, assetNamesInJson);
                    updateAssetsFromLayoutConfig(layoutConfig.tab4, assetNamesInJson);
                    updateAssetsFromLayoutConfig(layoutConfig.tab5, assetNamesInJson);
                }
            }
        }
    }

    /**
     * Replaces both queues as a whole: for example priorities 2 and 7 go to the background list,
     * while 8 and 9 go to the low-priority list.
     */
    private static void setBgDownloadAssets(ArrayList<AssetInfo> value) {
        synchronized (mBackgroundDownloadAssets) {
            mBackgroundDownloadAssets.clear();
            mLowPriorityAssets.clear();
            for (AssetInfo assetInfo : value) {
                if (assetInfo.getPriority() < DO_NOT_DOWNLOAD_PRIORITY) {
                    mBackgroundDownloadAssets.add(assetInfo);
                } else {
                    mLowPriorityAssets.add(assetInfo);
                }
            }
        }
    }

    /**
     * Returns null for a null name, for a path that cannot be made canonical, or for one that
     * resolves outside baseDir; for example "../x.png" is rejected. The separator is appended so
     * that a sibling folder whose name merely starts with the base path also fails the check.
     */
    private static File resolveAssetFile(File baseDir, String name) {
        if (name == null) {
            return null;
        }
        try {
            File file = new File(baseDir, name);
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                Logger.e(TAG, "asset path outside storage dir: " + name);
                return null;
            }
            return file;
        } catch (IOException e) {
            Logger.e(TAG, "invalid asset path: " + name);
            return null;
        }
    }

    /**
     * Returns true only if the file existed and File.delete reported success.
     */
    private static boolean deleteUnusedAsset(AssetInfo assetInfo) {
        boolean isDeleted = false;
        File imagesDir = new File(GlobalHelper.getStorageDir() + "/");
        File file = resolveAssetFile(imagesDir, assetInfo.filename);
        if (file != null && file.exists()) {
            Logger.i(TAG, "deleting unused asset" + assetInfo.filename);
            isDeleted = file.delete();
        }

        return isDeleted;
    }

    /**
     * First picks the lowest priority among background assets not yet marked skipped, keeping the
     * earliest one on a tie. Only when none is left does it scan the low-priority list, returning
     * the first referenced, unskipped entry. A null result ends the worker loop.
     */
    private static AssetInfo getNextAsset() {
        synchronized (mBackgroundDownloadAssets) {
            AssetInfo bestAsset = null;
            for (int i = 0; i < mBackgroundDownloadAssets.size(); i++) {
                AssetInfo assetInfo = mBackgroundDownloadAssets.get(i);
                if (assetInfo.getSkipDownload()) {
                    continue;
                }
                if (bestAsset == null || assetInfo.getPriority() < bestAsset.getPriority()) {
                    bestAsset = assetInfo;
                }
            }
            if (bestAsset == null) {
                if (assetNamesInJsonNeedsUpdate) {
                    updateAssetNamesInJson();
                }
                Logger.d( TAG, "check low priority assets: " + mLowPriorityAssets.size() );
                for (int i = 0; i < mLowPriorityAssets.size(); i++) {
                    AssetInfo assetInfo = mLowPriorityAssets.get(i);
                    if (assetNamesInJson.contains( assetInfo.filename )) {
                        if (!assetInfo.getSkipDownload()) {
                            bestAsset = assetInfo;
                            break;
                        }
                    } else {
                        // Unreferenced entries are only deleted when their priority is 9;
                        // unreferenced priority-8 entries stay queued untouched.
                        if (deleteUnusedAssets && assetInfo.getPriority() == DO_NOT_DOWNLOAD_DELETE_PRIORITY) {
                            boolean isDeleted = deleteUnusedAsset( assetInfo );
                            if (isDeleted) {
                                mLowPriorityAssets.remove( i );
                                // Stepping the index back keeps the element that shifted into slot
                                // i from being skipped.
                                i--;
                            }
                        }
                    }
                }
            }
            return bestAsset;
        }
    }

    /**
     * Example: for [image p1, zip p1, image p3] the zip is handled first, then the p1 image, both
     * on this thread, and the p3 image goes to the background queue. Zips come first because they
     * are unpacked into the same directory.
     */
    public static void downloadAssetsItem(AssetsItem newAssets) {
        ArrayList<AssetInfo> bgDownloadAssets = new ArrayList<>();
        ArrayList<AssetInfo> assets = newAssets.getAssetlist();

        // First fetch first priority zip files
        for (AssetInfo assetInfo : assets) {
            if(assetInfo.getPriority()==1 && assetInfo.type.equals("zip")){
                Logger.i(TAG, "priority 1 zip:" + assetInfo.filename);
                handleAssets(assetInfo);
            }
        }

        // Then all other assets
        for (AssetInfo assetInfo : assets) {
            if(assetInfo.getPriority()==1){
                if(!assetInfo.type.equals("zip")) {
                    handleAssets(assetInfo);
                }
            }else{
                bgDownloadAssets.add(assetInfo);
            }
        }

        // The new list replaces whatever was still queued from an earlier call.
        setBgDownloadAssets(bgDownloadAssets);
        handleBackgroundAssets();
    }

    /**
     * Synchronized on the class so the test and the set happen together and at most one worker
     * thread is started.
     */
    private static synchronized boolean claimBackgroundDownload() {
        if (isDownloadingInBackground) {
            return false;
        }
        isDownloadingInBackground = true;
        return true;
    }

    /**
     * If a worker is already running no new one is started; the running one picks up replaced
     * queues because it calls getNextAsset again for each asset.
     */
    private static void handleBackgroundAssets(){
        Logger.i(TAG, "handling background assets...");
        if (claimBackgroundDownload()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    isDownloadingInBackground = true;

                    try {
                        AssetInfo assetInfo;
                        while ((assetInfo = getNextAsset()) != null){
                            handleAssets(assetInfo);
                            // Every returned asset is marked skipped whatever the download
                            // outcome, since getNextAsset never removes entries; without this the
                            // loop would return the same asset forever.
                            assetInfo.setSkipDownload(true);
                        }
                    } catch (Exception e) {
                        logHeap("exception heap status:");
                        e.printStackTrace();
                    }

                    isDownloadingInBackground = false;
                    deleteUnusedAssets = false;
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * A missing file is always fetched; an existing one is fetched again only for a path ending in
     * "mainassets.zip" with a non-empty md5 that does not match. A null file gives false.
     */
    private static boolean shouldDownloadAsset(String md5, File file) {
        boolean res = false;
        if (file != null) {
            if (!file.exists()) {
                res = true;
            } else if (file.getPath().endsWith( "mainassets.zip" ) &&
                       md5 != null && !md5.isEmpty() &&
                       !MD5.checkMD5( md5, file )) {
                res = true;
            }
        }

        return res;
    }

    /**
     * The base path is chosen by asset type; any other type, or no asset settings, yields null.
     * With the CDN enabled, the base path's host is replaced by the host of the CDN endpoint,
     * keeping the rest of the path, and a malformed URL leaves the base unchanged.
     */
    private static String getUrlForAssetInfo(AssetInfo assetInfo, boolean useCdn) {
        String url = null;

        if (AppData.getLocalSettings().getAssets() != null) {
            String baseUrl = null;
            switch (assetInfo.type) {
                case "image":
                    baseUrl = AppData.getLocalSettings().getAssets().getPath_image();
                    break;
                case "mp3":
                    baseUrl = AppData.getLocalSettings().getAssets().getPath_mp3();
                    break;
                case "video":
                    baseUrl = AppData.getLocalSettings().getAssets().getPath_video();
                    break;
                case "zip":
                    baseUrl = AppData.getLocalSettings().getAssets().getPath_zip();
                    break;
            }
            if (baseUrl != null) {
                if (useCdn && AppData.getApplicationSettings().getConfig().hasCdn()) {
                    try {
                        URL oldUrl = new URL(baseUrl);
                        String host = oldUrl.getHost();
                        URL newUrl = new URL(AppData.getApplicationSettings().getConfig().cdn_endpoint);
                        String cdnHost = newUrl.getHost();
                        baseUrl = baseUrl.replace(host, cdnHost);
                    } catch (MalformedURLException e) {
                        Logger.e("ae.error", "incorrect url", e);
                    }
                }
                // The file name is appended directly, with no separator added.
                url = baseUrl + assetInfo.filename;
            }
        }
        return url;
    }

    /**
     * Wraps a bare name as an image asset so it goes through the same CDN-then-origin path.
     */
    static boolean downloadImage(String assetName) {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.type = "image";
        assetInfo.filename = assetName;

        return downloadAssetHelper(assetInfo);
    }

    /**
     * Returns false without any request when the name resolves outside storage. A null URL makes
     * new URL throw inside downloadResource, which then reports failure.
     */
    private static boolean downloadAssetHelper(AssetInfo assetInfo) {
        String url = getUrlForAssetInfo(assetInfo, true);
        File imagesDir = new File(GlobalHelper.getStorageDir() + "/");
        File file = resolveAssetFile(imagesDir, assetInfo.filename);
        if (file == null) {
            return false;
        }
        boolean success = downloadResource(url, file);
        // The origin retry happens only when a CDN is configured, since otherwise the first
        // attempt already used the origin.
        if (!success && AppData.getApplicationSettings().getConfig().hasCdn()) {
            // retry downloading from origin
            url = getUrlForAssetInfo(assetInfo, false);
            success = downloadResource(url, file);
        }
        return success;
    }

    /**
     * Copies the response in 5000-byte chunks. The writing flag is set only after both streams are
     * open, so a failure while connecting leaves any existing file alone, while a failure mid-copy
     * deletes the partial file. Returns true only after the copy completes.
     */
    static boolean downloadResource(String url, File file) {
        boolean success = false;
        boolean writing = false;

        try {
            URL downloadUrl = new URL(url);
            URLConnection ucon = downloadUrl.openConnection();
            byte[] temp = new byte[5000];
            try (InputStream inputStream = ucon.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                writing = true;
                int tempLength;
                while ((tempLength = inputStream.read(temp)) > 0) {
                    fos.write(temp, 0, tempLength);
                }
                fos.flush();
                fos.close();
            }
            writing = false;
            Logger.i("aetrace.assets", "Asset downloaded(%.1f kb) : %s", file.length() / 1024.0, file.getName());
            success = true;
        } catch (Exception ex) {
            Logger.i(TAG, "Asset error:" + ex.getLocalizedMessage());
            if (writing) {
                file.delete();
            }
            logHeap("heap message");
        }

        return success;
    }

    /**
     * Creates the storage directory when needed, then downloads only if shouldDownloadAsset says
     * so, unpacking zips into the same directory. Any exception is logged and swallowed, so one
     * failed asset does not stop the background loop.
     */
    private static void handleAssets(AssetInfo assetInfo) {

        Logger.d(TAG, "handleAssets : " + assetInfo.filename + " priority:" + assetInfo.getPriority());

        try {

            File imagesDir = new File(GlobalHelper.getStorageDir() + "/");

            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }

            File file = resolveAssetFile(imagesDir, assetInfo.filename);

            if(shouldDownloadAsset(assetInfo.getMd5(), file)){

                downloadAssetHelper(assetInfo);

                if(assetInfo.type.equals("zip")) {
                    String unzipLocation = GlobalHelper.getStorageDir().toString() + "/";
                    Decompress d = new Decompress(file.getAbsolutePath(), unzipLocation);
                    ArrayList<String> filesList = d.unzip();

                    if (filesList != null) {
                        Logger.d(TAG,filesList.size() + " files extracted");
                    }
                    else {
                        Logger.e(TAG,"error extracting files");
                    }

                    logHeap("end");
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Handle assets ex:"+ex.getLocalizedMessage());
        }
    }

    private static void logHeap(String message) {
    }

    /**
     * Linear search through the configured asset list; returns null for an empty name, when no
     * asset settings exist, or when no entry matches.
     */
    public static Point getImageSizeForAsset(String assetName) {
        Point size = null;

        if (!TextUtils.isEmpty( assetName ) &&
            AppData.getLocalSettings().getAssets() != null) {

            for (AssetInfo assetInfo : AppData.getLocalSettings().getAssets().getAssetlist()) {
                if (assetName.equals( assetInfo.filename )) {
                    size = new Point( assetInfo.getWidth(), assetInfo.getHeight() );
                    break;
                }
            }
        }

        return size;
    }

    /**
     * Runs on the calling thread and only for scrollable image items whose file is not yet in
     * storage. An http content value is fetched straight from that address and saved under a file
     * name derived from it; any other value is treated as an asset name and fetched through the
     * image path.
     */
    static void downloadScrollableImages(ActionResponse actionResponse) {
        if (actionResponse != null && actionResponse.action != null) {
            actionResponse.action.getActionConfig().getLayoutConfig().forEachItem(new ViewItemsVisitor() {
                @Override
                public boolean visit(ArticleViewItem viewItem) {
                    if (viewItem.getType() == ArticleViewItem.Type.image) {
                        if (viewItem.isScrollable()) {
                            String assetNameOrUrl = viewItem.getContent();
                            String assetName = assetNameOrUrl;
                            if (GlobalHelper.isHttpAddress( assetNameOrUrl )) {
                                assetName = GlobalHelper.fileNameForUrl( assetNameOrUrl );
                            }
                            File file = resolveAssetFile( new File( GlobalHelper.getStorageDir() + "/" ), assetName );
                            if (file != null && !file.exists()) {
                                if (GlobalHelper.isHttpAddress( assetNameOrUrl )) {
                                    AssetsManager.downloadResource( assetNameOrUrl, file );
                                }
                                else {
                                    AssetsManager.downloadImage( assetName );
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }
}
