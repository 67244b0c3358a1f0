/*
 * Gives the import and export lists one shared comparator that orders entries by their string
 * form, and builds sortable list columns that use it.
 */
package com.zennotec.cp.impl.gui.importexport;

import com.zennotec.cp.app.gui.basic.KListColumn;

import java.util.Comparator;

/**
 * List helpers shared by the import and export renderers.
 */
public class Util {

    private static final Comparator SORTER = new Sorter();

    private static class Sorter implements Comparator {

        @SuppressWarnings("unchecked")
        public int compare(Object o1, Object o2) {
            // A null compares as the text "null"; numbers sort as text, e.g. 10 before 9, since
            // "1" < "9".
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    }

    public static Comparator getSorter() {
        return SORTER;
    }

    public static KListColumn getListColumn(String text, boolean resizable, int minWidth) {
        KListColumn column = new KListColumn(text);
        column.setResizable(resizable);
        column.setMinWidth(minWidth);
        column.setSorter(SORTER);
        return column;
    }
}
