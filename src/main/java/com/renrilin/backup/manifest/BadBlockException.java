package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;

import java.io.IOException;

/**
 * A block record in the block data file cannot be read back. Archives catch it, log through
 * {@link #log} and remove the block.
 */
public class BadBlockException extends IOException {

    private static final long serialVersionUID = 1L;

    public static final Logger log = Logger.getLogger(BadBlockException.class.getName());

    public BadBlockException(String message) {
        super(message);
    }
}
