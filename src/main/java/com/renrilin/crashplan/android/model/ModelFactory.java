/*
 * Converts protobuf messages from the backup and messaging layers into the app's model objects:
 * users, devices, device properties, restore data and file-browser nodes. Every method is static
 * and keeps no state, so each call depends only on its arguments. List converters call the
 * single-item converters once per element. For browse nodes, each file version first becomes a
 * BaseNode holding its ID, size, time and deleted flag. A cipher pair chosen from that version's
 * path type then decrypts its path, and the two are combined into a BrowseNode.
 */
package com.renrilin.crashplan.android.model;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.protos.core.EntityMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ModelFactory {

    /**
     * Copies the nested user entity, including its password, onto a new User. The security key
     * type is matched by enum constant name, so Enum.valueOf throws IllegalArgumentException if
     * the proto carries a name that SecurityKeyType does not declare.
     */
    public static User fromProto(EntityMessages.UserDto protoUser) {

        EntityMessages.UserEntity userData = protoUser.getUser();

        User user = new User(userData.getUserId());
        user.setUsername(userData.getUsername());
        user.setPassword(userData.getPassword());
        user.setFirstName(userData.getFirstName());
        user.setLastName(userData.getLastName());
        user.setEmail(userData.getEmail());

        if (protoUser.getSecurityKeyType() != null)
            user.setSecurityKeyType(SecurityKeyType.valueOf(protoUser.getSecurityKeyType().name()));

        return user;
    }

    /**
     * Returns a new list in input order, with one User per element built by the
     * CommonMessages.User overload; an empty input gives an empty list.
     */
    public static List<User> fromProtoUserList(List<CommonMessages.User> userList) {
        List<User> users = new ArrayList<>();
        for (CommonMessages.User protoUser : userList) {
            users.add(fromProto(protoUser));
        }
        return users;
    }

    /**
     * Unlike the UserDto overload, this one sets the status and never sets a password or security
     * key type.
     */
    public static User fromProto(CommonMessages.User protoUser) {
        User user = new User(protoUser.getUserId());
        user.setUsername(protoUser.getUserName());
        user.setFirstName(protoUser.getFirstName());
        user.setLastName(protoUser.getLastName());
        user.setEmail(protoUser.getEmail());
        user.setStatus(protoUser.getStatus());
        return user;
    }

    public static Device fromProto(EntityMessages.ComputerDto dto) {
        Device device = fromProto(dto.getComputer());
        return device;
    }

    /**
     * Returns null when the message has no peer location; otherwise it builds the device's
     * SecurePeerLocation from the peer ID, address and port, and reads lastActivity as
     * milliseconds since the epoch.
     */
    public static Device fromProto(CommonMessages.Computer computer) {
        Device device = null;
        PeerMessages.PeerLocation msgLocation = computer.getSecurePeerLocation();
        if (msgLocation != null) {

            MessagingMessages.Location location = msgLocation.getLocation();
            SecurePeerLocation secureLocation = new SecurePeerLocation(msgLocation.getPeerId(), location.getAddress(), location.getPort());
            secureLocation.setTransportPublicKeyRequestable(msgLocation.getTransportPublicKeyRequestable());
            secureLocation.setHost(msgLocation.getHost());
            secureLocation.setLastActivity(new Date(msgLocation.getLastActivity()));

            device = new Device(secureLocation);
            device.setBackupCode(computer.getBackupCode());
            device.setName(computer.getName());
            device.setParentGuid(computer.getParentGuid());
            device.setUserId(computer.getUserId());
            device.setProperties(fromProtoProperties(computer.getPropertiesList()));
            device.setBlocked(computer.getBlocked());
            // The checksum is set only when bytes are present, so an empty field leaves whatever
            // the Device holds by default.
            if (!computer.getDataKeyChecksum().isEmpty()) {
                MD5Value checksum = new MD5Value(computer.getDataKeyChecksum().toByteArray());
                device.setDataKeyChecksum(checksum);
            }
            if (device.isCpc()) {
                device.setCpc(true);
            }
        }
        return device;
    }

    /**
     * Lighter conversion that builds the location from the GUID and address string alone, and
     * copies no parent GUID, properties, blocked flag or checksum.
     */
    public static Device fromProto(EntityMessages.ComputerEntity computer) {
        long guid = computer.getGuid();
        String address = computer.getAddress();
        SecurePeerLocation secureLocation = new SecurePeerLocation(guid, new Location(address));

        Device device = new Device(secureLocation);
        device.setBackupCode(computer.getBackupCode());
        device.setName(computer.getName());
        device.setUserId(computer.getUserId());
        return device;
    }

    /**
     * The session is attached to the Java message before fromProtobuf fills it from the proto, and
     * the resulting BackupData is returned; a ProtoException from the conversion propagates to the
     * caller.
     */
    public static BackupData fromProto(BackupMessages.RestoreBackupDataMessage msg, Session session) throws ProtoException {
        RestoreBackupDataMessage javaMessage = new RestoreBackupDataMessage();
        javaMessage.setSession(session);
        javaMessage.fromProtobuf(msg);
        return javaMessage.getBackupData();
    }

    /**
     * For each version, a base node is built, then a cipher pair is picked from the file's
     * encrypted path type and its encoded path bytes are decrypted. The decrypted text is wrapped
     * in a Path, and its safe path becomes the node's remote path.
     */
    public static BrowseNode[] browseNodesfromProto(final List<BackupMessages.SecureFileVersion> fileVersions, final BackupCiphers backupCiphers, final DestinationUsage usage, final FileId parentFileId) throws InvalidProtocolBufferException, CryptoException {
        Set<BrowseNode> nodes = new HashSet<>();
        for (BackupMessages.SecureFileVersion v : fileVersions) {
            final BaseNode base = baseNodeFromProto(v, usage, parentFileId);
            final ICipherPair ciphers = getCipherPair(v, backupCiphers);
            final ByteString encryptedPath = v.getBackupFile().getEncodedPathBytes();

            // Decrypt the encoded path of the backed up file.
            final byte[] cleartextPath = ciphers.decrypt(encryptedPath.toByteArray());
            // The second Path argument is true when fileType is 1; baseNodeFromProto passes 1 for
            // directories and 0 otherwise as its fourth BaseNode argument.
            final Path remoteSafePath = new Path(new String(cleartextPath), base.fileType == 1);
            BrowseNode n = BrowseNode.fromBaseNode(base, remoteSafePath.getSafePath(), "\0_LOCAL_PATH_NOT_SET");
            nodes.add(n);
        }
        // The HashSet drops nodes that compare equal, so the array can be shorter than the input
        // and its order does not follow the input list.
        return nodes.toArray(new BrowseNode[nodes.size()]);
    }

    /**
     * Picks the decryption ciphers for one file version from its encrypted path type. Any failure,
     * whether the code is unknown or no pair is returned, surfaces as IllegalArgumentException
     * naming both file IDs.
     */
    private static ICipherPair getCipherPair(final BackupMessages.SecureFileVersion version, final BackupCiphers backupCiphers) {
        final int encryptedPathType = version.getBackupFile().getEncryptedPathType();
        BackupCiphers.CipherCode cipherCode = null;
        // Only the low byte of the int is kept, so 256 becomes 0 and 255 becomes -1 before lookup.
        byte cipherByte = (byte)encryptedPathType;
        try {
            cipherCode = BackupCiphers.CipherCode.fromCode(cipherByte);
            // Versions marked as unencrypted are still decrypted, using the BLOWFISH_128 pair.
            if (cipherCode == BackupCiphers.CipherCode.NO_ENCRYPTION)
                cipherCode = BackupCiphers.CipherCode.BLOWFISH_128;
            return backupCiphers.getCipherPair(cipherCode);
        } catch (Exception e) {
            final String id = version.getBackupFile().getFileId().toStringUtf8();
            final String parentId = version.getBackupFile().getParentFileId().toStringUtf8();
            // cipherCode is still null here if fromCode itself threw.
            String msg = String.format("Error getting cipher pair for file ID %s and parent file ID %s using cipher code int value %d and CipherCode %s", id, parentId, encryptedPathType, cipherCode);
            throw new IllegalArgumentException(msg, e);
        }
    }

    /**
     * Same as browseNodesfromProto but without decryption, and with the same set-based removal of
     * equal nodes.
     */
    public static BaseNode[] baseNodesfromProto(final List<BackupMessages.SecureFileVersion> fileVersions, final DestinationUsage usage, final FileId parentFileId) throws InvalidProtocolBufferException {
        Set<BaseNode> nodes = new HashSet<>();
        for (BackupMessages.SecureFileVersion v : fileVersions) {
            nodes.add(baseNodeFromProto(v, usage, parentFileId));
        }
        return nodes.toArray(new BaseNode[nodes.size()]);
    }

    private static BaseNode baseNodeFromProto(BackupMessages.SecureFileVersion fileData, DestinationUsage usage, FileId parentFileId) {
        FileId id = new FileId(fileData.getBackupFile().getFileId().toByteArray());
        int isDirectoryFlag = fileData.getBackupFile().getFileAttributes().getIsDirectory() ? 1 : 0;
        // The version time stamp is read as milliseconds since the epoch.
        Date lastBackedUp = new Date(fileData.getVersion().getTimeStamp());
        long fileSizeInBytes = fileData.getVersion().getSourceLength();
        final BaseNode bn = new BaseNode(id, usage, parentFileId, isDirectoryFlag, 0, lastBackedUp, fileSizeInBytes);

        // set delete flag
        // a source checksum equal to Version.DELETED marks the file as deleted
        MD5Value checkSum = new MD5Value(fileData.getVersion().getSourceChecksum().toByteArray());
        final boolean isDeletedOnSource = checkSum.equals(Version.DELETED);
        bn.setDeletedOnSource(isDeletedOnSource);

        return bn;
    }

    /**
     * Property values are decoded as UTF-8; when a key repeats, the later pair overwrites the
     * earlier one.
     */
    private static Properties fromProtoProperties(List<UtilsMessages.KeyValuePair> propertiesList) {
        Properties properties = new Properties();
        for (UtilsMessages.KeyValuePair kv : propertiesList) {
            properties.setProperty(kv.getKey(), kv.getValue().toStringUtf8());
        }
        return properties;
    }

}
