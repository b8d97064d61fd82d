/*
 * Extends a location with a peer id, a last-activity time and a validity flag, none of which take
 * part in the inherited comparison by address and port.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;

import java.io.Serializable;
import java.util.Date;

public class PeerLocationM12 extends LocationM12 implements Serializable
{
    private static final long serialVersionUID = -1L;
    private long peerId;
    /**
     * Set to the creation time; the getter hands out this same Date object.
     */
    private Date lastActivity = new Date();
    private boolean valid;

    public PeerLocationM12()
    {
        super();
    }

    public PeerLocationM12(final long peerId, final ILocation location)
    {
        // Only address and port are copied from the source location; its timeout is not.
        super(location.getAddress(), location.getPort());
        this.peerId = peerId;
    }

    public PeerLocationM12(final long peerId, final String address, final int port)
    {
        super(address, port);
        this.peerId = peerId;
    }

    public void setPeerId(final long peerId)
    {
        this.peerId = peerId;
    }

    public long getPeerId()
    {
        return this.peerId;
    }

    public Date getLastActivity()
    {
        return this.lastActivity;
    }

    public void setLastActivity(final Date lastActivity)
    {
        this.lastActivity = lastActivity;
    }

    public boolean isValid()
    {
        return this.valid;
    }

    public void setValid(final boolean valid)
    {
        this.valid = valid;
    }

    @Override
    public String toString()
    {
        return "[" + this.peerId + "@" + this.getFullAddress() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
