/*
 * Runs file uploads in the background, each sending a URI's data to a variable through
 * RestClient.updateVariableWithData. An AsyncTask on the shared thread pool does the work. Each
 * upload is registered in jobs under a new id before its task starts and removed in onPostExecute
 * on the main thread. waitForFilesToUpload polls until no synchronous job remains or about 100
 * seconds pass. Every access to jobs synchronizes on the map.
 */
package com.eldarix.ae.helpers;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;

import com.eldarix.ae.models.RestClient;

import java.util.Collection;
import java.util.LinkedHashMap;

public class FileUploadManager {

    private static class FileUploadInfo {
        public String variable;
        public Uri uri;
        int uploadId;
        boolean syncUpload;
        String serverside_resizing;
    }

    /**
     * Touched by the calling thread, the main thread in onPostExecute and any waiting thread,
     * hence the synchronized blocks.
     */
    private LinkedHashMap<Integer, FileUploadInfo> jobs = new LinkedHashMap<>();
    /**
     * A counter shared by all instances, so ids keep increasing across managers.
     */
    private static int uploadId = 0;

    public void uploadFile(final String variable,final Uri selectedImageUri, final boolean syncUpload, final String serverside_resizing) {
        FileUploadInfo fileInfo = new FileUploadInfo();
        fileInfo.variable = variable;
        fileInfo.uri = selectedImageUri;
        fileInfo.syncUpload = syncUpload;
        fileInfo.uploadId = uploadId++;
        fileInfo.serverside_resizing = serverside_resizing;
        synchronized (jobs) {
            jobs.put(fileInfo.uploadId, fileInfo);
        }
        SendFileTask sendFileTask = new SendFileTask(fileInfo);
        sendFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only jobs marked syncUpload count, so asynchronous uploads never delay a waiter.
     */
    private boolean hasFilesToUpload() {
        boolean hasFilesToUpload = false;
        synchronized (jobs) {
            Collection<FileUploadInfo> values = jobs.values();
            for (FileUploadInfo fileUploadInfo : values) {
                if (fileUploadInfo.syncUpload) {
                    hasFilesToUpload = true;
                    break;
                }
            }
        }
        return hasFilesToUpload;
    }

    /**
     * Each 50 ms poll adds 0.05 to time, so the cap of 100 allows about 2000 polls, roughly 100
     * seconds. Jobs are removed on the main thread, so this must run on another thread or it can
     * only end by timing out.
     */
    void waitForFilesToUpload() {
        float time = 0;
        while(hasFilesToUpload() && time < 100) { //in case of an error
            try {
                Thread.sleep(50);
                time += 0.05;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SendFileTask extends AsyncTask<Void, Void, Void> {

        private FileUploadInfo uploadInfo;

        SendFileTask(FileUploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a variable or URI, the request is skipped but the task still completes and
            // removes its job.
            if (uploadInfo.variable != null && uploadInfo.uri != null) {
                RestClient client = new RestClient();
                client.updateVariableWithData(uploadInfo.variable, uploadInfo.uri, uploadInfo.serverside_resizing);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Removing the job is what lets waitForFilesToUpload finish once this upload was
            // synchronous.
            fileUploaded(uploadInfo.uploadId);
        }
    }

    private void fileUploaded(int uploadId) {
        synchronized (jobs) {
            jobs.remove(uploadId);
        }
    }
}
