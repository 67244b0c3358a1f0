/*
 * Tests the linphone media plug-in. It finds the single MediaPlugin service registered for the
 * "linphone" protocol, creates players from it, and drives them through the Player life cycle. The
 * tests cover realize and close with a native video component, prefetch after deallocate, the
 * service properties, and a refused start while the VoIP back end is not running.
 */
package com.zennotec.cp.sys.linplayer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mgui.nativewm.NComponent;
import com.zennotec.cp.launcher.Panel;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The media plug-ins: the linphone video player, offered as a media plug-in for the protocol the
 * MMedia-Players setting names, shows the VoIP back end's video in a native component.
 */
public class LinPlayerTest {

  private static ServiceReference plugin() throws Exception {
    // The filter matches the array-valued protocol property; exactly one plug-in must match.
    ServiceReference[] refs = Panel.context().getServiceReferences(MediaPlugin.class.getName(), "(mmedia.plugin.protocol=linphone)");
    assertNotNull(refs);
    assertEquals(1, refs.length);
    return refs[0];
  }

  @Test
  public void thePlayerPluginShowsVideoInANativeComponent() throws Exception {
    Player player = (Player) ((MediaPlugin) Panel.context().getService(plugin())).newInstance();
    assertTrue(player instanceof PlayerImpl);
    player.realize();
    assertEquals(Player.REALIZED, player.getState());
    VideoControl video = (VideoControl) player.getControl(VideoControl.class.getName());
    // The same object serves as both the VideoControl and the GUIControl.
    assertTrue(video == player.getControl(GUIControl.class.getName()));
    // In GUI-primitive mode the display is a native component with a non-zero handle, and it must
    // be hidden once the player is closed.
    NComponent display = (NComponent) video.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
    assertTrue(display.getHandle() != 0);
    player.close();
    assertEquals(Player.CLOSED, player.getState());
    assertFalse(display.isVisible());
  }

  @Test
  public void aDeallocatedPlayerIsPrefetchedAgain() throws Exception {
    Player player = (Player) ((MediaPlugin) Panel.context().getService(plugin())).newInstance();
    try {
      player.prefetch();
      // Deallocating a prefetched player takes it back to REALIZED, and a second prefetch must
      // succeed.
      player.deallocate();
      assertEquals(Player.REALIZED, player.getState());
      player.prefetch();
      assertEquals(Player.PREFETCHED, player.getState());
    } finally {
      player.close();
    }
  }

  @Test
  public void thePluginIsRegisteredAsAPlayer() throws Exception {
    ServiceReference ref = plugin();
    assertEquals("player", ref.getProperty("mmedia.plugin.class"));
    // The protocol property is a string array, not a single string.
    assertArrayEquals(new String[] {"linphone"}, (String[]) ref.getProperty("mmedia.plugin.protocol"));
  }

  @Test
  public void thePlayerDoesNotStartWhileTheBackEndIsDown() throws Exception {
    Player player = (Player) ((MediaPlugin) Panel.context().getService(plugin())).newInstance();
    try {
      // With the back end down, start must fail with exactly this message; the player is closed
      // either way.
      player.start();
      fail("started without a running back end");
    } catch (MediaException e) {
      assertEquals("Native player not running!", e.getMessage());
    } finally {
      player.close();
    }
  }
}
