/*
 * Splits selection work across four SelectorEngine instances, one each for accept, connect, read
 * and write, each with its own listener. A ServerSocketChannel is registered only with the accept
 * engine. Any other channel is registered with the connect, read and write engines, and the three
 * keys are combined into one MultiSelectionKeyProxy. Interest changes go to one engine, chosen by
 * the first bit of the op mask in the order accept, connect, read, write. The main method prints
 * the SelectionKey constants and checks the bit helpers against fixed expected values.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.ISelectionKeyProxy;
import com.renrilin.nio.ISelectorEngine;
import com.renrilin.nio.SelectorEngine;
import com.renrilin.nio.SelectorListener;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

/**
 * Selector engine that uses separate selector engines for accept, connect, read, and write
 * operations.
 */
public class MultiSelectorEngine implements ISelectorEngine {
	/**
	 * Each engine is built once in the constructor and never replaced, so start, stop and
	 * isRunning always act on the same four.
	 */
	private final ISelectorEngine acceptSelectorEngine;
	private final ISelectorEngine connectSelectorEngine;
	private final ISelectorEngine readSelectorEngine;
	private final ISelectorEngine writeSelectorEngine;
	
	/**
	 * Create a new selector engine.
	 * 
	 * @param name The name to apply to threads.
	 * @param acceptListener Accept listener.
	 * @param connectListener Connect listener.
	 * @param readListener Read listener.
	 * @param outboundListener Write listener.
	 */
	public MultiSelectorEngine(
		String name,
		SelectorListener acceptListener,
		SelectorListener connectListener,
		SelectorListener readListener,
		SelectorListener outboundListener
	) {
		// Each engine gets the shared name plus a one-letter suffix, so a name of "io" gives
		// "io-A", "io-C", "io-R" and "io-W".
		acceptSelectorEngine = new SelectorEngine(acceptListener, name + "-A");
		connectSelectorEngine = new SelectorEngine(connectListener, name + "-C");
		readSelectorEngine = new SelectorEngine(readListener, name + "-R");
		writeSelectorEngine = new SelectorEngine(outboundListener, name + "-W");
	}
	
	/**
	 * Start listening on all Selector engines.
	 */
	@Override
    public void start() {
		acceptSelectorEngine.start();
		connectSelectorEngine.start();
		readSelectorEngine.start();
		writeSelectorEngine.start();
	}
	
	/**
	 * Stop listening on all Selector engines.
	 */
	@Override
    public void stop() {
		acceptSelectorEngine.stop();
		connectSelectorEngine.stop();
		readSelectorEngine.stop();
		writeSelectorEngine.stop();
	}

