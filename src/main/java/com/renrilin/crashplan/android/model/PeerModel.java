package com.renrilin.crashplan.android.model;

/** Model representing a peer that can display remote status */
public class PeerModel {

    public enum ConnectState {
        CONNECTED, CONNECTING, DISCONNECTED, CONNECT_FAILED, CONNECTED_HOST
    }
    /**
     * Null until a state is first assigned.
     */
    public ConnectState connectStatus;

    /** User that owns the peer */
    public User user;

    /** Device of the peer */
    public Device device;

    /** Number of unread chats */
    public int unreadChats = 0;
}
