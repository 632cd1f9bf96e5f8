/*
 * Looks up a label, and integer ids for several resource kinds, by name.
 */
package com.app.base.common;

public interface FileInfo {
    String getLabel(String name);

    int getId(String name);

    int getLayoutId(String name);

    int getArrayId(String name);

    int getDrawableId(String name);
}
