/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WTree): a list of
 * WTreeNodes, drawn as nested lists; the subtree of a node is drawn only while it is expanded
 * (shared or per session).
 */
package org.welnetra.services.wgui;

import java.util.ArrayList;
import java.util.List;

public class WTree extends AbstractWComponent {

  private final List<WTreeNode> nodes = new ArrayList<WTreeNode>();
  private int type;

  public WTree(int componentId) {
    this(componentId, null);
  }

  public WTree(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void setExpanded(boolean expanded) {
    set(EXPANDED, Boolean.valueOf(expanded), null);
  }

  public void setExpanded(boolean expanded, String sessionId) {
    set(EXPANDED, Boolean.valueOf(expanded), sessionId);
  }

  public boolean isExpanded() {
    return getBoolean(EXPANDED, null);
  }

  public boolean isExpanded(String sessionId) {
    return getBoolean(EXPANDED, sessionId);
  }

  public synchronized void addWTreeNode(WTreeNode node) {
    nodes.add(node);
  }

  public synchronized void removeWTreeNode(WTreeNode node) {
    nodes.remove(node);
  }

  public synchronized WTreeNode[] getWTreeNodes() {
    return nodes.toArray(new WTreeNode[nodes.size()]);
  }

  /** Releases the tree, its subtrees and the components of its nodes. */
  public void release() {
    WTreeNode[] all = getWTreeNodes();
    for (int i = 0; i < all.length; i++) {
      if (all[i].getWComponent() != null) {
        all[i].getWComponent().release();
      }
      if (all[i].getWTree() != null) {
        all[i].getWTree().release();
      }
    }
    super.release();
  }

  public void render(StringBuilder html, WRenderContext context) {
    String sessionId = context.getSessionId();
    html.append("<ul id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "class", cssFor(context));
    html.append('>');
    WTreeNode[] all = getWTreeNodes();
    for (int i = 0; i < all.length; i++) {
      html.append("<li>");
      WComponent c = all[i].getWComponent();
      if (c instanceof AbstractWComponent) {
        ((AbstractWComponent) c).render(html, context);
      }
      WTree sub = all[i].getWTree();
      if (sub != null && sub.isExpanded(sessionId)) {
        sub.render(html, context);
      }
      html.append("</li>");
    }
    html.append("</ul>");
  }
}
