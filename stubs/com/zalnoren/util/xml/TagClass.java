/*
 * Stand-in for the maker's XML tree element (com.zalnoren.util.xml.TagClass), built by XMLReader:
 * name, attributes, text content and child elements in document order.
 */
package com.zalnoren.util.xml;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class TagClass {

  private String name;
  private String content;
  private Map<String, String> attributes = new LinkedHashMap<String, String>();
  private Vector<TagClass> children = new Vector<TagClass>();

  TagClass(String name) {
    this.name = name;
  }

  void setAttribute(String key, String value) {
    attributes.put(key, value);
  }

  void addTag(TagClass child) {
    children.addElement(child);
  }

  void appendContent(String text) {
    content = content == null ? text : content + text;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the element's own text, trimmed, or null when it has none
   */
  public String getContent() {
    if (content == null || content.trim().length() == 0) {
      return null;
    }
    return content.trim();
  }

  /**
   * @return the attribute value, or null when the element has no such attribute
   */
  public String getAttribute(String key) {
    return attributes.get(key);
  }

  /**
   * @return the attributes as written in the start tag, name="value" separated by a space, in
   *     document order ("" when there are none)
   */
  public String getAttributes() {
    StringBuilder sb = new StringBuilder();
    for (Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> e = it.next();
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(e.getKey()).append("=\"").append(e.getValue()).append('"');
    }
    return sb.toString();
  }

  /**
   * @return the number of child elements
   */
  public int size() {
    return children.size();
  }

  /**
   * @return the child element at the index, or null when there is none
   */
  public TagClass getTagAt(int index) {
    return index >= 0 && index < children.size() ? children.elementAt(index) : null;
  }
}
