/*
 * Serves a feed from RSSTest on a local HttpServer and creates a CP-FEED application over it. It
 * finds the RSSReaderGUIFactory among the registered GUI factories and builds the full and compact
 * screens on the GUI thread. The full-screen test waits for one feed with two items, shows its
 * items and checks the order of the visible list. The compact tests wait for a title, once
 * starting from a stored feed index past the feeds that exist. Each test deactivates its screen,
 * and stop() stops and deletes the application and stops the server.
 */
package com.zennotec.cp.impl.gui.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.impl.app.guimodel.ApplicationContextImpl;
import com.zennotec.cp.impl.app.rss.RSSTest;
import com.zennotec.cp.launcher.Panel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The news feeds' Qt screens (121) on the CP-FEED service, its feed served on loopback.
 */
public class RSSReaderGUITest {

  /**
   * Held in fields so stop() can release them after every test, including one that fails after
   * creating them.
   */
  private HttpServer server;
  private ApplicationService app;

  /**
   * Returns the first registered GUI factory that is an RSSReaderGUIFactory, or fails with
   * AssertionError.
   */
  private RSSReaderGUIFactory factory() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null);
    for (int i = 0; i < refs.length; i++) {
      Object f = Panel.context().getService(refs[i]);
      if (f instanceof RSSReaderGUIFactory) {
        return (RSSReaderGUIFactory) f;
      }
    }
    throw new AssertionError("no CP-FEED screen");
  }

  @After
  public void stop() {
    // The null checks cover a test that failed before creating these.
    if (app != null) {
      app.internalStopApp();
      app.deleteApp();
    }
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void fullScreenListsTheFeedAndItsItems() throws Exception {
    server = RSSTest.serve("/full.xml", RSSTest.RSS);
    app = RSSTest.create(server, "/full.xml", false);
    final RSSReaderGUIFactory factory = factory();
    final RSSReaderFullGUI gui = Gui.call(() ->
        (RSSReaderFullGUI) factory.createApplicationGUI(new ApplicationContextImpl(null, app, factory, null), 1));
    RSSFullPanel panel = null;
    // Keeps the last RSSFullPanel among the root panel's direct children; if there is none, panel
    // stays null and the wait below fails.
    for (Object child : gui.rootPanel.childItems()) {
      if (child instanceof RSSFullPanel) {
        panel = (RSSFullPanel) child;
      }
    }
    final RSSFullPanel full = panel;
    // waitFor repeats the check, and the inner Gui.call reads the list on the GUI thread each
    // time.
    assertTrue(Gui.waitFor(() -> Gui.call(() -> full.feedsList.getElements().length == 1
        && ((RSSFeed) full.feedsList.getElements()[0]).getItemsCount() == 2)));
    final RSSFeed feed = (RSSFeed) full.feedsList.getElements()[0];
    // showItems and the search for the visible KList run in one GUI call, so the list read is the
    // one just shown.
    Object[] rows = Gui.call(() -> {
      full.showItems(feed);
      for (Object child : full.childItems()) {
        if (child instanceof KList && ((KList) child).isVisible()) {
          return ((KList) child).getElements();
        }
      }
      return null;
    });
    // each item and its summary, the newest first (the undated one has the feed's time)
    assertEquals(4, rows.length);
    assertEquals("Market", ((RSSItem) rows[0]).getTitle());
    assertEquals("Rain & wind", ((RSSItem) rows[2]).getTitle());
    Gui.run(gui::deactivate);
  }

  @Test
  public void compactScreenShowsAnItemOfTheTopFeed() throws Exception {
    server = RSSTest.serve("/top.xml", RSSTest.RSS);
    app = RSSTest.create(server, "/top.xml", true);
    final RSSReaderGUIFactory factory = factory();
    final RSSReaderCompactGUI gui = Gui.call(() ->
        (RSSReaderCompactGUI) factory.createApplicationGUI(new ApplicationContextImpl(null, app, factory, null), 2));
    final RSSCompactPanel panel = (RSSCompactPanel) gui.getUI();
    assertTrue(Gui.waitFor(() -> Gui.call(() -> panel.titleLabel.getText() != null)));
    String title = Gui.call(() -> panel.titleLabel.getText());
    // Either of the feed's titles is accepted, since which item shows first is not fixed by the
    // test.
    assertTrue(title, title.equals("Rain & wind") || title.equals("Market"));
    Gui.run(gui::deactivate);
  }

  @Test
  public void compactScreenShowsAnItemWhenItsLastFeedIsGone() throws Exception {
    server = RSSTest.serve("/top.xml", RSSTest.RSS);
    app = RSSTest.create(server, "/top.xml", true);
    final RSSReaderGUIFactory factory = factory();
    final ApplicationContextImpl ctx = new ApplicationContextImpl(null, app, factory, null);
    // kept from a showing when there were three feeds
    ctx.setAttribute("compactApplication.currentFeed", Integer.valueOf(2));
    // The context holds index 2 while only one feed is served, so the screen starts from an
    // out-of-range feed index; a title appearing is all that is required.
    final RSSReaderCompactGUI gui = Gui.call(() -> (RSSReaderCompactGUI) factory.createApplicationGUI(ctx, 2));
    final RSSCompactPanel panel = (RSSCompactPanel) gui.getUI();
    assertTrue(Gui.waitFor(() -> Gui.call(() -> panel.titleLabel.getText() != null)));
    Gui.run(gui::deactivate);
  }
}
