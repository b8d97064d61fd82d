/*
 * Handles authorization requests through a queue served by a fixed number of AuthWorker threads.
 * For each request a worker connects to the authority peer and skips login if the peer's session
 * already carries the logged-in flag. Otherwise it builds a login message, sends it and blocks for
 * the reply, then turns the reply into either an authorized event or an authorization-error event
 * on the service's broadcaster. When the authority is the CPC, a successful login also refreshes
 * the social network and stores the login key, data key, last auth date and license on the
 * application. LicenseBuilder chooses which license to keep from a nested license tree.
 */
package com.renrilin.crashplan.android.service.peer;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.peer.BlockingProtoRequester;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crashplan.android.common.CPErrors;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.License;
import com.renrilin.crashplan.android.event.CPEvent;
import com.renrilin.crashplan.android.event.CPEventType;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.socialnetwork.ComputerDtoList;
import com.renrilin.crashplan.android.service.socialnetwork.ComputerList;
import com.renrilin.crashplan.android.service.socialnetwork.ISocialNetworkUpdater;
import com.renrilin.crashplan.android.service.socialnetwork.SocialNetworkUpdaterFactory;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.protos.core.CommandMessages;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.google.protobuf.ByteString;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * start must be called after construction; until then no AuthWorker threads exist. Workers read
 * service and app from this object when they are built.
 */
public class AuthorizationQueue extends Queue<AuthorizationRequest> {

    private final String name;
    /**
     * Stays null until start fills it with numWorkers threads.
     */
    private AuthWorker[] workers;
    private final int numWorkers;
    private CPServiceInternal service;
    private CrashPlanApplication app;

    AuthorizationQueue(String name, int numWorkers, CPServiceInternal service, CrashPlanApplication app) {
        this.name = name;
        this.numWorkers = numWorkers;
        this.service = service;
        this.app = app;
    }

