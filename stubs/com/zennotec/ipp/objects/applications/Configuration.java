// Stand-in for the project editor's (host program) configuration of an application: its
// configuration node.
package com.zennotec.ipp.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;

public class Configuration {
	private final ConfigNode node = new ConfigNode();

	Configuration(String name) {
		node.setName(name);
	}

	public ConfigNode getNode() {
		return node;
	}

	/** Removes every property and child of the node; its name stays. */
	public void clearAll() {
		String name = node.getName();
		node.reset();
		node.setName(name);
	}

	/** Takes over the properties and children of the given node (a configuration of the project). */
	public void load(ConfigNode from) {
		clearAll();
		for (Enumeration<?> keys = from.propertyKeys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			node.setProperty(key, from.getProperty(key));
		}
		for (int i = 0; i < from.getChildrenCount(); i++)
			node.addChild(from.getChildAt(i));
	}
}
