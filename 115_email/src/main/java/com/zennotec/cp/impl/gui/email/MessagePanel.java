/*
 * A KPanel whose getChildren always returns a new, empty Vector.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.gui.basic.KPanel;

import java.util.List;
import java.util.Vector;

class MessagePanel extends KPanel {

	public List getChildren() {
		return new Vector();
	}

}
