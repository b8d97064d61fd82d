/*
 * Gives each protobuf message class a short wire id and, for some classes, a fully qualified
 * legacy type name, all registered once in the static initializer. getIdForClass and getClassForId
 * translate in both directions between class and id, the reverse lookup scanning the whole map.
 * The legacy-name methods query only the second map. CreateMessage chains getClassForId with
 * reflection to return the default instance of the class for an id, so a received id can be turned
 * into a message prototype.
 */
package com.renrilin.protos;

import com.renrilin.protos.core.CommandMessages;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

//TODO add message id mapping for any new proto messages here

public final class MessageIdMap {

    /**
     * Keyed by message class, and every value registered below is a distinct id, so getClassForId
     * can stop at the first match. All ids fit in a short, the largest being 7020.
     */
    public final static HashMap<Class<?>, Short> idsForClassNames = new HashMap<Class<?>, Short>();

    /**
     * Holds a legacy type name only for classes given one below; its keys are a subset of
     * idsForClassNames, and lookups here go by class or by exact string.
     */
    public final static HashMap<Class<?>, String> typeConversions = new HashMap<Class<?>, String>();

    static {

        // Messaging ids 4001 to 4010 carry no legacy name.
        idsForClassNames.put(MessagingMessages.SetMessageTypeMessage.class, new Short((short) 4001));
        idsForClassNames.put(MessagingMessages.SetMessageTypeResultMessage.class, new Short((short) 4002));
        idsForClassNames.put(MessagingMessages.SecurityProviderReady.class, new Short((short) 4003));
        idsForClassNames.put(MessagingMessages.PublicKeyRequest.class, new Short((short) 4004));
        idsForClassNames.put(MessagingMessages.PublicKeyResponse.class, new Short((short) 4005));
        idsForClassNames.put(MessagingMessages.SecurityProviderInitialized.class, new Short((short) 4006));
        idsForClassNames.put(MessagingMessages.SecurityProviderInitialized256.class, new Short((short) 4007));
        // Id 4010 sits between 4007 and 4008 here; insertion order has no effect because lookups
        // are keyed by class or scan all entries.
        idsForClassNames.put(MessagingMessages.SecurityProviderRequest128.class, new Short((short) 4010));
        idsForClassNames.put(MessagingMessages.SecurityProviderFinished.class, new Short((short) 4008));
        idsForClassNames.put(MessagingMessages.MessageSerializationScheme.class, new Short((short) 4009));

        // Of the peer messages, only 5001, 5002 and 5004 get a legacy name; 5003 and 5011 to 5013
        // map to an id alone.
        idsForClassNames.put(PeerMessages.IdentifierMessage2.class, new Short((short) 5001));
        typeConversions.put(PeerMessages.IdentifierMessage2.class, "com.renrilin.peer.message.IdentifierMessage2");
        idsForClassNames.put(PeerMessages.IdentifierResponseMessage2.class, new Short((short) 5002));
        typeConversions.put(PeerMessages.IdentifierResponseMessage2.class, "com.renrilin.peer.message.IdentifierResponseMessage2");
        idsForClassNames.put(PeerMessages.GenericDataMessage.class, new Short((short) 5003));
        idsForClassNames.put(PeerMessages.KeepAliveMessage.class, new Short((short) 5004));
        typeConversions.put(PeerMessages.KeepAliveMessage.class, "com.renrilin.peer.message.KeepAliveMessage");
        idsForClassNames.put(PeerMessages.CPCPeerConnectionStatusRequestMessage.class, new Short((short) 5011));
        idsForClassNames.put(PeerMessages.CPCPeerConnectionStatusResponseMessage.class, new Short((short) 5012));
        idsForClassNames.put(PeerMessages.CPCPeerConnectionStatusChangedMessage.class, new Short((short) 5013));

        // Common messages use low ids from 1 to 33 with gaps, and every one of them is paired with
        // a legacy name.
        idsForClassNames.put(CommonMessages.CPCLoginMessage.class, new Short((short) 1));
        typeConversions.put(CommonMessages.CPCLoginMessage.class, "com.ixlatra.common.cpc.message.CPCLoginMessage");
        idsForClassNames.put(CommonMessages.CPCSocialNetworkChangedMessage.class, new Short((short) 2));
        typeConversions.put(CommonMessages.CPCSocialNetworkChangedMessage.class, "com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage");
        idsForClassNames.put(CommonMessages.CPCLoginResponseMessage.class, new Short((short) 3));
        typeConversions.put(CommonMessages.CPCLoginResponseMessage.class, "com.ixlatra.common.cpc.message.CPCLoginResponseMessage");
        idsForClassNames.put(CommonMessages.CPCVersionMessage2.class, new Short((short) 4));
        typeConversions.put(CommonMessages.CPCVersionMessage2.class, "com.ixlatra.common.cpc.message.CPCVersionMessage2");
        idsForClassNames.put(CommonMessages.CPCVersionResponseMessage2.class, new Short((short) 5));
        typeConversions.put(CommonMessages.CPCVersionResponseMessage2.class, "com.ixlatra.common.cpc.message.CPCVersionResponseMessage2");
        idsForClassNames.put(CommonMessages.CPCAuthRulesRequestMessage.class, new Short((short) 14));
        typeConversions.put(CommonMessages.CPCAuthRulesRequestMessage.class, "com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage");
        idsForClassNames.put(CommonMessages.CPCAuthRulesResponseMessage.class, new Short((short) 15));
        typeConversions.put(CommonMessages.CPCAuthRulesResponseMessage.class, "com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage");
        idsForClassNames.put(CommonMessages.VersionMessage.class, new Short((short) 16));
        typeConversions.put(CommonMessages.VersionMessage.class, "com.ixlatra.common.peer.message.VersionMessage");
        idsForClassNames.put(CommonMessages.CPCDeauthorizeRequestMessage.class, new Short((short) 20));
        typeConversions.put(CommonMessages.CPCDeauthorizeRequestMessage.class, "com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage");
        idsForClassNames.put(CommonMessages.CPCDeauthorizeResponseMessage.class, new Short((short) 21));
        typeConversions.put(CommonMessages.CPCDeauthorizeResponseMessage.class, "com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage");
        idsForClassNames.put(CommonMessages.CPCServiceCommand.class, new Short((short) 27));
        typeConversions.put(CommonMessages.CPCServiceCommand.class, "com.ixlatra.common.cpc.message.CPCServiceCommand");
        idsForClassNames.put(CommonMessages.CPCLogCopyMessage.class, new Short((short) 28));
        typeConversions.put(CommonMessages.CPCLogCopyMessage.class, "com.ixlatra.common.cpc.message.CPCLogCopyMessage");
        idsForClassNames.put(CommonMessages.CPCLogCopyDoneMessage.class, new Short((short) 29));
        typeConversions.put(CommonMessages.CPCLogCopyDoneMessage.class, "com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage");
        idsForClassNames.put(CommonMessages.SourceBackupConnectedMessage2.class, new Short((short) 30));
        typeConversions.put(CommonMessages.SourceBackupConnectedMessage2.class, "com.ixlatra.common.peer.message.SourceBackupConnectedMessage2");
        idsForClassNames.put(CommonMessages.TargetBackupConnectedMessage2.class, new Short((short) 31));
        typeConversions.put(CommonMessages.TargetBackupConnectedMessage2.class, "com.ixlatra.common.peer.message.TargetBackupConnectedMessage2");
        idsForClassNames.put(CommonMessages.CPCSlaveVersionMessage.class, new Short((short) 32));
        typeConversions.put(CommonMessages.CPCSlaveVersionMessage.class, "com.ixlatra.common.cpc.message.CPCSlaveVersionMessage");
        idsForClassNames.put(CommonMessages.CPCSlaveVersionResponseMessage.class, new Short((short) 33));
        typeConversions.put(CommonMessages.CPCSlaveVersionResponseMessage.class, "com.ixlatra.common.cpc.message.CPCSlaveVersionResponseMessage");

        // Backup and restore messages take 3001 to 3008, each with a legacy name, some under a
        // restore subpackage and some not.
        idsForClassNames.put(BackupMessages.RestoreStartedMessage.class, new Short((short) 3001));
        typeConversions.put(BackupMessages.RestoreStartedMessage.class, "com.renrilin.backup.message.restore.RestoreStartedMessage");
        idsForClassNames.put(BackupMessages.RestoreBackupDataMessage.class, new Short((short) 3002));
        typeConversions.put(BackupMessages.RestoreBackupDataMessage.class, "com.renrilin.backup.message.restore.RestoreBackupDataMessage");
        idsForClassNames.put(BackupMessages.RestoreStoppedMessage.class, new Short((short) 3003));
        typeConversions.put(BackupMessages.RestoreStoppedMessage.class, "com.renrilin.backup.message.restore.RestoreStoppedMessage");

        idsForClassNames.put(BackupMessages.FileRestoreStartedMessage.class, new Short((short) 3004));
        typeConversions.put(BackupMessages.FileRestoreStartedMessage.class, "com.renrilin.backup.message.restore.FileRestoreStartedMessage");
        idsForClassNames.put(BackupMessages.BackupReadyMessage.class, new Short((short) 3005));
        typeConversions.put(BackupMessages.BackupReadyMessage.class, "com.renrilin.backup.message.BackupReadyMessage");
        idsForClassNames.put(BackupMessages.BackupNotReadyMessage.class, new Short((short) 3006));
        typeConversions.put(BackupMessages.BackupNotReadyMessage.class, "com.renrilin.backup.message.BackupNotReadyMessage");
        idsForClassNames.put(BackupMessages.RestoreNotReadyMessage.class, new Short((short) 3007));
        typeConversions.put(BackupMessages.RestoreNotReadyMessage.class, "com.renrilin.backup.message.restore.RestoreNotReadyMessage");
        idsForClassNames.put(BackupMessages.FileRestoreFailedMessage.class, new Short((short) 3008));
        typeConversions.put(BackupMessages.FileRestoreFailedMessage.class, "com.renrilin.backup.message.restore.FileRestoreFailedMessage");

        // The only service message, id 2001, also has a legacy name.
        idsForClassNames.put(ServiceMessages.UpdateLicenseMessage.class, new Short((short) 2001));
        typeConversions.put(ServiceMessages.UpdateLicenseMessage.class, "com.ixlatra.service.ui.message.UpdateLicenseMessage");


        //command messages
        idsForClassNames.put(CommandMessages.GetUserRequest.class,new Short((short) 7001));
        // Command messages use 7001 upward with 7005 and 7006 unused, and none of them gets a
        // legacy name, so getLegacyTypeNameForProto returns null for all of them.
        idsForClassNames.put(CommandMessages.GetUserResponse.class,new Short((short) 7002)); 
        idsForClassNames.put(CommandMessages.GetComputerRequest.class,new Short((short) 7003));
        idsForClassNames.put(CommandMessages.GetComputerResponse.class,new Short((short) 7004));          
        idsForClassNames.put(CommandMessages.FindChildrenRequest.class,new Short((short) 7007));  
        idsForClassNames.put(CommandMessages.FindChildrenResponse.class,new Short((short) 7008));
        idsForClassNames.put(CommandMessages.CPCBasicLoginRequestMessage.class, new Short((short) 7009));
        idsForClassNames.put(CommandMessages.CPCBasicLoginResponseMessage.class, new Short((short) 7010));

        idsForClassNames.put(CommandMessages.GetFileContentsRequest.class, new Short((short) 7011));
        idsForClassNames.put(CommandMessages.GetFileContentsResponse.class, new Short((short) 7012));
        idsForClassNames.put(CommandMessages.GetFileMetadataRequest.class, new Short((short) 7013));
        idsForClassNames.put(CommandMessages.GetFileMetadataResponse.class, new Short((short) 7014));

        idsForClassNames.put(CommandMessages.GetRestoreFileSizeLimitRequest.class, new Short((short) 7015));
        idsForClassNames.put(CommandMessages.GetRestoreFileSizeLimitResponse.class, new Short((short) 7016));

        idsForClassNames.put(CommandMessages.SubmitRestoreJobRequest.class, new Short((short) 7017));
        idsForClassNames.put(CommandMessages.SubmitRestoreJobResponse.class, new Short((short) 7018));
	    idsForClassNames.put(CommandMessages.StopRestoreJobRequest.class, new Short((short) 7019));
	    idsForClassNames.put(CommandMessages.StopRestoreJobResponse.class, new Short((short) 7020));
    }

