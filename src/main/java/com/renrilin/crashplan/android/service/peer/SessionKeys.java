/*
 * String keys for peer session attributes; PeerController stores REQUEST and reads VALID and
 * LOGGED_IN as Booleans.
 */
package com.renrilin.crashplan.android.service.peer;

public interface SessionKeys {
    String REQUEST = "PAC.REQUEST";
    String LOGGED_IN = "PAC.LOGGED_IN";
    String AUTHORIZED = "PAC.AUTHORIZED";
    String AUTO_REGISTER = "PAC.AUTO_REGISTER";
    String VALID = "PAC.VALID";
    String VERSION = "PAC.VERSION";
}
