package com.renrilin.protos;

/**
 * Thrown when a protobuf message cannot be read into its Java counterpart, for example when
 * fromProtobuf gets null or a message of another type.
 */
public class ProtoException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtoException(String message) {
		super(message);
	}
}
