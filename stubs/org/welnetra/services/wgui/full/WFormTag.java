/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WFormTag): the
 * base of the form tags (see lw.LWFormTag).
 */
package org.welnetra.services.wgui.full;

public class WFormTag extends WComponentTag {
}
