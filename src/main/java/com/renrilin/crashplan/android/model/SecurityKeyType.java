package com.renrilin.crashplan.android.model;

/**
 * Constant names must match the proto enum names, because ModelFactory maps them with valueOf.
 */
public enum SecurityKeyType {
    AccountPassword, PrivatePassword, CustomKey;

    /**
     * One byte for the type, used where the backup engine digests or stores it.
     */
    public byte id() {
        return (byte) (ordinal() + 1);
    }
}
