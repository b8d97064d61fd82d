package com.renrilin.backup;

/**
 * Whether backup blocks are deflated before they are sent.
 */
public enum Compression {
    ON, OFF
}
