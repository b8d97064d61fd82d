package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;

/**
 * A legacy message whose payload is encrypted with the session cipher when a security provider
 * is in use.
 */
public interface ISecureMessage extends IMessage {
}
