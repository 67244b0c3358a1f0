/*
 * Runs the panel's main screen shell. It builds an 800x480 desktop from a content area, a
 * navigation bar, a status bar and, in preview mode, a row of editor buttons, and keeps them in
 * step with configuration, settings and OSGi events. Startup flows through shellBundleStarted and
 * fwStarted. Once configuration or the framework is ready, they load the skin (look-and-feel,
 * bars, static status plugins, desktop), publish the shell-inited event and show the welcome
 * screen on a separate thread. handleEvent and systemSettingsChanged react to settings, config,
 * VNC and project-update topics by reloading the skin, navbar, logo properties, volume or time
 * display. Mouse presses stop and releases restart a return-to-start-page inactivity timer, and
 * acceptTick decides whether a click sound plays; since navbar, statusbar and the timer exist only
 * between loadSkin and unloadSkin, many methods check them for null first.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.event.TickListener;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.FogPanel;
import com.zennotec.cp.app.gui.KSkinManager;
import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.dialogs.DialogBackgroundPanel;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.rm.IPPControl;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PGlassPane;
import com.zalnoren.mgui.PLayeredPane;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.GridLayout;
import com.zalnoren.mgui.layout.TabGridLayout;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Extends the application manager with the screen frame. One instance serves as the mouse listener
 * on the shared Env, the action listener for its timers and preview buttons, the Env property
 * listener for shutdown, and a registered TickListener service.
 */
