/*
 * Pairs a cached GUI screen with its RAM estimate and its context, and keeps a static total over
 * live wrappers: the constructor adds the size and dispose subtracts it. checkCacheLimits compares
 * that total with the limit and picks screens to evict. It prefers the single smallest screen that
 * covers the excess, and otherwise takes the first screens in list order until their sizes add up.
 * Screens whose application type is CP-WELCOME are never picked.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class ApplicationGUIMemoryWrapper {
  /**
   * Read once, when the class loads, from the system property bje.cp.app.screencache.limit. The
   * default is 150000000 bytes.
   */
  static long MAX_CACHE_SIZE = Long.getLong("bje.cp.app.screencache.limit", 150000000L);
  static String NEVER_CLEAN = "CP-WELCOME";
  
  ApplicationGUI gui;
  long usedRam;
  ApplicationContext ctx;
  /**
   * Stays accurate only if dispose is called exactly once for each constructed wrapper; a second
   * call subtracts the size again.
   */
  static long allCacheRam = 0;

  ApplicationGUIMemoryWrapper(ApplicationGUI gui, long usedRam, ApplicationContext ctx) {
    this.gui = gui;
    this.usedRam = usedRam;
    this.ctx = ctx;
    allCacheRam += usedRam;
  }

  public void dispose() {
    allCacheRam -= usedRam;
    gui = null;
    ctx = null;
  }
  
  public String toString() {
    return "\ntype=" + ((CPState)gui).getType() +
           ", instanceid=" + ((CPState)gui).getInstanceId() +
           ", consumes=" + usedRam + " bytes";
  }

  /**
   * Returns null when the total is within the limit. Example: a total of 160000000 against
   * 150000000 gives a diff of 10000000, so a 12000000-byte screen can satisfy it alone. It only
   * chooses wrappers and does not dispose or remove them.
   */
  public static ApplicationGUIMemoryWrapper[] checkCacheLimits(LinkedList guiScreens) {
    long diff = Math.max(0, allCacheRam - MAX_CACHE_SIZE);
    if(KShellImpl.CACHE_DEBUG) {
      System.out.println("[  CACHE] - contents: " + guiScreens); 
      System.out.println("[  CACHE] - Current cache RAM   is " + allCacheRam + " bytes");
      System.out.println("[  CACHE] - Current cache LIMIT is " + MAX_CACHE_SIZE + " bytes");
      System.out.println("[  CACHE] - Current cache TO CLEAR " + diff + " bytes");
    }
    if(diff == 0) {
      return null;
    } 

    // try to find the smallest screen that
    // will satisfy the diff requirements
    ApplicationGUIMemoryWrapper smallest = findSmallestBut(guiScreens, diff);
    if(smallest != null) {
      return new ApplicationGUIMemoryWrapper[] { smallest };
    } else {
      // no single screen satisfies the requirements.
      // try to find first screens that in SUM satisfy it
      return findFirst(guiScreens, diff);
    }
  }
  
  private static ApplicationGUIMemoryWrapper findSmallestBut(LinkedList guiScreens, long size) {
    ApplicationGUIMemoryWrapper found = null;
    
    // the last two screens are never considered
    for(ListIterator it = guiScreens.listIterator(); it.hasNext(); ) {
      // Stops before the last two entries. With five screens only indices 0 to 2 are checked, and
      // with two or fewer none are checked, so null is returned.
      if((it.nextIndex()+2) >= guiScreens.size()) break;
      ApplicationGUIMemoryWrapper next = (ApplicationGUIMemoryWrapper)it.next();
      // do not clean the NEVER_CLEAN application
      if(!((DefaultCPConfigurable)next.ctx.getApplicationService()).getType().equals(NEVER_CLEAN) && next.usedRam >= size) {
        if(found == null) {
          found = next;
        } else {
          if(found.usedRam > next.usedRam) {
            found = next;
          }
        }
      }
    }
    
    return found;
  }
  
  /**
   * Scans every entry, the last two included, and stops once the freed total reaches size or the
   * list ends. It may therefore return less than needed, or an empty array.
   */
  private static ApplicationGUIMemoryWrapper[] findFirst(LinkedList guiScreens, long size) {
    Vector apps = new Vector(2);
    ListIterator it = guiScreens.listIterator();
    
    for(long freed = 0; it.hasNext() && freed < size; ) {
      ApplicationGUIMemoryWrapper next = (ApplicationGUIMemoryWrapper)it.next();
      // do not clean the NEVER_CLEAN application
      if(!((DefaultCPConfigurable)next.ctx.getApplicationService()).getType().equals(NEVER_CLEAN)) {
        apps.addElement(next);
        freed += next.usedRam;
      }
    }
    
    ApplicationGUIMemoryWrapper[] result = new ApplicationGUIMemoryWrapper[apps.size()];
    apps.copyInto(result);
    return result;
  }
}
