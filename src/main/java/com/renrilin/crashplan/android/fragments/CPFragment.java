/*
 * Base for the app's fragments: logs lifecycle steps, turns on options menus, restores the last
 * shown node id from saved state and cancels a shared timer when the fragment stops. Subclasses
 * fill the adapter, timer and handler fields, and the handler gives them and their adapters the
 * peer service.
 */
package com.renrilin.crashplan.android.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.LeakyTimer;

public abstract class CPFragment extends Fragment {	
	final Void Void = null;	// shorthand for a null Void
	/**
	 * Each subclass logs under its own simple class name.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected BaseAdapter adapter;
	protected LeakyTimer timer;	
	protected String lastShownNodeId;
	protected CPFilesListHandler handler;
	
	/* constants */
	static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	
	/* bundle keys */
	static final String LAST_SHOWN_NODE_ID_KEY = "LAST_SHOWN_NODE_ID_KEY";
		
	/**
	 * Callback giving fragments and their adapters access to the peer service
	 */
	public interface CPFilesListHandler {
		PeerServiceBinder getPeerService();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CPLog.d( TAG, "onCreate()" );
		setHasOptionsMenu(true);
		// Null on first creation, so lastShownNodeId stays null unless a saved bundle holds the
		// key.
		if( savedInstanceState != null ) {
			lastShownNodeId = savedInstanceState.getString(LAST_SHOWN_NODE_ID_KEY);
		}
	}
	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		CPLog.d( TAG, "onActivityCreated()" );
    }	
	
	public void onStart() {
		super.onStart();
		CPLog.d( TAG, "onStart()" );
	}
	
	public void onStop() {
		CPLog.d( TAG, "onStop()" );
		// Cancelled and dropped before the superclass stops, so a stopped fragment holds no timer;
		// a subclass must create a new one after restart.
		if( timer != null ){
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}
	
	public void onDestroy() { 
		CPLog.d( TAG, "onDestroy()" );
		super.onDestroy();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	protected void displayFullScreenIfPortrait() {
		// Goes full screen only in portrait on Honeycomb or later; otherwise the layout is left
		// alone. The host must be a CPFragmentActivity.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
		 && AppConfig.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB ) {
			((CPFragmentActivity)getActivity()).setContentFullScreen(true);
		}
	}
	
	public void setHandler(CPFilesListHandler handler){
		this.handler = handler;
	}
	
	protected CPFilesListHandler getHandler(){
		return handler;
	}
	
}
