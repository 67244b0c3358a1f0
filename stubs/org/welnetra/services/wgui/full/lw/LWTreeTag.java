/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw.LWTreeTag):
 * draws the tree of the tag's id.
 */
package org.welnetra.services.wgui.full.lw;

import org.welnetra.services.wgui.full.WComponentTag;

public class LWTreeTag extends WComponentTag {
}
