/*
 * Base for single configuration values that can be locked, flagged for publishing and observed.
 * Listeners register for an event class. The item keeps one event instance per class, bound to
 * itself, and publishChangeEvents sends each of these through the Publisher. The publisher and
 * event list are transient and are created on the first addListener, so a deserialized item has no
 * listeners until they are added again.
 */
package com.renrilin.config;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AConfigItem implements Serializable {
	private static final long serialVersionUID = -4494339787896242605L;
	private static final Logger log = Logger.getLogger( AConfigItem.class.getName() );

	private transient List<AConfigItemModifiedEvent> events;

	private boolean locked;
	private boolean publish;

	private transient Publisher publisher;

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Returns this so calls can be chained; ConfigItem narrows the return type.
	 */
	public AConfigItem setLocked( boolean locked ) {
		this.locked = locked;
		return this;
	}

	public boolean isPublish() {
		return publish;
	}

	public AConfigItem setPublish( boolean publish ) {
		this.publish = publish;
		return this;
	}

	/**
	 * Adds a listener with an event instance type which they will be notified for.
	 * 
	 * @param listener
	 * @param eventClass
	 */
	public synchronized void addListener( IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass ) {
		try {
			boolean exists;
			if( publisher == null ) {
				publisher = new Publisher();
				events = new ArrayList<AConfigItemModifiedEvent>( 1 );
			}

			exists = false;
			for( AConfigItemModifiedEvent e : events ) {
				// isInstance means an existing event of a subclass also counts, so no second event
				// is created for the requested class.
				if( eventClass.isInstance( e ) ) {
					exists = true;
					break;
				}
			}

			if( !exists ) {
				// The event class needs an accessible no-argument constructor; any failure here
				// surfaces as RuntimeException.
				AConfigItemModifiedEvent event = eventClass.newInstance();
				event.setConfigItem( this );
				events.add( event );
			}

			// The listener is added even when the event already exists, so several listeners share
			// one event instance.
			publisher.addListener( listener, eventClass );
		} catch( Exception e ) {
			throw new RuntimeException( "Exception adding listener to ConfigItem." + " eventClass=" + eventClass + ", "
					+ this );
		}
	}

	public synchronized void removeListener( IListener listener ) {
		if( publisher != null ) {
			publisher.removeListener( listener );
		}
	}

	/**
	 * <p>
	 * Sends the registered AConfigItemModifiedEvents to the listeners. A shallow copy of the events is published so a
	 * listener may alter the registered events while publishing.
	 */
	protected final void publishChangeEvents() {
		if( ( publisher != null ) && ( events != null ) ) {
			List<AConfigItemModifiedEvent> copy;
			// The list is copied under the same monitor that addListener holds, and the events are
			// sent outside it.
			synchronized( this ) {
				copy = new ArrayList<AConfigItemModifiedEvent>( events );
			}

			for( AConfigItemModifiedEvent event : copy ) {
				try {
					publisher.send( event );
				} catch( RuntimeException e ) {
					String msg = "Exception publishing AConfigItemModifiedEvent " + event + ", " + e + ", " + this;
					log.warn( msg, new DebugException( msg, e ) );
					assert false : msg;
				}
			}
		}
	}

	/**
	 * The opening bracket is left open so subclasses can append fields and close it, as ConfigItem
	 * does.
	 */
	public String toStringDebug() {
		StringBuilder sb = new StringBuilder();
		sb.append( LangUtils.getClassShortName( getClass() ) ).append( "@" ).append( hashCode() ).append( "[ " );
		sb.append( "locked = " ).append( locked );
		if( publish ) {
			sb.append( ", publish = " ).append( publish );
		}
		return sb.toString();
	}
}
