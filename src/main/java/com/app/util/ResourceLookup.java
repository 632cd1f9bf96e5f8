/*
 * Resolves resource names in the context's own package to string text, or to ids of type id,
 * layout, array or drawable, via Resources.getIdentifier. Lookups that throw are logged when a
 * logger exists and mapped to a fallback: text becomes the not-found prefix plus the name, and ids
 * become -1. A process-wide FileInfo can be held through setInstance and read with getInstance,
 * which returns null until setInstance runs.
 */
package com.app.util;

import android.content.Context;

import com.app.base.common.FileInfo;
import com.app.base.common.Logger;

public class ResourceLookup implements FileInfo {
    private static String stringType = "string";
    private static String idType = "id";
    private static String layoutType = "layout";
    private static String arrayType = "array";
    private static String drawableType = "drawable";
    private static String menuType = "menu";
    private static String notFoundPrefix = "Resource not found: ";
    private Logger logger;
    private Context context;
    /**
     * Static holder of any FileInfo implementation, independent of instances built with the
     * constructor.
     */
    private static FileInfo instance = null;

    public ResourceLookup(Logger logger, Context context) {
        this.logger = logger;
        this.context = context;
    }

    public static FileInfo getInstance() {
        return instance;
    }

    public static void setInstance(FileInfo instance) {
        ResourceLookup.instance = instance;
    }

    /**
     * getIdentifier returns 0 for an unknown name and getString(0) throws, so a missing name such
     * as welcome_text yields Resource not found: welcome_text.
     */
    @Override
    public String getLabel(String id) {
        String result;
        int elementId;
        try {
            elementId = context.getResources().getIdentifier(id, stringType, context.getPackageName());
            result = context.getString(elementId);
        } catch (Exception ex) {
            if (logger != null) { logger.error(ex.getMessage()); }
            result = notFoundPrefix + id;
        }
        return result;
    }

    /**
     * getIdentifier returns 0 rather than throwing for an unknown name, so callers of the id
     * methods see 0 for missing names; -1 only comes from an exception such as a null context.
     */
    @Override
    public int getId(String id) {
        int result;
        try {
            result = context.getResources().getIdentifier(id, idType, context.getPackageName());
        } catch (Exception ex) {
            if (logger != null) { logger.error(ex.getMessage()); }
            result = -1;
        }
        return result;
    }

    @Override
    public int getLayoutId(String id) {
        int result;
        try {
            result = context.getResources().getIdentifier(id, layoutType, context.getPackageName());
        } catch (Exception ex) {
            if (logger != null) { logger.error(ex.getMessage()); }
            result = -1;
        }
        return result;
    }

    @Override
    public int getArrayId(String id) {
        int result;
        try {
            result = context.getResources().getIdentifier(id, arrayType, context.getPackageName());
        } catch (Exception ex) {
            if (logger != null) { logger.error(ex.getMessage()); }
            result = -1;
        }
        return result;
    }

    @Override
    public int getDrawableId(String id) {
        int result;
        try {
            result = context.getResources().getIdentifier(id, drawableType, context.getPackageName());
        } catch (Exception ex) {
            if (logger != null) { logger.error(ex.getMessage()); }
            result = -1;
        }
        return result;
    }

}
