/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WRadioTag): draws
 * the WRadio of the tag's id, in the group the tag names.
 */
package org.welnetra.services.wgui.full;

public class WRadioTag extends WCheckBoxTag {
}