public class KShellImpl extends ApplicationManagerImpl
   implements KShell, MouseListener, ActionListener, PropertyChangeListener, TickListener
{
   /** size of the navigation bar */
   private static final Dimension NAVBAR_SIZE = new Dimension(800, 75);
   /**
    * Slots in the four-position desktop layout built in initDesktop: content takes (0,0),
    * navigation bar (1,0), status bar (2,0) and preview buttons (3,0).
    */
   private static final Point NAVBAR_POSITION = new Point(1, 0);
   
   /** size of the status bar */
   private static final Dimension STATUSBAR_SIZE = new Dimension(800, 53);
   private static final Point STATUSBAR_POSITION = new Point(2, 0);

   /** size of the preview bar */
   private static final Point PREVIEW_POSITION = new Point(3, 0);
   /**
    * Only added when cp.preview is true; its 60 pixels come on top of the 352+75+53 = 480 used by
    * the other three panels.
    */
   private static final Dimension PREVIEW_SIZE = new Dimension(800, 60);

   /**
    * Both debug flags are read once at class load from system properties, so setting the property
    * later has no effect. FILTERMODE_DEBUG prints mouse events; CLICKSOUND_DEBUG traces the
    * click-sound decision in getButtonAt and acceptTick.
    */
   private static boolean FILTERMODE_DEBUG = Boolean.getBoolean("bje.sys.filtermode.debug");
   private static boolean CLICKSOUND_DEBUG = Boolean.getBoolean("bje.click.debug");
   
   /**
    * Resource type arrays passed to the ResourceProvider: SYSTEM for system messages in
    * getLocalizedSystemMessage, CP-SHELL for the preview button labels.
    */
   private static final String[] RESOURE_TYPE_SYSTEM = {"SYSTEM"};
   private static final String[] RESOURE_TYPE_SHELL = {"CP-SHELL"};

   /** shared GUI environment */
   private Env env;
   /**
    * Created in initDesktop and set to null in unloadSkin; while it is null, getVisibleTitle
    * returns an empty string and getButtonAt returns null.
    */
   private Desktop mguiDesktop; 
   
   /** handles the status bar */
   private KStatusbarImpl statusbar;
   /** handles the nav bar */
   KNavbarImpl navbar;

   /** handles the default content */
   KPanel defaultContent;
   
   /** for preview */
   KPanel previewButtons;
   /**
    * The preview buttons exist only in preview mode. actionPerformedImpl matches event sources
    * against them by identity.
    */
   KPushButton previewButton1;
   KPushButton previewButton2;

   /** Hold the current Bundle Context. */
   BundleContext bc;
   
   /**
    * Kept so that a status bar created later by initStatusbar receives it; setSimPresence also
    * forwards it to a status bar that already exists.
    */
   CPConfigurable simPresenceService;
   
   /** flag indicating whether a LAF/skin is loaded */
   private boolean skinLoaded; 
   /**
    * Target for shell service updates, backlight switching, the automation system timer, the
    * firmware handler and no-skin faults.
    */
   private final Activator activator;
   /**
    * Link type of the third entry in the built-in system menu created by addSystemMenu.
    */
   public static final String CP_SYS_PREFS = "CP-SYS-PREFS";
   public static final String TIMEOUT = "RETURN_START_TIMEOUT";
   public static final String APPLICATION_TYPE = "$RETURN_PAGE_TYPE";
   public static final String INSTANCE_ID = "$RETURN_PAGE_ID";
   /** inactivity timer */
   private InactivityTimer inactivityTimer;
   /** timeout of the IT */
   private int timeout = 60;
   
   /** hold all {@link KStatusBarPlugin} */
   private Vector statusbarPlugins;
   private Vector staticSBPlugins;
   /**
    * Holds the registrations made by registerStatusPlugin, so that removeStaticStatusPlugins can
    * unregister them when the skin is unloaded.
    */
   private Vector statusBarPluginServices;
   /**
    * Created in registerStaticStatusIcons. Its pin-on-top state decides in mouseReleased and
    * actionPerformedImpl whether inactivity may return to the start page.
    */
   private KStatusbarPluginPinTop sbPluginPinTop;
   private MusicStatusBarPlugin musicStatusPlugin;
   /**
    * Created together with the static status plugins and set to null when they are removed, so the
    * volume and mute methods near the end need a loaded skin.
    */
   private CentralVolume centralVolume;
   private IPPControl ippControl;
   private DialogInfo cleanLockInfo;
   /**
    * Shows system messages. It is started when both settings and a skin exist, stopped on skin
    * unload or when settings go away, and released in destroy; after that, showSystemMessage
    * returns null.
    */
   private ErrorListener errorListener;
   private SystemSettings settings;
   private ServiceTracker appFactoriesTracker;
   
   /** set once the shell has been loaded after the framework start */
   private boolean shellLoaded;
   /** timer used to identify the panel */
   private Timer identifyTimer;
   /** seconds to identify */
   private float seconds;
   /**
    * Full-screen panel used by identifyPanel. It is created once and reused, and is removed from
    * the layered pane when the identify countdown ends or the desktop is pressed.
    */
   private KPanel emptyPanel;
   /** clean lock is visible */
   private boolean cleanLockVisible;

   /**
    * Set by the vnc login topic and cleared by the logout or cancel topics in handleEvent.
    */
   private boolean isVNCConnected = false;
   
   /**
    * Only prepares data and listeners; no GUI is built here, that waits for loadSkin.
    */
   public
   KShellImpl(final BundleContext bc, final Activator activator)
   {
      this.bc = bc;
      this.activator = activator;
      
      // The 800x480 video mode matches the 800-pixel panel widths and the 352+75+53 = 480 pixel
      // total height of the desktop panels.
      System.setProperty("mgui.video", "800x480x32");
         
      // initialize data
      this.statusbarPlugins = new Vector();
      this.statusBarPluginServices = new Vector();
      this.staticSBPlugins = new Vector();
      this.env = Env.getShared();
      this.env.setFilterModeEnabled(true);
      // Registered on the shared Env so that mousePressed and mouseReleased below receive its
      // mouse events; destroy removes the listener again.
      this.env.addMouseListener(this);
      
      this.cleanLockInfo = new DialogInfo(5, "Clean-Lock-Dialog");
      this.cleanLockInfo.setAppSubType("Clean lock");
      // The dialog listener reacts only to rising edges. exitCleanLock may show the dialog again
      // when access is still denied.
      this.cleanLockInfo.setListener(new KActionListener() {
         public void risingEdge(KAction action){
            exitCleanLock();
         }
         public void longPress(KAction action){}
         public void releasedLong(KAction action){}
         public void releasedShort(KAction action){}
      });
      this.errorListener = new ErrorListener(this, bc);
      
      // Registered as a TickListener service without properties; acceptTick and handleTick below
      // are its callbacks.
      bc.registerService(TickListener.class.getName(), this, null);
      
      isVNCConnected = false;
   }

   public boolean isSkinLoaded()
   {
      return this.skinLoaded;
   }

   /**
    * Must run after initNavbar and initStatusbar, because it adds both bars to the desktop. It
    * also needs the look-and-feel already set, since the background colour is read from it.
    */
   private void initDesktop()
   {
      String title = "BJE Comfort Panel";      
      env.setDesktopTextIcon(title, null);
      
      // create the desktop.
      this.mguiDesktop = new Desktop();
      ((AbstractWindow)this.mguiDesktop).setTitle(title);          
      PComponent desktopContent = ((AbstractWindow)this.mguiDesktop).getContentPane();
      
      desktopContent.setName(desktopContent.getName() + 
                             " KShell Desktop");

      int itemCount = 4;
      // A four-by-one TabGridLayout; the add calls below use positions (0,0) to (3,0) in it.
      desktopContent.setLayout(new TabGridLayout(itemCount, 1, 0, 0));
      desktopContent.setBackground(LookAndFeel.getLFColor("Defaults", 
                                                          "Background"));
      desktopContent.setOpaque(true);
      desktopContent.setFlag(8, true);
      
      // set desktop to current
      this.env.setCurrentDesktop(this.mguiDesktop);
      
      // Lets propertyChange react to closingEnvironment; unloadSkin removes the listener again.
      this.env.addPropertyChangeListener(this);
      
      // Builds defaultContent, which must exist before the add calls below.
      initMainPanel(desktopContent);
      
      desktopContent.add(this.navbar, NAVBAR_POSITION);
      desktopContent.add(this.defaultContent, CONTENT_POSITION);
      desktopContent.add(this.statusbar, STATUSBAR_POSITION);
      
      if (isPreviewMode()) {
         addPreviewButtons();
         desktopContent.add(previewButtons, PREVIEW_POSITION);
      }
      
      DialogManager.reset();
   }


   private static final Dimension CONTENT_SIZE = new Dimension(800, 352);
   private static final Point CONTENT_POSITION = new Point(0, 0);
   
   private void
   addPreviewButtons() {
      // Uses the status bar's separator colour for both border and background, so it relies on the
      // status bar created in initStatusbar.
      this.previewButtons = new KPanel(null, "Preview Panel");
      this.previewButtons.setLayout(new GridLayout(1, 2, 2, 2));
      this.previewButtons.setOpaque(true);
      this.previewButtons.setPreferredSize(PREVIEW_SIZE);
      this.previewButtons.setMinimumSize(PREVIEW_SIZE);
      
      Color borderColor = statusbar.getSeparatorColor();
      ThickColorBorder border = 
         new ThickColorBorder(borderColor, borderColor, borderColor, borderColor, 2);
      previewButtons.setBorder(border);
      previewButtons.setBackground(borderColor);

      // localize button text
      this.previewButton1 = new KPushButton(getLocalizedPreviewButton("Preview.Edit.Navigation", "Edit navigation"));
      this.previewButton2 = new KPushButton(getLocalizedPreviewButton("Preview.Edit.Page", "Edit current page"));
      
      this.previewButtons.add(previewButton1);
      this.previewButtons.add(previewButton2);
      
      this.previewButton1.addActionListener(this);
      this.previewButton2.addActionListener(this);
   }

   /**
    * Looks the key up in the CP-SHELL resources for the locale named by the IPP.language system
    * property, which defaults to en. For example, IPP.language=de gives new Locale("de"). Without
    * a resource provider the default text is returned unchanged.
    */
   private String
   getLocalizedPreviewButton(String key, String defaultText) {
      String value = defaultText;
      if (this.resourceProvider != null) {
         //translate the user language to its corresponding IPP language
         String IPP_lang = System.getProperty("IPP.language", "en");
         Locale ipp_locale = new Locale(IPP_lang);
         Logger.debug("IPP language: " + System.getProperty("IPP.language") + " -> locale " + ipp_locale);
         
         String localized = this.resourceProvider.getString(RESOURE_TYPE_SHELL, key, ipp_locale);
         
         if (localized != defaultText) {
            value = localized;
         }
      }
      return value;
   }
   
   /**
    * Tears down in order: timers first so they do not fire during disposal, then the manager's own
    * cleanup, then listeners and plugins, and finally the skin.
    */
   public void 
   destroy()
   {
      removeInactivityTimer();
      if(identifyTimer != null){
         identifyTimer.stop();
         identifyTimer = null;
      }
      
      super.destroy();
      super.dispose();
      settings = null;
         
      this.env.removeMouseListener(this);      
      this.statusbarPlugins.removeAllElements();
      // errorListener is set to null before unloadSkin runs, so unloadSkin's stop call is skipped
      // on this path.
      this.errorListener.dispose();
      this.errorListener = null;
      
      unloadSkin();
   }

   /**
    * Creates defaultContent at 800x352 with a BorderLayout and 6-pixel empty borders left and
    * right; unloadSkin empties and disposes it.
    */
   private void
   initMainPanel(PComponent dContent)
   {
      this.defaultContent = new KPanel(null, "DefaultContent");
      this.defaultContent.setOpaque(true);
      this.defaultContent.setLayout(new BorderLayout());
      this.defaultContent.setBorder(new EmptyBorder(0,6,0,6));
      this.defaultContent.setPreferredSize(CONTENT_SIZE);
      this.defaultContent.setMinimumSize(CONTENT_SIZE);
   }


   /**
    * Creates the navigation bar with a fixed grey background and an 800x75 size. Menus are added
    * later by loadNavigationBarConfig, which first clears them.
    */
   private void
   initNavbar()
   {
      this.navbar = new KNavbarImpl(this);
      
      this.navbar.setFlag(8, true);
      
      this.navbar.setBackground(new Color(73, 73, 73));
      this.navbar.setOpaque(true);
      this.navbar.setPreferredSize(NAVBAR_SIZE);
      this.navbar.setMinimumSize(NAVBAR_SIZE);
   }
   
   /**
    * Creates the three built-in plugins and registers each one as a KStatusBarPlugin service. They
    * are not put into statusbarPlugins, so getDeviceInfo and getLoginStatus never see them.
    */
   private void registerStaticStatusIcons()
   {
      this.sbPluginPinTop = new KStatusbarPluginPinTop(bc);
      registerStatusPlugin(this.sbPluginPinTop);
      
      this.centralVolume = new CentralVolume(this);
      // The volume plugin needs the database; setDB forwards any later database to it as well.
      this.centralVolume.setDB(super.db);
      registerStatusPlugin(this.centralVolume);
      
      this.musicStatusPlugin = new MusicStatusBarPlugin(this);
      registerStatusPlugin(this.musicStatusPlugin);
   }
   
   /**
    * Each registration is kept so that removeStaticStatusPlugins can unregister it when the skin
    * is unloaded.
    */
   private void
   registerStatusPlugin(KStatusBarPlugin statusPlugin)
   {
      // register also the statusbar plugin as a service
      ServiceRegistration statusbarPluginService =
         bc.registerService(KStatusBarPlugin.class.getName(), statusPlugin, null);
      this.statusBarPluginServices.addElement(statusbarPluginService);
   }
   
   /**
    * Unregisters the services before disposing the plugin objects. Each vector is walked from the
    * end, so remove(i) never shifts an element that is still to be visited.
    */
   private synchronized void
   removeStaticStatusPlugins()
   {
      for (int i = this.statusBarPluginServices.size()-1; i>=0; i--) {
         ServiceRegistration service = (ServiceRegistration)statusBarPluginServices.remove(i); 
         service.unregister();
      }
      for (int i = this.staticSBPlugins.size()-1; i>=0; i--) {
         KStatusbarPluginImpl staticPlugin = (KStatusbarPluginImpl)this.staticSBPlugins.remove(i);
         staticPlugin.dispose();
      }
      // Each of the three fields is set to null after dispose, so a second call skips them, and
      // methods that null-check these fields do nothing afterwards.
      if (this.sbPluginPinTop != null) {
         this.sbPluginPinTop.dispose();
         this.sbPluginPinTop = null;
      }
      if (this.centralVolume != null) {
         this.centralVolume.dispose();
         this.centralVolume = null;
      }
      if (this.musicStatusPlugin != null) {
         this.musicStatusPlugin.dispose();
         this.musicStatusPlugin = null;
      }
   }
   
   /**
    * Any failure is printed and swallowed, which can leave statusbar null or partly set up; later
    * code checks it for null.
    */
   private void
   initStatusbar()
   {
      try {
         this.statusbar = new KStatusbarImpl(this);
         
         this.statusbar.setFlag(8, true);
         
         this.statusbar.setPreferredSize(STATUSBAR_SIZE);
         this.statusbar.setMinimumSize(STATUSBAR_SIZE);
         this.statusbar.setSimPresence(simPresenceService);
         
         // add all previously added plugins
         for (int i = 0; i < this.statusbarPlugins.size(); i++) {
            this.statusbar.addPlugin((KStatusBarPlugin)this.statusbarPlugins.elementAt(i));
         }
      }
      catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * read/update localized text out of the resource provider
    */
   private void
   readResourceProperties() {

      // Without a resource provider nothing changes; otherwise the status bar reloads its texts.
      if (this.resourceProvider == null) {
         return;
      }

      if (this.statusbar != null) {
         this.statusbar.resetResources();
      }
   }
   
   
   public void
   setResourceProvider(ResourceProvider resourceProvider)
   {
      // Stores the provider in the superclass first, because readResourceProperties reads
      // this.resourceProvider.
      super.setResourceProvider(resourceProvider);
      readResourceProperties();
   }
   
   
   
   ////////////////
   // implementation of EventHandler
   
   public void
   handleEvent(Event event)
   {
      // Topics are checked in a fixed order and each branch returns: settings topics, config
      // topics, VNC topics, then the project update topic; any other topic is ignored. Exceptions
      // from every branch are logged together with the topic.
      String topic = event.getTopic();
      
      try {
         if( topic.startsWith("com/zennotec/settings/") ) {
            // == settings topic ==
            this.systemSettingsChanged(event, topic);
            return;
         }
         
         if( topic.startsWith("com/zennotec/config") ) {
            // == config topic ==
            String id = (String)event.getProperty("configType");
            // Expects configType as a String and instanceId as an Integer. A missing instanceId
            // throws on intValue and is logged by the catch below.
            int instanceId = ((Integer)event.getProperty("instanceId")).intValue();
              
            // check for access levels
            KApplication menu = this.getApplication(id, instanceId);
            if(menu != null && this.navbar != null)
               this.navbar.checkAccessLevels(menu, id, instanceId);
            if(menu != null && this.statusbar != null)
               this.statusbar.checkAccessLevels(menu, id, instanceId);
            
            // A change to the CP-SIM configuration refreshes the simulated presence shown in the
            // status bar.
            if( id.equals("CP-SIM") && this.statusbar != null)
               this.statusbar.updateSimulatedPresence(this.statusbar.getSimPresenceState());
            return;
         }
         
         // The VNC topics only toggle isVNCConnected; cancel clears it in the same way as logout.
         if( ! topic.equals("com/zennotec/update") ) {
            if ("com/zennotec/vnc/login".equals(topic)) {
               isVNCConnected = true;
               return;
            } else if ("com/zennotec/vnc/logout".equals(topic)) {
               isVNCConnected = false;
               return;
            } else if ("com/zennotec/vnc/cancel".equals(topic)) {
               isVNCConnected = false;
               return;
            }
            return;
         }
         
         // == update topic ==
         Integer id = ((Integer)event.getProperty("id"));
         // Update progress is keyed by the integer id property. STARTED stores the start time,
         // RESOURCES_UNPACKED reloads the skin, SUCCESSFULL only logs, and only FINISHED continues
         // to the code below.
         if(id.equals(CPConfigManager.UPDATE_STARTED)){
            // projectUpdateTotalTime holds the start time until FINISHED replaces it with the
            // elapsed time. For example, a start at 1000 ms and a finish at 4500 ms give 3500 ms.
            super. projectUpdateTotalTime = System.currentTimeMillis();
            Logger.info("SYSTEM UPDATE: START");
            if( ApplicationManager.TIME_SHORT_DEBUG )
               System.out.println("Project Update started at: " + new Date());
            return;
         } else if(id.equals(CPConfigManager.UPDATE_RESOURCES_UNPACKED)){
            Logger.info("SYSTEM UPDATE: Resources Unpacked");
            // skin resources are unpacked, reload skin
            this.unloadSkin();
            this.loadSkin();
            this.updateLogoProperties();
            return;
         } else if(id.equals(CPConfigManager.UPDATE_SUCCESSFULL)){
            Logger.info("SYSTEM UPDATE: SUCCESSFULL");
            return;
         } else if(!id.equals(CPConfigManager.UPDATE_FINISHED)){
            return;
         }
         
         Logger.info("SYSTEM UPDATE: FINISHED");
         
         // == if the skin was unpacked ==
         if( this.isSkinLoaded() ) {
            this.updateLogoProperties();
            this.readResourceProperties();
            this.loadNavigationBarConfig();
            
            this.checkPinAlwaysPresent();

            // now simulated presence state is read and status bar information needs to be updated
            if (this.statusbar != null) {
               this.statusbar.updateSimulatedPresence(this.statusbar.getSimPresenceState());
            }
            
            // Sets the output to the non-external setting and then reapplies the master volume
            // from settings as the default volume.
            this.switchSoundOutput(false);
            
            this.updateVolume();
            
            // Listeners get com/zennotec/shell/inited after every finished update as well as at
            // startup in fwStarted.
            super.eventAdmin.sendEvent( new Event("com/zennotec/shell/inited",(Dictionary)null) );
            
            // check WLAN configuration and key, and show error message if key is missing
            this.checkWlanKey();
            
            super.projectUpdateTotalTime = System.currentTimeMillis() - super.projectUpdateTotalTime;
            if( ApplicationManager.TIME_SHORT_DEBUG ){
               System.out.println("Project Update Finished at: " + new Date());
               System.out.println("Project Updated for TOTAL time: " + super.projectUpdateTotalTime + "ms");
            }
            
            if (!isPreviewMode()) {
               // The welcome screen is shown on its own thread, so handleEvent returns without
               // waiting for it; in preview mode it is not shown.
               Runnable r =
                  new Runnable() {
                     public void run() {
                        showWelcomeScreen();
                     }
                  };
               Thread t = new Thread(r, "Shell.projectUpdated.showWelcomeScreen");
               t.start();
            }
         } else {
            // Without a skin, the finished update is reported to the activator as a no-skin fault.
            Logger.info("PROBLEM shell bundle and FW started but skin not loaded");
            this.activator.noSkinFault();
         }
      } 
      catch(Throwable t){
         Logger.error("Problem with event " + topic, t);
      }
   }
   
   /**
    * Re-checks navigation bar access levels for each always-present application type, using
    * instance id -1; types with no created application are skipped.
    */
   private void
   checkPinAlwaysPresent()
   {
      String[] types = ApplicationTypes.LIST_ALWAYS_PRESENT;
      for (int i = 0; i<types.length; i++) {
         final String appType = types[i];
         KApplication app = this.getApplication(appType, -1);
         if(app != null && this.navbar != null)
            this.navbar.checkAccessLevels(app, appType, -1);
      }
   }
   
   public boolean isVNCConnected() {
      return this.isVNCConnected;
   }
   
   /**
    * Uses the first CP-SYS-NET configurable found; a missing service throws inside the try and
    * ends as a logged error. The warning appears only when WLAN_LAN is 3, WLAN_ENCRYPTION is
    * present and not 1, and $WLAN_PSK is null or empty. A null WLAN_LAN or WLAN_ENCRYPTION means
    * no warning.
    */
   private void
   checkWlanKey() {
      String filter = "(appType=CP-SYS-NET)";
      try {
         ServiceReference[] refs =
            bc.getServiceReferences(CPConfigurable.class.getName(), filter);
         if ( (refs == null) || (refs.length == 0)) {
            throw new RuntimeException("Network configuration service not found");
         }
         ServiceReference netRef = refs[0];
         CPConfigurable net = (CPConfigurable) bc.getService(netRef);
         ConfigNode netConfig = net.getConfig();
         
         // check WLAN configuration
         boolean showWLANWarning = false;
         final Byte lanType = (Byte)netConfig.getProperty("WLAN_LAN");
         if (lanType != null && lanType.byteValue() == 3) {
            Byte wlanEncryption = (Byte)netConfig.getProperty("WLAN_ENCRYPTION");
            if (wlanEncryption != null && wlanEncryption.byteValue() != 1) {
               String key = (String)netConfig.getProperty("$WLAN_PSK");
               if (key == null || key.equals("")) {
                  showWLANWarning = true;
               }
            }
         }
         
         bc.ungetService(netRef);
         if (showWLANWarning) {
            // showSystemMessage shows nothing once errorListener has been released in destroy.
            this.showSystemMessage(2, "SystemSettings.Message.NO_KEY", null);
         }
      }
      catch (Throwable t) {
         Logger.error("Problem with checking network configuration", t);
      }
   }
   
   /**
    * Needs both settings and the volume plugin, so it does nothing before loadSkin or while
    * settings are absent.
    */
   private void
   updateVolume()
   {
      if (this.settings != null && this.centralVolume != null) {
         this.centralVolume.setDefaultVolume(this.settings.getMasterVolume());
      }
   }
   
   /**
    * react on a change of the system settings
    */
   private void
   systemSettingsChanged(Event event, String topic)
   {
      if(Logger.isDebugOn())
         Logger.debug("Received Event for system settings change: '"+topic+"', now="+new Date());
      // Nothing happens until a SystemSettings service has been set through setSettings.
      if(this.settings == null)
         return;
      // The checks are independent ifs, so one topic can trigger several reactions. For example,
      // current_date_modified updates both the automation timer and the status bar time, and
      // user_language_modified updates the time and then resets the applications.
      if( topic.equals("com/zennotec/settings/master_volume_modified") )
         this.updateVolume();
      
      // == language modified ==
      if( topic.equals("com/zennotec/settings/system_language_modified") )
         this.updateLogoProperties();
      
      // == timeout modified ==
      if(topic.equals("com/zennotec/settings/pin_on_top_timeout_modified"))
         this.updatePinOnTop();
      
      // == system timer modified ==
      if (topic.equals("com/zennotec/settings/first_day_of_week_modified")
          || topic.equals("com/zennotec/settings/current_date_modified")
          || topic.equals("com/zennotec/settings/current_time_modified")
          || topic.equals("com/zennotec/settings/timezone_modified")) {
         this.activator.updateAutomationSystemTimer();
      }
      
      // == date/time modified
      if (topic.equals("com/zennotec/settings/user_language_modified")
            || topic.equals("com/zennotec/settings/current_date_modified")
            || topic.equals("com/zennotec/settings/date_format_modified") 
            || topic.equals("com/zennotec/settings/first_day_of_week_modified") 
            || topic.equals("com/zennotec/settings/current_time_modified") 
            || topic.equals("com/zennotec/settings/time_format_modified") 
            || topic.equals("com/zennotec/settings/timezone_modified")) {
         if (this.statusbar != null) {
            this.statusbar.updateTime();
            if(Logger.isDebugOn())
               Logger.debug("changed statusbar date/time "+DateUtils.getCurrentDate()+";"+DateUtils.getCurrentTime(false));
         }
      }

      // == user language modified
      if (topic.equals("com/zennotec/settings/user_language_modified")) {
         // restart the shell bundle to reset the created applications
         if (isFrameworkStarted()) {
            // Restarting the shell bundle happens only once the system bundle is active; before
            // that, the language change is just logged.
            resetApps();
         }
         else if (Logger.isDebugOn()) {
            Logger.debug("Skip reset shell when user language modified.");
         }
      }
   }
   
   /**
    * Falls back to def when the lookup gives null or the key itself. For example, without a
    * resource provider the two-argument version returns "FW.VER", which equals the key, so
    * "Firmware Version:" is used.
    */
   private String
   getLocalizedSystemMessage(String key, Object[] params, String def)
   {
      String result = this.getLocalizedSystemMessage(key, params);
      if (result == null || result.equals(key)) {
         result = def;
      }
      return result;
   }
   
   /**
    * Writes localized labels for the system information screen to logo.properties, replacing the
    * file each time. The system language is read without a null check, so settings must be set. It
    * is called on skin reload, on system language change and after a finished update.
    */
   private void
   updateLogoProperties()
   {
      if( Logger.isDebugOn() )
         Logger.debug("Localize logo screen to system language: "+settings.getSystemLanguage());
      
      Locale sys = this.settings.getSystemLanguage();
      // Arabic (ar) and Hebrew (iw, the older Java code for Hebrew) make SYS.RTL true.
      boolean isRTL = "ar".equals(sys.getLanguage())
      || "iw".equals(sys.getLanguage());
      
      // write localized screen information
      Properties logoProps = new Properties();
      logoProps.put("SYS.INFO", 
                    this.getLocalizedSystemMessage("SYS.INFO", null, "System Information"));
      logoProps.put("SER.NUM", 
                    this.getLocalizedSystemMessage("SER.NUM", null, "Serial Number (Atmel):"));
      logoProps.put("FW.VER", 
                    this.getLocalizedSystemMessage("FW.VER", null, "Firmware Version:"));
      logoProps.put("MAC.ADDRESS", 
                    this.getLocalizedSystemMessage("MAC.ADDRESS", null, "MAC Address:"));
      logoProps.put("IP.ADDRESS", 
                    this.getLocalizedSystemMessage("IP.ADDRESS", null, "IP Address:"));
      logoProps.put("NET.MASK", 
                    this.getLocalizedSystemMessage("NET.MASK", null, "Network Mask:"));
      logoProps.put("GW.ADDRESS", 
                    this.getLocalizedSystemMessage("GW.ADDRESS", null, "Gateway Address:"));
      logoProps.put("SYS.RTL", String.valueOf(isRTL));

      String skinName = ImageManager.getCurrentSkin();
      if(skinName !=null){
         logoProps.put("BOOT.SKIN", skinName);
      }

      // BOOT.STEPS is this bundle's id when configuration is loaded, and otherwise a value
      // computed from the number of installed bundles. The entry is omitted without a bundle
      // context.
      long progressSteps;
      if(bc != null && bc.getBundle() != null){
         if(isConfigurationLoaded())
            progressSteps = bc.getBundle().getBundleId();
         else
            progressSteps = bc.getBundles().length - 37;
         logoProps.put("BOOT.STEPS", String.valueOf(progressSteps));
      }
      /*
      write data to storage 
      */
      FileOutputStream fos = null;
      try {
         fos = 
            new FileOutputStream(System.getProperty("mbs.storage.root", "storage")+
            "/logo.properties");
         logoProps.store(fos, "Generated by CP");
         fos.close();
      }
      catch (IOException ex) {
         // On a write error the stream is closed quietly and the error logged; the method does not
         // throw.
         if (fos != null) {
            try {
               fos.close();
            }
            catch (Exception e) {
               //intentionally
            }
         }
         Logger.error("Cannot create logo page prop file.", ex);
      }
   }
   
   /**
    * unload the LAF/skin
    */
   void 
   unloadSkin()
   {
      // The error listener and the inactivity timer are stopped even when no skin is loaded,
      // before the guard below returns.
      if(this.errorListener != null)
         this.errorListener.stop();
      removeInactivityTimer();
      
      if (!this.skinLoaded) return;
      
      // The thread name carries an unloadSkin suffix during the work and is restored at the end,
      // in the same way as in loadSkin and showApplication.
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      th.setName(oldName+" unloadSkin");
      
      // skinLoaded is cleared first, so isSkinLoaded already reports false while teardown is in
      // progress.
      this.skinLoaded = false;
      this.env.removePropertyChangeListener(this);
      
      // The desktop is detached from Env and the property listener removed before any component is
      // disposed.
      this.env.setCurrentDesktop(null);

      this.defaultContent.removeAll();
      
      // Open dialogs are not disposed here while the system is exiting.
      if(!KSkinManager.isSystemExiting()) {
         DialogManager.disposeAll();
      }
      ((AbstractWindow)this.mguiDesktop).dispose();
      
      this.mguiDesktop = null;
      
      if (this.emptyPanel != null) {
         this.emptyPanel.dispose();
         this.emptyPanel = null;
      }
      // Bars are disposed and set to null, then the static plugins removed. From here on, methods
      // that null-check navbar, statusbar or centralVolume skip their work.
      this.navbar.dispose();
      this.navbar = null;
      this.statusbar.dispose();
      this.statusbar = null;      
      this.removeStaticStatusPlugins();

      this.defaultContent.dispose();
      this.defaultContent = null;
      
      if (this.previewButtons != null) {
         this.previewButtons.dispose();
         this.previewButtons = null;
         this.previewButton1 = null;
         this.previewButton2 = null;
      }
      
      // Clearing the look-and-feel and notifying the activator mirror the first and last steps of
      // loadSkin.
      LookAndFeel.setLookAndFeel(null);
      this.activator.modifyShellService();
      
      th.setName(oldName);
   }
   
   /**
    * load the LAF/skin
    */
   void 
   loadSkin()
   {
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      th.setName(oldName+" loadSkin");
      
      Logger.info("Start loading skin ");
      try{
         // The look-and-feel is set first because the parts created next read colours from it, for
         // example the desktop background in initDesktop.
         LookAndFeel.setLookAndFeel(new KSkinManager());
         this.initNavbar();
         this.initStatusbar();
         // Static plugins are registered after the status bar exists and before the desktop is
         // built.
         this.registerStaticStatusIcons(); // first static!!!
         this.initDesktop();
         // skinLoaded becomes true only if every step above succeeded. A failure is logged and
         // leaves it false, with the parts already created left in their fields.
         this.skinLoaded = true;
         this.activator.modifyShellService();
         // Creates or updates the inactivity timer now that the desktop exists.
         this.updatePinOnTop();
         
         Logger.info("Skin loaded");
         
         // The error listener starts here only when settings are already present; otherwise
         // setSettings starts it once settings arrive.
         if(this.settings!=null && this.skinLoaded)
            this.errorListener.start();
      }catch(Throwable t){
         Logger.error("didnot succeed to load the skin", t);
         t.printStackTrace();
      }
      th.setName(oldName);
   }
   
   protected void 
   unloadNavigationBarConfig() 
   {
      // Refreshes the inactivity timer from settings and empties the navigation bar; when the bar
      // does not exist yet, only the timer step has an effect.
      this.updatePinOnTop();
      Logger.info("clear navigation bar");
      if( Logger.isDebugOn() )
         Logger.debug("SHELL NAVBAR cleared");
      if(this.navbar != null){
         this.navbar.removeAll();
      }
   }

   /**
    * replaces the existing configuration
    */
   protected void
   loadNavigationBarConfig()
   {
      // Always clears first, so a repeated call replaces the menus instead of adding duplicates.
      // Without a skin it stops right after clearing.
      unloadNavigationBarConfig();
      if(!this.skinLoaded)
         return;
      
      // add flyout menus
      Logger.info("Loading navigation bar");
      this.navbar.initConfiguration();
      if( this.isConfigurationLoaded() ){
         ConfigNode currentNode = this.root.getChild("NAV_BAR");
         // Containers are looked up by name, CONTAINER1 up to CONTAINERn, where n is the child
         // count of NAV_BAR. For example, children CONTAINER1, CONTAINER2 and CONTAINER4 give n =
         // 3, so CONTAINER3 is logged as missing and CONTAINER4 is never read.
         for(int i=1; i<= currentNode.getChildrenCount(); i++){
            ConfigNode child = currentNode.getChild("CONTAINER" + i);
            if(child == null){
               Logger.error("SHELL configuration for 'CONTAINER" + i + "' is missing !");
               continue;
            }
            Integer idObj = (Integer)child.getProperty("$ID");
            if(idObj == null){
               Logger.error("SHELL configuration for 'CONTAINER" + i + "' does not have property $ID !");
               continue;
            }
            int id = idObj.intValue();
            // Each container's $ID selects a CP-CONT application instance; a container whose
            // instance has not been created yet is skipped.
            KApplication menu = this.getApplication("CP-CONT", id);
            if( menu != null )
               this.addMenuContainer(menu);
            else if( Logger.isDebugOn() )
               Logger.debug("SHELL NavBar: Flyout menu " + id + "not yet created ");
         }
      }else{
         if( Logger.isDebugOn() )
            Logger.debug("SHELL NavigationBar: Configuration is missing");         
      }
      
      // The system menu is always added last, even when configuration is missing.
      this.addSystemMenu();
      
      // Called once, after all menus including the system menu have been added.
      this.navbar.addingMenusFinished();
   }
   
   /**
    * Uses the fixed CP-CONT instance 12345. An existing instance is added unless the bar already
    * holds it. Otherwise the instance is created and given a built-in configuration of four
    * entries with link types CP-IMPORT, CP-EXPORT, CP_SYS_PREFS and CP-CALIBRATE, each with link
    * id -1.
    */
   private void
   addSystemMenu()
   {
      // add system menu if not already added
      KApplication systemMenu = this.getApplication("CP-CONT", 12345);
      Logger.info("System Menu: "+systemMenu);
      if( systemMenu != null ){
         if(!this.navbar.containsMenu(systemMenu)){
            Logger.info("add system menu to nav bar");
            this.addMenuContainer(systemMenu);
         }else{
            Logger.info("system menu already added to nav bar");
         }
      }else{
         // create entries systems menu
         Logger.info("create System Menu");
         this.createApplication("CP-CONT", 12345);
         systemMenu = this.getApplication("CP-CONT", 12345);
         
         ConfigNode systemConfig = new ConfigNode();
         systemConfig.setName("CP-CONT");
         systemConfig.setProperty("ICON", "CP_NB_system");
         
         ConfigNode entryNode = new ConfigNode();
         entryNode.setName("ENTRY1");
         entryNode.setProperty("$LINK_TYPE", "CP-IMPORT");
         entryNode.setProperty("$LINK_ID", new Integer(-1));
         systemConfig.addChild(entryNode);
         
         entryNode = new ConfigNode();
         entryNode.setName("ENTRY2");
         entryNode.setProperty("$LINK_TYPE", "CP-EXPORT");
         entryNode.setProperty("$LINK_ID", new Integer(-1));
         systemConfig.addChild(entryNode);
         
         entryNode = new ConfigNode();
         entryNode.setName("ENTRY3");
         entryNode.setProperty("$LINK_TYPE", CP_SYS_PREFS);
         entryNode.setProperty("$LINK_ID", new Integer(-1));
         systemConfig.addChild(entryNode);

         entryNode = new ConfigNode();
         entryNode.setName("ENTRY4");
         entryNode.setProperty("$LINK_TYPE", "CP-CALIBRATE");
         entryNode.setProperty("$LINK_ID", new Integer(-1));
         systemConfig.addChild(entryNode);

         systemMenu.setConfig(systemConfig);
         this.addMenuContainer(systemMenu);
      }
   }
   
      
   protected void
   deleteApplication(KApplication application, 
                     boolean permanent,
                     boolean dontRemoveAlwaysPresent)
   {
      if(((DefaultCPConfigurable)application).getType().equals("CP-CONT")) {
      }
      super.deleteApplication(application, permanent, dontRemoveAlwaysPresent);
   }

   protected void
   addMenuContainer(final KApplication application)
   {
      // Initializes the application before passing it to the navigation bar. The bar must exist,
      // which loadNavigationBarConfig ensures by returning early without a skin.
      this.debug("add in navbar application "+application);
      application.init();
      this.navbar.addMenu(application);
   }
   

   ////////////////
   // implementation of KApplication
   /**
    * does nothing
    */
   public void
   activate()
   {
   }

   /**
    * does nothing
    */
   public void
   deactivate()
   {
   }

   public String
   getName()
   {
      return "KShell";
   }

   public PComponent
   getUI()
   {
      // The shell has no UI of its own as an application; its screen is the desktop built in
      // initDesktop.
      return null;
   }
   

   /**
    * does nothing
    */
   public void
   init()
   {
   }


   public void
   handleRequest(int dpId, Object data)
   {
   }

   
   public void
   enterCleanLock()
   {
      // The flag is set before the dialog is shown, so getState reports clean lock at once. Button
      // text and title are localized again on every call.
      this.cleanLockVisible = true;
      DialogManager dialogManager = DialogManager.getInstance();
      
      this.cleanLockInfo.setButtonText(this.getLocalizedProperty("CleanLock.Button"));
      this.cleanLockInfo.setTitle( this.getLocalizedProperty("CleanLock.Title") );
      dialogManager.showDialog(cleanLockInfo);
   }
   
   public void
   exitCleanLock()
   {
      DialogManager dialogManager = DialogManager.getInstance();
      // Hides the dialog, then shows it again if the CP-WELCOME page has a nonzero access level
      // that the current access fails. cleanLockVisible is cleared only when that check passes or
      // there is no such page.
      dialogManager.hideDialog(cleanLockInfo, false);

      KApplication startPage = 
         this.getApplication("CP-WELCOME", -1);
      if(startPage != null && 
            startPage.getAccessLevel()!=0 && !AccessControl.checkAccess(startPage.getAccessLevel())){
         this.enterCleanLock();
         return;
      }
      this.cleanLockVisible = false;
   }
   
   public boolean
   isPreviewMode()
   {
      // Read from the cp.preview system property on every call.
      return Boolean.getBoolean("cp.preview");
   }

   public void
   hideComfortPanelGUI()
   {
      // Switches to the welcome screen before hiding the desktop, then stops background playback
      // through the music plugin when it exists.
      this.showWelcomeScreen();
      Env.getShared().setDesktopState(Env.DESKTOP_HIDDEN);
      if( Logger.isDebugOn() )
         Logger.debug("current state: " + Env.getShared().getDesktopState());
      if (this.musicStatusPlugin != null) {
         this.musicStatusPlugin.stopBGPlayingApp();
      }
   }
   
   public void
   showComfortPanelGUI()
   {
      // Only restores the desktop state; the screen shown is whichever was active, for example the
      // welcome screen after hideComfortPanelGUI.
      Env.getShared().setDesktopState(Env.DESKTOP_RESTORED);
      if( Logger.isDebugOn() )
         Logger.debug("current state: " + Env.getShared().getDesktopState());
   }

   public void
   identifyPanel()
   {
      // Integer.MAX_VALUE / 1000 is 2147483 seconds, the largest value whose millisecond form
      // 2147483000 still fits in an int when identifyPanel multiplies it by 1000.
      this.identifyPanel(Integer.MAX_VALUE / 1000);
   }

   public void
   identifyPanel(int seconds)
   {
      // Switches the backlight, covers the screen with a black panel on the drag layer and plays
      // the hello sound for the given time. The identify timer then toggles the panel between
      // black and red once per second. For example, identifyPanel(3) ticks at 0, 1 and 2 seconds,
      // leaving 2, 1 and 0: red, then black, then removed.
      this.activator.switchBackLight();
      if( emptyPanel == null ) {
         emptyPanel = new KPanel();
         emptyPanel.setOpaque(true);
         emptyPanel.setBackground(Color.black);
         
         emptyPanel.setSize(800, 480);
         emptyPanel.addMouseListener(this);
      }
      Desktop desktop = env.getCurrentDesktop();
      PLayeredPane pane = desktop.getRootPane().getLayeredPane();
      // Checked so that a repeated call does not add the panel twice.
      if( pane.getComponentIndex(emptyPanel) == -1 )
         pane.add(emptyPanel, PComponent.DRAG_LAYER);
      desktop.paintImmediately();
      this.seconds = seconds;
      
      // Needs settings for the sound name; the duration is passed in milliseconds.
      SoundManager.play(4, this.settings.getHelloSound(), seconds * 1000, 100);
      
      // A running identify timer is replaced, so the countdown restarts with the new value.
      if( identifyTimer != null)
         identifyTimer.stop();
      
      // start timer
      identifyTimer = new Timer(1000, this);
      identifyTimer.setInitialDelay(0);
      identifyTimer.start();
   }

   public AppInfo
   getCurrentScreen()
   {
      // Returns null while no application is active; otherwise a new AppInfo with its type and
      // instance id on every call.
      if(this.activeApp == null)
         return null;
      return new AppInfo(((DefaultCPConfigurable)this.activeApp).getType(), ((DefaultCPConfigurable)this.activeApp).getInstanceId());
   }
   
   public KApplication 
   getCurrentApplication()
   {
      return this.activeApp;
   }
   
   public void
   showScreen(String appType, int instanceId)
   {
      this.showApplication(appType, instanceId);
   }
   
   protected boolean
   showApplication(String type, int id)
   {
      // Wraps the manager's switch with steps that run only when the active application changed:
      // the navbar selection follows, and the inactivity timer restarts for normal applications or
      // stops for pinned ones. It dereferences musicStatusPlugin, navbar and sbPluginPinTop, which
      // exist only while the skin is loaded.
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      th.setName(oldName+" showApplication: "+type+","+id);
      
      // The music plugin is notified before and after the switch, even when nothing changed.
      this.musicStatusPlugin.activatedNewApp(type);
      boolean changed = super.showApplication(type, id);
      
      if(changed){
         this.navbar.selectLink(type, id);
         // The pin plugin is given the current timer each time, since updatePinOnTop may have
         // replaced or removed it.
         this.sbPluginPinTop.setInactivityTimer(this.inactivityTimer);
         if( !this.activeApp.isPinnedOnTop() ){
            this.sbPluginPinTop.setCurrentApplication(this.activeApp, 
                  false);
            
            if(this.inactivityTimer != null)
               this.inactivityTimer.restart();
         }else{
            this.sbPluginPinTop.setCurrentApplication(this.activeApp, 
                  true);
            this.stopInactivityTimer();
         }
      }
      
      this.musicStatusPlugin.afterNewAppActivation(type);
      
      th.setName(oldName);
      
      return changed;
   }
   
   public StateNode
   getState()
   {
      // Builds a CP-SHELL state tree: the clean lock flag, the visible title, firmware figures as
      // strings when a firmware handler exists, and the navigation bar state.
      StateNode rootNode = new StateNode();
      rootNode.setName("CP-SHELL");

      rootNode.setProperty("@DS_KEYLOCK_STATE", new Boolean(this.cleanLockVisible));

      rootNode.setProperty("@DS_SCREEN_TITLE", this.getVisibleTitle());
      
      FirmwareHandler fw = this.activator.getFirmwareHandler();
      if (fw != null) {
         rootNode.setProperty("@DS_CPU_USAGE", "" + fw.getCPUUsage());
         rootNode.setProperty("@DS_FREE_RAM", "" + fw.getRamFree());
         rootNode.setProperty("@DS_FREE_FLASH", "" + fw.getDynamicFreeSpace());
      }
      
      // put HMI components
      StateNode navState = this.navbar.getState();
      rootNode.addChild(navState);
      
      if( this.root != null ){
         // add all navbar container as containers 
         ConfigNode navConfig = this.root.getChild("NAV_BAR");
         PComponent[] buttons = this.navbar.getCurrentMenuButtons();
         int countConfigContainers = navConfig.getChildrenCount();
         boolean defaultSystemMenu = false;
         if( buttons.length > countConfigContainers )
            defaultSystemMenu = true;
         
         // One CONTAINERn child per current menu button, numbered from 1 in bar order, holding the
         // button's centre coordinates and menu id. For example, three buttons give CONTAINER1 to
         // CONTAINER3.
         for( int i=0; i < buttons.length; i++){
            StateNode contNode = new StateNode();
            contNode.setName("CONTAINER" + (i+1));
            navState.addChild(contNode);
            
            KNavButton menuButton = (KNavButton)buttons[i];
            Point menuPos = this.navbar.getButtonCenter(menuButton);
            contNode.setProperty("@DS_X", new Integer(menuPos.x));
            contNode.setProperty("@DS_Y", new Integer(menuPos.y));
            
            int menuId = menuButton.menuId;
            contNode.setProperty("@DS_$ID", new Integer(menuId));
         }
      }
      
      return rootNode;
   }
   
   /**
    * determine the title by finding the deepest component at 15x15 that is an instance
    * of {@link KPageTitle}
    */
   private String
   getVisibleTitle()
   {
      // Returns an empty string without a desktop, or when no KPageTitle is found at the probe
      // point.
      if (this.mguiDesktop == null) {
         return "";
      }
      PComponent comp = PGUIUtilities.getDeepestComponentAt(this.mguiDesktop.getRootPane(), 15, 15);
      if( Logger.isDebugOn() )
         Logger.debug("top most component at 15x15:"+comp);
      if (comp instanceof KPageTitle) {
         return ((KPageTitle)comp).getText();
      }
      else if(comp instanceof PGlassPane) {
         //get child windows
         AbstractWindow lastWindow =
            ((AbstractWindow)this.mguiDesktop).getRootPane().getLayeredPane().getFirstVisibleWindow();
         
         // With the glass pane on top, the title is taken at the same 15,15 point from the content
         // pane of the first visible window.
         PComponent windowPanel = lastWindow.getContentPane();
         PComponent windowTitle = PGUIUtilities.getDeepestComponentAt(windowPanel, 15, 15);
         
         if (windowTitle instanceof KPageTitle) {
            return ((KPageTitle)windowTitle).getText();
         }
         else if( windowTitle instanceof DialogBackgroundPanel ){
            // A dialog background at the probe point means the title is read from the dialog at
            // layered pane index 1, if that component is a KDialog.
            PLayeredPane dekstopLayers = 
               ((AbstractWindow)this.mguiDesktop).getRootPane().getLayeredPane();
            // the component at index 1 is expected to be a KDialog
            PComponent firstKDialog = dekstopLayers.getComponent(1);
            if( firstKDialog instanceof KDialog ){
               PComponent dialogPanel = ((KDialog)firstKDialog).getContentPane();
               PComponent parentWindowTitle = PGUIUtilities.getDeepestComponentAt(dialogPanel, 15, 15);
               if( parentWindowTitle instanceof KPageTitle ){
                  return ((KPageTitle)parentWindowTitle).getText();
               }
            }
         }
      }
      else if(comp instanceof FogPanel) {
         //get child windows
         AbstractWindow lastWindow = 
            ((AbstractWindow)this.mguiDesktop).getLastVisibleChildWindow();
         // Under the fog panel, with no child window the title comes from the desktop's own
         // content; otherwise it comes from the parent of the last visible child window.
         if( lastWindow == null ){
            PComponent desktopContentPanel = ((AbstractWindow)this.mguiDesktop).getContentPane();
            PComponent desktopTitle = PGUIUtilities.getDeepestComponentAt(desktopContentPanel, 15, 15);
            if( desktopTitle instanceof KPageTitle ){
               return ((KPageTitle)desktopTitle).getText();
            }
         }else{
            AbstractWindow windowParent = lastWindow.getParentWindow();
            PComponent parentWindowPanel = windowParent.getContentPane();
            PComponent parentWindowTitle = PGUIUtilities.getDeepestComponentAt(parentWindowPanel, 15, 15);
            if( parentWindowTitle instanceof KPageTitle ){
               return ((KPageTitle)parentWindowTitle).getText();
            }
         }
      }
      return "";
   }

   public void
   mousePress(int xpos, int ypos)
   {
      Desktop desktop = this.env.getCurrentDesktop();
      if(Logger.isMouseDebugOn())
         Logger.debug("fire mouseRelease on " + desktop + 
                      " at " + xpos + "," + ypos);
      // Posts a synthetic event with id 501 and modifiers 64 to the current desktop at the given
      // point; mouseRelease posts the matching 502 event.
      MouseEvent event = 
         new MouseEvent(desktop, 501, 
                        System.currentTimeMillis(), 64, 
                        xpos, ypos, 1, false);
      this.env.postEvent(event);
   }

   public void
   mouseRelease(int xpos, int ypos)
   {
      Desktop desktop = this.env.getCurrentDesktop();
      if(Logger.isMouseDebugOn())
         Logger.debug("fire mouseRelease on " + desktop + 
                      " at " + xpos + "," + ypos);
      MouseEvent event = 
         new MouseEvent(desktop, 502, 
                        System.currentTimeMillis(), 64, 
                        xpos, ypos, 1, false);
      this.env.postEvent(event);
   }
   
   public void
   mouseTouch(int xpos, int ypos, int pressTime)
   {
      Desktop desktop = this.env.getCurrentDesktop();
      if(Logger.isMouseDebugOn())
         Logger.debug("fire mouseTouch on " + desktop + 
                      " at " + xpos + "," + ypos + 
                      ", pressTime: " + pressTime);
      // Posts a 501 event, waits pressTime milliseconds on this object's monitor, then posts 502
      // and 500 at the same point. A pressTime of 0 or less posts all three at once; an interrupt
      // during the wait is printed and the release is still posted.
      MouseEvent event = 
         new MouseEvent(desktop, 501, 
                        System.currentTimeMillis(), 64, 
                        xpos, ypos, 1, false);
      this.env.postEvent(event);
      
      try {
         synchronized(this) {
            if (pressTime > 0)
               this.wait(pressTime);
         }
      }
      catch (Throwable t) {
         t.printStackTrace();
      }
      
      event = 
         new MouseEvent(desktop, 502, 
                        System.currentTimeMillis(), 64, 
                        xpos, ypos, 1, false);
      this.env.postEvent(event);
      
      event = 
         new MouseEvent(desktop, 500, 
                        System.currentTimeMillis(), 64, 
                        xpos, ypos, 1, false);
      this.env.postEvent(event);
   }
   
   public void
   mouseMove(int xpos1, int ypos1, int xpos2, int ypos2, int speed)
   {
      Desktop desktop = this.env.getCurrentDesktop();
      if(Logger.isMouseDebugOn())
         Logger.debug("fire mouseMove on " + desktop + 
                      " from " + xpos1 + "," + ypos1 + 
                      " to " + xpos2 + "," + ypos2 + 
                      ", speed: " + speed);
      
      // Simulates a drag: a 501 event at the start, speed+1 events with id 506 along the straight
      // line, each followed by a 100 ms pause, and a 502 event at the end point. For example, from
      // (0,0) to (100,40) with speed 4 the drag points are (0,0), (25,10), (50,20), (75,30) and
      // (100,40), taking about 500 ms. So speed counts steps, not velocity.
      MouseEvent event = 
         new MouseEvent(desktop, 501, 
                        System.currentTimeMillis(), 64, 
                        xpos1, ypos1, 1, false);
      this.env.postEvent(event);
      
      double dx = xpos2 - xpos1;
      double dy = ypos2 - ypos1;
      double steps = speed;
      
      
      for(int i = 0; i < speed+1; i++){
         double ix = xpos1 + i*dx/steps;
         double iy = ypos1 + i*dy/steps;
         if(Logger.isMouseDebugOn())
            Logger.debug("fire mouseDragged [" + (int)ix + ", " + (int)iy + "]");
         event = 
            new MouseEvent(desktop, 506, 
                           System.currentTimeMillis(), 64, 
                           (int)ix, (int)iy, 0, false);
         this.env.postEvent(event);

         try {
            synchronized(this) {
               this.wait(100);
            }
         }
         catch (Throwable t) {
            t.printStackTrace();
            // An interrupted pause ends the drag early, but the final release is still posted.
            break;
         }
      }
      
      event = 
         new MouseEvent(desktop, 502, 
                        System.currentTimeMillis(), 64, 
                        xpos2, ypos2, 1, false);
      this.env.postEvent(event);
   }
   
   public KStatusBar
   getStatusBar()
   {
      // Null before loadSkin and after unloadSkin.
      return this.statusbar;
   }
   
   public void
   mouseEntered(MouseEvent e)
   {
   }

   public void
   mouseExited(MouseEvent e)
   {
   }

   public void
   mouseClicked(MouseEvent e)
   {
      if (FILTERMODE_DEBUG) {
         System.out.println("IKK: mouseClicked() @ ["+e.getX()+","+e.getY()+"]"+
               ", clickCnt="+e.getClickCount()+
               ", mod="+e.getModifiers()+
               ", ts="+e.getWhen());
         System.out.println();
         System.out.println();
      }
   }

   public void
   mousePressed(MouseEvent e)
   {
      // A press after destroy unregisters this listener and does nothing else.
      if(this.isDestroyed()){
         this.env.removeMouseListener(this);
         return;
      }
      
      Desktop desktop = this.env.getCurrentDesktop();
      // A press on the desktop while the identify panel is shown ends identification early: the
      // timer stops, the panel is removed and the hello sound stops.
      if( e.getSource().equals(desktop)){
         if(this.identifyTimer != null && this.emptyPanel != null && emptyPanel.getParent() != null){
            this.identifyTimer.stop();
            desktop.getRootPane().getLayeredPane().remove(emptyPanel);
            desktop.paintImmediately();
            SoundManager.stopCurrentFromDialogManager(4, false, 
                  this.settings.getHelloSound());
         }
      }
      
      // Every press stops the inactivity timer and mouseReleased restarts it, so the timeout
      // counts from the last release.
      stopInactivityTimer();
      
      if (FILTERMODE_DEBUG) {
         System.out.println("[KShellImpl] mousePressed() @ ["+e.getX()+","+e.getY()+"]"+
               ", clickCnt="+e.getClickCount()+
               ", mod="+e.getModifiers()+
               ", ts="+e.getWhen());
      }
   }

   public void
   mouseReleased(MouseEvent e)
   {
      // Restarted only with a loaded skin and an existing timer, and not while pin-on-top is
      // active in the status bar plugin.
      if (this.skinLoaded && this.inactivityTimer != null) {
         if (!sbPluginPinTop.isActivatedPinOnTop()) {
            this.inactivityTimer.restart();
         } 
         else {
            if( Logger.isDebugOn() )
               Logger.debug("mouse released but application is pinned on top");
         }
      }
      if (FILTERMODE_DEBUG) {
         System.out.println("[KShellImpl] mouseReleased() @ ["+e.getX()+","+e.getY()+"]"+
               ", clickCnt="+e.getClickCount()+
               ", mod="+e.getModifiers()+
               ", ts="+e.getWhen());
      }
   }
   
   public void
   setSimPresence(CPConfigurable service) {
      this.simPresenceService = service;
      if (this.statusbar != null) {
         this.statusbar.setSimPresence(service);
      }
   }

   public void
   actionPerformed(ActionEvent e)
   {
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      // The thread name is restored afterwards, because actionPerformedImpl appends a suffix for
      // the branch it takes.
      this.actionPerformedImpl(e, th);
      th.setName(oldName);
   }
   
   public void
   actionPerformedImpl(ActionEvent e, Thread th)
   {
      Object source = e.getSource();
      // When the timer fires on the return page itself, the page is kept and only the
      // "com/zennotec/shell/inactivity" event is sent.
      if(source.equals(this.inactivityTimer) && this.settings != null) {
         // With pin-on-top active nothing happens, and the timer stays stopped because it is
         // created without repeats.
         if (this.sbPluginPinTop.isActivatedPinOnTop()) {
            if( Logger.isDebugOn() )
               Logger.debug("inactivity timer elapsed, but current application is pinned on top, so do nothing");
         }
         else {
            if( Logger.isDebugOn() )
               Logger.debug("inactivity timer elapsed, and current application is not pinned on top, so return to start page");
            
            th.setName(th.getName()+" inactivityTimer");

            String returnToAppType = this.settings.getReturnPageType();
            int returnToAppId = this.settings.getReturnPageId();
            
            if( Logger.isDebugOn() )
               Logger.debug("inactivity timer triggered, activeApp: "+activeApp);
            
            // The return page from settings is compared by instance id and type with the active
            // application. For example, return page CP-WELCOME,-1 while CP-WELCOME,-1 is active
            // only sends the event.
            if (activeApp != null &&
                returnToAppId == ((DefaultCPConfigurable)activeApp).getInstanceId() &&
                returnToAppType != null &&
                returnToAppType.equals(((DefaultCPConfigurable)activeApp).getType())) 
            {
               if( Logger.isDebugOn() )
                  Logger.debug("do not change current page: "+returnToAppType+","+returnToAppId);
               this.eventAdmin.sendEvent( new Event("com/zennotec/shell/inactivity", 
                                                    (Dictionary)null) );
            }
            // Do not return to start page when a long operation is performed
            else if( this.activeApp != null && this.activeApp.isPinnedOnTop() ){
               Logger.info("Long time operation is performed now, do not switch the active app, wait until user clicks again");      
            }else{
               // Otherwise the shell switches to the return page; showApplication itself restarts
               // or stops the timer when the page changes.
               this.showApplication(returnToAppType, returnToAppId);
            }

            
            // Restarted after each expiry that is not blocked by pin-on-top, so inactivity keeps
            // being measured even when the page did not change.
            if(this.inactivityTimer != null)
               this.inactivityTimer.restart();
         }
      }else if(source.equals(this.identifyTimer)){
         th.setName(th.getName()+" identifyTimer");
         // seconds is decremented once per tick; the countdown also ends when unloadSkin has
         // released emptyPanel.
         this.seconds -= 1;
         if( this.seconds <= 0 || this.emptyPanel == null){
            this.identifyTimer.stop();
            Desktop desktop = this.env.getCurrentDesktop();
            if( desktop != null && !desktop.isDisposed() ){
               desktop.getRootPane().getLayeredPane().remove(emptyPanel);
               desktop.paintImmediately();
            }
            return;
         }
         // Alternates between black and red on each remaining tick.
         if(((PComponent)emptyPanel).getBackground().equals(Color.black))
            ((PComponent)emptyPanel).setBackground(Color.red);
         else ((PComponent)emptyPanel).setBackground(Color.black);
      } else if(source == this.previewButton1) {
         th.setName(th.getName()+" previewButton1");
         // The preview buttons forward to the IPP control service. The screen id passed is
         // type,instanceId of the active application, or null when none is active.
         if (this.ippControl != null) {
            this.ippControl.showNavigationEditor();
         }
         else {
            System.out.println("No IPPControl Service");
         }
      }
      else if(source == this.previewButton2) {
         th.setName(th.getName()+" previewButton2");
         String screenId = null;
         if (activeApp != null) {
            screenId = ((DefaultCPConfigurable)activeApp).getType() + "," + ((DefaultCPConfigurable)activeApp).getInstanceId();
         }
         if (this.ippControl != null) {
            System.out.println("show screen editor for screen="+screenId);
            this.ippControl.showScreenEditor(screenId);
         }
         else {
            System.out.println("No IPPControl Service");
         }
      }
   }
   
   public void
   setIPPControl(IPPControl control)
   {
      this.ippControl = control;
   }
   
   /**
    * reads the return-to-start-page timeout from the settings and
    * creates, updates or removes the inactivity timer.
    */
   private void
   updatePinOnTop()
   {
      // The timer exists only with settings, loaded configuration and a timeout of at least 10
      // seconds; in every other case it is removed. For example, 60 gives a one-shot 60000 ms
      // timer, and 5 removes it.
      if(this.settings != null && this.isConfigurationLoaded()){
         //update the timer from settings (in seconds)
         this.timeout = this.settings.getReturnToStartPageTimeout();
         if( Logger.isDebugOn() )
            Logger.debug("changed inactivity timer=" + this.timeout + "seconds");

         if (this.timeout >= 10) {
            if( this.inactivityTimer == null ) {
               this.inactivityTimer = new InactivityTimer((this.timeout * 1000), this, false);
               this.inactivityTimer.setBundleContext(this.bc);
               this.inactivityTimer.setRepeats(false);
               this.inactivityTimer.start();
            } else {
               // An existing timer is reused: both delays are updated and it is restarted, so a
               // settings change also resets the countdown.
               this.inactivityTimer.setInitialDelay(this.timeout * 1000);
               this.inactivityTimer.setDelay(this.timeout * 1000);
               this.inactivityTimer.restart();
            }
            return;
         }
      }
      
      removeInactivityTimer();
   }
   
   private void
   removeInactivityTimer()
   {
      if( Logger.isDebugOn() )
         Logger.debug("removed inactivity timer");

      // Stops the timer and clears its bundle context before dropping the reference. Called by
      // unloadSkin and destroy as well as by updatePinOnTop.
      this.stopInactivityTimer();

      if( this.inactivityTimer != null ) {
         this.inactivityTimer.setBundleContext(null);
         this.inactivityTimer = null;
      }
   }
   
   private void
   stopInactivityTimer()
   {
      // Stops without discarding the timer, so a later restart in mouseReleased or showApplication
      // resumes timing.
      if( this.inactivityTimer != null ) {
         this.inactivityTimer.stop();
      }
   }
   
   
   
   
   
   
   /**
    * add Status bar button/plugin
    */
   public void
   addStatusBarPlugin(KStatusBarPlugin plugin)
   {
      // Kept in statusbarPlugins even while no status bar exists, so initStatusbar adds it again
      // to a new status bar after a skin reload.
      this.statusbarPlugins.addElement(plugin);
      if (this.statusbar != null) {
         this.statusbar.addPlugin(plugin);
      }
   }
   
   /**
    * remove Status bar button/plugin
    */
   public void
   removeStatusBarPlugin(KStatusBarPlugin plugin)
   {
      // removeElement drops only the first occurrence, so a plugin added twice remains listed
      // once.
      this.statusbarPlugins.removeElement(plugin);
      if (this.statusbar != null) {
         this.statusbar.removePlugin(plugin);
      }
   }

   /**
    * @return The device info StatusBarPlugin or <code>null</code>.
    */
   protected KStatusBarPlugin
   getDeviceInfo()
   {
      // Returns the first plugin in statusbarPlugins whose position is 4. The static plugins
      // registered as services are not in this list.
      int n = this.statusbarPlugins.size();
      for (int i = 0 ; i < n ; i++)
      {
         KStatusBarPlugin plugin = (KStatusBarPlugin) this.statusbarPlugins.elementAt(i);
         if (plugin.getStatusbarPosition() == 4)
         {
            return plugin;
         }
      } // for (int i = 0 ...
      return null;
   } // getDeviceInfo()


   /**
    * @return The login status StatusBarPlugin or <code>null</code>.
    */
   protected KStatusBarPlugin
   getLoginStatus()
   {
      // Same scan as getDeviceInfo, but for position 6.
      for (int i = 0 ; i < this.statusbarPlugins.size() ; i++)
      {
         KStatusBarPlugin plugin = (KStatusBarPlugin) this.statusbarPlugins.elementAt(i);
         if (plugin.getStatusbarPosition() == 6){
            return plugin;
         }
      } // for (int i = 0 ...
      return null;
   } // getLoginStatus()

   public void
   deleteAllApplications()
   {
      // The inactivity timer is stopped first so that it does not fire while applications are
      // being deleted; the skin is unloaded afterwards.
      stopInactivityTimer();
      super.deleteAllApplications();
      
      this.unloadSkin();
   }

   protected KApplication
   createApplicationImpl(String appType, int instanceId, ApplicationFactory factory)
   {
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      th.setName(oldName+" createApp "+appType+","+instanceId);
      
      KApplication app = super.createApplicationImpl(appType, instanceId, factory);
      
      // Applies the navigation and status bar access-level checks to each newly created
      // application, for whichever bars exist.
      if(app != null && this.navbar != null)
         this.navbar.checkAccessLevels(app, appType, instanceId);
      if(app != null && this.statusbar != null)
         this.statusbar.checkAccessLevels(app, appType, instanceId);
      th.setName(oldName);
      return app;
   }
   
   
   public void
   propertyChange(PropertyChangeEvent pce)
   {
      // Only closingEnvironment is handled: preview mode just hides the GUI, otherwise the whole
      // system exits.
      if ("closingEnvironment".equals(pce.getPropertyName())) {
         if( Logger.isDebugOn() )
            Logger.debug("Closing Environment: previewMode: "+isPreviewMode());
         if (isPreviewMode()) {
            // skip exit, only hide GUI
            this.hideComfortPanelGUI();
         }
         else {
            this.systemExit();
         }
      }
  }
   
   private void
   systemExit()
   {
      // Marks exiting through system properties, clears the look-and-feel and has Env destroy the
      // desktop with Env.useSystemExit set.
      System.out.println("KShell: System exit started !");
      System.setProperty("bje.cp.exiting", "true");
      LookAndFeel.setLookAndFeel(null);
      System.setProperty("mgui.exit", "System");
      Env.useSystemExit = true;
      Env.getShared().destroyDesktop();
   }
   
   public String 
   getLocalizedSystemMessage(String resourceKey, Object[] params)
   {
      // Returns the key itself without a resource provider. The locale is the system language from
      // settings, or the JVM default before settings exist.
      if(this.resourceProvider == null)
         return resourceKey;
      Locale systemLocale;
      if( this.settings != null )
         systemLocale = this.settings.getSystemLanguage();
      else systemLocale = Locale.getDefault();
      return this.resourceProvider.getString(RESOURE_TYPE_SYSTEM, resourceKey, systemLocale, params);
   }
   
   public DialogInfo
   showSystemMessage(int messageType, String messageKey, Object[] messageParams)
   {
      // Returns null without an error listener, for example after destroy.
      if(this.errorListener == null)
         return null;
      return this.errorListener.showSystemMessage(messageType, messageKey, messageParams);
   }

   public void
   setSettings(SystemSettings service)
   {
      // Setting or clearing settings always re-evaluates the inactivity timer, and null settings
      // remove it. With a loaded skin, new settings also reload the navigation bar and start the
      // error listener.
      Logger.info("Set Settings service: "+service);
      this.settings = service;
      if(this.settings != null && this.skinLoaded){
         this.loadNavigationBarConfig();
         this.errorListener.start();
      }else if(this.settings == null && this.errorListener != null){
         this.errorListener.stop();
      }
      this.updatePinOnTop();
   }
   
   public void 
   setAppFactoriesTracker(ServiceTracker appFactoriesTracker)
   {
      this.appFactoriesTracker = appFactoriesTracker;
   }
   
   private void
   resetApps()
   {
      // While "com.zennotec.update" is set the reset waits; the bundle restart would otherwise
      // interrupt the update.
      if( Boolean.getBoolean("com.zennotec.update") ){
         Logger.info("Postpone shell reset until system update finishes");
         return;
      }
      
      Logger.info("START reset created applications");
      // Stopping and starting this bundle recreates the applications; snapshotEnabled is cleared
      // before the stop. Errors are printed, and the finish message is logged anyway.
      final Bundle bundle = this.bc.getBundle();
      try {
         Activator.snapshotEnabled = false;
         bundle.stop();
         bundle.start(); 
      }
      catch (Throwable e) {
         e.printStackTrace();
      }
      Logger.info("FINISHED reset created applications");
   }
   
   public void
   accessLevelChanged()
   {
      // After the manager's own handling, the active application is notified as well.
      super.accessLevelChanged();
      
      if(this.activeApp != null)
         this.activeApp.accessLevelChanged();
   }
   
   private PComponent
   getButtonAt(int x, int y)
   {
      // Finds the deepest component under a desktop point. With the glass pane on top, a Clickable
      // first visible window is returned as it is; otherwise the point is shifted into that
      // window's content pane. For example, content at (100,50) turns a click at (130,70) into
      // (30,20).
      if (this.mguiDesktop == null) {
         return null;
      }
      if (CLICKSOUND_DEBUG) {
         System.out.println("clicked in desktop at: "+x+","+y);
      }
      PComponent comp = PGUIUtilities.getDeepestComponentAt(this.mguiDesktop.getRootPane(), x, y);
      if (comp instanceof PGlassPane) {
         AbstractWindow lastWindow =
            ((AbstractWindow)this.mguiDesktop).getRootPane().getLayeredPane().getFirstVisibleWindow();
         if (lastWindow instanceof Clickable) {
            return lastWindow;
         }
            
         PComponent windowPanel = lastWindow.getContentPane();
         
         Point windowLocation = PGUIUtilities.convertPoint(windowPanel, 0, 0, this.mguiDesktop);
         x -= windowLocation.x;
         y -= windowLocation.y;
         
         if (CLICKSOUND_DEBUG) {
            System.out.println("clicked in dialog at: "+x+","+y+", "+lastWindow);
         }
         comp = PGUIUtilities.getDeepestComponentAt(windowPanel, x, y);
      }
      return comp;
   }

   ////////////////
   // implementation of TickListener
   public boolean 
   acceptTick(MouseEvent event)
   {
      // ignore mouse release events carrying modifier flag 0x100
      if (event.getID() == 502 && 
            (event.getModifiers() & 0x100) == 256) {
         return false;
      }

      // ignore click on disabled components
      //
      PComponent comp = getButtonAt(event.getX(), event.getY());
      // Decision order: a disabled component never ticks, and buttons always do. Clickable
      // components decide by position, and labels tick inside a KSelectionList or when their
      // Clickable parent allows it. Anything else, including no component at all, ticks only while
      // bje.cp.screensaver.started is set.
      if (comp != null && !comp.isEnabled()) {
         if (CLICKSOUND_DEBUG) {
            System.out.println("do not play tick at "+event.getX()+", "+event.getY()+" for DISABLED comp: "+comp);
         }
         return false;
      }
      
      if (comp instanceof AbstractButton) {
         if (CLICKSOUND_DEBUG) {
            System.out.println("play tick for button: "+comp);
         }
         return true;
      }
      if (comp instanceof Clickable) {
         boolean result = ((Clickable)comp).playTickAt(event.getX(), event.getY());
         if (CLICKSOUND_DEBUG) {
            System.out.println((result?"play":"do not play")+" tick at "+event.getX()+", "+event.getY()+" for clickable comp: "+comp);
         }
         return result;
      }
      if (comp instanceof KLabel) {
         PComponent labelParent = comp.getParent();
         if (labelParent instanceof KSelectionList) {
            if (CLICKSOUND_DEBUG) {
               System.out.println("play tick for list headline: "+comp+", list="+labelParent);
            }
            return true;
         }
         if (labelParent instanceof Clickable) {
            boolean result = ((Clickable)labelParent).playTickAt(event.getX(), event.getY());
            if (CLICKSOUND_DEBUG) {
               System.out.println((result?"play":"do not play")+" tick at "+event.getX()+", "+event.getY()+" for label in clickable comp: "+comp);
            }
            return result;
         }
         if (CLICKSOUND_DEBUG) {
            System.out.println("do not play tick for label: "+comp+"\n label parent: "+labelParent);
         }
      }
      
      if (Boolean.getBoolean("bje.cp.screensaver.started")) {
         return true;
      }
      
      if (CLICKSOUND_DEBUG) {
         System.out.println("do not play tick at "+event.getX()+", "+event.getY()+" for comp: "+comp);
      }
      return false;
   }
   
   public void 
   handleTick()
   {
      // Plays the click sound named in settings; nothing plays without settings or with an empty
      // sound name.
      if ( this.settings != null ) {
         String sound = this.settings.getButtonClick();
         if ( sound != null && sound.length()>0 ) {
            SoundManager.play(7, sound, -1, -1);
         }
      }
   }

   public String
   toString()
   {
      return super.toString() +
         ", skinLoaded: "+this.isSkinLoaded() +
         ", configLoaded: "+this.isConfigurationLoaded();
   }
   
   
   public void
   shellBundleStarted()
   {
      // Order: the skin (only with configuration), all applications from the database, the
      // navigation bar (only with settings), then fwStarted when the system bundle is already
      // active.
      if(!this.isDestroyed()){
         if(this.isConfigurationLoaded())
            this.loadSkin();

         this.createAllAppsFromDB();

         // enable navbar
         //
         if( this.settings != null )
            this.loadNavigationBarConfig();

         if (this.isFrameworkStarted()) {
            // the shell may be started after the framework is started
            this.fwStarted(false);
         }
      }
      else {
         Logger.info("Shell bundle started, but FW not started....");
      }
   }
   
   /**
    * @return true if the framework bundle is started
    */
   private boolean
   isFrameworkStarted()
   {
      // Bundle 0 is the OSGi system bundle, so this is true once the framework is active.
      return (this.bc.getBundle(0).getState() == Bundle.ACTIVE);
   }
   
   public synchronized void
   fwStarted(boolean fwStartEvent)
   {
      // The method is synchronized and guarded by shellLoaded, so whether it is called from the
      // framework event or from shellBundleStarted, only the first call does the work.
      if (this.shellLoaded) {
         //do nothing as fw was already started
         //
         Logger.info("FW started, but shell already loaded");
         return;
      }
      
      this.shellLoaded = true;
         
      Logger.info("SHELL AND FW STARTED, skin loaded: " + this.isSkinLoaded() +
            ", configLoaded: " + this.isConfigurationLoaded());
      // Without configuration and without a skin, the skin is loaded anyway and the navigation bar
      // filled; when the skin loads, the bar holds at least the system menu.
      if (!this.isConfigurationLoaded() && !this.isSkinLoaded()) {
         Logger.info("shell without configuration, try to load the skin anyway");
         
         this.loadSkin();
         this.loadNavigationBarConfig();
      }
      
      if( this.isSkinLoaded() ) {
         // publish the SHELL INITED state
         super.eventAdmin.sendEvent( new Event("com/zennotec/shell/inited",(Dictionary)null) );

         // check WLAN configuration and key, and show error message if key is missing
         this.checkWlanKey();

         if( ApplicationManager.TIME_SHORT_DEBUG )
         {
         if( ApplicationManager.TIME_FULL_DEBUG ) {
         Long value = (Long) System.getProperties().get("config.init.total.time");
         if( value != null )
            System.out.println("Init all application configurations TOTAL time: " + value.longValue());
         }

         System.out.println("Create all application wrappers + init configurations TOTAL time: " + this.createAppTotalTime);
         }
         
         Logger.info("show welcome screen");
         // The welcome screen is shown on a separate thread, as after a finished update.
         Runnable r = 
            new Runnable() {
               public void run() {
                  showWelcomeScreen();
               }
            };
         Thread t = new Thread(r, "Shell.fwStarted.showWelcomeScreen");
         t.start();
      }
      else {
         Logger.info("PROBLEM shell bundle and FW started but skin not loaded");
         // A missing skin during boot is not reported as a fault when "com.zennotec.restore" is set.
         if (fwStartEvent && this.isProjectUpdateFailure()) {
            Logger.error("Project without skin detected while booting, but ignore this error because project update failure is detected and project will be restored again");
         }
         else {
            this.activator.noSkinFault();
         }
      } 
   }
   
   private boolean
   isProjectUpdateFailure()
   {
      boolean value = Boolean.getBoolean("com.zennotec.restore");
      
      return value;
   }
   
   ////////////////
   // system settings support
   
   public void
   setDB(DB db)
   {
      super.setDB(db);
      // Forwards the database to the volume plugin when it exists; a plugin created later receives
      // super.db in registerStaticStatusIcons.
      if (this.centralVolume != null) {
         this.centralVolume.setDB(db);
      }
   }
   
   public boolean
   isCentralVolumeMuted()
   {
      // The four volume methods here dereference centralVolume directly, so they require a loaded
      // skin.
      return this.centralVolume.isMuted();
   }
   
   public void
   setCentralVolumeMuted(boolean mute)
   {
      this.centralVolume.setMuteAll(mute);
   }
   
   public void 
   switchSoundOutput(boolean external){
      this.centralVolume.setOutput(external);
   }
   
   public boolean 
   getSoundOutput(){
      return this.centralVolume.getOutput();
   }
   
   // ----------------
   // fullscreen support
   //
   public void 
   switchFullScreenMode(boolean showStatusBar, boolean showNavBar){
      // Does nothing unless both bars exist.
      if(this.statusbar == null || this.navbar == null)
         return;
      this.statusbar.setVisible(showStatusBar);
      this.navbar.setVisible(showNavBar);
   }
   
   SystemSettings getSettings() {
       return settings;
    }

   public void 
   resetInactivityTimer(){
      // Has no effect while the timer is absent, for example with a timeout under 10 seconds.
      if(inactivityTimer != null){
         inactivityTimer.restart();
      }
   }
   
   // music status bar plugin: applications from other bundles may communicate with the shell
   //
   public void 
   changeBackgroundPlayingApplication(String appType, boolean musicStarted) {
      if(this.musicStatusPlugin != null) {
         this.musicStatusPlugin.changeBackgroundPlayingApplication(appType, musicStarted);
      }
   }
   

   public void
   removePinOnTop()
   {
      // Turns off pin-on-top in the status bar plugin and restarts the inactivity timer so the
      // return countdown begins again; ignored after destroy.
      if(!this.isDestroyed()){
         if(this.sbPluginPinTop != null)
            this.sbPluginPinTop.togglePinOnTop(false);
         if(this.inactivityTimer != null)
            this.inactivityTimer.restart();
      }
   }
   
   
   Env
   getEnv() 
   {
      return this.env;
   }
}
