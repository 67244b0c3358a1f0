/*
 * Stand-in for the maker's web GUI framework tag base (org.welnetra.services.wgui.full.WFormTag):
 * the form tags (lw.LWFormTag draws the lightweight form around the tag's body).
 */
package org.welnetra.services.wgui.full;

public class WFormTag extends WComponentTag {
}
