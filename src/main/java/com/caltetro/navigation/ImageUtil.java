package com.caltetro.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Decodes at full ARGB_8888 colour depth. Running out of memory yields null instead of an
     * error, so callers must handle null.
     */
    public static Bitmap decodeStream(FileInputStream stream) {
        try {
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bfOptions.inPurgeable = true;
            bfOptions.inInputShareable = true;
            return BitmapFactory.decodeStream(stream, null,
                    bfOptions);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the media scanner to index one file so other apps can see it; the completion callback
     * is empty, so callers get no signal when scanning ends.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Save bitmap to a file
     * @param bitmap
     * @param compressFormat
     * @param filename
     * @param quality
     * @return true when the image was written and the file closed
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat,
            String filename, int quality) {
        // Quality goes straight to Bitmap.compress (0 to 100; lossless formats ignore it). A path
        // that cannot be opened is logged and gives false. Whenever the stream was opened, it is
        // flushed and closed in finally.
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(filename);
            saved = bitmap.compress(compressFormat, quality, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        return saved;
    }
}
