/*
 * Runs an Android background service that brings up a peer messaging core and sends archive
 * browsing, restore, download and device requests to remote peers through it. onStartCommand
 * queues any startup ResultReceiver and runs CoreInitializationTask, whose initializeCore builds
 * the MessageProvider, a PeerController with archive and device agents, the authorization queue
 * and the command executor. onPostExecute then reports the result to every queued receiver and
 * sets the static started flag. Most operations resolve a Device destination to a RemotePeer and
 * hand work to CommandExecutor or ArchiveController, so they need initialization to have finished.
 * shutdown takes the same pieces down, and reassignIdentity runs it before initializing again.
 */
package com.renrilin.crashplan.android.service.peer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.contentproviders.archive.BrowseLoader;
import com.renrilin.crashplan.android.contentproviders.archive.DownloadsLoader;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesLoader;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesProviderContracts;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.event.CPEvent;
import com.renrilin.crashplan.android.event.CPEventListener;
import com.renrilin.crashplan.android.event.CPEventType;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.DownloadTotals;
import com.renrilin.crashplan.android.service.CPServiceEventBroadcaster;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.archive.ArchiveAgent;
import com.renrilin.crashplan.android.service.archive.ArchiveController;
import com.renrilin.crashplan.android.service.archive.InterestingRootFinder;
import com.renrilin.crashplan.android.service.archive.NodeInfoProvider;
import com.renrilin.crashplan.android.service.archive.NodeMetadata;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.service.archive.RestoreRequestData;
import com.renrilin.crashplan.android.service.archive.UpdateRequestData;
import com.renrilin.crashplan.android.service.command.CommandExecutor;
import com.renrilin.crashplan.android.service.command.DeviceUpdatesCommand;
import com.renrilin.crashplan.android.service.command.FindChildrenCommand;
import com.renrilin.crashplan.android.service.command.IServerCommand;
import com.renrilin.crashplan.android.service.command.UpdateDownloadsMetadataCommand;
import com.renrilin.crashplan.android.service.device.DeviceAgent;
import com.renrilin.crashplan.android.service.device.DeviceController;
import com.renrilin.crashplan.android.util.CPException;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Layout42;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;

public class PeerService extends Service implements CPServiceInternal
{
  private static String TAG = PeerService.class.getSimpleName();
  /**
   * The communication endpoint for the peerservice
   *
   */
  PeerController controller;
  /**
   * Created and started in initializeCore; shutdown stops it and sets it back to null, so it is
   * null before a successful init and after any shutdown.
   */
  MessageProvider messageProvider;
  /**
   * Takes the AuthorizationRequest objects built by authorize and addAuthRequest; it is only
   * created in initializeCore, so both of those calls need initialization to have completed first.
   */
  AuthorizationQueue authQueue;
  /**
   * Built in initializeCore and shared with ArchiveAgent and with every archive command created
   * here (FindChildrenCommand, UpdateDownloadsMetadataCommand).
   */
  ArchiveController archiveController;
  /**
   * Built in initializeCore and wrapped in a DeviceAgent; refreshDevices passes it to
   * DeviceUpdatesCommand, and shutdown sets it to null.
   */
  DeviceController deviceController;
  /**
   * Created once in onCreate, registered on the devices content URI in initializeCore and
   * unregistered in shutdown, so one instance is reused across re-initializations.
   */
  SocialNetworkObserver socialNetworkObserver;
  /**
   * Created lazily by startUpdatePoller and set back to null when it is stopped. A Java Thread can
   * only be started once, so every restart after a stop has to build a fresh poller and worker
   * thread.
   */
  DownloadsMetadataUpdatePoller metadataUpdatePoller;
  /**
   * The key files live in app-private storage and hold Base64 text. getKeyPair reads them, and
   * storeKeyPair writes them when they are missing.
   */
  private final String pubfile = "pubkey.txt";
  private final String privfile = "privkey.txt";
  /**
   * Used as the worker count for both MessageProvider pools. DownloadsMetadataUpdatePoller also
   * reads it as minutes, giving a 2-minute poll interval.
   */
  final int NUM_WORKERS = 2;
  protected final WaitLock reassignLock = new WaitLock();

  /**
   * Holds every receiver registered through the overridden registerReceiver, including
   * networkChangeReceiver and each AuthorizeReceiver, so clearRegisteredReceivers can unregister
   * them all during shutdown.
   */
  List<BroadcastReceiver> registeredReceivers = new ArrayList<BroadcastReceiver>();
  /**
   * Listeners are notified in list order by sendInternalEvent. registerEventListener refuses
   * duplicates, so a listener is called once per event.
   */
  List<CPEventListener> eventListeners = new ArrayList<CPEventListener>();

  /**
   * Holds the startup callbacks that are waiting for an init result. notifyInitiators polls each
   * one off as it sends, so a queued receiver is answered at most once; shutdown discards any that
   * are still waiting.
   */
  Queue<ResultReceiver> initiatorCallbackQueue = new LinkedList<ResultReceiver>();

  /**
   * A single instance is registered for connectivity broadcasts in initializeCore and unregistered
   * in clearRegisteredReceivers.
   */
  BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver();
  CommandExecutor commandExecutor;
  CPServiceEventBroadcaster broadcaster;

  /**
   * An AsyncTask instance can execute only once, so onStartCommand swaps in a new one after the
   * old one reaches FINISHED.
   */
  private CoreInitializationTask initTask;
  /**
   * Static, so isStarted() can be read without a service reference. It becomes true only after a
   * successful init; onCreate and shutdown reset it to false.
   */
  private static boolean started;

  /**
   * The Intent extra key under which callers pass a ResultReceiver to onStartCommand to learn the
   * init result.
   */
  public static final String STARTUP_CALLBACK = "startupCallback";

