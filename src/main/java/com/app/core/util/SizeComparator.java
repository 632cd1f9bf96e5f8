/*
 * Orders files by length in bytes, smallest first. Descending is the reverse, and a missing file
 * counts as zero bytes.
 */
package com.app.core.util;

import java.io.File;
import java.util.Comparator;

public class SizeComparator {
    public static Comparator<File> ascending = new Comparator<File>() {
        public int compare(File first, File second) {
            return Long.compare(first.length(), second.length());
        }
    };

    public static Comparator<File> descending = ascending.reversed();
}
