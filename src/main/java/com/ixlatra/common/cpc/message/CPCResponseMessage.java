package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerResponseMessage;

/**
 * Base of the CPC's answers to a client: a peer response sent by the CPC.
 */
public abstract class CPCResponseMessage extends PeerResponseMessage {

    private static final long serialVersionUID = -1046539424356740937L;

    public CPCResponseMessage() {
        super();
    }
}
