/*
 * Orders files by name alone, ignoring case, so "b.mp3" precedes "C.mp3". Descending reverses
 * ascending.
 */
package com.app.core.util;

import java.io.File;
import java.util.Comparator;

public class NameComparator {
    public static Comparator<File> ascending = new Comparator<File>() {
        public int compare(File first, File second) {
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    public static Comparator<File> descending = ascending.reversed();
}
