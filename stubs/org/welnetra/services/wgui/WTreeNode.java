/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WTreeNode): a node of a
 * WTree: the component drawn for it and an optional subtree.
 */
package org.welnetra.services.wgui;

public class WTreeNode {

  private WComponent component;
  private WTree tree;

  public WTreeNode() {
  }

  public void setWComponent(WComponent component) {
    this.component = component;
  }

  public WComponent getWComponent() {
    return component;
  }

  public void setWTree(WTree tree) {
    this.tree = tree;
  }

  public WTree getWTree() {
    return tree;
  }
}
