/*
 * Builds a two-level ConfigNode tree whose properties hold a String, an Integer, a Byte, a Boolean
 * and a Long, writes it with XMLUtils.writeXML into a byte buffer, parses the bytes back and
 * checks the name, each value with its boxed type, and the child. Two further tests pass
 * hand-written XML to parseXML: one whose config element has no name attribute and one cut off
 * before its closing tag. Both must throw IOException.
 */
package com.zennotec.cp.sys.utils;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Configuration trees written as XML and read back, as project import and export do.
 */
public class XMLUtilsTest {

  @Test
  public void configTreeSurvivesXML() throws Exception {
    ConfigNode root = new ConfigNode();
    root.setName("CP-LIGHT");
    // The ampersand has to be escaped when written and unescaped when read for this value to come
    // back unchanged.
    root.setProperty("NAME", "Hall & stairs");
    root.setProperty("COUNT", Integer.valueOf(3));
    root.setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5));
    root.setProperty("ENABLED", Boolean.TRUE);
    root.setProperty("$UPDATED", Long.valueOf(1234567890123L));
    ConfigNode child = new ConfigNode();
    child.setName("DP1");
    child.setProperty("$ADDR0", "knx://1/2/3");
    root.addChild(child);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtils.writeXML(out, root);
    ConfigNode read = XMLUtils.parseXML(new ByteArrayInputStream(out.toByteArray()));

    assertEquals("CP-LIGHT", read.getName());
    assertEquals("Hall & stairs", read.getProperty("NAME"));
    // assertEquals on boxed values also checks the type, so a 3 read back as a Long or Byte would
    // fail here. The same holds for the Byte and Long checks below.
    assertEquals(Integer.valueOf(3), read.getProperty("COUNT"));
    assertEquals(Byte.valueOf((byte) 5), read.getProperty("$DP1_DATATYPE"));
    assertEquals(Boolean.TRUE, read.getProperty("ENABLED"));
    assertEquals(Long.valueOf(1234567890123L), read.getProperty("$UPDATED"));
    assertEquals(1, read.getChildrenCount());
    // The child is found again by the name set on it before writing.
    assertEquals("knx://1/2/3", read.getChild("DP1").getProperty("$ADDR0"));
  }

  @Test(expected = IOException.class)
  public void configWithoutNameIsRejected() throws Exception {
    // The config element carries a property but has no name attribute.
    XMLUtils.parseXML(new ByteArrayInputStream("<config><property key='A' value='1' type='int'/></config>".getBytes("UTF-8")));
  }

  @Test(expected = IOException.class)
  public void brokenXMLIsRejected() throws Exception {
    // The element is never closed, so the document ends too early.
    XMLUtils.parseXML(new ByteArrayInputStream("<config name='X'>".getBytes("UTF-8")));
  }
}
