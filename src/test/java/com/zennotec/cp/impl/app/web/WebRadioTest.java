package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The web radio page /web/apps/radio (093, CP-RADIO) and the image message page /web/apps/imagemsg
 * (082, CP-GFXMSG) through the launcher and real HTTP. Nothing in the tree makes these
 * applications, so the test registers a factory of plain application services for them.
 */
public class WebRadioTest {

  /**
   * page() sets both fields and stop() uses them, so every test must go through page() first.
   */
  private ServiceRegistration registration;
  private String type;

  /** Plain application services of the type, holding only their configuration. */
  static class PlainFactory implements ApplicationFactory {
    public String[] getApplicationTypes() {
      return new String[] {"CP-RADIO", "CP-GFXMSG"};
    }
    public int getInstanceType(String applicationType) {
      return 1;
    }
    public int getConfigurationPriority(String applicationType) {
      return 1000;
    }
    public ApplicationService createApplicationService(String applicationType, int instanceType) {
      return new ApplicationService(applicationType, -1, this) {
        public StateNode getState() {
          return null;
        }
        public void handleRequest(int datapointID, Object value) {
        }
      };
    }
  }

  @After
  public void stop() {
    // The application is deleted while its factory is still registered, before the registration
    // goes.
    Panel.service(ApplicationManager.class).deleteApplication(type, -1);
    registration.unregister();
  }

  /** The page of the application, once it shows the field. */
  private Browser page(String type, String path, String field) throws Exception {
    this.type = type;
    // Puts back the default portal login, so admin/admin below works.
    new WebPortalTest().defaultPortalConfig();
    registration = Panel.context().registerService(ApplicationFactory.class.getName(), new PlainFactory(), null);
    // The configuration is saved under "<type>_-1" before the application is created, so the
    // application starts with it.
    ConfigDBUtils.saveConfig(new String[] {type + "_-1"}, AlarmClockTest.node(type));
    Panel.service(ApplicationManager.class).createApplication(type, -1);
    Browser b = new Browser().login("admin", "admin");
    // the page comes with the application's create event
    for (int i = 0; i < 50 && !b.get(path).body.contains("name=\"" + field + "\""); i++) {
      Thread.sleep(100);
    }
    // The body is the failure message, so a wrong status shows what the page answered.
    assertEquals(b.body, 200, b.status);
    return b;
  }

  private Object stored(String field) {
    return Panel.service(ApplicationManager.class).getApplication(type, -1).getConfig().getProperty(field);
  }

  @Test
  public void radioPageStoresTheDefaultVolume() throws Exception {
    Browser b = page("CP-RADIO", "/web/apps/radio?iId=-1", "DEFAULT_VOL");
    b.post("/wgui/main", "cId", "56099", "iId", "-1", "eId", "200", "DEFAULT_VOL", "70");
    // The posted text "70" is kept as a Byte, not as a string.
    assertEquals(Byte.valueOf((byte) 70), stored("DEFAULT_VOL"));
  }

  @Test
  public void imageMessagePageStoresTheUserLevel() throws Exception {
    Browser b = page("CP-GFXMSG", "/web/apps/imagemsg?iId=-1", "USER_LEVEL");
    b.post("/wgui/main", "cId", "42099", "iId", "-1", "eId", "200", "USER_LEVEL", "2");
    assertEquals(Byte.valueOf((byte) 2), stored("USER_LEVEL"));
  }
}
