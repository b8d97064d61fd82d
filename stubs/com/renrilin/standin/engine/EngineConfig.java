package com.renrilin.standin.engine;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.config.AConfig;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigId;

import java.io.File;
import java.io.InputStream;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the host's
 * config, read from engine.xml beside this class; its "backup" element is the engine's BackupConfig.
 */
public class EngineConfig extends AConfig {

	private static final long serialVersionUID = 1L;

	/** Where engine.xml is found when the class path does not carry it (run from the repository root). */
	public static final String SOURCE_FILE = "stubs/com/renrilin/standin/engine/engine.xml";

	@ConfigId("backup")
	public BackupConfig backup = new BackupConfig();

	private long version;

	public EngineConfig() {
		super("engine");
	}

	/**
	 * Reads engine.xml; elements it leaves out keep BackupConfig's defaults.
	 */
	public static EngineConfig load() throws Exception {
		EngineConfig config = new EngineConfig();
		InputStream in = EngineConfig.class.getResourceAsStream("engine.xml");
		if (in != null) {
			try {
				config.fromXml(in, new ConfigProperties());
			} finally {
				in.close();
			}
		} else {
			config.fromXml(new File(SOURCE_FILE), new ConfigProperties());
		}
		return config;
	}

	public void fromXmlPost() {
	}

	public void fromXmlPostDefault() {
	}

	protected String getConfigId() {
		return "engine";
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void toXmlPre() {
	}
}
