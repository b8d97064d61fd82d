/*
 * Binder that passes each call straight to the PeerService it wraps and returns that method's
 * result unchanged. Most methods share their name with the service method they call; getPeer calls
 * getRemotePeer and reconnectDevice calls reconnectPeer. The binder keeps no state of its own
 * beyond the service reference set in the constructor. Any behaviour, threading or failure
 * handling therefore comes from PeerService itself.
 */
package com.renrilin.crashplan.android.service.peer;

import android.os.Binder;
import android.os.Bundle;

import com.renrilin.crashplan.android.contentproviders.archive.BrowseLoader;
import com.renrilin.crashplan.android.contentproviders.archive.DownloadsLoader;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesLoader;
import com.renrilin.crashplan.android.model.DownloadTotals;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.util.CPException;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.io.path.Path;
import com.renrilin.peer.RemotePeer;

import java.io.IOException;

public class PeerServiceBinder extends Binder {
    /**
     * Set once in the constructor; every method delegates to it.
     */
    private PeerService service;

    public PeerServiceBinder(PeerService service) {
        this.service = service;
    }

    public ServiceError authorize(String remoteUser, String remotePass) {
        return service.authorize(remoteUser, remotePass);
    }

    public void deauthorize() {
        service.deauthorize();
    }

    /**
     * Calls getRemotePeer on the service.
     */
    public RemotePeer getPeer(long guid) {
        return service.getRemotePeer(guid);
    }

    /**
     * Calls reconnectPeer on the service with the same guid.
     */
    public void reconnectDevice(long guid) {
        service.reconnectPeer(guid);
    }

    public void findChildren(UniqueNode node) {
        service.findChildren(node);
    }

    public void restoreFile(UniqueNode node) {
        service.restoreFile(node);
    }

    public void updateFile(UniqueNode node) {
        service.updateFile(node);
    }

    public void getFileMetadata(UniqueNode node) {
        service.getFileMetadata(node);
    }

    public void setMissingState(UniqueNode node) {
        service.setMissingState(node);
    }

    public int getUpdatesAvailableCount() {
        return service.getUpdatesAvailableCount();
    }


    public void refreshDevices() {
        service.refreshDevices();
    }

    public DownloadTotals getDownloadTotals() {
        return service.getDownloadTotals();
    }

    /**
     * CPException and IOException from the service pass through to the caller unchanged.
     */
    public void copyToDownloads(Path file, String fileName) throws CPException, IOException {
        service.copyToDownloads(file, fileName);
    }

    public void deleteDownloadedFile(UniqueNode node) {
        service.deleteDownloadedFile(node);
    }

    public void updateAllDownloads() {
        service.updateAllDownloads();
    }

    public void deleteAllDownloads() {
        service.deleteAllDownloads();
    }

    public void cancelDownload(UniqueNode node) {
        service.cancelDownload(node);
    }

    public void cancelAllDownloads() {
        service.cancelAllDownloads();
    }

    /**
     * The loader id and arguments are passed through as given, and the service builds the loader.
     */
    public BrowseLoader createBrowseLoader(int loaderId, Bundle args) {
        return service.createBrowseLoader(loaderId, args);
    }

    public DevicesLoader createDevicesLoader(int loaderId, Bundle args) {
        return service.createDevicesLoader(loaderId, args);
    }

    public DownloadsLoader createDownloadsLoader(int loaderId, Bundle args) {
        return service.createDownloadsLoader(loaderId, args);
    }

    public UniqueNode findInterestingRoot(UniqueNode node) {
        return service.findInterestingRoot(node);
    }

    /**
     * Returns the service's boolean result as is.
     */
    public boolean reassignIdentity(long toDeviceGuid) {
        return service.reassignIdentity(toDeviceGuid);
    }
}
