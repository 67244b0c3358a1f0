package com.zennotec.cp.impl.sys.linphone;

import com.zalnoren.util.ref.Log;

import java.util.Vector;

import org.osgi.framework.BundleContext;

public class Logger {
	public static boolean DEBUG = false;
	public static boolean onConsole = false;

	public static final boolean FULL_DEBUG=false;

	private static Log log;

  /*
   * Cached debug property flags and their names, indexed by the value
   * returned from addDebugProperty.
   */
	public static boolean[] dbgProps = null;
	public static String[] dbgPropsNames = null;
  public static volatile int dbgPropsCount = 0;

  static boolean showFullTrace = true;

	/** a Thread Local storage to "store" the number of tabs */
	static ThreadLocal tl = new ThreadLocal();

	/**
	 * a class for keeping log details cached for tabbing when printing the
	 * log into the console
	 */
  static class LogInfo {
    public Vector in = new Vector();

    public int level = 0;
   }

	/**
	 * a class for keeping details about each log print
	 */
	 static class LogMsg {


	   /**
	    * 0 - method enter, 1 - debug message, 2 - method leave
	    */
	   public int type;
	   public String file;
	   public String method;

	   public String cl;

	   /**
	    * for debug messages only
	    */
	   public String msg;
	   public int line;
	   public Throwable ex;

	   LogMsg(int type, int level, String file, int line, String cl, String method, String msg, Throwable ex) {
	     this(type, level, file, line, cl, method);
	     this.msg = msg;
	     this.ex = ex;
	   }

	   LogMsg(int type, int level, String file, int line, String cl, String method) {
	     this.type = type;
	     this.file = file;
	     this.line = line;
	     this.cl = cl;
	     this.method = method;
	     msg = null;
	     ex = null;
	   }

	   public String toString() {
	     return new StringBuffer().append(file).append(":").append(line).toString();
	   }
	 }

  /**
   * Returns the log info of the current thread, creating it if needed.
   */
	 private static LogInfo getTabCount() {
     // The LogInfo is per thread, so the tab level and the pending entries of one thread never mix
     // with another's; nothing here removes it from the thread.
     LogInfo li = (LogInfo)tl.get();
      if (li == null) {
          li = new LogInfo();
          tl.set(li);
      }
      return li;
   }

	 /**
	  * Increases the number of tabs. The TL storage is used with No guarantee
	  * that the the local storage of the log tabs will be cleared.
	  *
	  */
	 public static void incTabLevel(String file, int line, String cl, String method) {
      LogInfo li = getTabCount();
      // The level is raised before the entry is built, so an entry made at level 0 is stored with
      // level 1; the stored level is not read when printing.
      li.level++;
      LogMsg n = null;
      n = new LogMsg(0, li.level, file, line, cl, method);
      // Enter entries are only queued here; nothing is printed until the outermost leave brings
      // the level back to zero.
      li.in.addElement(n);
   }

  private static void printUnprinted(Vector unprinted, int level, StringBuffer msg) {
    if (unprinted.size() > 0) {
      for (int i=0; i<unprinted.size(); i++) {
        // The oldest queued entry gets the lowest level; with level 5 and three entries, they
        // print at levels 2, 3 and 4.
        int realLevel = level - (unprinted.size()-i);
        LogMsg mm = (LogMsg) unprinted.elementAt(i);
        printCMFL(0, realLevel, msg, mm);
      }
      unprinted.clear();
    }
  }

  private static void printCMFL(int type, int level, StringBuffer msg, LogMsg m) {
      addTabs(level, msg);
    boolean suppress=false;
    switch (type) {
      case 0 :
        msg.append("");
        break;
      case 2 :
        msg.append("}\r\n");
        break;
      case 3 :
        msg.append("{}\r\n");
        break;
      default :
        msg.append("???");
        break;
    }
    // suppress is never set, so the class, method, file and line are appended for every type.
    if (!suppress) {
      msg.append(m.cl).append('.').append(m.method).
      append('(').append(m.file).append(":").append(m.line).append(") {\r\n");
    }
   }

