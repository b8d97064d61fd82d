/*
 * Declares a message type that reports a version and a minimum version.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

public interface IVersionMessage extends IMessage {

    public long getMinimumVersion();

    public long getVersion();
}