  /**
   * The result codes sent to startup ResultReceivers. SERVICE_STARTED is also the value
   * onStartCommand returns.
   */
  public static final int SERVICE_START_FAILED = 0;
  public static final int SERVICE_STARTED = 1;

  public PeerService()
  {
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    CPLog.d(TAG, "Creating PeerService");

    // Created before any init work, because error paths such as restoreFile and deleteAllDownloads
    // report through this broadcaster.
    broadcaster = new CPServiceEventBroadcaster(getApplicationContext());
    // Logging is configured here, and only here; shutdown clears the root appenders again.
    Layout42.configureConsoleOnly(Level.toLevel(AppConfig.getInstance().getLogLevel()));
    // The task is only constructed here. onStartCommand decides when to execute it.
    initTask = new CoreInitializationTask();
    socialNetworkObserver = new SocialNetworkObserver();
    started = false;
  }
    
  @Override
  public int onStartCommand(Intent i, int flags, int startId)
  {
    // The system can redeliver a null Intent when it restarts the service, so the extras are only
    // read when an Intent is present.
    if(i != null)
    {
      if(i.hasExtra(STARTUP_CALLBACK))
      {
        ResultReceiver initCallback = i.getParcelableExtra(STARTUP_CALLBACK);
        // The callback is queued before the started check, so every branch below ends up answering
        // it, either now or from onPostExecute.
        initiatorCallbackQueue.add(initCallback);
      }
    }

    // There are three cases. A first start executes the task. A second start that arrives while
    // the task is still RUNNING only leaves its callback queued, and onPostExecute answers it
    // later. Any start after success answers at once through notifyStarted.
    if(!started)
    {
      if(initTask.getStatus() != AsyncTask.Status.RUNNING)
      {
        // Executing a FINISHED AsyncTask again throws IllegalStateException, so a failed earlier
        // attempt is replaced with a new task.
        if(initTask.getStatus() == AsyncTask.Status.FINISHED)
        {
          initTask = new CoreInitializationTask();
        }
        CPLog.d(TAG, "Starting PeerService");
        initTask.execute();
      } else {
        CPLog.d(TAG, "PeerService is already starting, not executing init");
      }
    }
    else {
      CPLog.d(TAG, "PeerService already initialized");
      notifyStarted();
    }

    // The returned 1 is the same integer as Service.START_STICKY.
    return SERVICE_STARTED;
  }

  /**
   * Registers a one-shot AuthorizeReceiver keyed on the CPC guid. When the authorized broadcast
   * for that guid arrives, the update poller starts; the error broadcast only unregisters the
   * receiver. Each call adds one more receiver.
   */
  private void startPollingOnceAuthorized()
  {
    IServerCommand cmd = new IServerCommand() {
      @Override
      public void execute(RemotePeer authority)
      {
        startUpdatePoller();
      }

      @Override
      public void onError(RemotePeer authority, ServiceError error)
      {
        // can we get here????
      }
    };
    CrashPlanApplication cpa = Utils.getCpa(this);
    // The guid constructor leaves authority null, so AuthorizeReceiver looks the peer up with
    // getRemotePeer when the success broadcast arrives.
    BroadcastReceiver receiver = new AuthorizeReceiver(cpa.getCpcGuid(), cmd);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZED");
    filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR");
    registerReceiver(receiver, filter);
  }

  private void notifyStarted()
  {
    // A success result is built directly instead of running initializeCore again, which would
    // return SERVICE_STARTED anyway once started is true.
    CoreInitializationResult taskResult = new CoreInitializationResult();
    taskResult.result = SERVICE_STARTED;
    notifyInitiators(taskResult);
  }

  /**
   * Drains the whole queue and sends every waiting receiver the same code with a null Bundle. The
   * error field of initResult is only used in the log line above, never sent.
   */
  protected void notifyInitiators(CoreInitializationResult initResult)
  {
    CPLog.d(TAG, "Notifying PeerService Init Result:" + initResult.result);
    ResultReceiver init = initiatorCallbackQueue.poll();
    while(init != null)
    {
      init.send(initResult.result, null);
      init = initiatorCallbackQueue.poll();
    }
  }
  
  @Override
  public void onDestroy()
  {
    // shutdown runs before super.onDestroy so that receivers and the messaging core are released
    // while the service is still a valid Context.
    shutdown();
    super.onDestroy();
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    CPLog.d(TAG, "Binding to PeerService");
    // Each bind gets a new PeerServiceBinder wrapping this service.
    IBinder binder = new PeerServiceBinder(this);
    return binder;
  }

