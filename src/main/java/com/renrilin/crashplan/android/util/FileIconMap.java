/*
 * Maps file MIME types and folder names to drawable resource ids for icons, and falls back to a
 * generic file or folder icon when nothing matches. Three static HashMaps, one per kind of lookup,
 * are filled once when the class is initialised, and every public method only reads them through
 * resourceForType. Matching is exact string equality, so case, whitespace and any MIME parameters
 * must match a key exactly.
 */
package com.renrilin.crashplan.android.util;

import com.renrilin.crashplan.android.R;

import java.util.HashMap;
import java.util.Map;

public class FileIconMap {

    /**
     * Filled during static initialisation, before any public method can run. Its keys are MIME
     * type strings such as "image/png".
     */
    private static Map<String,Integer> fileMap = buildMimeTypeResourceMapFiles();
    /**
     * Keys are bare folder names, not paths, and give the icon for the folder itself.
     */
    private static Map<String,Integer> folderMap = buildFolderResourceMapFiles();
    /**
     * Read only by iconForParentFolder, whose default is the same generic folder icon that
     * iconForFolder uses.
     */
    private static Map<String,Integer> parentFolderMap = buildParentFolderResourceMapFiles();
    
    /**
     * Falls back to mime_file when the type has no entry. For example, "image/png" gives
     * mime_pictures, while "IMAGE/PNG" or "image/png; x=1" gives mime_file.
     */
    public static int iconForMimeType(String mimeType) {
        return resourceForType(mimeType, fileMap, R.drawable.mime_file);
    }

    /**
     * Matching is case-sensitive: "Music" yields mime_music_folder, but "music" yields the default
     * mime_folder.
     */
    public static int iconForFolder(String folderName) {
        return resourceForType(folderName, folderMap, R.drawable.mime_folder);
    }

    /**
     * With "Users" this returns mime_home_folder. Any other name, including ones that folderMap
     * knows such as "Documents", returns mime_folder, because only parentFolderMap is consulted.
     */
    public static int iconForParentFolder(String folderName) {
        return resourceForType(folderName, parentFolderMap, R.drawable.mime_folder);
    }

    /**
     * Returns the mapped id when there is one and defaultIcon otherwise. A null type also falls
     * back, since HashMap.get accepts a null key and finds no entry for it.
     */
    private static int resourceForType(String type, Map<String, Integer> typeIconMap, int defaultIcon) {
        Integer resId = typeIconMap.get(type);
        // The null check must come before unboxing; returning resId directly would throw
        // NullPointerException for an unmapped type.
        if (resId != null)
            return resId;
        return defaultIcon;
    }

    /**
     * All three names map to the same home-folder icon, and more can be added as plain put calls.
     */
    private static Map<String, Integer> buildParentFolderResourceMapFiles() {
        Map<String,Integer> result = new HashMap<String,Integer>();

        // home directories
        result.put("home", R.drawable.mime_home_folder);
        // Keys are matched as whole names, so a path that merely ends in Users does not match; the
        // caller must pass the single folder name.
        result.put("Users", R.drawable.mime_home_folder);
        result.put("Documents and Settings", R.drawable.mime_home_folder);
        
        return result;
    }

    /**
     * Several spellings can share one icon. For example, "Video", "Videos" and "My Videos" all
     * give mime_movies_folder.
     */
    private static Map<String, Integer> buildFolderResourceMapFiles() {
        Map<String,Integer> result = new HashMap<String,Integer>();

        // folders
        result.put("Documents", R.drawable.mime_documents_folder);
        result.put("My Documents", R.drawable.mime_documents_folder);
        result.put("Mail", R.drawable.mime_mail_folder);
        result.put("Movies", R.drawable.mime_movies_folder);
        result.put("Video", R.drawable.mime_movies_folder);
        result.put("Videos", R.drawable.mime_movies_folder);
        result.put("My Videos", R.drawable.mime_movies_folder);
        result.put("Music", R.drawable.mime_music_folder);
        result.put("My Music", R.drawable.mime_music_folder);
        result.put("Pictures", R.drawable.mime_pictures_folder);
        result.put("My Pictures", R.drawable.mime_pictures_folder);
        // Library is the only name here that gives mime_settings_folder.
        result.put("Library", R.drawable.mime_settings_folder);
        
        return result;
    }

