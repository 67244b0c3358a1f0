/*
 * Stand-in for the maker's DB manager service (com.zalnoren.mbs.services.db.DBManager): hands
 * out named tree databases (DB) kept in files. A DB named N lives in the file N.db of the DB
 * folder, "db" in the run folder (system property cp.run.dir, default "run"), or of the folder
 * the caller gives. Users of the same file share one DB; it is written to its file shortly after
 * each change, when the last user releases it, when the manager closes and at JVM exit.
 * Registered by this package's Activator.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DBManager {

  /** Delay of the write after a change, in ms. */
  private static final long FLUSH_DELAY = 200;

  private final File dir;
  private final Map<File, DB> open = new HashMap<File, DB>();
  private final Set<DB> dirty = new LinkedHashSet<DB>();
  private ScheduledExecutorService flusher;
  private Thread exitHook;

  public DBManager() {
    this(new File(System.getProperty("cp.run.dir", "run"), "db"));
  }

  public DBManager(File dir) {
    this.dir = dir;
    flusher = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "DBManager flush");
      t.setDaemon(true);
      return t;
    });
    exitHook = new Thread(this::flushAll, "DBManager exit flush");
    Runtime.getRuntime().addShutdownHook(exitHook);
  }

  public DB getCustomDB(String name) throws IOException {
    return getCustomDB(name, dir, true);
  }

  /**
   * @param create accepted for the platform's signature; a missing DB is always created
   */
  public DB getCustomDB(String name, boolean create) throws IOException {
    return getCustomDB(name, dir, create);
  }

  /**
   * @param folder the folder of the DB file
   */
  public DB getCustomDB(String name, File folder) throws IOException {
    return getCustomDB(name, folder, true);
  }

  /**
   * @param folder the folder of the DB file
   * @param create accepted for the platform's signature; a missing DB is always created
   */
  public synchronized DB getCustomDB(String name, File folder, boolean create) throws IOException {
    if (name == null || name.length() == 0) {
      throw new IOException("No DB name");
    }
    File file = new File(folder, name.endsWith(".db") ? name : name + ".db").getCanonicalFile();
    DB db = open.get(file);
    if (db == null) {
      db = new DB(name, file, this);
      open.put(file, db);
    }
    db.users++;
    return db;
  }

  /**
   * Releases a DB got from getCustomDB; the last release writes it to its file.
   */
  public void ungetCustomDB(DB db) throws IOException {
    if (db == null) {
      return;
    }
    boolean last;
    synchronized (this) {
      last = db.users > 0 && --db.users == 0;
      if (last) {
        open.remove(db.getFile());
        dirty.remove(db);
      }
    }
    if (last) {
      db.flush();
    }
  }

  /**
   * Releases the DB of that name in the DB folder, got from getCustomDB(name).
   */
  public void ungetCustomDB(String name) throws IOException {
    DB db;
    synchronized (this) {
      db = open.get(new File(dir, name.endsWith(".db") ? name : name + ".db").getCanonicalFile());
    }
    ungetCustomDB(db);
  }

  void scheduleFlush(DB db) {
    synchronized (this) {
      if (flusher != null) {
        if (dirty.add(db)) {
          flusher.schedule(() -> flush(db), FLUSH_DELAY, TimeUnit.MILLISECONDS);
        }
        return;
      }
    }
    // closed: write at once
    try {
      db.flush();
    } catch (IOException e) {
      System.out.println("[ERROR] DBManager: cannot write " + db.getFile() + ": " + e);
    }
  }

  private void flush(DB db) {
    synchronized (this) {
      if (!dirty.remove(db)) {
        return;
      }
    }
    try {
      db.flush();
    } catch (IOException e) {
      System.out.println("[ERROR] DBManager: cannot write " + db.getFile() + ": " + e);
    }
  }

  private void flushAll() {
    List<DB> pending;
    synchronized (this) {
      pending = new ArrayList<DB>(dirty);
    }
    for (int i = 0; i < pending.size(); i++) {
      flush(pending.get(i));
    }
  }

  /**
   * Writes every changed DB and stops the background writer.
   */
  void close() {
    flushAll();
    synchronized (this) {
      if (flusher != null) {
        flusher.shutdown();
        flusher = null;
      }
    }
    try {
      Runtime.getRuntime().removeShutdownHook(exitHook);
    } catch (IllegalStateException e) {
      // the JVM is exiting already
    }
  }
}
