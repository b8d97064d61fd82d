/*
 * Receives archive browse and restore responses from a peer session and forwards them to an
 * ArchiveController. startUp registers one proxy that wraps this agent for eight message types,
 * and each type has a receiveMessage overload here. Browse and metadata responses are decoded into
 * nodes using the context object stored with the original request. Restore messages go to the
 * controller together with the RemotePeer read from the session. Decode and peer-lookup failures
 * are reported through controller.onReceiveError rather than thrown.
 */
package com.renrilin.crashplan.android.service.archive;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crashplan.android.model.BaseNode;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.ModelFactory;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.os.file.FileStat;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.core.CommandMessages;
import com.google.protobuf.InvalidProtocolBufferException;

public class ArchiveAgent implements IPeerAgent {

	private static final String TAG = "ArchiveAgent";
	/**
	 * Receives every decoded result and error; its service is also used to look up ciphers for the
	 * requested device.
	 */
	private final ArchiveController controller;

	public ArchiveAgent(ArchiveController controller) {
		this.controller = controller;
	}

	@Override
	public void startUp(Session session) throws AgentStartUpException {
		CPLog.d(TAG, "Registering Archive Receivers for session " + session);

		// One proxy instance is shared by all eight registrations below.
		MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
		session.setMessageReceiver(defaultProxy, CommandMessages.FindChildrenResponse.class);
		session.setMessageReceiver(defaultProxy, CommandMessages.SubmitRestoreJobResponse.class);
		session.setMessageReceiver(defaultProxy, CommandMessages.StopRestoreJobResponse.class);
		session.setMessageReceiver(defaultProxy, CommandMessages.GetFileMetadataResponse.class);
		session.setMessageReceiver(defaultProxy, BackupMessages.RestoreStartedMessage.class);
		session.setMessageReceiver(defaultProxy, BackupMessages.RestoreBackupDataMessage.class);
		session.setMessageReceiver(defaultProxy, BackupMessages.RestoreStoppedMessage.class);
		session.setMessageReceiver(defaultProxy, BackupMessages.FileRestoreStartedMessage.class);
	}

	@Override
	public void tearDown(Session session) throws AgentTearDownException {
		// Nothing currently need to do to teardown handler
	}

	public void receiveMessage(ProtoWrapper wrapper, CommandMessages.FindChildrenResponse msg) {
		logReceipt(wrapper);
		CPLog.d(TAG, String.format("Received FindChildrenResponse with %d child nodes", msg.getChildrenCount()));
		// The context is the UniqueNode that ArchiveController.findChildren passed with the
		// request; the ciphers are chosen by that node's device GUID and used to build the child
		// nodes.
		UniqueNode requestedNode = getRequestContext(wrapper);

		try {
			BackupCiphers backupCiphers = CipherFactory.getCiphersAutomagic(controller.service, requestedNode.deviceGuid);
			BrowseNode[] newNodes = ModelFactory.browseNodesfromProto(msg.getChildrenList(), backupCiphers,
					new DestinationUsage(requestedNode), requestedNode.fileId);
			controller.receiveChildNodes(requestedNode, newNodes);
		} catch (InvalidProtocolBufferException e) {
			controller.onReceiveError(ArchiveError.PROTOBUFFER_EXCEPTION, e);
		} catch (CryptoException e) {
			controller.onReceiveError(ArchiveError.CRYPTO_EXCEPTION, e);
		}
	}

	public void receiveMessage(ProtoWrapper wrapper, CommandMessages.GetFileMetadataResponse msg) {
		try {
			// The context here is the DestinationUsage that updateDownloadsMetadata passed with
			// the request; any other context type makes this assignment throw ClassCastException.
			DestinationUsage usage = getRequestContext(wrapper);
			BaseNode[] newNodes = ModelFactory.baseNodesfromProto(msg.getFileVersionsList(), usage, null);
			controller.receiveNodeUpdatesForUsage(usage, newNodes);
		} catch (InvalidProtocolBufferException e) {
			controller.onReceiveError(ArchiveError.PROTOBUFFER_EXCEPTION, e);
		}
	}