    /**
     * Each put replaces any earlier value for the same key. If one MIME type were listed under two
     * categories, the later category would win, while repeating a key with the same icon leaves
     * the map unchanged.
     */
    private static Map<String, Integer> buildMimeTypeResourceMapFiles() {
        Map<String,Integer> result = new HashMap<String,Integer>();

        // code
        result.put("text/x-java-source", R.drawable.mime_code);
        // Every source and shell type in this block resolves to mime_code. Keys are compared
        // literally, so each type must be spelled exactly as the caller supplies it, including its
        // x- prefix.
        result.put("text/x-python", R.drawable.mime_code);
        result.put("text/x-ruby", R.drawable.mime_code);
        result.put("text/x-boo", R.drawable.mime_code);
        result.put("text/x-c++hdr", R.drawable.mime_code);
        result.put("text/x-chdr", R.drawable.mime_code);
        result.put("text/x-c++hdr", R.drawable.mime_code);
        result.put("text/x-csh", R.drawable.mime_code);
        result.put("text/x-sh", R.drawable.mime_code);
        result.put("text/x-bash", R.drawable.mime_code);
        result.put("text/x-c++src", R.drawable.mime_code);
        result.put("text/x-csrc", R.drawable.mime_code);
        result.put("text/x-c++src", R.drawable.mime_code);
        result.put("text/x-dsrc", R.drawable.mime_code);
        result.put("text/x-haskell", R.drawable.mime_code);
        result.put("text/x-java", R.drawable.mime_code);
        result.put("text/x-literate-haskell", R.drawable.mime_code);
        result.put("text/x-pascal", R.drawable.mime_code);
        result.put("text/x-pcs-gcd", R.drawable.mime_code);
        result.put("text/x-tcl", R.drawable.mime_code);

        // font
        result.put("application/x-font", R.drawable.mime_font);

        // html
        result.put("text/xml", R.drawable.mime_html);
        // text/xml shares the html icon with text/html and application/xhtml+xml.
        result.put("text/html", R.drawable.mime_html);
        result.put("application/xhtml+xml", R.drawable.mime_html);

        // movie
        result.put("video/webm", R.drawable.mime_movie);
        // Every video type in this block resolves to mime_movie. An unlisted video subtype falls
        // to mime_file, because nothing matches on the video/ prefix alone.
        result.put("video/3gpp", R.drawable.mime_movie);
        result.put("video/dl", R.drawable.mime_movie);
        result.put("video/dv", R.drawable.mime_movie);
        result.put("video/fli", R.drawable.mime_movie);
        result.put("video/m4v", R.drawable.mime_movie);
        result.put("video/mp4", R.drawable.mime_movie);
        result.put("video/mpeg", R.drawable.mime_movie);
        result.put("video/quicktime", R.drawable.mime_movie);
        result.put("video/vnd.mpegurl", R.drawable.mime_movie);
        result.put("video/x-la-asf", R.drawable.mime_movie);
        result.put("video/x-mng", R.drawable.mime_movie);
        result.put("video/x-ms-asf", R.drawable.mime_movie);
        result.put("video/x-msvideo", R.drawable.mime_movie);
        result.put("video/x-ms-wm", R.drawable.mime_movie);
        result.put("video/x-ms-wmv", R.drawable.mime_movie);
        result.put("video/x-ms-wmx", R.drawable.mime_movie);
        result.put("video/x-ms-wvx", R.drawable.mime_movie);

        // music
        result.put("application/ogg", R.drawable.mime_music);
        // application/ogg, listed just above, sits among the audio types, so it gets mime_music
        // even though its prefix is application.
        result.put("audio/3gpp", R.drawable.mime_music);
        result.put("audio/amr", R.drawable.mime_music);
        result.put("audio/basic", R.drawable.mime_music);
        result.put("audio/midi", R.drawable.mime_music);
        result.put("audio/mobile-xmf", R.drawable.mime_music);
        result.put("audio/mpeg", R.drawable.mime_music);
        result.put("audio/mpegurl", R.drawable.mime_music);
        result.put("audio/prs.sid", R.drawable.mime_music);
        result.put("audio/x-aiff", R.drawable.mime_music);
        result.put("audio/x-gsm", R.drawable.mime_music);
        result.put("audio/x-mpegurl", R.drawable.mime_music);
        result.put("audio/x-ms-wma", R.drawable.mime_music);
        result.put("audio/x-ms-wax", R.drawable.mime_music);
        result.put("audio/x-pn-realaudio", R.drawable.mime_music);
        result.put("audio/x-realaudio", R.drawable.mime_music);
        result.put("audio/x-scpls", R.drawable.mime_music);
        result.put("audio/x-sd2", R.drawable.mime_music);
        result.put("audio/x-wav", R.drawable.mime_music);
        // application/x-flac likewise gets the music icon despite its application prefix.
        result.put("application/x-flac", R.drawable.mime_music);

        // pdf
        result.put("application/pdf", R.drawable.mime_pdf);

        // pictures
        result.put("image/bmp", R.drawable.mime_pictures);
        result.put("image/gif", R.drawable.mime_pictures);
        result.put("image/ico", R.drawable.mime_pictures); 
        result.put("image/ico", R.drawable.mime_pictures);
        result.put("image/ief", R.drawable.mime_pictures);
        result.put("image/jpeg", R.drawable.mime_pictures);
        result.put("image/pcx", R.drawable.mime_pictures);
        result.put("image/png", R.drawable.mime_pictures);
        result.put("image/svg+xml", R.drawable.mime_pictures);
        result.put("image/tiff", R.drawable.mime_pictures);
        result.put("image/vnd.djvu", R.drawable.mime_pictures);
        result.put("image/vnd.wap.wbmp", R.drawable.mime_pictures);
        result.put("image/x-cmu-raster", R.drawable.mime_pictures);
        result.put("image/x-coreldraw", R.drawable.mime_pictures);
        result.put("image/x-coreldrawpattern", R.drawable.mime_pictures);
        result.put("image/x-coreldrawtemplate", R.drawable.mime_pictures);
        result.put("image/x-corelphotopaint", R.drawable.mime_pictures);
        // Both image/x-icon and image/ico give mime_pictures, so either spelling is covered.
        result.put("image/x-icon", R.drawable.mime_pictures);
        result.put("image/x-jg", R.drawable.mime_pictures);
        result.put("image/x-jng", R.drawable.mime_pictures);
        result.put("image/x-ms-bmp", R.drawable.mime_pictures);
        result.put("image/x-photoshop", R.drawable.mime_pictures);
        result.put("image/x-portable-anymap", R.drawable.mime_pictures);
        result.put("image/x-portable-bitmap", R.drawable.mime_pictures);
        result.put("image/x-portable-graymap", R.drawable.mime_pictures);
        result.put("image/x-portable-pixmap", R.drawable.mime_pictures);
        result.put("image/x-rgb", R.drawable.mime_pictures);
        result.put("image/x-xbitmap", R.drawable.mime_pictures);
        result.put("image/x-xpixmap", R.drawable.mime_pictures);
        result.put("image/x-xwindowdump", R.drawable.mime_pictures);

        // Drawing and image formats filed under application/ are grouped with the pictures and
        // give mime_pictures.
        result.put("application/vnd.oasis.opendocument.graphics", R.drawable.mime_pictures);
        result.put("application/vnd.oasis.opendocument.graphics-template", R.drawable.mime_pictures);
        result.put("application/vnd.oasis.opendocument.image", R.drawable.mime_pictures);
        result.put("application/vnd.stardivision.draw", R.drawable.mime_pictures);
        result.put("application/vnd.sun.xml.draw", R.drawable.mime_pictures);
        result.put("application/vnd.sun.xml.draw.template", R.drawable.mime_pictures);
        result.put("application/vnd.visio", R.drawable.mime_pictures);
        result.put("application/x-xcf", R.drawable.mime_pictures);

        // powerpoints
        result.put("application/vnd.ms-powerpoint", R.drawable.mime_powerpoint);
        // application/vnd.ms-powerpoint and the OpenXML presentation, template and slideshow types
        // all give mime_powerpoint.
        result.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.mime_powerpoint);
        result.put("application/vnd.openxmlformats-officedocument.presentationml.template", R.drawable.mime_powerpoint);
        result.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", R.drawable.mime_powerpoint);
        result.put("application/vnd.stardivision.impress", R.drawable.mime_powerpoint);
        result.put("application/vnd.stardivision.impress", R.drawable.mime_powerpoint);
        result.put("application/vnd.sun.xml.impress", R.drawable.mime_powerpoint);
        result.put("application/vnd.sun.xml.impress.template", R.drawable.mime_powerpoint);

