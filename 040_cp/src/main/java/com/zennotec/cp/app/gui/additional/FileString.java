/*
 * Pairs a display name with a folder flag and orders entries so that folders come first, each
 * group sorted by name ignoring case.
 */
package com.zennotec.cp.app.gui.additional;

public class FileString implements Comparable {
    
    private boolean isFolder;

    private String name;

    public FileString(boolean isFolder, String name) {
        this.isFolder = isFolder;
        this.name = name;
    }

    public int compareTo(Object obj) {
        if (obj instanceof FileString) {
            FileString file = (FileString) obj;
            // Example: folder "b" against file "a" gives -1; two files compare by name. A
            // non-FileString argument compares as equal (0).
            return isFolder ? file.isFolder ? name
                    .compareToIgnoreCase(file.name) : -1 : file.isFolder ? 1
                    : name.compareToIgnoreCase(file.name);
        }
        return 0;
    }
    
    public String toString() {
        return name;
    }
}
