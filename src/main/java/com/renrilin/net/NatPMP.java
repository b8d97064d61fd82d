package com.renrilin.net;

import com.renrilin.io.Unsigned;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;

/**
 * This is a NAT-PMP client that talks UDP to the router on port 5351, and every request and
 * accepted response uses version 0.
 */
public class NatPMP
{
	private static final int DEVICE_PORT = 5351;

	private static final int MSG_DELAY = 250;
	
	private static final int MAX_WAIT = 64000;

	private static final byte VERSION = 0;

	private static final Logger log = Logger.getLogger(NatPMP.class.getName());

	private final InetAddress routerAddr;

	private interface OpCode
	{
		byte EXT_ADDR = 0;
		
		byte TCP_MAPPING = 2;
	}

	interface ResultCode
	{
		byte SUCCESS = 0;

		byte UNSUPPORTED_VER = 1;

		byte NOT_AUTHORIZIED = 2;

		byte NETWORK_FAILURE = 3;

		byte OUT_OF_RSRCS = 4;

		byte UNSUPPORTED_OP = 5;		
	}
	

	/**
	 * Anything not site-local is rejected with a bare Exception before the address is kept.
	 */
	public NatPMP(InetAddress routerAddr) throws Exception
	{
		if (!routerAddr.isSiteLocalAddress())
		{
			log.warn("NapPMP:: Only for site local addresses. routerAddr=" + routerAddr);
			throw new Exception();
		}
		this.routerAddr = routerAddr;
	}

	/** Send external address request to router
	 * @return external address advertised to router 
	 */
	public String getExternalAddress() throws PortUnreachableException, Exception
	{
		String extAddr = null;

		// Note External Address Request uses no data in request
		byte[] request = new byte[2];
		request[0] = VERSION;
		request[1] = OpCode.EXT_ADDR;

		// The reply layout is version, opcode, a 2-byte result at offset 2, a 4-byte uptime at 4
		// and an IPv4 address at 8.
		byte[] response = new byte[12];

		boolean rcvd = sendMsg(request, response, 5000);

		if (rcvd)
		{
			int resultCode = Unsigned.fromUnsignedShort(response, 2);
			// A non-zero result is logged only, and null is returned.
			if (resultCode != 0)
			{
				log.info(msg("getExternalAddress: ERROR! resultCode=" + resultCode));
			}
			else
			{
				long mappingUptime = Unsigned.fromUnsignedInt(response, 4);
				extAddr = Inet4Address.getAddressString(response, 8);
				log.info(msg("getExternalAddress: extAddr=" + extAddr + ", mappingUptime=" + mappingUptime));
			}
		}

		return extAddr;
	}

	public PortMapping createPortMapping(int internalPort, int externalPort, int lifetimeSeconds)
			throws PortUnreachableException, Exception
	{
		return mapPort(true, internalPort, externalPort, lifetimeSeconds);
	}

	public void deletePortMapping(int internalPort)
	{
		try
		{
			// A delete is a mapping request with external port 0 and lifetime 0. Failures are
			// logged, not thrown.
			mapPort(false, internalPort, 0, 0);
		}
		catch (PortUnreachableException e)
		{
			log.info(msg(" PortUnreachableException when deleting mapping - internalPort=" + internalPort + ", " + e));
		}
		catch (Exception e)
		{
			log.warn(msg(" Exception when deleting mapping - internalPort=" + internalPort + ", " + e));
		}
	}