        // script
        result.put("text/x-php", R.drawable.mime_script);

        // spreadsheets
        result.put("application/x-gnumeric", R.drawable.mime_spreadsheet);
        // Spreadsheet types from several office suites all resolve to mime_spreadsheet, whether
        // their subtype is vendor-specific or x- prefixed.
        result.put("application/vnd.oasis.opendocument.spreadsheet", R.drawable.mime_spreadsheet);
        result.put("application/vnd.oasis.opendocument.spreadsheet-template", R.drawable.mime_spreadsheet);
        result.put("application/vnd.ms-excel", R.drawable.mime_spreadsheet);
        result.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.mime_spreadsheet);
        result.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", R.drawable.mime_spreadsheet);
        result.put("application/vnd.stardivision.calc", R.drawable.mime_spreadsheet);
        result.put("application/vnd.sun.xml.calc", R.drawable.mime_spreadsheet);
        result.put("application/vnd.sun.xml.calc.template", R.drawable.mime_spreadsheet);

        // text documents
        result.put("application/vnd.oasis.opendocument.text", R.drawable.mime_text_doc);
        result.put("application/vnd.oasis.opendocument.text-master", R.drawable.mime_text_doc);
        result.put("application/vnd.oasis.opendocument.text-template", R.drawable.mime_text_doc);
        result.put("application/vnd.oasis.opendocument.text-web", R.drawable.mime_text_doc);
        result.put("application/msword", R.drawable.mime_text_doc);
        result.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.mime_text_doc);
        result.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", R.drawable.mime_text_doc);
        result.put("text/richtext", R.drawable.mime_text_doc);
        result.put("text/rtf", R.drawable.mime_text_doc);
        // text/plain, like the rich text types, resolves to mime_text_doc rather than to the code
        // icon used for source types.
        result.put("text/plain", R.drawable.mime_text_doc);
        result.put("application/x-abiword", R.drawable.mime_text_doc);
        result.put("application/vnd.sun.xml.writer", R.drawable.mime_text_doc);
        result.put("application/vnd.sun.xml.writer.global", R.drawable.mime_text_doc);
        result.put("application/vnd.sun.xml.writer.template", R.drawable.mime_text_doc);
        result.put("application/vnd.stardivision.writer", R.drawable.mime_text_doc);
        result.put("application/vnd.stardivision.writer", R.drawable.mime_text_doc);
        result.put("application/vnd.stardivision.writer-global", R.drawable.mime_text_doc);

        // zipped files
        result.put("application/rar", R.drawable.mime_zipped);
        // Archive and package formats in this block, including Android packages and disk images,
        // all resolve to mime_zipped.
        result.put("application/zip", R.drawable.mime_zipped);
        result.put("application/vnd.android.package-archive", R.drawable.mime_zipped);
        result.put("application/x-webarchive", R.drawable.mime_zipped);
        result.put("application/x-gtar", R.drawable.mime_zipped);
        result.put("application/x-lha", R.drawable.mime_zipped);
        result.put("application/x-lzh", R.drawable.mime_zipped);
        result.put("application/x-lzx", R.drawable.mime_zipped);
        result.put("application/x-msi", R.drawable.mime_zipped);
        result.put("application/x-stuffit", R.drawable.mime_zipped);
        result.put("application/x-tar", R.drawable.mime_zipped);
        result.put("application/x-apple-diskimage", R.drawable.mime_zipped);
        result.put("application/x-bcpio", R.drawable.mime_zipped);
        result.put("application/x-cpio", R.drawable.mime_zipped);
        result.put("application/x-debian-package", R.drawable.mime_zipped);

        // The returned map is stored in fileMap, and the shown code only reads it afterwards.
        return result;
    }

}
