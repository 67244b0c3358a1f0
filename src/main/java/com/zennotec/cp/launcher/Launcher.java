package com.zennotec.cp.launcher;

import com.trolltech.qt.gui.QApplication;
import com.zalnoren.util.pcommands.Console;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Starts the control panel: Apache Felix in-process, with the served OSGi services, the stand-in
 * platform and each part's activator as system bundle activators, in this order. Then the console
 * reads "<group> <command> <args>" lines from standard input.
 */
public class Launcher {

  /**
   * The run folder: framework cache, the panel's data and configuration.
   */
  public static final String RUN_DIR = "cp.run.dir";

  /**
   * The activators in start order: served services, stand-in platform, then the parts.
   */
  static final String[] ACTIVATORS = {
    // served OSGi services
    "org.apache.felix.http.jetty.internal.JettyActivator",
    "org.apache.felix.eventadmin.impl.Activator",
    "org.apache.felix.cm.impl.Activator",
    // stand-in platform
    "com.zalnoren.util.threadpool.ThreadPoolActivator",
    "com.zalnoren.util.timer.TimerActivator",
    "com.zalnoren.mbs.service.automation.impl.Activator",
    "com.zalnoren.mbs.services.db.Activator",
    "com.zalnoren.util.resprovider.Activator",
    "org.welnetra.services.wgui.Activator",
    "com.zalnoren.mprm.osgidm.core.agent.Activator",
    "com.zalnoren.mprm.net.message.tcp.Activator",
    "com.zalnoren.mbs.services.upnp.exporter.Activator",
    "org.welnetra.services.cu.impl.Activator",
    "org.welnetra.services.metatype.impl.Activator",
    "com.zalnoren.mbs.services.useradmin.Activator",
    "com.zalnoren.mbs.services.mailclient.Activator",
    "com.zalnoren.mbs.services.remote.json.Activator",
    "com.zalnoren.mbs.services.backup.impl.Activator",
    // parts
    "com.zennotec.cp.impl.sys.lib.Activator",
    // the KNX bus (a device stand-in); its CP-EIB configuration logs through sys.lib
    "com.zalnoren.mbs.services.knx.Activator",
    "com.zennotec.cp.impl.sys.activator.Activator",
    "com.zennotec.cp.impl.sys.upnp.Activator",
    "com.zennotec.cp.impl.sys.bc.Activator",
    "com.zennotec.cp.impl.mprm.update.agent.Activator",
    "com.zennotec.cp.impl.mprm.logs.agent.Activator",
    "com.zennotec.cp.impl.mprm.backup.agent.Activator",
    "com.zennotec.cp.impl.sys.automation.Activator",
    "com.zennotec.cp.impl.sys.automation.logic.validator.Activator",
    "com.zennotec.cp.app.logic.impl.Activator",
    "com.zennotec.cp.impl.sys.config.Activator",
    "com.zennotec.cp.impl.sys.errlog.Activator",
    "com.zennotec.cp.impl.sys.cloudservices.Activator",
    "com.zennotec.cp.impl.sys.linphone.Activator",
    "com.zennotec.cp.sys.impl.pac.Activator",
    "com.zennotec.cp.sys.impl.des.Activator",
    "com.zennotec.cp.sys.linplayer.impl.mmedia.MediaActivator",
    "com.zennotec.cp.sys.impl.browser.Activator",
    "com.zennotec.cp.sys.vnc.impl.Activator",
    "com.zennotec.proxy.Activator",
    "com.zennotec.cp.impl.sys.mielegw.Activator",
    "com.zennotec.cp.impl.sys.rm.client.Activator",
    // panel-to-panel audio/video: the INTERNAL camera driver and the A/V server (port bje.cp.ncc.rm.port)
    "com.zennotec.cp.impl.app.avclient.Activator",
    "com.zennotec.cp.impl.app.avserver.Activator",
    "com.zennotec.cp.impl.app.display.Activator",
    "com.zennotec.cp.impl.app.sim.Activator",
    "com.zennotec.cp.impl.app.web.Activator",
    "com.zennotec.cp.impl.app.web.portal.Activator",
    "com.zennotec.cp.impl.app.web.sysprefs.Activator",
    "com.zennotec.cp.impl.app.web.network.Activator",
    "com.zennotec.cp.impl.app.web.hotkey.Activator",
    "com.zennotec.cp.impl.app.web.pin.Activator",
    "com.zennotec.cp.impl.app.web.display.Activator",
    "com.zennotec.cp.impl.app.web.alarm.Activator",
    "com.zennotec.cp.impl.app.web.stimer.Activator",
    "com.zennotec.cp.impl.app.web.scenes.Activator",
    "com.zennotec.cp.impl.app.web.wtimer.Activator",
    "com.zennotec.cp.impl.app.web.swtimer.Activator",
    "com.zennotec.cp.impl.app.web.rdesktop.Activator",
    "com.zennotec.cp.impl.app.web.rss.Activator",
    "com.zennotec.cp.impl.app.web.filebrowser.Activator",
    "com.zennotec.cp.impl.app.web.camera.Activator",
    "com.zennotec.cp.impl.app.web.babyminder.Activator",
    "com.zennotec.cp.impl.app.web.sim.Activator",
    "com.zennotec.cp.impl.app.web.irda.Activator",
    "com.zennotec.cp.impl.app.web.screensaver.Activator",
    "com.zennotec.cp.impl.app.web.log.Activator",
    "com.zennotec.cp.impl.app.web.calendar.Activator",
    "com.zennotec.cp.impl.app.web.miele.Activator",
    "com.zennotec.cp.impl.app.web.cf.Activator",
    "com.zennotec.cp.impl.app.web.cfpages.Activator",
    "com.zennotec.cp.impl.app.web.des.Activator",
    "com.zennotec.cp.impl.app.web.phone.Activator",
    "com.zennotec.cp.impl.app.web.intercom.Activator",
    "com.zennotec.cp.impl.app.web.email.Activator",
    "com.zennotec.cp.impl.app.web.faultalarm.Activator",
    "com.zennotec.cp.impl.app.web.mplayer.Activator",
    "com.zennotec.cp.impl.app.web.radio.Activator",
    "com.zennotec.cp.impl.app.web.imagemsg.Activator",
    "com.zennotec.cp.impl.app.web.rtc.Activator",
    "com.zennotec.cp.impl.app.web.alarmcu.Activator",
    "com.zennotec.cp.impl.app.web.bookmarks.Activator",
    "com.zennotec.cp.impl.app.web.browser.Activator",
    "com.zennotec.cp.impl.app.web.internet.Activator",
    // the Qt GUI thread, the GUI library and the shell
    "com.zennotec.cp.launcher.Launcher$QtGuiThread",
    "com.zennotec.cp.app.gui.activator.Activator",
    // the application manager before the applications' factories: each creates its stored
    // applications as it comes, the settings' (the panel's time zone) first
    "com.zennotec.cp.impl.app.appmodel.Activator",
    "com.zennotec.cp.impl.app.settings.Activator",
    // the baby minder's server and client on the panel broadcast
    "com.zennotec.cp.app.babyminder.impl.activator.Activator",
    "com.zennotec.cp.impl.sys.pin.Activator",
    "com.zennotec.cp.app.notification.impl.Activator",
    "com.zennotec.cp.impl.app.stimer.Activator",
    "com.zennotec.cp.app.alarmclock.impl.Activator",
    "com.zennotec.cp.impl.app.deviceinfo.DeviceInfoFactory",
    "com.zennotec.cp.impl.gui.deviceinfo.DeviceInfoGUIFactory",
    "com.zennotec.cp.impl.app.scenes.ScenesApplicationFactory",
    "com.zennotec.cp.impl.gui.alarmclock.Activator",
    "com.zennotec.cp.impl.gui.stimer.Activator",
    "com.zennotec.cp.impl.gui.settings.Activator",
    "com.zennotec.cp.impl.gui.cloudservices.Activator",
    "com.zennotec.cp.impl.app.wtimer.WTimerApplicationFactory",
    "com.zennotec.cp.impl.gui.wtimer.WTimerApplicationGUIFactory",
    "com.zennotec.cp.impl.app.rss.RSSApplicationFactory",
    "com.zennotec.cp.impl.gui.rss.RSSReaderGUIFactory",
    "com.zennotec.cp.impl.app.sonos.Activator",
    "com.zennotec.cp.impl.app.cf.CFApplicationFactory",
    "com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory",
    "com.zennotec.cp.impl.app.filebrowser2.Activator",
    "com.zennotec.cp.impl.gui.filebrowser2.Activator",
    "com.zennotec.cp.impl.app.importexport.Activator",
    "com.zennotec.cp.impl.gui.importexport.Activator",
    // the MP3 tag reader (MP3ID) that the media player asks
    "com.zennotec.cp.app.player.impl.activator.Activator",
    "com.zennotec.cp.impl.app.mplayer2.Activator",
    "com.zennotec.cp.app.voicemsg.impl.Activator",
    "com.zennotec.cp.impl.gui.voicemsg.Activator",
    "com.zennotec.cp.app.impl.browser.Activator",
    "com.zennotec.cp.impl.app.mobile.Activator",
    "com.zennotec.cp.app.camera.impl.Activator",
    "com.zennotec.cp.gui.camera.impl.Activator",
    "com.zennotec.cp.app.irda.impl.Activator",
    "com.zennotec.cp.gui.impl.irda.Activator",
    "com.zennotec.cp.app.impl.des.Activator",
    "com.zennotec.cp.impl.gui.phone.Activator",
    "com.zennotec.cp.app.impl.phone.Activator",
    "com.zennotec.cp.app.intercom.impl.Activator",
    "com.zennotec.cp.impl.gui.screensaver.Activator",
    "com.zennotec.cp.impl.app.datalogger.Activator",
    "com.zennotec.cp.impl.gui.datalogger.Activator",
    "com.zennotec.cp.impl.gui.logic.Activator",
    "com.zennotec.cp.impl.app.calendar.Activator",
    "com.zennotec.cp.impl.gui.calendar.Activator",
    "com.zennotec.cp.impl.app.mielecf.MieleCFApplicationFactory",
    "com.zennotec.cp.impl.gui.mielecf.MieleCFApplicationGUIFactory",
    "com.zennotec.cp.impl.app.philipshue.PhilipsHueApplicationFactory",
    "com.zennotec.cp.impl.gui.philipshue.Activator",
    "com.zennotec.cp.impl.gui.sonos.Activator",
    "com.zennotec.cp.app.cs.impl.Activator",
    "com.zennotec.cp.impl.gui.email.Activator",
    "com.zennotec.cp.impl.gui.faultalarm.Activator",
    "com.zennotec.cp.app.email.impl.Activator",
    "com.zennotec.cp.app.faultalarm.impl.Activator",
    "com.zennotec.cp.app.rtc3.impl.Activator",
    "com.zennotec.cp.impl.gui.rtc3.Activator",
    "com.zennotec.cp.app.energy.impl.activator.Activator",
    "com.zennotec.cp.impl.gui.browser.Activator",
    "com.zennotec.cp.app.alarmcu.impl.Activator",
    // the smart-meter core, built once the energy application registers its EnergyService
    "com.zennotec.cp.app.energy.impl.Activator",
    // the display entry asks for the shell's application when CP-DSPL is there
    "com.zennotec.cp.impl.gui.display.Activator",
    "com.zennotec.cp.impl.gui.shell.Activator",
    // the door entry's and the mobile pairing's GUIs load skin art when their application is
    // there: after the shell GUI has loaded the skin
    "com.zennotec.cp.impl.gui.des.Activator",
    "com.zennotec.cp.impl.gui.mobile.Activator",
    // the screen saver takes the application manager at its start, and its screen the shell's
    // scene for the touches
    "com.zennotec.cp.app.screensaver.impl.Activator",
    // tools
    "test.bje.cp.tool.Activator",
    "com.zalnoren.mbs.tools.control.browser.ControlUnitBrowserActivator",
  };

