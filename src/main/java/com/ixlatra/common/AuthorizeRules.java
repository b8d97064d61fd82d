/*
 * Holds login and password rules (minimum length, hashing, salt, LDAP mode, username-as-email) and
 * copies them to and from a CommonMessages.AuthorizeRules protobuf message. The LDAP flag takes
 * priority over hashing: the two-argument constructor and setLdap clear hashPassword, and
 * isHashPassword reports false whenever ldap is set. fromProtobuf only overwrites fields the
 * message carries, so defaults or earlier values survive for absent ones.
 */
package com.ixlatra.common;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class AuthorizeRules implements Serializable, IProtobufSerializable {
    private static final long serialVersionUID = 7716863802825357082L;

    /**
     * These defaults (length 5, hashing on, no salt, not LDAP) apply to the no-argument
     * constructor and to any field a protobuf message leaves unset.
     */
    private int minPasswordLength = 5;
    private boolean hashPassword = true;
    private byte[] salt = null;
    private boolean ldap = false;
    private boolean usernameIsAnEmail = false;

    public AuthorizeRules() {
    }

    /**
     * With ldap true the result has minPasswordLength 1 and hashPassword false; with ldap false it
     * keeps length 5 and hashing on, the same as the defaults.
     */
    public AuthorizeRules(boolean ldap, boolean usernameIsAnEmail) {
        this.minPasswordLength = ldap ? 1 : 5;
        this.hashPassword = !ldap;
        this.ldap = ldap;
        this.usernameIsAnEmail = usernameIsAnEmail;
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public int getMinPasswordLength() {
        return this.minPasswordLength;
    }

    public void setHashPassword(boolean hashPassword) {
        this.hashPassword = hashPassword;
    }

    public boolean isHashPassword() {
        // Returns false while ldap is true even if the stored flag is true, for example after
        // setHashPassword(true) on an LDAP instance.
        return this.hashPassword && !this.ldap;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public void setLdap(boolean ldap) {
        this.ldap = ldap;
        // Clears hashing for either argument, so setLdap(false) also leaves hashPassword false
        // until setHashPassword(true) is called.
        this.hashPassword = false;
    }

    public boolean isLdap() {
        return this.ldap;
    }

    public boolean isUsernameIsAnEmail() {
        return usernameIsAnEmail;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AuthorizeRules [hashPassword=").append(this.hashPassword);
        builder.append(", ldap=").append(this.ldap);
        builder.append(", minPasswordLength=").append(this.minPasswordLength);
        builder.append(", usernameIsAnEmail=").append(this.usernameIsAnEmail);
        builder.append("]");
        return builder.toString();
    }

    // /////////////////////////////////////////
    // // BEGIN PROTOBUF
    // /////////////////////////////////////////
    @Override
    public void fromProtobuf(Message msg) throws ProtoException {
        // Rejects null and any other message type before the cast, so a wrong type surfaces as
        // ProtoException rather than ClassCastException.
        if ((msg == null) || !(msg instanceof CommonMessages.AuthorizeRules)) {
            throw new ProtoException("Could not deserialize AuthorizeRules. The incoming protobuf message is invalid.");
        }
        CommonMessages.AuthorizeRules incoming = (CommonMessages.AuthorizeRules) msg;
        if (incoming.hasMinPasswordLength()) {
            this.minPasswordLength = incoming.getMinPasswordLength();
        }

        if (incoming.hasHashPassword()) {
            this.hashPassword = incoming.getHashPassword();
        }

        if (incoming.hasSalt()) {
            // ByteString.toByteArray returns a new array, so this object owns the stored salt.
            this.salt = incoming.getSalt().toByteArray();
        }

        if (incoming.hasLdap()) {
            this.ldap = incoming.getLdap();
        }

        if (incoming.hasUserNameIsAnEmail()) {
            this.usernameIsAnEmail = incoming.getUserNameIsAnEmail();
        }

    }

    @Override
    public Message toProtobuf() {
        CommonMessages.AuthorizeRules.Builder builder = CommonMessages.AuthorizeRules.newBuilder();

        // Writes the raw hashPassword field, not isHashPassword(), so an LDAP instance whose field
        // is true still sends true.
        builder.setMinPasswordLength(this.minPasswordLength);
        builder.setHashPassword(this.hashPassword);
        // Salt is written only when set; unboxed scalars above are always written.
        if (this.salt != null) {
            builder.setSalt(ByteString.copyFrom(this.salt));
        }
        builder.setLdap(this.ldap);
        builder.setUserNameIsAnEmail(this.usernameIsAnEmail);

        assert (builder.isInitialized());

        return builder.build();
    }
    // /////////////////////////////////////////
    // // END PROTOBUF
    // /////////////////////////////////////////
}
