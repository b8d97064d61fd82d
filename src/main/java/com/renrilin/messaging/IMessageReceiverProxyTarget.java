package com.renrilin.messaging;

/**
 * Marks an object that takes the response to its own request through a MessageReceiverProxy: the
 * proxy calls its receive methods instead of those of the proxy's own target.
 */
public interface IMessageReceiverProxyTarget {
}
