/*
 * Orders folders by their path, ignoring letter case, for sorting.
 */
package com.solvino.mp3p;

import java.util.Comparator;

class FolderComparator implements Comparator<Folder>
{
    public int compare(Folder m1, Folder m2)
    {
        return m1.data.compareToIgnoreCase(m2.data);
    }
}
