/*
 * Starts and stops the external webview process and turns each BrowserWrapper call into a one-line
 * stdin command, sent through a shared static BrowserAction. Output comes back through the reader
 * callback onOutLine: lines starting with "#WV-" are parsed into BrowserService notifications, and
 * every other line goes to the action in progress. performAction lets one action run at a time and
 * returns without sending anything when another is pending. The isPageLoad, isInterrupted and
 * isActivating flags decide whether a load-finished report is passed on as it is or as a success.
 * OSGi events for the screensaver and remote login trigger the hide event and switch the cursor.
 */
package com.zennotec.cp.sys.impl.browser;

import com.zennotec.cp.sys.browser.BrowserService;
import com.zennotec.cp.sys.browser.BrowserWrapper;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Drives the external <code>webview</code> process through its
 * stdin/stdout protocol and forwards the events it reports
 * to the <code>BrowserService</code> client.
 */
public class BrowserWrapperImpl implements BrowserWrapper, 
  TerminalMonitoredProcessCallback, EventHandler
{
  /**
   * Read once when the class loads, and passed unchanged as --kill-limit and --verbose each time
   * webview starts.
   */
  public static final String KILL_LIMIT = System.getProperty("bje.cp.browsercore.kill_limit", "100000K");
  public static final String VERBOSITY = System.getProperty("bje.cp.browsercore.verbose", "0");
  private static final String SCREEN_SAVER_STARTED = "bje/cp/screensaver/started";
  
  private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Mobile; U; Profile/MIDP-2.0 Configuration/CLDC-1.1 ) AppleWebKit/413 (KHTML, like Gecko) Safari/413";
  
  /**
   * The action objects are static, so all wrapper instances share them and their parameters; a
   * parameter is set just before performAction so that it is the one sent.
   */
  private static final BrowserAction URL_ACTION = new BrowserAction(new String[] { "url" });
  private static final BrowserAction BACK_ACTION = new BrowserAction(new String[] { "back" });
  private static final BrowserAction FOWD_ACTION = new BrowserAction(new String[] { "forward" });
  private static final BrowserAction RELOAD_ACTION = new BrowserAction(new String[] { "reload" });
  private static final BrowserAction STOP_ACTION = new BrowserAction(new String[] { "stop" });
  private static final BrowserAction RESIZE_ACTION = new BrowserAction(new String[] { "geometry" });
  private static final BrowserAction YPOS_ACTION = new BrowserAction(new String[] { "set-ypos" });
  private static final BrowserAction SHOW_ACTION = new BrowserAction(new String[] { "show" });
  private static final BrowserAction HIDE_ACTION = new BrowserAction(new String[] { "hide" });
  private static final BrowserAction IMAGE_ACTION = new BrowserAction(new String[] { "image" });
  private static final BrowserAction ZOOM_ACTION = new BrowserAction(new String[] { "zoom" });
  private static final BrowserAction USERAGENT_ACTION = new BrowserAction(new String[] { "user-agent" });
  /**
   * The action being executed, guarded by this instance's monitor; null means a new command may
   * start.
   */
  private BrowserAction pendingAction;
  private ServiceRegistration eventReg;

  /**
   * deactivate uses half of this for writing quit and all of it for waiting on the exit;
   * setMouseVisible also waits this long for a reply.
   */
  private static final long RESPONSE_TIMEOUT = 1000;
  private static final long READ_DELAY = 50;
  
  private TerminalMonitoredProcess process;
  private final BrowserService client;
  
  private boolean hasProxy;
  private String proxyHost;
  private String proxyPort;
   private boolean destroying;
   private boolean vncConnected;
  
  /** 
   * The flag is set to true when a new navigation
   * is requested while a page is still loading.
   */
  private boolean isInterrupted = false; 
  
  /**
   * The flag is set to true while the webview reports a page load in progress.
   */
  private boolean isPageLoad = false;
  
  private boolean isActivating = false;
  
  protected BrowserWrapperImpl(final BrowserService service)
  {    
    final ConfigNode node = service.getApplicationConfiguration().getConfig();
    
    Object value = node.getProperty("PROXY_MODE");
    // Only PROXY_MODE 4 enables the proxy; when unset, the host defaults to an empty string and
    // the port to 3128.
    hasProxy = (value != null && ((Number)value).intValue() == 4);
    
    if (hasProxy)
    {
      value = node.getProperty("PROXY_HTTP");
      proxyHost = (value != null ? value.toString() : "");
      
      value = node.getProperty("PROXY_HTTP_PORT");
      proxyPort = (value != null ? value.toString() : "3128");
    }
      
    // Boolean.getBoolean reads a system property with this name; handleEvent later updates the
    // flag as login and logout events arrive.
    vncConnected = Boolean.getBoolean("com/zennotec/vnc/login");
    client = service;
  }
  
  /*
   * A listener for notification from <code>TerminalMonitoredProcess</code>.
   * These methods supply a template for a command response parser.
   */
  public void onClose(final MonitoredProcess proc)
  {
    // deactivate sets destroying before it asks the process to quit, so only an unexpected exit is
    // reported to the client as an error.
    if(!destroying)
    {
      if (Logger.isDebugOn()) 
        Logger.debug("Process webview is terminating");
      client.browserError("Unknown error occurred !!!");
    }
  }
  
  public void onCloseHang(final MonitoredProcess proc)
  {
    
  }
  
  public void onErrLine(final String line, final TerminalMonitoredProcess proc)
  {
    if (Logger.isInOutOn()) 
      Logger.debug("stderr|" + line);
  }
  
  public void onOutLine(final String line, final TerminalMonitoredProcess proc)
  {
    try
    {
      if (Logger.isInOutOn()) 
        Logger.debug("stdout|" + line);
      // Event lines have the form "#WV-name values": the name runs from index 4 to the first
      // space, and values is whatever follows that space, or empty.
      if (line.startsWith("#WV-"))
      {
        int end = line.indexOf(' ');
        if (end < 0)
          end = line.length();
  
        final String event = line.substring(4, end);
        
        final String values = end + 1  < line.length() ? line.substring(end + 1) : "";
        
        /*
         * From here i will show what events should be triggering actions in the browser core.
         */
        if (event.equals("scroll"))
        {
          // Parses the digits after the first 'x', so "0x240" gives position 240; if there is no
          // 'x', indexOf returns -1 and the whole string is parsed.
          client.pagePositionChanged(Integer.parseInt(values.substring(values.indexOf('x') + 1)));
        }
        else if (event.equals("page"))
        {
          // Parses the number after the first space in values; if values has no space, the whole
          // string is parsed.
          final int level = Integer.parseInt(values.substring(values.indexOf(' ') + 1));
          
          client.loadingStatus(level);
        }
        else if (event.equals("size"))
        {
          client.pageSizeChanged(Integer.parseInt(values.substring(values.indexOf('x') + 1)));
        }
        else if (event.equals("title-changed"))
        {
          client.pageTitleChanged(values);
        }
        else if (event.equals("load-started"))
        {
          isPageLoad = true;
          client.loadingStarted();
        }
        else if (event.equals("load-finished"))
        {
          /*
           * After an interrupted load or during activation
           * the load is always reported as successful.
           */
          if (!isInterrupted && !isActivating)
            client.loadingFinished(values.startsWith("true"));
          else
            client.loadingFinished(true);
  
          // Both flags are cleared on every load-finished, so the next load starts unmarked.
          isInterrupted = false;
          isPageLoad = false;
        }
        else if (event.equals("longpress"))
        {
          // send a mouse event to the main desktop (this is a work around - should be the display area)          
          final MouseEvent me = new MouseEvent(Env.getShared().getCurrentDesktop(), 
              501, -3877L, 64, 1, 1, 1, false);
          
          // Posts the same synthetic mouse event as the link handler, then tells the client that a
          // double click occurred.
          Env.getShared().postEvent(me);
          client.handleDoubleClick();
        }
        else if (event.equals("fwd-history-empty"))
          client.forwardEnabled(false);
        else if (event.equals("back-history-empty"))
          client.backwardEnabled(false);
        else if (event.equals("fwd-history-full"))
          client.forwardEnabled(true);
        else if (event.equals("back-history-full"))
          client.backwardEnabled(true);
        else if (event.equals("link:"))
        {
          /*
           * Fake click on the display area for resetting the screensaver after clicking on link.
           */
          if (isPageLoad) isInterrupted = true;
          // A link followed during a load marks that load as interrupted, so its load-finished is
          // reported as a success.
          final MouseEvent me = new MouseEvent(Env.getShared().getCurrentDesktop(), 
              501, -3877L, 64, 1, 1, 1, false);
      
          Env.getShared().postEvent(me); 
        }
      }
      else if (pendingAction != null)
      {
        // Lines that are not events are command replies; a failing reply is only logged and is
        // never passed to the client.
        final String result = pendingAction.handleResponse(line);
        if (result != null && Logger.isDebugOn()) 
          Logger.debug("Erroneous webview response: " + result);
      }
    }
    catch (final Exception e)
    {
      // Any parse failure, such as a non-numeric value, is logged and the line dropped, so the
      // reader callback keeps running.
      Logger.error("General outline error. ", e);
    }
  }
 
  /*
   * Launches the webview process unless it is already running.
   */
  public void activate() throws Exception
  {
    if (Logger.isInOutOn())
      Logger.error("activate() from : ", new Throwable("Dumping Stack"));
    // Nothing happens while the process is alive; a dead or missing process is started again with
    // fresh arguments.
    if (process == null || !process.isRunning())
    {
      if (Logger.isDebugOn()) 
        Logger.debug("Activation ...");
      
      String userAgent = null;
      // The mobile agent is chosen only when it is preferred, and is replaced by BROWSER_ID only
      // when USE_CUSTOM_BROWSER_ID is also set; a null result means no user-agent command is sent.
      final Boolean preferMobile = (Boolean)client.getBrowsingProperty("PREFER_WEBSITE_MOBILE_VERSION");
      if (preferMobile != null && preferMobile.booleanValue())
      {
        userAgent = MOBILE_USER_AGENT;
      
        final Boolean useCustomID = (Boolean)client.getBrowsingProperty("USE_CUSTOM_BROWSER_ID");
        if (useCustomID != null && useCustomID.booleanValue())
        {
          userAgent = (String)client.getBrowsingProperty("BROWSER_ID");
        }
      }
        
      Number longpressTime = (Number)client.getBrowsingProperty("LONG_RESET_TIMER");
      longpressTime = new Integer(3);
      
  
      destroying = false;
      final int mainWnd = Env.getShared().getMainWindowHandle();
      // Nine fixed slots, plus two for the proxy options and one for --cursor, so the array is
      // filled exactly; adding an argument means changing this count.
      final String[] args = new String[9 + (hasProxy ? 2 : 0) + (vncConnected ? 1 : 0)];
      int argIndex = 0;
      args[argIndex++] = "/bin/nice";
      args[argIndex++] = "-n";
      args[argIndex++] = "5";
      args[argIndex++] = System.getProperty("bje.cp.browsercore.binary", "webview");
      // The main window handle is passed in hex, for example 255 becomes --notify-wid=0xff.
      args[argIndex++] = "--notify-wid=0x" + Integer.toHexString(mainWnd); 
      if (hasProxy) 
      {
        args[argIndex++] = "--proxy-host=" + proxyHost;
        args[argIndex++] = "--proxy-port=" + proxyPort;        
      }
      // With longpressTime at 3 this produces --lp-timeout=3000.
      args[argIndex++] = "--lp-timeout=" + 1000 * longpressTime.intValue();
      args[argIndex++] = "--watchdog=250";
      args[argIndex++] = "--kill-limit=" + KILL_LIMIT;
      args[argIndex++] = "--verbose=" + VERBOSITY;
      
      if (vncConnected)
        args[argIndex++] = "--cursor";
      try
      {
        process = new TerminalMonitoredProcess(args, READ_DELAY, false, this);

        if (userAgent != null)
        {
          // isActivating makes load-finished reports count as successes until the first goToURL
          // clears it.
          isActivating = true;
          USERAGENT_ACTION.setParam(0, userAgent);
          // Blocks until webview answers the user-agent command.
          performAction(USERAGENT_ACTION);          
        }
        
        final String[] topics = { SCREEN_SAVER_STARTED, "com/zennotec/vnc/login", "com/zennotec/vnc/logout" };
        final Hashtable props = new Hashtable();
        props.put("event.topics", topics);
        // The registration is kept so that deactivate can unregister the handler.
        eventReg = Activator.register(EventHandler.class.getName(), 
                                          this, props);
      }
      catch (final IOException e)
      {
        Logger.error("Error launching webview.", e);
      }
    }
  }
  
  public void deactivate() throws Exception
  {
    if (Logger.isInOutOn())
      Logger.error("deactivate() from : ", new Throwable("Dumping Stack"));
    synchronized (this)
    {
      // Cancelling wakes any thread blocked in exec, so it does not keep waiting on a process that
      // is about to quit.
      if (pendingAction != null)
        pendingAction.cancel();
    }
    if (Logger.isDebugOn()) 
      Logger.debug("Deactivation ...");
    if (eventReg != null)
    {
      eventReg.unregister();
      eventReg = null;
    }
    if (process != null && process.isRunning())
    {
      try
      {
        destroying = true;
        // destroying is set before quit is written so that the onClose that follows is not
        // reported as an error.
        process.write("quit\n", RESPONSE_TIMEOUT / 2);
        final int status = process.waitFor(RESPONSE_TIMEOUT);
        // A result of Integer.MIN_VALUE is treated as the process not exiting in time, which leads
        // to a forced kill.
        if (Integer.MIN_VALUE == status)
        {
          try 
          {
            Logger.error("The webview process didn't respond to quit command on time. Killing  now ...");
            // The process field now holds the killall command, and it is waited on with no
            // timeout.
            process = new TerminalMonitoredProcess(new String[] { "killall", "-9", "webview" }, READ_DELAY, false, this);
            process.waitFor();
          } catch (final Exception ex)
          {
            Logger.error("Failed brutforce webview destruction. ", ex);
          }
        }
      } 
      catch (final Exception e)
      {
        Logger.error("Error destorying webview", e);
      }
    }
  }

  public void goToURL(final String url) throws Exception
  {
    // Navigating ends the activation phase, so later load-finished reports carry their real
    // result.
    isActivating = false;
    // A new request made during a load marks it interrupted, so the next load-finished reports
    // success; the other navigation methods do the same.
    if (isPageLoad) 
      isInterrupted = true;

    URL_ACTION.setParam(0, url);
    performAction(URL_ACTION);
  }

  public void goBackward()
  {
    if (isPageLoad) isInterrupted = true;

    performAction(BACK_ACTION);
  }

  public void goForward()
  {
    if (isPageLoad) isInterrupted = true;

    performAction(FOWD_ACTION); 
  }

  public void reload()
  {
    if (isPageLoad) isInterrupted = true;

    performAction(RELOAD_ACTION);
  }

  public void stop()
  {
    if (isPageLoad) isInterrupted = true;

    performAction(STOP_ACTION);
  }

  public void resize(final int x, final int y, final int width, final int height)
  {
    // Geometry is sent as WIDTHxHEIGHT+X+Y; x 0, y 20, width 800 and height 460 give
    // "800x460+0+20".
    RESIZE_ACTION.setParam(0, Integer.valueOf(width).toString() + "x" + Integer.valueOf(height).toString() + "+" + 
      Integer.valueOf(x).toString() + "+" + 
      Integer.valueOf(y).toString()); 
    performAction(RESIZE_ACTION);
  }
  
  public void setViewedContentTopPos(final int yPos)
  {
    // Sent as a decimal string, for example 120 gives "set-ypos 120".
    YPOS_ACTION.setParam(0, "" + yPos);
    performAction(YPOS_ACTION);
  }  
  
  /**
   * Only the caller that claims the free pendingAction slot runs its action, and a call made while
   * another action runs returns at once. The slot is freed after exec returns or throws, so a
   * reply that never arrives holds back every later command until cancel.
   */
  private void performAction(final BrowserAction action)
  {
    boolean perform = false;
    synchronized(this)
    {
      if (null == pendingAction)
      {
        pendingAction = action;
        perform = true;
      }
    }
    
    try
    {
      // exec runs outside this object's monitor, so onOutLine can still reach handleResponse while
      // the caller waits.
      if (perform)
        pendingAction.exec(process);
    }
    catch (final IOException e)
    {
      if (Logger.isDebugOn() || Logger.isInOutOn()) 
        Logger.error("Error handling action : " + action, e);
    }
    catch (final InterruptedException e)
    {
      if (Logger.isInOutOn()) 
        Logger.error("Performing action interrupted", e);
    }
    
    if (perform)
    {
      synchronized(BrowserWrapperImpl.this)
      {
        pendingAction = null;
      }
    }      
  }
  
  public void hideBrowserWindow()
  {
    performAction(HIDE_ACTION);
  }
  
  public void showBrowserWindow()
  {
    performAction(SHOW_ACTION);
  }
  
  public void setZoomLevel(final int level) {
    // Values outside -1 to 100 are ignored, and -1 sends "auto".
    if (level >= -1 && level <= 100)
    {
      // Levels are sent as a fraction of 100, e.g. 50 sends "0.5".
      ZOOM_ACTION.setParam(0, level == -1 ? "auto" : ("" + (level / 100.0)));
      performAction(ZOOM_ACTION);
    }
  }
  
  public byte[] getSnapshot()
  {
    final long startTime = System.currentTimeMillis();
    performAction(IMAGE_ACTION); 
    // After the image command returns, whatever file exists at this fixed temporary path is read
    // as the snapshot.
    final File file = new File("/tmp/webview-image.jpg");
    
    if (file.exists())
    {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream(65536);
      FileInputStream in = null;
      final byte[] data = new byte[4096];
      try
      {
        in = new FileInputStream(file);
        // Copies in 4 KB chunks until the end of the stream; after a read error, whatever was
        // already copied is kept.
        int n = in.read(data);
        while (n != -1)
        {
          bytes.write(data, 0, n);
          n = in.read(data);
        }
        in.close();
      }
      catch (final Throwable t)
      {
        Logger.error("Failed reading snapshot", t);
        if (in != null) 
        {
          try
          {
            in.close();
          } catch (final Throwable t2) {}
        }
      }
      if (Logger.isDebugOn()) 
        Logger.debug("[getSnapshot] -> " + (bytes.size() > 0 ? bytes.size() + " bytes." : " null") + " took " + (System.currentTimeMillis() - startTime) + " ms.");
          
      // An empty file, or one that could not be read, yields null rather than an empty array.
      return bytes.size() > 0 ? bytes.toByteArray() : null;
    }
    return null;
  }

  public void handleEvent(final Event ev) 
  {
    if (ev.getTopic().equals(SCREEN_SAVER_STARTED))
    {
      // The screensaver event must carry a Boolean property; when it is true, the hide topic is
      // posted through EventAdmin.
      if (((Boolean)ev.getProperty("bje.cp.screensaver.started")).booleanValue()) 
        Activator.fireHideEvent();
    }
    else if (ev.getTopic().equals("com/zennotec/vnc/login"))
    {
      // Login and logout act only when the state changes, so a repeated event sends no cursor
      // command.
      if (!vncConnected)
      {
        setMouseVisible(true);
        vncConnected = true;
      }
    }
    else if (ev.getTopic().equals("com/zennotec/vnc/logout"))
    {
      if (vncConnected)
      {
        setMouseVisible(false);
        vncConnected = false;
      }
    }
  }
  
  public void setMouseVisible(final boolean state)
  {
    // Copied to a local so that replacing the field during this call does not affect it.
    final TerminalMonitoredProcess p = process;
    if (p != null)
    {
      if (Logger.isDebugOn()) 
        Logger.debug("[setMouseVisible(" + state + ")] process.running=" + p.isRunning());
      String response = null;
      try
      {
        // This write waits for its reply itself instead of going through performAction, so it does
        // not check for a pending action.
        response = p.write("cursor " + state + "\n", RESPONSE_TIMEOUT);
      }
      catch (final Throwable t)
      {
        Logger.error("Failed writing stdin. ", t);
      }
      // No reply, a write failure, or a reply that does not end in OK shuts the webview process
      // down.
      if (response == null || !response.endsWith("OK"))
      {
        Logger.error("[setMouseVisible(" + state + ")] Deactivating due to error response '" + response + "'");
        try
        {
          deactivate();
        }
        catch (final Exception e)
        {
          Logger.error("Failed deactivating browser", e);
        }
      }
    }
  }
  
}
