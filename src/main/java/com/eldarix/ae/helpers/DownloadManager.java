/*
 * Downloads a URL to a named file in the storage directory on an AsyncTask and notifies a listener
 * on success. mDownloadQueue ignores repeat requests for a URL while that URL is in flight.
 * mLastListener keeps only the most recent listener, held weakly, so whichever caller asked last
 * is told about every finished download.
 */
package com.eldarix.ae.helpers;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadManager 
{
	/**
	 * Weak, so a listener can be garbage-collected while a download runs; if it is, the success
	 * goes unreported.
	 */
	private static WeakReference<AssetDownloadedListener> mLastListener;
	private static ArrayList<String> mDownloadQueue = new ArrayList<String>();
	
	public static void downloadFile(final String url, final String fileName, AssetDownloadedListener listener)
	{
		// Replaced on every call, even for a URL already queued, so the newest caller receives the
		// callback.
		mLastListener = new WeakReference<AssetDownloadedListener>(listener);
		
		if (!mDownloadQueue.contains(url))
		{
			mDownloadQueue.add(url);
			
			DownloadFile dlRes = new DownloadFile()
			{
				protected void onPostExecute(Boolean success)
				{
					// onPostExecute runs on the UI thread; a cleared reference or a failed
					// download skips the callback.
					AssetDownloadedListener lastListener = mLastListener.get();
					
					if (success && lastListener != null)
					{
						lastListener.audioFileDownloaded(url);
					}
					// The URL leaves the queue whatever the outcome, so a later request can fetch it again.
					mDownloadQueue.remove(url);
				}
			};
			
			dlRes.execute(url, fileName);
		}
	}
	
	private static class DownloadFile extends AsyncTask<String, String, Boolean> 
	{
	    @Override
	    protected Boolean doInBackground(String... args) 
	    {
			Boolean success = false;
			String url = args[0];
	        String fileName = args[1];
	        		
			Logger.i("DownloadManager", "Downloading " + fileName + " from " + url);
			
	        java.io.File dir = new java.io.File(GlobalHelper.getStorageDir() + "/");
	        try 
	        {
	        	// A malformed URL raises MalformedURLException, a subclass of IOException, so it
	        	// ends as a failed download.
	        	URL downloadUrl = new URL(url);
	        
	        	File file = new File(dir, fileName);
	        	
                URLConnection ucon = downloadUrl.openConnection();
                InputStream inputStream = ucon.getInputStream();
                // The whole body is buffered in memory before the file is opened, so a read
                // failure never creates or truncates the target file; the cost is holding the full
                // download in RAM.
                ByteArrayOutputStream fileData = new ByteArrayOutputStream();

                byte[] temp = new byte[5000];
                int tempLength = 0;
                try
                {
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((tempLength = inputStream.read(temp)) > 0) 
                        fileData.write(temp, 0, tempLength);
                }
                finally
                {
                    inputStream.close();
                }
                
                FileOutputStream fos;

                fos = new FileOutputStream(file);

                try
                {
                    fos.write(fileData.toByteArray());
                    fos.flush();
                }
                finally
                {
                    fos.close();
                }
                
                // Reached only after both the read and the write succeed; any IOException leaves
                // success false.
                success = true;
            
	        } catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	        
	        return success;
	    }
	}
	
	public interface AssetDownloadedListener
	{
		public void audioFileDownloaded(String url);
	}
}