	public void receiveMessage(ProtoWrapper wrapper, BackupMessages.RestoreStartedMessage msg) {
		logReceipt(wrapper);
	}

	public void receiveMessage(ProtoWrapper wrapper, BackupMessages.FileRestoreStartedMessage msg) {
		logReceipt(wrapper);
		FileId fileId = new FileId(msg.getFileVersion().getBackupFile().getFileId().toByteArray());

		// Only the first byte of the file type is checked. A regular file starts a restore of
		// getNumBlocks blocks checked against the source MD5, and anything else cancels the
		// session's current file restore.
		byte fileType = msg.getFileVersion().getVersion().getFileType().byteAt(0);
		if (FileStat.isFile(fileType)) {
			MD5Value md5 = new MD5Value(msg.getFileVersion().getVersion().getSourceChecksum().toByteArray());
			try {
				controller.startRestoreJob(getRemotePeer(wrapper), msg.getNumBlocks(), fileId, md5);
			} catch (PeerException e) {
				controller.onReceiveError(ArchiveError.PEER_EXCEPTION, e);
			}
		} else {
			CPLog.w(TAG, "Received FileRestoreStartedMessage for non-file");
			try {
				controller.cancelCurrentFileRestore(getRemotePeer(wrapper));
			} catch (PeerException e) {
				controller.onReceiveError(ArchiveError.PEER_EXCEPTION, e);
			}
		}
	}

	public void receiveMessage(ProtoWrapper wrapper, CommandMessages.SubmitRestoreJobResponse msg) {
		logReceipt(wrapper);
	}

	public void receiveMessage(ProtoWrapper wrapper, CommandMessages.StopRestoreJobResponse msg) {
		logReceipt(wrapper);
	}

	public void receiveMessage(ProtoWrapper wrapper, BackupMessages.RestoreBackupDataMessage msg) {
		logReceipt(wrapper);

		BackupData block = null;
		try {
			block = ModelFactory.fromProto(msg, wrapper.getSession());
		} catch (ProtoException e) {
			CPLog.e(TAG, "Error receiving backup block: ", e);
			try {
				controller.cancelCurrentFileRestore(getRemotePeer(wrapper));
			} catch (PeerException ex) {
				controller.onReceiveError(ArchiveError.PEER_EXCEPTION, ex);
			}
			// Returning here keeps a block that failed to decode from reaching the restore
			// controller after the restore was cancelled.
			return;
		}

		try {
			controller.receiveBackupBlock(getRemotePeer(wrapper), block);
		} catch (PeerException e) {
			controller.onReceiveError(ArchiveError.PEER_EXCEPTION, e);
		}
	}

	public void receiveMessage(ProtoWrapper wrapper, BackupMessages.RestoreStoppedMessage msg) {
		logReceipt(wrapper);
		try {
			// The completion and error flags are passed unchanged to the restore controller for
			// this peer's session.
			controller.restoreStopped(getRemotePeer(wrapper), msg.getIsCompleted(), msg.getIsError());
		} catch (PeerException e) {
			controller.onReceiveError(ArchiveError.PEER_EXCEPTION, e);
		}
	}

	/**
	 * Reads the peer stored under REMOTE_PEER in the session attributes. A missing entry becomes a
	 * PeerException, which each caller reports as PEER_EXCEPTION.
	 */
	private RemotePeer getRemotePeer(IMessage message) throws PeerException {
		RemotePeer peer = (RemotePeer) message.getSession().get("REMOTE_PEER");
		if (peer == null) {
			CPLog.w(TAG, "Peer cannot be determined");
			throw new PeerException("No peer found");
		}
		return peer;
	}

	@SuppressWarnings("unchecked")
	private static <T> T getRequestContext(ProtoWrapper wrapper) {
		return (T) ((ResponseProtoWrapper) wrapper).getContext();
	}

	private void logReceipt(IMessage msg) {
		// For a ProtoWrapper the wrapped message's class name is logged, otherwise the IMessage's
		// own class name.
		CPLog.d(TAG, "Received: " + (msg instanceof ProtoWrapper ? ((ProtoWrapper) msg).getMessage() : msg).getClass().getSimpleName());
	}

}
