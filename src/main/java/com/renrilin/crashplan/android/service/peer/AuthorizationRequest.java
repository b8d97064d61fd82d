/*
 * Holds one login attempt's username, optional password and authority guid, plus a state that
 * moves from PENDING to STARTED to COMPLETE as a worker handles it.
 */
package com.renrilin.crashplan.android.service.peer;

public class AuthorizationRequest {

    private String username;
    /**
     * May be null, in which case the worker uses the application's stored password.
     */
    private String password;
    private long authorityGuid;
    private RequestState state;

    public AuthorizationRequest(String username, String password, long authorityGuid) {
        this.username = username;
        this.password = password;
        this.authorityGuid = authorityGuid;
        this.state = RequestState.PENDING;
    }

    public long getAuthorityGuid() {
        return authorityGuid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public RequestState getState() {
        return state;
    }

    public void setState(RequestState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Leaves the password out, so the text can be logged.
        return "user:" + username + " authorityGuid:" + authorityGuid;
    }

    static enum RequestState {
        PENDING, STARTED, COMPLETE
    }
}
