// Stand-in for the storage destination the app browses and restores from (no such server exists
// here): the agent that answers the app's command messages for the user's devices from an archive
// directory the engine's example wrote. The archive is opened with the project's own engine as the
// destination (EngineTargetManager, one BackupServer per device that has a folder in it). Browse and
// file metadata read the archive's manifest through BackupServer; a restore is the engine's own
// remote restore (BackupServer.startRemoteRestore, RemoteRestoreQueue, RestoreHandler) on the app's
// session, which sends RestoreStarted, FileRestoreStarted, RestoreBackupData and RestoreStopped. The
// stand-in backs nothing up itself.
package com.renrilin.standin;

import com.ixlatra.common.Computer;
import com.renrilin.auth.License;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.event.Event;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.core.CommandMessages;
import com.renrilin.standin.engine.EngineConfig;
import com.renrilin.standin.engine.EngineIdentity;
import com.renrilin.standin.engine.EngineTargetManager;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DestinationAgent implements IPeerAgent, IBackupListener {

    private static final Logger log = Logger.getLogger(DestinationAgent.class.getName());

    private final StandInSettings settings;
    private final EngineTargetManager manager;

    /**
     * Opens the archive directory as this stand-in's (guid) destination, with one backup server
     * for each of the user's computers that has an archive there.
     */
    public DestinationAgent(StandInSettings settings, IMessageProvider provider) throws Exception {
        this.settings = settings;
        EngineConfig config = EngineConfig.load();
        config.backup.manifestPath.setValue(settings.archive.getAbsolutePath());
        manager = new EngineTargetManager(provider, new EngineIdentity(settings.guid, false, true, null), config);
        List<IBackupIdentity> sources = new ArrayList<IBackupIdentity>();
        for (Computer computer : settings.computers.subList(1, settings.computers.size())) {
            if (new File(settings.archive, String.valueOf(computer.getGuid())).isDirectory()) {
                sources.add(new EngineIdentity(computer.getGuid(), true, false, null));
            }
        }
        if (sources.isEmpty()) {
            log.warn("No archive of the user's computers in " + settings.archive);
        }
        manager.setUp(new License(), sources, this);
        manager.start();
    }

    /** True while a device's restore is being sent. */
    public boolean isRestoring() {
        for (BackupServer server : manager.getBackupServers()) {
            RemoteRestoreQueue queue = server.getRemoteRestoreQueue();
            if (queue != null && queue.isQueueRunning()) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        manager.tearDown();
    }

    @Override
    public void startUp(Session session) {
        MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(proxy, CommandMessages.FindChildrenRequest.class);
        session.setMessageReceiver(proxy, CommandMessages.GetFileMetadataRequest.class);
        session.setMessageReceiver(proxy, CommandMessages.SubmitRestoreJobRequest.class);
        session.setMessageReceiver(proxy, CommandMessages.StopRestoreJobRequest.class);
    }

    /**
     * A device's backup server on the app's session leaves it when the session ends.
     */
    @Override
    public void tearDown(Session session) {
        for (BackupServer server : manager.getBackupServers()) {
            if (server.getSession() == session) {
                manager.disconnect(server.getSourceId(), session);
            }
        }
    }

    public void handleEvent(Event event) {
    }

    /**
     * The versions in the folder (the archive's root when no file id is given) as of now.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommandMessages.FindChildrenRequest msg) throws Exception {
        CommandMessages.FindChildrenResponse.Builder response = CommandMessages.FindChildrenResponse.newBuilder();
        BackupServer server = server(msg.getSourceGuid());
        if (server != null) {
            FileId folder = msg.hasFileId() ? new FileId(msg.getFileId().toByteArray()) : FileId.ROOT_ID;
            BackupQueryData query = new BackupQueryData(msg.getSourceGuid(), settings.guid, folder, System.currentTimeMillis(), false);
            for (SecureFileVersion version : server.getChildrenFileVersions(query).getFileVersions()) {
                response.addChildren((BackupMessages.SecureFileVersion) version.toProtobuf());
            }
        }
        ((RequestProtoWrapper) wrapper).reply((ResponseProtoWrapper) ProtoFactory.WrapMessage(response.build()));
    }

    /**
     * The latest version of each file the archive has.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommandMessages.GetFileMetadataRequest msg) throws Exception {
        CommandMessages.GetFileMetadataResponse.Builder response = CommandMessages.GetFileMetadataResponse.newBuilder();
        BackupServer server = server(msg.getSourceGuid());
        if (server != null) {
            for (ByteString id : msg.getFileIdList()) {
                SecureFileVersion version = server.getLatestFileVersion(new FileId(id.toByteArray()), msg.getSourceGuid());
                if (version != null) {
                    response.addFileVersions((BackupMessages.SecureFileVersion) version.toProtobuf());
                }
            }
        }
        ((RequestProtoWrapper) wrapper).reply((ResponseProtoWrapper) ProtoFactory.WrapMessage(response.build()));
    }

    /**
     * Restores the paths as of now through the engine's remote restore, to the app's session. A
     * device without an archive here gets only the stop.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommandMessages.SubmitRestoreJobRequest msg) throws Exception {
        Session session = wrapper.getSession();
        BackupServer server = server(msg.getSourceGuid());
        if (server == null) {
            session.sendMessage(new RestoreStoppedMessage(true, false, System.currentTimeMillis()));
            return;
        }
        if (server.getSession() != session) {
            manager.connectServer(msg.getSourceGuid(), settings.guid, session);
            manager.authorizeServer(msg.getSourceGuid(), settings.guid);
        }
        PathSet paths = new PathSet();
        for (CommandMessages.RestorePath path : msg.getPathsList()) {
            paths.addPath(new Path(path.getPath(), path.getIsDirectory()));
        }
        RestoreJob job = new RestoreJob(settings.userId, msg.getSourceGuid(), settings.guid);
        job.addRestoreGroup(paths, System.currentTimeMillis());
        log.info("Restore of " + paths + " for " + msg.getOriginationGuid());
        session.sendMessage(ProtoFactory.WrapMessage(CommandMessages.SubmitRestoreJobResponse.newBuilder().build()));
        server.startRemoteRestore(SecureRestoreJob.wrap(job));
    }

    /**
     * Stops the device's restore, which then tells the app it stopped; with none running, the stop
     * is told here.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommandMessages.StopRestoreJobRequest msg) throws Exception {
        Session session = wrapper.getSession();
        BackupServer server = server(msg.getSourceGuid());
        RemoteRestoreQueue queue = server != null && server.getSession() == session ? server.getRemoteRestoreQueue() : null;
        if (queue != null && queue.isQueueRunning()) {
            server.stopRemoteRestore(true);
        } else {
            session.sendMessage(new RestoreStoppedMessage(false, false, System.currentTimeMillis()));
        }
        session.sendMessage(ProtoFactory.WrapMessage(CommandMessages.StopRestoreJobResponse.newBuilder().build()));
    }

    private BackupServer server(long sourceGuid) {
        return manager.getBackupServer(sourceGuid, settings.guid);
    }
}
