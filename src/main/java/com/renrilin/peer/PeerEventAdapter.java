/*
 * Routes each incoming peer event to the typed handleEvent overload that matches its class, so a
 * listener subclass only overrides the overloads it cares about; every typed overload is empty
 * here.
 */
package com.renrilin.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;

/**
 * Listener for peer events that hands each event to the handleEvent method of its type. The
 * methods do nothing here; subclasses override the ones they need.
 */
public abstract class PeerEventAdapter implements IListener {

    public PeerEventAdapter() {
        super();
    }

    /**
     * Events of any other type fall through every branch and are ignored; the six event classes
     * each extend PeerEvent directly, so no branch can shadow another.
     */
    @Override
    public void handleEvent(IEvent event) {
        if (event instanceof JoinEvent) {
            // The cast picks the typed overload at compile time; without it the call would bind to
            // handleEvent(IEvent) and recurse forever.
            handleEvent((JoinEvent) event);
        } else if (event instanceof ConnectingEvent) {
            handleEvent((ConnectingEvent) event);
        } else if (event instanceof ConnectedEvent) {
            handleEvent((ConnectedEvent) event);
        } else if (event instanceof DisconnectedEvent) {
            handleEvent((DisconnectedEvent) event);
        } else if (event instanceof ConnectFailedEvent) {
            handleEvent((ConnectFailedEvent) event);
        } else if (event instanceof ConnectAttemptCycleFailedEvent) {
            handleEvent((ConnectAttemptCycleFailedEvent) event);
        }
    }

    public void handleEvent(JoinEvent event) {
    }

    public void handleEvent(ConnectingEvent event) {
    }

    public void handleEvent(ConnectedEvent event) {
    }

    public void handleEvent(DisconnectedEvent event) {
    }

    public void handleEvent(ConnectFailedEvent event) {
    }

    public void handleEvent(ConnectAttemptCycleFailedEvent event) {
    }
}