  /**
   * Records the receiver before registering it, so that shutdown can unregister it later. Every
   * registration in this class, including the one in initializeCore, goes through this override.
   */
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    registeredReceivers.add(receiver);
    return super.registerReceiver(receiver, filter);
  }

  /**
   * Removes the receiver from the tracking list first. Android throws when the receiver is not
   * registered; that exception is logged and swallowed, so unregistering twice only produces a
   * warning.
   */
  public void unregisterReceiver(BroadcastReceiver receiver) {
    registeredReceivers.remove(receiver);
    try {
      super.unregisterReceiver(receiver);
    } catch (Exception e) {
      CPLog.w(TAG, "Error while unregistering receiver, likely already unregistered", e);
    }
  }
  
  /**
   * Returns null when a request has been queued, because the real outcome arrives later as an
   * authorized or authorization-error broadcast. It returns INVALID_LOGIN when Utils.truthy
   * rejects the username, and then nothing is queued.
   */
  public ServiceError authorize(String usernameOrEmail, String password)
  {
    CrashPlanApplication cpa = Utils.getCpa(this);
    ServiceError e = null;

    if (!Utils.truthy(usernameOrEmail)) {
      DebugException dbg = new DebugException("AUTH: Unable to auth user, missing username. Deauthorizing! ");
      CPLog.w(TAG, dbg.getMessage(), dbg);
      e = ServiceError.INVALID_LOGIN;
    } else {
      // The receiver is registered before the request is queued, so the authorized broadcast
      // cannot arrive before something is listening for it.
      startPollingOnceAuthorized();
      AuthorizationRequest authRequest = new AuthorizationRequest(usernameOrEmail, password, cpa.getCpcGuid());
      authQueue.add(authRequest);
    }
    return e;
  }
  
  /**
   * controller is null before init and after shutdown, hence the check. The poller is stopped in
   * every case.
   */
  public void deauthorize()
  {
    if (controller != null) {
      controller.deauthorize();
    }
    stopUpdatePoller();
  }

  /**
   * Returns null while the core is not initialized, and whatever the controller returns for an
   * unknown guid.
   */
  public RemotePeer getRemotePeer(long peerGuid) {

    if (controller == null) {
      CPLog.wtf(TAG, "How is controller null here??");
      return null;
    }

    return controller.getRemotePeer(peerGuid);
  }

  /**
   * A guid the controller does not know is ignored. An InvalidConnectStateException from the
   * forced connect is logged and not rethrown.
   */
  public void reconnectPeer(long peerGuid) {
    RemotePeer peer = controller.getRemotePeer(peerGuid);
    if(peer != null) {
      try {
        peer.connectForced();
      } catch (InvalidConnectStateException e) {
        CPLog.w(TAG, "Error while forcing new connection["+peer+"]", e);
      }
    }
  }

  public BrowseLoader createBrowseLoader(int id, Bundle args) {

    // Bundle.getLong returns 0 for a missing key, so an absent guid reaches BrowseLoader as 0, and
    // an absent file id arrives as null.
    long deviceGuid = args.getLong("BUNDLE_DEVICE_GUID");
    long destinationGuid = args.getLong("BUNDLE_DESTINATION_GUID");
    FileId fileId = (FileId) args.getSerializable("BUNDLE_FILE_ID");

    return new BrowseLoader(this, deviceGuid, destinationGuid, fileId);
  }

  public DevicesLoader createDevicesLoader(int loaderId, Bundle args) {
    return new DevicesLoader(this);
  }

  public DownloadsLoader createDownloadsLoader(int loaderId, Bundle args) {
    return new DownloadsLoader(this);
  }

  /**
   * An unknown device is logged and dropped. A device without the requested destination makes
   * getDestination throw, and that is logged by the catch below. Otherwise the FindChildrenCommand
   * is handed to commandExecutor for that destination peer.
   */
  public void findChildren(UniqueNode node) {

    CPLog.v(TAG, "Entering findChildren for id " + node.fileId);
    Device d = DevicesManager.getDevice(getApplicationContext(), node.deviceGuid);
    if (d == null) {
      CPLog.w(TAG, "No device found for id " + node.deviceGuid);
      return;
    }
    try {
      CPLog.v(TAG, "Executing findChildrenCmd for id " + node.fileId);
      FindChildrenCommand fcc = new FindChildrenCommand(this, archiveController, node);
      commandExecutor.executeCommand(getDestination(d, node.destinationGuid), fcc);
    } catch (Exception ex) {
      CPLog.e(TAG, "findChildren:", ex);
    }
  }

  /**
   * Reads the remote path and state of the node's row from the nodes provider, then shares the
   * private restoreFile path with updateFile.
   */
  public void restoreFile(UniqueNode node)
  {
    CPLog.d(TAG, "Creating restore request for " + node);
    RestoreRequestData request = createRestoreRequest(node);
    restoreFile(request);
  }

  /**
   * UpdateRequestData is passed where RestoreRequestData is expected, so updates and plain
   * restores share the same spinner and error handling.
   */
  public void updateFile(UniqueNode node)
  {
    CPLog.d(TAG, "Creating *update* restore request for " + node);
    RestoreRequestData request = createUpdateRequest(node);
    restoreFile(request);
  }

  public void getFileMetadata(UniqueNode node) {
    archiveController.getFileMetadata(node);
  }

  /**
   * Does nothing when getCPC returns null. Any exception while building or executing the command
   * is only logged.
   */
  public void refreshDevices() {
    CrashPlanApplication cpa = (CrashPlanApplication)getApplicationContext();
    RemotePeer cpc = cpa.getCPC();
    if (cpc != null) {
      try {
        DeviceUpdatesCommand deviceUpdatesCommand = new DeviceUpdatesCommand(this, deviceController,
            cpa.getCurrentUser().getUserId());
        commandExecutor.executeCommand(cpc, deviceUpdatesCommand);
      } catch (Exception ex) {
        CPLog.e(TAG, "Error retrieving device data:", ex);
      }
    }
  }

  public int getUpdatesAvailableCount() {
    return QueryHelper.queryDownloadUpdateTotals(this);
  }

  public DownloadTotals getDownloadTotals() {
    return QueryHelper.queryDownloadTotals(this);
  }

  public void copyToDownloads(Path srcPath, String filename) throws CPException, IOException {
    // The destination path is built for the DOWNLOAD storage location, and the file is copied
    // there by channel copy; both CPException and IOException reach the caller.
    String destPath = Utils.buildPathForNewFile(filename, Utils.StorageLocation.DOWNLOAD);
    Utils.channelCopy(srcPath.getSafePath(), destPath);
  }

  /**
   * Runs on a new thread because it queries the content provider once per destination and then
   * issues restores. For each downloaded node, it requests an update only when the node state is 7
   * and the destination does not require data key entry; every other node is just logged.
   */
  public void updateAllDownloads() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ContentResolver cr = getContentResolver();
        Set<DestinationUsage> devicesWithDownloads = QueryHelper.queryAllDevicesWithDownloadedFiles(cr);
        for (DestinationUsage du: devicesWithDownloads) {
          List<NodeMetadata> nodesMetadata = QueryHelper.queryDownloadedFilesData(cr, du);
          for (NodeMetadata nmd: nodesMetadata) {
            if (nmd.state == 7 && !Utils.requiresDataKeyEntry(PeerService.this, du.destinationGuid)) {
              updateFile(new UniqueNode(nmd.deviceGuid, nmd.fileId, du.destinationGuid));
            } else {
              CPLog.d(TAG, "No update appears to be needed for " + nmd.remoteSafePath + " state: " + nmd.state);
            }
          }
        }
      }
    }).start();
  }

  /**
   * The spinner for the node is started before the restore call. On any failure it is cancelled
   * with request.initialState, so the node goes back to the state it had before the request. A
   * PeerException sends the connection-error string with the broadcast; any other exception sends
   * a null message.
   */
  private void restoreFile(RestoreRequestData request)
  {
    Device d = DevicesManager.getDevice(getApplicationContext(), request.node.deviceGuid);
    if (d == null) {
      CPLog.w(TAG, "No device found for id " + request.node.deviceGuid);
      return;
    }
    archiveController.restoreFileStartSpinner(request.node);
    try {
      archiveController.restoreFile(getDestination(d, request.node.destinationGuid), request);
    } catch(PeerException pe) {
      CPLog.e(TAG, "restoreFile failed: ", pe);
      getEventBroadcaster().sendServiceError(ServiceError.RESTORE_FAILED,
          getString(R.string.error_connecting_to_server_toast));
      archiveController.restoreFileCancelSpinner(request.node, request.initialState);
    } catch (Exception ex) {
      CPLog.e(TAG, "restoreFile failed: ", ex);
      getEventBroadcaster().sendServiceError(ServiceError.RESTORE_FAILED, null);
      archiveController.restoreFileCancelSpinner(request.node, request.initialState);
    }
  }

  /**
   * Deletes the files in the external storage directory and stops at the first file that fails to
   * delete. The provider records are removed after the loop whatever the loop's outcome. For
   * example, with three files where the second delete fails, the first file is gone, the third
   * stays, all records are removed, and an error is broadcast. A CPException from the directory
   * lookup skips record removal and broadcasts the exception message.
   */
  public void deleteAllDownloads() {
    String errorMessage = null;
    boolean success = false;
    try {
      File downloadsDir = Utils.findStorageDirForLocation(Utils.StorageLocation.REQUIRE_EXTERNAL);
      CPLog.d(TAG, "Deleting all files:" + downloadsDir);
      File[] files = downloadsDir.listFiles();
      // an empty directory has nothing left to delete
      success = true;
      for (File f : files) {
        success = f.delete();
        if (!success) break;
      }
      ContentResolver cr = getContentResolver();
      QueryHelper.removeAllDownloads(cr);
    } catch (CPException e) {
      CPLog.e(TAG, "Error deleting all downloads", e);
      errorMessage = e.getMessage();
    }
    if (!success) {
      getEventBroadcaster().sendServiceError(ServiceError.DELETE_DOWNLOADS_FAILED, errorMessage);
    }
  }

  /**
   * If no BrowseNode is found, success stays false and the error is broadcast with a null
   * filename. A node whose file exists and is local is deleted from disk first, and its record is
   * only removed if that delete succeeds.
   */
  public void deleteDownloadedFile(UniqueNode node) {
    boolean success = false;
    BrowseNode nodeToRemove = QueryHelper.getBrowseNode(this, node);
    if (nodeToRemove != null) {
      String filePath = nodeToRemove.getLocalSafePath();
      File f = new File(filePath);
      if (f.exists() && nodeToRemove.isLocal()) {
        success = f.delete();
      } else {
        // Essentially, remove the file record if it doesn't exist
        success = true;
      }
    }
    if (success) {
      ContentResolver cr = getContentResolver();
      QueryHelper.removeDownloadedFile(cr, node);
    } else {
      getEventBroadcaster().sendServiceError(ServiceError.DELETE_FILE_FAILED,
          nodeToRemove != null ? nodeToRemove.getFileName() : null);
    }
  }

  /**
   * Follows the same device and destination lookup as findChildren, and every failure, including a
   * missing destination, is only logged.
   */
  public void cancelDownload(UniqueNode node) {
    Device d = DevicesManager.getDevice(getApplicationContext(), node.deviceGuid);
    if (d == null) {
      CPLog.w(TAG, "No device found for id " + node.deviceGuid);
      return;
    }
    try {
      archiveController.cancelFileRestore(getDestination(d, node.destinationGuid), node);
    } catch (Exception ex) {
      CPLog.e(TAG, "Cancelling restore - restoreFile:", ex);
    }
  }

  /**
   * Before init archiveController is null, and then there is nothing to cancel.
   */
  public void cancelAllDownloads() {
    if (archiveController != null) {
      archiveController.cancelAllRestores();
    }
  }

  public void setMissingState(UniqueNode node)
  {
    // Writes the literal state value 6 into the node's provider row.
    QueryHelper.updateNodeState(getContentResolver(), node, 6);
  }

  public UniqueNode findInterestingRoot(UniqueNode node) {
    NodeInfoProvider infoProvider = new NodeInfoProvider(this);
    // InterestingRootFinder is built from a NodeInfoProvider over this service, and the lookup
    // runs synchronously on the calling thread.
    InterestingRootFinder finder = InterestingRootFinder.newInstance(this, infoProvider);
    return finder.findInterestingRoot(node);
  }

  /**
   * Calling this more than once has no further effect: the poller is created only when absent and
   * started only when not yet started. NUM_WORKERS (2) is passed as minutes, so intervalInMillis =
   * 2*60*1000 = 120000 ms.
   */
  public void startUpdatePoller() {
    if (metadataUpdatePoller == null) {
      CPLog.d(TAG, "Creating DownloadsMetadataUpdatePoller");
      metadataUpdatePoller = new DownloadsMetadataUpdatePoller(NUM_WORKERS);
    }
    if (!metadataUpdatePoller.isStarted) {
      CPLog.d(TAG, "Starting DownloadsMetadataUpdatePoller");
      metadataUpdatePoller.start();
    }
  }

  public void stopUpdatePoller() {
    CPLog.d(TAG, "Stopping DownloadsMetadataUpdatePoller");
    // The reference is cleared only for a started poller, so the next startUpdatePoller builds a
    // new thread instead of calling start() twice on the old one.
    if (metadataUpdatePoller != null) {
      if (metadataUpdatePoller.isStarted) {
        metadataUpdatePoller.cancel();
        metadataUpdatePoller = null;
      }
    }
  }

  public CommandExecutor getCommandExecutor() {
    return commandExecutor;
  }

  /**
   * If the guid is unchanged, this returns true without doing anything. Otherwise it deauthorizes,
   * shuts down, stores the new guid and runs initializeCore synchronously on the calling thread.
   * shutdown must come first because it resets started, and initializeCore skips all of its work
   * while started is true. On failure the method returns false and leaves the service shut down.
   */
  public boolean reassignIdentity(long newGuid)
  {
    boolean result = true;
    CPLog.d(TAG, "Reassign identity, new guid=" + newGuid);
    CrashPlanApplication cpa = Utils.getCpa(this);
    if(cpa.getGuid() == newGuid)
    {
      CPLog.w(TAG, "new guid is same as current guid, skipping reassign");
    }
    else {
        deauthorize();
        shutdown();
        cpa.setGuid(newGuid);
        CoreInitializationResult initResult = initializeCore();
        if(initResult.result == SERVICE_STARTED)
        {
          started = true;
        } else {
          CPLog.e(TAG, "Failed to restart service for identity reassignment!");
          result = false;
        }
    }
    return result;
  }

  @Override
  public CPServiceEventBroadcaster getEventBroadcaster()
  {
    return broadcaster;
  }


  @Override
  public boolean sendMessage(RemotePeer recipient, IMessage message) {
    // Both send methods delegate straight to controller, so they need the core to be initialized.
    return controller.sendMessage(recipient, message);
  }

  public boolean sendRequest(RemotePeer recipient, RequestProtoWrapper message, Object context) {
    return controller.sendRequest(recipient, message, context);
  }

  @Override
  public void reauthorize() {
    CrashPlanApplication cpa = Utils.getCpa(this);
    // The request is re-queued when both an email and a password are stored, or when a login key
    // is stored. It always passes the stored email with a null password.
    if(Utils.all(cpa.getEmail(), cpa.getPassword()) || Utils.truthy(cpa.getLoginKey()))
    {
      authorize(cpa.getEmail(), null);
    }
  }

  @Override
  public void sendInternalEvent(CPEvent event)
  {
    // A listener that throws is removed, and i is stepped back so the next listener is not
    // skipped. For example, with listeners A, B, C, if B throws at i=1 it is removed, i drops to
    // 0, then the loop increments to 1, which is now C.
    synchronized (this)
    {
      for(int i = 0; i < eventListeners.size(); i++)
      {
        CPEventListener listener = eventListeners.get(i);
        try
        {
          listener.onEvent(event);
        } catch(Exception ex)
        {
          CPLog.e(TAG, "SEND EVENT EXCEPTION:", ex);
          eventListeners.remove(i);
          i--;
        }
      }
    }
  }
  
  @Override
  public void registerEventListener(CPEventListener listener)
  {
    // The contains check keeps a listener from being added twice, so it is notified once per
    // event.
    if(!eventListeners.contains(listener))
    {
      eventListeners.add(listener);
    }
  }
  
  @Override
  public void unregisterEventListener(CPEventListener listener)
  {
    // remove(Object) drops only the first match, which is enough because registerEventListener
    // never adds duplicates.
    if(eventListeners.contains(listener))
    {
      eventListeners.remove(listener);
    }
  }
  
  @Override
  public PeerLocation getLocalLocation()
  {
    CrashPlanApplication cpa = (CrashPlanApplication)getApplicationContext();
    PeerLocation loc = new PeerLocation(cpa.getGuid(), "0.0.0.0", AppConfig.getInstance().getListenPort());
    return loc;
  }

  /**
   * Unlike createRestoreRequest, the selection here matches only the file id and device guid, not
   * the destination guid. The local path is read as well, and the values come from the first
   * matching row.
   */
  private UpdateRequestData createUpdateRequest(UniqueNode node) {
    ContentResolver cr = getContentResolver();

    String cols[] = {"remote_safe_path", "state", "local_safe_path"};
    String selection = "(file_id_hex = ?) AND (device_guid = ?)";
    String args[] = {node.fileId.asHex(), Long.toString(node.deviceGuid)};

    Cursor c = cr.query(ArchiveProviderContracts.Nodes.CONTENT_URI, cols, selection, args, null);
    c.moveToFirst();
    String remotePath = c.getString(c.getColumnIndex("remote_safe_path"));
    int state = c.getInt(c.getColumnIndex("state"));
    String localPath = c.getString(c.getColumnIndex("local_safe_path"));
    c.close();
    return new UpdateRequestData(node, new Path(remotePath, false), state, new Path(localPath, false));
  }

  private RestoreRequestData createRestoreRequest(UniqueNode node)
  {
    ContentResolver cr = getContentResolver();
    
    String cols[] = {"remote_safe_path", "state"};
    // DBUtils.asWhereClause builds the selection for the three columns, and args must list their
    // values in the same order.
    String where = DBUtils.asWhereClause("file_id_hex", "device_guid", "destination_guid");
    String args[] = {node.fileId.asHex(), Long.toString(node.deviceGuid), Long.toString(node.destinationGuid)};


    Cursor c = cr.query(ArchiveProviderContracts.Nodes.CONTENT_URI, cols, where, args, null);
    c.moveToFirst();
    String remotePath = c.getString(c.getColumnIndex("remote_safe_path"));
    int state = c.getInt(c.getColumnIndex("state"));
    c.close();
    return new RestoreRequestData(node, new Path(remotePath, false), state);
  }
  
  /**
   * Loads both key files. Public key bytes are read as an X.509 spec and private key bytes as a
   * PKCS#8 spec, each stored as UTF-8 Base64 text. If either file is missing,
   * FileNotFoundException leads to a new 2048-bit RSA pair, which is written back with
   * storeKeyPair. Other read or decode failures propagate to initializeCore.
   */
  public KeyPair getKeyPair() throws Exception 
  {
    KeyPair keys = null;
    FileInputStream pubIS = null;
    FileInputStream privIS = null;
    try
    {
      pubIS = openFileInput(pubfile);
      privIS = openFileInput(privfile);
      CPLog.d(TAG, "Retrieving existing KeyPair");
      KeyFactory gen = KeyFactory.getInstance("RSA");
      Base64 base64 = new Base64();
      PublicKey pub;
      PrivateKey priv;
      
      byte buffer[]  = readInput(pubIS);
      String tmp = Utf8.newString(buffer);
      byte[] decoded = base64.decode(tmp);
      
      X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
      pub = gen.generatePublic(spec);
      
      buffer = readInput(privIS);
      tmp = Utf8.newString(buffer);
      decoded = base64.decode(tmp);

      PKCS8EncodedKeySpec ospec = new PKCS8EncodedKeySpec(decoded);
      priv = gen.generatePrivate(ospec);
      
      keys = new KeyPair(pub, priv);
    }
    catch (FileNotFoundException fnfe)
    {
      CPLog.d(TAG, "Generating new KeyPair");
      keys = RSAKeyUtility.generateKeyPair(2048);
      storeKeyPair(keys);
    }
    finally
    {
      // readInput has already closed both streams on the normal path; calling close again on a
      // closed FileInputStream has no effect. These closes matter when the private file is missing
      // after the public one was opened.
      if(pubIS != null)
      {
        pubIS.close();
      }
      if(privIS != null)
      {
        privIS.close();
      }
    }
    
    return keys;
  }
  
  /**
   * Writes the public file first and then the private one, each in MODE_PRIVATE, replacing any
   * existing content. writeBytes closes each stream.
   */
  private void storeKeyPair(KeyPair keys) throws Exception 
  {
    String tmp;
    Base64 base64 = new Base64();
    
    FileOutputStream out  = openFileOutput(pubfile, MODE_PRIVATE);
    tmp = base64.encode(keys.getPublic().getEncoded());
    writeBytes(out, Utf8.getBytes(tmp)); 

    out = openFileOutput(privfile, MODE_PRIVATE);
    tmp = base64.encode(keys.getPrivate().getEncoded());
    writeBytes(out, Utf8.getBytes(tmp));
    
  }
  
  /**
   * Copies the stream in 1024-byte chunks until read returns -1. The input is always closed, even
   * when reading fails.
   */
  private byte[] readInput(FileInputStream inStream) throws Exception
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = inStream.read(buffer)) != -1) {
        bos.write(buffer, 0, count);
      }
      byte[] result = bos.toByteArray();
      bos.close();
      return result;
    }
    finally
    {
      inStream.close();
    }
  }
  
  private void writeBytes(FileOutputStream out, byte[] data) throws Exception
  {
    try
    {
      out.write(data);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Each nullable component is checked and then set to null, so a second shutdown call, for
   * example from onDestroy after a failed init, skips what is already gone.
   */
  protected void shutdown()
  {
    // NOTE: wow we need to go through everything and make sure there aren't dangling references here

    // cancel init task
    initTask.cancel(true);
    // Cancelling the AsyncTask means Android calls onCancelled instead of onPostExecute, so a late
    // result cannot set started back to true after this point.
    started = false;
    // unregister all receivers
    clearRegisteredReceivers();
    //stop the browse update poller
    stopUpdatePoller();
    
    // socialNetworkObserver is created in onCreate, so it is never null here, even if
    // initializeCore did not get far enough to register it.
    getContentResolver().unregisterContentObserver(socialNetworkObserver);

    if(authQueue != null)
    {
      authQueue.close();
      authQueue = null;
    }

    if(controller != null)
    {
      controller.stop();
      controller = null;
    }

    if(messageProvider != null)
    {
      messageProvider.stop();
      messageProvider = null;
    }

    NetworkInterfaceWatcher.getInstance().stop();

    // Listeners and pending startup callbacks are dropped, so callers must register again after a
    // re-initialization.
    eventListeners.clear();

    initiatorCallbackQueue.clear();

    Layout42.clearRootAppenders();

    deviceController = null;
  }

  private void clearRegisteredReceivers() {
    // The loop walks a copy because unregisterReceiver removes entries from registeredReceivers,
    // and doing that while iterating the original would throw ConcurrentModificationException.
    List<BroadcastReceiver> toRemove = new ArrayList<BroadcastReceiver>(registeredReceivers);
    for(BroadcastReceiver rec: toRemove) {
      unregisterReceiver(rec);
    }
    try {
      // networkChangeReceiver was registered through the override, so the loop above has usually
      // unregistered it already; this extra call then fails, and the failure is ignored.
      super.unregisterReceiver(networkChangeReceiver);
    } catch(Exception ex) {
      // ignored, the receiver may not be registered
    }
    registeredReceivers.clear();
  }

  /**
   * Throws when the device has no destination with that guid. It returns null when the controller
   * is missing or does not know the peer, which is why callers such as
   * requestUpdatesForDownloadsFromDevice check for null.
   */
  private RemotePeer getDestination(Device d, long destGuid) throws Exception {
    Destination destination = d.getDestinationByGuid(destGuid);
    if(destination == null) {
      throw new Exception("Device "+d.getGuid()+" has no destination with guid "+destGuid);
    }
    return getRemotePeer(destination.getGuid());
  }
  
  public static boolean isStarted()
  {
    return started;
  }

  /**
   * Ignores connectivity events while any Wi-Fi or mobile network is still connecting. Once the
   * networks have settled, and only if the active network is connected and the service has
   * started, it resets the controller's connect attempts. For example, a Wi-Fi network still in
   * the CONNECTING state makes isConnecting true, and the event is dropped.
   */
  class NetworkChangeReceiver extends BroadcastReceiver
  {
    private static final String TAG = "ServiceNetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
      CPLog.d(TAG, "Received Connection event: " + intent.getAction());
      ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      boolean isConnecting = false;

      for (NetworkInfo ni : connMgr.getAllNetworkInfo())
      {
        if ((ni.getType() == ConnectivityManager.TYPE_WIFI
            || ni.getType() == ConnectivityManager.TYPE_MOBILE) && !ni.isConnected()
            && ni.isConnectedOrConnecting()) {
          isConnecting = true;
        }
      }

      if (!isConnecting) {
        NetworkInfo active = connMgr.getActiveNetworkInfo();
        boolean isConnected = (active != null && active.isConnected());
        CPLog.d(TAG, "Service Detected Network Connection Changed: connected = " + isConnected + ", started=" + isStarted());
        if (isConnected && isStarted()) {
          if (controller != null) {
            // need to reconnect all connected peers
            CPLog.d(TAG, "reconnecting peers");
            controller.resetConnectAttempts();
          }
        }
      }
    }
  }
  
  /**
   * new Handler() binds to the Looper of the constructing thread. Because the observer is built in
   * onCreate, which runs on the main thread, onChange is delivered there. Each change is relayed
   * to listeners as SOCIAL_NETWORK_CHANGED.
   */
  class SocialNetworkObserver extends ContentObserver
  {

    public SocialNetworkObserver()
    {
      super(new Handler());
    }

    @Override
      public void onChange(boolean selfChange) {
        CPLog.d(this.getClass().getSimpleName(), "devices changed, sending event");
        sendInternalEvent(new CPEvent(CPEventType.SOCIAL_NETWORK_CHANGED));
      }
  }

  /**
   * The worker sleeps before every poll, so the first poll happens one full interval after start,
   * and polls are skipped while the network is disconnected. cancel clears isStarted and
   * interrupts the sleep, so the loop ends on its next check.
   */
  class DownloadsMetadataUpdatePoller {
    final String TAG = this.getClass().getSimpleName();
    boolean isStarted = false;
    final long intervalInMillis;
    final Thread worker;

    DownloadsMetadataUpdatePoller(int minutesBetweenUpdates) {
      // The argument is read as minutes; with 2 this gives 2*60*1000 = 120000 ms.
      intervalInMillis = minutesBetweenUpdates*60*1000L;
      worker = new Thread(new Runnable() {
        @Override
        public void run() {
          while(isStarted) {
            try {
              Thread.sleep(intervalInMillis);
              CPLog.d(TAG, "Requesting latest node data for downloaded files");
              if(Utils.getCpa(PeerService.this).isNetworkConnected()) {
                pollForUpdates();
              }
            } catch(InterruptedException e) {
              CPLog.d(TAG, "Interrupted");
            }
          }
        }
      });
    }

    public void start() {
      isStarted = true;
      worker.start();
    }

    public void cancel() {
      isStarted = false;
      worker.interrupt();
    }

    private void pollForUpdates() {
      CPLog.d(TAG, "Entering pollForUpdates()");
      // Each destination is handled inside its own try, so a NullPointerException for one
      // destination does not stop the rest. Device data is then refreshed once the loop is done.
      Set<DestinationUsage> devicesWithDownloads = QueryHelper.queryAllDevicesWithDownloadedFiles(getContentResolver());
      for (DestinationUsage du: devicesWithDownloads) {
        try {
          requestUpdatesForDownloadsFromDevice(du);
        } catch (NullPointerException npe) {
          CPLog.wtf(TAG, "How are we getting an NPE here??");
        }
      }
      refreshDevices();
    }

    /**
     * Skips the destination when the device is unknown or no RemotePeer resolves for it. Otherwise
     * it queues one UpdateDownloadsMetadataCommand for that peer, and any exception is logged.
     */
    private void requestUpdatesForDownloadsFromDevice(DestinationUsage du) {
      CPLog.d(TAG, "Polling for downloads updates from: " + du);
      Device d = DevicesManager.getDevice(getApplicationContext(), du.deviceGuid);
      if (d == null) {
        CPLog.w(TAG, "No device found for id " + du.deviceGuid);
        return;
      }
      try {
        UpdateDownloadsMetadataCommand metadataCmd = new UpdateDownloadsMetadataCommand(PeerService.this,
            archiveController, du);
        RemotePeer dest = getDestination(d, du.destinationGuid);
        if(dest == null) {
          CPLog.w(TAG, "No remote peer found for dest guid "+du.destinationGuid+" and Device "+d);
          return;
        }
        commandExecutor.executeCommand(dest, metadataCmd);
      } catch (Exception ex) {
        CPLog.e(TAG, "Error retrieving fileMetaData:", ex);
      }
    }
  }

  /**
   * doInBackground runs initializeCore off the main thread, and onPostExecute runs on the main
   * thread. Callers are notified before started is set, and a failed start shuts the service's
   * partial core down.
   */
  class CoreInitializationTask extends AsyncTask<Void, Void, CoreInitializationResult>
  {
    @Override
    protected void onPostExecute(CoreInitializationResult result)
    {
      notifyInitiators(result);
      if(result.result == SERVICE_STARTED)
      {
        started = true;
      } else
      {
        // shutdown this service, it is DOA
        shutdown();
      }
    }

    @Override
    protected CoreInitializationResult doInBackground(Void... params)
    {
      return initializeCore();
    }
  }

  public interface AuthorityCommand
  {
    public void onSuccess(RemotePeer authority);
    public void onError(RemotePeer authority, ServiceError error);
  }

  /**
   * Returns SERVICE_STARTED without doing anything while started is true. A guid of zero or less
   * runs only the social network setup and still reports SERVICE_STARTED.
   */
  protected CoreInitializationResult initializeCore()
  {
    CoreInitializationResult result = new CoreInitializationResult();
    result.result = SERVICE_STARTED;
    if (!started) {
      CPLog.d(TAG, "Core Init Started [" + Thread.currentThread().getId() + "]");
      CrashPlanApplication cpa = Utils.getCpa(PeerService.this);
      CPLog.d(TAG, "Init Social Network");
      cpa.initSocialNetwork();
      CPLog.d(TAG, "After Init of social network, devices:");
      DevicesManager.logDevices(cpa);
      if (cpa.getGuid() > 0L) {
        MessageProviderOptions opt = new MessageProviderOptions();
        opt.numWorkers = NUM_WORKERS;
        opt.securityEnabled = true;
        opt.watchNetworkInterfaces = true;
        opt.outboundMessageBufferSize = 524288;
        opt.numSecurityProviderWorkers = NUM_WORKERS;
        try {
          // The order below matters. The provider is started before PeerController wraps it, both
          // agents are added before controller.start(), and the receiver and observer are
          // registered last. Any exception makes the result SERVICE_START_FAILED, and the pieces
          // already created are left for shutdown to stop.
          KeyPair kp = getKeyPair();
          opt.keyPair = kp;
          messageProvider = new MessageProvider(opt);
          messageProvider.start();
          controller = new PeerController(messageProvider, (CrashPlanApplication) getApplication(), this);
          archiveController = new ArchiveController(this);
          controller.addPeerAgent(new ArchiveAgent(archiveController));
          deviceController = new DeviceController(this);
          controller.addPeerAgent(new DeviceAgent(deviceController));
          controller.start();

          authQueue = new AuthorizationQueue("AuthQueue", 1, this, (CrashPlanApplication) getApplication());
          authQueue.start();

          commandExecutor = new CommandExecutor(cpa, this);

          IntentFilter filter = new IntentFilter();
          filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
          registerReceiver(networkChangeReceiver, filter);

          ContentResolver cr = getContentResolver();
          cr.registerContentObserver(DevicesProviderContracts.Devices.CONTENT_URI, true, socialNetworkObserver);
          CPLog.d(TAG, "Service Init Complete");

        } catch (Exception ex) {
          CPLog.e(TAG, "Error during service initialization", ex);
          result.result = SERVICE_START_FAILED;
          result.error = ex;
        }
      }
    }
      return result;
  }

  @Override
  public boolean connectRemotePeer(long guid, long timeout, boolean force) {
    // Delegates to controller, so this needs the core to be initialized.
    return controller.connect(guid, timeout, force);
  }

  /**
   * Registers a one-shot receiver for a peer that is already known, so the success path does not
   * need a lookup.
   */
  @Override
  public void registerAuthorizeReceiver(RemotePeer authority, IServerCommand cmd) {
    BroadcastReceiver receiver = new AuthorizeReceiver(authority, cmd);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZED");
    filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR");
    registerReceiver(receiver, filter);
  }

  @Override
  public void addAuthRequest(String username, String password, long authorityGuid) {
    // Unlike authorize, no receiver is registered here and the username is not checked, and
    // authQueue must already exist.
    AuthorizationRequest authRequest = new AuthorizationRequest(username, password, authorityGuid);
    authQueue.add(authRequest);
  }

  /**
   * Broadcasts are matched on the authority guid extra, which defaults to 0 when missing. The
   * synchronized received flag lets the command run at most once. The finally block marks it
   * received and unregisters the receiver even if the command throws. The error code is parsed by
   * enum name, and a missing or unknown code becomes GENERAL_ERROR. On the error path, authority
   * is whatever the constructor set, which is null for the guid constructor.
   */
  class AuthorizeReceiver extends BroadcastReceiver
  {
    long authorityGuid;
    IServerCommand cmd;
    boolean received = false;
    RemotePeer authority;

    public AuthorizeReceiver(long authorityGuid, IServerCommand cmd) {
      this.authorityGuid = authorityGuid;
      this.cmd = cmd;
    }

    public AuthorizeReceiver(RemotePeer authority, IServerCommand cmd)
    {
      this.authority = authority;
      this.authorityGuid = authority.getGuid();
      this.cmd = cmd;
    }

    @Override
      public void onReceive(Context context, Intent intent)
      {
        long gid = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_AUTHORITY_GUID", 0);
        if(gid == authorityGuid)
        {
          synchronized (this)
          {
            if(!received)
            {
              try
              {
                if(intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZED"))
                {
                  if (authority == null) authority = getRemotePeer(authorityGuid);
                  cmd.execute(authority);
                } else if(intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR"))
                {
                  String errorCode = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_CODE");
                  ServiceError error = null;
                  if(errorCode != null)
                  {
                    try
                    {
                      error = ServiceError.valueOf(errorCode);
                    } catch(IllegalArgumentException iae)
                    {
                      // unknown code, falls back to GENERAL_ERROR below
                    }
                  }
                  if(error == null)
                  {
                    error = ServiceError.GENERAL_ERROR;
                    CPLog.d(TAG, "Error message: "+intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_MESSAGE"));
                  }
                  cmd.onError(authority, error);
                }
              } finally
              {
                received = true;
                unregisterReceiver(this);
              }
            }
          }
        }
      }
  }

  /**
   * Holds the status code that is sent to ResultReceivers, plus the exception caught by
   * initializeCore when the start fails.
   */
  class CoreInitializationResult
  {
    int result;
    Exception error;
    
    CoreInitializationResult()
    {
    }
  }

}
