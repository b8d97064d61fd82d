package com.renrilin.backup.identity;

import com.renrilin.messaging.ILocation;

/**
 * An identity defines everything about an object that can produce or consume data.
 */
public interface Identity extends ILocation {

    /**
     * The externally visible identifier (unique)
     */
    long getGuid();

    /**
     * The parent guid.
     */
    Long getParentGuid();

    /**
     * Return what user this identity belongs to.
     */
    int getUserId();

    /**
     * Return true if this source descends from another source. For example, if this is a target and {@link #getGuid()}
     * and the parent's guid are not the same, true will be returned.
     * 
     * @return True if this identity descends from another source. Will return false if this IS the parent.
     */
    boolean isChild();
}
