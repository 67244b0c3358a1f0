/*
 * Starts KWebViewMain in its own JVM, with the same java binary and class path as the test, and
 * drives it through its standard input and output. The process prints #WV-started once it is up
 * and answers each command line with the command and OK. next() skips lines that start with [ as
 * log lines. Each test destroys the process in finally, so a failed assertion leaves no child
 * process running.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;

/**
 * The web-view process (107) as the browser service starts it, driven over its standard input.
 */
public class KWebViewMainTest {

  /** The next line the process prints, past its log lines. */
  private static String next(BufferedReader out) throws Exception {
    // At the end of the stream this returns null, which fails the assertEquals in the caller.
    String line = out.readLine();
    while (line != null && line.startsWith("[")) {
      line = out.readLine();
    }
    return line;
  }

  @Test
  public void zoomIsAnswered() throws Exception {
    // The skins folder is a path relative to the working directory, made absolute for the child
    // process.
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dbje.cp.skins.folder=" + new File("039_gui/src/main/resources/skins").getAbsolutePath(),
        "-cp", System.getProperty("java.class.path"), KWebViewMain.class.getName(),
        "--size=9", "--rtl=false", "--watchdog=200", "--kill-limit=150000").start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      assertEquals("#WV-started", next(out));
      OutputStream in = process.getOutputStream();
      // Each command ends in a newline and is flushed; without the flush it could sit in the pipe
      // buffer while next() blocks on a reply.
      in.write("zoom 0.75\n".getBytes());
      in.flush();
      assertEquals("zoom OK", next(out));
      in.write("quit\n".getBytes());
      in.flush();
      assertEquals("quit OK", next(out));
    } finally {
      process.destroy();
    }
  }

  @Test
  public void startsWithoutSizeAndRtl() throws Exception {
    // The same launch, but without --size and --rtl.
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dbje.cp.skins.folder=" + new File("039_gui/src/main/resources/skins").getAbsolutePath(),
        "-cp", System.getProperty("java.class.path"), KWebViewMain.class.getName(),
        "--watchdog=200", "--kill-limit=150000").start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      assertEquals("#WV-started", next(out));
      process.getOutputStream().write("quit\n".getBytes());
      process.getOutputStream().flush();
      assertEquals("quit OK", next(out));
    } finally {
      process.destroy();
    }
  }
}