    /**
     * Creates and starts one worker per slot, named with the queue name and index; for example,
     * name "main" with two workers gives threads "AuthorizationQueue-main-0" and
     * "AuthorizationQueue-main-1". A count of zero starts no workers.
     */
    void start() {
        workers = new AuthWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++) {
            AuthWorker worker = new AuthWorker("AuthorizationQueue-" + name + "-" + i, this);
            workers[i] = worker;
            worker.start();
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Keeps the best expiration date and permission list found so far across recursive
     * checkLicense calls, so each license tree needs a fresh instance.
     */
    public static class LicenseBuilder {
        private static String REQUIRED_PERMISSION = "admin.backup.hosted";
        private long expirationDate = 0;
        private List<String> permissions = Collections.emptyList();

        /**
         * Returns null when no license in the tree holds the required permission, because the
         * permission list is then still empty. It returns an undated License when the chosen entry
         * had no expiry, and a dated one otherwise; for example, a kept expiry of 200 gives new
         * License(new Date(200), perms).
         */
        public License buildLicense(UtilsMessages.License cpLicense) {

            checkLicense(cpLicense);

            return (!permissions.isEmpty() ? (expirationDate == 0 ? new License(permissions.toArray(new String[permissions.size()])) : new License(new Date(expirationDate), permissions.toArray(new String[permissions.size()]))) : null);
        }

        /**
         * Walks the tree depth first, parent before children. Only licenses whose permission list
         * contains the required permission are considered, and the whole permission list of the
         * chosen license is kept.
         */
        private void checkLicense(UtilsMessages.License cpLicense) {

            List<String> perms = cpLicense.getPermissionsList();
            if (perms != null && perms.contains(REQUIRED_PERMISSION)) {
                // An absent or zero expire date counts as undated: it always replaces the current
                // choice and resets the kept date to 0.
                if (!cpLicense.hasExpireDate() || cpLicense.getExpireDate() == 0) {
                    expirationDate = 0;
                    permissions = perms;
                } else {
                    long licExpDate = cpLicense.getExpireDate();
                    // A continue date, when present, takes the place of the expire date in the
                    // comparison.
                    if (cpLicense.hasContinueDate()) {
                        licExpDate = cpLicense.getContinueDate();
                    }
                    // Only a strictly later date replaces the choice. For example, a parent with
                    // expire 100 and continue 200 keeps 200, and a child expiring at 150 is then
                    // skipped; equal dates keep the license visited first.
                    if (licExpDate > expirationDate) {
                        expirationDate = licExpDate;
                        permissions = perms;
                    }
                }
            }

            for (UtilsMessages.License child : cpLicense.getChildLicensesList()) {
                checkLicense(child);
            }
        }
    }

    static class AuthWorker extends QueueWorker<AuthorizationRequest> {

        private static final String TAG = "AuthWorker";
        /**
         * Error text containing this substring is reported as NO_DEVICES.
         */
        private static final String NO_DEVICES_ERR_MSG = "No data encryption keys for user";
        /**
         * Error text containing this or the next value is reported as DEAUTHORIZED.
         */
        private static final String MISSING_LOGIN_KEY_ERR_MSG = "INVALID_LOGIN_TOKEN";
        private static final String INVALID_LOGIN_KEY_ERR_MSG = "LOGIN_KEY_MISMATCH";
        /**
         * Wait passed to the peer controller when connecting to the authority.
         */
        private static final long WAIT_FOR_CPC_TO_CONNECT = 30000;
        /**
         * Wait used for both the auth-rules request and the login request.
         */
        private static final long WAIT_FOR_CPC_TO_LOGIN = 15000;
        private final CPServiceInternal service;
        private final CrashPlanApplication app;

        public AuthWorker(String threadName, AuthorizationQueue queue) {
            super(threadName, queue);
            this.service = queue.service;
            this.app = queue.app;
        }

        /**
         * Runs one request through these steps: connect, check for an existing login, work out the
         * password, send the login, then handle the reply. Each failure is reported as an
         * authorization-error event and is not rethrown, and the request always ends in COMPLETE.
         */
        @Override
        protected void handle(AuthorizationRequest authRequest) {

            CPLog.i(TAG, "AUTH: *** START *** with " + authRequest);

            authRequest.setState(AuthorizationRequest.RequestState.STARTED);

            long authorityGuid = authRequest.getAuthorityGuid();
            long cpcGuid = app.getCpcGuid();
            try {

                // Only a CPC authority gets the social network update, key storage, auth date and
                // license handling after login.
                boolean isCPC = (authorityGuid == cpcGuid);

                try {
                    RemotePeer authority = connectAuthority(authorityGuid, isCPC);
                    if (authority == null) {
                        throw new Exception(ServiceError.SERVER_UNAVAILABLE.toString());
                    }

                    // A session already flagged by an earlier successful login needs no new login;
                    // the authorized event is sent at once.
                    if (isAuthorized(authority.getSession())) {
                        service.getEventBroadcaster().sendAuthorized(authorityGuid);
                        return;
                    }

                    long myGuid = app.getGuid();
                    OrgType orgType = AppConfig.getInstance().getOrgType();
                    // When the request carries a password, this first sends a blocking auth-rules
                    // request to the authority, so it can wait up to the login timeout or throw.
                    String passwrd = getPassword(authRequest, authority, app);
                    DataKey loginKey = app.getLoginKey();

                    // With neither a password nor a stored login key there is nothing to log in
                    // with, so this fails as INVALID_LOGIN.
                    if (!Utils.truthy(passwrd) && !Utils.truthy(loginKey)) {
                        throw new Exception(ServiceError.INVALID_LOGIN.toString());
                    }

                    // outgoing msg
                    CommonMessages.CPCLoginMessage loginMsg = buildCPCLoginMessage(authRequest.getUsername(), passwrd, myGuid, orgType,
                            loginKey);

                    RequestProtoWrapper requestWrapper = (RequestProtoWrapper) ProtoFactory.WrapMessage(loginMsg);
                    BlockingProtoRequester<CommonMessages.CPCLoginResponseMessage> requester = new BlockingProtoRequester<CommonMessages.CPCLoginResponseMessage>(
                            authority, requestWrapper);

                    // this call blocks until a response arrives or the wait time passes
                    requester.setWaitTime(WAIT_FOR_CPC_TO_LOGIN);
                    ResponseProtoWrapper wrappedResponse = requester.sendAndBlock();

                    // A timeout is reported directly as REQUEST_TIME_OUT and the method returns
                    // without throwing, so the generic exception mapping below is not used.
                    if (wrappedResponse == null) {
                        service.getEventBroadcaster().sendAuthorizationError(authorityGuid, ServiceError.REQUEST_TIME_OUT,
                                "No Authorization response received before timeout[" + WAIT_FOR_CPC_TO_LOGIN + "]");
                        CPLog.w(TAG, "AUTH:  Login request timed out." + authority);
                        ConnectionStateLogger.logNetworkState(app, 5);
                        return;
                    }

                    handleResponse((CommonMessages.CPCLoginResponseMessage) wrappedResponse.getMessage(), authority, isCPC);

                } catch (Exception ex) {
                    CPLog.e(TAG, "Exception during auth:", ex);
                    // Exceptions thrown with a ServiceError name as their message map back to that
                    // code; for example, SERVER_UNAVAILABLE yields SERVER_UNAVAILABLE. A null
                    // message, or any text that is not a constant name, falls back to
                    // GENERAL_ERROR.
                    String errorMsg = ex.getMessage();
                    ServiceError errCode = ServiceError.GENERAL_ERROR;
                    if (errorMsg != null) {
                        try {
                            errCode = ServiceError.valueOf(errorMsg);
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    service.getEventBroadcaster().sendAuthorizationError(authorityGuid, errCode, errorMsg);
                }
            } finally {
                // Runs on the early returns and after caught exceptions as well, so the state
                // never stays at STARTED once handle ends.
                authRequest.setState(AuthorizationRequest.RequestState.COMPLETE);
            }

        }

        /**
         * A password supplied in the request is hashed as the authority's rules require: with the
         * rules' salt if one is set, unsalted otherwise, or left as is when hashing is off.
         * Without a request password, the application's stored password is returned unchanged.
         */
        private String getPassword(AuthorizationRequest authRequest, RemotePeer authority, CrashPlanApplication app) {
            String password;
            if (authRequest.getPassword() != null) {
                password = authRequest.getPassword();

                AuthorizeRules rules = getAuthRules(authRequest.getUsername(), authority);
                if (rules != null && rules.isHashPassword()) {
                    if (rules.getSalt() != null) {
                        password = StringHasher.C42.hash(password, rules.getSalt());
                    } else {
                        password = StringHasher.C42.hash(password);
                    }
                }
            } else {
                password = app.getPassword();
            }
            return password;
        }

        /**
         * Reads the same session flag that handleResponse sets after a successful login; a missing
         * session or flag counts as not authorized.
         */
        private boolean isAuthorized(Session session) {

            boolean authorized = false;
            if (session != null) {
                Boolean loggedIn = (Boolean) session.get("PAC.LOGGED_IN");
                if (loggedIn != null && loggedIn) {
                    authorized = true;
                }
            }
            return authorized;
        }

        /**
         * Throws when no reply arrives in time or the rules cannot be read from the proto;
         * handle's catch reports either case as an authorization error.
         */
        private AuthorizeRules getAuthRules(String userName, RemotePeer authority) {
            CommonMessages.CPCAuthRulesRequestMessage.Builder builder = CommonMessages.CPCAuthRulesRequestMessage.newBuilder();
            builder.setUserName(userName);
            builder.setLogin(true);
            RequestProtoWrapper requestWrapper = (RequestProtoWrapper) ProtoFactory.WrapMessage(builder.build());
            BlockingProtoRequester<CommonMessages.CPCAuthRulesResponseMessage> requester = new BlockingProtoRequester<CommonMessages.CPCAuthRulesResponseMessage>(
                    authority, requestWrapper).setWaitTime(WAIT_FOR_CPC_TO_LOGIN);
            ResponseProtoWrapper wrappedResponse = requester.sendAndBlock();
            if (wrappedResponse == null) {
                throw new DebugRuntimeException("Unable to retrieve AuthorizeRules");
            }
            CommonMessages.CPCAuthRulesResponseMessage resp = (CommonMessages.CPCAuthRulesResponseMessage) wrappedResponse.getMessage();
            AuthorizeRules rules = new AuthorizeRules();
            try {
                rules.fromProtobuf(resp.getAuthorizeRules());
            } catch (ProtoException e) {
                CPLog.e(TAG, "Error getting auth rules", e);
                throw new DebugRuntimeException("Unable to inflate AuthorizeRules from proto");
            }
            return rules;
        }

        private String getAuthorizePassword(String password, AuthorizeRules rules) {
            return !rules.isHashPassword() ? password
                    : rules.getSalt() != null ? StringHasher.C42.hash(password, rules.getSalt()) : StringHasher.C42
                            .hash(password);
        }

        private CommandMessages.CPCBasicLoginRequestMessage buildBasicCPCLoginMessage(String username,
                String passwordHash, long myGuid, OrgType orgType) throws Exception {

            CommandMessages.CPCBasicLoginRequestMessage.Builder msgBuilder = CommandMessages.CPCBasicLoginRequestMessage
                    .newBuilder();

            if (username != null) {
                msgBuilder.setUsername(username);
            }

            if (passwordHash != null) {
                msgBuilder.setPassword(passwordHash);
            }

            msgBuilder.setGuid(myGuid);

            if (orgType != null) {
                msgBuilder.setOrgType(CommonMessages.OrgType.valueOf(orgType.name()));
            }

            return msgBuilder.build();
        }

        /**
         * A non-null password is sent in preference to the login key, so the key is included only
         * when the password is null. The auth date goes in only when a positive one is stored. The
         * computer name joins the username and the device model, for example "user - model".
         */
        private CommonMessages.CPCLoginMessage buildCPCLoginMessage(String username, String passwordHash, long myGuid, OrgType orgType,
                DataKey loginKey) throws Exception {

            CommonMessages.CPCLoginMessage.Builder msgBuilder = CommonMessages.CPCLoginMessage.newBuilder();

            if (username != null) {
                msgBuilder.setUsername(username);
            }

            if (passwordHash != null) {
                msgBuilder.setPassword(passwordHash);
            } else if (loginKey != null) {
                msgBuilder.setLoginKey(ByteString.copyFrom(loginKey.array()));
            }

            msgBuilder.setGuid(myGuid);

            if (orgType != null) {
                msgBuilder.setOrgType(CommonMessages.OrgType.valueOf(orgType.name()));
            }

            if (app.getLastAuthDate() > 0) {
                msgBuilder.setAuthDate(app.getLastAuthDate());
            }

            msgBuilder.setComputerName(username + " - " + AppConfig.getInstance().getModelName());
            msgBuilder.setComputerType(CommonMessages.ComputerType.MOBILE);
            UtilsMessages.KeyValuePair.Builder osNameProp = UtilsMessages.KeyValuePair.newBuilder();
            osNameProp.setKey("os.name").setValue(ByteString.copyFromUtf8("Android"));
            msgBuilder.addProperties(osNameProp);
            UtilsMessages.KeyValuePair.Builder osVersionProp = UtilsMessages.KeyValuePair.newBuilder();
            osVersionProp.setKey("os.version").setValue(ByteString.copyFromUtf8(AppConfig.getInstance().getOSRelease()));
            msgBuilder.addProperties(osVersionProp);
            msgBuilder.setProductVersion(AppConfig.getInstance().getAppVersion());
            return msgBuilder.build();
        }

        private void updateSocialNetwork(CommandMessages.CPCBasicLoginResponseMessage msg) {
            ISocialNetworkUpdater<ComputerDtoList> snu = SocialNetworkUpdaterFactory.getSocialNetworkUpdater(app, msg);

            ComputerDtoList computerDtoList = new ComputerDtoList(msg.getLoginResponse().getComputerList());
            snu.updateSocialNetwork(computerDtoList);

            CPEvent event = new CPEvent(CPEventType.SOCIAL_NETWORK_CHANGED);
            service.sendInternalEvent(event);
        }

        /**
         * Replaces the social network with the computers listed in the login reply, then sends an
         * internal SOCIAL_NETWORK_CHANGED event.
         */
        private void updateSocialNetwork(CommonMessages.CPCLoginResponseMessage msg) {
            ISocialNetworkUpdater<ComputerList> snu = SocialNetworkUpdaterFactory.getSocialNetworkUpdater(app, msg);
            snu.updateSocialNetwork(new ComputerList(msg.getSocialNetworkChangedMessage().getComputersList()));

            CPEvent event = new CPEvent(CPEventType.SOCIAL_NETWORK_CHANGED);
            service.sendInternalEvent(event);
        }

        private void handleResponse(CommandMessages.CPCBasicLoginResponseMessage msg, RemotePeer authority, boolean isCPC) {
            String errorMsg = new String();
            ServiceError serviceError = null;
            // process and notify the listener/activity
            if (msg != null) {
                CommandMessages.Error error = msg.getError();
                if (error != null) {
                    errorMsg = error.getErrorDescription();
                }
                if (errorMsg.length() == 0) {
                    if (isCPC) {
                        CPLog.d(TAG, "Updating socialnetwork after login");
                        updateSocialNetwork(msg);
                    }
                    // mark the session as logged in to this server
                    Session session = authority.getSession();
                    if (session != null) {
                        CPLog.i(TAG, "AUTH: CPC session is LOGGED_IN");
                        session.put("PAC.LOGGED_IN", Boolean.TRUE);
                    }
                    service.getEventBroadcaster().sendAuthorized(authority.getGuid());
                    if (isCPC) {
                        BackupMessages.SecurityKeyType keyType = msg.getLoginResponse().getUser().getSecurityKeyType();
                        if (keyType == BackupMessages.SecurityKeyType.AccountPassword) {
                            DataKey dataKey = new DataKey(msg.getLoginResponse().getDataKey().toByteArray());
                            app.getKeystore().storeDatakey(dataKey);
                        } else if (keyType == BackupMessages.SecurityKeyType.PrivatePassword) {
                            SecureDataKey secureKey = new SecureDataKey(msg.getLoginResponse().getSecureDataKey()
                                    .toByteArray());
                            app.getKeystore().storeSecureDataKey(secureKey);
                        }
                    }
                }
            } else {
                errorMsg = CPErrors.Global.CPC_UNAVAILABLE + ":" + authority.getPublicLocation();
                serviceError = ServiceError.SERVER_UNAVAILABLE;
                CPLog.e(TAG, errorMsg);
            }

            if (errorMsg.length() > 0) {
                if (serviceError == null) {
                    serviceError = ServiceError.INVALID_LOGIN;
                }

                if (errorMsg.contains(NO_DEVICES_ERR_MSG)) {
                    serviceError = ServiceError.NO_DEVICES;
                }

                service.getEventBroadcaster().sendAuthorizationError(authority.getGuid(), serviceError, errorMsg);
            }
        }

        /**
         * Decides between success and failure. Success requires a non-null reply with no peer
         * error and with this computer not marked blocked. Every failure ends in one
         * authorization-error event, and every success ends in one authorized event.
         */
        private void handleResponse(CommonMessages.CPCLoginResponseMessage msg, RemotePeer authority, boolean isCPC) {
            String errorMsg = new String();
            ServiceError serviceError = null;
            // process and notify the listener/activity
            if (msg != null) {
                // Only the first error string from the peer response is used.
                if (msg.getPeerResponse().getErrorsCount() > 0) {
                    errorMsg = msg.getPeerResponse().getErrorsList().get(0);
                }
                // check if this computer has been blocked
                for (CommonMessages.Computer computer : msg.getSocialNetworkChangedMessage().getComputersList()) {
                    if ((computer.getSecurePeerLocation().getPeerId() == app.getGuid())
                            && computer.getBlocked()) {
                        serviceError = ServiceError.INVALID_LOGIN;
                        break;
                    }
                }
                if (!Utils.truthy(errorMsg) && serviceError == null) {
                    if (isCPC) {
                        CPLog.d(TAG, "Updating socialnetwork after login");
                        updateSocialNetwork(msg);
                    }
                    // mark the session as logged in to this server
                    Session session = authority.getSession();
                    if (session != null) {
                        CPLog.i(TAG, "AUTH: CPC session is LOGGED_IN");
                        session.put("PAC.LOGGED_IN", Boolean.TRUE);
                    }
                    // The authorized event below is sent only after the login key, data keys, auth
                    // date and license have been stored.
                    if (isCPC) {
                        if (msg.hasLoginKey()) {
                            app.setLoginKey(new DataKey(msg.getLoginKey().toByteArray()));
                        }

                        // A plain data key takes precedence, so a secure data key is stored only
                        // when no data key came with the reply.
                        if (msg.hasDataKey()) {
                            DataKey dataKey = new DataKey(msg.getDataKey().toByteArray());
                            app.getKeystore().storeDatakey(dataKey);
                        } else if (msg.hasSecureDataKey()) {
                            SecureDataKey secureKey = new SecureDataKey(msg.getSecureDataKey().toByteArray());
                            app.getKeystore().storeSecureDataKey(secureKey);
                        }

                        if (msg.hasAuthDate()) {
                            app.setLastAuthDate(msg.getAuthDate());
                        }

                        // A reply without a license clears the stored one. A license in which
                        // nothing holds the required permission also stores null.
                        if (msg.hasLicense()) {
                            License newLicense = buildLicense(msg.getLicense());
                            app.setLicense(newLicense);
                        } else {
                            app.setLicense(null);
                        }
                    }
                    service.getEventBroadcaster().sendAuthorized(authority.getGuid());
                }
            } else {
                // A null reply is reported as SERVER_UNAVAILABLE, with the CPC-unavailable text
                // and the authority's public location.
                errorMsg = CPErrors.Global.CPC_UNAVAILABLE + ":" + authority.getPublicLocation();
                serviceError = ServiceError.SERVER_UNAVAILABLE;
                CPLog.e(TAG, errorMsg);
            }

            // The default code is INVALID_LOGIN. The substring checks run in order and each match
            // overwrites the earlier one, so text containing both the no-devices message and
            // DEAUTHORIZED is reported as DEAUTHORIZED.
            if (Utils.truthy(errorMsg) || serviceError != null) {
                if (serviceError == null) {
                    serviceError = ServiceError.INVALID_LOGIN;
                }

                if (errorMsg.contains(NO_DEVICES_ERR_MSG)) {
                    serviceError = ServiceError.NO_DEVICES;
                }
                if (errorMsg.contains(ServiceError.DEAUTHORIZED.toString())) {
                    serviceError = ServiceError.DEAUTHORIZED;
                }
                if (errorMsg.contains(ServiceError.DUPLICATE_GUID.toString())) {
                    serviceError = ServiceError.DUPLICATE_GUID;
                }

                if (errorMsg.contains(MISSING_LOGIN_KEY_ERR_MSG) ||
                        errorMsg.contains(INVALID_LOGIN_KEY_ERR_MSG)) {
                    serviceError = ServiceError.DEAUTHORIZED;
                }

                service.getEventBroadcaster().sendAuthorizationError(authority.getGuid(), serviceError, errorMsg);
            }
        }

        /**
         * Uses a new builder for each call because LicenseBuilder keeps its choice in instance
         * fields.
         */
        private License buildLicense(UtilsMessages.License cpLicense) {
            LicenseBuilder builder = new LicenseBuilder();
            return builder.buildLicense(cpLicense);
        }

        /**
         * Returns the connected peer, or null when the peer controller gives none; handle turns
         * null into SERVER_UNAVAILABLE.
         */
        private RemotePeer connectAuthority(long guid, boolean isCPC) {
            return app.getPeerController().connectAuthority(guid, isCPC, WAIT_FOR_CPC_TO_CONNECT);
        }
    }
}
