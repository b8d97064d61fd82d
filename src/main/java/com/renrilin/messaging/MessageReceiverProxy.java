package com.renrilin.messaging;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.message.IResponseMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/*
 * Proxy that can be added to a MessageHandler to allow multiple
 * receiveXXX methods to be called.
 * 
 * This simplifies the MessageHandler code itself because it does not need
 * to construct the if{} then{}
 */
public class MessageReceiverProxy implements IMessageReceiver {
	private final static Logger log = Logger.getLogger(MessageReceiverProxy.class.getName());

	private Object target;

	public final String METHOD_PREFIX = "receive";// Methods must have this prefix and be free of the base class package prefix.

	private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

	public MessageReceiverProxy() {
		super();
	}

	public MessageReceiverProxy(Object target) {
		super();
		setTarget(target);
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * A response that names its own receiver goes straight to that receiver, except when the
	 * receiver is this proxy, which would recurse. Otherwise the response's proxy target, or else
	 * this proxy's target, handles the message.
	 */
	@Override
    public void receiveMessage(IMessage m) {
		Object intendedTarget;
		if (m instanceof IResponseMessage) {
			IResponseMessage rm = (IResponseMessage)m;
			IMessageReceiver r = rm.getMessageReceiver();
			if (r != null && r != this) {
				r.receiveMessage(m);// tricky if we pass ourself!
				return;
			} else {
				if (rm.getMessageReceiverProxyTarget() != null)
					intendedTarget = rm.getMessageReceiverProxyTarget();
				else
					intendedTarget = this.target;

			}

		} else {
			intendedTarget = this.target;
		}

		Method method;
		if (m instanceof ProtoWrapper)
			method = this.findProtoMethod((ProtoWrapper)m, intendedTarget);
		else
			method = this.findMethod(m.getClass(), intendedTarget);

		if (method != null) {
			try {
				if (log.isTraceEnabled()) {
					log.trace("RECEIVE " + m);
				}
				// Protobuf handlers take both the wrapper and the inner message; legacy handlers
				// take only the message.
				if (m instanceof ProtoWrapper) {
					method.invoke(intendedTarget, m, ((ProtoWrapper)m).getMessage());
				} else {
					method.invoke(intendedTarget, m);
				}
			} catch (InvocationTargetException e1) {
				Throwable e2 = e1.getCause();
				// Log the cause, or the wrapping exception when there is none.
				log.warn("MessageReceiverProxy: InvocationTargetException receiving message=" + m + ", session="
					+ m.getSession() + ", e=" + e1 + ", cause=" + e2, new Object[] {e2 != null ? e2 : e1});
			} catch (Throwable e3) {
				throw new RuntimeException("MessageReceiverProxy: Exception receiving message=" + m + ", session="
					+ m.getSession() + ", " + e3, e3);
			}
		} else {
			if (m instanceof ProtoWrapper)
				log.warn("No method for the message=" + ((ProtoWrapper)m).getMessage());
			else
				log.warn("No method for the message=" + m);
		}
	}

	/**
	 * @param mClass
	 * @param intendedTarget
	 * @return Method
	 */
	private final Method findMethod(Class<?> mClass, Object intendedTarget) {
		String methodName;

		Method m = null;

		// The cache serves only this proxy's own target; a per-message target may be of another
		// class and is searched every time. A cached null reads as a miss, so unmatched classes
		// are searched again.
		synchronized (this) {
			if (intendedTarget == this.target)
				m = this.methodCache.get(mClass);

			if (m != null)
				return m;
		}
		Class<?> currentMClass = mClass;// mClass might be something like: com.foo.FooConnect

		while (m == null && !currentMClass.equals(Object.class)) {
			methodName = "receiveMessage";
			try {
				m = intendedTarget.getClass().getMethod(methodName, new Class[] {currentMClass});// No Exception if it works
			} catch (NoSuchMethodException e) {
				String messageClassName = currentMClass.getName();

				int pos = messageClassName.lastIndexOf('$');
				if (pos > 0)
					messageClassName = messageClassName.substring(pos + 1);

				methodName = METHOD_PREFIX + messageClassName.substring(messageClassName.lastIndexOf('.') + 1);
				try {
					m = intendedTarget.getClass().getMethod(methodName, new Class[] {currentMClass});
				} catch (NoSuchMethodException e2) {
					// We might not have m based on mClass; so try the current base class type
					currentMClass = currentMClass.getSuperclass();
				}
			}
		}

		// The search runs outside the lock, so two threads may both search and store the same
		// result.
		synchronized (this) {
			if (intendedTarget == this.target)
				this.methodCache.put(mClass, m);
		}

		return m;
	}

	/**
	 * @param mProto
	 * @param intendedTarget
	 * @return Method
	 */
	private final Method findProtoMethod(ProtoWrapper mProto, Object intendedTarget) {

		Class<?> mClass = mProto.getMessage().getClass();

		String methodName;

		Method m = null;
		Method receiveMessageMethod;

		synchronized (this) {
			if (intendedTarget == this.target)
				m = this.methodCache.get(mClass);

			if (m != null)
				return m;
		}
		Class currentMClass = mClass;

		while (m == null && !currentMClass.equals(Object.class)) {
			methodName = "receiveMessage";
			try {
				// look for a generic receiveMessage ot handle all protobuf messages
				receiveMessageMethod = intendedTarget.getClass().getMethod(methodName,
					new Class[] {ProtoWrapper.class, currentMClass});// No Exception if it works
				m = receiveMessageMethod;
			} catch (NoSuchMethodException e) {

				// We might not have m based on mClass; so try the current base class type

				currentMClass = currentMClass.getSuperclass();

			}
		}

		synchronized (this) {
			if (intendedTarget == this.target)
				this.methodCache.put(currentMClass, m);
		}

		return m;
	}

	@Override
    public String toString() {
		return super.toString() + ": target=" + this.target;
	}

}
