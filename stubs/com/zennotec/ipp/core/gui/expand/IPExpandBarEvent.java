// Stand-in for the project editor's (host program) IPExpandBarEvent: a section of an expand bar was
// opened or closed; the source is the section's control.
package com.zennotec.ipp.core.gui.expand;

import java.util.EventObject;

public class IPExpandBarEvent extends EventObject {
	public IPExpandBarEvent(Object source) {
		super(source);
	}
}
