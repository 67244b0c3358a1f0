// Stand-in for the project editor's (host program) IPExpandBarListener.
package com.zennotec.ipp.core.gui.expand;

public interface IPExpandBarListener {
	void expandBarStateChanged(IPExpandBarEvent evt);
}
