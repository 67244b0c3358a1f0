package com.zennotec.cp.sys.config;

import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.XMLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * This class is a utility class that abstracts the implementation of
 * configuration tree node using generalized tree data structure following
 * <b>XML</b> standards.
 * </p>
 * <p>&nbsp;</p>
 * <p>
 * The ConfigNode can also be serialized to/from <b>XML</b> format using the
 * {@link #toXML(ConfigNode, OutputStream)} and
 * {@link #fromXML(java.io.InputStream)} static methods.
 * </p>
 *
 */
public class ConfigNode {

	/**
	 *<p> defined static property types String="string" int="int"
	 * byte="byte" boolean="boolean" long="long"
	 */
	public static final String NULL="null";
	/**
	 * These string names pair with the byte codes below in the same order: "string" is 1, "int" is
	 * 2, up to "DPLanguage" at 15.
	 */
	public static final String STRING_PROP="string";
	public static final String INT_PROP="int";
	public static final String BYTE_PROP="byte";
	public static final String BOOLEAN_PROP="boolean";
	public static final String LONG_PROP="long";
	public static final String DOUBLE_PROP = "double";
	public static final String FLOAT_PROP = "float";
	public static final String BYTE_ARRAY_PROP = "byte[]";

	// DP2Bit
	public static final String DP2Bit_PROP = "DP2Bit";
	// DPDate
	public static final String DPDate_PROP = "DPDate";
	// DPDimming
	public static final String DPDimming_PROP = "DPDimming";
	// DPScene
	public static final String DPScene_PROP = "DPScene";
	// DPTime
	public static final String DPTime_PROP = "DPTime";
	// DPLanguage
	public static final String DPLanguage_PROP = "DPLanguage";

    public static final String SHORT_ARRAY_PROP = "short[]";

	/**
	 *<p> defined static property types PROPERTY_TYPE = "UNKNOWN"=-1
	 * String="string"=1 int="int"=2
	 * byte="byte"=3 boolean="boolean"=4 long="long"=5
	 */

	public static final byte UNKNOWN_PROPERTY_TYPE = -1;
	/**
	 * Type codes run from 1 to 15 with no gaps, and -1 marks an unknown type. The order here does
	 * not follow the string list, because DPLanguage (15) comes after short[] (14).
	 */
	public static final byte STRING_PROPERTY_TYPE = 1;
	public static final byte INT_PROPERTY_TYPE = 2;
	public static final byte BYTE_PROPERTY_TYPE = 3;
	public static final byte BOOLEAN_PROPERTY_TYPE = 4;
	public static final byte LONG_PROPERTY_TYPE = 5;
	public static final byte DOUBLE_PROPERTY_TYPE = 6;
	public static final byte FLOAT_PROPERTY_TYPE = 7;
	public static final byte BYTE_ARRAY_PROPERTY_TYPE = 8;
	public static final byte DP2Bit_PROPERTY_TYPE = 9;
	public static final byte DPDate_PROPERTY_TYPE = 10;
	public static final byte DPDimming_PROPERTY_TYPE = 11;
	public static final byte DPScene_PROPERTY_TYPE = 12;
	public static final byte DPTime_PROPERTY_TYPE = 13;
	public static final byte SHORT_ARRAY_PROPERTY_TYPE = 14;
	public static final byte DPLanguage_PROPERTY_TYPE = 15;
	/** Children of this ConfigNode */
	protected Vector children;
	/** Name of this ConfigNode */
	protected String name;
	/** Properties for this ConfigNode */
	protected Hashtable props;
	/**
	 * Writes a {@link ConfigNode} instance into the specified
	 * {@link java.io.OutputStream} using XML syntax.
	 *
	 * @param configNode
	 *            The <b>ConfigNode</b> to serialize
	 * @param out
	 *            The output stream to which the serialized XML will be written
	 *            to
	 *
	 * @throws IOException
	 */
	public static void toXML(ConfigNode configNode, OutputStream out)
			throws IOException {
		XMLUtils.writeXML(out, configNode);
	}

	/**
	 * Reconstructs the configuration tree from XML. The tree
	 * is in the form of a <b>ConfigNode</b>.
	 *
	 *
	 * @param in
	 *            The input stream which provides the XML data
	 *
	 * @return <b>ConfigNode</b> instance
	 *
	 * @throws IOException
	 */
	public static ConfigNode fromXML(InputStream in) throws IOException {
		return XMLUtils.parseXML(in);
	}

	/**
	 * Returns the size of the children.
	 *
	 * @return size of all the children assoicated with the node
	 */
	public int getChildrenCount() {
		// A node with no children vector counts as zero children, so callers need not tell a null
		// vector from an empty one.
		return children != null ? children.size() : 0;
	}

	/**
	 * Returns the child at the given position.
	 *
	 * @param i
	 *
	 * @return the <b>ConfigNode</b> instance
	 */
	public ConfigNode getChildAt(int i) {
		// Returns null only when no child was ever added; an index out of range on an existing
		// vector still throws.
		return children != null ? (ConfigNode) children.elementAt(i) : null;
	}

	/**
	 * Returns the child with given name.
	 *
	 * @param name
	 *
	 * @return the <b>ConfigNode</b> instance
	 */
	public ConfigNode getChild(String name) {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				ConfigNode node = (ConfigNode) children.elementAt(i);
				// Only the first child with a matching name is returned. addChild and
				// insertChildAt refuse duplicate names, so there is normally just one.
				if (node.getName().equals(name)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the position of the child with the given name.
	 *
	 * @param name
	 *            Name to be searched for in the children collection
	 *
	 * @return the index of the child with the given name. Return -1 if name
	 *         not found in the node
	 */
	public int getChildPosition(String name) {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				ConfigNode node = (ConfigNode) children.elementAt(i);
				if (node.getName().equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Adds a child to the collection of existing child node assoicated with
	 * this node.
	 *
	 * @param child
	 *            Child node to be added.
	 */
	public void addChild(ConfigNode child) {
		// The vector is created before the null check, so a rejected null child still leaves an
		// empty children vector behind.
		createChildrenIfNeeded();
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}

		// Names must be unique among siblings; getChild and getChildPosition rely on this to find
		// one node by name.
		if (getChildPosition(child.getName()) != -1) {
			throw new IllegalArgumentException("Dumplicate child name: "
					+ child.name);
		}
		children.addElement(child);
	}

	/**
	 * Inserts a child at specific index in the node collection of children.
	 *
	 * @param child
	 *            The node to be inserted
	 * @param index
	 *            The index at which the child need to be inserted
	 */
	public void insertChildAt(ConfigNode child, int index) {
		createChildrenIfNeeded();
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}

		if (getChildPosition(child.getName()) != -1) {
			throw new IllegalArgumentException("Dumplicate child name: "
					+ child.name);
		}
		children.insertElementAt(child, index);
	}

	/**
	 * Changes the child node at the specified index.
	 *
	 * @param child
	 *            The new child node
	 * @param index
	 *            The index at which the child need to be inserted
	 */
	public void setChildAt(ConfigNode child, int index) {
		createChildrenIfNeeded();
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}
		// Unlike addChild, the new child's name is not checked against its siblings here. The
		// caller keeps names unique, as setNode does by using the position of the same name.
		children.setElementAt(child, index);
	}

	/**
	 * Removes a child.
	 *
	 * @param child
	 *            The child to be removed
	 */
	public void remove(ConfigNode child) {
		if (children != null) {
			// Vector removal uses equals, so this removes the first child equal to the argument,
			// not only the same instance.
			children.remove(child);
		}
	}

	/**
	 * Removes a child from specific index.
	 *
	 * @param index
	 *            The index in the collection from where the child need to
	 *            be deleted
	 */
	public void remove(int index) {
		if (children != null) {
			// Removes by position. An index of -1 (name not found) makes the Vector throw.
			children.remove(index);
		}
	}

	/**
	 * Removes all node children.
	 */
	public void removeChildren() {
		if (children != null) {
			children.clear();
			// Dropping the vector makes equals treat this node as never having had children, which
			// differs from an emptied but present vector.
			children = null;
		}
	}

	/**
	 * Create the collection of children
	 */
	private void createChildrenIfNeeded() {
		if (children == null) {
			children = new Vector(10);
		}
	}

	/**
	 * Returns the hash table keys. This the collection of all the
	 * configuration property keys.
	 *
	 * @return <b>Enumeration</b> instance of hash table keys.
	 */
	public Enumeration propertyKeys() {
		// Returns null, not an empty enumeration, when no property was ever set.
		return props != null ? props.keys() : null;
	}

	/**
	 * Returns the collection of configuration property value.
	 *
	 * @return <b>Enumeration</b> instance of property values
	 */
	public Enumeration propertyValues() {
		return props != null ? props.elements() : null;
	}

	/**
	 * Returns the configuration value or null if not found
	 *
	 * @param key
	 *            The property key to be queried
	 *
	 * @return value of the configuration property
	 */
	public Object getProperty(String key) {
		return props != null ? props.get(key) : null;
	}

	/**
	 * Sets a configuration property
	 *
	 * @param key
	 *            String key for the property. Can not be null.
	 * @param value
	 *            Object value for the property. Can not be null.
	 */
	public void setProperty(String key, Object value) {
		if (props == null) {
			// Hashtable throws NullPointerException on a null key or value, so both must be
			// non-null.
			props = new Hashtable(3);
		}
		props.put(key, value);
	}

	/**
	 * Removes a property.
	 *
	 * @param key
	 *            key of the property to be removed for the configuration tree
	 */
	public void remove(String key) {
		if (props != null) {
			props.remove(key);
		}
	}

	/**
	 * Removes a property.
	 *
	 * @param key
	 *            key of the property to be removed
	 */
	public void removeProperty(String key) {
		if (props != null) {
			props.remove(key);
		}
	}

	/**
	 * Returns true if this Config node has no properties.
	 *
	 * @return if this Config node has no properties
	 */
	public boolean hasProperties() {
		// True means there are no properties. A node whose table was created and then emptied also
		// returns true.
		return props == null ? true : props.isEmpty();
	}

	/**
	 * Resets all the properties, values and child nodes.
	 */
	public void reset() {
		name = null;
		if (props != null) {
			props.clear();
		}
		props = null;
		if (children != null) {
			children.clear();
		}
		children = null;
	}

	/**
	 * Returns amount of available properties.
	 *
	 * @return size of all the properties
	 */
	public int propertiesSize() {
		return props != null ? props.size() : 0;
	}

	/**
	 * Return the name of this Config node.
	 *
	 * @return name for this node
	 */
	public String getName() {
		return name;
	}

	/**
	 * Resets this Config node name.
	 *
	 * @param name
	 *            Name for the config node
	 */
	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name can not be null!");
		}
		this.name = name;
	}

	/**
	 * Reads the state of the Config node object from the given stream.
	 *
	 * @param din
	 *            The input data stream from where the previous state of the
	 *            node will be reinitialized.
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(DataInput din) throws IOException,
	ClassNotFoundException {
		// The field order read here must match writeExternal exactly: name, property count,
		// properties, child count, then each child recursively.
		name = ConfigUtils.fromPool(din.readUTF());
		// writeExternal stores a null name as the text "null". A node really named "null"
		// therefore reads back with a null name.
		if (name.equals(NULL)) {
			name = null;
		}

		int propLen = din.readInt();
		if (propLen > 0) {
			// A load factor of 1 lets exactly propLen entries fit without a rehash.
			props = new Hashtable(propLen, 1);
			for (int i = 0; i < propLen; i++) {
				String key = ConfigUtils.fromPool(din.readUTF());
				Object value = ConfigUtils.readPropertyValue(din);
				// A null value from readPropertyValue is dropped, so the table can end up with
				// fewer entries than propLen.
				if (value != null) {
					props.put(key, value);
				}
			}
		}
		int chLen = din.readInt();
		// A count of zero or less leaves children null, matching a written node that had no
		// children vector.
		if (chLen > 0) {
			children = new Vector(chLen);
			for (int i = 0; i < chLen; i++) {
				ConfigNode child = new ConfigNode();
				child.readExternal(din);
				children.addElement(child);
			}
		}
	}

	/**
	 * Writes the state of the Config node object to the given stream.
	 *
	 * @param dout
	 *            The output data stream where the new state of the node will be
	 *            saved.
	 * @throws IOException
	 */
	public void writeExternal(DataOutput dout) throws IOException {
		if (name != null) {
			dout.writeUTF(name);
		} else {
			dout.writeUTF(NULL);
		}

		if (props != null) {
			// Hashtable cannot hold null values, so every entry counted here is also written and
			// the count matches the records that follow.
			dout.writeInt(props.size());
			for (Enumeration en = props.keys(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				Object value = props.get(key);
				if (value != null) {
					dout.writeUTF(key);
					ConfigUtils.writePropertyValue(dout, value);
				}
			}
		} else {
			dout.writeInt(0);
		}

		if (children != null) {
			// Children are written in vector order, so readExternal rebuilds the same sibling
			// order.
			dout.writeInt(children.size());
			for (int i = 0; i < children.size(); i++) {
				ConfigNode child = (ConfigNode) children.elementAt(i);
				child.writeExternal(dout);
			}
		} else {
			dout.writeInt(0);
		}
	}

	/**
	 * Returns the description of the Config Tree node. Includes the name,
	 * children and properties
	 *
	 * @return
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n\t{name: ").append(name != null ? name : "none")
		.append("}");
		sb.append("\r\n\t{properties: ").append(
				props != null ? props.toString() : "none").append("}");
		sb.append("\r\n\t{children: ");
		if (children != null) {
			sb.append(children.size()).append("}");
			for (int i = 0; i < children.size(); i++) {
				// Each child's toString recurses, so deep trees give long output with one line
				// group per node.
				sb.append("\r\n{").append(name).append("} ["+i).append("]").append(children.elementAt(i));
			}
		} else {
			sb.append("none").append("}");
		}
		return sb.toString();
	}

	/**
	 * Overrides the equals Object.
	 *
	 * @param obj
	 *            Object to compared with
	 *
	 * @return true if both are equal objects
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof ConfigNode)) {
			return false;
		}

		ConfigNode _node = (ConfigNode) obj;
		// Two null names are equal; a null name never equals a non-null name.
		if(this.name == null) {
			if(_node.name != null) {
				return false;
			}
		} else if (!this.name.equals(_node.name)) {
			return false;
		}

		if (props == null) {
			if (_node.props != null) {
				return false;
			}
		}
		else if (!this.props.equals(_node.props)) {
			return false;
		}

		// A null children vector equals only another null vector. An empty vector is not equal to
		// null here.
		if (children == null) {
			if (_node.children != null) {
				return false;
			} else {
				return true;
			}
		} else {
			if (_node.children == null) {
				return false;
			}
		}
		// Vector.equals compares children in order, calling this method recursively on each pair.
		return children.equals(_node.children);
	}

	/**
	 * This method will compare tree node and all the children name and property
	 * but will not comparing the property values.
	 *
	 * Overrides the equals Object.
	 *
	 * @param obj
	 *            Object to compared with
	 *
	 * @return true if both are equal objects
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean treeEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof ConfigNode)) {
			return false;
		}

		ConfigNode _node = (ConfigNode) obj;
		if(this.name == null) {
			if(_node.name != null) {
				return false;
			}
		} else if (!this.name.equals(_node.name)) {
			return false;
		}

		// Same name and structure rules as equals, but property values are compared only by their
		// runtime class, not by content.
		if (props == null) {
			if (_node.props != null) {
				return false;
			}
		}
		else{
			if (_node.props == null) {
				return false;
			}
			// Compare the count
			if (props.size() != _node.props.size()) {
				return false;
			}

			String key;
			Enumeration e = this.props.keys();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				if (!_node.props.containsKey(key)) {
					return false;
				}
				// Need to compare data type of property values
				String propValueClassName = this.props.get(key).getClass().getName();
				String _propValueClassName = _node.props.get(key).getClass().getName();
	        	if (!propValueClassName.equals(_propValueClassName)) {
	        		return false;
	        	}
			}
		}


		if (children == null) {
			if (_node.children != null) {
				return false;
			}
		} else {
			if (_node.children == null) {
				return false;
			}

			if(children.size() != _node.children.size()) {
				return false;
			} else {
				for (int i = 0; i < children.size(); i++) {
					ConfigNode child = (ConfigNode) children.elementAt(i);
					// Children are matched by position, not by name, so the same children in a
					// different order are not tree-equal.
					boolean chilTreeEquals = child.treeEquals(_node.children.elementAt(i));
					if(! chilTreeEquals) {
						return false;
					}
				}
			}
		}
		return true;
	}

}
