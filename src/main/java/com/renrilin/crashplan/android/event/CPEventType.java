/*
 * Kinds of event a CPEvent can carry; parcels store the constant's name, so renaming one changes
 * what gets decoded.
 */
package com.renrilin.crashplan.android.event;

public enum CPEventType {
	SOCIAL_NETWORK_CHANGED,
	PEER_CONNECTING,
	PEER_CONNECTED,
	PEER_JOINED,
	PEER_DISCONNECTED,
	PEER_CONNECT_FAILED,
	PEER_CPC_CONNECT_CHANGED,
	CPC_AUTHORIZED,
	CPC_AUTHORIZE_FAILED,
	AUTHORITY_AUTHORIZED, 
	AUTHORITY_AUTHORIZE_FAILED,
	PEER_EVENT_LOGGED,
	CONNECTION_DISCOVERY_STATUS_EVENT,
	MESSAGE_OUT_OF_SEQUENCE,
}
