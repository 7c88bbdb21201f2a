/*
 * Downloads a resource to a file in the storage directory on a background task, so that only one
 * task at a time fetches a given asset name. The static mQueue holds the names currently being
 * fetched. A task that finds its name already there polls until the owning task removes it, then
 * returns the file without downloading it again.
 */
package com.eldarix.ae.helpers;

import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

class DownloadHelper {

    /**
     * Keyed by asset name, not URL, so two URLs that share a name also share one download.
     */
    private static final CopyOnWriteArraySet<String> mQueue = new CopyOnWriteArraySet<String>();

    /**
     * bg task for downloading resources.
     *
     */
    static class DownloadResToFileTask extends AsyncTask<Object, String, File> {
        String url;
        String assetName;

        DownloadResToFileTask(String url,String assetName) {

            if (!GlobalHelper.isHttpAddress(url)) {
                this.url = null; // this marks an asset that is fetched by its name only
            }else {
                this.url = url;
            }

            this.assetName = assetName;

        }

        @Override
        protected File doInBackground(Object... params) {
            boolean alreadyDownloading = false;
            // The check and the add run under one lock, so exactly one task claims a name and the
            // others become waiters.
            synchronized (mQueue) {
                if (mQueue.contains(assetName)) {
                    alreadyDownloading = true;
                } else {
                    mQueue.add(assetName);
                }
            }

            Logger.i("aetrace.GlobalHelper","DownloadRes task for assetName:" + assetName);

            File dir = new File(GlobalHelper.getStorageDir() + "/");

            if (alreadyDownloading) {
                Logger.i("aetrace.GlobalHelper","already downloading this file");

                int count = 0;
                try {
                    // Polls every 100 ms and logs every 100 polls, about every 10 s. The waiter
                    // returns the file whether or not it exists, so callers must check for it.
                    while (mQueue.contains(assetName)) {
                        if (++count == 100) {
                            count = 0;
                            Logger.d("aetrace.GlobalHelper","waiting for other task to completed");
                        }
                        Thread.sleep(100);
                    }
                    File f = new File(dir, assetName);
                    Logger.i("aetrace.GlobalHelper","wait completed, file exists:", f.exists());
                    return f;
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the task falls through and downloads the file
                    // itself.
                    e.printStackTrace();
                }
            }

            File file = new File(dir, assetName);

            // A null url routes the fetch through AssetsManager.downloadImage by name; otherwise
            // the URL content is written to the target file.
            if (this.url==null) {
                AssetsManager.downloadImage(assetName);
            } else {
                AssetsManager.downloadResource(this.url, file);
            }

            synchronized (mQueue) {
                // Removing the name releases any tasks waiting on it.
                mQueue.remove(assetName);
            }

            return file;
        }

        @Override
        protected void onCancelled() {
            Logger.e("aetrace.GlobalHelper","DownloadRes task cancelled");
        }
    }


}
