package com.renrilin.crashplan.android.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads a JPEG's EXIF orientation through android.media.ExifInterface.
 */
public class ExifInterfaceWrapper {
    private static final String TAG = "ExifInterfaceWrapper";

    /**
     * @return the clockwise rotation, in degrees, that shows the image upright; 0 when the file
     *         has no orientation tag or cannot be read.
     */
    public static float getExifRotationDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            CPLog.w(TAG, "Unable to read EXIF data of " + path);
            return 0;
        }
    }
}
