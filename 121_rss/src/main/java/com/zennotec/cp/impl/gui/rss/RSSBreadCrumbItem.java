/*
 * Models one breadcrumb step as a tree node holding a display name, its parent item, an array of
 * child nodes and the feed it stands for; the setters replace these references directly and
 * release clears them all.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.sys.utils.TreeNode;

public class RSSBreadCrumbItem implements TreeNode {

    public RSSBreadCrumbItem(String name, RSSBreadCrumbItem parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public boolean hasSubItems() {
        // A null array and an empty array both count as having no sub-items, though getSubItems
        // returns the null as it is.
        return subItems != null && subItems.length != 0;
    }

    @Override
    public TreeNode[] getSubItems() {
        return subItems;
    }

    public void setSubItems(TreeNode[] subItems) {
        this.subItems = subItems;
    }

    public RSSFeed getFeed() {
        return feed;
    }

    public void setFeed(RSSFeed feed) {
        this.feed = feed;
    }

    protected void release() {
        name = null;
        subItems = null;
        parent = null;
        feed = null;
    }

    // RSS Feed title
    private String name;

    // breadcrumbs subitems
    private TreeNode[] subItems;

    // reference to parent RSSBreadCrumbItem
    private RSSBreadCrumbItem parent;

    // Feed that corresponds to the breadcrumb item
    private RSSFeed feed;
}
