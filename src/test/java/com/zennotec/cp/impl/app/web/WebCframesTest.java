/*
 * Tests the web pages of control screens. Each frames page lists the frames of a screen, and each
 * pages page lists the pages of a swap screen, with a user level select for each. screens() runs
 * once: it creates two CP-PB1 frames, screen 5 whose STANDARD layout places them, and screen 8
 * with two SWAP pages, then sets a PIN configuration so the pages are built again. The pages are
 * rebuilt later than that call returns, so page() polls the web access service until the page
 * exists and its HTML has a select. Tests then post a level through the same logged-in Browser and
 * read it back from the application's configuration.
 */
package com.zennotec.cp.impl.app.web;

import static com.zennotec.cp.impl.gui.cf.ControlFramesTest.create;
import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.resprovider.ResourceProvider;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.CPWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.cf.CFramesCPWebApplication;
import com.zennotec.cp.impl.app.web.cfpages.CFPagesCPWebApplication;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of the control screens: a PIN user level per frame of a screen (074,
 * /web/cframes/screen) and per page of a screen (075, /web/pages/screen).
 */
public class WebCframesTest {

  /**
   * The page of the screen, once the web interface has registered it in its group and it shows
   * its lists (the pages are built again on each PIN configuration and shell start), or null.
   */
  static CPWebApplication page(Browser b, int group, String type, int id) throws Exception {
    // Up to 100 rounds, 50 ms apart (about 5 s), before giving up with null.
    for (int n = 0; n < 100; n++) {
      Vector apps = Panel.service(CPWebAccess.class).getApplications(group);
      // Goes from the last element to the first, so of several matching entries the one at the
      // highest index is tried first.
      for (int i = apps.size() - 1; i >= 0; i--) {
        CPWebApplication app = (CPWebApplication) apps.get(i);
        // The check fetches the alias with b, so on success b.body holds that page's HTML, which
        // the tests read next. The && stops before any request for applications of another type or
        // id, and a page with no select yet is passed over until a later round.
        if (type.equals(app.getApplicationType()) && app.getInstanceId() == id && b.get(app.getAlias()).body.contains("<select")) {
          return app;
        }
      }
      Thread.sleep(50);
    }
    return null;
  }

  @BeforeClass
  public static void screens() throws Exception {
    // Panel.context() is called before any application is created, as Browser.base() does before
    // each request.
    Panel.context();
    // Frames 31 and 32 are created first, because screen 5 refers to them through $CF_TYPE and
    // $CF_ID.
    create("CP-PB1", 31, node("CP-PB1"));
    create("CP-PB1", 32, node("CP-PB1"));
    ConfigNode standard = node("STANDARD");
    // Two frames side by side, in cells (1,1) and (2,1), so the frames page should show two
    // selects.
    standard.addChild(node("CF1", "$CF_TYPE", "CP-PB1", "$CF_ID", Integer.valueOf(31), "$CELL_X", Integer.valueOf(1), "$CELL_Y", Integer.valueOf(1)));
    standard.addChild(node("CF2", "$CF_TYPE", "CP-PB1", "$CF_ID", Integer.valueOf(32), "$CELL_X", Integer.valueOf(2), "$CELL_Y", Integer.valueOf(1)));
    ConfigNode cs = node("CP-CS");
    cs.addChild(standard);
    create("CP-CS", 5, cs);
    ConfigNode swap = node("SWAP");
    swap.addChild(node("PAGE1"));
    swap.addChild(node("PAGE2"));
    // A new CP-CS node is built for screen 8; it holds only SWAP, not STANDARD.
    cs = node("CP-CS");
    cs.addChild(swap);
    create("CP-CS", 8, cs);
    // a PIN configuration with the user levels 0 and 2 makes the pages be built again
    ConfigNode pin = node("CP-PIN");
    // Only LEVEL2 is given, with PIN 22; the select then offers value 2, which the tests look for
    // and post.
    pin.addChild(node("LEVEL2", "$PIN", Integer.valueOf(22)));
    WebAppActivator.getCPConfigurable("CP-PIN", -1).setConfig(pin);
  }

