package com.renrilin.crashplan.android.data;

import java.util.Date;

/**
 * License is an object that encapsulates the important bits of a License and their manipulation. 
 * Currently this object stores the expiration date and permissions. 
 */
public class License {

  private Date expiration;  
  private String [] permissions;

  public License(Date expirationDate, String [] permissions) {
    expiration = expirationDate;
    this.permissions = permissions;
  }

  public License(String [] permissions) {
    expiration = null;
    this.permissions = permissions;
  }
  
  
  /** 
   * Check this user against the given authorization   
   * 
   * @param authString Name of the permission in question
   * @return True is this agent is authorized
   */
  public boolean isAuthorized(String authString) {
    // Note: we still fail right away if expired
    if ( expiration != null ) {
      Date now = new Date();
      if ( now.after(expiration) ) {
        return false;
      }
    }
    
    // permissions must be non-null here. Matching is exact and case-sensitive.
    for (int i = 0; i < permissions.length; i++) {
      if (permissions[i].equals(authString)) {
        return true;
      }
    }
    return false;    
  }
  
  
  
  /**
   * @return the expiration
   */
  public Date getExpirationDate() {
    return expiration;
  }

  /**
   * @return the permissions
   */
  public String[] getPermissions() {
    // The internal array is returned, so changes made by callers alter this license.
    return permissions;
  }
    
  
}
