package com.zennotec.cp.launcher;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.cpresource.CPResourceProviderImpl;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.BasicObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;
import com.zennotec.ipp.core.util.ConsistencyCheckError;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.help.HelpView;
import com.zennotec.ipp.impl.bookmarks.Bookmarks;
import com.zennotec.ipp.impl.bookmarks.CPBookmarksResourceProviderImpl;
import com.zennotec.ipp.impl.help.ConsistencyCheckProjectAction;
import com.zennotec.ipp.impl.intercom.CPIntercomResourceProviderImpl;
import com.zennotec.ipp.impl.intercom.Intercom;
import com.zennotec.ipp.impl.objects.Panel;
import com.zennotec.ipp.impl.objects.Screen;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Example: plays the project editor, the host of the editor plug-ins (129 resources and help, 141
 * intercom, 142 bookmarks). It starts them as the editor does, lists the locales and texts their
 * resource providers serve and the skins, builds a project's bookmarks and intercom models and runs
 * the consistency check; the help view opens in a window where there is a display.
 * The data folder (-Dipp.editor.dir, src/example/editor) is the install area: plugins/ holds the
 * plug-in bundles with their resources, project/ a project (panel folders with configurations and
 * screens).
 */
public class ProjectEditor {

  /** The plug-in bundles in start order: the editor's objects plug-in, then 129, 141, 142. */
  static final String[] PLUGINS = {"objects", "cpresource", "help", "intercom", "bookmarks"};

  public static void main(String[] args) throws Exception {
    File dir = new File(System.getProperty("ipp.editor.dir", "src/example/editor"));
    // This cache lives apart from the launcher's felix-cache under the same run folder.
    Framework framework = start(dir, new File(Launcher.getRunDir(), "editor"));
    try {
      run(dir);
    } finally {
      // Stopping in finally keeps framework threads from holding the JVM open after an error; the
      // wait is capped at 10 s.
      framework.stop();
      framework.waitForStop(10000);
    }
  }

  static void run(File dir) throws Exception {
    // Providers and cfgs are parallel arrays: index i pairs a provider with its configuration
    // name.
    CPResourceProvider[] providers = {
      new CPResourceProviderImpl(), new CPIntercomResourceProviderImpl(), new CPBookmarksResourceProviderImpl()};
    String[] cfgs = {"CP-SYS-PREFS", "CP-INTCOM", "CP-BROWSER"};
    for (int i = 0; i < providers.length; i++) {
      String[] locales = providers[i].listSupportedLocales(cfgs[i]);
      System.out.println(cfgs[i] + " locales: " + Arrays.toString(locales));
      for (String locale : locales) {
        UTF8Properties texts = providers[i].getLocale(locale, cfgs[i]);
        System.out.println("  " + locale + ": " + cfgs[i] + ".TITLE = " + texts.getProperty(cfgs[i] + ".TITLE"));
      }
    }
    // Skins are listed from the first provider only.
    for (Skin skin : providers[0].listSkins()) {
      System.out.println("skin " + skin.getId() + ": " + skin.getFiles());
    }

    Project project = loadProject(new File(dir, "project"));
    for (IObject panel : project.getChildren()) {
      for (IObject o : panel.getChildren()) {
        if (o instanceof Bookmarks) {
          Bookmarks b = (Bookmarks) o;
          // Each bookmarks configuration must hold the count under CP-BROWSER.BOOKMARK. Bookmarks
          // are numbered 1 to count.
          int count = Integer.parseInt(b.getProperty("CP-BROWSER.BOOKMARK").toString());
          for (int i = 1; i <= count; i++) {
            System.out.println(panel.getName() + " bookmark " + i + ": " + b.getProperty("CP-BROWSER.BOOKMARK" + i + ".NAME")
                + " " + b.getProperty("CP-BROWSER.BOOKMARK" + i + ".URL"));
          }
        } else if (o instanceof Intercom) {
          System.out.println(panel.getName() + " intercom, group " + ((Intercom) o).getLocalizedGroup() + ", receiver "
              + ((Intercom) o).getProperty("CP-INTCOM.$RECEIVER0_NAME"));
        }
      }
    }

    // The SWT window needs a display; without one, the check results go to standard output.
    if (System.getenv("DISPLAY") != null) {
      showHelp();
    } else {
      for (ConsistencyCheckError e : ConsistencyChecker.checkProject()) {
        System.out.println((e.isError ? "error: " : "warning: ") + e.object.getName() + ": " + e.message.trim());
      }
    }
  }

