package com.renrilin.crashplan.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for InputStreams.
 */
public class InputStreamExtensions {

    /**
     * Reads the stream to its end and returns all its bytes. The stream is left open.
     */
    public static byte[] inputStreamToByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
