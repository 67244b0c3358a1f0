/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw
 * .LWContainerTag): draws the container of the tag's id.
 */
package org.welnetra.services.wgui.full.lw;

import org.welnetra.services.wgui.full.WComponentTag;

public class LWContainerTag extends WComponentTag {
}
