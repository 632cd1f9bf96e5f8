/*
 * Holds one song's id, name, artist, album, genre and URL, and orders tracks by name ignoring
 * case.
 */
package com.player.model;

public class Track implements Comparable {

    public long songId;
    public boolean enabled = false;
    public String url;
    private String name, artist, album, genre;

    public Track(long aSongId, String aName, String aArtist, String aAlbum, String aGenre, String url) {
        this(aName, aArtist, aAlbum, aGenre, url);
        songId = aSongId;
    }

    public Track(String aName, String aArtist, String aAlbum, String aGenre, String url) {
        name = aName;
        artist = aArtist;
        album = aAlbum;
        genre = aGenre;
        this.url = url;
    }

    /**
     * Lowercases both names before comparing, so "abc" and "ABC" compare as equal; a null name on
     * this track throws IllegalArgumentException.
     */
    public int compareByName(Track aTrack) {
        if (name == null)
            throw new IllegalArgumentException();
        return name.toLowerCase().compareTo(aTrack.getName().toLowerCase());
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Casts the argument to Track, so comparing with any other type throws ClassCastException.
     */
    public int compareTo(Object o) {
        return compareByName((Track) o);
    }

    public String getGenre() {
        return genre;
    }

    public String getUrl() {
        return url;
    }
}
