package com.renrilin.crashplan.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.SupportActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.VideoViewerActivity;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.AppData;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.crashplan.android.model.User;
import com.renrilin.crashplan.android.ui.RefreshView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;

public class Utils {
    static final String TAG = "Utils";

    static Context context;
    static BroadcastReceiver externalStorageReceiver;
    static boolean externalStorageAvailable = false;
    static boolean externalStorageWriteable = false;


    public static <T extends TextView> T setTypeface(Activity activity, int resId, Typeface typeFace) {
        TextView tv = findView(activity, resId);
        tv.setTypeface(typeFace);
        return (T) tv;
    }

    public static <T extends TextView> T setTypeface(View v, int resId, Typeface typeFace) {
        TextView tv = findView(v, resId);
        tv.setTypeface(typeFace);
        return (T) tv;
    }

    public static <T extends Fragment> T findFragment(FragmentActivity activity, int id) {
        FragmentManager fragMan = activity.getSupportFragmentManager();
        return (T) fragMan.findFragmentById(id);
    }

    public static <T extends Fragment> T findFragment(SupportActivity activity, int id) {
        FragmentManager fragMan = activity.getSupportFragmentManager();
        return (T) fragMan.findFragmentById(id);
    }

    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static <T extends View> T findView(View v, int id) {
        return (T) v.findViewById(id);
    }

    public static CrashPlanApplication getCpa(Fragment fragment) {
        // The fragment must be attached, since getActivity() is null otherwise.
        return getCpa(fragment.getActivity());
    }

    public static CrashPlanApplication getCpa(Context context) {
        // The application context must be a CrashPlanApplication, or the cast throws.
        return (CrashPlanApplication) context.getApplicationContext();
    }

    public static void toggleConnectivity() {
        if (AppData.connectivity) {
            AppData.connectivity = false;
        } else {
            AppData.connectivity = true;
        }
    }

    /**
     * Given a File name and flag indicating if it's a directory, returns the proper icon based on mimetype or folder
     * type.
     */
    public static int iconForNode(String fileName, boolean isDir) {
        // The fixed prefix guarantees getParentFile() is non-null. For a bare file name the parent
        // name is the prefix's last segment.
        File targetFile = new File("/mnt/sdcard/FAKIN_IT/" + fileName);
        int resource;
        if (!isDir) {
            String mime = getMimeType(targetFile);
            resource = FileIconMap.iconForMimeType(mime);
        } else {
            // Navigating a Folder, so lets get the icon based on its own as well as its parent's name.
            int folderRsc = FileIconMap.iconForFolder(targetFile.getName());
            // A result of mime_folder means the name itself had no specific icon, so the parent's
            // name is tried.
            if (folderRsc != R.drawable.mime_folder) {
                // Found a matching folder for this name!
                resource = folderRsc;
            } else {
                // Not a folder that is mapped so we will use the parent folder
                File parent = targetFile.getParentFile();
                resource = FileIconMap.iconForParentFolder(parent.getName());
            }
        }
        return resource;
    }


