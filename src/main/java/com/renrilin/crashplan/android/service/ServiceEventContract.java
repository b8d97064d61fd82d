/*
 * Holds the action and extra strings that the service's broadcast senders and their receivers must
 * agree on. Interface fields are implicitly public, static and final, so they are compile-time
 * constants. Several constant names differ from their string values: ACTION_PEER_JOINED,
 * EXTRA_TARGET_GUID, ACTION_SOCIAL_NETWORK_REFRESH_FAILED and ACTION_ORDERED_DEAUTHORIZE_CLIENT.
 * Receivers match on the string, so editing a value breaks existing listeners even when the name
 * stays.
 */
package com.renrilin.crashplan.android.service;

/**
 * Defines the action and extra names of the service event broadcasts, all prefixed with {@link #API_NS}.
 */
public interface ServiceEventContract {
    static final String API_NS = "com.renrilin.crashplan.android.service.ServiceEventContract.";

    /**
     * The string holds TARGET_PEER, which the constant name does not.
     */
    static final String EXTRA_TARGET_GUID = API_NS + "EXTRA_TARGET_PEER_GUID";

    static final String ACTION_PEER_JOINED = API_NS + "ACTION_PEER_CONNECT_JOINED";
    static final String ACTION_PEER_CONNECTING = API_NS + "ACTION_PEER_CONNECTING";
    static final String ACTION_PEER_CONNECTED = API_NS + "ACTION_PEER_CONNECTED";
    static final String ACTION_PEER_CONNECT_FAILED = API_NS + "ACTION_PEER_CONNECT_FAILED";
    static final String ACTION_PEER_DISCONNECTED = API_NS + "ACTION_PEER_DISCONNECTED";

    /** Broadcast Action: an error occurred within the client service */
    static final String ACTION_SERVICE_ERROR = API_NS + "ACTION_SERVICE_ERROR";
    /**
     * CPServiceEventBroadcaster fills this with a ServiceError or ArchiveError name(), so
     * receivers need the action to know which enum applies.
     */
    static final String EXTRA_ERROR_CODE = API_NS + "EXTRA_ERROR_CODE";
    static final String EXTRA_ERROR_MESSAGE = API_NS + "EXTRA_ERROR_MESSAGE";

    static final String ACTION_CPC_AUTHORIZED = API_NS + "ACTION_CPC_AUTHORIZED";
    static final String EXTRA_AUTHORITY_GUID = API_NS + "EXTRA_AUTHORITY_GUID";

    static final String ACTION_CPC_AUTHORIZATION_ERROR = API_NS + "ACTION_CPC_AUTHORIZATION_ERROR";

    static final String ACTION_SOCIAL_NETWORK_CHANGED = API_NS + "ACTION_SOCIAL_NETWORK_CHANGED";
    /**
     * The value starts with the ACTION_SOCIAL_NETWORK_CHANGED string, so a receiver matching by
     * prefix would catch both actions.
     */
    static final String ACTION_SOCIAL_NETWORK_REFRESH_FAILED = API_NS + "ACTION_SOCIAL_NETWORK_CHANGED_REFRESH_FAILED";

    static final String ACTION_NODES_DATA_LOADING_COMPLETE = API_NS + "ACTION_NODES_DATA_LOADING_COMPLETE";
    static final String EXTRA_NODES_DATA_LOADING_COMPLETE_UNIQUE_NODE = API_NS + "EXTRA_NODES_DATA_LOADING_COMPLETE_UNIQUE_NODE";
    static final String EXTRA_NODES_DATA_LOADING_COMPLETE_CHILD_NODES_COUNT = API_NS + "EXTRA_NODES_DATA_LOADING_COMPLETE_CHILD_NODES_COUNT";

    static final String ACTION_FILES_METADATA_RECEIVED = API_NS + "ACTION_FILES_METADATA_RECEIVED";
    static final String EXTRA_FILES_METADATA_UNIQUE_NODE = API_NS + "EXTRA_FILES_METADATA_UNIQUE_NODE";
    static final String EXTRA_FILES_METADATA_SOURCE_LENGTH = API_NS + "EXTRA_FILES_METADATA_SOURCE_LENGTH";
    static final String EXTRA_FILES_METADATA_SOURCE_TIME_STAMP = API_NS + "EXTRA_FILES_METADATA_SOURCE_TIME_STAMP";

    static final String ACTION_ARCHIVE_ERROR = API_NS + "ACTION_ARCHIVE_ERROR";

    /**
     * The value has no ORDERED part; CPServiceEventBroadcaster sends it with sendOrderedBroadcast.
     */
    static final String ACTION_ORDERED_DEAUTHORIZE_CLIENT = API_NS + "ACTION_DEAUTHORIZE_CLIENT";

    static final String ACTION_UPDATE_AVAILABLE = API_NS + "ACTION_UPDATE_AVAILABLE";

}
