package com.renrilin.auth;

import com.renrilin.protos.IProtobufSerializable;

import java.io.Serializable;

/**
 * The interface that all licenses must implement.
 */
public interface ILicense extends Serializable, IProtobufSerializable {
    /**
     * Is this license authorized for this permission.
     */
    public boolean isAuthorized(IPermission perm);
    /**
     * Name to represent this license.
     */

    public String getName();
    /**
     * Unique key to identify this license. 
     */
    public String getKey();
 
}
