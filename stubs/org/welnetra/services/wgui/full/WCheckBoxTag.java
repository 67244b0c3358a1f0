/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WCheckBoxTag):
 * draws the WCheckBox of the tag's id (a check box).
 */
package org.welnetra.services.wgui.full;

public class WCheckBoxTag extends WComponentTag {
}
