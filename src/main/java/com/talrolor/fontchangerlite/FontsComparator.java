/*
 * Sorts File entries so that directories come before files. Directories compare by name ignoring
 * case; files compare by name with the first ".ttf" removed after lowercasing.
 */
package com.talrolor.fontchangerlite;

import java.io.File;
import java.util.Comparator;

public class FontsComparator implements Comparator<File>
{
    public int compare(File object1, File object2)
    {
        // A null on either side counts as equal, so nulls are not pushed to either end.
        if (object1 == null || object2 == null)
            return 0;
        if (object1.isFile() && object2.isFile())
            return object1.getName().toLowerCase().replaceFirst("\\.ttf", "").compareToIgnoreCase(object2.getName().toLowerCase().replaceFirst("\\.ttf", ""));
        else if (object1.isDirectory() && object2.isDirectory())
            return object1.getName().compareToIgnoreCase(object2.getName());
        else if (object1.isDirectory() && object2.isFile())
            return -1;
        else
            return 1;
    }
}