	/** If create==true then a response is expected and a PortMapping is returned.  Otherwise null is returned. */
	private PortMapping mapPort(boolean create, int internalPort, int externalPort, int lifetimeSeconds)
			throws PortUnreachableException, Exception
	{
		PortMapping mapping = null;

		byte[] internal = Unsigned.toUnsignedShortArray(internalPort);
		byte[] external = Unsigned.toUnsignedShortArray(externalPort);
		byte[] lifetime = Unsigned.toUnsignedIntArray(lifetimeSeconds);

		// The 12-byte request holds version, opcode, 2 reserved bytes, internal port, requested
		// external port and a 4-byte lifetime.
		byte[] request = new byte[12];

		request[0] = VERSION; // version
		request[1] = OpCode.TCP_MAPPING; // opcode
		request[2] = 0; // reserved
		request[3] = 0;
		request[4] = internal[0]; // internalPort
		request[5] = internal[1]; // internalPort
		request[6] = external[0]; // requested external port
		request[7] = external[1]; // requested external port
		for (int i = 0; i < 4; i++)
		{
			request[i + 8] = lifetime[i]; // mapping lifetime
		}

		if (log.isTraceEnabled())
		{
			log.trace(msg("mapPort(" + create + "): Attempting port mapping internalPort=" + internalPort + ", externalPort=" + externalPort
					+ ", lifetimeSeconds=" + lifetimeSeconds));
		}

		// response is same size regardless if create or not
		byte[] response = new byte[16];

		// If this is for a delete use a smaller max wait time.
		boolean rcvd = sendMsg(request, response, create ? 5000 : 1000);

		// No reply throws an IOException, and deletePortMapping logs and swallows it.
		if (!rcvd)
		{
			throw new IOException(msg("mapPort(" + create + "): No response from router! internalPort=" + internalPort + ", externalPort="
					+ externalPort + ", lifetime=" + lifetimeSeconds));
		}

		int resultCode = Unsigned.fromUnsignedShort(response, 2);

		// A non-zero result code is logged and null is returned, without throwing.
		if (resultCode != 0)
		{
			log.info(msg("mapPort(" + create + "): resultCode ERROR! resultCode=" + resultCode));
		}
		else if (create)
		{
			// only parse response for create mappings.

			// 1 byte - response opcode is request opcode + 128
			short responseOpCode = Unsigned.fromUnsignedByte(response, 1);
			// A mapping reply must carry opcode 2 + 128 = 130.
			if (responseOpCode != (OpCode.TCP_MAPPING + 128))
			{
				log.info(msg("mapPort(" + create + "): responseOpCode ERROR! responseOpCode=" + responseOpCode));
			}
			else
			{
				// 2 bytes - external port assigned
				int responseExternalPort = Unsigned.fromUnsignedShort(response, 10);

				// 4 bytes - mapping time
				int responseLifetime = (int) Unsigned.fromUnsignedInt(response, 12);

				// The lifetime field is unsigned 32-bit cast to int, so values above 2^31-1 become
				// negative.
				mapping = new PortMapping(internalPort, responseExternalPort, responseLifetime);
				log.info(msg("mapPort(" + create + "): internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetime=" + lifetimeSeconds
						+ ", mapping=" + mapping));
			}
		}

		return mapping;
	}

	/**
	 * Send a message to the router and wait for its response, retrying the receive with a growing delay until wait is reached.
	 */
	private boolean sendMsg(byte[] request, byte[] response, long wait) throws PortUnreachableException, Exception
	{
		boolean rcvd = false;

		DatagramPacket recPkt = new DatagramPacket(response, response.length);

		DatagramSocket ds = new DatagramSocket();
		try
		{
		// With the socket connected, only datagrams from the router's port 5351 are received.
		ds.connect(routerAddr, DEVICE_PORT);
		ds.setSoTimeout(MSG_DELAY);

		DatagramPacket sendPkt = new DatagramPacket(request, request.length);
		// The request is sent once. Later rounds only listen again.
		ds.send(sendPkt);

		int delay = MSG_DELAY;
		
		// Each round is a 250 ms receive plus a sleep, and the delay triples from 250 to 750 to
		// 2250 to 6750. A wait of 5000 gives three receives over about 4 s, and 1000 gives two
		// over about 1.5 s.
		while (!rcvd && delay < wait && delay < MAX_WAIT)
		{
			try
			{
				ds.receive(recPkt);
				rcvd = true;
			}
			catch (SocketTimeoutException e)
			{
				ThreadUtils.delay(delay);
				delay = delay + (2 * delay);
			}
		}
		}
		finally
		{
			ds.close();
		}

		if (rcvd)
		{
			// 1 byte - version, if invalid the response is logged and treated as not received.

			short version = Unsigned.fromUnsignedByte(response, 0);
			// A reply with the wrong version counts as not received.
			if (version != VERSION)
			{
				log.info(msg("sendMsg: Invalid protocol version=" + version));
				rcvd = false;
			}
		}

		return rcvd;
	}

	private String msg(String m)
	{
		// This prefix goes on every log line, so entries from different routers can be told apart.
		return "NapPMP::" + m + ", routerAddr=" + routerAddr;
	}

}
