/*
 * Adapts a Properties table to the IDataFile interface, optionally backed by a properties file
 * loaded at construction. Open, close and lock handling are no-ops, so the object always reports
 * itself open and unlocked. With no backing file, the file queries answer false, 0 or null and
 * store does nothing. With a backing file, store rewrites the whole file and clear persists the
 * emptied table at once.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesDataFile extends Properties implements IDataFile {

    private static final long serialVersionUID = 1214743968399215786L;

    private static final Logger log = Logger.getLogger(PropertiesDataFile.class.getName());

    private final File propertiesFile;

    protected final PropertiesUtil utils;

    //---------------------------------------------------------------

    public PropertiesDataFile(Properties props) {
        // Entries are copied in and no file is attached.
        putAll(props);
        propertiesFile = null;
        utils = new PropertiesUtil(this);
    }

    public PropertiesDataFile(File propertiesFile, boolean required) {
        this.propertiesFile = propertiesFile;
        PropertiesUtil.load(this.propertiesFile, this, required);
        utils = new PropertiesUtil(this);
    }

    //---------------------------------------------------------------

    public IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        return this;
    }

    public boolean isLocked() {
        return false;
    }

    public void close() {
    }

    public final void checkOpen() throws DataFileClosedException {
    }

    public boolean delete() {
        // Deletes only the backing file; the in-memory entries stay.
        return (propertiesFile == null) ? false : propertiesFile.delete();
    }

    public synchronized void clear() {
        super.clear();
        // Persists immediately, so the backing file is emptied as well.
        store();
    }

    public boolean isOpen() {
        return true;
    }

    public boolean exists() {
        return (propertiesFile == null) ? false : propertiesFile.exists();
    }

    public long length() {
        return (propertiesFile == null) ? 0 : propertiesFile.length();
    }

    public boolean canWrite() {
        return (propertiesFile == null) ? false : propertiesFile.canWrite();
    }

    public File getPath() {
        return (propertiesFile == null) ? null : propertiesFile;
    }

    public void store() {
        if (propertiesFile != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(propertiesFile);
                // Write failures are only logged, never thrown, and the stream is closed in every
                // case.
                store(out, null);
            } catch (IOException e) {
                log.warn("Unable to save properties " + this + ", " + e, e);
            } finally {
                IOUtil.close(out);
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass())).append("[ ");
        if (propertiesFile != null) {
            sb.append(propertiesFile);
        }
        sb.append("; ").append(super.toString());
        sb.append("]");
        return sb.toString();
    }

}
