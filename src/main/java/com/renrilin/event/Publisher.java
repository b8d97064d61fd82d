/*
 * Routes events to listeners by class: a registry maps each registered event class to an
 * EventClass holding the PublisherListener wrappers subscribed to it, and each wrapper remembers
 * its EventClasses so it can detach. Sending walks a snapshot of the registered classes and
 * delivers to every class the event is an instance of, so superclass and interface registrations
 * also match. Registration, dispatch and removal hold the locks on the shared maps and sets only
 * briefly and iterate over copies.
 */
package com.renrilin.event;

import com.renrilin.logging.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple Publisher event service.  Events are pushed from objects and delivered to any listening targets.
 * <p/>
 * Once an object pushes an event using the send( event ) method, all objects listening to the event class
 * will have their IListener interface called.
 * <p/>
 * If you need to listen to all events, you should use the EventClass "IEvent".
 * <p/>
 * <b>Example:</b>
 * <code><pre>
 * 	Publisher publisher = new Publisher();
 *
 * 	// set up a listener for all refresh events
 *	publisher.addListener(new StatusListener(), MyRefreshEvent.class);
 *
 *	// send a refresh event
 *	publisher.send(new MyRefreshEvent(status));
 * </pre></code>
 *
 */

public class Publisher {
	
  private static final Logger log = Logger.getLogger(Publisher.class.getName());

  /**
   * Empty array passed to toArray only to fix the result type.
   */
  private static final Class[] ClassType = new Class[0];

  private static final PublisherListener[] publisherListenerType = new PublisherListener[0];

  /**
   * One EventClass per registered class; entries are created on first listen and kept after their
   * listeners leave.
   */
  private final Map<Class, EventClass> eventClasses;
  /**
   * Keyed by the caller's listener, so adding the same listener again reuses its wrapper.
   */
  private final Map<IListener, PublisherListener> listeners;

  public Publisher() {
    eventClasses = new HashMap();
    listeners = new LinkedHashMap();
  }

  public void clear() {
    listeners.clear();
    eventClasses.clear();
  }

  public int getNumListeners() {
    synchronized (listeners) {
      return listeners.size();
    }
  }

  /**
   * Builds the event reflectively through a public constructor taking one Object; if that fails
   * the error is logged and send still runs with a null event.
   */
  @Deprecated
  public void send(final Class eventClassName, final Object source) {
    Event event = null;
    try {
      Class cls = eventClassName;
      Constructor c = cls.getConstructor(new Class[]{Object.class});
      event = (Event) c.newInstance(new Object[]{source});
    }
    catch (final Exception e) {
      log.error("Unable to send event", e);
    }
    send(event);
  }

  /* This is the workhorse method that insures events get to their listeners. */
  public void send(IEvent event) {
    if(log.isTraceEnabled())
      log.trace("event=" + event);

    sendEvent(event);
  }

  /**
   * A listener subscribed to two matching classes, say a concrete event class and IEvent, receives
   * the event once per class; HashMap key order sets the delivery order.
   */
  protected final void sendEvent(IEvent event) {
    Class[] eventClasses;
    synchronized(this.eventClasses) {
      eventClasses = this.eventClasses.keySet().toArray(ClassType);
    }

    int len = eventClasses.length;
    for (int i = 0; i < len; i++) {
      Class eventClassType = eventClasses[i];
      if (eventClassType.isInstance(event)) {
        EventClass eventClass;
        synchronized(this.eventClasses) {
          eventClass = this.eventClasses.get(eventClasses[i]);
        }
        eventClass.send(event);
      }
    }
  }

  public final void addListener(IListener listener, Class eventClassType) {
    addListener(listener, new Class[]{eventClassType});
  }

