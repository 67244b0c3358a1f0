package com.zennotec.cp.impl.app.web;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The camera page (073) of the cameras of CP-CAM (029), through the launcher and real HTTP.
 */
public class WebCameraTest {

  private static final String CAMERA = "/web/apps/camera?iId=-1";

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-CAM", -1);
  }

  @Test
  public void theAddressOfACameraIsStored() throws Exception {
    Gui.start();
    ConfigNode config = node("CP-CAM");
    config.addChild(node("CAMERA1", "NAME", "Door", "TYPE", Byte.valueOf((byte) 1), "ADDRESS", "127.0.0.1",
        "SHARE_NAME", "SD", "SHARE_PATH", "cams"));
    ConfigDBUtils.saveConfig(new String[] {"CP-CAM_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // the page lists the shares of CP-FILE's configuration
    manager.getApplication("CP-FILE", -1).setConfig(node("CP-FILE"));
    manager.createApplication("CP-CAM", -1);
    // sendEvent returns once the handlers have run, so the page is requested after the event was
    // handled.
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get(CAMERA).body;
    assertTrue(page, page.contains("value=\"127.0.0.1\""));

    // The post names no camera; the check below expects CAMERA1, the only one, to take the
    // address.
    b.post("/wgui/main", "cId", "11899", "iId", "-1", "eId", "200", "ADDRESS", "127.0.0.2");
    CPConfigurable cams = (CPConfigurable) manager.getApplication("CP-CAM", -1);
    assertEquals("127.0.0.2", cams.getConfig().getChild("CAMERA1").getProperty("ADDRESS"));
  }
}