	/**
	 * Decreases the number of tabs. The TL storage is used with No garantee
	 * that the the local storage of the log tabs will be cleared.
	 * When the level drops to zero the collected entries are printed.
	 */
	 public static void decTabLevel(String file, int line, String cl, String method) {
	     LogInfo li = getTabCount();
      // A leave without a matching enter drives the level below zero; the queue is then not
      // flushed until the level returns to exactly zero.
      li.level--;

      LogMsg n = null;
      n = new LogMsg(2, li.level, file, line, cl, method);
      if (n != null) {
        li.in.addElement(n);
      }
      // Only the outermost leave prints, so one call tree comes out as a single console write
      // instead of being interleaved with other threads line by line.
      if (li.level == 0) {
        int level = 0;
        StringBuffer msg = new StringBuffer();
        // Entries are taken from the front in queue order, so enter, message and leave entries
        // nest as they were recorded; the printing level here is rebuilt from the entry types, not
        // from their stored levels.
        while (li.in.size() > 0) {
          LogMsg m = (LogMsg)li.in.elementAt(0);
          boolean hasMsg = false;

          li.in.removeElementAt(0);

          if (m != null) {
            switch (m.type) {
              case 0: {
                msg.append("\r\n");
                addTabs(level, msg);
                msg.append(m.cl).append('.').append(m.method).
                    append('(').append(m.file).append(":").
                    append(m.line).append(") {");
                level++;
                break;
              }
              case 2: {
                level--;
                // A leave that directly follows its own enter closes on the same line, giving "m()
                // {}"; otherwise the brace goes on a new line at the outer indent.
                if (msg.length()>0 && msg.charAt(msg.length()-1)!='{') {
                  msg.append("\r\n");
                  addTabs(level, msg);
                }
                hasMsg = false;
                msg.append("}");
                break;
              }
              case 1: {
                msg.append("\r\n");
                addTabs(level, msg);
                // Debug entries must carry a non-null message, since it is trimmed here.
                msg.append(m.line).append(": ").append(m.msg.trim());
                break;
              }
              default: {
              }
            }
          }
        }

        if (msg.length() > 0) {
          System.out.println(msg);
        }
      }
    }

	/**
	 * Init the bundle logging service access.
	 *
	 * @param bc
	 *            the bundle context
	 */
	public static void initLog(BundleContext bc) {
		log = new Log(bc);
	}

