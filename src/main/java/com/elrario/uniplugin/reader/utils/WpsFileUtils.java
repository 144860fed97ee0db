/*
 * Three fixed sets of extensions decide whether a file is a picture, audio or video; no extension
 * is in more than one set, and anything else fails every check.
 */
package com.elrario.uniplugin.reader.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Sorts a file by its extension (without the dot), ignoring case.
 */
public class WpsFileUtils {

    private static final Set<String> PIC = new HashSet<>(Arrays.asList(
            "png", "jpg", "jpeg", "bmp", "webp", "gif", "heic", "heif", "ico"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "wav", "aac", "amr", "ogg", "m4a", "flac", "wma", "mid", "midi", "opus"));
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "m4v", "mpg", "mpeg",
            "ts", "webm"));

    public static boolean isPicFile(String extension) {
        return PIC.contains(lower(extension));
    }

    public static boolean isAudioFile(String extension) {
        return AUDIO.contains(lower(extension));
    }

    public static boolean isVideoFile(String extension) {
        return VIDEO.contains(lower(extension));
    }

    private static String lower(String extension) {
        // Locale.ROOT keeps "GIF" matching "gif" under any default locale. Null maps to "", which
        // no set holds, so null gives false; a leading dot, as in ".png", never matches.
        return extension == null ? "" : extension.toLowerCase(Locale.ROOT);
    }
}
