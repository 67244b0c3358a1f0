// Stand-in for the project editor's (host program) IApplication: an application of a panel with its
// configuration node.
package com.zennotec.ipp.core.objects;

import com.zennotec.cp.sys.config.ConfigNode;

public interface IApplication extends IObject {
	ConfigNode getNode();
}
