/*
 * Enum of service commands, each tied to a string value; toString returns that value and fromValue
 * maps the string back to its constant.
 */
package com.renrilin.crashplan.android.service.peer;

import java.util.EnumSet;

public enum ServiceCommand {
    SEND_LOG("send.log");

    private String value;

    private ServiceCommand(String value) {
        this.value = value;

    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Checks each constant's toString in turn; an unknown value, or null, returns null.
     */
    public static ServiceCommand fromValue(String value) {
        for (ServiceCommand e : EnumSet.allOf(ServiceCommand.class)) {
            if (e.toString().equals(value)) {
                return e;
            }
        }

        return null;
    }

}
