/*
 * Declares the read view of a computer (address, GUID, name, port, user id and several boolean
 * role checks), combining ICPCApi and Identity and redeclaring some of their methods with
 * @Override. Nested types hold fixed values: two initial GUID constants, the DisconnectedCode
 * enum, and Property string constants listed beside a getProperties accessor.
 */
package com.ixlatra.common;

import com.renrilin.backup.identity.Identity;

import java.util.Properties;

public interface IComputer extends ICPCApi, Identity {
    long INITIAL_CPC_AUTH_GUID = 4200;
    long INITIAL_CPC_DEST_GUID = 42;

    /**
     * Constants are declared in this order, so reordering them changes ordinal() and compareTo
     * results.
     */
    public static enum DisconnectedCode {
        NONE,
        CONNECTED, OLD_VERSION, NEW_VERSION, UNREACHABLE, NOT_AUTHORIZED;
    }

    public interface Property {
        String CPC = "CPC";
        String OWN = "OWN";
        String SELF = "ME";
        String BLACKLISTED = "BLACKLISTED";

        String DEST_GUID = "DESTGUID";
        String AUTH_GUID = "AUTHGUID";
        String NODE_GUID = "NODEGUID";
        String PREVIOUS_GUID = "PREVGUID";

        String DISCONNECTED_CODE = "DCODE";
        String PUBLIC_ADDRESS = "PA";
        String RECONNECT_TIME = "RTIME";
        String PLACEHOLDER = "PLACEHOLDER";
        String PROVIDER_AUTHORITY = "PROVAUTH";
        String PROVIDER_AUTH_GUID = "PROVAUTHGUID";
        String PROVIDER_DESTINATION = "PROVDEST";
        String RESTORE_SERVER = "RSERVER";
        String STORAGE_SERVER = "SSERVER";
    }

    @Override
    String getAddress();

    @Override
    public long getGuid();

    public String getName();

    @Override
    int getPort();

    public Properties getProperties();

    @Override
    int getUserId();

    public boolean isAvailableTarget();

    public boolean isCpc();

    public boolean isDeleted();

    public boolean isOwn();

    public boolean isSelf();

    public boolean isSource();

}
