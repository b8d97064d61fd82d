/*
 * Grants a license's own permissions until a time limit passes, then defers authorization to an
 * optional base license. isAuthorized calls isContinuationExpired, which compares continueDate
 * with Time.getNowInMillis() when it is set and otherwise falls back to expireDate. Once that time
 * has passed, only baseLicense is consulted, and with no base license the answer is false.
 * toProtobuf and fromProtobuf extend the parent's message, storing the base license as the first
 * child license and tagging the type so nested ExpireLicense instances round-trip.
 */
package com.renrilin.auth;

import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.Time;
import com.google.protobuf.Message;

/**
 * license that has expiration.
 */
public class ExpireLicense extends License {

    private static final long serialVersionUID = 1615714430616098969L;

    /**
     * Fallback consulted after the continuation period ends; it may itself be an ExpireLicense, so
     * time limits can chain.
     */
    private ILicense baseLicense;
    /**
     * Millisecond timestamps compared against Time.getNowInMillis(); a null continueDate makes the
     * continuation check follow expireDate, and a null expireDate never expires.
     */
    private Long continueDate;
    private Long expireDate;

    public ExpireLicense() {
    }

    protected ExpireLicense(IPermission... permissions) {
        super(permissions);
    }

    public boolean isAuthorized(IPermission requiredPermission) {
        return isAuthorized(requiredPermission, true);
    }

    /**
     * With checkForExpired false the dates are ignored and this license's own permissions decide.
     * With true, a passed continuation switches entirely to the base license, so permissions held
     * only here stop counting. Example: continueDate null and expireDate one hour ago gives
     * expired true, so a missing baseLicense yields false.
     */
    public boolean isAuthorized(IPermission requiredPermission, boolean checkForExpired) {
    	boolean expired = checkForExpired && (!checkForExpired || isContinuationExpired());
        if (expired) {// if the check is expired then use the base license
            return (baseLicense != null ? baseLicense.isAuthorized(requiredPermission) : false);
        } else {
            return super.isAuthorized(requiredPermission);
        }
    }

    public boolean isExpired() {
        // The comparison is strict, so an expireDate equal to the current millisecond still counts
        // as active.
        return expireDate != null && expireDate < Time.getNowInMillis();
    }
    
    /**
     * Example: expireDate yesterday and continueDate tomorrow gives false here while isExpired is
     * true, so this license's own permissions keep applying until tomorrow.
     */
    public boolean isContinuationExpired() {
        // if the continueDate = null, then perform the same check as isExpired.
        return (continueDate != null ? continueDate.longValue()<Time.getNowInMillis() : isExpired());
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    public Long getContinueDate() {
        return continueDate;
    }

    /**
     * Sets the expire continuation date. Once the continuation date has passed, authorization is limited to the
     * baseLicense.
     */
    public void setContinueDate(Long continueDate) {
        // The assert runs only with assertions enabled; it expects setExpireDate to be called
        // before a non-null continue date is set.
        assert continueDate == null || expireDate != null;
        this.continueDate = continueDate;
    }

    public ILicense getBaseLicense() {
        return baseLicense;
    }

    public void setBaseLicense(ILicense baseLicense) {
        this.baseLicense = baseLicense;
    }

    @Override
    protected void tos(StringBuffer buffer) {
        super.tos(buffer);
        // The continue date is printed only when an expire date exists, even if continueDate alone
        // is set.
        if (expireDate != null) {
            buffer.append(", expireDate=" + Time.getTimeString(expireDate));
            if (isExpired()) {
                buffer.append(" EXPIRED");
            }
            if (continueDate != null) {
                buffer.append(", continueDate=" + Time.getTimeString(continueDate));
                if (isContinuationExpired()) {
                    buffer.append(" CONTINUATION EXPIRED");
                }
            }
        }
        if (baseLicense != null) {
            buffer.append(", baseLicense=" + baseLicense);
        }
    }
    
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof UtilsMessages.License)) {
            throw new ProtoException("Could not deserialize ExpireLicense. The incoming protobuf message is invalid.");
        }
        try {
            UtilsMessages.License protoMessage = (UtilsMessages.License) message;
            // Parent fields are read first; fields absent from the message keep the values this
            // object already had.
            super.fromProtobuf(protoMessage);
            // Only the first child is read, and its license type picks the class to build, so an
            // ExpireLicense base keeps its own dates and base.
            if(protoMessage.getChildLicensesCount() > 0){
                UtilsMessages.License baseLicenseMessage = protoMessage.getChildLicenses(0);                
                if (baseLicenseMessage.getLicenseType() == UtilsMessages.LicenseType.EXPIRE_LICENSE) {
                    this.baseLicense = new ExpireLicense();
                } else {
                    this.baseLicense = new License();
                }
                this.baseLicense.fromProtobuf(baseLicenseMessage);
            }            
            if (protoMessage.hasContinueDate()) {
                this.continueDate = protoMessage.getContinueDate();
            }
            if (protoMessage.hasExpireDate()) {
                this.expireDate = protoMessage.getExpireDate();
            }
        } catch (ProtoException pe) {
            throw pe;
        }
    }

    @Override
    public Message toProtobuf() {
    	
        // Starts from the parent's built message so key, name, reference id and permissions carry
        // over, then retags the type as EXPIRE_LICENSE.
        UtilsMessages.License.Builder b = ((UtilsMessages.License) super.toProtobuf()).toBuilder();
        b.setLicenseType(UtilsMessages.LicenseType.EXPIRE_LICENSE);
        if(baseLicense != null){
        	// The base is serialized recursively, matching the single child that fromProtobuf
        	// reads back.
        	b.addChildLicenses((UtilsMessages.License)baseLicense.toProtobuf()); 
        }      
        if (continueDate != null) {
            b.setContinueDate(continueDate);
        }
        if (expireDate != null) {
            b.setExpireDate(expireDate);            
        }
        assert b.isInitialized();
        return b.build();
    }
}
