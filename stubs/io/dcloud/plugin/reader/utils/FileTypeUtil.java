// Stand-in for the io.dcloud.plugin.reader library, which no registry serves: only the members
// that this project calls, written from those callers.
package io.dcloud.plugin.reader.utils;

public class FileTypeUtil {

    /**
     * The text after the last '/' of a path or URL, without a query.
     */
    public static String getFileNameByUrl(String url) {
        String name = StringUtil.getNoNullStr(url);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
