/*
 * Stand-in for the maker's XML tree reader (com.zalnoren.util.xml.XMLReader), on the JDK's SAX
 * parser: builds TagClass trees and hands each complete element of the requested depth to the
 * listener. External entities are not read.
 */
package com.zalnoren.util.xml;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLReader {

  /**
   * Reads the whole stream.
   *
   * @param in the XML document
   * @param listener gets every element of the depth, once it is complete
   * @param level the depth of the elements handed on: 1 is the root element, 2 its children ...,
   *     -1 every element
   * @throws Exception when the document is not well-formed or the listener rejects a tag
   */
  public static void read(InputStream in, TagListener listener, int level) throws Exception {
    read(new InputSource(in), listener, level);
  }

  private static void read(InputSource in, TagListener listener, int level) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    parser.parse(in, handler(listener, level));
  }

  private static DefaultHandler handler(final TagListener listener, final int level) {
    final Deque<TagClass> open = new ArrayDeque<TagClass>();
    return new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        TagClass tag = new TagClass(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          tag.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        if (!open.isEmpty()) {
          open.peek().addTag(tag);
        }
        open.push(tag);
      }

      public void characters(char[] ch, int start, int length) {
        if (!open.isEmpty()) {
          open.peek().appendContent(new String(ch, start, length));
        }
      }

      public void endElement(String uri, String localName, String qName) {
        int depth = open.size();
        TagClass tag = open.pop();
        if (depth == level || level == -1) {
          listener.useTag(tag);
        }
      }
    };
  }

  /**
   * Reads the whole stream as read does; the flag of the maker's reader has no counterpart in
   * the SAX parser here.
   */
  public static void parseXML(InputStream in, TagListener listener, int level, boolean flag) throws Exception {
    read(in, listener, level);
  }

  /**
   * Reads the whole character stream as read does.
   */
  public static void parseXML(Reader in, TagListener listener, int level, boolean flag) throws Exception {
    read(new InputSource(in), listener, level);
  }
}
