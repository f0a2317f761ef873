/*
 * Plain data holder for one audio track, filled directly through its public fields or the
 * seven-argument constructor.
 */
package com.solvino.mp3p;

public class Song {
    /**
     * Starts at -1, and neither constructor sets it.
     */
    public int rowid = -1;
    public int id;
    public String title;
    public String data;
    public String date_added;
    public String displayName;
    public int duration;
    public long durationL;
    public long albumId;
    public String artist;

    Song() {
    }

    Song(int _id, String _title, String _data, String _displayName, int _duration, long _albumId, String _artist) {
        this.id = _id;
        this.title = _title;
        this.data = _data;
        this.displayName = _displayName;
        this.duration = _duration;
        // durationL gets the same value as duration, widened to long.
        this.durationL = _duration;
        this.albumId = _albumId;
        this.artist = _artist;
    }
}
