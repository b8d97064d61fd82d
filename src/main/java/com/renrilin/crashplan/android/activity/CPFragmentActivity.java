package com.renrilin.crashplan.android.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.application.BaseBroadcastReceiver;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.AppData;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.fragments.MediaViewer;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.ServiceManager;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.ui.CPResInfo;
import com.renrilin.crashplan.android.ui.RefreshView;
import com.renrilin.crashplan.android.util.CPException;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for screens that pair a list fragment with a content view. Subclasses supply the
 * layout and menu ids and the list fragment id. This class owns the peer service binding and the
 * service event receiver, which are set up in onStart and released in onStop.
 */
public abstract class CPFragmentActivity extends FragmentActivity implements CPBroadcastReceiver {

    private boolean isServiceBound;
    CrashPlanApplication cpa;
    String TAG = getClass().getSimpleName();
    RefreshView refreshView;
    final Void Void = null;
    boolean isContentFullScreen = false;
    private BrowseNode viewedNode;
    private PeerServiceBinder peerService;
    private BroadcastReceiver serviceEventReceiver;

    abstract CPResInfo getLayoutAndMenuResourceIds();

    abstract int getListFragmentId();

    void onCreateStart() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * If the activity is being recreated while the peer service is not
         * running, restart the application through the splash screen, passing
         * along the original intent and saved state.
         */
        if(savedInstanceState != null && !PeerService.isStarted()) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            // Intent extras are copied first and saved state second, so a key present in both ends
            // up with the saved-state value.
            splashIntent.putExtras(getIntent());
            splashIntent.putExtras(savedInstanceState);
            // REORDER_TO_FRONT brings an existing splash activity to the front instead of stacking
            // a second one.
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(splashIntent);
            finish();
        }

        CPLog.d(TAG, "Entering onCreate()");
        cpa = ((CrashPlanApplication) getApplicationContext());

        // requestWindowFeature must run before setContentView, or Android throws. onCreateStart
        // runs between the two, so subclass hooks cannot look up views or fragments yet.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        onCreateStart();
        setContentView(getLayoutAndMenuResourceIds().layoutResId);

        Utils.displayHeaderWorkingSpinner(this, false);
        // Created once per activity instance. It is registered in every onStart and unregistered
        // in every onStop.
        this.serviceEventReceiver = new BaseBroadcastReceiver(this, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        CPLog.d(TAG, "Entering onStart()");
        // When reauthorization is forced, neither the binding nor the receiver is set up. onStop
        // still copes: the unregister exception is swallowed and unbinding checks isServiceBound.
        if (cpa.forceReauthorization()) {
            Utils.runFullLogOutProcess(this, ServiceError.DEAUTHORIZED.toString());
        } else {
            startServiceBinding();
            registerServiceEventReceiver();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Registers interest in the peer service; binds to it once it has started,
     * or calls onPeerServiceStartFailed() if it could not be started.
     */
    protected void startServiceBinding() {
        ServiceManager sm = cpa.getServiceManger();
        ServiceManager.ServiceStartResult resultCallback = new ServiceManager.ServiceStartResult() {
            @Override
            public void started() {
                bindPeerService();
            }

            @Override
            public void failed() {
                onPeerServiceStartFailed();
            }
        };
        // The callback can fire later. started() only requests the bind, so onPeerServiceReady
        // runs only after onServiceConnected. The matching removeInterest is in onDestroy.
        sm.registerInterest(resultCallback, this);
    }

    @Override
    protected void onStop() {
        unRegisterServiceEventReceiver();
        unbindPeerService();
        super.onStop();
    }

    /**
     * Registers the service event receiver for the deauthorization action
     * plus any actions the subclass is interested in.
     */
    protected void registerServiceEventReceiver() {
        List<String> interestingActions = getInterestingActions();
        IntentFilter filter = new IntentFilter();
        // Priority only affects ordered broadcasts, where higher values are delivered first.
        filter.setPriority(3);
        /** --- Base Auth Action --- */
        filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_DEAUTHORIZE_CLIENT");
        /** --- Subclass actions --- */
        for (String action : interestingActions) {
            // getInterestingActions must not return null, or this loop throws
            // NullPointerException.
            filter.addAction(action);
        }

        registerReceiver(this.serviceEventReceiver, filter);
    }

    protected void unRegisterServiceEventReceiver() {
        try{
            // Throws IllegalArgumentException when the receiver was never registered, for example
            // after onStart took the logout branch.
            unregisterReceiver(serviceEventReceiver);
        }catch(IllegalArgumentException iae){
            // No receiver registered; nothing to do.
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();

        // Subclass menus are inflated first and the common menu last.
        for(int resId: this.getLayoutAndMenuResourceIds().menuResIds) {
            inflater.inflate(resId, menu);
        }

        /** Finally inflate our global menu* */
        inflater.inflate(R.menu.common, menu);

        /** Show the hidden test-only items when running in test mode* */
        if(AppConfig.getInstance().isTest()){
            List<Integer> hiddenMenuItems = Utils.typedList(
                    R.id.menu_toggle_connectivity,
                    R.id.menu_clear_cache,
                    R.id.menu_export_db);
            for(int hiddenItem : hiddenMenuItems){
                try{
                    // findItem returns null when a menu lacks the item. The catch simply skips
                    // that item.
                    menu.findItem(hiddenItem).setVisible(true).setEnabled(true);
                }catch(NullPointerException npe){
                    // Item not present in this menu; ignore.
                }
            }
    	}

        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        if(refreshItem!=null) {
            // Attach refresh listener to custom action view
            try{
                // getActionView is missing on older APIs. In that case refreshView keeps whatever
                // value it already had.
                refreshView = (RefreshView) refreshItem.getActionView();
            }catch(NoSuchMethodError e){
                // Action views are not available on this version of android
            }
            if(refreshView!=null){
                refreshView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A custom action view does not trigger item selection on its own, so the
                        // click is forwarded.
                        onOptionsItemSelected(refreshItem);
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(AppConfig.getInstance().isTest()){
            MenuItem connectivityItem = menu.findItem(R.id.menu_toggle_connectivity);
            if(connectivityItem != null){
                connectivityItem.setTitle("Connectivity: " + AppData.connectivity);
            }
        }

        // The file-detail items are shown only after a node has been viewed. Removing an id that
        // is not in the menu does nothing.
        if(viewedNode == null){
            menu.removeItem(R.id.browse_file_details);
            menu.removeItem(R.id.downloaded_files_item_menu_save_to_downloads);
            menu.removeItem(R.id.downloaded_files_item_menu_file_details);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // While full screen, the first Home press only restores the list. A later press
                // goes home.
                if(isContentFullScreen) setContentFullScreen(false);
                else                    Utils.activateHomeActivity(this);
                break;

            case R.id.menu_logout:
                Utils.runFullLogOutProcess(this, null);
                break;

            case R.id.menu_help:
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW", Uri
                                .parse(getString(R.string.help_url)));
                startActivity(viewIntent);
                break;

            case R.id.menu_about:
                Intent ai = new Intent(this, AboutActivity.class);
                startActivity(ai);

                break;

            case R.id.menu_clear_cache:
                int cleared = QueryHelper.clearNodesCache(getContentResolver());
                // For example, 12 removed nodes gives "Cache cleared: 12 nodes removed".
                Toaster.s(this, String.format("Cache cleared: %1$s nodes removed", cleared));
                break;

            case R.id.menu_toggle_connectivity:
                Utils.toggleConnectivity();
                break;

            case R.id.menu_export_db:
                Utils.exportDownloadsData(this);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Initiate opening of a node.  Preference is:
     *      1) Open locally if the file exists
     *      2) Failing that, start a download for the given node.
     *
     * @param node
     */
    public void viewNode(BrowseNode node) {
        // Guard against viewing the same node more than once
        if(node != viewedNode) {
            // node must be non-null. The guard compares object identity, so a different BrowseNode
            // object for the same file is opened again.
            File localFile = new File(node.getLocalSafePath());
            if (localFile.exists()) {
                MediaViewer mv = (MediaViewer) Utils.findFragment(this, R.id.media_viewer_fragment);
                // Falls back to Utils.viewNode when there is no media viewer fragment or it does
                // not take the file.
                if(!(mv != null && mv.viewFile(Uri.fromFile(localFile)))) {
                    Utils.viewNode(node, this);
                }
            } else {
                // Ensure we have a valid external store otherwise notify clients
                try{
                    Utils.findStorageDirForLocation(Utils.StorageLocation.REQUIRE_EXTERNAL);
                }catch(CPException cpe){
                    Toaster.l(this, cpe.getWrappedException().getMessage());
                    // Returns before viewedNode is set, so a later call with the same node
                    // retries.
                    return;
                }

                // Needs the peer service to be bound. getPeerService() stays null until
                // onServiceConnected.
                PeerServiceBinder ps = getPeerService();
                if (ps == null) {
                    // Not connected yet; viewedNode stays unset so a later call retries.
                    return;
                }
                ps.setMissingState(node.toUniqueNode());
            }
            // Set in both branches, so repeated calls for this node are ignored.
            viewedNode = node;
        }
    }

    void setTitleBarText(int resTitle) {
    	setTitleBarText(getText(resTitle));
    }

    void setTitleBarText(CharSequence title) {
    	setTitle(title);
    }

    public RefreshView getRefreshView() {
        return this.refreshView;
    }

    /**
     * Hides the list fragment so that only the content view is shown.
     *
     * If 'fullscreen' is false, we re-show the list view.
     *
     * @param fullscreen
     */
    public void setContentFullScreen(boolean fullscreen) {
        // GONE drops the list from layout, letting the content view take its space.
        int visibility = fullscreen?View.GONE:View.VISIBLE;
        // getListFragmentId must name a view in the current layout, or findViewById returns null.
        findViewById(getListFragmentId()).setVisibility(visibility);

        isContentFullScreen = fullscreen;
    }

    protected List<String> getInterestingActions() {
        // By default subclasses add no actions beyond deauthorize.
        return new ArrayList<String>();
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        // do nothing -- sub-classes should override
    }

/********************
 * SERVICE BINDING
 ********************/
    public PeerServiceBinder getPeerService() {
        return this.peerService;
    }

    /**
     * Override this to handle what happens when the peerService has been bound
     * successfully.
     */
    public void onPeerServiceReady() {
        // default is to do nothing
    }

    /**
     * Override this to handle what happens when the peer service could not be
     * started.
     */
    public void onPeerServiceStartFailed() {
    }

    @Override
    protected void onDestroy() {
        this.cpa.getServiceManger().removeInterest(this);
        super.onDestroy();
    }

    /**
     * Stops the peer service.
     */
    public void stopPeerService() {
        Intent serviceIntent = new Intent(this, PeerService.class);
        stopService(serviceIntent);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Cast the IBinder to the peer service binder
            CPLog.d(TAG, "Connected to service");
            // The service's binder must be a PeerServiceBinder, or this cast throws
            // ClassCastException.
            CPFragmentActivity.this.peerService = (PeerServiceBinder) binder;
            CPFragmentActivity.this.isServiceBound = true;
            onPeerServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CPLog.d(TAG, "Disconnected from " + className.getShortClassName());
            // The binding itself remains in place until unbindService is called.
        }
    };

    /**
     * Unregisters a BroadcastReceiver, logging instead of throwing if it was
     * not registered.
     *
     * @param receiver
     */
    public void saferUnregister(BroadcastReceiver receiver) {
        // A null receiver is ignored. A receiver that is not registered is logged rather than
        // thrown.
        if (receiver != null) {
            try {
                this.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                CPLog.e(TAG, "Error when trying to unregister a BroadcastReceiver", e);
            }
        }
    }

    public void unbindPeerService() {
        // isServiceBound becomes true once bindService succeeds. The guard keeps unbindService
        // from throwing when nothing is bound.
        if (isServiceBound) {
            this.unbindService(this.serviceConnection);
            isServiceBound = false;
        }
    }

    // Bind to the peer service
    public void bindPeerService() {
        Intent serviceIntent = new Intent(this, PeerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        if (bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
            isServiceBound = true;
        }
    }
}
