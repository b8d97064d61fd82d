package com.renrilin.auth;

import java.util.Set;

/**
 * Represents a role, collection of permissions, within the system.
 * 
 * The role logically contains a set of permissions that can then be given to users.
 */
public interface IRole {
    /**
     * The permissions this role grants to the users given it.
     */
    public Set<IPermission> getPermissions();

    /**
     * Whether this is a user role.
     */
    public boolean isUserRole();

    /**
     * Whether this is a role sync'd from another platform.
     */
    public boolean isSync();

}