    /**
     * Throws rather than returning a sentinel, so any unregistered class surfaces as an exception.
     * Example: CommonMessages.CPCLoginMessage.class yields 1 and
     * PeerMessages.KeepAliveMessage.class yields 5004.
     */
    public final static short getIdForClass(final Class<?> msgClass) {
        final Short retVal = (Short) idsForClassNames.get(msgClass);
        // A null argument also lands here, since the map holds no null key, and the message then
        // shows "(null)" instead of calling getName on null.
        if (retVal == null) {
            throw new IllegalArgumentException("MessageIdMap could not retrieve an ID for class '"
                    + (msgClass == null ? "(null)" : msgClass.getName()));
        }
        return retVal.shortValue();
    }

    /**
     * Reverse lookup by a linear scan over every entry, so its cost grows with the number of
     * registered messages. Returns null rather than throwing when no class has the id; for example
     * 4010 returns MessagingMessages.SecurityProviderRequest128, while 6000 returns null.
     */
    public final static Class<?> getClassForId(final short id) {
        Class<?> retVal = null;
        // Boxing the argument once lets each entry be compared with Short.equals, which compares
        // values rather than references.
        final Short idObj = new Short(id);
        for (final Iterator<Class<?>> iter = idsForClassNames.keySet().iterator(); iter.hasNext();) {
            final Class<?> tmpClass = (Class<?>) iter.next();
            final Short tmpId = (Short) idsForClassNames.get(tmpClass);
            // tmpId is never null here because every put above supplies a Short.
            if (tmpId.equals(idObj)) {
                retVal = tmpClass;
                break;
            }
        }
        return retVal;
    }

