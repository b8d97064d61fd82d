/*
 * Ties a screen to the peer service and to service broadcasts while it is visible. onCreate builds
 * a receiver that forwards to onBroadcastReceived. onStart either runs a full log-out when
 * reauthorization is forced, or asks the ServiceManager to start the service, binds once it
 * reports started, and registers the receiver. onStop undoes both, and onDestroy withdraws the
 * ServiceManager interest. Subclasses supply their actions and override the empty hooks.
 */
package com.renrilin.crashplan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.renrilin.crashplan.android.application.BaseBroadcastReceiver;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.ServiceManager;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.LeakyTimer;
import com.renrilin.crashplan.android.util.Utils;

import java.util.List;

/**
 * Parent activity for the purpose of managing connection with {@link com.renrilin.crashplan.android.service.peer.PeerService}
 */
public abstract class CPActivity extends Activity implements CPBroadcastReceiver {

    /**
     * Actions to listen for; a list that Utils.truthy rejects means no receiver is registered at
     * all.
     */
    protected abstract List<String> getInterestingActions();

    CrashPlanApplication cpa;
    String TAG = getClass().getSimpleName();

    private LeakyTimer timer;
    private boolean isServiceBound;
    /**
     * Binder to the connected service; it is null until onServiceConnected and again after a
     * disconnect.
     */
    private PeerServiceBinder peerService;

    private BroadcastReceiver serviceEventReceiver;


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        CPLog.d( TAG, "Entering onCreate()" );

        cpa = (CrashPlanApplication) getApplicationContext();
        serviceEventReceiver = new BaseBroadcastReceiver( this, this );

    }


    @Override
    public void onStart() {
        super.onStart();
        CPLog.d( TAG, "Entering onStart()" );
        // Log out completely when the application demands reauthorization.
        if ( cpa.forceReauthorization() ) {
            Utils.runFullLogOutProcess( this, ServiceError.DEAUTHORIZED.toString() );
        } else {
            startServiceBinding();
            registerServiceEventReceiver();
        }
    }


    @Override
    protected void onStop() {
        CPLog.d( TAG, "Entering onStop()" );
        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }
        unRegisterServiceEventReceiver();
        unbindPeerService();
        super.onStop();
    }


    protected void registerServiceEventReceiver() {
        List<String> interestingActions = getInterestingActions();
        if ( Utils.truthy( interestingActions ) ) {
            IntentFilter filter = new IntentFilter();
            // The deauthorize action is always added next to the subclass actions, so every
            // registered screen hears it. Priority 3 only matters for ordered broadcasts.
            filter.setPriority( 3 );
            filter.addAction( "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_DEAUTHORIZE_CLIENT" );
            for ( String action : interestingActions ) {
                filter.addAction( action );
            }
            registerReceiver( serviceEventReceiver, filter );
        }

    }


    protected void unRegisterServiceEventReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that was never registered, as
            // after an empty action list or the log-out path in onStart, and that case is ignored.
            unregisterReceiver( serviceEventReceiver );
        } catch ( IllegalArgumentException ignore ) {
        }
    }


    protected void startServiceBinding() {
        ServiceManager sm = cpa.getServiceManger();
        ServiceManager.ServiceStartResult resultCallback = new ServiceManager.ServiceStartResult() {

            public void started() {
                bindPeerService();
            }


            public void failed() {
                onPeerServiceStartFailed();
            }
        };

        // The ServiceManager calls back started or failed, and binding waits for started. This
        // activity is the key later passed to removeInterest.
        sm.registerInterest( resultCallback, this );
    }


    /**
     * @return the peerService
     */
    public PeerServiceBinder getPeerService() {
        return peerService;
    }


    /**
     * @return the serviceConnection
     */
    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }


    public void onPeerServiceReady() {
    }


    /**
     * Service start failed. Rendering this activity useless. Override and do something!
     */
    public void onPeerServiceStartFailed() {
    }


    public void onBroadcastReceived( Intent intent ) {
    }


    @Override
    protected void onDestroy() {
        cpa.getServiceManger().removeInterest( this );
        super.onDestroy();
    }


    /*
     * Peer Service Methods
     */
    public void unbindPeerService() {
        // The flag keeps this from unbinding a connection that was never bound, which Android
        // rejects.
        if ( isServiceBound ) {
            unbindService( serviceConnection );
            isServiceBound = false;
        }
    }


    public void bindPeerService() {
        // isServiceBound is set true once bindService succeeds, and again in onServiceConnected.
        if ( !isServiceBound ) {
            Intent serviceIntent = new Intent( this, PeerService.class );
            // bindService returns false when binding cannot start, leaving the flag false so a
            // later call can try again.
            isServiceBound = bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected( ComponentName className, IBinder binder ) {
            CPLog.d( TAG, "Connected to service" );
            // The binder and flag are set before the hook runs, so subclasses see a bound service
            // inside onPeerServiceReady.
            peerService = (PeerServiceBinder) binder;
            isServiceBound = true;
            onPeerServiceReady();
        }


        public void onServiceDisconnected( ComponentName className ) {
            CPLog.d( TAG, "Disconnected from " + className.getShortClassName() );
            // Clearing the binder makes getPeerService return null until the service reconnects.
            peerService = null;
            isServiceBound = false;
        }
    };
}
