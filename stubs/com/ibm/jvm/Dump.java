/*
 * Stand-in for com.ibm.jvm.Dump (the dump API of another JVM): writes the thread stacks and the
 * heap with the standard Java management API, into <mbs.storage.root>/javadumps.
 */
package com.ibm.jvm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import com.sun.management.HotSpotDiagnosticMXBean;

public class Dump {

  /** Writes the stacks of all threads to javacore.<time>.txt. */
  public static void JavaDump() throws IOException {
    ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
    FileWriter out = new FileWriter(dumpFile("javacore", ".txt"));
    try {
      for (int i = 0; i < threads.length; i++) {
        out.write(threads[i].toString());
      }
    } finally {
      out.close();
    }
  }

  /** Writes the heap to heapdump.<time>.hprof. */
  public static void HeapDump() throws IOException {
    // Writes HotSpot hprof; IBM's HeapDump writes its own PHD format.
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dumpFile("heapdump", ".hprof").getPath(), true);
  }

  private static File dumpFile(String prefix, String suffix) {
    File dir = new File(System.getProperty("mbs.storage.root", "storage"), "javadumps");
    dir.mkdirs();
    return new File(dir, prefix + "." + System.currentTimeMillis() + suffix);
  }
}
