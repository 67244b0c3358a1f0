/*
 * Declares one callback that brings the player application forward for given properties.
 */
package com.zennotec.cp.app.mplayer2;

import java.util.Hashtable;

public interface MPlayerGUIHandler
{
  boolean showApplication(Hashtable props);
}
