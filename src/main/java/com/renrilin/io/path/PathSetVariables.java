package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Class for processing PathSet variables such as ":user" into a set of paths.
 */
public class PathSetVariables {
    /**
     * This inline regex flag is put before a variable so replaceAll matches it in any letter case,
     * in line with the lowercase contains check.
     */
    private static final String CI = "(?i)";

    // Note: do not change this value. It is integral to a consistent path set checksum.
    public static final String INDICATOR = ":";

    // Logger.
    private static final Logger log = Logger.getLogger(PathSetVariables.class.getName());

    /** Is this Windows? */
    private static boolean win;

    /** Is this Windows Vista? */
    private static boolean winVista;

    /** Is this OSX? */
    private static boolean mac;

    static {
        // Evaluated once at class load from the local system, not from any PathSet's OS, so
        // replacements always describe the machine running this code.
        win = SystemProperties.isOs(Os.Windows);
        winVista = SystemProperties.isOsVersion(OsVersion.WindowsVista);
        mac = SystemProperties.isOs(Os.Macintosh);
    }

    /**
     * Is a path set a variable such as ":/hellothere".
     *
     * @param p The path to check for a variable.
     * @return True if it is a variable, false otherwise.
     */
    public static boolean isPathSetVariable(Path p) {
        // Any compare path that starts with the indicator counts, whether or not it is a defined
        // variable, so such entries are skipped by OS pruning and undetermined resolution.
        boolean variable = p.getComparePath().startsWith(INDICATOR);
        return variable;
    }

    /**
     * Takes the paths specified in the PathSet <code>pathSet</code> and replaces any PathSet variables present by any
     * matched paths. The matched entries are added as child path entries so any file matched that is hidden via PathSet
     * variables deselction is hidden here as well.
     *
     * @param pathSet The PathSet in which PathSet variables shall be replaced.
     */
    public static void replaceVariables(PathSet pathSet) {
        String userHome = SystemProperties.getUserHome();
        replaceVariables(pathSet, userHome);
    }

    /**
     * Takes the paths specified in the PathSet <code>pathSet</code> and replaces any PathSet variables present by any
     * matched paths. The matched entries are added as child path entries so any file matched that is hidden via PathSet
     * variables deselction is hidden here as well.
     *
     * @param pathSet The PathSet in which PathSet variables shall be replaced.
     * @param userHome The user home used for user-based variables; its separators are fixed if it has a value.
     */
    public static void replaceVariables(PathSet pathSet, String userHome) {
        // Separators are fixed only for a home with a value. A null home leaves ':user'
        // unresolved, and homes without a value make the directory getters return null.
        if (LangUtils.hasValue(userHome)) {
            userHome = FileUtility.fixSeparators(userHome);
        }

        List<String> userHomes = SystemProperties.getUserHomes();
        // The results are collected with the PathSet comparator, so duplicate results from several
        // variables collapse to one entry, the first one added.
        Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());
        // A copy is iterated, so removing entries from the set inside the loop is allowed.
        Collection<Path> paths = pathSet.getAllPaths();
        for (Path path : paths) {
            String comparePath = path.getComparePath();
            if (comparePath.startsWith(INDICATOR)) {
                // The variable entry is removed whether or not it resolves, so a variable with no
                // existing match simply disappears.
                pathSet.removeEntry(path);

                List<String> newPaths = replace(comparePath, userHome, userHomes);
                if (newPaths != null && newPaths.size() > 0) {
                    for (String newPath : newPaths) {
                        // Directory status follows the trailing '/'. The selected and undetermined
                        // flags are copied from the variable entry, so an excluded variable
                        // excludes its matches.
                        Path replacedPath = new Path(newPath, newPath.endsWith("/"));
                        replacedPath.setSelected(path.isSelected());
                        replacedPath.setUndetermined(path.isUndetermined());
                        replacedPaths.add(replacedPath);
                    }
                }
            }
        }

        // Process all paths in reverse order so parents come first. Ensures all complete parent
        // paths already exist so children are checked properly for redundancies.
        List<Path> reversed = new ArrayList<Path>(replacedPaths);
        Collections.reverse(reversed);
        for (Path replacedPath : reversed) {
            pathSet.addPath(replacedPath);
        }

