package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.impl.browser.core.BrowserImpl;
import com.zalnoren.mbs.impl.browser.core.utils.HotKeyObject;
import com.zalnoren.mbs.impl.browser.core.utils.HotKeySupport;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.GridLayout;
import com.zalnoren.mgui.layout.TabLayout;

public class KBrowserGUI implements BrowserListener, ActionListener{

	
   /**
    * Enables debug output.
    */
   static boolean DEBUG = Boolean.getBoolean("kp.browser.debug");

   private static final String OPTION_HOME_PAGE = "HomePage";
   private static final String OPTION_ENCODING = "Encoding";
   private static final String OPTION_SHOW_IMAGES = "ShowImages";
   private static final String OPTION_PLAY_MOVIES = "PlayMovies";
   private static final String OPTION_ENABLE_TEMP_DATA = "EnableTemporaryData";
   private static final String OPTION_ENABLE_INTERACTIVE_PAGE = "EnableInteractivePage";
   private static final String OPTION_OPEN_POPUPS_IN_BACKGROUND = "OpenPopupsInBackground";
   private static final String OPTION_ENABLE_POPUPS = "EnablePopups";

   /**
    *Title frame
    */
   public static final String TITLE_LABEL = "ZalnoRen mBrowser 3.2";
   /**
    * The maximal number of opened browser views in the browser
    */
   public static final int APPLICATION_BROWSER_VIEWS_COUNT = 1;

   //==========================================================================
   //============================= GUI COMPONENTS =============================
   //==========================================================================


  /**
   * Application main frame
   */
   AbstractWindow mainFrame;

  /**
  * Panel which contain open browser views
  */
   PPanel viewPanel;

   /**
    * Border layout manager which is used by viewPanel
    */
   BorderLayout viewPanelBorderLayout;

	/**
	 * Multiple browser views
	 */
   	public BrowserView[] browserViews;
   	public boolean[] freeViews;

   BrowserContext context;

   //pannels
   /**
    * Main pannel containing all browser GUI components.
    */
   PPanel pagePanel;
   /**
    * North pannel.
    */
   PPanel northPanel;
   /**
    * South pannel.
    */
   PPanel southPanel;
   /**
    * West pannel.
    */
   PPanel westPanel;
   /**
    * East pannel.
    */
   PPanel eastPanel;

  /**
  * Stop button used to stop the page loading.
  */
   PButton stopButton;

  /*
  * Selected browser view ID
  */
   int selectedBrowserView = 0;


  /**
   * Window popup creation for the current thread:
   * true - allow creation of window popups
   * false - denies creation of window popups
   */
   public boolean settingsWinPopupBackground = false;

  /**
   * Allow or deny loading of window popups with URLs listed on "interactive pages":
   * true - allow loading of popups
   * false - deny loading of popups
   */
   public boolean settingsAllowPopups = false;

  /**
   * Load this page as home page in every brosing view.
   * (used onlyif is not empty)
   */
   public String settingsHomePage;

  /**
   * Indicates that the home page was loaded.
   */
   public boolean homePageLoaded = false;