    @Override
    public boolean isRunning() {
	    // True only while every one of the four engines reports running; if any single engine has
	    // stopped, this is false.
	    return acceptSelectorEngine.isRunning() && connectSelectorEngine.isRunning() && readSelectorEngine.isRunning() && writeSelectorEngine.isRunning();
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment)
		throws IOException
	{
		final ISelectionKeyProxy key;
		
		// Server channels get only the accept bit of op, so OP_READ|OP_ACCEPT (17) registers with
		// interest 16.
		if (channel instanceof ServerSocketChannel) {
			key = acceptSelectorEngine.registerChannel(channel, getAcceptOp(op), attachment);
		} else {
			// Register the channel with the connect, read and write engines and combine the keys.
			ISelectionKeyProxy conKey = connectSelectorEngine.registerChannel(channel, getConnectOp(op), attachment);
			// Each registration happens even when the masked op is 0, so the channel always holds
			// a key in all three engines and interest can be added later.
			ISelectionKeyProxy readKey = readSelectorEngine.registerChannel(channel, getReadOp(op), attachment);
			ISelectionKeyProxy writeKey = writeSelectorEngine.registerChannel(channel, getWriteOp(op), attachment);
			// The caller receives a single proxy that wraps the connect, read and write keys in
			// that order.
			key = new MultiSelectionKeyProxy(conKey, readKey, writeKey);
		}
		return key;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean addInterestOp(SelectionKey key, int op) {
		// Only the first matching bit picks the engine, and the full op is passed on unchanged.
		// For OP_READ|OP_WRITE (5), the accept and connect tests fail and the read test passes, so
		// the read engine receives 5 and the write engine is not called. An op with none of the
		// four bits returns false.
		return (hasAcceptOp(op)) ? acceptSelectorEngine.addInterestOp(key, op)
			: (hasConnectOp(op)) ? connectSelectorEngine.addInterestOp(key, op)
			: (hasReadOp(op)) ? readSelectorEngine.addInterestOp(key, op)
			: (hasWriteOp(op)) ? writeSelectorEngine.addInterestOp(key, op)
			: false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean removeInterestOp(SelectionKey key, int op) {
		// Uses the same first-bit dispatch as addInterestOp, so a mixed mask reaches only one
		// engine.
		return (hasAcceptOp(op)) ? acceptSelectorEngine.removeInterestOp(key, op)
			: (hasConnectOp(op)) ? connectSelectorEngine.removeInterestOp(key, op)
			: (hasReadOp(op)) ? readSelectorEngine.removeInterestOp(key, op)
			: (hasWriteOp(op)) ? writeSelectorEngine.removeInterestOp(key, op)
			: false;
	}
	
	/**
	 * Each test is true when the given bit is set anywhere in op, whatever other bits are present.
	 */
	private static boolean hasReadOp(int op)  { return (op & SelectionKey.OP_READ)    != 0; }
	private static boolean hasAcceptOp(int op) { return (op & SelectionKey.OP_ACCEPT)  != 0; }
	private static boolean hasConnectOp(int op) { return (op & SelectionKey.OP_CONNECT) != 0; }
	private static boolean hasWriteOp(int op) { return (op & SelectionKey.OP_WRITE)   != 0; }
	
	/**
	 * Each helper returns the single bit value or 0, for example OP_WRITE alone gives 4 for write
	 * and 0 for the rest.
	 */
	private static int getAcceptOp(int op)  { return op & SelectionKey.OP_ACCEPT;  }
	private static int getReadOp(int op)  { return op & SelectionKey.OP_READ;    }
	private static int getConnectOp(int op) { return op & SelectionKey.OP_CONNECT; }
	private static int getWriteOp(int op) { return op & SelectionKey.OP_WRITE;   }
	
	/**
	 * Results are only printed as "passed" or "FAILED"; nothing is thrown and the exit status does
	 * not change.
	 */
	public static void main(String[] args) {
		System.out.println("OP_READ="+SelectionKey.OP_READ);
		System.out.println("OP_WRITE="+SelectionKey.OP_WRITE);
		System.out.println("OP_CONNECT="+SelectionKey.OP_CONNECT);
		System.out.println("OP_ACCEPT="+SelectionKey.OP_ACCEPT);

		int ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT | SelectionKey.OP_ACCEPT; // 29
		test("hasAccept=", hasAcceptOp(ops), true);
		test("hasRead=", hasReadOp(ops), true);
		test("hasConnect=", hasConnectOp(ops), true);
		test("hasWrite=", hasWriteOp(ops), true);
		test("acceptOp=", getAcceptOp(ops), 16);
		test("readOp=", getReadOp(ops), 1);
		test("connectOp=", getConnectOp(ops), 8);
		test("writeOp=", getWriteOp(ops), 4);
		System.out.println("\n----\n");
		
		ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
		test("hasAccept=", hasAcceptOp(ops), false);
		test("hasRead=", hasReadOp(ops), true);
		test("hasConnect=", hasConnectOp(ops), false);
		test("hasWrite=", hasWriteOp(ops), true);
		test("acceptOp=", getAcceptOp(ops), 0);
		test("readOp=", getReadOp(ops), 1);
		test("connectOp=", getConnectOp(ops), 0);
		test("writeOp=", getWriteOp(ops), 4);
		System.out.println("\n----\n");
		
		ops = SelectionKey.OP_WRITE;
		test("hasAccept=", hasAcceptOp(ops), false);
		test("hasRead=", hasReadOp(ops), false);
		test("hasConnect=", hasConnectOp(ops), false);
		test("hasWrite=", hasWriteOp(ops), true);
		test("acceptOp=", getAcceptOp(ops), 0);
		test("readOp=", getReadOp(ops), 0);
		test("connectOp=", getConnectOp(ops), 0);
		test("writeOp=", getWriteOp(ops), 4);
		System.out.println("\n----\n");
		
		ops = SelectionKey.OP_READ;
		test("hasAccept=", hasAcceptOp(ops), false);
		test("hasRead=", hasReadOp(ops), true);
		test("hasConnect=", hasConnectOp(ops), false);
		test("hasWrite=", hasWriteOp(ops), false);
		test("acceptOp=", getAcceptOp(ops), 0);
		test("readOp=", getReadOp(ops), 1);
		test("connectOp=", getConnectOp(ops), 0);
		test("writeOp=", getWriteOp(ops), 0);
	}
	private static void test(String msg, boolean value, boolean expected) {
		System.out.println(msg + value + ": " + (value == expected ? "passed" : "FAILED"));
	}
	private static void test(String msg, int value, int expected) {
		System.out.println(msg + value + ": " + (value == expected ? "passed" : "FAILED"));
	}

}
