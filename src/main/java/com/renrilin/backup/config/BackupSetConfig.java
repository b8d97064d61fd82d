/*
 * Holds the settings of one backup set as config items, each registered under a @ConfigId so the
 * config framework can map it to XML and back. The set's identity is the id field, which the
 * owning map keys on; the default set uses DEFAULT_ID. Callers read and change items directly
 * through the public fields. They use getCopy for a copy made through Serializer, toXmlString for
 * a readable dump, and PriorityComparator or the map's comparator for ordering. Equality compares
 * the id and each config item.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.ConfigXmlTransformer;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.XmlTool;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;

public final class BackupSetConfig extends AConfigMapComponent<Long> {

    private static final Logger log = Logger.getLogger(BackupSetConfig.class.getName());
    private static final long serialVersionUID = 9975059073885788L;

    public static final long DEFAULT_ID = 1L;
    public static final int DEFAULT_PRIORITY = 1;

    /**
     * Empty subclasses of AConfigItemModifiedEvent; each adds no fields or methods and serves only
     * as a distinct event type.
     */
    public interface Events {
        public class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }

        public class DestinationsModifiedEvent extends AConfigItemModifiedEvent {
        }

        public class ScanTimeModifiedEvent extends AConfigItemModifiedEvent {
        }

        public class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @ConfigId("name")
    public ConfigItem<String> name = new ConfigItem<String>();

    @ConfigId("priority")
    public ConfigItem<Integer> priority = new ConfigItem<Integer>(DEFAULT_PRIORITY);

    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    @ConfigCollectionId(childId = "destination", id = "destinations")
    public DestinationsConfigMap destinations = new DestinationsConfigMap();

    @ConfigId("backupRunWindow")
    @XmlTransformer(value = RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1000000000L); // 1GB;

    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(1000000000L); // 1GB;

    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(DataDeDuplication.AUTOMATIC);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(86400000L); // 24 hours

    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    @ConfigId("retentionPolicy")
    public RetentionPolicyConfig retentionPolicy = new RetentionPolicyConfig();
    
    private Long id;

    public BackupSetConfig() {
    }

    /**
     * Used by BackupSetsConfigMap.addNewBackupSet; the name goes straight into the name item, so
     * the default set created by the map's constructor starts with a null name.
     */
    BackupSetConfig(Long id, String name) {
        this.id = id;
        this.name.setValue(name);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name.getValue();
    }

    public boolean isDefault() {
        // Unboxes id to compare it with DEFAULT_ID, so id must be set before calling.
        return id == DEFAULT_ID;
    }

    public boolean isReadyForBackup() {
        // Both conditions are needed: at least one destination and at least one path in
        // backupPaths.pathSet; either being empty gives false.
        return !destinations.isEmpty() && !backupPaths.pathSet.isEmpty();
    }

    public boolean isDestination(Long guid) {
        // Destinations are keyed by the guid that DestinationConfig returns as its id.
        return destinations.containsKey(guid);
    }

    public BackupSetConfig getCopy() {
        try {
            // BackupSetsConfigMap.addNewCopyOfABackupSet gives this copy a new id and name before
            // adding it.
            BackupSetConfig copy = (BackupSetConfig) Serializer.copy(this);
            return copy;
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the cause attached, so callers need no
            // checked exception handling.
            throw new DebugRuntimeException("Exception copying backup set! " + e, e);
        }
    }

    public String toXmlString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String s;

        try {

            XmlTool.toXml(out, this, new ConfigXmlTransformer(new ConfigProperties()), true);
            // The header line names the class and id, and the XML bytes in the buffer are decoded
            // as UTF-8.
            s = BackupSetConfig.class.getSimpleName() + " id=" + getId() + "\n" + out.toString("UTF-8");
        } catch (Exception e) {
            // Conversion problems are logged and a fixed message is returned, so callers get a
            // string instead of an exception.
            log.warn("Unable to convert to Xml, " + toString() + ". " + e.getMessage(), e);
            s = "Unable to convert to Xml.";
        }

        return s;
    }

    @Override
    public boolean equals(Object obj) {
        // Chained && stops at the first differing item; the id and the config items are the only
        // state checked for two BackupSetConfig objects.
        boolean equal;
        if (obj instanceof BackupSetConfig) {
            BackupSetConfig them = (BackupSetConfig) obj;
            equal = LangUtils.equals(getId(), them.getId());
            equal = equal && name.equals(them.name);
            equal = equal && priority.equals(them.priority);
            equal = equal && backupPaths.equals(them.backupPaths);
            equal = equal && destinations.equals(them.destinations);
            equal = equal && backupRunWindow.equals(them.backupRunWindow);
            equal = equal && backupOpenFiles.equals(them.backupOpenFiles);
            equal = equal && compression.equals(them.compression);
            equal = equal && dataDeDupAutoMaxFileSize.equals(them.dataDeDupAutoMaxFileSize);
            equal = equal && dataDeDupAutoMaxFileSizeForWan.equals(them.dataDeDupAutoMaxFileSizeForWan);
            equal = equal && dataDeDuplication.equals(them.dataDeDuplication);
            equal = equal && encryptionEnabled.equals(them.encryptionEnabled);
            equal = equal && scanInterval.equals(them.scanInterval);
            equal = equal && scanTime.equals(them.scanTime);
            equal = equal && watchFiles.equals(them.watchFiles);
            equal = equal && retentionPolicy.equals(them.retentionPolicy);
        } else {
            // Any object that is not a BackupSetConfig, including null, is handled by the
            // superclass equality.
            equal = super.equals(obj);
        }
        return equal;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", name=").append(name);
        buffer.append(", pty=").append(priority);
        buffer.append(", backupOpenFiles=").append(backupOpenFiles);
        buffer.append(", backupPaths=").append(backupPaths);
        buffer.append(", backupRunWindow=").append(backupRunWindow);
        buffer.append(", compression=").append(compression);
        buffer.append(", dataDeDupAutoMaxFileSize=").append(dataDeDupAutoMaxFileSize);
        buffer.append(", dataDeDupAutoMaxFileSizeForWan=").append(dataDeDupAutoMaxFileSizeForWan);
        buffer.append(", dataDeDuplication=").append(dataDeDuplication);
        buffer.append(", destinations=").append(destinations);
        buffer.append(", encryptionEnabled=").append(encryptionEnabled);
        buffer.append(", retentionPolicy=").append(retentionPolicy);
        buffer.append(", scanInterval=").append(scanInterval);
        buffer.append(", scanTime=").append(scanTime);
        buffer.append(", watchFiles=").append(watchFiles);
        // Ends with " ]" after the superclass text, the same ending DestinationConfig appends.
        buffer.append(" ]");
        return buffer.toString();
    }

    public static final class PriorityComparator implements Comparator<BackupSetConfig> {

        public int compare(BackupSetConfig o1, BackupSetConfig o2) {
            int val1 = o1.priority.getValue();
            int val2 = o2.priority.getValue();

            // Orders by priority value, largest first: values 3 and 1 give -1, so the set with 3
            // comes first, and equal values give 0. Both priorities must hold values for the
            // unboxing.
            return (val1 > val2) ? -1 : ((val1 == val2) ? 0 : 1);
        }
    }
}
