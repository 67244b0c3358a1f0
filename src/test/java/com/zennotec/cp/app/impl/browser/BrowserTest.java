/*
 * Each test starts a loopback HTTP server that records the requested paths, then creates
 * CP-BROWSER from a saved configuration. That configuration holds a bookmark on that server. The
 * tests then watch the browser through listener callbacks polled with Gui.waitFor. After each test
 * the application is deleted and the server stopped, so every test starts from a fresh browser and
 * an empty request list.
 */
package com.zennotec.cp.app.impl.browser;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.browser.BrowserControlService;
import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.impl.gui.shell.plugins.EventNotificationPlugin;
import com.zennotec.cp.impl.app.rss.RSSTest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * CP-BROWSER (027) as the launcher starts it: it drives the web-view process (107's KWebViewMain)
 * that loads pages from a loopback server.
 */
public class BrowserTest {

  private HttpServer server;
  /**
   * A Vector, because the server's handler thread adds paths while the test thread reads them.
   */
  private final List<String> requested = new Vector<String>();
  private BrowserControlService browser;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port; url() reads the chosen one back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requested.add(exchange.getRequestURI().getPath());
      // Every path gets the same small page, so the test tells loads apart only by the recorded
      // path.
      byte[] page = "<html><head><title>Panel page</title></head><body>Hello</body></html>".getBytes("UTF-8");
      // The length is sent up front, so the body is sent with a fixed length and close() ends the
      // exchange.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    Panel.context();
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // a browser left from an earlier run of the same run folder goes first
    manager.deleteApplication("CP-BROWSER", -1);
    // The configuration is saved under the key "CP-BROWSER_-1" before createApplication, so the
    // new instance -1 starts with the bookmark in it.
    ConfigNode config = node("CP-BROWSER");
    config.addChild(node("BOOKMARK1", "URL", url("/bookmark1.html")));
    ConfigDBUtils.saveConfig(new String[] {"CP-BROWSER_-1"}, config);
    manager.createApplication("CP-BROWSER", -1);
    browser = (BrowserControlService) manager.getApplication("CP-BROWSER", -1);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @After
  public void stop() {
    // Runs even when a test fails, so the next test's createApplication does not meet this
    // instance; stop(0) ends the server at once.
    Panel.service(ApplicationManager.class).deleteApplication("CP-BROWSER", -1);
    server.stop(0);
  }

  @Test
  public void webViewLoadsTheLocationAndReportsTheLoad() throws Exception {
    final List<String> events = new Vector<String>();
    browser.activate(new BrowserListener() {
      public void loadingStatus(int status) {
        events.add("status " + status);
      }
      public void loadingStarted() {
        events.add("started");
      }
      public void loadingFinished(boolean ok) {
        events.add("finished");
      }
      public void pageTitleChanged(int pageId, String pageTitle) {
      }
      public void browserError(String error) {
        events.add("error " + error);
      }
      public CPConfigurable getApplicationConfiguration() {
        return null;
      }
      public Object getBrowsingProperty(String property) {
        return null;
      }
      public void close() {
      }
      public void setWindowId(long id) {
      }
      public void mousePress() {
      }
      public void mouseRelease(boolean outside) {
      }
      public void focusOut() {
      }
      public void move(int x, int y) {
      }
    }, url("/page.html"), "9", false);
    assertTrue(Gui.waitFor(() -> events.contains("finished")));
    // Exactly one request: activating loads the given page and does not fetch the bookmark.
    assertEquals("[/page.html]", requested.toString());
    assertEquals("started", events.get(0));
    assertTrue(events.contains("status 100"));
  }

  @Test
  public void aPageLoadedAgainIsReportedAsLoaded() throws Exception {
    final List<Boolean> loads = new Vector<Boolean>();
    // A dynamic proxy records the loadingFinished flag and answers equals by identity. It returns
    // null for every other call, the same results the anonymous listener above gives.
    browser.activate((BrowserListener) Proxy.newProxyInstance(BrowserListener.class.getClassLoader(),
        new Class[] {BrowserListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("loadingFinished")) {
            loads.add((Boolean) args[0]);
          }
          return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
        }), url("/page.html"), "9", false);
    assertTrue(Gui.waitFor(() -> loads.size() == 1));
    // Loading the URL already shown must still report a finished load, the second entry in loads.
    browser.goToURL(url("/page.html"), -1);
    assertTrue(Gui.waitFor(() -> loads.size() == 2));
    assertEquals(Boolean.TRUE, loads.get(1));
  }

  /**
   * The flag of the request the shell's event notification plug-in shows last, once it is there.
   */
  private static KComponent requestFlag() throws Exception {
    ShellGUITest.shell();
    // getServiceReferences gives null when no plug-in is registered; the loop guard treats that as
    // none found.
    ServiceReference[] refs = Panel.context().getServiceReferences(KStatusBarPlugin.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object plugin = Panel.context().getService(refs[i]);
      if (plugin instanceof EventNotificationPlugin) {
        // The plug-in's private list of shown notifications is read by reflection, and the last
        // entry is the newest request.
        Field f = EventNotificationPlugin.class.getDeclaredField("eventNotifications");
        f.setAccessible(true);
        List<?> items = (List<?>) f.get(plugin);
        // Waits up to five seconds for a notification; null is returned if none appears or no such
        // plug-in is registered.
        if (!Gui.waitFor(() -> !items.isEmpty())) {
          return null;
        }
        Object item = items.get(items.size() - 1);
        Field flag = item.getClass().getDeclaredField("flag");
        flag.setAccessible(true);
        return (KComponent) flag.get(item);
      }
    }
    return null;
  }

  @Test
  public void bookmarkDataPointOpensTheBookmarkInTheBrowserScreen() throws Exception {
    RSSTest.networkUp();
    ((ApplicationService) browser).handleRequest(0, Boolean.TRUE);
    // the user answers the shell's request to show the browser
    Gui.touch(requestFlag(), 10, 10);
    // The touch opens the configured bookmark, which shows up as a request for its path.
    assertTrue(Gui.waitFor(() -> requested.contains("/bookmark1.html")));
    // the screen's job that shows the web view ends before the test deletes the browser
    Object shell = Panel.service(KShell.class);
    // Polls the shell's private job handler every 100 ms, at most 300 times (about 30 seconds),
    // until no job is current.
    Field f = shell.getClass().getDeclaredField("jobWaitDialogHandler");
    f.setAccessible(true);
    Object jobs = f.get(shell);
    Method current = jobs.getClass().getDeclaredMethod("getCurrentJobInfo");
    current.setAccessible(true);
    for (int i = 0; i < 300 && current.invoke(jobs) != null; i++) {
      Thread.sleep(100);
    }
  }
}
