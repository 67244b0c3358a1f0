package com.zennotec.cp.app.gui.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
    Gui.touch(button, 5, 5);
    assertEquals("[rising, releasedShort]", seen.toString());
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
      button.setIconAnimation(animation);
    });
    assertSame(animation, button.getIconAnimation());
    assertSame(button, animation.getKComponent());
    Gui.run(() -> button.setIconAnimation(null));
    assertEquals(null, animation.getKComponent());
  }
}