  /**
   * The default "run" resolves against the working directory.
   */
  public static File getRunDir() {
    return new File(System.getProperty(RUN_DIR, "run")).getAbsoluteFile();
  }

  /**
   * Starts the framework with every activator of ACTIVATORS; an activator whose start fails is
   * reported and the others go on.
   */
  public static Framework start() throws Exception {
    File runDir = getRunDir();
    runDir.mkdirs();
    // The absolute path is written back, so every part reading cp.run.dir gets the same folder
    // even if the working directory changes.
    System.setProperty(RUN_DIR, runDir.getPath());
    // A value already set, for example with -D, always wins over these defaults.
    setDefault("org.osgi.service.http.port", "8080");
    // The HTTP service listens only on the loopback address.
    setDefault("org.apache.felix.http.host", "127.0.0.1");
    setDefault("bje.cp.locale.dir", "localization");
    setDefault("mbs.storage.root", new File(runDir, "storage").getPath());
    // Read back from the property, because -D may have put storage elsewhere than run/storage.
    File storage = new File(System.getProperty("mbs.storage.root"));
    storage.mkdirs();
    // the shell builds its desktop once the panel has its splash settings, which the shell
    // itself writes later
    File splash = new File(storage, "splash.properties");
    // Written only when absent, so the value the shell writes later survives restarts.
    if (!splash.exists()) {
      Files.write(splash.toPath(), "BOOT.SKIN=2\n".getBytes());
    }
    // the error log and the clock's setting run the firmware's programs from the panel's root file
    // system in the run folder: the stand-ins are put there
    File net = new File(runDir, "static/bje/bin/net");
    net.mkdirs();
    // the panel's storage, whose free space the firmware asks for
    new File(runDir, "mnt/rw").mkdirs();
    // A program missing from stubs/bin (relative to the working directory) is skipped without
    // notice.
    String[] firmware = {"eeprom_read.sh", "setwd.sh", "dmesg-log.sh", "dumpnet.sh", "date"};
    for (int i = 0; i < firmware.length; i++) {
      File stub = new File("stubs/bin", firmware[i]);
      if (stub.exists()) {
        // The copy replaces an older one on each start. COPY_ATTRIBUTES carries the file's
        // attributes, such as its execute permission where the file system keeps one.
        Files.copy(stub.toPath(), new File(net, firmware[i]).toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    setDefault("bje.cp.dumpnet", new File(net, "dumpnet.sh").getPath());
    // the Atmel controller's files (a device): the temperature sensors' raw values (20 °C) until
    // others are written, the backlight's brightness, and its lcd program
    String[][] sensors = {{"dev/atmel_temp1", "800"}, {"dev/atmel_temp2", "715"}};
    for (int i = 0; i < sensors.length; i++) {
      File sensor = new File(runDir, sensors[i][0]);
      sensor.getParentFile().mkdirs();
      // Written only when absent, so a value written while running is kept across restarts.
      if (!sensor.exists()) {
        Files.write(sensor.toPath(), sensors[i][1].getBytes());
      }
    }
    setDefault("bje.cp.amtel.brightness.file", new File(runDir, "dev/atmel_brightness").getPath());
    setDefault("bje.cp.amtel.brightness.store.file", new File(runDir, "dev/atmel_brightness.store").getPath());
    // These resolve against the working directory at start, so the launcher expects stubs/bin and
    // 039_gui below it.
    setDefault("bje.cp.lcd.binary", new File("stubs/bin/lcd").getAbsolutePath());
    setDefault("mmedia.aixsnap.path", new File("stubs/bin/bjesnap").getAbsolutePath());
    setDefault("bje.cp.skins.folder", new File("039_gui/src/main/resources/skins").getAbsolutePath());
    setDefault("bje.linphone.binaryPath", new File("stubs/bin/linphonec").getAbsolutePath());
    // the browser's web-view process runs on this Java with the program's classpath
    setDefault("bje.cp.browser.path", new File(System.getProperty("java.home"), "bin/java").getPath());
    // The classpath is handed on to the browser's separate Java process.
    setDefault("bje.cp.browser.classpath", classPath());
    setDefault("bje.cp.browsercore.binary", new File("stubs/bin/webview").getAbsolutePath());
    setDefault("bje.cp.vnc.config", new File(runDir, "x11vnc").getPath());
    // The script and its configuration folder form one value, separated by a space. The folder is
    // read back so that an overridden bje.cp.vnc.config is the one passed.
    setDefault("bje.cp.vnc.script", new File("stubs/bin/updatevnc.sh").getAbsolutePath() + " " + System.getProperty("bje.cp.vnc.config"));
    setDefault("bje.cp.vnc.enabler", new File(runDir, ".vnc-enabled").getPath());
    setDefault("cp.linphone.rss.script", new File("stubs/bin/lprss.sh").getAbsolutePath());
    setDefault("bje.sys.mount.binary", new File("stubs/bin/mount").getAbsolutePath());
    setDefault("bje.sys.umount.binary", new File("stubs/bin/umount").getAbsolutePath());
    setDefault("bje.sys.df.binary", new File("stubs/bin/df").getAbsolutePath());
    setDefault("bje.sys.ntpdate.binary", new File("stubs/bin/ntpdate").getAbsolutePath());
    setDefault("bje.cp.ntp.server1", "127.0.0.1");
    setDefault("bje.cp.ntp.server2", "127.0.0.1");
    // the room temperature controller's library (a device) is its own simulation
    setDefault("bje.cp.rtc.libsim", "true");
    // the energy application's console group
    setDefault("bje.cp.energy.commands", "true");
    // the energy meter gateway (M.U.C.) that no configuration names: this machine
    setDefault("bje.cp.energy.muc", "127.0.0.1");
    setDefault("bje.cp.philipshue.search", "127.0.0.1");
    // an R2 panel: its sound monitor (021) listens to the microphone, the capture's WAV file in the run folder
    setDefault("bje.cp.release", "R2");
    setDefault("bje.cp.sys.snd.arecord", "arecord://" + new File(runDir, "dev/snd/capture.wav")
        + "?encoding=pcm&signed=unsigned&channels=1&rate=16000&bits=8&level=max_peak");
    setDefault("MMedia-Players", "class=com.zennotec.cp.sys.linplayer.impl.PlayerImpl;protocol=linphone");
    List<BundleActivator> activators = new ArrayList<BundleActivator>();
    for (int i = 0; i < ACTIVATORS.length; i++) {
      // Classes are loaded only when the framework starts each wrapper, so a missing class is
      // reported instead of stopping the launch here.
      activators.add(new Guarded(ACTIVATORS[i]));
    }
    Map<String, Object> config = new HashMap<String, Object>();
    config.put(Constants.FRAMEWORK_STORAGE, new File(runDir, "felix-cache").getPath());
    // The cache is cleaned when this framework first initializes, so each launch starts from an
    // empty felix-cache.
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    // The system bundle starts these in list order, which is why the order of ACTIVATORS matters.
    config.put("felix.systembundle.activators", activators);
    Framework framework = new Felix(config);
    framework.start();
    // This needs the ConfigurationAdmin that the cm activator registered during the start above.
    configure(framework.getBundleContext());
    // the platform's parts wait for the start level that ends the start
    framework.adapt(FrameworkStartLevel.class).setStartLevel(Integer.getInteger("bje.cp.startlevel", 20).intValue());
    return framework;
  }

  /**
   * Gives the configuration engine its settings (folders below mbs.storage.root) on the first
   * start.
   */
  private static void configure(BundleContext bc) throws Exception {
    ConfigurationAdmin configAdmin = (ConfigurationAdmin) bc.getService(bc.getServiceReference(ConfigurationAdmin.class.getName()));
    Configuration c = configAdmin.getConfiguration("bje.cpconfig", null);
    // Null properties mean the configuration was never updated. Only then are the defaults set, so
    // later edits are not overwritten.
    if (c.getProperties() == null) {
      Hashtable<String, Object> p = new Hashtable<String, Object>();
      p.put("resources_extract_path", "resources");
      p.put("default_extract_path", "default");
      c.update(p);
    }
  }

  /**
   * The program's classpath: the folders and jars of the class loader that loaded the launcher
   * (as under mvn exec:java), or the JVM's own classpath.
   */
  private static String classPath() {
    ClassLoader loader = Launcher.class.getClassLoader();
    // The application class loader is not a URLClassLoader on newer JVMs, so java.class.path is
    // used then.
    if (!(loader instanceof URLClassLoader)) {
      return System.getProperty("java.class.path");
    }
    StringBuilder path = new StringBuilder();
    URL[] urls = ((URLClassLoader) loader).getURLs();
    for (int i = 0; i < urls.length; i++) {
      try {
        // Going through the URI decodes escapes such as %20. The fallback uses the raw URL path,
        // escapes included. The separator goes only between entries.
        path.append(i > 0 ? File.pathSeparator : "").append(new File(urls[i].toURI()).getPath());
      } catch (URISyntaxException e) {
        path.append(i > 0 ? File.pathSeparator : "").append(urls[i].getPath());
      }
    }
    return path.toString();
  }

  private static void setDefault(String key, String value) {
    if (System.getProperty(key) == null) {
      System.setProperty(key, value);
    }
  }

  public static void main(String[] args) throws Exception {
    Framework framework = start();
    System.out.println("Control panel started; type \"help\" for the command groups.");
    new Console(framework.getBundleContext(), System.in, System.out).run();
    // After the console returns, main blocks until the framework has stopped; 0 means no time
    // limit.
    framework.waitForStop(0);
  }

  /**
   * Starts the one Qt GUI thread (the stand-in's event loop) and ends it when the framework stops.
   */
  public static class QtGuiThread implements BundleActivator {

    public void start(BundleContext bc) {
      QApplication.startGuiThread(new String[0]);
    }

    public void stop(BundleContext bc) {
      QApplication.quit();
    }
  }

  /**
   * Starts one activator by class name, so that one part's failure does not stop the others.
   */
  static class Guarded implements BundleActivator {

    private String className;
    private BundleActivator activator;

    Guarded(String className) {
      this.className = className;
    }

    public void start(BundleContext bc) {
      try {
        // The class needs a no-argument constructor reachable from here.
        activator = (BundleActivator) Class.forName(className).getDeclaredConstructor().newInstance();
        activator.start(bc);
      } catch (Throwable t) {
        // Cleared so that stop skips a part whose start failed.
        activator = null;
        System.err.println("Cannot start " + className + ": " + t);
        t.printStackTrace();
      }
    }

    public void stop(BundleContext bc) {
      try {
        if (activator != null) {
          activator.stop(bc);
        }
      } catch (Throwable t) {
        // A failing stop is reported without its stack trace, and the other activators still stop.
        System.err.println("Cannot stop " + className + ": " + t);
      }
    }
  }
}