  /**
   * Starts the framework with the Eclipse runtime on the install area dir, then the plug-in
   * bundles of dir/plugins; their classes come from the class path the framework is loaded from.
   */
  public static Framework start(File dir, File cache) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, cache.getAbsolutePath());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    // Boot delegation "*" loads every class from the parent, so bundles share the class path's
    // classes.
    config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
    config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
    // Felix then does not register its URL and content handler factories with the JVM.
    config.put("felix.service.urlhandlers", "false");
    Framework framework = new Felix(config);
    framework.start();
    try {
      BundleContext bc = framework.getBundleContext();
      Hashtable<String, Object> props = new Hashtable<>();
      // The Eclipse runtime looks for the install area as a Location service with this type, so it
      // is registered before InternalPlatform starts.
      props.put(Location.SERVICE_PROPERTY_TYPE, Location.INSTALL_AREA_TYPE);
      bc.registerService(Location.class, new InstallArea(dir.getAbsoluteFile().toURI().toURL()), props);
      bc.registerService(EnvironmentInfo.class, new Environment(), null);
      InternalPlatform.getDefault().start(bc);
      for (String name : PLUGINS) {
        // A "reference:" URL installs the folder in place without copying it into the cache.
        // Bundles start in PLUGINS order.
        bc.installBundle("reference:" + new File(dir, "plugins/com.zennotec.ipp." + name).getAbsoluteFile().toURI()).start();
      }
    } catch (Exception e) {
      // a started framework keeps its threads, and the program, running
      framework.stop();
      throw e;
    }
    return framework;
  }

  /**
   * Reads a project: each folder is a panel on one level, holding the configurations of its
   * applications (CP-BROWSER.xml, CP-INTCOM.xml) and its screens (<name>.screen, one name of an
   * object it shows a line; a name the project does not hold is a missing object).
   */
  public static Project loadProject(File dir) throws Exception {
    Project project = new Project(dir.getName());
    Project.setActiveProject(project);
    // The folder must exist, since listFiles returns null otherwise. Sorting fixes the panel
    // order, which listFiles leaves unspecified.
    File[] panels = dir.listFiles(File::isDirectory);
    Arrays.sort(panels);
    for (File p : panels) {
      Panel panel = new Panel(project, "Level 1", p.getName());
      for (String cfg : new String[] {"CP-BROWSER", "CP-INTCOM"}) {
        File f = new File(p, cfg + ".xml");
        if (f.isFile()) {
          BasicApplication app = cfg.equals("CP-BROWSER") ? new Bookmarks(panel, false) : new Intercom(panel, false);
          try (InputStream in = new FileInputStream(f)) {
            app.getConfiguration().load(ConfigNode.fromXML(in));
          }
        }
      }
      File[] screens = p.listFiles((d, n) -> n.endsWith(".screen"));
      Arrays.sort(screens);
      for (File s : screens) {
        Screen screen = new Screen(panel, s.getName().replace(".screen", ""), IScreen.Types.CONTROL_SCREEN);
        for (String name : Files.readAllLines(s.toPath())) {
          IObject target = null;
          // Only objects of this panel created so far are searched. If names repeat, the last
          // match wins.
          for (IObject o : panel.getChildren()) {
            if (o.getName().equals(name)) {
              target = o;
            }
          }
          BasicObject link = new BasicObject(screen, name, IObject.Type.OPERATION, "Link");
          // An unmatched name gets a parentless application object, so the link points outside the
          // project.
          link.setReference(target != null ? target : new BasicObject(null, name, IObject.Type.APPLICATION, "Application"));
        }
      }
    }
    return project;
  }

  /** Opens the help view in a window, runs its project check and keeps it open until closed. */
  static void showHelp() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    shell.setText("Help");
    shell.setLayout(new FillLayout());
    shell.setSize(400, 600);
    HelpView view = new HelpView();
    view.createControl(shell);
    view.openView();
    shell.open();
    ConsistencyCheckProjectAction check = new ConsistencyCheckProjectAction();
    // The first IPExpandBar found depth-first in the window, or null if there is none.
    check.bar = find(shell);
    check.run();
    // The loop runs until the window is closed, then the display is released.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }

  private static IPExpandBar find(Control c) {
    if (c instanceof IPExpandBar) {
      return (IPExpandBar) c;
    }
    if (c instanceof Composite) {
      for (Control child : ((Composite) c).getChildren()) {
        IPExpandBar bar = find(child);
        if (bar != null) {
          return bar;
        }
      }
    }
    return null;
  }

  /** The platform's install area, as the framework sets it: fixed, read only. */
  static class InstallArea implements Location {
    private final URL url;

    InstallArea(URL url) {
      this.url = url;
    }

    public boolean allowsDefault() {
      return false;
    }

    public URL getDefault() {
      return null;
    }

    public Location getParentLocation() {
      return null;
    }

    public URL getURL() {
      return url;
    }

    public boolean isSet() {
      return true;
    }

    public boolean isReadOnly() {
      return true;
    }

    /**
     * The area is fixed, so any attempt to change it throws.
     */
    public boolean setURL(URL value, boolean lock) {
      throw new IllegalStateException("The install area is set");
    }

    public boolean set(URL value, boolean lock) {
      throw new IllegalStateException("The install area is set");
    }

    public boolean set(URL value, boolean lock, String lockFilePath) {
      throw new IllegalStateException("The install area is set");
    }

    public boolean lock() {
      return false;
    }

    public void release() {
    }

    public boolean isLocked() {
      return false;
    }

    public Location createLocation(Location parent, URL defaultValue, boolean readonly) {
      return null;
    }

    public URL getDataArea(String path) throws MalformedURLException {
      // The directory URL from toURI ends in "/", so paths resolve inside it: file:/data/editor/
      // with "plugins" gives file:/data/editor/plugins.
      return new URL(url, path);
    }
  }

  /** The platform's environment: no command line arguments. */
  static class Environment implements EnvironmentInfo {
    public String[] getCommandLineArgs() {
      return new String[0];
    }

    public String[] getFrameworkArgs() {
      return new String[0];
    }

    public String[] getNonFrameworkArgs() {
      return new String[0];
    }

    public String getOSArch() {
      return System.getProperty("os.arch");
    }

    public String getNL() {
      // The language comes from IPP.language, "en" by default.
      return System.getProperty("IPP.language", "en");
    }

    public String getOS() {
      return System.getProperty("os.name");
    }

    public String getWS() {
      // The window system is always reported as "gtk", whatever the OS.
      return "gtk";
    }

    public boolean inDebugMode() {
      return false;
    }

    public boolean inDevelopmentMode() {
      return false;
    }

    public String getProperty(String key) {
      return System.getProperty(key);
    }

    public String setProperty(String key, String value) {
      return System.setProperty(key, value);
    }
  }
}
