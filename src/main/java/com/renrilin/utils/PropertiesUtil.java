package com.renrilin.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.io.PropertiesDataFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Typed reads and writes of a Properties object. Optional reads give the default (or null) for a
 * missing key; required reads throw a RuntimeException for a missing key; a value that does not
 * parse as the asked type throws a RuntimeException. Times are stored as dates in
 * {@link Time#FORMAT_ISO_8601_ONE_FIELD}.
 */
public class PropertiesUtil {
	private static final Logger log = Logger.getLogger(PropertiesUtil.class);

	private final Properties props;

	public PropertiesUtil(Properties props) {
		this.props = props;
	}

	public PropertiesUtil(PropertiesDataFile props) {
		this((Properties) props);
	}

	/** Loads the file into props; a file that cannot be read throws a RuntimeException. */
	public static void load(String filename, Properties props) {
		load(new File(filename), props, true);
	}

	/** Loads the file into props; a missing file is only an error when required. */
	public static void load(File file, PropertiesDataFile props, boolean required) {
		load(file, (Properties) props, required);
	}

	private static void load(File file, Properties props, boolean required) {
		if (!file.exists() && !required) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Unable to load properties from " + file + ", " + e, e);
		} finally {
			IOUtil.close(in);
		}
	}

	public Properties getProperties() {
		return props;
	}

	public Set<Object> keySet() {
		return props.keySet();
	}

	public Object setProperty(String key, String value) {
		return props.setProperty(key, value);
	}

	public Object removeProperty(String key) {
		return props.remove(key);
	}

	public String getOptional(String key) {
		return props.getProperty(key);
	}

	public String getOptional(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public String getRequired(String key) {
		String value = props.getProperty(key);
		if (value == null) {
			throw new RuntimeException("Missing required property " + key);
		}
		return value;
	}

	public Integer getOptionalInt(String key) {
		String value = getOptional(key);
		return value == null ? null : Integer.valueOf(parseInt(key, value));
	}

	public int getOptionalInt(String key, int defaultValue) {
		String value = getOptional(key);
		return value == null ? defaultValue : parseInt(key, value);
	}

	public int getRequiredInt(String key) {
		return parseInt(key, getRequired(key));
	}

	public long getOptionalLong(String key, long defaultValue) {
		String value = getOptional(key);
		return value == null ? defaultValue : parseLong(key, value);
	}

	public long getRequiredLong(String key) {
		return parseLong(key, getRequired(key));
	}

	public double getOptionalDouble(String key, double defaultValue) {
		String value = getOptional(key);
		try {
			return value == null ? defaultValue : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw invalid(key, value, e);
		}
	}

	public float getRequiredFloat(String key) {
		String value = getRequired(key);
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			throw invalid(key, value, e);
		}
	}

	/** "true" in any case is true, any other value false; null when missing. */
	public Boolean getOptionalBoolean(String key) {
		String value = getOptional(key);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	public boolean getOptionalBoolean(String key, boolean defaultValue) {
		Boolean value = getOptionalBoolean(key);
		return value == null ? defaultValue : value.booleanValue();
	}

	public boolean getRequiredBoolean(String key) {
		return Boolean.valueOf(getRequired(key).trim()).booleanValue();
	}

	/** The time (ms) of the date stored under key, or defaultValue when missing. */
	public long getTimeFromDate(String key, long defaultValue) {
		String value = getOptional(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Time.parseDateFromString(value.trim()).getTime();
		} catch (ParseException e) {
			throw invalid(key, value, e);
		}
	}

	/** Stores the time (ms) as a date under key. */
	public void setDateFromTime(String key, long time) {
		props.setProperty(key, Time.getTimeString(new Date(time)));
	}

	public void dumpProperties() {
		dumpProperties(PropertiesUtil.class.getName(), Level.INFO);
	}

	/** Logs every property, sorted by key, to the named logger at the given level. */
	public void dumpProperties(String loggerName, Level level) {
		Logger logger = Logger.getLogger(loggerName);
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			logger.log(level, key + "=" + props.getProperty(key));
		}
	}

	private static int parseInt(String key, String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw invalid(key, value, e);
		}
	}

	private static long parseLong(String key, String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw invalid(key, value, e);
		}
	}

	private static RuntimeException invalid(String key, String value, Exception e) {
		log.debug("Invalid value for property " + key + ": " + value);
		return new RuntimeException("Invalid value for property " + key + ": '" + value + "'", e);
	}
}
