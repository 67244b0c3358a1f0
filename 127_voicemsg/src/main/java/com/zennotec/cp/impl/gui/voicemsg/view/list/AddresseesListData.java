/*
 * Holds one addressee row: a fixed index, name and all-row flag, plus a mutable selected flag that
 * the renderer's checkbox writes and the assign-column sorter reads.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.list;

public class AddresseesListData {

    public final String name;

    public final boolean isAll;

    public final int index;
    private boolean isSelected;

    public AddresseesListData(int index, String name, boolean isSelected) {
        this(index, name, isSelected, false);
    }

    public AddresseesListData(int index, String name, boolean isSelected, boolean isAll) {
        this.index = index;
        this.name = name;
        this.isSelected = isSelected;
        this.isAll = isAll;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Answers from index being 0, not from the isAll field that the list classes read.
     */
    public boolean isAll() {
        return index == 0;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
