/*
 * Groups one connection's messages with their enqueue time; a queue worker hands each message to
 * its session, then notifies the connection.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;

import java.util.ArrayList;

class MessageQueuePacket {

    final ArrayList<IMessage> messages = new ArrayList<IMessage>(75);

    final MessageConnection connection;

    long enqueuedTime;

    public MessageQueuePacket(MessageConnection connection) {
        this.connection = connection;
    }
}
