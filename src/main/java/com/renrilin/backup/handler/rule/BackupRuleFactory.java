/*
 * Keeps a registry of backup rule classes keyed by the short id each rule reports, each paired
 * with a list of filename patterns. initialize must run before any lookup, since every lookup
 * reads that shared static map. getRuleByFilename walks the entries in registration order and
 * returns a fresh instance of the first class whose patterns match. getRuleById resolves a stored
 * id, and getRuleByFileTodo picks a rule from the kind of backup file. Every public method is
 * synchronized on the class, so a re-initialize cannot interleave with a lookup.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.util.LinkedHashMap;

public class BackupRuleFactory {
    /**
     * A LinkedHashMap keeps insertion order, which is the order getRuleByFilename tests the
     * patterns in.
     */
    private static final LinkedHashMap<Short, Entry> TYPE_BY_ID = new LinkedHashMap<Short, Entry>();

    public static synchronized void initialize() {
        initialize(null);
    }

    /**
     *
     * @param noCompressionPatterns - list of file patterns to never compress (case insensitive)
     */
    public static synchronized void initialize(IPatternList noCompressionPatterns) {
        // Clearing is needed because registerRule keeps an existing entry for an id, so without it
        // a second initialize would ignore new patterns.
        TYPE_BY_ID.clear();

        // Rules are matched in registration order, so the first match wins
        IPatternList patterns = noCompressionPatterns == null ? new PatternList() : noCompressionPatterns;
        // Registered first, so the no-compression patterns are tested before the catch-all
        // default.
        registerRule(NoCompressionBackupRule.class, patterns);

        // Matches everything not matched by an earlier rule
        registerRule(DefaultBackupRule.class, new PatternList("(?s).*"));

        // Register 128 and symlink last
        registerRule(SymlinkBackupRule.class);
        registerRule(Default128BackupRule.class);
        registerRule(CompressFirst128BackupRule.class);
        registerRule(NoCompression128BackupRule.class);
        registerRule(Symlink128BackupRule.class);
    }

    /**
     * Registers with an empty PatternList, for rules reached by id.
     */
    private static void registerRule(Class<? extends IBackupRule> classType) {
        registerRule(classType, new PatternList());
    }

    /**
     * Pairs a rule class with its patterns; lookups build a new instance from classType each time
     * rather than sharing one.
     */
    private static class Entry {

        private final Class<? extends IBackupRule> classType;
        private final IPatternList patternList;

        public Entry(Class<? extends IBackupRule> type, IPatternList patternList) {
            this.classType = type;
            this.patternList = patternList;
        }
    }

    /**
     * A repeated id with the same class is a no-op that keeps the first patterns; a repeated id
     * with a different class throws, so an id never maps ambiguously.
     */
    private static void registerRule(Class<? extends IBackupRule> classType, IPatternList patternList) {
        Short ruleId = getRuleId(classType);

        if (ruleId < 0) {
            throw new RuntimeException("Invalid ruleId=" + ruleId);
        }

        Entry entry = TYPE_BY_ID.get(ruleId);
        if (entry == null) {
            entry = new Entry(classType, patternList);
            TYPE_BY_ID.put(ruleId, entry);
        } else {
            String name = classType.getName();
            if (!name.equals(entry.classType.getName())) {
                throw new RuntimeException("Duplicate ruleId for different class names!! - ruleId="
                        + ruleId + ", name=" + name + ", entry.classType=" + entry.classType);
            }
        }
    }

    /**
     * Builds a throwaway instance just to read its id, so every registered rule needs an
     * accessible no-argument constructor; any reflective failure is rethrown unchecked.
     */
    private static Short getRuleId(Class<? extends IBackupRule> classType) {
        try {
            IBackupRule rule = classType.newInstance();
            Short ruleId = new Short(rule.getRuleId());
            return ruleId;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @param fileTodo
     * @return the rule for the file in the request: files and resource files are matched by filename, symlinks get
     *         a SymlinkBackupRule, everything else a DefaultBackupRule
     *
     */
    public static synchronized IBackupRule getRuleByFileTodo(FileTodo fileTodo) {
        BackupFile backupFile = fileTodo.getBackupFile();
        String sourcePath = backupFile.getSourcePath();

        IBackupRule rule;
        // Only files and resource files go through the pattern table; symlinks and anything else
        // get a fixed rule built directly, not from the registry.
        if (backupFile.isFile() || backupFile.isResourceFile()) {
            rule = getRuleByFilename(sourcePath);

        } else if (backupFile.isSymlink()) {
            rule = new SymlinkBackupRule();

        } else {
            rule = new DefaultBackupRule();
        }

        return rule;
    }

    /**
     * The name is lowercased before matching, so "Photo.JPG" is tested as "photo.jpg" and patterns
     * must match lowercase text. With an empty registry, or no match, the loop falls through to
     * the exception below.
     */
    public static synchronized IBackupRule getRuleByFilename(String filename) {
        try {
            for (Object element : TYPE_BY_ID.values()) {
                Entry entry = (Entry) element;
                if (entry.patternList.match(filename.toLowerCase())) {
                    return entry.classType.newInstance();
                }
            }

        } catch (Exception e) {
            throw new RuntimeException("Exception getting backup rule - filename=" + filename, e);
        }

        throw new RuntimeException("No valid backup rules!! - filename=" + filename);
    }

    /**
     *
     * @param ruleId
     * @return An instance of an IBackupRule with the specified ruleId.
     */
    public static synchronized IBackupRule getRuleById(short ruleId) {
        try {
            Entry entry = TYPE_BY_ID.get(new Short(ruleId));
            if (entry != null) {
                return entry.classType.newInstance();
            }
            throw new RuntimeException("Backup Rule DOES NOT exist! - ruleId=" + ruleId);

        } catch (Exception e) {
            throw new RuntimeException("Exception getting backup rule - ruleId=" + ruleId, e);
        }
    }
}
