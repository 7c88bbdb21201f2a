/*
 * Holds an asset manifest: a list of AssetInfo entries, its checksum, and a storage path per asset
 * kind, with lookups over the list.
 */
package com.eldarix.ae.models;

import java.util.ArrayList;

public class AssetsItem {

    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_ZIP = "zip";
    public static final String TYPE_MP3 = "mp3";

    private ArrayList<AssetInfo> assetlist;
    private String assetlist_checksum;
    private String path_image;
    private String path_mp3;
    private String path_video;
    private String path_zip;

    public ArrayList<AssetInfo> getAssetlist() {
        return assetlist;
    }

    public String getPath_image() {
        return path_image;
    }

    public String getPath_zip() {
        return path_zip;
    }

    public String getPath_video() {
        return path_video;
    }

    public String getPath_mp3() {
        return path_mp3;
    }

    public String getAssetlist_checksum() {
        return assetlist_checksum;
    }

    /**
     * Scans every entry regardless of its type and returns true on the first case-sensitive MD5
     * match. The asset list must be non-null.
     */
    public boolean hasZipWithMD5(String md5) {
        for (AssetInfo assetInfo : assetlist) {
            if (assetInfo.getMd5() != null && assetInfo.getMd5().equals(md5)) return true;
        }
        return false;
    }

    /**
     * Returns the first entry whose filename matches ignoring case, or null when none does.
     */
    public AssetInfo findAssetByFileName(String name) {
        for (AssetInfo assetInfo : assetlist) {
            if (assetInfo.filename.equalsIgnoreCase(name)) {
                return assetInfo;
            }
        }
        return null;
    }
}
