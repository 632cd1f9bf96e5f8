package com.app.base.common;

public class FileEntry implements Comparable {
    public int priority = 2;
    public String title;

    private String directory;

    private String extension;

    private String mimeType;

    public String path;
    public boolean selected = false;

    public FileEntry(FileEntry other) {
        this.title = other.title;
        this.directory = other.directory;
        this.extension = other.extension;
        this.mimeType = other.mimeType;
        this.priority = other.priority;
        this.path = other.path;
    }

    public FileEntry(String title,
                     String directory,
                     String extension,
                     String mimeType,
                     String path) {
        this.title = title;
        this.directory = directory;
        this.extension = extension;
        this.mimeType = mimeType;
        this.path = path;
    }

    public int compareByTitle(FileEntry comparator) {
        if (this.title == null) {
            throw new IllegalArgumentException();
        }

        return title.toLowerCase().compareTo(comparator.getTitle().toLowerCase());
    }

    public String getTitle() {
        return this.title;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getExtension() {
        return this.extension;
    }

    @Override
    public int compareTo(Object other) {
        return compareByTitle((FileEntry)other);
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getPath() {
        return this.path;
    }
}