  /**
   * Constructor for working as application.
   */
   public KBrowserGUI() {
      try {
         init();
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

	public void init() {
	    // get application main frame
	    mainFrame = Env.getShared().getCurrentDesktop();

	    // intiliaze UI
		assignHotKeys();

		// create panes
		initPanels();

		// create browser views
		Browser browserManager = Browser.getInstance();
		// listen for browser events
		browserManager.addBrowserListener(this, 402653184);
		// reate browser views
		browserViews = new BrowserView[APPLICATION_BROWSER_VIEWS_COUNT];
		// Five flags exist while only APPLICATION_BROWSER_VIEWS_COUNT views are created; loops
		// index both arrays by the view count, and freeView/switchView bound positions by 4.
		freeViews = new boolean[]{true, true,true, true, true };
		for (int i = 0; i < APPLICATION_BROWSER_VIEWS_COUNT; i++) {
			//Create BrowserView objects.
			browserViews[i] = browserManager.createBrowserView();
			//Try to show only the first BrowserView.
			if (i == 0) {
				browserViews[i].activate(true);
			} else {
				browserViews[i].getComponent().setVisible(false);
			}
			//Insert browser view in the applications viewPanel. The first BrowserView is visible.
			viewPanel.add(browserViews[i].getComponent());
			// add browser listener to manage view's properties
			browserViews[i].addBrowserListener(this, 128);
		}
		// Insert first browser viewPanel component in application UI to be visualized.
		viewPanelBorderLayout.addLayoutComponent(browserViews[0].getComponent(), "Center");
	}

  /**
   * Frees a view holding a specified BrowserView object.
   * @param view the BrowserView object
   * @return <code>null</code> if the view object was not deleted successful and new BrowserView object otherwise.
   */
  public BrowserView freeView(BrowserView view) {
		debug("[MBrowserGUI] freeView: " + view);
		if (view == null) {
			return null;
		}
		for (int i = 0; i < APPLICATION_BROWSER_VIEWS_COUNT; i++) {
			if (view == browserViews[i]) {
				return freeView(i);
			}
		}
		return null;
  }

  /**
   * Deletes the current BrowserView object from the viewPanel container and replace it with new BrowserView
   * Used in BrowserView.BrowserListener to delete Application BrowserView.
   *
   * @param position the position of the field, which we want to remove
   * @return the new BrowserView or <code>null</code> if the viewPosition is out of the set range for Application browsers.
   * @see #isFromApplicationViews
   */
   public BrowserView freeView(int position) {
		debug("[MBrowserGUI] freeView: " + position);
		// Accepts positions 0..4, but browserViews holds only APPLICATION_BROWSER_VIEWS_COUNT
		// entries, so a position past the view count throws ArrayIndexOutOfBoundsException.
		if (position < 0 || position > 4) {
			return null;
		}
		Browser browserManager = Browser.getInstance();

		//Remove the current BrowserView.
		viewPanel.remove(browserViews[position].getComponent());

		//Dispose the current BrowserView
		debug("[MBrowserGUI] freeView DISPOSED!");
		browserViews[position].dispose();

		//Create a new BrowserView object
		browserViews[position] = browserManager.createBrowserView();
		//set the View's context
		browserViews[position].setContext(context);
		browserViews[position].addBrowserListener(this, 128);
		//Get the new view component
		PComponent viewComp = browserViews[position].getComponent();
		//Try to show only the active broseView.
		if (position == selectedBrowserView) {
			browserViews[position].activate(true);
		} else {
			viewComp.setVisible(false);
		}
		viewPanel.add(viewComp);
		// Only the selected position takes the center slot, so replacing a background view never
		// changes which view is shown.
		if (position == selectedBrowserView) {
			//in case only empty views create event don't change the active one.
			viewPanelBorderLayout.addLayoutComponent(viewComp, "Center");
		}
		// set browser view free
		freeViews[position] = true;
		//Return the new created BrowserView.
		return browserViews[position];
   }

   /**
    * Return true if argument is one of the BrowserViews used only for Application visualization
    *
    * @param view the BrowserView
    * @return true if is one of the Application views, false otherwise.
    */
   public boolean isFromApplicationViews(BrowserView view) {
	   for (int i = 0; i < APPLICATION_BROWSER_VIEWS_COUNT; i++) {
		   if (view == browserViews[i]) {
			   return true;
		   }
	   }
	   return false;
   }

   /**
    * Return whether the given view is free. <code>null</code> and views that are not
    * Application views are reported as free.
    *  
    * @param view the browser view
    * @return the free state of the Application view, or <code>true</code> for any other view.
    */
   public boolean isViewFree(BrowserView view) {
	   if (view == null){ 
		   return true;
	   }	
	   for (int i = 0; i < APPLICATION_BROWSER_VIEWS_COUNT; i++) {			   
		   if (view == browserViews[i]) {
			   return freeViews[i];
		   }
	   }
	   return true;
   }

  /**
   * Create the panels used in the application
   */
   private void initPanels() {
		// Create main panel
		pagePanel = new KPanel(new BorderLayout(), "BrowserPanel");
		// Create the north panel
		northPanel = new KPanel(new TabLayout(1), "NorthPanel");
		northPanel.setFlag(8, true);
		northPanel.setFlag(3, true);
		pagePanel.add(northPanel, "North");


		// Create the south panel
		southPanel = new KPanel(new GridLayout(1, 1), "SouthPanel");
		southPanel.setFlag(8, true);
		southPanel.setFlag(3, true);
		pagePanel.add(southPanel, "South");

		// Create the west panel
		westPanel = new KPanel(new TabLayout(0), "WestPanel");
		pagePanel.add(westPanel, "West");

		// Create the east panel
		eastPanel = new KPanel(new BorderLayout(), "EastPanel");
		pagePanel.add(eastPanel, "East");

		// Create view panel & layout manager.
		viewPanelBorderLayout = new BorderLayout();
		viewPanel = new KPanel(viewPanelBorderLayout , "ViewPanel");
		// Add viewPanel in the applications pagePanel. This panel will contain the browser views.
		pagePanel.add(viewPanel, "Center");

   }

  /**
   * ActionListener: Called when an UI element interface is triggered.
   * @param event the ActionEvent
   */
   public void actionPerformed(ActionEvent event) {
	   try{
		   if(event.getActionCommand().equals("GUI_Dump")){
			   System.out.println("dump GUI components: ");
			   dump(getGUIPanel(), "");
		   }
	   }catch(Throwable t){
		   t.printStackTrace();
	   }
   }

	/**
	 * Builds a bookmark entry for the current page.
	 */
	public void addBookmark() {
		// Only a used (not free) selected view yields a bookmark; the built array is local and is
		// dropped when the method returns.
		if (selectedBrowserView > -1 && freeViews != null && !freeViews[selectedBrowserView] && browserViews != null && browserViews[selectedBrowserView] != null) {
			String[] bookmark = new String[2];
			bookmark[0] = browserViews[selectedBrowserView].getTitle();
			bookmark[1] = browserViews[selectedBrowserView].getURLString();
			// no stored bookmarks are available
			Object[][] bookmarkItemsArray = null;
			if (bookmarkItemsArray != null && bookmark[0] != null && bookmark[0].length() > 0 && bookmark[1] != null && bookmark[1].length() > 0) {
				for (int i = 0; i < bookmarkItemsArray.length; i++) {
					if (bookmarkItemsArray[i][0].equals(bookmark[0])) {
						String message = "The current page cannot be added in bookmarks.";
						String details = "Bookmark with the same name already exists";
						showInformationDialog(message, details);
						return;
					}
					if (bookmarkItemsArray[i][1].equals(bookmark[1])) {
						String message = "The current page cannot be added in bookmarks.";
						String details = "Bookmark with the same URL already exists.";
						showInformationDialog(message, details);
						return;
					}
				}
			}
			if (bookmarkItemsArray == null) {
				bookmarkItemsArray = new String[1][2];
				bookmarkItemsArray[0][0] = bookmark[0];
				bookmarkItemsArray[0][1] = bookmark[1];
			} else {
				String[][] newArray = new String[bookmarkItemsArray.length + 1][2];
				newArray[newArray.length - 1][0] = bookmark[0];
				newArray[newArray.length - 1][1] = bookmark[1];
				bookmarkItemsArray = newArray;
			}
		}
	}

	//Auxiliary methods

	/**
	 * Loads the URL in the first free view, or in the selected view if none is free.
	 */
	public void loadFromBookmarks(String url) {
		int firstFree = -1;
		// Bounded by both array lengths, since freeViews is longer than browserViews.
		for(int i=0; i<this.freeViews.length && i<APPLICATION_BROWSER_VIEWS_COUNT;i++){
			if(this.freeViews[i]){
				firstFree = i;
				break;
			}
		}
		// With no free view, the selected view is reused and its page replaced.
		if(firstFree==-1){
			firstFree = this.selectedBrowserView;
		}
		switchView(firstFree);
		browserViews[firstFree].setURLString(url);
	}

	/**
	 * Switch to view with specified number and make this view active.
	 * @param view number
	 */
	public void switchView(int view) {
		// Returns early when the view is already selected, so the visible view is never hidden and
		// reshown.
		if (view == selectedBrowserView) {
			return;
		}
		debug("switch from " + selectedBrowserView + " to " + view);
		// Checks the old index only; the new index is not range checked before being stored and
		// used.
		if (selectedBrowserView < 0 || selectedBrowserView > 4) {
			return;
		}

		// deactivate current view
		browserViews[selectedBrowserView].getComponent().setVisible(false);
		browserViews[selectedBrowserView].activate(false);

		// The selection changes before the new view is laid out, since the following calls read
		// selectedBrowserView.
		selectedBrowserView = view;

		//Set the new active view.
		debug("browserViews[selectedBrowserView] = " + browserViews[selectedBrowserView]);
		viewPanelBorderLayout.addLayoutComponent(browserViews[selectedBrowserView].getComponent(), "Center");
		//Set the new visible active view.
		browserViews[selectedBrowserView].getComponent().setVisible(true);
		//Repaint view panel.
		viewPanel.revalidate();
		//Activate new active view.
		browserViews[selectedBrowserView].activate(true);
	}

   /**
    * Part of browser view and plugins communication.
    * Used to track used views and to add plugins.
    *
    * @param event the BrowserEvent
    */
   public void browserChanged(BrowserEvent event) {
		int type = event.getType();
		switch (type) {
			case 16: {
				if (mainFrame != null) {
					mainFrame.validate();
				}
				return;
			}
			// Event 128 from one of the application views marks it used, so loadFromBookmarks will
			// not pick it as free.
			case 128: {
				// mark the source view as used
				Object source = event.getSource();
				if (source != null) {
					for (int i = 0; i < APPLICATION_BROWSER_VIEWS_COUNT; i++) {
						if (source == browserViews[i]) {
							freeViews[i] = false;
							break;
						}
					}
				}
				// Events 128 and 268435456 fall through to the plugin check below; all other
				// handled types return first.
				break;
			}
			case 134217728: {
				String message = "Handling of this filetype is currently not supported!";
				showInformationDialog(message, "");
				return;
			}
			case 268435456: {
				break;
			}
			default: {
				return;
			}
		}
		Object obj = event.getSource();
		// loading the plugins
		if (obj instanceof PluginFactory) {
			checkPluginFactory((PluginFactory) obj);
		}
	}

	/**
	 * Gives the focus to the browser panel if no component holds it.
	 */
	private void updateAddress(String address) {
	   // if the focus is not gained by any component
	   if (FocusManager.getShared().getFocusedComponent()==null && pagePanel!=null) {
		   // give the focus to the browser panel
			pagePanel.requestFocus();
	   }
	}


   /**
    * Load the frame plugins in the application and place them by their location property.
    * @param pluginFact the PluginFactory.
    */
   public void checkPluginFactory(PluginFactory pluginFact) {
	   if (pluginFact == null) {
		   return;
	   }
	   String[] strAr = pluginFact.getFramePlugins();
	   if (strAr != null) {
		   Plugin plug = null;
		   for (int n = 0; n < strAr.length; n++) {
			   if (strAr[n] != null) {
				   plug = pluginFact.createFramePlugin(strAr[n]);
				   // createFramePlugin is assumed to return non-null; a null plugin throws here.
				   plug.activate();
				   Object loc = plug.getProperty("Plugin.Location");
				   if (loc != null) {
					   PComponent comp = plug.getComponent();
					   // Plugins with an unknown location are activated but never added to any
					   // panel.
					   if (loc.equals("Location.Top")) {
						   northPanel.add(comp);
					   } else if (loc.equals("Location.Bottom")) {
						   southPanel.add(comp);
					   } else if (loc.equals("Location.Left")) {
						   comp.setBorder(new EmptyBorder(0,0,0,2));
						   westPanel.add(comp);
					   } else if (loc.equals("Location.Right")) {
						   comp.setBorder(new EmptyBorder(0,2,0,0));
						   eastPanel.add(comp);
					   }
				   }

			   }
		   }
	   }
   }


   public void assignHotKeys() {
	   BrowserImpl browser = (BrowserImpl) Browser.getInstance();
	   browser.getBrowserActionListener();
	   // Without a desktop frame no hot keys are registered.
	   if (mainFrame != null) {
	   HotKeyObject ho = null;
	   String s = "FullRefreshAction";
	   int keyC = 82;
	   int modif = 2;
	   // The configured hot key may override the default key code 82 with modifier 2.
	   ho = HotKeySupport.getHotKey(s, keyC, modif);
	   keyC = ho.getKeyCode();
	   modif = ho.getModifier();
	   mainFrame.getContentPane().registerKeyboardAction(browser.getBrowserActionListener(), s,
		   KeyStroke.getKeyStroke(keyC, modif, false), 2);
	   //assign Debug
	   keyC = 68;
		modif = 9;
		mainFrame.getContentPane().registerKeyboardAction(browser.getBrowserActionListener(), "Debug",
		   KeyStroke.getKeyStroke(keyC, modif, false), 2);
		//assign Debug DOM
		keyC = 84;
		modif = 9;
		mainFrame.getContentPane().registerKeyboardAction(browser.getBrowserActionListener(), "DebugDOMTree",
		   KeyStroke.getKeyStroke(keyC, modif, false), 2);
		//assign Memory Dump
		keyC = 77;
		modif = 9;
		mainFrame.getContentPane().registerKeyboardAction(browser.getBrowserActionListener(), "Memory_Dump",
		   KeyStroke.getKeyStroke(keyC, modif, false), 1);
		//assign History Dump
		keyC = 72;
		modif = 9;
		mainFrame.getContentPane().registerKeyboardAction(browser.getBrowserActionListener(), "History_Dump",
		   KeyStroke.getKeyStroke(keyC, modif, false), 1);
		//assign ProgressState
		keyC = 80;
		modif = 9;
		mainFrame.getContentPane().registerKeyboardAction(browser.getBrowserActionListener(), "ProgressState",
		   KeyStroke.getKeyStroke(keyC, modif, false), 2);
		//assign GUI Dump
		keyC = 71;
		modif = 9;
		// GUI_Dump is routed to this object's actionPerformed, unlike the other keys which go to
		// the browser action listener.
		mainFrame.getContentPane().registerKeyboardAction(this, "GUI_Dump",
		   KeyStroke.getKeyStroke(keyC, modif, false), 2);
	}
   }

	private void dump(PComponent comp, String offset){
		debug(offset + comp + (comp!=null? (( comp.isValid()? ", valid, " : ", NOT VALID, ") + ( comp.isVisible()? ", visible, " : ", NOT VISIBLE, ") + comp.getBounds()) : ""));
		// A null comp is tolerated in the debug line but throws here.
		PComponent[] children = comp.getComponents();
		if(children!=null){
			for(int i=0; i<children.length; i++){
				dump(children[i], "  " + offset);
			}
		}
	}
  /**
   * Disposes all Microbrowser resources.
   */
  public void dispose() {
      // The listener is removed first so no browser events reach a half-disposed object.
      if (Browser.getInstance() != null) {
          Browser.getInstance().removeBrowserListener(this);
      }

      if (browserViews != null) {
         for (int i = 0; i < APPLICATION_BROWSER_VIEWS_COUNT; i++) {
            // release the view
            browserViews[i].setPopupControl(null);
            browserViews[i].dispose();
            browserViews[i] = null;
         }
         browserViews = null;
      }
      mainFrame=null;
      if(pagePanel != null){
    	  pagePanel.dispose();
      }
      pagePanel = null;
      northPanel = null;
      southPanel = null;
      westPanel = null;
      eastPanel = null;
      stopButton =null;
  }

  /**
   * Shows information dialog with specified message.
   * @param message the message text
   * @param details the explanation text
   */
  public void showInformationDialog(String message, String details) {
  }

  public static void debug(String message){
      if(DEBUG){
          System.out.println("[InetApp] "+message);
      }
  }

  /**
   * Gets the GUIPanel, main panel for the GUI.
   * @return PComponent the panel
   */
   public PComponent getGUIPanel() {
      return pagePanel;
   }

   /**
   * Sets the BrowserContext used by all application browser views.
   *
   * @param context the BrowserContext
   * @see BrowserContext
   */

   public void setBrowserContext(BrowserContext context) {
	  this.context = context;
	  // Requires init to have created browserViews; calling after dispose throws
	  // NullPointerException.
	  for(int i=0; i<KBrowserGUI.APPLICATION_BROWSER_VIEWS_COUNT; i++){
		  this.browserViews[i].setContext(context);
	  }
  }

   protected void showUI() {
      if (this.selectedBrowserView >= 0) {
         BrowserView currentView = this.browserViews[this.selectedBrowserView];
         if (currentView != null) {
            currentView.activate(true);
         }
      }
   }

   protected void hideUI(){
      // do nothing
   }

   /**
    * Load the home page in the first view, only once
    */
   public void loadHomePage() {
      // homePageLoaded is set even when no home page is configured, so later settings never
      // trigger a load.
      if (!this.homePageLoaded &&
            this.browserViews != null &&
            this.browserViews.length > 0 &&
            this.browserViews[0] != null) {
         if (this.settingsHomePage != null &&
               this.settingsHomePage.length() > 0) {
            // activate browser view before setting URL
            this.browserViews[0].activate(true);
            // load homepage
            this.browserViews[0].setURLString(this.settingsHomePage);
         }
         this.homePageLoaded = true;
      }
   }
}
