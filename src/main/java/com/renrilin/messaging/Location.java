/*
 * Holds a host and port taken from "host:port" text, an InetSocketAddress or another ILocation,
 * plus a timeout. Setting the address validates it and splits off any embedded port. Equality,
 * ordering and hashing all work on the "address:port" string, so the timeout never affects them. A
 * location without an address has a null full address. The host and port convert to and from a
 * protobuf Location message.
 */
package com.renrilin.messaging;

import com.renrilin.net.InetAddressUtil;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Locale;

public class Location implements ILocation, Serializable, Comparable<ILocation>, IProtobufSerializable {
	private static final long serialVersionUID = -1L;

	public final static char SEP = ':';
	public static final String ALL_IPS = "0.0.0.0";

	private String address;
	private int port;
	private int timeout;

	public static String ensurePort(String hostPort, int defaultPort) {
		String result = hostPort;
		Location location = new Location(hostPort);
		if (location.getPort() <= 0) {
			location.setPort(defaultPort);
			result = location.getFullAddress();
		}
		return result;
	}

	public Location() {

	}

	public Location(String hostPort) {
		this.setAddress(hostPort);
	}

	public Location(ILocation toCopy) {
		this(toCopy.getAddress(), toCopy.getPort());
	}

	/**
	 * getAddress() is null for an unresolved InetSocketAddress, so this throws
	 * NullPointerException in that case.
	 */
	public Location(InetSocketAddress isa) {
		this(isa.getAddress().getHostAddress(), isa.getPort());
	}

	/**
	 * The address is set before the port, so an explicit port overrides any port embedded in the
	 * address text.
	 */
	public Location(String address, int port) {
		this.setAddress(address);
		this.setPort(port);
	}

	@Override
    public String getFullAddress() {
		// A port of zero still yields "host:0"; only a missing address gives null.
		return LangUtils.hasValue(this.address) ? this.address + ":" + this.port : null;
	}

	@Override
    public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		// Empty text clears the address but leaves the current port untouched; text without a port
		// also keeps the current port.
		if (!LangUtils.hasValue(address)) {
			this.address = null;
		} else {
			if (!InetAddressUtil.isValidAddress(address, false, true, true)) {
				throw new IllegalArgumentException("Invalid address " + address);
			}
			HostAndPort hp = HostAndPort.fromString(address);
			this.address = hp.getHost();

			if (hp.hasPort()) {
				setPort(hp.getPort());
			}
		}
	}

	@Override
    public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
    public String toString() {
		return getFullAddress();
	}

	public boolean equals(ILocation location) {
		return compareTo(location) == 0;
	}

	/**
	 * Compares address:port only
	 */
	@Override
    public int compareTo(ILocation loc) {
		String st1 = this.getFullAddress();
		String st2 = loc.getFullAddress();
		// Ports are compared as text, so ordering is lexical: "h:10" sorts before "h:9".
		return LangUtils.compare(st1, st2, false);
	}

	@Override
    public boolean equals(Object l) {
		// Arguments that are not an ILocation fall back to Object identity equality.
		return l instanceof ILocation ? this.equals((ILocation)l) : super.equals(l);
	}

	@Override
	public int hashCode() {
		String full = getFullAddress();
		// Lowercasing with the ROOT locale makes hostnames that differ only in case hash alike; a
		// missing address hashes to 0.
		return full == null ? 0 : full.toLowerCase(Locale.ROOT).hashCode();
	}

	public boolean isFullAddressValid() {
		// Requires an address and a port in the range 1 to 65535.
		return LangUtils.hasValue(this.address) && this.port > 0 && this.port <= 65535;
	}

	/**
	 * Returns null for empty text or a missing or out-of-range port, but invalid address text
	 * still throws IllegalArgumentException from the constructor.
	 */
	public static Location getValidLocation(String fullAddress) {
		Location l = null;
		if (LangUtils.hasValue(fullAddress)) {
			Location tmp = new Location(fullAddress);
			if (tmp.isFullAddressValid()) {
				l = tmp;
			}
		}
		return l;
	}

	@Override
	public Message toProtobuf() {
		MessagingMessages.Location.Builder b = MessagingMessages.Location.newBuilder();
		// Protobuf builders reject null, so a missing address is left unset.
		if (getAddress() != null) {
			b.setAddress(this.getAddress());
		}
		b.setPort(this.getPort());
		return b.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof MessagingMessages.Location)) {
			throw new ProtoException("Could not deserialize Location. The incoming protobuf message is invalid.");
		}

		MessagingMessages.Location incomingLocation = (MessagingMessages.Location)message;
		// These fields are assigned directly, which bypasses setAddress validation; an unset
		// address arrives as the protobuf default, not null.
		this.port = incomingLocation.getPort();
		this.address = incomingLocation.getAddress();
	}
}
