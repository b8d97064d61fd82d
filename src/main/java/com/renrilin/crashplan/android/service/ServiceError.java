/*
 * Error codes sent by name() in broadcast extras, so renaming a constant changes the broadcast
 * value.
 */
package com.renrilin.crashplan.android.service;

public enum ServiceError {
    SERVER_UNAVAILABLE, REQUEST_TIME_OUT, GENERAL_ERROR, MISSING_CREDENTIALS, INVALID_LOGIN, NO_DEVICES, DELETE_DOWNLOADS_FAILED, DELETE_FILE_FAILED, RESTORE_FAILED, NO_PEER_FOUND, DEAUTHORIZED, DUPLICATE_GUID
}
