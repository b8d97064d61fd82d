/*
 * Stores a DataDeDuplication setting as the enum constant's name in a String config item; set
 * converts the enum to a name, and get converts the name back.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;

public class DataDeDuplicationConfigItem<T extends String> extends ConfigItem<String> {

	private static final long serialVersionUID = 8931373416479096259L;
	private static final Logger log = Logger.getLogger(DataDeDuplicationConfigItem.class.getName());

	public DataDeDuplicationConfigItem() {
	    
	}
	
	public DataDeDuplicationConfigItem(DataDeDuplication d) {
		super(d.name());
	}
	
	public DataDeDuplication get() {
	    DataDeDuplication duplication;
	    
	    try {
	        duplication = DataDeDuplication.valueOf(super.getValue());
	    } catch (Throwable e) {
	        DebugException debugException = new DebugException("Unable to read DataDeDuplicationConfigItem! " + this);
	        log.warn("" + debugException.getMessage(), debugException);
	        
	        duplication = DataDeDuplication.AUTOMATIC;
	    }
	    
		return duplication;
	}
	
    public void set(DataDeDuplication d) {
        super.setValue(d.name());
    }
    
}
