/*
 * Caches action responses by the cache key of their RefreshActionFlags and prefetches them in the
 * background. Lookups go through getActionResponseFromParams, which removes entries older than
 * their expiry. requestCacheFromParams starts a background fetch on a bounded pool when the key is
 * not cached, not already running, and under the per-action and concurrency limits of six. The
 * runningContexts list records keys with a fetch in progress; every path that ends a fetch removes
 * its key, and all access to the shared map and list goes through synchronized methods except
 * shouldStartCaching, which is only called from one.
 */
package com.eldarix.ae.helpers;

import android.text.TextUtils;

import com.eldarix.ae.models.ActionResponse;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/*
 * Holds the last RefreshAction responses with their expiry time.
 */

public class RefreshActionCache {
    /**
     * Created lazily by getInstance without synchronization.
     */
    private static RefreshActionCache instance;
    private Map<String, CacheInfo> cachedActionItem;
    /**
     * Used three ways: as the pool's maximum thread count, the limit on running fetches, and the
     * limit on cached entries per play action.
     */
    private static final int MAX_CACHE_REQUEST = 6;
    /**
     * Keys of fetches in progress, so the same key is never requested twice at once.
     */
    private List<String> runningContexts;
    private ThreadPoolExecutor executor;

    private RefreshActionCache() {
        cachedActionItem = new HashMap<>();
        runningContexts = new ArrayList<>();
        initializeExecutor();
    }

    private void initializeExecutor() {
        // A cached pool hands each task straight to a thread, so with the maximum set to six a
        // seventh task submitted while six are busy is rejected and ends up in execute's catch
        // block.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        executor.setMaximumPoolSize(MAX_CACHE_REQUEST);
    }

    public static RefreshActionCache getInstance() {
        if (instance == null) {
            instance = new RefreshActionCache();
        }

        return instance;
    }

    public synchronized ActionResponse getActionResponseFromParams(RefreshActionFlags params) {
        ActionResponse response = null;

        // A missing cache key or disable_cache always means a miss, and nothing is removed.
        if (TextUtils.isEmpty(params.getCacheKey()) || params.disable_cache) {
            return null;
        }

        String cacheKey = params.getCacheKey();
        CacheInfo res = cachedActionItem.get(cacheKey);

        // cache_expiry_time is in seconds and request_time in milliseconds; a value of 0 or less
        // never expires.
        if (res != null && res.refreshActionParams.cache_expiry_time > 0) {
            long now = System.currentTimeMillis();

            // With an expiry of 60 and request_time T, a lookup at T+61000 finds 61000 > 60000,
            // removes the entry and returns null.
            if (now - res.refreshActionParams.request_time > res.refreshActionParams.cache_expiry_time * 1000L) {
                Logger.d("ae.ui", "cache expired for key:%s", cacheKey);
                cachedActionItem.remove(cacheKey);

                return response;
            }
        }

        if (res != null) {
            response = res.actionResponse;
        }

        return response;
    }


    public synchronized void setActionResponseForParams(ActionResponse actionResponse, RefreshActionFlags params) {

        // Only responses with a non-null action are stored, so every cached CacheInfo has a
        // non-null actionResponse and action, which shouldStartCaching relies on.
        if (actionResponse != null
                && actionResponse.action != null
                && params != null) {
            CacheInfo info = new CacheInfo();
            info.actionResponse = actionResponse;
            info.refreshActionParams = params;
            cachedActionItem.put(params.getCacheKey(), info);
        }

        // The running key is cleared whether or not the response was stored.
        if (params != null) {
            runningContexts.remove(params.getCacheKey());
        }
    }

    private synchronized void removeRunningContext(String key) {
        runningContexts.remove(key);
    }

    /**
     * Not synchronized itself; it reads cachedActionItem and relies on its synchronized caller
     * requestCacheFromParams.
     */
    private boolean shouldStartCaching(RefreshActionFlags params) {
        boolean shouldStart = false;

        if (params.update_cache && params.getCacheKey() != null) {
            if (cachedActionItem.get(params.getCacheKey()) == null) {
                int countForAction = 0;

                for (CacheInfo info : cachedActionItem.values()) {
                    // With use_dynamic_content set, nothing is counted, so countForAction stays 0
                    // and the per-action limit never applies.
                    if (!params.use_dynamic_content) {
                        if (info != null && info.actionResponse.action != null &&
                                info.actionResponse.action.getPlayActionId().equals(params.playActionId)) {

                            countForAction++;
                        }
                    }
                }

                if (countForAction < MAX_CACHE_REQUEST) {
                    shouldStart = true;
                }
            }
        }

        return shouldStart;
    }

    public synchronized void requestCacheFromParams(RefreshActionFlags params) {
        if (shouldStartCaching(params)
                && !runningContexts.contains(params.getCacheKey())
                && runningContexts.size() < MAX_CACHE_REQUEST) {

            // This sets a field on the caller's own flags object, which the background task then
            // uses for its request.
            params.cache_request = true;
            Logger.d("aetrace", String.format("requesting cache for action:%s key:%s",
                    params.playActionId, params.getCacheKey()));

            // The key is added before submission; if execute's submit fails, its catch block
            // removes it again.
            runningContexts.add(params.getCacheKey());
            getInstance().execute(new CacheActionFromParams(params));
        }
    }


    private static class CacheInfo {
        ActionResponse actionResponse;
        RefreshActionFlags refreshActionParams;
    }

    private static class CacheActionFromParams implements Runnable {

        private RefreshActionFlags flags;

        CacheActionFromParams(RefreshActionFlags flags) {
            this.flags = flags;
        }

        @Override
        public void run() {
            Logger.i("aetrace", "refreshAction with flags...");

            try {
                ActionResponse action = RefreshActionCache.getInstance().getActionResponseFromParams(flags);

                if (action == null) {
                    RestClient restClient = new RestClient();
                    // The time is stamped before the request, so expiry is measured from when the
                    // request started.
                    flags.request_time = System.currentTimeMillis();
                    ActionResponse actionResponse = restClient.refreshAction(flags);

                    if (actionResponse.action != null) {
                        RefreshActionCache.getInstance().setActionResponseForParams(actionResponse, flags);
                    }
                }
            } catch (Exception e) {
                Logger.e("aetrace", "", e);
            } finally {
                // Always runs, so a failed or empty fetch frees its key for a later request.
                RefreshActionCache.getInstance().removeRunningContext(flags.getCacheKey());
            }
        }
    }


    public synchronized void execute(Runnable runnable) {

        // Replaces a shut-down pool with a new one so later submissions still have an executor.
        if (executor.isShutdown()) {
            executor.shutdown();
            initializeExecutor();
        }

        try {
            executor.submit(runnable);
        } catch (Exception e) {
            Logger.e("aetrace.cache", "max requests reached - " + runningContexts.toString(), e);
            // A rejected cache task gives up its running key; other runnables are only logged.
            if (runnable instanceof CacheActionFromParams) {
                removeRunningContext(((CacheActionFromParams) runnable).flags.getCacheKey());
            }
            e.printStackTrace();
        }
    }



}
