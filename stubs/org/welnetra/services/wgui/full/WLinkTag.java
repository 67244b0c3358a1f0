/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WLinkTag):
 * draws the WLink of the tag's id (a link).
 */
package org.welnetra.services.wgui.full;

public class WLinkTag extends WComponentTag {
}
