/*
 * Holds one configured control frame row: its uid, appliance, linked device, status text and
 * modified flag.
 */
package com.zennotec.cp.impl.gui.mielecf.settings;

import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.sys.mielegw.HomebusDevice;

/**
* List entry for the settings panel
*/
class MieleCFListEntry {
  String uid;
  MieleControlFrame appliance;
  HomebusDevice device;
  String status;

  boolean isModified;
}
