package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;

/**
 * A communication token for interactions with a connection for non-blocking IO framework.
 */
public interface IConnection {
    /**
     * Factory treats DISCONNECTED as "not yet connected": finishConnect completes only connections
     * in this state, and the notifier closes any context queued while in it.
     */
    public static final byte DISCONNECTED = 0;
    /**
     * Factory sets CONNECTED_SERVER on accepted connections and CONNECTED_CLIENT on ones it
     * connected out. Either state makes the notifier open the context.
     */
    public static final byte CONNECTED_SERVER = 1;
    public static final byte CONNECTED_CLIENT = 2;
    /**
     * Names are looked up by the state byte, for example STATES[2] is "CONNECTED_CLIENT". The
     * array must list names in the same order as the constants above.
     */
    public static final String[] STATES = { "DISCONNECTED", "CONNECTED_SERVER", "CONNECTED_CLIENT" };

    /**
     * Close the connection.
     */
    void close();

    /**
     * @return Context representation.
     */
    Context getContext();

    /**
     * Set the context to help guide by internal processing algorithms.
     */
    void setContext(Context ctxt);

    /**
     * Set the last read time.
     * 
     * @param time
     */
    void setLastReadTime(long time);

    /**
     * Set the last write time.
     * 
     * @param time
     */
    void setLastWriteTime(long time);

    /**
     * @return the lastReadTime
     */
    long getLastReadTime();

    /**
     * @return the lastWriteTime
     */
    long getLastWriteTime();

    /**
     * Set the IO state per STATES.
     * 
     * @param state
     */
    void setState(byte state);

    /**
     * Get the IO state. Use to determine what operations are acceptable.
     * 
     * @return the current state.
     */
    byte getState();

    /**
     * Public read method; may use IOCounter if configured and may be throttled.
     * 
     * @return number of bytes read by last read operation
     */
    int read() throws IOException;

    /**
     * Write a DataBufferList.
     * 
     * @param dataToWrite
     */
    void write(DataBufferList dataToWrite) throws IOException;

    /**
     * @return the pending data to write, or null if there is none.
     */
    DataBufferList getDataBufferList() throws IOException;

    /**
     * @return read rate in bytes per second.
     */
    double getReadRateInBytesPerSec();

    /**
     * @return average read rate in bytes per second.
     */
    double getAverageReadRateInBytesPerSec();

    /**
     * @return write rate in bytes per second.
     */
    double getWriteRateInBytesPerSec();

    /**
     * @return average write rate in bytes per second.
     */
    double getAverageWriteRateInBytesPerSec();

}
