package com.renrilin.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Runs a selector loop, registers channels with it and changes the interest ops of their keys.
 */
public interface ISelectorEngine {
    void start();

    void stop();

    boolean isRunning();

    /**
     * ops is the initial interest set. The returned proxy wraps the new key.
     */
    ISelectionKeyProxy registerChannel(SelectableChannel channel, int ops, Object attachment) throws IOException;

    /**
     * SelectorEngine returns false and leaves ops unchanged for null, invalid or cancelled keys.
     */
    boolean addInterestOp(SelectionKey key, int op);

    boolean removeInterestOp(SelectionKey key, int op);
}