        // isEmpty looks at selected top-level paths, so a set left with only exclusions is also
        // marked cleared.
        if (pathSet.isEmpty()) {
            pathSet.setCleared(true);
        }
    }

    /**
     * Replaces variables if present in <code>path</code> that may specify either a single result that is retured as a
     * list of size 1, or more than one result like the ":allusers" variable. Replacement of variables that contain
     * username strings such as ":user" (user.home) will use the <code>userHome</code> string passed in. ":allusers"
     * will use all <code>userHomes</code> list entries, while ":alldesktops" will fetch ALL-USER desktop directories.
     *
     * @param path The value to match PathSet variables in and replace.
     * @param userHome The user home used for user-based variables.
     * @param userHomes An explicit list of all user home directories.
     * @return A list of the new paths that were result of the replacement, or null if no variable was replaced.
     */
    private static List<String> replace(String path, String userHome, List<String> userHomes) {
        // Level 1
        List<String> newPaths = replace(path, Variables.MAIN, getMainDir());
        // The first variable that yields a non-null list wins, and the rest are skipped. A level
        // gives null when its variable is absent, has no replacement, or its result does not
        // exist, and in all three cases lookup moves on.
        if (newPaths != null) {
            List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
            for (String s : newPaths) {
                // The main dir ends in '/', so ':main/etc/' first becomes '//etc/', and collapsing
                // gives '/etc/'. Only main results are collapsed.
                String newPath = s.replaceAll("//", "/");
                newPathsFixed.add(newPath);
            }
            newPaths = newPathsFixed;
        } else {
            // getApplicationsDir gives null off Windows and Mac, so this level gives null there
            // and lookup continues.
            newPaths = replace(path, Variables.APPLICATIONS, getApplicationsDir());
            if (newPaths == null) {

                // Level 2
                newPaths = replace(path, Variables.USER, userHome);
                if (newPaths == null) {

                    // Level 3
                    newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome));
                    if (newPaths == null) {
                        newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome));
                        if (newPaths == null) {
                            newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome));
                            if (newPaths == null) {
                                newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome));
                                if (newPaths == null) {
                                    newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome));
                                    if (newPaths == null) {
                                        // replaceWithAll returns an empty list, not null, when the
                                        // variable is found but no home yields an existing path.
                                        // That ends the chain with no results.
                                        newPaths = replaceWithAll(path, Variables.ALL_USERS, userHomes);
                                        if (newPaths == null) {
                                            newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes));
                                            if (newPaths == null) {
                                                newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS,
                                                    getDocumentsDirs(userHomes));
                                                if (newPaths == null) {
                                                    newPaths = replaceWithAll(path, Variables.ALL_MUSIC,
                                                        getMusicDirs(userHomes));
                                                    if (newPaths == null) {
                                                        newPaths = replaceWithAll(path, Variables.ALL_PICTURES,
                                                            getPicturesDirs(userHomes));
                                                        if (newPaths == null) {
                                                            newPaths = replaceWithAll(path, Variables.ALL_MOVIES,
                                                                getMoviesDirs(userHomes));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return newPaths;
    }

    /**
     * Replaces variables found in <code>path</code> if any contain it and the value of <code>replace</code> is not
     * null.
     *
     * @param path path to search for and replace variables.
     * @param variable variable to search for.
     * @param replacement if variable found, the replacement value.
     * @return a list holding the new path entry for <code>path</code>, or null if no variable found,
     *         <code>replacement</code> is null or the resulting path does not exist.
     */
    private static List<String> replace(String path, String variable, String replacement) {
        List list = null;
        // The variable constants are lowercase, so lowercasing the path makes detection
        // case-insensitive and ':User/' matches too. The leading indicator keeps ':allusers' from
        // matching ':user'.
        if (path.toLowerCase().contains(variable)) {
            if (replacement != null) {
                // Every occurrence is replaced, in any letter case, because of the CI flag.
                String result = path.replaceAll(CI + variable, replacement);
                // A result is kept only if it exists on the local file system at this moment.
                if (exists(result)) {
                    log.trace("Found PathSet variable for path=" + path + ", result=" + result);
                    list = Arrays.asList(new String[] {result});
                } else {
                    log.trace("Found PathSet variable but path does not exists for " + result);
                }
            } else {
                log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
            }
        }
        return list;
    }

    /**
     * Replaces variables found in <code>path</code> if any contain it and the value of <code>replacements</code> is not
     * null.
     *
     * @param path path to search for and replace variables.
     * @param variable variable to search for.
     * @param replacements if variable found, the list of replacement values.
     * @return The list of new path entries for <code>path</code> or null if no variable found or
     *         <code>replacements</code> is null or empty.
     */
    private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
        if (path.toLowerCase().contains(variable)) {
            // A null or empty list is treated as no replacement, and the log line is the only
            // trace of it.
            if (replacements != null && replacements.size() > 0) {
                List<String> list = new ArrayList<String>();
                for (String replacement : replacements) {
                    // Each home gives one candidate, and only those that exist on disk are kept,
                    // so the list can be shorter than the homes list or empty.
                    String result = path.replaceAll(CI + variable, replacement);
                    if (exists(result)) {
                        log.trace("Found PathSet variable for path=" + path + ", result=" + result);
                        list.add(result);
                    } else {
                        log.trace("Found PathSet variable but path does not exists for " + result);
                    }
                }
                return list;
            } else {
                log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
            }
        }
        return null;
    }

    private static boolean exists(String s) {
        // A string that LangUtils.hasValue rejects counts as not existing, without being handed to
        // File.
        return LangUtils.hasValue(s) ? new File(s).exists() : false;
    }

    /**
     * Returns the main directory string.
     *
     * @return "/" or the Windows OS root followed by "/" depending on the local operating system.
     */
    public static String getMainDir() {
        // The result always ends with '/', which is why main results need '//' collapsed.
        return win ? (SystemProperties.getWinOSRoot() + "/") : "/";
    }

    /**
     * Returns the main applications files directory in the local machine.
     *
     * @return "C:/Program Files" for windows, "/Applications" for OSX and null for other OSes.
     */
    public static String getApplicationsDir() {
        // Null on systems that are neither Windows nor Mac, which leaves ':applications'
        // unresolved there.
        return win ? (SystemProperties.getWinOSRoot() + "/Program Files") : (mac ? "/Applications" : null);
    }

    /**
     * Returns the desktop directory for the OS with the provided userHome.
     *
     * @param userHome The user home to get the desktop directory for.
     * @return The desktop directory or null if userHome isn't set.
     */
    public static String getDesktopDir(String userHome) {
        // All three systems use the same '/Desktop' suffix. A home without a value gives null,
        // which the caller treats as no replacement.
        return !isValidHome(userHome) ? null
            : (win ? userHome + "/Desktop" : (mac ? (userHome + "/Desktop") : userHome + "/Desktop"));
    }

    /**
     * Returns the documents directory for the OS with the provided userHome.
     *
     * @param userHome The user home to get the documents directory for.
     * @return The document directory or null if userHome isn't set.
     */
    public static String getDocumentsDir(String userHome) {
        // When winVista is false, Windows uses the 'My Documents' layout; the music, pictures and
        // movies getters follow the same rule.
        return !isValidHome(userHome) ? null
            : (win ? (userHome + (winVista ? "/Documents" : "/My Documents"))
                : (mac ? (userHome + "/Documents") : userHome + "/Documents"));
    }

    /**
     * Returns the music directory for the OS with the provided userHome.
     *
     * @param userHome The user home to get the music directory for.
     * @return The music directory or null if userHome isn't set.
     */
    public static String getMusicDir(String userHome) {
        return !isValidHome(userHome) ? null
            : (win ? (userHome + (winVista ? "/Music" : "/My Documents/My Music"))
                : (mac ? (userHome + "/Music") : userHome + "/Music"));
    }

    /**
     * Returns the pictures directory for the OS with the provided userHome.
     *
     * @param userHome The user home to get the pictures directory for.
     * @return The pictures directory or null if userHome isn't set.
     */
    public static String getPicturesDir(String userHome) {
        return !isValidHome(userHome) ? null
            : (win ? (userHome + (winVista ? "/Pictures" : "/My Documents/My Pictures"))
                : (mac ? (userHome + "/Pictures") : userHome + "/Pictures"));
    }

    /**
     * Returns the movies directory for the OS with the provided userHome.
     *
     * @param userHome The user home to get the movies directory for.
     * @return The movies directory or null if userHome isn't set.
     */
    public static String getMoviesDir(String userHome) {
        // Unlike the other folders, the movies folder name differs between Mac ('/Movies') and
        // other non-Windows systems ('/Videos').
        return !isValidHome(userHome) ? null
            : (win ? (userHome + (winVista ? "/Videos" : "/My Documents/My Videos"))
                : (mac ? (userHome + "/Movies") : userHome + "/Videos"));
    }

    /**
     * Returns the desktop directory for the OS for all of the provided user homes.
     *
     * @param userHomes The set of user homes to return results for.
     * @return The set of desktop directories, one entry for each valid user home provided, or null if no user homes
     *         are given.
     */
    public static List<String> getDesktopDirs(List<String> userHomes) {
        List<String> results;
        // A null list gives null, which replaceWithAll treats as no replacement. Homes without a
        // value are skipped, so the result may be empty; the other getters of this form follow the
        // same rules.
        if (userHomes == null) {
            results = null;
        } else {
            results = new ArrayList<String>(userHomes.size());
            for (String userHome : userHomes) {
                String result = getDesktopDir(userHome);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * Returns the documents directory for the OS for all of the provided user homes.
     *
     * @param userHomes The set of user homes to return results for.
     * @return The set of documents directories, one entry for each valid user home provided, or null if no user homes
     *         are given.
     */
    public static List<String> getDocumentsDirs(List<String> userHomes) {
        List<String> results;
        if (userHomes == null) {
            results = null;
        } else {
            results = new ArrayList<String>(userHomes.size());
            for (String userHome : userHomes) {
                String result = getDocumentsDir(userHome);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * Returns the music directory for the OS for all of the provided user homes.
     *
     * @param userHomes The set of user homes to return results for.
     * @return The set of music directories, one entry for each valid user home provided, or null if no user homes are
     *         given.
     */
    public static List<String> getMusicDirs(List<String> userHomes) {
        List<String> results;
        if (userHomes == null) {
            results = null;
        } else {
            results = new ArrayList<String>(userHomes.size());
            for (String userHome : userHomes) {
                String result = getMusicDir(userHome);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * Returns the pictures directory for the OS for all of the provided user homes.
     *
     * @param userHomes The set of user homes to return results for.
     * @return The set of pictures directories, one entry for each valid user home provided, or null if no user homes
     *         are given.
     */
    public static List<String> getPicturesDirs(List<String> userHomes) {
        List<String> results;
        if (userHomes == null) {
            results = null;
        } else {
            results = new ArrayList<String>(userHomes.size());
            for (String userHome : userHomes) {
                String result = getPicturesDir(userHome);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * Returns the movies directory for the OS for all of the provided user homes.
     *
     * @param userHomes The set of user homes to return results for.
     * @return The set of movies directories, one entry for each valid user home provided, or null if no user homes are
     *         given.
     */
    public static List<String> getMoviesDirs(List<String> userHomes) {
        List<String> results;
        if (userHomes == null) {
            results = null;
        } else {
            results = new ArrayList<String>(userHomes.size());
            for (String userHome : userHomes) {
                String result = getMoviesDir(userHome);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    private static boolean isValidHome(String userHome) {
        // Homes that LangUtils.hasValue rejects yield no per-user directory.
        return LangUtils.hasValue(userHome);
    }

    /** Simple interface for holding variables. */
    public interface Variables {
        /** Main variable. */
        public static final String MAIN = INDICATOR + "main";

        /** Users variable. */
        public static final String USER = INDICATOR + "user";

        /** Desktop directory for data. */
        public static final String DESKTOP = INDICATOR + "desktop";

        /** Documents directory for data. */
        public static final String DOCUMENTS = INDICATOR + "documents";

        /** Music directory for data. */
        public static final String MUSIC = INDICATOR + "music";

        /** Pictures directory for data. */
        public static final String PICTURES = INDICATOR + "pictures";

        /** Movies directory for data. */
        public static final String MOVIES = INDICATOR + "movies";

        /** Operating system variable. */
        public static final String OS = INDICATOR + "os";

        /** Applications container. */
        public static final String APPLICATIONS = INDICATOR + "applications";

        /** Users variable for all paths of matching file name(s) within all users dirs. */
        public static final String ALL_USERS = INDICATOR + "allusers";

        /** Desktop directory for all paths matching file name(s) within all users dirs. */
        public static final String ALL_DESKTOPS = INDICATOR + "alldesktops";

        /** Documents directory for all paths matching file name(s) within all users dirs. */
        public static final String ALL_DOCUMENTS = INDICATOR + "alldocuments";

        /** Music directory for all paths matching file name(s) within all users dirs. */
        public static final String ALL_MUSIC = INDICATOR + "allmusic";

        /** Pictures directory for all paths matching file name(s) within all users dirs. */
        public static final String ALL_PICTURES = INDICATOR + "allpictures";

        /** Movies directory for all paths matching file name(s) within all users dirs. */
        public static final String ALL_MOVIES = INDICATOR + "allmovies";
    }

}
