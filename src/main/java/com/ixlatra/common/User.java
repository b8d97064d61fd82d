/*
 * Converts a CPC user to and from a CommonMessages.User protobuf message. toProtobuf always writes
 * the id but writes each string field only when it is non-null. fromProtobuf merges into the
 * existing object rather than replacing it: it copies only the fields the message has, so a
 * partial message leaves the other values as they were. equals and hashCode both cover all six
 * fields, so two users with the same id but different names are not equal.
 */
package com.ixlatra.common;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * A user of the CPC as carried in CommonMessages.User. Only fields present in a message overwrite
 * the current values; null fields are left out of the protobuf form.
 */
public class User implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = -2403518270357519626L;

    private int userId;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String status;

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    //
    // IProtobufSerializable implementation
    //

    public Message toProtobuf() {
        final CommonMessages.User.Builder builder = CommonMessages.User.newBuilder();
        // userId is a primitive int, so it is written every time; a user that was never filled in
        // sends id 0.
        builder.setUserId(this.userId);
        if (this.username != null) {
            builder.setUserName(this.username);
        }
        if (this.firstName != null) {
            builder.setFirstName(this.firstName);
        }
        if (this.lastName != null) {
            builder.setLastName(this.lastName);
        }
        if (this.email != null) {
            builder.setEmail(this.email);
        }
        if (this.status != null) {
            builder.setStatus(this.status);
        }
        return builder.build();
    }

    /**
     * Throws ProtoException for null or for any message that is not a CommonMessages.User.
     * Otherwise it changes this object in place. For example, a message with only email set
     * replaces the email and keeps the current username and names.
     */
    public void fromProtobuf(final Message message) throws ProtoException {
        if ((message == null) || !(message instanceof CommonMessages.User)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        final CommonMessages.User user = (CommonMessages.User) message;
        if (user.hasUserId()) {
            this.userId = user.getUserId();
        }
        if (user.hasUserName()) {
            this.username = user.getUserName();
        }
        if (user.hasFirstName()) {
            this.firstName = user.getFirstName();
        }
        if (user.hasLastName()) {
            this.lastName = user.getLastName();
        }
        if (user.hasEmail()) {
            this.email = user.getEmail();
        }
        if (user.hasStatus()) {
            this.status = user.getStatus();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the id and folds in each field with multiplier 31, with a null field
        // counting as 0. It uses the same fields as equals, so equal users hash alike.
        int result = userId;
        result = prime * result + (this.username == null ? 0 : this.username.hashCode());
        result = prime * result + (this.firstName == null ? 0 : this.firstName.hashCode());
        result = prime * result + (this.lastName == null ? 0 : this.lastName.hashCode());
        result = prime * result + (this.email == null ? 0 : this.email.hashCode());
        result = prime * result + (this.status == null ? 0 : this.status.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // This check also rejects null and accepts subclasses of User.
        if (!(obj instanceof User)) {
            return false;
        }
        final User other = (User) obj;
        return (this.userId == other.userId) && eq(this.username, other.username) && eq(this.firstName, other.firstName)
                && eq(this.lastName, other.lastName) && eq(this.email, other.email) && eq(this.status, other.status);
    }

    /**
     * Treats two nulls as equal and a null against a non-null as unequal.
     */
    private static boolean eq(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public String toString() {
        // Leaves firstName and lastName out of the text.
        return "User[userId=" + userId + ", username=" + username + ", email=" + email + ", status=" + status + "]";
    }
}
