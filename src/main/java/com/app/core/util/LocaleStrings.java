package com.app.core.util;

/**
 * The tables of the app's hidden strings, read by FileUtils.lookupMessage. Shipped empty.
 */
public class LocaleStrings {
    /**
     * Public and assignable, so entries can be set at run time.
     */
    public static String[] encodedEntries = {};

    public static String[] plainEntries = {};
}
