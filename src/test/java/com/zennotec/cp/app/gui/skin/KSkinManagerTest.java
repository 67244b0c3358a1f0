package com.zennotec.cp.app.gui.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;

import org.junit.Test;

/**
 * The skin the launcher points at resolves colours, fonts, gradients and images; an image the
 * skin lacks gives the placeholder with its frames.
 */
public class KSkinManagerTest {

  @Test
  public void skinResolvesColoursFontsAndImages() {
    Gui.start();
    Gui.run(() -> {
      // The skin is loaded when the GUI starts, so every lookup below relies on Gui.start.
      assertTrue(KSkinManager.isInitialized());
      QColor foreground = KSkinManager.getColor("Defaults", "Foreground");
      assertEquals(255, foreground.red());
      // The delta of 1 accepts 127 or 128, half of 255 (127.5) rounded either way.
      assertEquals(128, KSkinManager.getColor("Flyout", "Shadow").alpha(), 1);
      // An "r,g,b,a" string is parsed directly: the fourth part 50 gives the same half alpha of
      // about 128.
      QColor rgb = KSkinManager.getColor("255,8,0,50");
      assertEquals(8, rgb.green());
      assertEquals(128, rgb.alpha(), 1);
      QFont font = KSkinManager.getFont("Defaults", "Font");
      assertEquals(16, font.pixelSize());
      // A font the section lacks falls back to the 16 px default instead of null.
      assertEquals(16, KSkinManager.getFont("PushButton", "Unknown Font").pixelSize());
      assertNotNull(KSkinManager.getLinearGradient("PushButton", "Background", 0, 0, 0, 40));
      // An unknown colour, unlike a font, gives null.
      assertNull(KSkinManager.getColor("Defaults", "No Such Colour"));

      KMultipartImage image = KSkinManager.getImage("06", "001");
      // The placeholder for an image the skin lacks has at least three frames, and frame 2 is 20
      // wide.
      assertTrue(image.frameCount() >= 3);
      assertEquals(20, image.getFrame(2).width());
      assertNotNull(KSkinManager.getImage("06", "001/1").getFrame(0));
    });
  }

  /** A gradient image comes in the size asked for, also after the same gradient came in another. */
  @Test
  public void gradientImageHasTheSizeAskedFor() {
    Gui.start();
    Gui.run(() -> {
      assertEquals(40, KSkinManager.getGradientImage("PushButton", "Background", 10, 40).height());
      // The second height must not be answered by the 40-high image made before for the same
      // gradient.
      assertEquals(80, KSkinManager.getGradientImage("PushButton", "Background", 10, 80).height());
    });
  }
}
