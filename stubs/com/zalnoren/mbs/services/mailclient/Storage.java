/*
 * Stand-in for the maker's mail storage (com.zalnoren.mbs.services.mailclient): the headers of an
 * account's messages kept per folder in a file below the account's storage folder.
 */
package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.pm.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;

public class Storage {

  private final File dir;

  Storage(File dir) {
    this.dir = dir;
  }

  /** The headers saved in the folder (the filter and sort settings are not used). */
  public synchronized ShortMessageInfo[] findMessages(Dictionary filter, String folder, boolean headersOnly,
      ProgressMonitor monitor) throws Exception {
    File file = new File(dir, folder + ".headers");
    if (!file.exists()) {
      return new ShortMessageInfo[0];
    }
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
    try {
      ArrayList list = (ArrayList) in.readObject();
      return (ShortMessageInfo[]) list.toArray(new ShortMessageInfo[list.size()]);
    } finally {
      in.close();
    }
  }

  /** Keeps the given headers (the newest maxCount) as the folder's content and returns them. */
  public synchronized ShortMessageInfo[] saveHeaders(ShortMessageInfo[] infos, String folder, int maxCount)
      throws Exception {
    ArrayList list = new ArrayList(Arrays.asList(infos == null ? new ShortMessageInfo[0] : infos));
    while (list.size() > maxCount) {
      list.remove(0);
    }
    dir.mkdirs();
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, folder + ".headers")));
    try {
      out.writeObject(list);
    } finally {
      out.close();
    }
    return (ShortMessageInfo[]) list.toArray(new ShortMessageInfo[list.size()]);
  }

  /** Downloaded messages are held in memory only: there is no temporary file to remove. */
  public void cleanTemporary(ShortMessageInfo[] infos) {
  }

  void remove() {
    File[] files = dir.listFiles();
    for (int k = 0; files != null && k < files.length; k++) {
      files[k].delete();
    }
    dir.delete();
  }
}
