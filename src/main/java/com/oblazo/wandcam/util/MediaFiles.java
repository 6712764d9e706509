/*
 * Makes timestamped JPEG paths in a named album under the shared Pictures directory, and asks the
 * media scanner to index a saved file so other apps can see it.
 */
package com.oblazo.wandcam.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaFiles {

    private static File ensureAlbumDir(String albumName) {

        File result = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = albumDir(albumName);
            // mkdirs returns false when the directory already exists, so the exists check keeps
            // that case; null comes back only if the directory is still missing.
            if (result != null && !result.mkdirs() && !result.exists())
                return null;
        }
        return result;
    }

    private static File albumDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }

    public static String newImagePath(String albumName) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File dir = ensureAlbumDir(albumName);
        // Names have one-second resolution, so two calls in the same second give the same path.
        String fileName = "IMG_" + formatter.format(new Date()) + ".jpg";
        return new File(dir,fileName).getAbsolutePath();
    }

    public static void scanFile(Activity activity, String path) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        scanFileIntent.setData(uri);
        activity.sendBroadcast(scanFileIntent);

    }

}
