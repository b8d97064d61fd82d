/*
 * Chooses between writing output to a file and collecting it in memory, based on an int mode given
 * to the constructor.
 */
package com.renrilin.crashplan.android.service.archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Used to switch between output streams, namely file and byte-array-output
 */
class StreamFactory {
    public static final int CREATE_FILE_STREAMS = 0;
    public static final int CREATE_IN_MEMORY_STREAMS = 1;

    public int createStreamType = CREATE_FILE_STREAMS;

    public StreamFactory(int streamCreationType) {
        createStreamType = streamCreationType;
    }

    /**
     * Any mode other than CREATE_IN_MEMORY_STREAMS opens destinationFile, which can throw
     * FileNotFoundException; the in-memory branch ignores the file.
     */
    public OutputStream createOutputStream(File destinationFile) throws FileNotFoundException {
        return createStreamType == CREATE_IN_MEMORY_STREAMS ? new ByteArrayOutputStream()
                : new FileOutputStream(destinationFile);
    }
}
