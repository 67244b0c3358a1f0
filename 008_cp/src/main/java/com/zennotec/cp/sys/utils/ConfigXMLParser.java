package com.zennotec.cp.sys.utils;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;

/**
 * Builds a ConfigNode tree from parsed tags; the parser calls endTag for each closed tag so the
 * last one closed, the outermost, becomes the default root.
 */
public class ConfigXMLParser implements ExTagListener {
	public static final String CONFIG_TAG = "config";
	public static final String PROPERTY_TAG = "property";
	private Tag rootTagClass;

	public ConfigXMLParser() {
	} // ConfigXMLParser

	/**
	 * Called when an end tag is reached. The last closed tag is kept as the
	 * root tag used by the parser
	 * 
	 * @param cTag
	 *            the closed tag
	 * @throws IllegalArgumentException
	 */
	public void endTag(Tag cTag) throws IllegalArgumentException {
		rootTagClass = cTag;
	}// endTag

	/**
	 * If you have some extra code on start of a new Tag use this function
	 * 
	 * @param cTag
	 *            the opened tag
	 * @throws IllegalArgumentException
	 */
	public void startTag(Tag cTag) throws IllegalArgumentException {
	}// startTag

	/**
	 * A null rootNode falls back to the last tag seen by endTag; if nothing was parsed or clear()
	 * was called, the next line throws NullPointerException.
	 */
	public ConfigNode parseConfig(Tag rootNode) throws IllegalArgumentException {
		if (rootNode == null) {
			rootNode = rootTagClass;
		}

		ConfigNode currentNode = new ConfigNode();
		String name = rootNode.getAttribute("name");
		if (name == null) {
			throw new IllegalArgumentException("Missing 'name' attribute of <"
					+ CONFIG_TAG + "> tag!");
		}
		currentNode.setName(ConfigUtils.fromPool(name));

		int size = rootNode.size();
		Tag tagClass = null;
		String tagName = null;
		// Children are told apart only by their first letter: names starting with 'c' recurse as
		// nested configs, names starting with 'p' become properties, all others are skipped. An
		// empty tag name would throw StringIndexOutOfBoundsException.
		for (int i = 0; i < size; i++) {
			tagClass = rootNode.getTagAt(i);
			tagName = tagClass.getName();
			if (tagName.charAt(0) == 'c') {
				ConfigNode node = parseConfig(tagClass);
				currentNode.addChild(node);
			} else if (tagName.charAt(0) == 'p') {
				String key = tagClass.getAttribute("key");
				if (key == null) {
					throw new IllegalArgumentException(
							"Not valid <"
									+ PROPERTY_TAG
									+ "> tag in <"
									+ CONFIG_TAG
									+ " name='"
									+ currentNode.getName()
									+ "'> Missing 'key' attribute!");
				}

				String valueStr = tagClass.getAttribute("value");
				if (valueStr == null) {
					throw new IllegalArgumentException(
							"Not valid <"
									+ PROPERTY_TAG
									+ "> tag in <"
									+ CONFIG_TAG
									+ " name='"
									+ currentNode.getName()
									+ "'> Missing 'value' attribute!");
				}

				// The type attribute may be null; createPropertyValue decides the default, and a
				// null result is reported as an unknown type.
				String type = tagClass.getAttribute("type");
				Object value = ConfigUtils.createPropertyValue(valueStr, type);
				if (value == null) {
					throw new IllegalArgumentException(
							"Not valid <"
									+ PROPERTY_TAG
									+ "> tag in <"
									+ CONFIG_TAG
									+ " name='"
									+ currentNode.getName()
									+ "'> Unknown 'type' property : "
									+ type);
				}
				// Keys and values go through fromPool, so equal strings and values across nodes
				// can share one instance.
				currentNode.setProperty(ConfigUtils.fromPool(key), ConfigUtils
						.fromPool(value));
			}
		}
		return currentNode;
	}

	/**
	 * Drops the remembered root so a later parseConfig(null) cannot reuse a tree from an earlier
	 * parse.
	 */
	public void clear() {
		rootTagClass = null;
	}
}
