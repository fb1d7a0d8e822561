package com.talrolor.fontchanger;

import java.io.File;
import java.util.Comparator;

/**
 * Little {@link Comparator} to sort {@link File}s alphabetically, directories first
 */
public class FontsComparator implements Comparator<File> {

    /**
     * Two files compare case-insensitively after replaceFirst("\\.ttf", "") on each name.
     * Directories sort by name before files, and a null on either side counts as equal.
     */
    @Override
    public int compare(File object1, File object2) {
        if (object1 != null && object2 != null) {
            if (object1.isFile() && object2.isFile())
                return object1.getName().toLowerCase().replaceFirst("\\.ttf", "").compareToIgnoreCase(object2.getName().toLowerCase().replaceFirst("\\.ttf", ""));
            else if (object1.isDirectory() && object2.isDirectory())
                return object1.getName().compareToIgnoreCase(object2.getName());
            else if (object1.isDirectory() && object2.isFile())
                return -1;
            else
                return 1;
        } else
            return 0;
    }
}
