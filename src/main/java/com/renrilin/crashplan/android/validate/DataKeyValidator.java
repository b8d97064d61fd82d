/*
 * Checks a user-entered secret against the current device's data key and reports the outcome
 * through a callback, on the caller's thread. validate picks one of three paths by input type. A
 * private password is tested by asking the app keystore's secure data key to unlock with it. A
 * custom passphrase or base-64 key is turned into a DataKey, and that key's checksum is compared
 * with the checksum stored on the device.
 */
package com.renrilin.crashplan.android.validate;

import android.content.Context;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.UserSecretInputProcessor;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.XSSFilter;

import java.io.UnsupportedEncodingException;

public class DataKeyValidator {
    /**
     * Failure reasons passed to onInvalid: FAILED_CRYPTO comes only from the private-password
     * path, FAILED_MATCH only from the custom-key paths, and INTERNAL_FAILURE only when UTF-8
     * encoding is unavailable.
     */
    public enum Error {
        INTERNAL_FAILURE,
        FAILED_MATCH,
        FAILED_CRYPTO
    }

    public interface OnValidationCompleteCallback {
        void onValid();
        void onInvalid(Error failure);
    }

    private Context ctx;
    private OnValidationCompleteCallback validateCallback;
    private Device device;

    public DataKeyValidator(Context ctx, Device device, OnValidationCompleteCallback callback) {
        this.ctx = ctx;
        this.validateCallback = callback;
        this.device = device;
    }

    /**
     * For a handled type that completes normally, exactly one of onValid or onInvalid is called
     * before this returns. Any other type throws UnsupportedOperationException, and a null type
     * throws NullPointerException from the enum switch.
     */
    public void validate(UserSecretInputProcessor.UserSecretInputType type, String secret) {
        switch (type) {
            case PRIVATE_PASSWORD:
                validatePrivatePassword(secret);
                break;
            case CUSTOM_KEY_PASSPHRASE:
                validateCustomKeyPassphrase(secret);
                break;
            case CUSTOM_KEY_BASE_64:
                validateCustomKeyBase64(secret);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Invalid type: %s", type));
        }
    }

    private void validatePrivatePassword(String password) {
        CrashPlanApplication app = Utils.getCpa(ctx);
        SecureDataKey secureDataKey = app.getKeystore().getSecureDataKey();
        // A null DataKey means the password did not unlock the stored key, so it is reported as a
        // crypto failure rather than a mismatch.
        DataKey dataKey = secureDataKey.getDataKey(password);
        if (dataKey == null) {
            validateCallback.onInvalid(Error.FAILED_CRYPTO);
        } else {
            validateCallback.onValid();
        }
    }

    private void validateCustomKeyBase64(String key) {
        try {
            validateCustomKeyChecksum(new DataKey(key).getChecksum());
        } catch (DebugRuntimeException e) { /* the key could not be parsed */
            validateCallback.onInvalid(Error.FAILED_MATCH);
        }
    }

    private void validateCustomKeyPassphrase(String passphrase) {
        // A null passphrase is treated as a mismatch instead of reaching the filter and encoding
        // steps.
        if (passphrase == null) {
            validateCallback.onInvalid(Error.FAILED_MATCH);
        } else {
            String txt = XSSFilter.filter(passphrase);
            byte[] txtBytes;
            try {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                txtBytes = txt.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                validateCallback.onInvalid(Error.INTERNAL_FAILURE);
                return;
            }
            // The filtered bytes are sized by DataKey.extendOrTrim before a DataKey is built from
            // them, and that key's checksum is what gets compared.
            byte[] extendedBytes = DataKey.extendOrTrim(txtBytes, true);
            MD5Value checksum = new DataKey(extendedBytes).getChecksum();
            validateCustomKeyChecksum(checksum);
        }
    }

    private void validateCustomKeyChecksum(MD5Value checksum) {
        // equals is called on the computed checksum, so a null checksum on the device is passed in
        // as the argument rather than dereferenced here.
        if (checksum.equals(device.getDataKeyChecksum())) {
            validateCallback.onValid();
        } else {
            validateCallback.onInvalid(Error.FAILED_MATCH);
        }
    }
}
