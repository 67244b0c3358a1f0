/*
 * Stand-in for the maker's XML parser callback (com.zalnoren.util.xml.ExTagListener): told of
 * each element when it opens (attributes known) and when it closes (children complete).
 */
package com.zalnoren.util.xml;

public interface ExTagListener {

  void startTag(Tag tag) throws IllegalArgumentException;

  void endTag(Tag tag) throws IllegalArgumentException;
}