  @Test
  public void framesPageListsTheFramesOfAScreenAndStoresAUserLevel() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    CFramesCPWebApplication page = (CFramesCPWebApplication) page(b, 3, "CP-CS", 5);
    assertNotNull("the screen has its page", page);
    String body = b.body;
    // Each level select is named by digits; the first name found is used as the form field in the
    // post below.
    Matcher combo = Pattern.compile("<select[^>]* name=\"(\\d+)\"").matcher(body);
    assertTrue(body, combo.find());
    String first = combo.group(1);
    assertTrue("a user level per frame", combo.find());
    assertTrue(body, body.contains("<option value=\"2\""));

    // The stored value shows that the first select belongs to frame 31, and that the level is kept
    // as a Byte in that frame's own configuration.
    b.post("/wgui/main", "cId", "10103", "iId", String.valueOf(page.getWebInstanceId()), "eId", "200", first, "2");
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    assertEquals(Byte.valueOf((byte) 2), ((DefaultCPConfigurable) manager.getApplication("CP-PB1", 31)).getConfig().getProperty("USER_LEVEL"));
  }

  /** The headline of a frame is the one of the system language. */
  @Test
  public void framesPageShowsTheHeadlinesOfTheSystemLanguage() throws Exception {
    // Text resources go into the resources folder of the run directory: one maps system language 4
    // to de, the other gives frame 31 a German headline.
    File texts = new File(Panel.context().getProperty("cp.run.dir"), "resources");
    texts.mkdirs();
    Files.write(new File(texts, "CP-SYS-PREFS.properties").toPath(), "SYSTEM_LANGUAGE_4=de\n".getBytes());
    Files.write(new File(texts, "CP-PB1_de.properties").toPath(), "31.HEADLINE_TEXT=Licht Flur\n".getBytes());
    Panel.service(ResourceProvider.class).setLocale(Locale.getDefault());
    // Selects system language 4, which the file written above maps to de.
    Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS SYSTEM_LANGUAGE 4 -type byte");
    try {
      // a new PIN configuration builds the pages again
      ConfigNode pin = node("CP-PIN");
      pin.addChild(node("LEVEL2", "$PIN", Integer.valueOf(22)));
      WebAppActivator.getCPConfigurable("CP-PIN", -1).setConfig(pin);
      Browser b = new Browser().login("admin", "admin");
      // Up to 50 tries, each page() call fetching the page into b.body again, until the German
      // headline appears.
      for (int n = 0; n < 50 && !b.body.contains("Licht Flur"); n++) {
        page(b, 3, "CP-CS", 5);
      }
      assertTrue(b.body, b.body.contains("Licht Flur"));
    } finally {
      // Runs even when the assertion fails: the language is set to 5, both files are removed and
      // the provider's locale is set again.
      Panel.command("bje up CP-SYS-PREFS -1 -t CP-SYS-PREFS SYSTEM_LANGUAGE 5 -type byte");
      new File(texts, "CP-SYS-PREFS.properties").delete();
      new File(texts, "CP-PB1_de.properties").delete();
      Panel.service(ResourceProvider.class).setLocale(Locale.getDefault());
    }
  }

  @Test
  public void pagesPageListsThePagesOfASwapScreenAndStoresAUserLevel() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    CFPagesCPWebApplication page = (CFPagesCPWebApplication) page(b, 4, "CP-CS", 8);
    assertNotNull("the screen has its page", page);
    String body = b.body;
    // On the pages page, fields are named by the path SWAP.<page>.USER_LEVEL.
    assertTrue(body, body.contains("name=\"SWAP.PAGE1.USER_LEVEL\""));
    assertTrue(body, body.contains("name=\"SWAP.PAGE2.USER_LEVEL\""));

    b.post("/wgui/main", "cId", "20103", "iId", String.valueOf(page.getWebInstanceId()), "eId", "200", "SWAP.PAGE2.USER_LEVEL", "2");
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // The level lands on the PAGE2 child of SWAP in screen 8's configuration.
    ConfigNode swap = ((DefaultCPConfigurable) manager.getApplication("CP-CS", 8)).getConfig().getChild("SWAP");
    assertEquals(Byte.valueOf((byte) 2), swap.getChild("PAGE2").getProperty("USER_LEVEL"));
  }
}
