/*
 * Holds a host address, port and timeout as a serializable, comparable location that can be built
 * from a "host:port" string, another ILocation, a socket address or explicit parts. Ordering and
 * the ILocation overload of equals both compare the "address:port" text from getFullAddress
 * through LangUtils.compare, so the timeout plays no part in either, nor in toString.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class LocationM12 implements ILocation, Serializable, Comparable
{
    private static final long serialVersionUID = -1L;
    private int timeout;
    private String address;
    private int port;

    public LocationM12()
    {
    }

    public LocationM12(final String hostPort)
    {
        if (LangUtils.hasValue(hostPort))
        {
            // Splits on the colon: "node1:4282" gives address "node1" and port 4282, and segments
            // past the second are ignored. A missing port leaves 0, and a non-numeric one makes
            // parseInt throw NumberFormatException.
            final String[] split = hostPort.split("[:]"); //$NON-NLS-1$
            if (split.length > 0)
            {
                if (LangUtils.hasValue(split[0]))
                {
                    this.address = split[0];
                }
                if (split.length > 1)
                {
                    if (LangUtils.hasValue(split[1]))
                    {
                        this.port = Integer.parseInt(split[1]);
                    }
                }
            }
        }
    }

    public LocationM12(final ILocation location)
    {
        this(location.getAddress(), location.getPort());
    }

    public LocationM12(final InetSocketAddress address)
    {
        // Uses the numeric IP text of the socket address, not its host name.
        this(address.getAddress().getHostAddress(), address.getPort());
    }

    public LocationM12(final String address, final int port)
    {
        this.setAddress(address);
        this.setPort(port);
    }

    public LocationM12(final String address, final int port, final int timeout)
    {
        this.setAddress(address);
        this.setPort(port);
        this.setTimeout(timeout);
    }

    @Override
    public String getFullAddress()
    {
        return this.address + ":" + this.port; //$NON-NLS-1$
    }

    @Override
    public String getAddress()
    {
        return this.address;
    }

    public void setAddress(final String address)
    {
        this.address = address;
    }

    @Override
    public int getPort()
    {
        return this.port;
    }

    public void setPort(final int port)
    {
        this.port = port;
    }

    public int getTimeout()
    {
        return this.timeout;
    }

    public void setTimeout(final int timeout)
    {
        this.timeout = timeout;
    }

    @Override
    public String toString()
    {
        return this.getFullAddress();
    }

    /**
     * Overloads rather than overrides Object.equals, so it is picked only when the argument's
     * static type is ILocation.
     */
    public boolean equals(final ILocation location)
    {
        return this.compareTo(location) == 0;
    }

    public int compareTo(final Object o)
    {
        // Any argument that is not an ILocation fails this cast with ClassCastException.
        final ILocation l = (ILocation) o;
        final String st1 = this.getFullAddress();
        final String st2 = l.getFullAddress();
        return LangUtils.compare(st1, st2, false);
    }
}
