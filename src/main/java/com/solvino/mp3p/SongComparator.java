/*
 * Orders songs by file path, ignoring case, for restoring queue order.
 */
package com.solvino.mp3p;

import java.util.Comparator;

class SongComparator implements Comparator<Song>
{
    public int compare(Song m1, Song m2)
    {
        return m1.data.compareToIgnoreCase(m2.data);
    }
}
