/*
 * Fetches text from a URL and, when a cache location was given, stores it in a file under the
 * app's storage directory, reading that file instead of the network when it already exists and
 * overwriting is not requested. The constructor builds the cache directory and file only when both
 * path and name are non-null; otherwise download returns the network text without caching, and
 * readDownloadedFile and getDownloadedFile return null. Both text readers join lines with no
 * separator, so line breaks are lost. getDownloadedFile decodes the cached file as an image
 * instead of text.
 */
package com.eldarix.ae.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eldarix.ae.ActivityMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;

public class WebDataDownloader {

    Bitmap bm           = null;                     //this goes for bitmap
    File fileFile       = null;                     //the actual file (including filename)
    File fileDir        = null;                     //the directory where files go in if any
    String sdcard_path  = null;                     //the root directory for this app
    String file_path    = null;                     //the directory path below the root, prefixed with "/" if missing
    String file_name    = null;                     //the file name (just the name)
    String file_url     = null;                     //the url
    String result       = "";
    boolean exists      = false;

    /**
     * Example: file_path "cache" and file_name "a.json" give the directory <storage>/cache and the
     * file a.json inside it. A null path or name leaves fileDir and fileFile null, which turns off
     * every cache branch in this class.
     */
    public WebDataDownloader(String file_path, String file_name, String file_url) {

        this.file_path = file_path;
        this.file_name = file_name;

        if(file_path != null && file_name != null) {
            this.sdcard_path = GlobalHelper.getStorageDir().getAbsolutePath();

            // The length check keeps an empty path empty, so the directory becomes the storage
            // root itself rather than the root plus "/".
            if(!this.file_path.startsWith("/") && this.file_path.length() > 0) {
                this.file_path = "/"+this.file_path;
            }

            this.fileDir = new File(this.sdcard_path + this.file_path);
            this.fileFile = new File(this.fileDir.getAbsolutePath(), this.file_name);
        }

        this.file_url = file_url;
    }

    /**
     * Returns the cached text when the file exists and overwriteExisting is false. Otherwise it
     * fetches the URL, returning null on a malformed URL or an I/O error. An unknown host is
     * rethrown as a plain Exception, which the IOException handler below does not catch, so it
     * reaches the caller.
     */
    public String download(boolean overwriteExisting) throws Exception {
        URL myFileUrl = null;
        String s;

        if(fileExists() && !overwriteExisting) {
            return readDownloadedFile();
        } else {
            try {
                myFileUrl = new URL(file_url);

                // The directories are created before the fetch, and an existing cache file is
                // removed first when overwriting, so a failed write later never leaves the old
                // content in place.
                if(fileDir != null && fileFile != null) {
                    fileDir.mkdirs();

                    //delete existing if overwrite is wished and the file exists
                    if(fileExists() && overwriteExisting)  {
                        fileFile.delete();
                    }
                }

                HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
                conn.setDoInput(true);

                try {
                    conn.connect();
                } catch (UnknownHostException ex) {
                    Logger.e("aetrace","Unknown Host. Have we connection?");
                    throw new Exception(ex.getMessage());
                }

                BufferedReader r = null;
                try {
                    // The buffer is 32 KB. readLine strips line terminators, so "a\nb" arrives as
                    // "ab".
                    r = new BufferedReader(new InputStreamReader(conn.getInputStream()), 32 * 1024);

                    String jLine = r.readLine();
                    s = "";

                    while (jLine != null) {
                        s += jLine;
                        jLine = r.readLine();
                    }
                } finally {
                    if (r != null) {
                        try {
                            r.close();
                        } catch (IOException ignored) {
                        }
                    }
                    conn.disconnect();
                }

                // Without a cache target the network text is returned directly and nothing is
                // written.
                if(fileFile == null) return s;
                if(fileDir == null) return s;

                try {

                    FileOutputStream fos = new FileOutputStream(fileFile.getAbsolutePath());
                    try {
                        // getBytes() encodes with the platform default charset.
                        fos.write(s.getBytes());
                        fos.flush();

                    } catch (NullPointerException ex) {
                           java.util.logging.Logger.getLogger(ActivityMain.class.getName()).log(Level.SEVERE, null, ex);
                           return s;
                    } finally {
                        fos.close();
                    }

                } catch (FileNotFoundException ex) {
                    // A failed open for writing is only logged; the downloaded text still reaches
                    // the caller through the final return. Any other Throwable during the write
                    // removes the file and also falls through to that return.
                    java.util.logging.Logger.getLogger(ActivityMain.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Throwable e) {

                    // a partially written cache file is not kept
                    fileFile.delete();
                }

            } catch (FileNotFoundException ex) {
                // The outer handlers cover failures from URL parsing, connecting and reading, and
                // each returns null rather than any partial text.
                java.util.logging.Logger.getLogger(ActivityMain.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (MalformedURLException ex) {
                java.util.logging.Logger.getLogger(ActivityMain.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(ActivityMain.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        return s;
    }


    /**
     * Returns null without a cache target; BitmapFactory.decodeFile also yields null when the file
     * is missing or not a decodable image.
     */
    public Bitmap getDownloadedFile() {
        if(fileFile == null) return null;
        Bitmap bm = BitmapFactory.decodeFile(fileFile.getAbsolutePath());
        return bm;
    }

    /**
     * Returns the cached file's lines joined with no separator, or null when there is no cache
     * target or reading fails. It uses an 8 KB buffer.
     */
    public String readDownloadedFile() {

        String s = null;

        if(fileDir != null && fileFile != null) {

            try {

                FileInputStream is = new FileInputStream(fileFile);
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(is), 8 * 1024);
                    String jLine = r.readLine();

                    s = "";
                    while (jLine != null) {
                        s += jLine;
                        jLine = r.readLine();
                    }
                    return s;
                } finally {
                    is.close();
                }

            } catch (FileNotFoundException ex) {
                java.util.logging.Logger.getLogger(WebDataDownloader.class
                        .getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(WebDataDownloader.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
            // Reached only after a caught exception, because a successful read returns inside the
            // try.
            s = null;
        }

        return s;
    }

    /**
     * Returns false when no cache target was configured, so download then always goes to the
     * network.
     */
    public boolean fileExists() {
        if(fileFile == null) return false;
        return fileFile.exists();
    }
}
