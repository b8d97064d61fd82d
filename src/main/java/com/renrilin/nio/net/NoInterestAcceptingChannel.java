/*
 * Wraps a SelectableChannel and forwards its queries and close to it. When the wrapper is
 * registered with a selector, the delegate itself is registered through reflective calls into
 * AbstractSelector and AbstractSelectableChannel. The returned key therefore belongs to the
 * delegate. Because the key is also added to the delegate's own key list, later keyFor and
 * isRegistered calls on the delegate see it.
 */
package com.renrilin.nio.net;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

	/**
	 * {@link SelectableChannel} that delegates to another channel and registers the delegate
	 * with selectors through reflection.
	 */
	public class NoInterestAcceptingChannel extends SelectableChannel {
		SelectableChannel delegate;
		public NoInterestAcceptingChannel(SelectableChannel delegate) {
			this.delegate = delegate;
		}
		@Override
		public Object blockingLock() {
			return delegate.blockingLock();
		}
		@Override
		public SelectableChannel configureBlocking(boolean block) throws IOException {
			return delegate.configureBlocking(block);
		}
		@Override
		public boolean isBlocking() {
			return delegate.isBlocking();
		}
		@Override
		public boolean isRegistered() {
			return delegate.isRegistered();
		}
		@Override
		public SelectionKey keyFor(Selector sel) {
			return delegate.keyFor(sel);
		}
		@Override
		public SelectorProvider provider() {
			return delegate.provider();
		}
		
		/**
		 * Calls the reflected register method on the selector to register the delegate channel, while making sure 
		 * the proper internal data structures (such as the key list) are set.
		 * 
		 * {@inheritDoc}
		 */
		@Override
		public SelectionKey register(Selector sel, int ops, Object att)
		throws ClosedChannelException 
		{
			if (!delegate.isOpen())
				throw new ClosedChannelException();
		
			// If validOps is OP_ACCEPT (16) and ops is OP_READ (1), then 1 & ~16 is 1, and the
			// call is rejected.
			if ((ops & ~validOps()) != 0)
				throw new IllegalArgumentException();

			// configureBlocking on a standard channel takes this same lock, so blocking mode
			// cannot change between the check and the registration.
			synchronized (delegate.blockingLock()) {
				if (delegate.isBlocking())
					throw new IllegalBlockingModeException();

				if (!sel.isOpen())
					throw new ClosedSelectorException();
				
				// check to see if it's registered already
				SelectionKey k = keyFor(sel);
				if (k == null) {
					// After the selector creates the key, it is added to the delegate's key list.
					// Without that step, keyFor would keep returning null and every register call
					// would create another key.
					k = registerDelegate(sel, ops, att);
					addToDelegateKeyList(k);
				} else {
					if (!k.isValid())
						throw new CancelledKeyException();
					// Re-registering replaces both the interest set and the attachment on the
					// existing key.
					k.interestOps(ops);
					k.attach(att);
				}
				return k;
			}
		}
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int validOps() {
			return delegate.validOps();
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void implCloseChannel() throws IOException {
			delegate.close();
		}
		
		/**
		 * The add happens while holding the delegate's keyLock. On any reflective failure the
		 * stack trace is printed and register still returns the key.
		 */
		private void addToDelegateKeyList(SelectionKey k) {
			try {
				Class cls = Class.forName("java.nio.channels.spi.AbstractSelectableChannel");
				Field lock = cls.getDeclaredField("keyLock");
				lock.setAccessible(true);
				Method add = cls.getDeclaredMethod("addKey", new Class[] { SelectionKey.class });
				add.setAccessible(true);
				synchronized (lock.get(delegate)) {
					add.invoke(delegate, new Object[] {k});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Throws an IllegalStateException when the reflective call fails.
		 */
		private SelectionKey registerDelegate(Selector sel, int ops, Object att) {
			SelectionKey k;
			try {
				// The sel argument must be an AbstractSelector; otherwise the cast fails and the
				// error is wrapped.
				Class cls = Class.forName("java.nio.channels.spi.AbstractSelector");
				Class[] paramtypes = new Class[] { AbstractSelectableChannel.class, int.class, Object.class };
				Method meth = cls.getDeclaredMethod("register", paramtypes);
				meth.setAccessible(true);
				Object[] arglist = new Object[] { delegate, ops, att };
				k = (SelectionKey) meth.invoke((AbstractSelector) sel, arglist);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
			return k;
		}
	}
