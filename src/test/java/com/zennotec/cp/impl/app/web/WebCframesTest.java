package com.zennotec.cp.impl.app.web;

import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.create;
import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.CPWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.cf.CFramesCPWebApplication;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The control frames page of the control screens (074, /web/cframes/screen): a PIN user level per
 * frame of a screen.
 */
public class WebCframesTest {

  /** The page of the screen, once the web interface has registered it (group 3), or null. */
  static CFramesCPWebApplication page(String type, int id) {
    Vector apps = Panel.service(CPWebAccess.class).getApplications(3);
    for (int i = apps.size() - 1; i >= 0; i--) {
      CPWebApplication app = (CPWebApplication) apps.get(i);
      if (app instanceof CFramesCPWebApplication && type.equals(((CFramesCPWebApplication) app).getApplicationType())
          && ((CFramesCPWebApplication) app).getInstanceId() == id) {
        return (CFramesCPWebApplication) app;
      }
    }
    return null;
  }

  @Test
  public void pageListsTheFramesOfAScreenAndStoresAUserLevel() throws Exception {
    create("CP-PB1", 31, node("CP-PB1"));
    create("CP-PB1", 32, node("CP-PB1"));
    ConfigNode standard = node("STANDARD");
    standard.addChild(node("CF1", "$CF_TYPE", "CP-PB1", "$CF_ID", Integer.valueOf(31), "$CELL_X", Integer.valueOf(1), "$CELL_Y", Integer.valueOf(1)));
    standard.addChild(node("CF2", "$CF_TYPE", "CP-PB1", "$CF_ID", Integer.valueOf(32), "$CELL_X", Integer.valueOf(2), "$CELL_Y", Integer.valueOf(1)));
    ConfigNode cs = node("CP-CS");
    cs.addChild(standard);
    create("CP-CS", 5, cs);
    // a PIN configuration with the user levels 0 and 2 makes the pages be built again
    ConfigNode pin = node("CP-PIN");
    pin.addChild(node("LEVEL2", "$PIN", Integer.valueOf(22)));
    WebAppActivator.getCPConfigurable("CP-PIN", -1).setConfig(pin);
    for (int i = 0; i < 100 && page("CP-CS", 5) == null; i++) {
      Thread.sleep(50);
    }
    CFramesCPWebApplication page = page("CP-CS", 5);
    assertNotNull("the screen has its page", page);

    Browser b = new Browser().login("admin", "admin");
    String body = b.get(page.getAlias()).body;
    Matcher combo = Pattern.compile("<select[^>]* name=\"(\\d+)\"").matcher(body);
    assertTrue(body, combo.find());
    String first = combo.group(1);
    assertTrue("a user level per frame", combo.find());
    assertTrue(body, body.contains("<option value=\"2\""));

    b.post("/wgui/main", "cId", "10103", "iId", String.valueOf(page.getWebInstanceId()), "eId", "200", first, "2");
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    assertEquals(Byte.valueOf((byte) 2), ((DefaultCPConfigurable) manager.getApplication("CP-PB1", 31)).getConfig().getProperty("USER_LEVEL"));
  }
}