    /**
     * Returns null for any class without a legacy name, such as PeerMessages.GenericDataMessage or
     * any command message; otherwise it returns the stored string, e.g.
     * "com.renrilin.peer.message.KeepAliveMessage" for PeerMessages.KeepAliveMessage.
     */
    public static final String getLegacyTypeNameForProto(final Class<?> msgClass) {
        if (!hasLegacyTypeNameForProto(msgClass)) {
            return null;
        }
        return (String) typeConversions.get(msgClass);
    }

    public static final boolean hasLegacyTypeNameForProto(final Class<?> msgClass) {
        return typeConversions.containsKey(msgClass);
    }

    /**
     * Checks by exact, case-sensitive string equality, scanning all stored values; it reports
     * presence only and does not give back the matching class.
     */
    public static final boolean hasProtoForLegacyTypeName(final String typeName) {
        return typeConversions.containsValue(typeName);
    }
    
    /**
     * Expects an id registered above whose class is a generated protobuf message exposing a static
     * no-argument getDefaultInstance. Example: 7001 resolves to CommandMessages.GetUserRequest and
     * returns its default instance.
     */
    public static Message CreateMessage(final short messageId){
        
        // For an unknown id c is null, so the getMethod call below throws NullPointerException,
        // which the catch absorbs before the IllegalArgumentException is thrown.
        final Class<?> c = MessageIdMap.getClassForId(messageId);
        try{
            // A null parameter-type array selects the no-argument overload.
            final Method m = c.getMethod("getDefaultInstance", (Class[])null);
            // The receiver is null because getDefaultInstance is static; if the returned object is
            // not a Message, the cast fails into the catch.
            return (Message)m.invoke(null, (Object[])null);
        }catch(Exception ex){
            // Each reflection failure is printed and then falls through, so callers receive only
            // the IllegalArgumentException below and not the original cause.
            ex.printStackTrace();
        }
        // Reached only when the try block threw, since a successful invoke returns above.
        throw new IllegalArgumentException("MessageIdMap could not create an instance for messageId '" + messageId
                + "'. The type is not valid.");
       
    }

}
