/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw
 * .LWContainerTag): draws the WContainer of the tag's id with the components in its cells.
 */
package org.welnetra.services.wgui.full.lw;

import org.welnetra.services.wgui.full.WComponentTag;

public class LWContainerTag extends WComponentTag {
}
