// Stand-in for the io.dcloud.plugin.reader library, which no registry serves: only the members
// that this project calls, written from those callers.
package io.dcloud.plugin.reader.utils;

public class StringUtil {

    public static String getNoNullStr(String str) {
        return str == null ? "" : str;
    }
}
