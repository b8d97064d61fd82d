/*
 * Declares read access to a user's identity, names, offered bytes and invitation or space-request
 * state, extending ICPCApi; the nested interfaces only group short string codes.
 */
package com.ixlatra.common;

import java.util.Properties;

public interface IUser extends ICPCApi {
    /**
     * An int constant set beside the long returned by getOfferedBytes; comparing the two widens it
     * to -1L.
     */
    int OFFERED_BYTES_AUTOMATIC = -1;
    int CPC = 1;
    int DEV_USER = 42;

    public interface Property {
        String INITIATOR = "II";
        String NICKNAME = "NN";
        String LOCKED_SECURITY_KEY = "LKEY";
        String TWITTER = "Twitter";
        String TWITTER_SCREEN_NAME = "TwitterScreenName";
        String REQUEST_SPACE_CODE = "RS";
        String USERNAME_FROM_AUTHORITY_LOCATION_CONFIG = "CONFIG_USERNAME";
    }

    public interface RequestSpaceCode {
        String REQUESTED = "R";
        String DENIED = "D";
        String FULFILLED = "F";
    }

    public interface FriendshipStatus {
        /**
         * DECLINED here and RequestSpaceCode.DENIED are both "D", so a code alone does not show
         * which set it came from.
         */
        String INVITED = "I";
        String ACCEPTED = "A";
        String DECLINED = "D";
    }

    String getEmail();

    String getFirstName();

    String getLastName();

    public String getNickname();

    long getOfferedBytes();

    public String getOrgName();

    public Properties getProperties();

    int getUserId();

    String getUsername();

    public boolean isAccepted();

    public boolean isDeclined();

    public boolean isInvited();

    public boolean isLockedSecurityKey();

    public boolean isOffered();

    public boolean isRequestForSpace();

}
