package com.zennotec.cp.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The program as the README starts it (its own Java, the program on its classpath), on a fresh run
 * folder and again on the same folder with the applications stored there: the system menu, the
 * applications' first creation, their pages, GUIs, the alarm clock's panel time and the dumps after
 * the restart.
 */
public class RestartTest {

  /**
   * A folder of its own, apart from Panel's target/run, so the child program and the in-JVM
   * framework share no state.
   */
  private final File run = new File("target/run-restart").getAbsoluteFile();
  /**
   * StringBuffer because the reader thread appends while the test thread searches it.
   */
  private final StringBuffer log = new StringBuffer();
  private Process panel;
  private PrintStream console;
  private int port;

  @After
  public void stop() {
    // Stops the child even when the test fails, so no program outlives the test holding ports or
    // the run folder.
    if (panel != null) {
      panel.destroy();
    }
  }

  private void start() throws Exception {
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    panel = program(run, port, log, "-Dbje.automation.debug=true");
    console = new PrintStream(panel.getOutputStream(), true);
    // Waits up to 120 s (1200 × 100 ms).
    assertTrue("the program starts", waitFor("Control panel started"));
  }

  /**
   * Starts the program as the README does (its own Java, the program on its classpath) on the run folder, its
   * web interface on the port, its other ports free, with the further settings; its output goes to the log.
   */
  public static Process program(File run, int port, StringBuffer log, String... settings) throws Exception {
    // Both sockets are open at once, so the two ports differ. getLocalPort still reports the port
    // after close.
    ServerSocket[] free = {new ServerSocket(0), new ServerSocket(0)};
    for (ServerSocket s : free) {
      s.close();
    }
    List<String> line = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dcp.run.dir=" + run, "-Dorg.osgi.service.http.port=" + port, "-Dbje.cp.ncc.rm.port=" + free[0].getLocalPort(),
        "-Dbje.cp.bc.port=" + free[1].getLocalPort()));
    // Settings go before -cp so the JVM takes them as its own options, not as program arguments.
    line.addAll(Arrays.asList(settings));
    line.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
    // Cleared for each start so waitFor only sees output from this run.
    log.setLength(0);
    Process program = new ProcessBuilder(line).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
    // Drains the child's merged output. A full pipe would block the program, so reading must not
    // stop. The thread ends at end of stream.
    new Thread(() -> {
      try {
        for (String text; (text = out.readLine()) != null; ) {
          log.append(text).append('\n');
        }
      } catch (Exception e) {
      }
    }).start();
    return program;
  }

  private boolean waitFor(String text) throws InterruptedException {
    for (int i = 0; i < 1200 && log.indexOf(text) < 0; i++) {
      Thread.sleep(100);
    }
    return log.indexOf(text) >= 0;
  }

  /** Types a console line and waits for what it prints to contain the text. */
  private boolean command(String line, String text) throws InterruptedException {
    // Only output printed after this line is searched, so earlier text cannot satisfy the wait.
    int from = log.length();
    console.println(line);
    // Up to 30 s (300 × 100 ms).
    for (int i = 0; i < 300 && log.indexOf(text, from) < 0; i++) {
      Thread.sleep(100);
    }
    return log.indexOf(text, from) >= 0;
  }

  /** The page of the logged in web portal. */
  private String page(String path) throws Exception {
    String cookie = null;
    // Three requests: the portal entry for a session cookie, the login form, then the wanted page
    // with the same cookie.
    String[][] steps = {{"/web", null}, {"/wgui/main", "cId=10000&eId=200&username=admin&password=admin"}, {path, null}};
    String body = null;
    for (String[] step : steps) {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + step[0]).openConnection();
      // Redirects are not followed, so each response's Set-Cookie can be read.
      c.setInstanceFollowRedirects(false);
      if (cookie != null) {
        c.setRequestProperty("Cookie", cookie);
      }
      if (step[1] != null) {
        c.setDoOutput(true);
        // the HTTP handler of a panel started in this JVM sends no form type of its own
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(step[1].getBytes(StandardCharsets.UTF_8));
      }
      // Keeps only the name=value part. A response without a cookie keeps the previous one.
      cookie = c.getHeaderField("Set-Cookie") != null ? c.getHeaderField("Set-Cookie").split(";")[0] : cookie;
      // getInputStream throws on an error status, so a failing page fails the test.
      body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    return body;
  }

  /** Whether the page shows its form, within ten seconds: a page is made after its application. */
  private boolean served(String path) throws Exception {
    // 50 tries 200 ms apart: about ten seconds plus request time.
    for (int i = 0; i < 50; i++) {
      if (page(path).contains("<form")) {
        return true;
      }
      Thread.sleep(200);
    }
    return false;
  }

  @Test
  public void aFreshPanelAndARestartOnItsFolder() throws Exception {
    if (run.exists()) {
      // Reverse order deletes files before their folders, so each folder is empty when it is
      // deleted.
      Files.walk(run.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
    File des = new File(run, "des.xml");
    run.mkdirs();
    Files.write(des.toPath(), ("<config name=\"CP-DES\"><property key=\"STANDBY\" value=\"true\" type=\"boolean\"/>"
        + "<config name=\"DES1\"><property key=\"TYPE\" value=\"4\" type=\"int\"/>"
        + "<property key=\"IP\" value=\"127.0.0.1\" type=\"string\"/><config name=\"STATION1\"/></config></config>").getBytes());
    start();
    assertTrue("the panel's storage is there", new File(run, "mnt/rw").isDirectory());
    // the system menu button, then its second entry (CP-SYS-PREFS)
    Thread.sleep(3000);
    command("bje mt 170 390 100", "mouse touched");
    Thread.sleep(2000);
    command("bje mt 200 215 100", "mouse touched");
    Thread.sleep(2000);
    assertTrue("the system menu opens the settings", command("bje gcs", "creen: CP-SYS-PREFS"));
    assertTrue(command("bje create CP-DES -1 -f " + des, "create."));
    for (String app : new String[] {"CP-CAM -1", "CP-MOBILE -1", "CP-MSGCNTR 1", "CP-MEDIA -1", "CP-LOG 1", "CP-VOICEMSG 1"}) {
      File config = new File(run, app.split(" ")[0] + ".xml");
      Files.write(config.toPath(), ("<config name=\"" + app.split(" ")[0] + "\"/>").getBytes());
      assertTrue(command("bje create " + app + " -f " + config, "create."));
    }
    // today's alarm a minute ahead in the panel's time (CET), and the scenes
    ZonedDateTime at = ZonedDateTime.now(ZoneId.of("Europe/Berlin")).plusSeconds(60);
    String day = at.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    Files.write(new File(run, "CP-ALARM.xml").toPath(), ("<config name=\"CP-ALARM\"><config name=\"CP-AUTOMATION\"><config "
        + "name=\"CONDITIONS\"><config name=\"PERIODICAL_TIMERS\"><config name=\"TIMERS\"><config name=\"" + day + "\">"
        + "<property key=\"$START_TIME\" value=\"" + at.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        + "\" type=\"string\"/></config></config></config></config><config name=\"SEQUENCES\"/></config></config>").getBytes());
    Files.write(new File(run, "CP-SCN.xml").toPath(), ("<config name=\"CP-SCN\"><config name=\"CP-AUTOMATION\"><config "
        + "name=\"SEQUENCES\"><config name=\"SEQUENCE0\"/></config></config></config>").getBytes());
    for (String app : new String[] {"CP-ALARM 1", "CP-SCN 1"}) {
      assertTrue(command("bje create " + app + " -f " + new File(run, app.split(" ")[0] + ".xml"), "create."));
    }
    assertTrue("the camera page lists the shares", served("/web/apps/camera"));
    // (?s) lets . cross line ends, so the whole log is matched.
    assertFalse("first creations fail nowhere", log.toString().matches("(?s).*(Failed load mobile db|FAILED to init CPWebApplication).*"));
    Thread.sleep(3000);
    // waitFor lets the first program end before the second one starts on the same folder.
    panel.destroy();
    panel.waitFor();

    // Same folder, not cleared: the applications come back from what the first run stored.
    start();
    for (String path : new String[] {"/web/apps/des", "/web/apps/faultalarm?iId=1", "/web/apps/mplayer", "/web/apps/log"}) {
      assertTrue(path + " is served after the restart", served(path));
    }
    assertFalse("the GUIs take their applications", log.toString().matches("(?s).*(FAILED factory.applicationServiceCreated|initFileBrowser).*"));
    // the manager, the settings (the panel's zone) and the notification centre come before the stored applications
    assertFalse("the stored applications find them", log.toString().matches("(?s).*(KApplication\\(.*\\) is null!|SystemSettings service not available!|NotificationCenter not found!).*"));
    assertTrue("the scenes are read", command("bje state CP-SCN 1", "{CP-SCN} [0]"));
    assertTrue("the alarm rings at its time", waitFor("fired: CP-ALARM$" + day));
    // isBefore compares instants, so the zones need not match. The alarm must fire within 10 s of
    // its set time.
    assertTrue("not an hour late", ZonedDateTime.now().isBefore(at.plusSeconds(10)));
    assertTrue(command("bje th", "Threads stack dump stored"));
    // list() returns null if the folder is missing, which fails here with an exception.
    assertTrue(new File(run, "storage/javadumps").list().length > 0);
  }
}
