/*
 * Registers a Client as a BrowserService and expects the framework to hand it a BrowserWrapper
 * during registration; the wrapper is then activated before each test, and deactivated and
 * unregistered after it. Client callbacks append short strings to a queue, and await consumes that
 * queue until a matching string arrives or 10 seconds pass. The tests load a local page and a
 * missing one, take a JPEG snapshot, use the "browser" console commands through Panel.command, and
 * run "browser update" against an in-process HTTP server.
 */
package com.zennotec.cp.sys.impl.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.browser.BrowserService;
import com.zennotec.cp.sys.browser.BrowserWrapper;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * The system browser wrapper: a registered browser component is handed a wrapper that runs the
 * webview engine (the program named by bje.cp.browsercore.binary) and reports its events back.
 */
public class BrowserWrapperTest {

  /** The browser component: records what the engine reports. */
  static class Client implements BrowserService {
    /**
     * A blocking queue, so await can wait with a timeout; events are consumed in arrival order.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final DefaultCPConfigurable config = new DefaultCPConfigurable("CP-WEB", -1, true);
    BrowserWrapper wrapper;

    Client() {
      // Gives the configurable an empty config node, so getApplicationConfiguration returns one
      // that has a configuration.
      config.setConfig(new ConfigNode());
    }

    public void loadingStatus(int status) {
    }

    public void loadingStarted() {
      events.add("started");
    }

    public void loadingFinished(boolean success) {
      events.add("finished " + success);
    }

    public void pageTitleChanged(String title) {
      events.add("title " + title);
    }

    public void backwardEnabled(boolean on) {
      events.add("back " + on);
    }

    public void forwardEnabled(boolean on) {
    }

    public void pageSizeChanged(int size) {
    }

    public void pagePositionChanged(int pos) {
    }

    public void handleDoubleClick() {
    }

    public void browserError(String msg) {
      events.add("error " + msg);
    }

    public CPConfigurable getApplicationConfiguration() {
      return config;
    }

    public Object getBrowsingProperty(String property) {
      return null;
    }

    public void setBrowserWrapper(BrowserWrapper browserWrapper) {
      wrapper = browserWrapper;
    }

    /**
     * The deadline is fixed once, and each poll waits only for the time left. Events that do not
     * match are thrown away, so awaited events must be asked for in the order they arrive:
     * awaiting "title Panel page" after "finished true" has already arrived would discard it. When
     * poll times out it returns null, and the loop ends in an AssertionError.
     */
    void await(String expected) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      String e;
      while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
        if (e.equals(expected)) {
          return;
        }
      }
      throw new AssertionError("no " + expected);
    }
  }

  private Client client;
  private ServiceRegistration registration;

  @Before
  public void register() throws Exception {
    client = new Client();
    registration = Panel.context().registerService(BrowserService.class.getName(), client, null);
    // The wrapper must have been set by the time registerService returns, and activate is needed
    // before any goToURL.
    assertNotNull(client.wrapper);
    client.wrapper.activate();
  }

  @After
  public void unregister() throws Exception {
    // Teardown runs in reverse order of setup: the wrapper is deactivated before its registration
    // is removed.
    client.wrapper.deactivate();
    registration.unregister();
  }

  @Test
  public void theWrapperLoadsPagesAndTakesSnapshots() throws Exception {
    // The page is written into the directory named by the cp.run.dir system property; its title is
    // the text the "title" event is checked against.
    File page = new File(System.getProperty("cp.run.dir"), "browser-page.html");
    FileWriter w = new FileWriter(page);
    w.write("<html><head><title>Panel page</title></head><body>x</body></html>");
    w.close();
    client.wrapper.goToURL(page.toURI().toString());
    client.await("started");
    client.await("title Panel page");
    client.await("finished true");
    // A second navigation must report that going back is enabled.
    client.wrapper.goToURL("http://127.0.0.1/");
    client.await("back true");
    byte[] jpeg = client.wrapper.getSnapshot();
    assertNotNull(jpeg);
    // Masking with 0xff turns the signed bytes into 0 to 255, so the first two bytes can be
    // compared with 0xFF 0xD8, the JPEG start-of-image marker.
    assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
  }

  @Test
  public void aPageThatCannotBeReadFinishesUnsuccessfully() throws Exception {
    client.wrapper.goToURL(new File(System.getProperty("cp.run.dir"), "no-such-page.html").toURI().toString());
    // A file that does not exist must end with a failed load, not a missing event.
    client.await("finished false");
  }

  @Test
  public void theBrowserCommandsAreOnTheConsole() {
    // An unknown subcommand is answered with an error that also lists the known commands, among
    // them "update"; "items" answers with an empty string.
    String out = Panel.command("browser nosuch");
    assertTrue(out, out.contains("Unrecognized BROWSER command"));
    assertTrue(out, out.contains("update"));
    assertEquals("", Panel.command("browser items"));
  }

  @Test
  public void theUpdateCommandReadsAPageWhoseIconLinkEndsWithAnUnquotedAddress() throws Exception {
    // Port 0 lets the system choose a free port, which is read back for the URL. The served page
    // ends its icon link with an unquoted href directly before the closing bracket.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] page = "<html><head><title>Panel page</title><link rel=\"shortcut icon\" href=/favicon.ico></head></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    try {
      assertEquals("", Panel.command("browser update http://127.0.0.1:" + server.getAddress().getPort() + "/dir/page.html"));
    } finally {
      // Stopping with a delay of 0 shuts the server down at once, even when the assertion failed.
      server.stop(0);
    }
  }
}
