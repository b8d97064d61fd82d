/*
 * Times a stretch of work by wall-clock milliseconds between a start call and a stop call, and
 * logs the result at info level under the caller's tag. In a test configuration it can also log
 * the whole body of an input stream.
 */
package com.renrilin.crashplan.android.util;

import com.renrilin.crashplan.android.data.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Diagnostics {

    private Long startTraceTimeMilliseconds;
    private final String useTag;

    public static Diagnostics startNewTimer(String useTag) {
        Diagnostics d = new Diagnostics(useTag);
        d.startTracingTimer();
        return d;
    }


    public Diagnostics(String useTag) {
        this.useTag = useTag;
        this.startTraceTimeMilliseconds = null;
    }

    public void startTracingTimer() {
        startTraceTimeMilliseconds = new Long(System.currentTimeMillis());
    }

    /**
     * If startTracingTimer was never called, this logs a notice at info level instead of a
     * duration. The start time is not reset, so each later stop measures from the same start.
     */
    public void stopTracingTimer(String msg) {
        if (startTraceTimeMilliseconds == null) {
            String nullDiagMsg = "METHOD TIMING: UR DOIN' IT RONG. (the start time is null -- did you forgot to call startTracingTimer()?)";
            CPLog.i(useTag, nullDiagMsg);
        } else {
            long duration = System.currentTimeMillis() - startTraceTimeMilliseconds;
            CPLog.i(useTag, msg + " in " + duration + " milliseconds");
        }
    }

    /**
     * In a test configuration this copies the stream into a byte array, closes the original, and
     * logs the bytes at debug level, decoded with the platform default charset. It then returns a
     * fresh stream over the same bytes, so callers must read from the returned stream and not from
     * the one they passed in.
     */
    public static InputStream dumpInputStream(InputStream stream, String tag, String methodTag) throws IOException {
        if(AppConfig.getInstance().isTest()){
            byte[] bytes = InputStreamExtensions.inputStreamToByteArray(stream);
            stream.close();
            CPLog.d(tag, methodTag + " response: " + new String(bytes));
            stream = new ByteArrayInputStream(bytes);
        }
        return stream;
    }

}
