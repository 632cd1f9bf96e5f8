package com.app.base.common;

public interface FileInfo {
    String getLabel(String filename);

    int indexOf(String filename);

    int lastIndexOf(String filename);

    int countOf(String filename);

    int sizeOf(String filename);
}
