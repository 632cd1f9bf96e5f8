/*
 * Orders files by extension, compared ignoring case, with descending as the reverse. A name
 * without the separator gets an empty extension and sorts first.
 */
package com.app.core.util;

import java.io.File;
import java.util.Comparator;

public class TypeComparator {
    public static Comparator<File> ascending = new Comparator<File>() {
        public int compare(File first, File second) {
            return extensionOf(first).compareToIgnoreCase(extensionOf(second));
        }
    };

    public static Comparator<File> descending = ascending.reversed();

    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf(FileUtils.extensionSeparator);
        // Only the text after the last separator counts.
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
