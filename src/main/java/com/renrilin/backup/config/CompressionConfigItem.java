/*
 * Stores a Compression setting as the enum constant's name in a String config item; set converts
 * the enum to a name, and get converts the name back.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;

public class CompressionConfigItem<T extends String> extends ConfigItem<String> {

	private static final long serialVersionUID = -9062968789779016172L;
	private static final Logger log = Logger.getLogger(CompressionConfigItem.class.getName());

	public CompressionConfigItem() {
	    
	}
	
	public CompressionConfigItem(Compression compression) {
		super(compression.name());
	}
	
	public Compression get() {
	    Compression compression;
	    try {
	        compression = Compression.valueOf(super.getValue());
	    } catch (Throwable e) {
	        DebugException debugException = new DebugException("Unable to read CompressionConfigItem! " + this);
	        log.warn("" + debugException.getMessage(), debugException);
	        
	        compression = Compression.ON;
	    }
	    
		return compression;
	}
	
    public void set(Compression compression) {
        super.setValue(compression.name());
    }
    
}
