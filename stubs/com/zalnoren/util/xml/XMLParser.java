/*
 * Stand-in for the maker's XML parser (com.zalnoren.util.xml.XMLParser), on the JDK's SAX parser:
 * builds the Tag tree and reports each element to the listener. External entities are not read.
 */
package com.zalnoren.util.xml;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser {

  /**
   * Parses the whole stream.
   *
   * @param in the XML document
   * @param listener told of every element as it opens and closes
   * @param mode parser mode of the platform; all modes parse the same here
   * @throws Exception when the document is not well-formed or the listener rejects a tag
   */
  public static void parseXML(InputStream in, final ExTagListener listener, int mode) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    final Deque<Tag> open = new ArrayDeque<Tag>();
    // the platform's parser leaves the stream open (callers read on, e.g. the next ZIP entry)
    parser.parse(new FilterInputStream(in) { public void close() {} }, new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        Tag tag = new Tag(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          tag.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        if (!open.isEmpty()) {
          open.peek().addTag(tag);
        }
        open.push(tag);
        listener.startTag(tag);
      }

      public void endElement(String uri, String localName, String qName) {
        listener.endTag(open.pop());
      }
    });
  }
}
