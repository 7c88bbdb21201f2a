/*
 * Describes one downloadable asset. Width, height and size are kept as text and parsed on read,
 * with a runtime skip flag beside them. Field initializers give empty or zero defaults, and the
 * transient skipDownload flag is not read from or written to JSON.
 */
package com.eldarix.ae.models;

public class AssetInfo {

    public String filename = "";
    public String type = "";
    private String md5 = "";
    private int prio = 0;
    private String width = "";
    private String height = "";
    private String size = "";

    private transient boolean skipDownload = false;

    public String getMd5() {
        return md5;
    }
    public int getPriority() {
        return prio;
    }

    /**
     * A null, empty or non-integer value gives 0: "640" gives 640, while "12.5" fails
     * Integer.parseInt and gives 0. getHeight and getSize follow the same rules.
     */
    public int getWidth() {
        if (width == null || width.equals("")) {
            return 0;
        }
        try {
            return Integer.parseInt(width);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getHeight() {
        if (height == null || height.equals("")) {
            return 0;
        }
        try {
            return Integer.parseInt(height);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getSize() {
        if (size == null || size.equals("")) {
            return 0;
        }
        try {
            return Integer.parseInt(size);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean getSkipDownload () {
        return skipDownload;
    }

    public void setSkipDownload(boolean value) {
        skipDownload = value;
    }
}
