package com.renrilin.io;

import java.io.IOException;

/**
 * An iterator whose steps may fail with an I/O error.
 */
public interface IOIterator<T> {

	public boolean hasNext() throws IOException;

	public T next() throws IOException;

	public void remove() throws IOException;
}
