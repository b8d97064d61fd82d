/*
 * Its check never throws, so code given this control is never stopped by it. closeRestoreEnv
 * closes the environment before the handler and then clears both references, leaving the job to
 * clearRestoreJob.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.utils.LangUtils;

import java.util.List;

/**
 * Keeps the restore job, environment and handler of a restore session so that
 * they need not be passed around to all the different callbacks.
 */
public class RestoreReceiveControl implements Control {
    
    private static final Logger log = Logger.getLogger(RestoreReceiveControl.class.getName());
    
    private RestoreJob restoreJob;
    private RestoreHandler restoreHandler;
    private RestoreEnv restoreEnv;
    
    /**
     * Stamps the job with the current time as its session timestamp; the assert permits only one
     * job at a time, so clearRestoreJob must come first, though it is checked only when assertions
     * are enabled.
     */
    public void setRestoreJob(RestoreJob job) {
        assert restoreJob == null;
        job.setSessionTimestamp(System.currentTimeMillis());
        this.restoreJob = job;
    }
    
    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
    
    public void clearRestoreJob() {
        this.restoreJob = null;
    }
    
    public RestoreEnv getRestoreEnv() {
        return restoreEnv;
    }
    
    public void setRestoreEnv(RestoreEnv restoreEnv) {
        this.restoreEnv = restoreEnv;
    }
    
    public RestoreHandler getRestoreHandler() {
        return restoreHandler;
    }
    
    public void setRestoreHandler(RestoreHandler restoreHandler) {
        this.restoreHandler = restoreHandler;
    }
    
    @Override
    public void check() throws ControlException {
        // nothing to check
    }
    
    /**
     * Applies each deferred metadata item held by the env to the job passed in, not the stored
     * one; with no env or an empty list nothing happens.
     */
    public void applyRemainingDeferredRestoreMetadata(RestoreJob job) {
        if (restoreEnv != null) {
            List<MetadataItem> deferred = restoreEnv.getAllDeferredRestoreMetadata();
            if (deferred.size() > 0) {
                if (log.isTraceEnabled())
                    log.trace("Applying deferred restore metadata - numItems=" + deferred.size() + ", " + this);
                for (MetadataItem item : deferred) {
                    RestoreHandler.applyMetadata(job, item);
                }
            }
        }
    }
    
    public void closeRestoreHandler() {
        final RestoreHandler handler = restoreHandler;
        if (handler != null) {
            handler.close();
        }
        restoreHandler = null;
    }
    
    /**
     * The env is closed before the handler, and both references end null, so a second call does
     * nothing more.
     */
    public void closeRestoreEnv() {
        final RestoreEnv env = restoreEnv;
        if (env != null) {
            env.close();
        }
        closeRestoreHandler();
        
        restoreEnv = null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(LangUtils.getClassShortName(getClass()));
        sb.append("@").append(this.hashCode());
        sb.append("[ ");
        
        sb.append(", hasRestoreEnv=").append(restoreEnv != null);
        sb.append(", hasRestoreJob=").append(restoreJob != null);
        
        sb.append(" ]");
        return sb.toString();
    }
    
}
