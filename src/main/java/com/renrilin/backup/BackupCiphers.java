/*
 * Maps one-byte cipher codes to cipher implementations and builds the cipher pairs from a single
 * 448-bit data key. getCipherPair creates a pair by reflection on the first request for a code and
 * caches it, so later calls with the same code return the same instance.
 */
package com.renrilin.backup;

import com.renrilin.crypto.AES128;
import com.renrilin.crypto.AES256;
import com.renrilin.crypto.AES256RandomIV;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class BackupCiphers {

    /**
     * The code byte is what callers store; fromCode turns it back into a constant.
     */
    public static enum CipherCode {
        /**
         * Has no implementing class, so getCipherPair returns null for this code.
         */
        NO_ENCRYPTION(0, null),
        BLOWFISH_128(1, Blowfish128.class),
        BLOWFISH_448(2, Blowfish448.class),
        AES_128(3, AES128.class),
        AES_256(4, AES256.class),
        AES_256_RAN_IV(5, AES256RandomIV.class);

        private final byte code;
        private final Class<? extends ICipherPair> clazz;

        private CipherCode(int c, Class<? extends ICipherPair> clazz) {
            this.code = (byte) c;
            this.clazz = clazz;
        }

        /**
         * Example: fromCode((byte) 4) gives AES_256; any byte outside 0 to 5 throws.
         */
        public static CipherCode fromCode(byte code) {
            CipherCode rc;
            if (code == NO_ENCRYPTION.code) {
                rc = NO_ENCRYPTION;
            } else if (code == BLOWFISH_128.code) {
                rc = BLOWFISH_128;
            } else if (code == BLOWFISH_448.code) {
                rc = BLOWFISH_448;
            } else if (code == AES_128.code) {
                rc = AES_128;
            } else if (code == AES_256.code) {
                rc = AES_256;
            } else if (code == AES_256_RAN_IV.code) {
                rc = AES_256_RAN_IV;
            } else {
                throw new RuntimeException("Invalid BackupCiphers.CipherCode code=" + code);
            }
            return rc;
        }

        public byte getCode() {
            return code;
        }

        private Class<? extends ICipherPair> getClazz() {
            return clazz;
        }

    }

	private final Map<CipherCode, ICipherPair> pairs = new HashMap<CipherCode, ICipherPair>();
	private final DataKey dataKey;

	public BackupCiphers(DataKey dataKey) {
		// A 56-byte array passes, since 56 * 8 = 448; any other length throws before the key is
		// stored.
		byte[] k = dataKey.array();
		// The Key must be 448 bits. Only the size is checked.
		if (k.length * 8 != 448) {
			throw new DebugRuntimeException("privateKey is not 448 bits! dataKey=" + dataKey + ", " + this);
		}
		this.dataKey = dataKey;
	}

	public DataKey getDataKey() {
		return dataKey;
	}

	/**
	 * Both methods synchronize on this instance, which guards the unsynchronized HashMap cache.
	 */
	public synchronized ICipherPair getDefaultCipherPair128() {
	    return getCipherPair(CipherCode.BLOWFISH_128);
	}

	public synchronized ICipherPair getCipherPair(CipherCode cipherCode) {
	    ICipherPair pair = pairs.get(cipherCode);
		if (pair == null) {
		    Class<? extends ICipherPair> clazz = cipherCode.getClazz();
		    if(clazz != null) {
    		    try {
    		        // Each implementing class needs a public constructor taking byte[], and every
    		        // pair is built from the same full key array.
    		        Constructor<? extends ICipherPair> c = clazz.getConstructor(new Class[]{byte[].class});
    		        pair = c.newInstance(dataKey.array());
    	            pairs.put(cipherCode, pair);
    		    } catch (Exception e) {
    		        // Reflection failures are wrapped in an unchecked exception and nothing is
    		        // cached, so the next call retries.
    		        throw new RuntimeException("Exception creating cipher pair for cipherCode=" + cipherCode + ", " + e, e);
    		    }
		    }
		}
		return pair;
	}
}
