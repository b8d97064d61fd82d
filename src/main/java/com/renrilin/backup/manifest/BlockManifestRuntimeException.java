package com.renrilin.backup.manifest;

/**
 * A block manifest found a record it must not store or read, such as an invalid position.
 */
public class BlockManifestRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BlockManifestRuntimeException(String message) {
        super(message);
    }
}
