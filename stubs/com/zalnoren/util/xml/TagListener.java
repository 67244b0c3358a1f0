/*
 * Stand-in for the maker's XML tree listener (com.zalnoren.util.xml.TagListener): receives the
 * complete elements that XMLReader reads at the requested depth.
 */
package com.zalnoren.util.xml;

public interface TagListener {

  /**
   * @param tag a complete element with its children
   * @throws IllegalArgumentException when the element is not what the listener expects
   */
  public void useTag(TagClass tag) throws IllegalArgumentException;
}
