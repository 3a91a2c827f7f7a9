/*
 * Picks an icon drawable for a file from its path's extension alone. The path is lower-cased, then
 * tested against groups of suffixes in a fixed order. The first group that matches sets the
 * resource id, and a path matching none gets the unknown-file icon.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

class FileIcons {
    /*
    returns drawable/icon for selected file type
    */
    static Drawable getFileIcon(Context context, String path) {
        // Lower-casing makes the match case-insensitive, so "Movie.MKV" falls into the video
        // group; the path must be non-null, since a null path throws here.
        path = path.toLowerCase();
        int resId;

        // Only the end of the string is tested, so a full path works and "backup.tar.gz" counts as
        // an archive through ".gz"; a name without a dot or with an unlisted suffix drops through
        // to the unknown icon.
        if (path.endsWith(".rar") ||
                path.endsWith(".zip") ||
                path.endsWith(".tar") ||
                path.endsWith(".gz") ||
                path.endsWith(".7z") ||
                path.endsWith(".arj") ||
                path.endsWith(".bz2") ||
                path.endsWith(".cab") ||
                path.endsWith(".dmg") ||
                path.endsWith(".lz") ||
                path.endsWith(".par") ||
                path.endsWith(".par2")
        ) {
            // ".par2" is listed on its own because endsWith(".par") does not match a name ending
            // in "par2".
            resId = R.drawable.file_archive;
        } else if (path.endsWith(".mp3") ||
                path.endsWith(".wav") ||
                path.endsWith(".flac") ||
                path.endsWith(".m4a") ||
                path.endsWith(".mp4a") ||
                path.endsWith(".aac") ||
                path.endsWith(".wma") ||
                path.endsWith(".midi") ||
                path.endsWith(".m4p") ||
                path.endsWith(".mpa") ||
                path.endsWith(".m2a")
        ) {
            // ".mp4a" is not caught by the later ".mp4" video test, since "x.mp4a" does not end
            // with ".mp4", so the order of these two groups does not decide it.
            resId = R.drawable.file_audio;
        } else if (path.endsWith(".cal") ||
                path.endsWith(".ical")
        ) {
            resId = R.drawable.file_calendar;
        } else if (path.endsWith(".ods") ||
                path.endsWith(".ots") ||
                path.endsWith(".sdc") ||
                path.endsWith(".vor")
        ) {
            resId = R.drawable.file_chart;
        } else if (path.endsWith(".db") ||
                path.endsWith(".accdb") ||
                path.endsWith(".dbf") ||
                path.endsWith(".sql") ||
                path.endsWith(".mdb") ||
                path.endsWith(".fdb") ||
                path.endsWith(".sqlite") ||
                path.endsWith(".db3") ||
                path.endsWith(".db4") ||
                path.endsWith(".dat") ||
                path.endsWith(".myd") ||
                path.endsWith(".sdb") ||
                path.endsWith(".sdf") ||
                path.endsWith(".gdb") ||
                path.endsWith(".accde")
        ) {
            // ".dat" and ".sdf" land in this group, so such files show the database icon whatever
            // their content.
            resId = R.drawable.file_database;
        } else if (path.endsWith(".xls") ||
                path.endsWith(".xlsx") ||
                path.endsWith(".xlt") ||
                path.endsWith(".xlsb") ||
                path.endsWith(".xlsm") ||
                path.endsWith(".xlm")
        ) {
            resId = R.drawable.file_excel;
        } else if (path.endsWith(".apk")) {
            resId = R.drawable.file_installer;
        } else if (path.endsWith(".jpg") ||
                path.endsWith(".png") ||
                path.endsWith(".gif") ||
                path.endsWith(".bmp") ||
                path.endsWith(".jpeg") ||
                path.endsWith(".tif") ||
                path.endsWith(".tiff")
        ) {
            resId = R.drawable.file_image;
        } else if (path.endsWith(".iso") ||
                path.endsWith(".bin") ||
                path.endsWith(".mdx") ||
                path.endsWith(".mdf") ||
                path.endsWith(".img") ||
                path.endsWith(".dvd") ||
                path.endsWith(".vcd") ||
                path.endsWith(".nrg")
        ) {
            // ".bin" and ".img" are treated as disc images here.
            resId = R.drawable.file_iso;
        } else if (path.endsWith(".eml") ||
                path.endsWith(".emlx") ||
                path.endsWith(".msg") ||
                path.endsWith(".mbox")
        ) {
            resId = R.drawable.file_mail;
        } else if (path.endsWith(".pdf")) {
            resId = R.drawable.file_pdf;
        } else if (path.endsWith(".bat") ||
                path.endsWith(".com") ||
                path.endsWith(".sh") ||
                path.endsWith(".csh") ||
                path.endsWith(".ps1") ||
                path.endsWith(".vbs")
        ) {
            // ".com" is tested as a plain suffix, so a name like "site.com" also gets the script
            // icon.
            resId = R.drawable.file_script;
        } else if (path.endsWith(".txt") ||
                path.endsWith(".csv") ||
                path.endsWith(".ascii") ||
                path.endsWith(".ini") ||
                path.endsWith(".log") ||
                path.endsWith(".py") ||
                path.endsWith(".c") ||
                path.endsWith(".cpp") ||
                path.endsWith(".c++") ||
                path.endsWith(".cxx") ||
                path.endsWith(".cp") ||
                path.endsWith(".rc") ||
                path.endsWith(".prop") ||
                path.endsWith(".java") ||
                path.endsWith(".conf")
        ) {
            // ".c" needs a literal dot right before the final c, so "report.doc" does not match
            // here and reaches the word group below.
            resId = R.drawable.file_text;
        } else if (path.endsWith(".aaf") ||
                path.endsWith(".3gp") ||
                path.endsWith(".mov") ||
                path.endsWith(".avi") ||
                path.endsWith(".flv") ||
                path.endsWith(".m4v") ||
                path.endsWith(".mpeg") ||
                path.endsWith(".wmf") ||
                path.endsWith(".asf") ||
                path.endsWith(".cam") ||
                path.endsWith(".m1v") ||
                path.endsWith(".m2v") ||
                path.endsWith(".mkv") ||
                path.endsWith(".mpg") ||
                path.endsWith(".mpe") ||
                path.endsWith(".ogg") ||
                path.endsWith(".mp4")
        ) {
            // ".ogg" and ".wmf" are grouped with video.
            resId = R.drawable.file_video;
        } else if (path.endsWith(".htm") ||
                path.endsWith(".html") ||
                path.endsWith(".css") ||
                path.endsWith(".xhtml") ||
                path.endsWith(".php") ||
                path.endsWith(".pl") ||
                path.endsWith(".asp") ||
                path.endsWith(".aspx") ||
                path.endsWith(".cgi") ||
                path.endsWith(".shtml") ||
                path.endsWith(".stm") ||
                path.endsWith(".xml")
        ) {
            // ".xml" is grouped with web files, so XML configs show the web icon rather than the
            // text icon.
            resId = R.drawable.file_web;
        } else if (path.endsWith(".doc") ||
                path.endsWith(".dot") ||
                path.endsWith(".docx") ||
                path.endsWith(".dotx") ||
                path.endsWith(".docm")) {
            resId = R.drawable.file_word;
        } else {
            // Fallback for every path no group matched, including names without an extension.
            resId = R.drawable.file_unknown;
        }

        // The chosen id is resolved through the caller's context, so that context's theme and
        // resource qualifiers apply.
        return ContextCompat.getDrawable(context, resId);
    }

}
