package com.quavetro.sdk;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

/**
 * Locates still images in external storage
 */
public class ETVStill {

    protected static final String STILLS_DIRECTORY = "/stills";
    protected static final String QUAVETRO_DIRECTORY = "/QuaveTro";
    protected static final String FILE_EXTENSION = ".jpg";

    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Retrieve the still directory for the application.
     * Create if it does not exist.
     * @return The file pointing to the still directory, or null if unavailable
     */
    public static File loadStillsDirectory() {
        // Null when external storage is absent, missing or not writable, or when a directory
        // cannot be made.
        File root = Environment.getExternalStorageDirectory();
        File stillsRoot;
        if (root == null) return null;
        if (!root.exists()) return null;
        if (!root.canWrite()) return null;
        // mkdir makes one level only, so QuaveTro is created before stills. The leading "/" in
        // the constants still resolves under the parent.
        File endlessRoot = new File(root, QUAVETRO_DIRECTORY);
        if (!endlessRoot.exists() && !endlessRoot.mkdir()) return null;
        stillsRoot = new File(endlessRoot, STILLS_DIRECTORY);
        if (!stillsRoot.exists() && !stillsRoot.mkdir()) return null;
        return stillsRoot;
    }

    /**
     * Retrieve the still file for a particular still id.
     * @param id The id for which we want the still
     * @return A file pointing to the still, or null if the still directory is unavailable
     */
    public static File loadById(String id) {
        File stillsRoot = loadStillsDirectory();
        if (stillsRoot == null) return null;
        // The file may not exist yet; e.g. id "42" gives stills/42.jpg.
        return new File(stillsRoot, "/"+id+FILE_EXTENSION);
    }

}
