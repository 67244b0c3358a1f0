/*
 * Creates push-button application 41 and two control screens: 42 holds its frame directly under
 * STANDARD, and 43 holds it one level deeper under ROOM/ROOM1, both through
 * ControlFramesTest.create. A CFManager then destroys the web applications of both screens, and
 * the test checks that the count returned by Activator.webAccess.getApplications(3) falls by one.
 */
package com.zennotec.cp.impl.app.web.cf;

import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.create;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.Test;

/**
 * The pages of the control screens (074) as the screens come and go.
 */
public class CFManagerTest {

  static ConfigNode frame() {
    // The frame's $CF_ID of 41 matches the CP-PB1 application the test creates first, so each
    // screen refers to an existing frame application.
    return node("CF1", "$CF_TYPE", "CP-PB1", "$CF_ID", Integer.valueOf(41), "$CELL_X", Integer.valueOf(1), "$CELL_Y", Integer.valueOf(1));
  }

  static ConfigNode screen(ConfigNode kind) {
    ConfigNode cs = node("CP-CS");
    cs.addChild(kind);
    return cs;
  }

  /** The pages of a standard screen and of a room screen are unregistered with their screens. */
  @Test
  public void pagesOfStandardAndRoomScreensAreDestroyed() throws Exception {
    Panel.context();
    create("CP-PB1", 41, node("CP-PB1"));
    ConfigNode standard = node("STANDARD");
    standard.addChild(frame());
    ConfigNode room = node("ROOM");
    ConfigNode room1 = node("ROOM1");
    room1.addChild(frame());
    room.addChild(room1);
    ApplicationService standardScreen = create("CP-CS", 42, screen(standard));
    ApplicationService roomScreen = create("CP-CS", 43, screen(room));
    CFManager manager = new CFManager();
    // Counted after both screens exist, so the difference comes only from the two destroy calls
    // below.
    int pages = Activator.webAccess.getApplications(3).size();

    manager.destroyCPWebApplication(roomScreen);
    manager.destroyCPWebApplication(standardScreen);
    assertEquals(pages - 1, Activator.webAccess.getApplications(3).size());
    manager.release();
  }
}
