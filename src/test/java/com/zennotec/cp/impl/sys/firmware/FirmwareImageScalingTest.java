/*
 * Checks the firmware handler's image scaling and its reaction to one network event, only where
 * Activator.isLinux holds. Before the tests, a shell script is written at the path the handler
 * runs for conversion. It records its first, fourth and fifth arguments in convert_img.args and
 * copies the source to the destination, so each scaling test compares the recorded line with the
 * expected file type and size. Test images are blank PNGs under the root path. The last test
 * appends a DHCP line to the event pipe and watches the handler's events.
 */
package com.zennotec.cp.impl.sys.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.impl.app.rss.RSSTest;
import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.firmware.ImageScalingStrategy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

/**
 * The firmware handler scales images with the panel's conversion tool, convert_img.sh
 * (filetype, source, destination, width, height), found under static/bje/bin/net in the run folder.
 * Here the tool is a script that records its arguments and copies the source.
 */
public class FirmwareImageScalingTest {

  /**
   * Set by installTool; the tests read this file after each scale call to see what the script was
   * given.
   */
  private static File args;

  @BeforeClass
  public static void installTool() throws Exception {
    Panel.context();
    // The class is skipped rather than failed elsewhere, since the script needs /bin/sh.
    Assume.assumeTrue(Activator.isLinux);
    File tool = new File(Activator.rootPath("/static/bje/bin/net/convert_img.sh"));
    tool.getParentFile().mkdirs();
    args = new File(tool.getParentFile(), "convert_img.args");
    // $1, $4 and $5 are file type, width and height; cp makes the destination a real copy of the
    // source image.
    Files.write(tool.toPath(), Arrays.asList("#!/bin/sh",
        "echo \"$1 $4 $5\" > '" + args.getAbsolutePath() + "'",
        "cp \"$2\" \"$3\""));
    // Without the executable bit the handler could not start the script.
    tool.setExecutable(true);
  }

  private static String png(String name, int w, int h) throws Exception {
    File f = new File(Activator.rootPath("/images/" + name));
    f.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    return f.getPath();
  }

  @Test
  public void scalesAnImageWithTheConversionTool() throws Exception {
    FirmwareHandler fw = Panel.service(FirmwareHandler.class);
    String scaled = fw.scaleImage(png("big.png", 800, 600), 200, 150);
    assertNotNull(scaled);
    assertTrue(new File(scaled).length() > 0);
    // An 800x600 image asked for 200x150 must reach the tool exactly as png 200 150.
    assertEquals("png 200 150", new String(Files.readAllBytes(args.toPath())).trim());
  }

  @Test
  public void strategyGivesTheTargetSize() throws Exception {
    FirmwareHandler fw = Panel.service(FirmwareHandler.class);
    ImageScalingStrategy keepRatio = new ImageScalingStrategy() {
      public int[] getScaledSize(int w, int h, int newWidth, int newHeight) {
        // Keeps the aspect ratio from the width: for 1000x500 into 300 wide, the height is
        // 300*500/1000 = 150, so the tool must see png 300 150 although 300x300 was asked.
        return new int[] { newWidth, newWidth * h / w };
      }
    };
    assertNotNull(fw.scaleImage(png("wide.png", 1000, 500), 300, 300, keepRatio));
    assertEquals("png 300 150", new String(Files.readAllBytes(args.toPath())).trim());
  }

  @Test
  public void smallerImageIsNotScaled() throws Exception {
    String small = png("small.png", 40, 30);
    // 40x30 fits inside 200x150, so the handler must return the original path unchanged.
    assertEquals(small, Panel.service(FirmwareHandler.class).scaleImage(small, 200, 150));
  }

  @Test
  public void aDhcpLineOfTheEventPipeLeavesTheNetworkUp() throws Exception {
    RSSTest.networkUp();
    final Vector<String> topics = new Vector<String>();
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    // The wildcard subscribes the handler below to every topic under com/zennotec/fwh/.
    props.put("event.topics", "com/zennotec/fwh/*");
    ServiceRegistration reg = Panel.context().registerService(EventHandler.class.getName(),
        (EventHandler) e -> topics.add(e.getTopic()), props);
    try {
      // APPEND adds the line after whatever the pipe already holds; the test then expects
      // DHCP_START and no LAN_IFACE_DOWN among the topics.
      Files.write(new File(Activator.rootPath("/static/evpipe")).toPath(), "#NET# eth0 dhcp_PREINIT\n".getBytes(),
          StandardOpenOption.APPEND);
      assertTrue(Gui.waitFor(() -> topics.contains(FirmwareHandler.DHCP_START)));
      assertFalse(topics.contains(FirmwareHandler.LAN_IFACE_DOWN));
      assertTrue(Panel.service(FirmwareHandler.class).checkNetworkState());
    } finally {
      // Unregistered in finally so that later tests' events are not collected.
      reg.unregister();
    }
  }
}
