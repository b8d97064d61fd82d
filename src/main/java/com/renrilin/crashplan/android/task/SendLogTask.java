package com.renrilin.crashplan.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.protos.CommonMessages;
import com.renrilin.utils.Time;
import com.google.protobuf.ByteString;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 *  This task sent by the mobile client to the PeerService, the purpose
 *  is to send the logcat messages from the mobile device to the PeerService
 *  to be saved in the archive.
 *
 *
 */
public class SendLogTask extends AsyncTask<Void, Void, Void> {
    private static final String FORMAT = "yyyy_MM_dd_HHmmss";
    private static final String GZIP = ".gz";
    private static final String TAG = "SendLogTask";
    private CommonMessages.CPCLogCopyMessage.Builder copyMsgBuilder;
    private String extractName = "PeerLocator.log";
    private String tmpFile = "logTmp";

    private long logTimeStamp;
    private String filename;

    private CrashPlanApplication app;

    public SendLogTask(CrashPlanApplication app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this.copyMsgBuilder = CommonMessages.CPCLogCopyMessage.newBuilder();
        this.logTimeStamp = System.currentTimeMillis();
        /*
         * The filename is the formatted timestamp of the log with a gzip extension.
         */
        String formattedTime = Time.getTimeString(new Date(this.logTimeStamp), FORMAT);
        // Gives a name of the form yyyy_MM_dd_HHmmss.gz; this name and logTimeStamp go on every
        // fragment and on the done message so they can be matched up.
        this.filename = formattedTime + GZIP;

        try {
            // -d dumps the current log and exits, so the read loop ends; -v process puts the pid
            // on each line, which the filter below depends on.
            String logFile = "logcat -d -v process";

            final Process process = Runtime.getRuntime().exec(logFile);
            /*
             * create log file - only add lines created by the same process as this app to the log
             * */
            try {
                this.createPidFilteredFile(process.getInputStream());
            } finally {
                process.destroy();
                process.getErrorStream().close();
                process.getOutputStream().close();
            }
            /*
            * read the compressed log file in chunks and send each chunk
            * */
            this.sendCompressedFile();
            /*
            * let the receiver know we are done sending chunks
            * */
            this.finish();
        } catch (Exception e) {
            // Any failure is only logged; the task always returns null and nothing is retried.
            CPLog.d(TAG, "SendLogTask failed", e);
        }
        return null;
    }

    private void createPidFilteredFile(InputStream is) throws Exception {
		/*
        only add lines created by the same process as this app to the log
		 */
        GZIPOutputStream gzOut = null;
        int pid = android.os.Process.myPid();
        // For pid 1234, "D( 1234) text" and "I(1234) text" match; lines from other processes are
        // dropped.
        String pattern = "\\w\\(\\s?" + pid + "\\).*";
        Pattern r = Pattern.compile(pattern);

        try {
            FileOutputStream fOut = this.app.getApplicationContext().openFileOutput(this.tmpFile, Context.MODE_PRIVATE);
            gzOut = new GZIPOutputStream(fOut, 16384);

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                if (r.matcher(line).matches()) {
                    gzOut.write((line + "\n").getBytes("UTF-8"));
                }
            }
        } finally {
            is.close();
            // Closing the gzip stream writes its trailer, so it has to happen before
            // sendCompressedFile reads the file.
            gzOut.close();
        }
    }

    private void sendCompressedFile() throws Exception {
		/*
		 * send the compressed file in fragments
		 */
        FileInputStream fIn = this.app.getApplicationContext().openFileInput(this.tmpFile);

        final int BUF_SIZE = 256 * 1024;
        BufferedInputStream is = null;
        try {
            // buffer of 256K per fragment
            byte[] outbuf = new byte[BUF_SIZE];
            int frag = 1;
            int bytesRead;
            is = new BufferedInputStream(fIn);
            // Each fragment is at most 256 KiB, so a 600 KiB file goes out as 256, 256 and 88 KiB;
            // only bytesRead bytes are sent.
            while ((bytesRead = is.read(outbuf, 0, BUF_SIZE)) != -1) {
                CPLog.d(TAG, "Sending Log[" + frag + "]");
                this.send(outbuf, bytesRead);
                frag++;
            }
        } finally {
            is.close();
        }
    }

    private void send( byte[] buffer, int length ) throws Exception {
        // One builder is reused for every fragment; each field is set again before every build.
        this.copyMsgBuilder.setFilename(this.filename);
        // copyFrom copies the slice, so refilling outbuf for the next fragment leaves earlier
        // payloads unchanged.
        this.copyMsgBuilder.setPayload(ByteString.copyFrom(buffer, 0, length));
        this.copyMsgBuilder.setLimit(length);
        this.copyMsgBuilder.setLogTimestamp(this.logTimeStamp);
        app.getCPC().sendRequest((RequestProtoWrapper) ProtoFactory.WrapMessage(this.copyMsgBuilder.build()), this);
    }

    private void finish() throws Exception {
        CommonMessages.CPCLogCopyDoneMessage.Builder builder = CommonMessages.CPCLogCopyDoneMessage.newBuilder();
        builder.setFilename(this.filename);
        builder.setLogTimestamp(this.logTimeStamp);
        builder.setExtractName(this.extractName);
        app.getCPC().sendRequest((RequestProtoWrapper) ProtoFactory.WrapMessage(builder.build()), this);
        // The temp file is deleted only after the done message; on failure it stays and the next
        // run overwrites it.
        app.getApplicationContext().deleteFile(this.tmpFile);
    }
}
