/*
 * Checks that the news feeds page shows and stores the URL of channel 1. A CP-FEED tree with a
 * CHANNEL1 URL is saved and instance 1 is created from it. The test polls until the page shows the
 * URL field, checks the old value, posts a new one and reads the CHANNEL1 node back. Instance 1 is
 * deleted after the test.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The news feeds page /web/apps/rss (095, CP-FEED) through the launcher and real HTTP: the URL of
 * the first channel.
 */
public class WebRssTest {

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-FEED", 1);
  }

  @Test
  public void pageStoresTheChannelUrl() throws Exception {
    new WebPortalTest().defaultPortalConfig();
    // tree builds the CP-FEED root with CHANNEL1 as its child, so the saved configuration has the
    // channel node the page edits.
    ConfigDBUtils.saveConfig(new String[] {"CP-FEED_1"}, AlarmClockTest.tree(AlarmClockTest.node("CP-FEED"),
        AlarmClockTest.node("CHANNEL1", "URL", "127.0.0.1:9/old.xml")));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-FEED", 1);
    ApplicationService app = manager.getApplication("CP-FEED", 1);
    Browser b = new Browser().login("admin", "admin");
    // the page comes with the application's create event
    for (int i = 0; i < 50 && !b.get("/web/apps/rss?iId=1").body.contains("name=\"URL\""); i++) {
      Thread.sleep(100);
    }
    assertEquals(b.body, 200, b.status);
    assertTrue(b.body, b.body.contains("value=\"127.0.0.1:9/old.xml\""));
    // CHANNELS_LIST 1 goes with CHANNEL1, the node the assertion reads back.
    b.post("/wgui/main", "cId", "11799", "iId", "1", "eId", "200", "CHANNELS_LIST", "1", "URL", "127.0.0.1:9/new.xml");
    // getConfig with the path CP-FEED, CHANNEL1 reads the channel node directly instead of the
    // root's child.
    assertEquals("127.0.0.1:9/new.xml", app.getConfig(new String[] {"CP-FEED", "CHANNEL1"}).getProperty("URL"));
  }
}
