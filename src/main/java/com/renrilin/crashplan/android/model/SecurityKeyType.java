package com.renrilin.crashplan.android.model;

/**
 * Constant names must match the proto enum names, because ModelFactory maps them with valueOf.
 */
public enum SecurityKeyType {
    AccountPassword, PrivatePassword, CustomKey
}
