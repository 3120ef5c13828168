package com.fenrifen.flappyc;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's MediaStore (authority "media"), not a part of the app: the images are
 * the files of a folder on this machine. Files directly in the folder lie in "DCIM/Camera/", files
 * in a sub-folder in "DCIM/Camera/<sub>/"; newer files get later ids and dates. Like the phone's,
 * it refuses a caller that holds neither photo permission.
 */
public final class FolderMediaStore extends ContentProvider {
    private final Map<Long, File> files = new HashMap<>();
    private SQLiteDatabase images;

    /** Registers the stand-in for authority "media" over the folder; null gives a store with no images. */
    static FolderMediaStore register(File folder) {
        FolderMediaStore store = Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        List<File> found = new ArrayList<>();
        for (File file : list(folder)) {
            if (file.isDirectory()) {
                for (File inner : list(file)) if (inner.isFile()) found.add(inner);
            } else {
                found.add(file);
            }
        }
        found.sort(Comparator.comparingLong(File::lastModified));
        for (File file : found) {
            ContentValues row = new ContentValues();
            String sub = file.getParentFile().equals(folder) ? "" : file.getParentFile().getName() + "/";
            row.put("relative_path", "DCIM/Camera/" + sub);
            row.put("datetaken", file.lastModified());
            row.put("date_added", file.lastModified() / 1000);
            store.files.put(store.images.insert("images", null, row), file);
        }
        return store;
    }

    private static File[] list(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        return files == null ? new File[0] : files;
    }

    @Override
    public boolean onCreate() {
        images = SQLiteDatabase.create(null);
        images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, relative_path TEXT, datetaken INTEGER, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        requirePermission();
        // The uri is ignored and every query reads the one table, whereas MediaStore answers by
        // the volume and collection named in the URI.
        return images.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        requirePermission();
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    private void requirePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                && getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Reading images needs READ_MEDIA_IMAGES");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, update and delete always throw here, whereas MediaStore supports all three.
        throw new UnsupportedOperationException("The stand-in only reads");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in only reads");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in only reads");
    }
}
