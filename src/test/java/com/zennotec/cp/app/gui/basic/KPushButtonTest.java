/*
 * Runs widget tests on the Qt thread through the Gui helpers, with Gui.call building widgets and
 * Gui.run running code there. The tests check the event order of a touched button, that an icon
 * animation set twice stays on the button, and where a right-to-left progress fill is painted.
 */
package com.zennotec.cp.app.gui.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.zennotec.cp.app.gui.Gui;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A touch on a push button delivers its push action to the listeners: rising edge on the press,
 * a short release on the release.
 */
public class KPushButtonTest {

  @Test
  public void touchDeliversPushAction() {
    Gui.start();
    final List<String> seen = new ArrayList<String>();
    final List<KAction> actions = new ArrayList<KAction>();
    final KPushButton button = Gui.call(() -> new KPushButton("OK"));
    button.addKActionListener(new KActionListener() {
      public void risingEdge(KAction event) {
        seen.add("rising");
        actions.add(event);
      }

      public void longPress(KAction event) {
        seen.add("long");
      }

      public void releasedLong(KAction event) {
        seen.add("releasedLong");
      }

      public void releasedShort(KAction event) {
        seen.add("releasedShort");
        actions.add(event);
      }
    });
    // The touch at 5,5 lands inside the button; the test expects exactly a rising edge and a short
    // release, with no long-press events.
    Gui.touch(button, 5, 5);
    assertEquals("[rising, releasedShort]", seen.toString());
    // Index 1 is the release event, because risingEdge added its event at index 0.
    assertSame(button, actions.get(1).getSource());
    assertEquals(KAction.ACTION_PUSH, actions.get(1).getActionType());
  }

  @Test
  public void iconAnimationSetAgainStaysOnTheButton() {
    Gui.start();
    final KPushButton button = Gui.call(() -> new KPushButton("OK"));
    final KIconAnimation animation = Gui.call(() -> new KIconAnimation(12));
    Gui.run(() -> {
      button.setIconAnimation(animation);
      // Setting the same animation a second time must not detach it from the button.
      button.setIconAnimation(animation);
    });
    assertSame(animation, button.getIconAnimation());
    assertSame(button, animation.getKComponent());
    // Clearing the animation must also clear the animation's link back to the button.
    Gui.run(() -> button.setIconAnimation(null));
    assertEquals(null, animation.getKComponent());
  }

  @Test
  public void rightToLeftProgressWithoutARectFillsFromTheRightEdge() {
    Gui.start();
    final QColor fill = new QColor(255, 0, 0);
    final List<String> fills = new ArrayList<String>();
    Gui.run(() -> {
      KControlPanel panel = new KControlPanel("progress");
      panel.setBounds(0, 0, 200, 60);
      panel.setProgressFill(fill);
      panel.setProgress(50);
      panel.setProgressRTL(true);
      // The painter records only fills drawn with the very same QColor object, compared by
      // identity, so other fills are ignored.
      panel.paint(new QPainter() {
        public void fillRect(int x, int y, int w, int h, QColor color) {
          if (color == fill) {
            fills.add(x + "," + w);
          }
        }
      }, null, null);
    });
    // Expects exactly one fill, starting at x 150 with width 50, so it ends at the panel's right
    // edge, 150 + 50 = 200.
    assertEquals("[150,50]", fills.toString());
  }
}
