/*
 * Defines the error vocabulary: enums of codes grouped by area, an Error value pairing a code with
 * string parameters, and a checked Exception carrying one Error. Error equality and hashing use
 * only the code. Each enum's toString gives a qualified key such as CPErrors.Login.INVALID_EMAIL.
 */
package com.renrilin.crashplan.android.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class contains specs for all of the relevant errors that the client library will need to translate.
 */
public interface CPErrors {
  public static class Error implements Serializable {

    private static final long serialVersionUID = -8756073258536031263L;
    final Enum   id;
    final String params[];

    /**
     * With no parameters the array is empty, so new Error(Login.INVALID_EMAIL).toString() gives
     * "CPErrors.Login.INVALID_EMAIL : []".
     */
    public Error(Enum id, String... params) {
      this.id = id;
      this.params = params;
    }

    @Override
    public int hashCode() {
      // Hashing only the id matches equals, which ignores params, so errors with the same code
      // collide in sets and maps.
      return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      // Two Errors are equal when their codes are equal. Any other object is compared with the
      // code itself, so an Error with id TOO_BUSY equals Login.TOO_BUSY.
      if (obj instanceof Error) {
        final Error e = (Error) obj;
        return this.id.equals(e.id);
      }
      return this.id.equals(obj);
    }

    public Enum getId() {
      return id;
    }

    public String[] getParams() {
      return params;
    }

    @Override
    public String toString() {
      return getId().toString() + " : " + Arrays.asList(params);
    }
  }

  public static class Exception extends java.lang.Exception {
    private static final long serialVersionUID = 8614691364187984427L;
    private final Error       error;

    public Exception(Error error) {
      this.error = error;
    }

    /**
     * Wraps a bare code in an Error with no parameters.
     */
    public Exception(Enum unknonwnOfferCode) {
      error = new Error(unknonwnOfferCode);
    }

    public Error getError() {
      return error;
    }

    @Override
    public String toString() {
      // For example, an exception built from Global.SYSTEM prints "CPErrors.CPException[
      // CPErrors.Global.SYSTEM : [] ]".
      final StringBuffer buf = new StringBuffer();
      buf.append("CPErrors.CPException[ ");
      buf.append(error);
      buf.append(" ]");
      return buf.toString();
    }

  }

  public static enum Global {
    LOGIN_REQUIRED, CPC_UNAVAILABLE, SYSTEM, REQUIRED_UPGRADE, UPGRADING, INVALID_MANIFEST_PATH,
    /** blank computer name */
    BLANK_NAME, DRIVE_PATH_ALREADY_USED, PEER_UNAVAILABLE, PERMISSION_DENIED;

    @Override
    public String toString() {
      // These constants have no bodies, so getClass is the enum class itself; Global.SYSTEM yields
      // "CPErrors.Global.SYSTEM". The sibling enums below build their keys the same way.
      return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
    }
  };

  public static enum Login {
    BLOCKED_USERNAME, INVALID_EMAIL, INVALID_PASSWORD, DUPLICATE_ACCOUNT, INVALID_REGISTRATION_KEY, DUPLICATE_GUID,
    INVALID_NAME, ANONYMOUS_PEER, COMPUTER_LIMIT_REACHED, CPC_VERSION_OLD, CPC_VERSION_NEW, INCORRECT_LOGIN_USERNAME,
    INCORRECT_LOGIN_PASSWORD, USERNAME_IS_AN_EMAIL, LDAP_REQUIRED, LDAP_ERROR, DEFERRED_PASSWORD_REQUIRES_EXISTING_USER,
    INACTIVE_COMPUTER, PERMISSION_DENIED, BLOCKED_REGISTRATION, INVALID_LDAP_LOGIN_USERNAME, REATTEMPT_LOGIN,
    CLIENTS_BLOCKED, SLAVE_CLUSTER, COMPUTER_BLOCKED, TOO_BUSY;

    @Override
    public String toString() {
      return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
    }
  };

  public static enum ServerDown {
    UNKNOWN, DB_FAILED_TO_INITIALIZE;

    @Override
    public String toString() {
      return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
    }
  };

  public static enum ServerUpgrade {
    UNKNOWN;

    @Override
    public String toString() {
      return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
    }
  };

  public static enum Restore {
    NO_SPACE, READ_ONLY, INCORRECT_GUEST_PASSWORD, INVALID_KEY, INCORRECT_KEY;

    @Override
    public String toString() {
      return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
    }
  };

  public static enum UseDataPassword {

    INCORRECT_PASSWORD;

    @Override
    public String toString() {
      return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
    }
  }

}
