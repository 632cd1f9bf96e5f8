/*
 * Static holder for a shared Logger and for a base path that initPaths fills from FileUtils.
 */
package com.app.base.common;

import com.app.core.util.FileUtils;

public class LogHolder {
    public boolean enabled = false;

    private static String basePath;

    public static Logger logger = null;

    public static void initPaths() {
        basePath = FileUtils.lookupMessage("");
    }

}
