package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

/**
 * The X.509 encoded bytes of a public key.
 */
public class X509PublicKey extends ByteArray {
	private static final long serialVersionUID = 3416029722389265851L;

	public X509PublicKey(byte[] x509Encoded) {
		super(x509Encoded);
	}

	/** Decodes the key; unchecked if the bytes are not an X.509 encoded RSA key. */
	public PublicKey getPublicKey() {
		try {
			return RSAKeyUtility.getPublicKey(array());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid X509 public key " + this + ", " + e, e);
		}
	}
}
