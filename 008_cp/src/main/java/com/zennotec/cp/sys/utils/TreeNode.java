/*
 * Read-only node of a named tree, with access to its parent and children.
 */
package com.zennotec.cp.sys.utils;

public interface TreeNode {

    String getName();

    TreeNode getParent();

    boolean hasSubItems();

    TreeNode[] getSubItems();
}
