/*
 * Plain mutable settings that MessageProvider reads at construction. The buffer sizes,
 * maxMessageSize and securityEnabled are read again through its getters, so later changes to them
 * still reach new connections.
 */
package com.renrilin.messaging.nio;

import com.renrilin.crypto.SymmetricAlgorithm;

import java.security.KeyPair;

public class MessageProviderOptions {

	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes.
	 */
	public static final int DEFAULT_MAX_MESSAGE_SIZE = 20*1024*1024;

	public String name;
	/**
	 * Passed with name to the MessageQueue constructor.
	 */
	public int numWorkers = 1;
	/**
	 * These five sizes default to 0, which MessageConnectionHandler treats as leaving the
	 * connection's own setting unchanged.
	 */
	public int inboundMessageBufferSize;
	public int outboundMessageBufferSize;
	public int outboundMessageBufferPriorityOverflow;
	public int siteLocalInboundMessageBufferSize;
	public int siteLocalOutboundMessageBufferSize;
	/**
	 * Passed unchanged to the channel factory's socket buffer setters.
	 */
	public int socketSendBufferSize = -1;
	public int socketReceiveBufferSize = -1;
	/**
	 * When true, the constructor builds a SecurityProvider from keyPair, symmetricAlgorithm and
	 * numSecurityProviderWorkers.
	 */
	public boolean securityEnabled = false;
	public int numSecurityProviderWorkers = 1;
	public boolean securityProviderDHOnly = false;
	public boolean securityProviderPK = true;
	public SymmetricAlgorithm symmetricAlgorithm = SymmetricAlgorithm.AES;
	public boolean encryptHeaders = false;

	/**
	 * siteLocalTrafficClass goes to the channel factory's LAN traffic class setter, and
	 * trafficClass goes to the general one.
	 */
	public int siteLocalTrafficClass = 0;
	public int trafficClass = 0;
	public boolean tcpNoDelay = false;
	/**
	 * Handed to the SessionManager constructor.
	 */
	public boolean watchNetworkInterfaces = false;
	/**
	 * Copied once into MessageProvider's discardMessages, which each new connection then receives.
	 */
	public boolean discardMessages = false;
	public KeyPair keyPair;
	// Max message size constrains the largest message size we'll process
	// Currently the system defaults to 20M
	public int maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("MessageProviderOptions[");
		b.append("name = ").append(name);
		b.append(", numWorkers = ").append(numWorkers);
		b.append(", socketSendBufferSize = ").append(socketSendBufferSize);
		b.append(", socketReceiveBufferSize = ").append(socketReceiveBufferSize);
		b.append(", securityEnabled = ").append(securityEnabled);
		b.append(", securityProviderPK = ").append(securityProviderPK);
		// securityProviderDHOnly appears in the text only when it is true.
		if (securityProviderDHOnly) b.append(", securityProviderDHOnly = ").append(securityProviderDHOnly);
		b.append(", numSecurityProviderWorkers = ").append(numSecurityProviderWorkers);
		b.append(", symmetricAlgorithm = ").append(symmetricAlgorithm);
		b.append(", siteLocalTrafficClass = ").append(siteLocalTrafficClass);
		b.append(", trafficClass = ").append(trafficClass);
		b.append(", tcpNoDelay = ").append(tcpNoDelay);
		b.append(", watchNetworkInterfaces = ").append(watchNetworkInterfaces);
		b.append(", discardMessages = ").append(discardMessages);
		b.append(", inboundMessageBufferSize = ").append(inboundMessageBufferSize);
		b.append(", outboundMessageBufferSize = ").append(outboundMessageBufferSize);
		b.append(", siteLocalInboundMessageBufferSize = ").append(siteLocalInboundMessageBufferSize);
		b.append(", siteLocalOutboundMessageBufferSize = ").append(siteLocalOutboundMessageBufferSize);
		b.append(", outboundMessageBufferPriorityOverflow = ").append(outboundMessageBufferPriorityOverflow);
		b.append(", maxMessageSize = ").append(maxMessageSize);
		b.append("]");
		return b.toString();
	}

}
