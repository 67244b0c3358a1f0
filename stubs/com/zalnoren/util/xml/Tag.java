/*
 * Stand-in for the maker's XML element (com.zalnoren.util.xml.Tag): name, attributes and child
 * elements in document order.
 */
package com.zalnoren.util.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Tag {

  private String name;
  private Map<String, String> attributes = new HashMap<String, String>();
  private Vector<Tag> children = new Vector<Tag>();

  Tag(String name) {
    this.name = name;
  }

  void setAttribute(String key, String value) {
    attributes.put(key, value);
  }

  void addTag(Tag child) {
    children.addElement(child);
  }

  public String getName() {
    return name;
  }

  /**
   * @return the attribute value, or null when the element has no such attribute
   */
  public String getAttribute(String key) {
    return attributes.get(key);
  }

  /**
   * @return the number of child elements
   */
  public int size() {
    return children.size();
  }

  public Tag getTagAt(int index) {
    return children.elementAt(index);
  }
}