	/**
	 * enables the debug mode, that is in the debug mode the debug logs are
	 * logged through the appropriate service and not just skipped
	 *
	 * @param debug
	 *            true if the the debug message logging is enabled, false if the
	 *            debug mode is disabled
	 */
	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}

	/**
	 * enables the printing of all log messages in the console
	 *
	 * @param console
	 */
	public static void onConsole(boolean console) {
		onConsole = console;
	}

	private static void addTabs(int count, StringBuffer target) {
	      for (int i = 0; i < count; i++) {
	          target.append("  ");
	      }
	  }

	/**
	 * use this method to notify for entering a method
	 */
	public static void methodEnter(String file, int line, String cl, String method) {
		   incTabLevel(file, line, cl, method);
	}

	public static void methodLeave(String file, int line, String cl, String method) {
		   decTabLevel(file, line, cl, method);
	}

	/**
	 * used for tracing the application by a third party debug console. This
	 * method uses the information provided by the instumentation
	 *
	 * @param file
	 *            the source file
	 * @param line
	 *            the line at which the event was triggered.
	 * @param cl
	 *            the class name
	 * @param method
	 *            the method name in which the event was logged
	 * @param message
	 *            the message to log (used only if debug is on)
	 */
	public static void trace_debug(String file, int line, String cl,
			String method, String message) {
		trace_debug(file, line, cl, method, message, null);
	}

	/**
	 * used for tracing the application by a third party debug console. This
	 * method uses the information provided by the instumentation
	 *
	 * @param file
	 *            the source file
	 * @param line
	 *            the line at which the event was triggered.
	 * @param cl
	 *            the class name
	 * @param method
	 *            the method name in which the event was logged
	 * @param message
	 *            the message to log (used only if debug is on
	 * @param ex
	 *            the exception that occured
	 */
	public static void trace_debug(String file, int line, String cl,
			String method, String message, Throwable ex) {
		StringBuffer sb = new StringBuffer();
		sb.append(file).append(":").append(line).append(' ').append(cl).append(
				"::").append(method).append(" - ").append(message);
		debug(message, ex);
		if (onConsole) {
			LogInfo li = getTabCount();
			// Console trace messages join the current thread's queue and are only printed when
			// that thread's outermost method leave is reached, not at once.
			li.in.addElement(new LogMsg(1, 0, file, line, cl, method, message, ex));
		}
	}

	/**
	 * logs a debug message
	 *
	 * @param message
	 *            the message to log
	 */
	public static void debug(String message) {
		debug(message, null);
	}

	public static void debug(String message, Throwable ex) {
		// Debug output is dropped entirely unless DEBUG is set, even when a log service exists.
		if (DEBUG) {
			if (log != null) {
				log.debug(message, ex);
			}
			if (onConsole) {
				System.out.println(message);
				if (ex != null)
					ex.printStackTrace(System.out);
			}
		}
	}

	/**
	 * logs information message
	 *
	 * @param message
	 *            the message to log
	 */
	public static void info(String message) {
		if (log != null) {
			log.info(message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * logs a warning message
	 *
	 * @param message
	 *            the message to log
	 */
	public static void warning(String message) {
		warning(message, null);
	}

	/**
	 * logs a warning message
	 *
	 * @param message
	 *            the message to log
	 * @param ex
	 *            an exception that occured
	 */
	public static void warning(String message, Throwable ex) {
		if (log != null) {
			log.warning(message, ex);
		} else {
			System.out.println(message);
			if (ex != null) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * logs an error message
	 *
	 * @param message
	 *            the message to log
	 */
	public static void error(String message) {
		error(message, null);
	}

	/**
	 * logs an error message
	 *
	 * @param message
	 *            the message to log
	 * @param error
	 *            an exception that occured
	 */
	public static void error(String message, Throwable error) {
		if (log != null) {
			log.error(message, error);
		} else {
			System.out.println(message);
			if (error != null) {
				error.printStackTrace();
			}
		}
	}

	private static String getThread() {
		return Thread.currentThread().getName();
	}


  /**
   * Adds a property to the debug property list. There is no
   * way one property to be removed. The method is thread-safe.
   *
   * @return the index of the property
   */
  public static synchronized int addDebugProperty(String prop) {
    if (dbgProps == null) {
      // room for 100 debug properties
      dbgProps = new boolean[100];
      dbgPropsNames = new String[100];
    }

    synchronized (dbgProps) {
      // Boolean.getBoolean reads the system property and is true only when its value equals
      // "true", ignoring case; a missing property gives false.
      boolean v = Boolean.getBoolean(prop);
      dbgProps[dbgPropsCount] = v;
      dbgPropsNames[dbgPropsCount] = prop;
      dbgPropsCount++;
      // The returned index is the slot just filled, for later use with isEnabled.
      return dbgPropsCount-1;
    }
  }

  /**
   * re-reads the values of the debug properties from the system properties
   */
  public static synchronized void importDebugProperties() {
    if (dbgProps != null) {
      // The loop runs over all 100 slots, including names still null.
      for (int i=0; i<dbgPropsNames.length; i++) {
        dbgProps[i] = Boolean.getBoolean(dbgPropsNames[i]);
      }
    }
  }

  /**
   * Use this method to optimize the usage of debug properties.
   * example:
   *
   * static int dbg = Logger.addDebugProperty("x.y.isDebug0l");
   *
   * public void f() {
   *  ...
   *  if (Logger.isEnabled(dbg)) {
   *   Logger.debug("message");
   *  }
   *  ...
   * }
   *
   * i.e. the debug property is added to the debug cached properties in the logger
   */
  static boolean isEnabled(int index) {
      // The index must come from addDebugProperty; before any property is added this throws
      // NullPointerException.
      return dbgProps[index];
  }



}
