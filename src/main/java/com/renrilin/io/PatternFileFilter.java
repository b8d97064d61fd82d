/*
 * Accepts files whose name or absolute path, after FileUtility.fixSeparators, fully matches a
 * regular expression, optionally restricted to plain files or to directories. The setters return
 * this so they can be chained.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternFileFilter implements FileFilter {

    private boolean filesOnly = false;
    private boolean dirsOnly = false;
    private boolean nameOnly = false;
    private final Pattern pattern;

    //---------------------------------------------------------------

    public PatternFileFilter(String patternRegex) {
        pattern = Pattern.compile(patternRegex);
    }

    //---------------------------------------------------------------

    public PatternFileFilter nameOnly() {
        nameOnly = true;
        return this;
    }

    /**
     * filesOnly and dirsOnly exclude each other; whichever is called last wins.
     */
    public PatternFileFilter dirsOnly() {
        dirsOnly = true;
        filesOnly = false;
        return this;
    }

    public PatternFileFilter filesOnly() {
        filesOnly = true;
        dirsOnly = false;
        return this;
    }

    //---------------------------------------------------------------

    public boolean accept(File file) {
        boolean accepted = false;
        if ( (!filesOnly || file.isFile()) && (!dirsOnly || file.isDirectory()) ) {
            String path = nameOnly ? file.getName() : FileUtility.fixSeparators(file.getAbsolutePath());
            // matches requires the whole string to match, not just a part of it.
            accepted = pattern.matcher(path).matches();
        }
        return accepted;
    }

}