    public static void activateHomeActivity(Activity currentActivity) {
        // This is an exact class match, so a subclass of the home activity still starts a new one.
        if (currentActivity.getClass() != DevicesListAsFragments.class) {
            Intent i = new Intent(currentActivity, DevicesListAsFragments.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CPLog.d(TAG, "Attempting to start DevicesListActivity...");
            currentActivity.startActivity(i);
        }
    }

    /**
     * Share a File
     *
     * @param toShare The file to share - must exist.
     * @param ctx The android.content.Context for the Intent
     * @return Boolean flag indicating if share Intent was started.
     */
    public static boolean shareFile(File toShare, Context ctx) {
        // Prepare intent for share dialog:
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType(toShare));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toShare));
        boolean shared = true;
        try {
            ctx.startActivity(Intent.createChooser(shareIntent, "Share " + toShare.getName()));
        } catch (ActivityNotFoundException e) {
            CPLog.d(TAG, "Could not find Activity to share file: " + toShare + " - error: " + e);
            // False only when ActivityNotFoundException is thrown.
            shared = false;
        }
        return shared;
    }

    public static String getMimeType(File targetFile) {
        String extension = getFileExtensionFromUri(Uri.fromFile(targetFile));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // All three arguments are evaluated before all() runs, so extension.endsWith is called
        // even when the null check would fail; it only works because getFileExtensionFromUri never
        // returns null. ".webm" gets "video/webm" only when MimeTypeMap has no mapping; other
        // unknown extensions return null.
        if (all(mimeType == null, extension != null, extension.endsWith("webm"))) {
            mimeType = "video/webm";
        }
        return mimeType;
    }

    public static String getFileExtensionFromUri(Uri fileUri) {
        String uriString = fileUri.toString().toLowerCase();
        int dotIndex = uriString.lastIndexOf(".");
        return uriString.substring(dotIndex + 1, uriString.length());
    }

    public static void viewNode(BrowseNode node, Context ctx) {
        viewNode(node, ctx, false);
    }

    public static void viewNode(BrowseNode node, Context ctx, boolean showChooser) {
        final File toView = new File(node.getLocalSafePath());
        // Get the file extension
        String mime = getMimeType(toView);
        CPLog.d(TAG, "MIME type: " + mime);
        if (!truthy(mime)) {
            Toaster.s(ctx, ctx.getString(R.string.no_apps_found));
        } else {
            // The Activity cast happens only for video when no chooser is requested, so ctx must
            // be an Activity on that path. The VideoViewerActivity check stops the viewer from
            // relaunching itself when opening a video from inside it.
            if (!showChooser && mime.startsWith("video/") && isFullSizeTablet((Activity) ctx) && !(ctx instanceof VideoViewerActivity)) {
                Intent i = new Intent(ctx, VideoViewerActivity.class);
                i.putExtra("PATH", toView.getPath());
                i.putExtra("UNIQUE_NODE", node.toUniqueNode());
                ctx.startActivity(i);
            } else {
                // If it gets media scanned, and if the media scanner is connected, then tell it to scan this file so the media content may become available,
                if (mime.startsWith("image/") && getCpa(ctx).mediaScanner.isConnected()) {
                    // Only images are scanned, and only while the scanner is connected; otherwise
                    // the file is just opened.
                    getCpa(ctx).mediaScanner.scanFile(node.getLocalSafePath(), mime);
                }
                final Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.fromFile(toView), mime);
                try {
                    if (showChooser) {
                        // Display as chooser
                        ctx.startActivity(Intent.createChooser(viewIntent, ctx.getString(R.string.open_with)));
                    } else {
                        // Let android handle it
                        ctx.startActivity(viewIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    Toaster.s(ctx, ctx.getString(R.string.no_apps_found));
                }
            }
        }
    }

    private static boolean logOut(Activity currentActivity, String errCode) {
        CPLog.i("Log Out", "Logging user out");
        getCpa(currentActivity).setForceReauthorization(false);
        Intent i = new Intent(currentActivity, DevicesListAsFragments.class);
        // Clears the activities above the main activity and tells it to log the user out
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("LOG_OUT", true);
        // A null or empty errCode adds no DISPLAY_ERROR extra.
        if (truthy(errCode)) {
            i.putExtra("DISPLAY_ERROR", errCode);
        }
        currentActivity.startActivity(i);
        // Finishing the current activity keeps it from staying under the home activity after
        // logout.
        currentActivity.finish();
        return true;
    }

    public static void runFullLogOutProcess(Activity currentActivity, String errCode) {
        logOut(currentActivity, errCode);
    }

    /**
     * Utility method to get a Handle to the named SharedPreferences
     */
    public static SharedPreferences getPrefs(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public static ObscuredSharedPreferences getObscuredPrefs(Context context, String name, int mode) {
        return new ObscuredSharedPreferences(context, context.getSharedPreferences(name, mode));
    }

    /**
     * findStorageDirForLocation accepts only DOWNLOAD and REQUIRE_EXTERNAL.
     */
    public static enum StorageLocation {
        REQUIRE_INTERNAL,
        /** REQUIRE_EXTERNAL - Want to store on user's removable SD card */
        REQUIRE_EXTERNAL,
        PREFER_EXTERNAL,
        /** DOWNLOAD - Writes to /Download folder specifically, bypasses our StorageDir lookup */
        DOWNLOAD
    }

    /**
     * Static method that returns a unique file path for the target file in the given storage location.
     *
     * NOTE: This does not change the file extension of the file name passed in.
     *
     * @param fileNameWithoutPath The file name, e.g. "myfile.txt"
     * @param location An option from {@link StorageLocation}
     * @return The absolute path for a new file.
     * @throws CPException with one of:
     *             <ul>
     *             <li>{@link CPStorageNotAvailableError} - when location is REQUIRE_EXTERNAL and no SD card is
     *             available</li>
     *             <li>{@link CPStorageNotWritableError} - when location is REQUIRE_EXTERNAL and the SD card is not
     *             mounted writable</li>
     *             </ul>
     */
    public static String buildPathForNewFile(String fileNameWithoutPath, StorageLocation location) throws CPException {
        File baseDir = findStorageDirForLocation(location);
        String dirPath = baseDir.getAbsolutePath();
        // No file is created, so two calls made before either file is written can return the same
        // path.
        String unique = buildUniquePath(dirPath, fileNameWithoutPath);
        return unique;
    }

    /**
     * Utility method for converting between provided StorageLocation's and an actual java.io.File storage directory.
     *
     * @param location An option from the {@link StorageLocation} enum
     * @return A File object indicating a directory to do file I/O in.
     * @throws CPException when REQUIRE_EXTERNAL is requested and the external storage is not present or not writable.
     *             Throws IllegalArgumentException for any location other than DOWNLOAD or REQUIRE_EXTERNAL.
     */
    public static File findStorageDirForLocation(StorageLocation location) throws CPException {
        // Relies on the static context set by initStorageReceiver; calling this first throws
        // NullPointerException. The app-name directory is created for every location, including
        // DOWNLOAD. Newlines in the app name become spaces so the name is a single directory name.
        final String appName = context.getString(R.string.app_name).replace('\n', ' ');
        File storageDir = new File(Environment.getExternalStorageDirectory(), appName);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // DOWNLOAD skips the availability flags entirely. REQUIRE_INTERNAL and PREFER_EXTERNAL
        // fall through to the IllegalArgumentException.
        if (location == StorageLocation.DOWNLOAD) {
            File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
            if (!downloadDir.exists()) {
                downloadDir.mkdir();
            }
            storageDir = downloadDir;
        } else if (location == StorageLocation.REQUIRE_EXTERNAL) {
            // Make sure we can use external storage, else tell user we can't and so they may resolve
            if (!externalStorageWriteable) {
                // Writable implies available, so a false writable flag together with a true
                // available flag means mounted read-only. Both flags start false until
                // startWatchingExternalStorage has run.
                String errmsg;
                if (!externalStorageAvailable) {
                    errmsg = context.getString(R.string.unable_to_find_sd);
                    throw new CPException(new CPStorageNotAvailableError(errmsg));
                } else {
                    errmsg = context.getString(R.string.unable_to_write_sd);
                    throw new CPException(new CPStorageNotWritableError(errmsg));
                }
            }
        } else {
            throw new IllegalArgumentException("'location' arg not from StorageLocation enum?!?");
        }
        CPLog.d(TAG, "Found StorageDir " + storageDir + " for location " + location);
        return storageDir;
    }

    /**
     * These are thrown wrapped in a CPException, not on their own.
     */
    public static class CPStorageException extends java.lang.Exception {
        private static final long serialVersionUID = 5314655348476857240L;

        public CPStorageException(String message) {
            super(message);
        }
    }

    public static class CPStorageNotAvailableError extends CPStorageException {
        private static final long serialVersionUID = 3450990611084826823L;

        public CPStorageNotAvailableError(String message) {
            super(message);
        }
    }

    public static class CPStorageNotWritableError extends CPStorageException {
        private static final long serialVersionUID = 674817391663014255L;

        public CPStorageNotWritableError(String message) {
            super(message);
        }
    }

    /**
     * Returns the full path of where a new file with the given name can be created in parentDir. If a file with that
     * name already exists, a counter ' (1)', ' (2)', ... is inserted after the basename, e.g. "myfile.txt" becomes
     * "myfile (1).txt".
     *
     * @param parentDir The directory the new file will be created in
     * @param fileName The file name, e.g. "myfile.txt"
     * @return The absolute path for a new file.
     */
    public static String buildUniquePath(String parentDir, String fileName) {
        // First check to see if there's a file extension that we can split out:
        File eff = new File(parentDir + File.separator + fileName);
        String ext = getFileExtensionFromUri(Uri.fromFile(eff));

        // Grab the basename here, without extension:
        String basename = FilenameUtils.removeExtension(fileName);

        // Retrieve all files matching this file basename within this directory. We'll check against this list
        // to ensure we don't attempt to make an identical file.
        final List<File> allFiles = Arrays.asList(new File(parentDir).listFiles());
        // parentDir must be an existing, listable directory, because listFiles() returns null
        // otherwise and Arrays.asList throws. Only names starting with basename are kept, which
        // covers every candidate the template can produce.
        final Set<String> matchingFileNames = new HashSet<String>();
        for (File f : allFiles) {
            String fname = f.getName();
            if (fname.startsWith(basename)) {
                matchingFileNames.add(fname);
            }
        }

        // Counter used in the template
        int i = 1;

        // Now build the unique name:
        String nameTemplate = "%1$s (%2$s)";
        // indexOfExtension is 0 for a name like ".foo": removeExtension leaves an empty basename
        // and ext is "foo". The template then gives " .foo(1)", which the trim() below turns into
        // ".foo(1)". With no extension (-1) the default template yields "name (1)" and ext is
        // never used.
        if (FilenameUtils.indexOfExtension(fileName) == 0) {
            // Account for possibility that filename begins with a dot and we're left with no basename
            // e.g. .foo becomes .foo(1)
            nameTemplate = "%1$s .%3$s(%2$s)";
        } else if (FilenameUtils.indexOfExtension(fileName) > 0) {
            // Standard name, place it in an order such that we have a valid extension
            nameTemplate = "%1$s (%2$s).%3$s";
        }
        // The counter only grows, so with "myfile.txt" and "myfile (1).txt" present the result is
        // "myfile (2).txt". The extension is re-inserted from the lowercased ext, so a taken
        // "Photo.JPG" becomes "Photo (1).jpg". Matching is exact and case-sensitive.
        String name = fileName;
        while (matchingFileNames.contains(name)) {
            name = String.format(nameTemplate, basename, i, ext);
            i++;
        }
        // trim() strips the leading space the dot-file template leaves when basename is empty.
        return parentDir + File.separator + name.trim();
    }

    /**
     * Initialize the storageReceiver to receive and respond to events when storage becomes available / unavailable.
     * Only one receiver is ever registered.
     */
    public static void initStorageReceiver(Context ctx) {
        // Only the first Context passed in is kept, and later calls are ignored.
        if (externalStorageReceiver == null) {
            context = ctx;
            startWatchingExternalStorage(context);
        }
    }

    /**
     * Registers on the given Context to receive broadcasts of events that will modify the static availability and
     * writability of the external storage device (usually microsd card).
     */
    private static void startWatchingExternalStorage(Context context) {
        externalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Utils.updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // The media broadcasts carry a file: data URI. Without this scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        context.registerReceiver(externalStorageReceiver, filter);
        // Sets the flags right away instead of waiting for the first media broadcast.
        updateExternalStorageState();
    }

    /**
     * When external storage is mounted, flags {@link Utils#externalStorageAvailable} and
     * {@link Utils#externalStorageWriteable} are set to true, otherwise they are false.
     */
    static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageWriteable = true;
            externalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            externalStorageWriteable = false;
            externalStorageAvailable = false;
        }
        CPLog.i(TAG, "Storage State[available=" + externalStorageAvailable + ", writable=" + externalStorageWriteable
                + "]");
    }

    static void stopWatchingExternalStorage(Context context) {
        // The receiver field is not cleared, so a later initStorageReceiver will not register
        // again.
        context.unregisterReceiver(externalStorageReceiver);
    }

    public static void showFileDetailsDialog(Activity activity, String fileName, long fileSizeInBytes,
            long lastBackedUpInMillis) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        // Set the Dialog Title
        String toFormat = activity.getString(R.string.metadata_for_file);
        alertDialog.setTitle(String.format(toFormat, fileName));

        // Format the proper message
        toFormat = activity.getString(R.string.file_size);
        String sizeString = Formatter.getFileSizeString(Long.valueOf(fileSizeInBytes));
        String sizeText = String.format(toFormat, sizeString);

        toFormat = activity.getString(R.string.last_backed_up);
        // Formatted in the device's default locale and time zone.
        String lastBackup = DateFormat.getDateTimeInstance().format(new Date(lastBackedUpInMillis));
        String lastBackupText = String.format(toFormat, lastBackup);

        alertDialog.setMessage(sizeText + "\n" + lastBackupText);

        // Set the OK button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setIcon(R.drawable.icon);
        alertDialog.show();
    }

    public static boolean requiresDataKeyEntry(Context context, long deviceGuid) {
        boolean required = false;

        boolean requiresPrivatePasswordEntry = false;
        boolean requiresCustomKeyEntry = false;

        CrashPlanApplication cpa = Utils.getCpa(context);
        User user = cpa.getCurrentUser();

        // Key types other than these two never require entry. A custom key is looked up per device
        // guid, so one device can need entry while another does not.
        if (user.getSecurityKeyType() == SecurityKeyType.PrivatePassword && cpa.getKeystore().getPrivatePassword() == null) {
            requiresPrivatePasswordEntry = true;
        }
        if (user.getSecurityKeyType() == SecurityKeyType.CustomKey && cpa.getKeystore().getCustomKey(deviceGuid) == null) {
            requiresCustomKeyEntry = true;
        }

        CPLog.d(TAG, "requiresPrivatePasswordEntry: " + requiresPrivatePasswordEntry + " - requiresCustomKeyEntry: "
                + requiresCustomKeyEntry);

        if (requiresPrivatePasswordEntry || requiresCustomKeyEntry) {
            required = true;
        }

        return required;
    }

    /**
     * Displays the spinning indicator on activities which are a CPFragmentActivity.
     */
    public static void displayHeaderWorkingSpinner(Activity activity, boolean show) {
        try {
            // The title-bar progress indicator is always hidden; show only drives the RefreshView.
            // A NullPointerException from either step is swallowed.
            activity.setProgressBarIndeterminateVisibility(false);
            if (activity instanceof CPFragmentActivity) {
                RefreshView refresh = ((CPFragmentActivity) activity).getRefreshView();
                if (refresh != null) {
                    refresh.setLoading(show);
                }
            }
        } catch (NullPointerException e) {
            // Do nothing, optional
        }
    }

    /**
     * Extensions array for the isWhiteListed method.
     */
    private static final String[] EXTENSION_WHITE_LIST = {"html", "txt", "gif", "jpg", "png", "m4v", "mp4", "3gp",
    "3g2"};

    /**
     * Wrapper for the constant EXTENSION_WHITE_LIST used to test to see if the extension provided on a download
     * BrowseNode is considered to be supported.
     *
     * @param extension The extension of a file to find against the whitelist.
     * @return A boolean indicating if the provided extension was white listed, true of false.
     */
    public static boolean isWhiteListed(String extension) {
        boolean found = false;
        for (int i = 0; i < EXTENSION_WHITE_LIST.length; i++) {
            // A null extension never matches, because equalsIgnoreCase(null) is false.
            if (EXTENSION_WHITE_LIST[i].equalsIgnoreCase(extension)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean truthy(Object obj) {
        boolean truthy = true;
        // Any object of a type not listed below counts as true.
        if (obj == null) {
            truthy = false;
        } else if (obj instanceof Collection<?>) {
            truthy = !((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Object[]) {
            truthy = ((Object[]) obj).length > 0;
        } else if (obj instanceof Number) {
            // longValue() truncates, so 0.5 counts as false.
            truthy = ((Number) obj).longValue() != 0;
        } else if (obj instanceof String) {
            // Only the empty string is false; " " is true.
            truthy = !((String) obj).equals("");
        } else if (obj instanceof org.json.JSONArray) {
            truthy = ((JSONArray) obj).length() > 0;
        } else if (obj instanceof Boolean) {
            truthy = (Boolean) obj;
        }

        return truthy;
    }

    public static boolean all(Object... objects) {
        boolean result = false;
        // With no arguments, or a single null array, the result is false. Every element must be
        // truthy.
        if (truthy(objects)) {
            for (Object obj : objects) {
                if (!truthy(obj)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    public static boolean any(Object... objects) {
        boolean result = false;
        // With no arguments the result is false.
        if (truthy(objects)) {
            for (Object obj : objects) {
                if (truthy(obj)) {
                    return true;
                }
            }
        }
        return result;
    }

    public static List<Object> list(Object... objects) {
        return new ArrayList<Object>(Arrays.asList(objects));
    }

    public static <T> List<T> typedList(T... objects) {
        return new ArrayList<T>(Arrays.asList(objects));
    }

    /**
     * Format the number of bytes received to friendly output
     */
    public static String formatDownloadBytes(long bytes) {
        String formatted;
        // Decimal units with strict comparisons and integer division, e.g. 1000 gives "1000 B",
        // 1500 gives "1 KB" and 1999999 gives "1999 KB".
        if (bytes > 1000000000) {
            formatted = Long.toString(bytes / 1000000000) + " GB";
        } else if (bytes > 1000000) {
            formatted = Long.toString(bytes / 1000000) + " MB";
        } else if (bytes > 1000) {
            formatted = Long.toString(bytes / 1000) + " KB";
        } else {
            formatted = Long.toString(bytes) + " B";
        }
        return formatted;
    }

    public static void exportDownloadsData(Context ctx) {
        String dbName = "crashplan.db";

        File dbPath = ctx.getDatabasePath(dbName);
        File jsonMetadataPath = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + ".metadata");

        final String FAIL = "FAIL while trying to copy to downloads";
        // Each file is copied independently, so a failure on the first still lets the second be
        // tried. Copies get unique names, so earlier exports are kept.
        for (File path : new File[] {dbPath, jsonMetadataPath}) {
            try {
                String copyPath = buildPathForNewFile(path.getName(), StorageLocation.DOWNLOAD);
                channelCopy(path.getAbsolutePath(), copyPath);
                String success = path.getName() + " exported to downloads folder successfully.";
                CPLog.i(TAG, success);
                Toaster.s(ctx, success);
            } catch (CPException e){
                CPLog.e(TAG, FAIL, e);
                Toaster.s(ctx, FAIL);
            } catch (IOException e) {
                CPLog.e(TAG, FAIL, e);
                Toaster.s(ctx, FAIL);
            }
        }
    }

    public static void channelCopy(String originalFilePath, String newFilePath) throws IOException {
        FileChannel srcChannel = new FileInputStream(originalFilePath).getChannel();
        try {
            // FileOutputStream truncates newFilePath if it exists.
            FileChannel dstChannel = new FileOutputStream(newFilePath).getChannel();
            try {
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            } finally {
                dstChannel.close();
            }
        } finally {
            srcChannel.close();
        }
    }

    /**
     * Returns a bool indicating if this device is a tablet or not.
     *
     * @return true if device is a tablet; false if not
     */
    @SuppressWarnings("deprecation")
    public static boolean isFullSizeTablet(Activity activity) {
        // Only XLARGE layouts count, and only on SDK 11 or later; a LARGE screen returns false.
        return AppConfig.getInstance().getSDKVersion() >= 11
            && (activity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static String arrayAsString(String[] arr) {
        StringBuffer ret = new StringBuffer("");
        // A null array gives "", and {"a", "b"} gives "a,b".
        for(int i = 0; arr != null && i < arr.length; i++) {
            ret.append(arr[i]);
            if(i < arr.length -1 ) {
                ret.append(',');
            }
        }
        return ret.toString();
    }
}
