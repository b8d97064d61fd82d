package com.renrilin.event;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Basic implementation of IListener.
 * <p/>
 * Automatically searches over the given target for a method with one of the following signatures,
 * walking up the event's class hierarchy:
 * <p/>
 * public void handleEvent( EventClass event )
 * <p/>
 * public void handle EventClass( EventClass event ) (simple class name, without package or outer class)
 * <p/>
 * If no match is found, the event is ignored.
 * <p/>
 * If you have a component with multiple listen methods, you might want to have one Listener object for each
 * method rather than using one Listener to target the component.
 *
 */

@SuppressWarnings("unchecked")
public class Listener implements IListener {
  public final String METHOD_PREFIX = "handle";
  
  private final Object target;
	
	//cache mapping EventClass to method
	private final HashMap<Class, Method> methodCache;

	public Listener(final Object target) {
		this.target = target;
		methodCache = new HashMap<Class, Method>();
	}
	
	public void handleEvent(final IEvent event) {
		final Method method = findMethod(event.getClass());
		if (method != null) {
			try {
				method.invoke(target, new Object[] { event } );
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private final Method findMethod(final Class paramType) {
		Method method = null;
		synchronized(this) {
			method = methodCache.get(paramType);
		}
		if ( method == null ) {
			Method testMethod = null;
			Class eventClass = paramType;
			while ( method == null && !eventClass.equals(Object.class) && !eventClass.equals((Object.class))) {
				String methodName = "handleEvent";
				try {
					testMethod = target.getClass().getMethod(methodName, new Class[] {eventClass});
					if (testMethod != null) {
						method = testMethod;
					}
				} 
				catch (final NoSuchMethodException ex) {
					try {
						String className = eventClass.getName();
						int pos = className.lastIndexOf('$');
						if (pos > 0) {
							className = className.substring(pos+1);
						}
						methodName = METHOD_PREFIX + className.substring(className.lastIndexOf('.')+1);
						testMethod = target.getClass().getMethod(methodName, new Class[] {eventClass});
						if (testMethod != null) {
							method = testMethod;
						}
					}
					catch (final NoSuchMethodException e) {
						eventClass = eventClass.getSuperclass();
					}
				}
			}
			synchronized(this) {
				methodCache.put(paramType, method);
			}
		}
		return method;
	}

	
	public String toString() {
		return super.toString()+": target="+target;
	}

	/**
	 * Checks if both objects' targets are equivalent
	 */
	public boolean equals(Object o) {
		if (o instanceof Listener) {
			Listener l = ( Listener )o; 
			if ( target != null && l.target != null ) {
				return target.equals(l.target);
			}		
		}
		return false;
	}
	
	public int hashCode() {
		return target == null ? super.hashCode() : target.hashCode();
	}
}
