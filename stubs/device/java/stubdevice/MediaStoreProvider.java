package stubdevice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store (the "media" content provider behind android.provider.MediaStore). It holds
 * the pictures, sounds and videos that the phone's gallery and pickers answer with (the files of stubs/device/media,
 * which it only reads), the items that apps insert (MediaStore.Images.Media.insertImage), kept as files in a
 * folder of its own, and the files that it is asked to scan. Items are content://media/external/{images|audio|video}/media/N.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final class Item {
        final File file;
        final String mime;
        final boolean own;

        Item(File file, String mime, boolean own) {
            this.file = file;
            this.mime = mime;
            this.own = own;
        }
    }

    private final Map<String, Item> mItems = new LinkedHashMap<>();
    private File mStoreDir;
    private int mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Where inserted items are written. */
    void setStoreDir(File dir) {
        mStoreDir = dir;
    }

    /** Adds a file of the device's own media (read only); kind is "images", "audio" or "video". */
    synchronized Uri add(String kind, File file, String mime) {
        Uri uri = newUri(kind);
        mItems.put(uri.getPath(), new Item(file, mime, false));
        return uri;
    }

    private Uri newUri(String kind) {
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/" + kind + "/media/" + (mNextId++));
    }

    private synchronized Item item(Uri uri) throws FileNotFoundException {
        Item item = mItems.get(uri.getPath());
        if (item == null) {
            throw new FileNotFoundException("no media item " + uri);
        }
        return item;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String kind = path.contains("/audio/") ? "audio" : path.contains("/video/") ? "video" : "images";
        String mime = values != null && values.getAsString(MediaStore.MediaColumns.MIME_TYPE) != null
                ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : "image/jpeg";
        Uri item = newUri(kind);
        File file = new File(mStoreDir, item.getLastPathSegment() + extensionOf(mime));
        try {
            mStoreDir.mkdirs();
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        mItems.put(item.getPath(), new Item(file, mime, true));
        return item;
    }

    private static String extensionOf(String mime) {
        if ("image/png".equals(mime)) {
            return ".png";
        } else if ("image/jpeg".equals(mime)) {
            return ".jpg";
        } else if ("audio/mpeg".equals(mime)) {
            return ".mp3";
        } else if ("video/mp4".equals(mime)) {
            return ".mp4";
        }
        return "";
    }

    /**
     * "scan_file" with the file's path (MediaStore.scanFile, also run by Intent when a file:// EXTRA_OUTPUT goes to
     * the camera): the file becomes an item, whose uri is answered in EXTRA_STREAM.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method) || arg == null) {
            return null;
        }
        File file = new File(arg);
        String name = file.getName().toLowerCase();
        String mime = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".png") ? "image/png" : "image/jpeg";
        Uri item = newUri(mime.startsWith("video") ? "video" : mime.startsWith("audio") ? "audio" : "images");
        mItems.put(item.getPath(), new Item(file, mime, true));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, item);
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Item item = item(uri);
        if (!item.own && !"r".equals(mode)) {
            throw new FileNotFoundException("read only: " + uri);
        }
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        Item item = mItems.get(uri.getPath());
        return item == null ? null : item.mime;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Item item = mItems.get(uri.getPath());
        String[] columns = projection != null ? projection : new String[] {
                MediaStore.MediaColumns._ID, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (item != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.MediaColumns._ID.equals(columns[i])) {
                    row[i] = Long.parseLong(uri.getLastPathSegment());
                } else if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = item.file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = item.file.length();
                } else if (MediaStore.MediaColumns.MIME_TYPE.equals(columns[i])) {
                    row[i] = item.mime;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** Values of an inserted item (e.g. IS_PENDING) change nothing that is kept here. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mItems.containsKey(uri.getPath()) ? 1 : 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Item item = mItems.remove(uri.getPath());
        if (item == null) {
            return 0;
        }
        if (item.own) {
            item.file.delete();
        }
        return 1;
    }
}