  /**
   * The wrapper is found or created under the listeners lock, then subscribed to each class
   * outside that lock.
   */
  public final void addListener(IListener listener, Class... eventClassType) {
    if (listener == null) throw new RuntimeException("Listener Class is null");

    PublisherListener pListener = null;
    synchronized (listeners) {
      pListener = listeners.get(listener);
      if (pListener == null) {
        pListener = new PublisherListener(listener);
        listeners.put(listener, pListener);
      }
    }

    for(Class ec : eventClassType) {
      if (log.isTraceEnabled())
        log.trace("adding listener=" + listener + ", EventClass=" + ec);

      pListener.startListening(ec);
    }
  }

  /**
   * Detaches the wrapper from each EventClass it joined; the EventClass entries themselves stay
   * registered.
   */
  public final void removeListener(IListener listener) {
    PublisherListener pListener = null;
    synchronized (listeners) {
      pListener = listeners.remove(listener);
    }
    if (pListener != null) {
      if (log.isTraceEnabled()) log.trace("removeListener(): listener=" + pListener.name);
      pListener.stopListening();
    }
  }


  class EventClass {
    private final HashSet listeners = new HashSet();
    protected Class eventClassType;
    private final String name;

    public EventClass(Class eventClassType) {
      if (eventClassType == null) throw new RuntimeException("Null event class type given");

      this.eventClassType = eventClassType;
      name = eventClassType.getName();
    }

    /**
     * Iterates a copied array, so listeners may be added or removed during delivery.
     */
    public final void send(IEvent event) {
      PublisherListener[] pListeners = getListeners();
      int len = pListeners.length;
      for (int i = 0; i < len; i++) {
        pListeners[i].send(event);
      }
    }

    public final PublisherListener[] getListeners() {
      synchronized (this) {
        return (PublisherListener[]) listeners.toArray(publisherListenerType);
      }
    }

    public void addListener(PublisherListener pListener) {
      synchronized (this) {
        listeners.add(pListener);
      }
    }

    public void removeListener(PublisherListener pListener) {
      synchronized (this) {
        listeners.remove(pListener);
      }
    }

    public boolean equals(Object object) {
      return object != null && object instanceof EventClass && equals((EventClass) object);
    }

    /**
     * Two EventClass objects are equal when they wrap the same class.
     */
    public boolean equals(EventClass eventClass) {
      return eventClass == null ? false : eventClassType.equals(eventClass.eventClassType);
    }

    public String toString() {
      return "EventClass (" + name + ")";
    }
  }


  class PublisherListener {
    private final HashSet<EventClass> eventClasses = new HashSet(3);
    private final IListener listener;
    private final String name;

    public PublisherListener(IListener listener) {
      this.listener = listener;
      name = listener.getClass().getName();
    }

    /**
     * Any Throwable from the listener is logged and swallowed, so the remaining listeners still
     * receive the event.
     */
    public final void send(IEvent event) {
      try {
        listener.handleEvent(event);
      }
      catch (final Throwable e) {
        log.error("Error handling event= " + event + ".  Removing listener and rethrowing cause...", e);
      }
    }

    /**
     * Get-or-create under the registry lock keeps one EventClass per class even when threads race;
     * the contains check stops a class subscribed twice from delivering twice.
     */
    public final void startListening(Class eventClassType) {
      EventClass eventClass = null;
      synchronized (Publisher.this.eventClasses) {
        eventClass = (EventClass) Publisher.this.eventClasses.get(eventClassType);
        if (eventClass == null) {
          eventClass = new EventClass(eventClassType);
          Publisher.this.eventClasses.put(eventClassType, eventClass);
        }
      }

      synchronized (this) {
        if (!eventClasses.contains(eventClass)) {
          this.eventClasses.add(eventClass);
          eventClass.addListener(this);
        }
      }
    }

    /**
     * Called only after the wrapper has left the listeners map, so a later addListener builds a
     * fresh wrapper.
     */
    public final void stopListening() {
      synchronized (this) {
        for (EventClass eventClass : eventClasses) {
          eventClass.removeListener(this);
        }
      }
    }
  }
}
