package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.launcher.Panel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: another phone on loopback (a door station, a second panel), the linphonec stand-in
 * at its own address and a free port, typed to as a user does; and the panel's SIP address.
 */
public class Station {

  private static String panel;

  public final String address;
  public final int port;
  private final PrintStream in;
  private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();

  /** Answers every call at once with -a. */
  public Station(String address, String... options) throws Exception {
    this.address = address;
    this.port = freePort();
    String[] cmd = new String[options.length + 1];
    // A relative path, resolved against the working directory of the test run.
    cmd[0] = "stubs/bin/linphonec";
    System.arraycopy(options, 0, cmd, 1, options.length);
    // Errors are merged into the output, so await sees them as well.
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
    builder.environment().put("LINPHONEC_ADDR", address);
    Process process = builder.start();
    in = new PrintStream(process.getOutputStream(), true);
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // Output is read on its own thread, so the process never blocks on a full pipe and await can
    // time out.
    Thread lines = new Thread(() -> {
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          out.add(line);
        }
      } catch (Exception e) {
        // the station is gone
      }
    });
    // Daemon, so the reader does not keep the JVM alive.
    lines.setDaemon(true);
    lines.start();
    // The port is set and confirmed before the station is used.
    type("ports sip " + port);
    await("Setting sip port");
    // The process is ended only when the JVM ends.
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
  }

  /** The panel's SIP address, at a free port that "lp port" gives it. */
  public static synchronized String panel() throws Exception {
    // The panel's port is set once per JVM; later calls give the same address.
    if (panel == null) {
      int port = freePort();
      Panel.command("lp port " + port);
      panel = "sip:panel@127.0.0.1:" + port;
    }
    return panel;
  }

  private static int freePort() throws Exception {
    // Port 0 gives a free port; the socket is closed on return, so the port is only free at that
    // moment.
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  public void type(String line) {
    in.println(line);
  }

  /** Calls the panel, again while its back end is starting and no one is there, until it rings. */
  public void callPanel() throws Exception {
    for (int i = 0; i < 20; i++) {
      type("call " + panel());
      // "error." means no one answered; it is tried 20 times, 500 ms apart.
      if (await("ringing.", "error.").endsWith("ringing.")) {
        return;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("the panel does not ring");
  }

  /** The next line the station prints that holds one of the texts, waited for up to ten seconds. */
  public String await(String... texts) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // Lines without any of the texts are dropped.
    for (String line; (line = out.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
      for (String text : texts) {
        if (line.contains(text)) {
          return line;
        }
      }
    }
    throw new AssertionError("the station at " + address + " printed no " + String.join(" or ", texts));
  }
}
