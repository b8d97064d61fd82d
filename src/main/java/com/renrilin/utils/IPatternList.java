/*
 * Declares a list of patterns held both as strings and as compiled regex Pattern objects, which
 * can be added, removed, replaced, cloned, summarized by an MD5Value checksum and matched against
 * a file or a path string.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public interface IPatternList {

    public abstract void addPattern(String pattern);
    public abstract void addPatterns(IPatternList pl);
    /**
     * The DeltaList<String> built here has the same type that merge accepts.
     */
    public abstract DeltaList<String> buildDeltaList(IPatternList pl);
    public abstract void clear();
    public abstract Object clone();
    public abstract boolean contains(String pattern);
    public abstract boolean equals(Object obj);
    public abstract MD5Value getChecksum();
    public abstract List<String> getPatternStrings();
    public abstract List<Pattern> getPatterns();
    public abstract boolean match(File file);
    public abstract boolean match(String path);
    public abstract void merge(DeltaList<String> deltaList);
    public abstract void removePattern(String pattern);
    public abstract void setPatterns(String patternString);
    public abstract int size();
    public abstract String toString();

}
