/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WComboBoxTag):
 * draws the WComboBox of the tag's id (a select list).
 */
package org.welnetra.services.wgui.full;

public class WComboBoxTag extends WInputTag {
}
