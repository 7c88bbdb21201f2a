/*
 * Extracts a zip by reading its entries one after another through a single ZipInputStream,
 * creating folders and writing each file under the target location with one shared 8 KB buffer.
 * Before anything is written, each entry's canonical path is checked against the location's
 * canonical path. Any failure stops the loop and returns null, and files extracted before it stay
 * on disk. The stream is closed in the finally block on every path out.
 */
package com.eldarix.ae.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a folder, keeping the folders stored in it.
 */
public class Decompress {

    private static final String TAG = "aetrace.Decompress";

    private String mZipFile;
    private String mLocation;

    public Decompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    /**
     * Returns the names (as stored in the zip) of the extracted files, or null on any error,
     * including an entry that would land outside the location.
     */
    public ArrayList<String> unzip() {
        ArrayList<String> files = new ArrayList<String>();
        ZipInputStream zin = null;

        try {
            File baseDir = new File(mLocation);
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                Logger.e(TAG, "unable to create " + mLocation);
                return null;
            }
            // The trailing separator makes the prefix test exact: without it, a target of
            // "/data/out2/x" would pass a check against "/data/out".
            String basePath = baseDir.getCanonicalPath() + File.separator;

            zin = new ZipInputStream(new FileInputStream(mZipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;

            while ((entry = zin.getNextEntry()) != null) {
                // The entry name is resolved against baseDir, so ".." parts only disappear once
                // getCanonicalPath runs on the next check.
                File target = new File(baseDir, entry.getName());

                // An entry such as "../x" must not escape the location.
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    Logger.e(TAG, "zip entry outside target folder: " + entry.getName());
                    return null;
                }

                if (entry.isDirectory()) {
                    // isDirectory is tested first because mkdirs returns false for a folder that
                    // already exists, which would otherwise be reported as a failure.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        Logger.e(TAG, "unable to create folder " + entry.getName());
                        return null;
                    }
                } else {
                    File parent = target.getParentFile();
                    // A zip may list a file before its folder entry, or have no folder entry at
                    // all, so the parent folders are created here.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        Logger.e(TAG, "unable to create folder for " + entry.getName());
                        return null;
                    }
                    // copy stops at the end of the current entry, because ZipInputStream.read
                    // returns -1 there and not at the end of the whole archive.
                    copy(zin, target, buffer);
                    files.add(entry.getName());
                }
                zin.closeEntry();
            }

            Logger.i(TAG, "unzipped " + files.size() + " files from " + mZipFile);
            return files;
        } catch (IOException e) {
            Logger.e(TAG, "unzip failed for " + mZipFile + ": " + e.getMessage());
            return null;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    Logger.e(TAG, "unable to close " + mZipFile);
                }
            }
        }
    }

    private static void copy(InputStream in, File target, byte[] buffer) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Only the output file is closed here; the zip stream belongs to unzip, which keeps
            // reading further entries from it.
            out.close();
        }
    }
}
