/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WTextFieldTag):
 * draws the WTextField of the tag's id (a text or password field).
 */
package org.welnetra.services.wgui.full;

public class WTextFieldTag extends WComponentTag {
}
