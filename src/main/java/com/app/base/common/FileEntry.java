/*
 * Holds one file's display data (title, subtitle, detail, path and icon) with a priority and a
 * selection flag. Entries order by title, ignoring case, so lists of them can be sorted.
 */
package com.app.base.common;

public class FileEntry implements Comparable {
    public int priority = 2;
    public String title;

    private String subtitle;

    private String detail;

    private String filePath;

    public String icon;
    public boolean selected = false;

    /**
     * Copies every field except selected, so the copy starts unselected.
     */
    public FileEntry(FileEntry other) {
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.detail = other.detail;
        this.filePath = other.filePath;
        this.priority = other.priority;
        this.icon = other.icon;
    }

    public FileEntry(String title,
                     String subtitle,
                     String detail,
                     String filePath,
                     String icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.filePath = filePath;
        this.icon = icon;
    }

    /**
     * Compares lower-cased titles, so "Beta" sorts after "alpha". A null title here throws
     * IllegalArgumentException; a null title on the other entry throws NullPointerException from
     * toLowerCase.
     */
    public int compareByTitle(FileEntry comparator) {
        if (this.title == null) {
            throw new IllegalArgumentException();
        }

        return title.toLowerCase().compareTo(comparator.getTitle().toLowerCase());
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getDetail() {
        return this.detail;
    }

    /**
     * Raw Comparable, so any argument that is not a FileEntry fails the cast with
     * ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        return compareByTitle((FileEntry)other);
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getIcon() {
        return this.icon;
    }
}
