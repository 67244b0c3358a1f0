/*
 * Node of a tree that holds a display name, a parent link and optional child nodes, plus an
 * associated program and group number that callers set after construction.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.wtimer.WProgram;
import com.zennotec.cp.sys.utils.TreeNode;

public class WTimerBreadCrumbItem implements TreeNode {

    private String name;
    private TreeNode[] subItems;
    private WTimerBreadCrumbItem parent;
    private WProgram program;
    private int group;

    public WTimerBreadCrumbItem(String name, WTimerBreadCrumbItem parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {

        return this.name;

    }

    public void setName(String name) {
        this.name = name;

    }

    public TreeNode getParent() {

        return this.parent;
    }

    /**
     * Both a null and an empty child array count as having no sub-items.
     */
    public boolean hasSubItems() {

        return subItems != null && subItems.length != 0;
    }

    public TreeNode[] getSubItems() {

        return subItems;
    }

    public void setSubItems(TreeNode[] subItems) {
        this.subItems = subItems;

    }

    public void setProgram(WProgram program) {
        this.program = program;
    }

    public WProgram getProgram() {
        return this.program;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * Drops the object references so the node no longer holds its parent, children or program;
     * group keeps its value.
     */
    protected void release() {
        name = null;
        subItems = null;
        parent = null;
        program = null;
    }

}
