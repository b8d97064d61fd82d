package com.renrilin.auth;

/**
 * All permissions must implement this interface.
 */
public interface IPermission {
    /**
     * The name of this permission.
     */
    public String name();

    /**
     * The value is the actual string that is persisted and used for permissions checking.
     */
    public String getValue();
    
    /**
     * The description to detail what this permission means.
     */
    public String getDescription();
}
