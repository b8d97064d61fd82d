package com.renrilin.utils.option;

/**
 * An optional value; {@link Some} holds one.
 */
public interface Option<T> {

	public T get();
}
