/*
 * Provides a named tree node with a parent link and a lazily created list of children. The message
 * browser uses it as its overview root and casts its other nodes to it. Cell rendering and column
 * comparison are left to subclasses.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.sys.utils.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNodeImpl implements TreeNode
{
  protected TreeNode parent;
  protected List      children;
  protected final String name;

  public TreeNodeImpl(String name)
  {
    this.name = name;
  }

  public void addChild(TreeNodeImpl node)
  {
    // The list is created on the first add, so a node with no children holds null.
    if (children == null)
    {
      children = new ArrayList();
    }
    children.add(node);
    // Setting the parent here is what lets getParent walk up from a message to its addressee.
    node.parent = this;
  }

  public String getName()
  {
    return this.name;
  }

  public TreeNode getParent()
  {
    return parent;
  }

  public boolean hasSubItems()
  {
    return children != null && children.size() > 0;
  }

  public TreeNode[] getSubItems()
  {
    if (children == null || children.size() == 0)
    {
      // An empty node returns null rather than an empty array, so callers iterating the result
      // must handle null.
      return null;
    }
    return (TreeNode[]) children.toArray(new TreeNode[children.size()]);
  }

  public void removeChildren()
  {
    // Children keep their parent field after being dropped; only this node's list is cleared.
    children = null;
  }
  
  public String toString()
  {
    return new StringBuffer()
      .append("TreeNodeImpl [")
      .append(name != null ? new StringBuffer().append("name=").append(name).toString() : "")
      .append("]")
      .toString();
  }

  public KScrollableComponent getListCellComponent(int column)
  {
    // A plain node has no cells or column order, so these two methods throw unless overridden.
    throw new UnsupportedOperationException();
  }

  public int compareColumns(int column, TreeNodeImpl secondNode)
  {
    throw new UnsupportedOperationException();
  }

  public void sortChildren()
  {
    if (children != null)
    {
      // Uses natural ordering, so every child must be Comparable or a ClassCastException is
      // thrown.
      Collections.sort(children);
    }
  }

}
