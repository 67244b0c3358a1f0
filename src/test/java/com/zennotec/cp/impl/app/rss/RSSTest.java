/*
 * Tests the CP-FEED news reader against feeds served by a loopback HTTP server. Each test starts a
 * server for one path with serve. Then create signals the network as up and builds a CP-FEED
 * application with one channel pointing at that server. The test polls until the reader holds the
 * expected items and checks their parsed title, summary, link, time or read state. Server and
 * application are kept in fields so stop can tear both down after every test.
 */
package com.zennotec.cp.impl.app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.RSSListener;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.impl.app.mplayer2.MPlayerTest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The news feeds (051, CP-FEED) as the launcher starts them, reading feeds from a loopback HTTP
 * server.
 */
public class RSSTest {

  /**
   * Two items: the first title escapes its ampersand, which the reader must turn back into "Rain &
   * wind", and only the first has a pubDate.
   */
  public static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<rss version=\"2.0\"><channel><title>Local news</title><link>http://127.0.0.1/</link>"
      + "<item><title>Rain &amp; wind</title><link>http://127.0.0.1/1</link>"
      + "<description>Storm ahead</description><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate></item>"
      + "<item><title>Market</title><link>http://127.0.0.1/2</link><description>Prices</description></item>"
      + "</channel></rss>\n";

  private HttpServer server;
  private ApplicationService app;

  /** The panel's network comes up, as the firmware's event pipe tells. */
  public static void networkUp() throws Exception {
    // Opened in append mode, so the line is added after whatever the pipe file already holds.
    OutputStream out = new FileOutputStream(new File(System.getProperty("cp.run.dir"), "static/evpipe"), true);
    out.write("#NET# eth0 up\n".getBytes());
    out.close();
    // Fails the caller unless the firmware handler reports the network up within waitFor's limit;
    // create calls this before it builds the application.
    assertTrue(Gui.waitFor(() -> Panel.service(FirmwareHandler.class).checkNetworkState()));
  }

  /** A loopback HTTP server answering the path with the body. */
  public static HttpServer serve(String path, String body) throws Exception {
    // Encoded once, so the Content-Length sent is the UTF-8 byte count rather than the character
    // count.
    final byte[] bytes = body.getBytes("UTF-8");
    // Port 0 lets the system pick a free port, which create reads back through getAddress; backlog
    // 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** CP-FEED with the one channel of the path on the server, the network up. */
  public static ApplicationService create(HttpServer server, String path, boolean top) throws Exception {
    Panel.context();
    networkUp();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    return AlarmClockTest.create("CP-FEED", 1, AlarmClockTest.tree(AlarmClockTest.node("CP-FEED"),
        AlarmClockTest.node("CHANNEL1", "URL", url, "IS_TOP", Boolean.valueOf(top))));
  }

  @After
  public void stop() {
    if (app != null) {
      // Stopped before it is deleted; both fields stay null if a test fails before assigning them,
      // so these checks skip what was never created.
      app.internalStopApp();
      app.deleteApp();
    }
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void feedIsReadAndItsItemsListed() throws Exception {
    // Vector's synchronized methods let the listener's adds and the polling lambda's reads share
    // the list.
    final Vector<RSSFeed> updated = new Vector<RSSFeed>();
    server = serve("/news.xml", RSS);
    app = create(server, "/news.xml", false);
    final RSSReader reader = (RSSReader) app;
    reader.addRSSListener(new RSSListener() {
      public void feedUpdated(RSSFeed feed) {
        updated.add(feed);
      }
      public void feedsUpdated(RSSFeed[] feeds) {
      }
    }, false);
    // Waits until the first update notice carries both items of RSS.
    assertTrue(Gui.waitFor(() -> !updated.isEmpty() && updated.get(0).getItemsCount() == 2));
    RSSFeed feed = reader.getFeeds()[0];
    RSSItem[] items = feed.getAllItems();
    assertEquals("Rain & wind", items[0].getTitle());
    assertEquals("Storm ahead", items[0].getSummary());
    assertEquals("Market", items[1].getTitle());
    // Only the second item is marked, so exactly one read item is expected and the first stays
    // unread.
    reader.setRead(items[1]);
    assertTrue(items[1].isRead());
    assertFalse(items[0].isRead());
    assertEquals(1, feed.getReadItems().length);
  }

  @Test
  public void atomFeedIsRead() throws Exception {
    server = serve("/atom.xml", "<?xml version=\"1.0\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom news</title>"
        + "<updated>2026-12-07T10:00:00Z</updated>"
        + "<entry><title>Snow</title><id>urn:1</id><link href=\"http://127.0.0.1/snow\"/>"
        + "<updated>2026-12-07T09:30:00+01:00</updated><summary>Cold</summary></entry></feed>\n");
    app = create(server, "/atom.xml", false);
    final RSSReader reader = (RSSReader) app;
    // Polls until the one channel holds the one entry; the Atom entry's title, link href and
    // updated time must land in the same item fields an RSS item uses.
    assertTrue(Gui.waitFor(() -> reader.getFeeds().length == 1 && reader.getFeeds()[0].getItemsCount() == 1));
    RSSItem item = reader.getFeeds()[0].getAllItems()[0];
    assertEquals("Snow", item.getTitle());
    assertEquals("http://127.0.0.1/snow", item.getLink());
    assertEquals(1796632200000L, item.getTime());
  }

  @Test
  public void summaryKeepsTheTextAfterAnAmpersand() throws Exception {
    server = serve("/talks.xml", "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Talks</title>"
        + "<item><title>Talk</title><link>http://127.0.0.1/t</link><description>Q&amp;A tonight</description></item>"
        + "</channel></rss>\n");
    app = create(server, "/talks.xml", false);
    final RSSReader reader = (RSSReader) app;
    assertTrue(Gui.waitFor(() -> reader.getFeeds().length == 1 && reader.getFeeds()[0].getItemsCount() == 1));
    // The &amp; entity inside the description must come back as a plain ampersand, with the text
    // after it kept.
    assertEquals("Q&A tonight", reader.getFeeds()[0].getAllItems()[0].getSummary());
  }

  @Test
  public void aFeedWithoutXmlDeclarationIsRead() throws Exception {
    server = serve("/plain.xml", "<rss version=\"2.0\"><channel><title>Plain</title>"
        + "<item><title>Fog</title><link>http://127.0.0.1/f</link><description>Grey</description></item>"
        + "</channel></rss>\n");
    // Parsing must not depend on the <?xml ?> declaration that the other feeds start with.
    app = create(server, "/plain.xml", false);
    final RSSReader reader = (RSSReader) app;
    assertTrue(Gui.waitFor(() -> reader.getFeeds().length == 1 && reader.getFeeds()[0].getItemsCount() == 1));
    assertEquals("Fog", reader.getFeeds()[0].getAllItems()[0].getTitle());
  }

  @Test
  public void aReplyThatIsNoFeedIsReported() throws Exception {
    // The server and application are set up inside the lambda handed to MPlayerTest.notification,
    // whose result is the notification checked below. Assigning the fields here keeps stop able to
    // clean up.
    NotificationData data = MPlayerTest.notification("CP-FEED", () -> {
      server = serve("/page.html", "<?xml version=\"1.0\"?>\n<html><body>No news</body></html>\n");
      app = create(server, "/page.html", false);
      return null;
    });
    assertEquals("RSS.Message.INCORRECT_SERVER_REPLY", ((SystemNotificationData) data).getAppSubType());
    // A reply that is no feed still leaves the channel in getFeeds, with zero items.
    assertEquals(0, ((RSSReader) app).getFeeds()[0].getItemsCount());
  }
}
