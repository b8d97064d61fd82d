/*
 * Holds an error number with its text description, both final and set once.
 */
package com.renrilin.crashplan.android.service.archive;

class RestoreError {
    final long errorNumber;
    final String errorDescription;

    RestoreError(long errorNumber, String errorDescription) {
        this.errorNumber = errorNumber;
        this.errorDescription = errorDescription;
    }
}
