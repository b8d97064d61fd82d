/*
 * Keeps the backup sets keyed by id and presents them in priority order: values() sorts with
 * BackupSetsComparator, and the first element is treated as the highest priority. New sets get a
 * priority equal to the map size after insertion, placing them last; this includes the default set
 * that the constructor adds to an empty map. reorderBackupSets renumbers all sets 1..n in
 * comparator order. convertVariables stores a flag and a user home that addEntry reuses, so sets
 * added later get their path variables converted too.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupSetsConfigMap extends ConfigMap<Long,BackupSetConfig> {
    
    private static final long serialVersionUID = -6706543425270396210L;

    private static final Logger log = Logger.getLogger(BackupSetsConfigMap.class.getName());
    
    /**
     * Set by convertVariables; from then on addEntry converts the paths of each newly added set
     * using userHome.
     */
    private boolean convertVariables;
    private String userHome;
    
    public BackupSetsConfigMap() {
        // Adding the default set here makes a new map start with one set at priority 1.
        if (isEmpty()) {
            // a new map always starts out with the default backup set
            addNewDefaultBackupSet(null);
        }
    }
    
    @Override
    public synchronized List<BackupSetConfig> values() {
        List<BackupSetConfig> values = super.values();
        // The sort runs on every call, so callers receive the sets in comparator order;
        // synchronized keeps concurrent calls from sorting at the same time.
        Collections.sort(values, new BackupSetsComparator());
        return values;
    }

    public BackupSetConfig getHighestPriorityBackupSet() {
        List<BackupSetConfig> sets = values();
        // An empty map gives null.
        BackupSetConfig result = sets.size() > 0 ? sets.get(0) : null;
        return result;
    }

    public BackupSetConfig getHighestPriorityBackupSet(Long destinationGuid) {
        List<BackupSetConfig> sets = values();
        for (BackupSetConfig config : sets) {
            // The first set in priority order that includes the destination wins; if none does,
            // this falls back to the overall first set, or null when the map is empty.
            if (config.isDestination(destinationGuid)) {
                return config;
            }
        }
        BackupSetConfig result = sets.size() > 0 ? sets.get(0) : null;
        return result;
    }

    public Integer getLowestPriority() {
        List<BackupSetConfig> sets = values();
        // Takes the last set in sorted order; this expects at least one set, since an empty map
        // would make the index -1.
        BackupSetConfig lastSet = sets.get(sets.size()-1);
        return lastSet.priority.getValue();
    }
    
    public long getBackupSetPathsLastModifiedSum() {
        // Adds each set's backupPaths.lastModified, so a change to any one set's timestamp changes
        // the total; for example 100 and 250 give 350.
        long lastModSum = 0; 
        
        for (BackupSetConfig b: values()) {
            long lastMod = b.backupPaths.lastModified.getValue();
            lastModSum += lastMod;
        }
        
        return lastModSum;    
    }
    
    public boolean isDestination(long guid) {
        for (BackupSetConfig set : values()) {
            if (set.isDestination(guid)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isDestinationLocked(long guid) {
        for (BackupSetConfig set : values()) {
            DestinationConfig destinationConfig = set.destinations.get(guid);
            // True as soon as any set holds this destination in a locked state; sets that lack it
            // return null and are skipped.
            if (destinationConfig != null && destinationConfig.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public Set<Long> getSetsForDestination(long guid) {
        // Collects the id of every set that uses the destination; the result is empty when no set
        // does.
        Set<Long> setIds = new HashSet<Long>();
        for (BackupSetConfig set : values()) {
            if (set.isDestination(guid)) {
                setIds.add(set.getId());
            }
        }
        return setIds;
    }
    
    public boolean isReadyForBackup() {
        for (BackupSetConfig set : values()) {
            if (set.isReadyForBackup()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean addDestination(Long destinationGuid) {
        boolean added = false;
        for (BackupSetConfig set : values()) {
            // Using |= instead of || keeps the loop running, so every set receives the
            // destination; the result is true if at least one set's add reported a change.
            added |= set.destinations.add(new DestinationConfig(destinationGuid));
        }
        return added;
    }

    public boolean removeDestination(Long destinationGuid) {
        boolean removed = false;
        for (BackupSetConfig set : values()) {
            // As in addDestination, every set is visited, and the result is true if any set
            // actually held the destination.
            removed |= set.destinations.remove(destinationGuid);
        }
        return removed;
    }

    /**
     * Adds the default backup set, which always has the id {@link BackupSetConfig#DEFAULT_ID}.
     */
    public BackupSetConfig addNewDefaultBackupSet(String name) {
        // The assert runs only when assertions are enabled; otherwise an existing default set is
        // not checked here.
        assert (!containsKey(BackupSetConfig.DEFAULT_ID)) ;
        return addNewBackupSet(BackupSetConfig.DEFAULT_ID, name);
    }

    public BackupSetConfig addNewBackupSet(String name) {
        return addNewBackupSet(UniqueId.generateId(), name);
    }

    public BackupSetConfig addNewCopyOfABackupSet(String name, BackupSetConfig orig) {
        // take a copy of the selected backupset. then set a new id and set the name
        BackupSetConfig copy = orig.getCopy();
        // A fresh id is needed because the copy carries orig's id, which is already a key in this
        // map.
        copy.setId(UniqueId.generateId());
        copy.name.setValue(name);

        // add the copy
        addNewSet(copy);

        return copy;
    }

    BackupSetConfig addNewBackupSet(Long backupSetId, String name) {
        BackupSetConfig set = new BackupSetConfig(backupSetId, name);
        addNewSet(set);
        return set;
    }

    private void addNewSet(BackupSetConfig set) {
        add(set);
        // The priority is set after add so that size() includes the new set: with two sets
        // present, the new one becomes 3, the last position.
        set.priority.setValue(size());
    }
    
    protected synchronized boolean addEntry(BackupSetConfig v) {
        // Every insertion through the base map passes here, so sets added after convertVariables
        // get the same conversion as the existing ones.
        boolean added = super.addEntry(v);
        
        if (added && convertVariables)
            v.backupPaths.pathSet.convertVariables(userHome);
        
        return added;
    }

    public void convertVariables(String userHome) {
        // The flag and home are stored before the existing sets are converted, so addEntry also
        // handles any set added afterwards.
        this.convertVariables = true;
        this.userHome = userHome;
        
        for (BackupSetConfig set : values()) {
            set.backupPaths.pathSet.convertVariables(userHome);
        }
    }
    
    public void reorderBackupSets() {
        reorderBackupSets(null, null);
    }

    public void reorderBackupSets(Long changedSetId, Boolean higherPty) {
        // Uses super.values() so the sort can use the comparator carrying the changed-set
        // tie-break; the overridden values() would sort with the plain comparator.
        List<BackupSetConfig> sets = super.values();
        Collections.sort(sets, new BackupSetsComparator(changedSetId, higherPty));
        for (int i=0; i< sets.size();i++) {
            int correctPty = i+1;
            long id = sets.get(i).getId();
            // Fetches the set from the map by id so the new priority is written on the stored
            // instance.
            BackupSetConfig set = get(id);
            // Example: sets A and B are both at priority 1, with B as changedSetId and higherPty
            // true. B sorts first and keeps 1, and A is renumbered to 2.
            if (set.priority.getValue() == null || set.priority.getValue() != correctPty) {
                log.debug("Fix backup set priority from {} to {}.", set.priority.getValue(), correctPty);
                // The lock state is saved, cleared for the write, then restored, so the item ends
                // with the lock state it had before.
                boolean locked = set.priority.isLocked();
                set.priority.setLocked(false);
                set.priority.setValue(correctPty);
                set.priority.setLocked(locked);
            }
        }

    }
    
    public static class BackupSetsComparator implements Comparator<BackupSetConfig> {
        private final Long changedSetId;
        private final Boolean higherPty;
        
        public BackupSetsComparator() {
            changedSetId = null;
            higherPty = null;
        }
        public BackupSetsComparator(Long changedSetId, Boolean higherPty) {
            this.changedSetId = changedSetId;
            this.higherPty = higherPty;
        }
        /**
         * Keys in order: sets with a priority come before those without; then lock state when it
         * differs; then the priority value; on a tie, the changed set goes first when higherPty is
         * true and last when it is false; finally the name.
         */
        public int compare(BackupSetConfig o1, BackupSetConfig o2) {
            
            int result = -1;
            
            if (o2 != null && o2.priority.hasValue()) {
                if (o1 != null && o1.priority.hasValue()) {
                    if (o1.priority.isLocked() != o2.priority.isLocked()) {
                        // Lock state outranks the priority number, so locked and unlocked sets are
                        // grouped apart before their numbers are compared.
                        result = LangUtils.compare(o1.priority.isLocked(),o2.priority.isLocked(),  false);
                    } else if (!o1.priority.equals(o2.priority)) {
                        result = LangUtils.compare(o1.priority.getValue(),o2.priority.getValue(),  false);
                    } else if (changedSetId != null && higherPty != null && changedSetId.equals(o1.getId())) {
                        result = higherPty?-1:1;
                    } else if (changedSetId != null && higherPty != null && changedSetId.equals(o2.getId())) {
                        result = higherPty?1:-1;
                    } else {
                        result = LangUtils.compare(o1.name.getValue(),o2.name.getValue(),  false);
                    }
                } else {
                    result = 1; // sets without a priority sort last
                }
            } else {
                result = (o1 != null && o1.priority.hasValue()) ? -1 : 0; // sets without a priority sort last
            }
            


            return result;
        }
    }
}
