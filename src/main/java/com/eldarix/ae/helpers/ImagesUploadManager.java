/*
 * A lazily created, process-wide registry that maps image ids to bitmaps. addImage stores a bitmap
 * under an id and replaces any earlier entry with the same id. findImageFromImageId returns the
 * bitmap, or null for an unknown id. Each entry carries an uploaded flag that starts false and is
 * never changed by this code.
 */
package com.eldarix.ae.helpers;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImagesUploadManager {
    private static class UploadInfo {
        public Bitmap image;
        public boolean uploaded = false;
        
        UploadInfo(Bitmap bmp) {
            image = bmp;
        }
    }
    
    private static ImagesUploadManager instance = null;
    
    HashMap<String, UploadInfo> data = new HashMap<String, UploadInfo>();
    
    private ImagesUploadManager() {        
    }
    
    public static ImagesUploadManager getInstance() {
        // The single instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new ImagesUploadManager();
        }
        return instance;
    }
    
    public void addImage(String imageid, Bitmap bmp) {
        data.put(imageid, new UploadInfo(bmp));
    }
    
    public Bitmap findImageFromImageId(String id) {
        UploadInfo info = data.get(id);
        return info != null ? info.image : null;
    }
}
