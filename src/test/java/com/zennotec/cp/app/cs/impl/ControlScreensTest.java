/*
 * Starts the GUI once for the whole class, stores two push-button frames (ids 21 and 22), a link
 * frame (23) pointing at CP-CS 1, and a CP-CS 1 swap screen whose two pages use those buttons,
 * then checks what the shell shows. Frames are counted by walking the component tree for panels
 * whose names start with "CF ". Swap page buttons are found by a second walk for KSwapControlItem.
 * Both walks run inside Gui.call and are polled through Gui.waitFor. The static shell is set in
 * start and read by active, so every test depends on start having run first.
 */
package com.zennotec.cp.app.cs.impl;

import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.create;
import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.dataPoint;
import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.find;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KSwapControlItem;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The control screens (031): the welcome screen CP-WELCOME that the shell shows and the CP-CS
 * screens, laying out the Qt GUIs of their control frames (109).
 */
public class ControlScreensTest {

  /**
   * Shared by every test and set once in start; active reads it, so it stays null until start has
   * run.
   */
  private static KShell shell;

  /**
   * One cell of a screen layout: the frame's type and stored instance id, placed at a cell; for
   * example frame("CF2", "CP-LINK", 23, 2, 1) puts link 23 at cell (2, 1).
   */
  static ConfigNode frame(String name, String type, int id, int x, int y) {
    return node(name, "$CF_TYPE", type, "$CF_ID", Integer.valueOf(id), "$CELL_X", Integer.valueOf(x), "$CELL_Y", Integer.valueOf(y));
  }

  /**
   * Builds a new tree on each call, so ids 21 and 22 each get their own config: a SWITCH with data
   * point 0 on group address 1/1/8.
   */
  static ConfigNode pushButton() {
    ConfigNode config = node("CP-PB1");
    ConfigNode sw = node("SWITCH", "EDGE", Byte.valueOf((byte) 2), "VALUE1", Boolean.TRUE);
    sw.addChild(dataPoint(0, "1/1/8"));
    config.addChild(sw);
    return config;
  }

  @BeforeClass
  public static void start() throws Exception {
    Gui.start();
    shell = Panel.service(KShell.class);
    // Ids 21, 22 and 23 must exist before any screen refers to them by $CF_ID; link 23 targets
    // CP-CS 1, which the welcome test's touch depends on.
    create("CP-PB1", 21, pushButton());
    create("CP-PB1", 22, pushButton());
    create("CP-LINK", 23, node("CP-LINK", "$LINK_TYPE", "CP-CS", "$LINK_ID", Integer.valueOf(1)));
    // CP-CS 1: a swap screen of two pages
    ConfigNode swap = node("SWAP");
    // Page 1 holds one frame and page 2 holds two (22 at (1, 1) and 21 at (2, 1)), so
    // swapScreenChangesPage expects 1 and then 2.
    ConfigNode page1 = node("PAGE1");
    page1.addChild(frame("CF1", "CP-PB1", 21, 1, 1));
    ConfigNode page2 = node("PAGE2");
    page2.addChild(frame("CF1", "CP-PB1", 22, 1, 1));
    page2.addChild(frame("CF2", "CP-PB1", 21, 2, 1));
    swap.addChild(page1);
    swap.addChild(page2);
    ConfigNode cs = node("CP-CS");
    cs.addChild(swap);
    create("CP-CS", 1, cs);
  }

  /**
   * Depth-first with the parent before its children, so frames come out in tree order, and a CF
   * panel nested in another is added as well; the list passed in is filled and returned.
   */
  static List<KComponent> frames(KComponent c, List<KComponent> found) {
    if (c instanceof KPanel && ((KPanel) c).getName() != null && ((KPanel) c).getName().startsWith("CF ")) {
      found.add(c);
    }
    for (Object child : c.getChildren()) {
      frames((KComponent) child, found);
    }
    return found;
  }

  /**
   * Returns false while no GUI is active, so it can be polled before the shell has shown anything.
   */
  static boolean active(String type, int id) {
    ApplicationGUI gui = shell.getActiveApplicationGUI();
    return gui != null && type.equals(gui.getType()) && gui.getInstanceId() == id;
  }

  @Test
  public void welcomeScreenShowsItsFramesAndALinkSwitchesScreens() throws Exception {
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    ConfigNode standard = node("STANDARD");
    standard.addChild(frame("CF1", "CP-PB1", 21, 1, 1));
    standard.addChild(frame("CF2", "CP-LINK", 23, 2, 1));
    ConfigNode welcome = node("CP-WELCOME");
    welcome.addChild(standard);
    manager.getApplication("CP-WELCOME", -1).setConfig(welcome);
    // as the shell does once it is up and after inactivity
    shell.showWelcomeScreen();
    // active is checked first, so getUI is never called on a null GUI; the tree walk runs through
    // Gui.call.
    assertTrue("the welcome screen shows its two frames", Gui.waitFor(() -> active("CP-WELCOME", -1)
        && Gui.call(() -> frames(shell.getActiveApplicationGUI().getUI(), new ArrayList<>()).size() == 2)));

    // Expects the second frame in tree order to be the link frame (CF2 at cell (2, 1)).
    final KComponent link = Gui.call(() -> frames(shell.getActiveApplicationGUI().getUI(), new ArrayList<>()).get(1));
    Gui.touch(Gui.call(() -> find(link, KPushButton.class)), 5, 5);
    assertTrue("the link frame switches to CP-CS 1", Gui.waitFor(() -> active("CP-CS", 1)));
  }

  @Test
  public void swapScreenChangesPage() throws Exception {
    // Opens CP-CS 1 directly, so this test does not depend on the welcome test running first.
    shell.showApplicationGUI("CP-CS", 1);
    assertTrue(Gui.waitFor(() -> active("CP-CS", 1)));
    final KComponent screen = shell.getActiveApplicationGUI().getUI();
    assertEquals(1, (int) Gui.call(() -> frames(screen, new ArrayList<>()).size()));

    List<KComponent> items = Gui.call(() -> {
      List<KComponent> found = new ArrayList<>();
      collect(screen, found);
      return found;
    });
    // One swap item for each of the two pages.
    assertEquals(2, items.size());
    // Touching the second item selects page 2.
    Gui.touch(items.get(1), 5, 5);
    assertTrue("the second page shows its two frames",
        Gui.waitFor(() -> Gui.call(() -> frames(screen, new ArrayList<>()).size() == 2)));
  }

  /**
   * Uses the same walk as frames, but collects swap items instead of frames.
   */
  static void collect(KComponent c, List<KComponent> found) {
    if (c instanceof KSwapControlItem) {
      found.add(c);
    }
    for (Object child : c.getChildren()) {
      collect((KComponent) child, found);
    }
  }
}
