/*
 * Wraps one RSS item in a package-visible field, with no behaviour of its own.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.rss.RSSItem;

public class RSSSummaryItem {

    RSSItem item;

    public RSSSummaryItem(RSSItem item) {
        this.item = item;
    }
}
