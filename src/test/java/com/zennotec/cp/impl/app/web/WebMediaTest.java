/*
 * Checks that the media player page shows and stores RECONNECT_INTVL. The test prepares the file
 * browser and gives CP-FILE an empty configuration for the page's share list. It then saves a
 * CP-MEDIA configuration with the value 30 and creates the application. After polling until the
 * page shows the field, it checks that 30 is displayed, posts 45 and reads the value back as an
 * Integer.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.impl.app.mplayer2.MPlayerTest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The media player page /web/apps/mplayer (088, CP-MEDIA) through the launcher and real HTTP.
 */
public class WebMediaTest {

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-MEDIA", -1);
  }

  @Test
  public void pageStoresTheReconnectInterval() throws Exception {
    new WebPortalTest().defaultPortalConfig();
    MPlayerTest.fileBrowser();
    // the page lists the shares of CP-FILE's configuration
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // An empty CP-FILE node gives the page no shares to list.
    manager.getApplication("CP-FILE", -1).setConfig(AlarmClockTest.node("CP-FILE"));
    ConfigDBUtils.saveConfig(new String[] {"CP-MEDIA_-1"}, AlarmClockTest.node("CP-MEDIA",
        "RECONNECT_INTVL", Integer.valueOf(30)));
    manager.createApplication("CP-MEDIA", -1);
    Browser b = new Browser().login("admin", "admin");
    // the page comes with the application's create event
    for (int i = 0; i < 50 && !b.get("/web/apps/mplayer?iId=-1").body.contains("name=\"RECONNECT_INTVL\""); i++) {
      Thread.sleep(100);
    }
    assertEquals(b.body, 200, b.status);
    assertTrue(b.body, b.body.contains("value=\"30\""));
    b.post("/wgui/main", "cId", "48099", "iId", "-1", "eId", "200", "RECONNECT_INTVL", "45");
    CPConfigurable media = (CPConfigurable) manager.getApplication("CP-MEDIA", -1);
    // The posted text "45" must be stored as an Integer, the same type the seeded value 30 had.
    assertEquals(Integer.valueOf(45), media.getConfig().getProperty("RECONNECT_INTVL"));
  }
}
