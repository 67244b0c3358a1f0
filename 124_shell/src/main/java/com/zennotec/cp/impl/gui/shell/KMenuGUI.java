package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ConfigurationListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationListener;
import com.zennotec.cp.impl.gui.shell.ui.KNavigationBar;
import com.zennotec.cp.impl.gui.shell.ui.KNavigationButton;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KMenuGUI implements ApplicationGUI, KActionListener, ApplicationListener {

	// our navigation button
	KNavigationButton navButton;	

	// reference to our shell
	KShellGUI shellGUI;

	// our info
	private ApplicationService service;
	private Map configurationListeners = new HashMap(8);
	private List applicationListeners = new LinkedList();
	
	// constructor
	public KMenuGUI(KShellGUI shellGUI, ApplicationService service) {
		this.shellGUI = shellGUI;
		this.service = service;
	}

	public String getName() {
		return "KMenuContainer";
	}
	// -------------------------------------------------
	// ---------------- Utility Methods ----------------
	// -------------------------------------------
	
	private int getTextWidth(KComponent component, String text) {
		return (int) Math.round(component.getFontMetrics().width(text));
	}

	// get and apply the menu properties from the ConfigNode
	private void setButtonProps() {
		// set the menu icons from configuration
		navButton.setIcons(((DefaultCPConfigurable)service).getString("ICON",null),false);

		// set the default title button properties
		setButtonFontSize(((DefaultCPConfigurable)service).getInt("TITLE_FONTSIZE",-1));
		setTitleAlignment(((DefaultCPConfigurable)service).getByte("TITLE_ALIGNMENT", (byte)-1));
		((KPushButton)navButton).setAccessLevel(((DefaultCPConfigurable)service).getAccessLevel());

		String titleText;
		titleText = getLocalizedString(getType(), getInstanceId(), "TITLE");
		updateNavButtonText(titleText);
		
		// get title text color			
		String colorString = ((DefaultCPConfigurable)service).getString("TITLE_TEXTCOLOR", null);
		if(colorString != null) {
			// parse the color
			QColor parsedColor = KSkinManager.getColor(colorString);
			if(parsedColor != null) {
				((KComponent)navButton).setForeground(parsedColor);
				((KComponent)navButton).setPressedForeground(parsedColor);
			}
		}
	}
	
	// sets the title text, cutting it and appending "..." when it is wider than 569 pixels
	private void updateNavButtonText(String titleText) {
		int dotsLen = getTextWidth(navButton, "...");
		boolean isCut = false;
		// Text of 569 pixels or less is left whole.
		if (!isCut && (getTextWidth(navButton, titleText) > 569)) {
			isCut = true;
		}
		
		if (isCut) {
			// Drops one trailing character at a time until the text plus the width of "..." fits
			// in 569 pixels; an empty string has width zero, so the loop stops before substring
			// could go below length 0.
			while (getTextWidth(navButton, titleText) + dotsLen > 569) {
				titleText = titleText.substring(0, titleText.length() - 1);
			}
			// In right-to-left layout the dots go in front of the cut text.
			titleText = ((KComponent)navButton).isRTL() ? "..." + titleText : titleText + "...";
		}
		((KPushButton)navButton).setText(titleText);
	}
	
	private void setTitleAlignment(byte bjeAlignment) {
		// -1 means no alignment configured, and the current alignment is kept.
		if(bjeAlignment != -1) {
			int mguiAlignment = KControlFrame.alignmentBJE2MGUI(bjeAlignment);
			((KPushButton)navButton).setHorizontalAlignment(mguiAlignment);
		}
	}
	
	private void setMenuAlignment(byte bjeAlignment) {
		if(bjeAlignment != -1) {
			int mguiAlignment = KControlFrame.alignmentBJE2MGUI(bjeAlignment);
			((KMenu)navButton).setMenuAlignment(mguiAlignment);
		}

	} 

	// set the font size 
    public void setButtonFontSize(int fontSize) {
		QFont buttonFont = shellGUI.getNavigationBar().getButtonFont();
		// -1 keeps the navigation bar font; the pressed font is 2 pixels larger, e.g. 20 gives 22.
		if(fontSize != -1) {
			QFont newFont = buttonFont.clone();
			newFont.setPixelSize(fontSize);
			navButton.setFont(newFont);

			QFont pressedFont = ((KPushButton)navButton).getPressedFont().clone();
			pressedFont.setPixelSize(fontSize + 2);
			navButton.setPressedFont(pressedFont);
		}
	}


	// -------------------------------------------------
	// ----------------- MenuContainer Interface Implementation  ---------------
	// -------------------------------------------------

	public void init() {
            
        
        	if(Logger.isDebugOn())
        		Logger.debug("Initializing menu container: " + getInstanceId());
        	
    		if(Logger.isDebugOn())
    			Logger.debug("Menu Config Root: " + ((DefaultCPConfigurable)service).getConfig());
    		
            
    		navButton = new KNavigationButton(true);
            navButton.setApplicationGUI(this);
            
            ((KActionComponent) navButton).addKActionListener(this);
            	
            
            if(Logger.isDebugOn()) Logger.debug("Loading Menu Configuration");
    		
    		// set the menu properties from ConfigNode 
    		setButtonProps();
            
            // disable the menu in preview mode for instance ids 12345 and -1
            if ((getInstanceId() == 12345 || getInstanceId() == -1) && shellGUI.isPreviewMode()) {
            	((KMenu)navButton).setMenuEnabled(false);
            }

            // initialize the menu items
    		initMenu();
	}

	

	// just create the menu items based on config node
	private void initMenu() {
		
		// remove any existing items.
		((KMenu)navButton).removeAllItems();

		ConfigNode config = ((DefaultCPConfigurable)service).getConfig();
		if(config == null) return;
            
        int count = config.getChildrenCount();

		// if there are no children, there could be a link associated with the
		// container itself, in this case, map the container (navButton) to the link
		if (count == 0) {
			String appType = (String) config.getProperty("$LINK_TYPE");
			Integer appIdObj = (Integer) config.getProperty("$LINK_ID");
			if (appType != null && appIdObj != null) {
				int id = appIdObj.intValue();
				navButton.setApplicationInfo(appType, id);
                            
				int level = Activator.getApplicationAccessLevel(appType ,id);
                            
				if (level > -1) {
					((KPushButton)navButton).setAccessLevel(level);
				}
				String titleText = getLocalizedString(appType, id, "TITLE");
				updateNavButtonText(titleText);
                            
				// add a configuration listener to the service if it exists:
				// we need to update the button if this link is ever edited

				ApplicationService service = Activator.getApplicationService(appType, id);
                            
				// The callback may come from a thread other than the GUI thread, so the button is
				// updated later through invokeLater.
				ConfigurationListener listener = new ConfigurationListener() {
                                  public void configurationChangedExternally(ApplicationService service) {
                                	  QCoreApplication.invokeLater(new QTRunnable() {
                                		  public void safeRun() {
                                			  ((KPushButton)navButton).setAccessLevel(((DefaultCPConfigurable)service).getAccessLevel());
                                			  shellGUI.getNavigationBar().recalculateView(navButton);
                                		  }
                                	  });
                                  }
				};
				// either set the listener or wait for the service to be created
				if (service != null) {
					this.configurationListeners.put(service, listener);
					service.addConfigurationListener(listener);
				} else {
					addApplicationListener(appType, id, listener);
				}
			}
		}
                    
                    
		// the entries are added in descending order
		for (int i= count; i >= 1; i--) {
			ConfigNode itemNode = config.getChild("ENTRY" + i);
			if (itemNode == null) {
				Logger.error("Missing configuration for MenuEntry " + i + " in MenuContainer " +  getInstanceId() + " ("+ ((KPushButton)navButton).getText() + ")");
				continue;
			}
			// get the title and link
                            
			String appType = (String) itemNode.getProperty("$LINK_TYPE");
			Integer id = (Integer) itemNode.getProperty("$LINK_ID");
			// -2 marks an entry without a link; it gets a menu item but no application info,
			// access level or listener.
			int appId = -2;   // -2 means no link
			if (id != null) {
				appId = id.intValue();
			}
			// the title key is the entry specific one, unless the container is not the
			// system container and the linked instance id is -1
			String key = itemNode.getName() + ".TITLE";
                				
			// Outside CP-SYS-CONT, an entry linking to instance id -1 takes the plain TITLE key of
			// its linked application instead of "ENTRYn.TITLE".
			if ((!getType().equals("CP-SYS-CONT")) && (appId == -1)) {
				key = "TITLE";
			}
                                                
			String title;
                            
			title = getLocalizedString(appType, appId, key);
			// create the button, and assign defaults from the menu config.
			KMenuItem menuItem = new KMenuItem(title, null);
                            
			if (appId != -2) { // the entry has a link
				// CP-UPDATE instance 1 is mapped to CP-IMPORT, instance 2 to CP-EXPORT, both with instance id -1
				if (((getInstanceId() == 12345) || (getInstanceId() == -1)) && appType.equals("CP-UPDATE")) {
					Logger.debug("Old application " + appType + "," + appId + " for menu "+ getInstanceId() + ", item:" + itemNode.getName());
					if (appId == 1) { 
						appType = "CP-IMPORT";
						appId = -1;
					} else if (appId == 2) { 
						appType = "CP-EXPORT";
						appId = -1;
					}
				}
                                
				menuItem.setApplicationInfo(appType, appId);
                                        
				int level = Activator.getApplicationAccessLevel(appType ,appId);
                                        
				if (level > -1) {
					((KPushButton)menuItem).setAccessLevel(level);
				}
                                        
				// add a configuration listener to the service if it exists:
				// we need to update the item if this link is ever edited
                                        
				ApplicationService applicationService = Activator.getApplicationService(appType, appId);
                                        
				final KMenuItem menuItem2 = menuItem;
                                        
				// create the listener
				ConfigurationListener listener = new ConfigurationListener() {
					public void configurationChangedExternally(ApplicationService service) {
                                              
						QCoreApplication.invokeLater(new QTRunnable() {
							public void safeRun() {
								((KPushButton)menuItem2).setAccessLevel(((DefaultCPConfigurable)service).getAccessLevel());
							}
						});
					}
                                          
				};
				// either set the listener or wait for the service to be created
				if (applicationService != null) {
					this.configurationListeners.put(applicationService, listener);
					applicationService.addConfigurationListener(listener);
				} else {
					addApplicationListener(appType, appId, listener);
				}
			}
			// add the menu item
			((KMenu)navButton).addItem(menuItem);
			if(Logger.isDebugOn())
				Logger.debug("ADDED menu item: " + i + " = " + title + " link to:" + appType + "," + appId);
		} // for count
		setMenuAlignment(((DefaultCPConfigurable)service).getByte("TITLE_ALIGNMENT", (byte)-1));
	}

	// registers the configuration listener once the matching application is created
	private void addApplicationListener(String appType, int id, ConfigurationListener listener) {
		StringBuffer filterBuffer = new StringBuffer();
		
		// Filter syntax with both conditions joined by &, e.g. (&(appType=CP-IMPORT)(appId=-1)).
		filterBuffer.append("(&(").append("appType").append("=").append(appType).append(")(").append("appId").append("=").append(id).append("))");
		
		ApplicationListener applicationListener = new ApplicationListener() {

			public void applicationDeleting(ApplicationService appService) {
				// do nothing
			}

			public void applicationCreated(ApplicationService appService) {
				// Recorded in configurationListeners so that deactivate removes the listener from
				// the service too.
				KMenuGUI.this.configurationListeners.put(appService, listener);
				appService.addConfigurationListener(listener);
			}
			
		};
		
		this.applicationListeners.add(applicationListener);

		ApplicationHandler.getInstance().addApplicationListener(applicationListener, filterBuffer.toString());
	}
	
	public KComponent getUI() {
		return navButton;
	}

	public String toString() {
		KNavigationButton navButton = this.navButton;
		return super.toString() + ", id: " + this.getInstanceId()+ " (" + ((navButton != null) ? ((KPushButton)navButton).getText() : "null") + ")";
	}

	public void deactivate() {
		if(Logger.isDebugOn()) 
			Logger.debug("menu deactivate:"+ ((KToggleButton)navButton).isToggled());
		// Kill any configuration listeners for this menu:

		// remove all application listeners
		Iterator appListenersIterator = this.applicationListeners.iterator();
		
		// Application listeners are removed first, so no applicationCreated callback can add a
		// configuration listener while the map is being emptied.
		while (appListenersIterator.hasNext()) {
			ApplicationHandler.getInstance().removeApplicationListener((ApplicationListener) appListenersIterator.next()); 
		}
		this.applicationListeners.clear();
		
		Iterator iterator = this.configurationListeners.keySet().iterator();
		ApplicationService service;
		ConfigurationListener listener;
		while(iterator.hasNext()) {
			service = (ApplicationService) iterator.next();
			listener = (ConfigurationListener) this.configurationListeners.get(service);
			if((service != null) && (listener != null)) {
				// A failing removal is ignored, so the other listeners are still removed and the
				// map is cleared.
				try{service.removeConfigurationListener(listener);} catch (Exception e){}
			}
		}
		this.configurationListeners.clear();

		((KMenu)navButton).hideMenu();
		((KMenu)navButton).setSelectedMenuIndex(-1);
		// remove myself as an action listener.
		((KActionComponent) navButton).removeKActionListener(this);
			
		// remove myself from the navigation buttons list
		KNavigationBar navigationBar = shellGUI.getNavigationBar();
		if(navigationBar != null) {
			navigationBar.removeMenu(navButton);
		}
		
		// After deactivate the shell, button and service are null; calls that reach them
		// afterwards, such as getType or getInstanceId, throw NullPointerException.
		shellGUI = null;

		if(Logger.isDebugOn())
			Logger.debug("hide menu, visible="+ ((KMenu)navButton).isMenuVisible());

		// destroy any UI resources
		((KComponent)navButton).destroy();
		
		navButton = null;
		
		this.service = null;
		
		
	}

	public void handleRequest(int dpId, Object data) { // not used
	}


	
	// --------------------------------------
	// ---------------- KActionListener Interface Methods ----------------
	// --------------------------------------

	public void risingEdge(KAction action) {
		// rising edges are ignored for menus
	}

	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
		// send this to the same place as a short
		releasedShort(action);
	}

	
	public void releasedShort(KAction action) {
		
		// Action type 5 opens the menu, or the container's own link when it has no items; type 19
		// is a selection from the open menu.
		if (action.getActionType() == KAction.ACTION_PUSH) {
			if (((KMenu)navButton).getMenuItemSize() > 0) {
				// For instance ids 12345 and -1, the first item is re-enabled each time the menu
				// is opened while it is enabled.
				if (((KMenu)navButton).isMenuEnabled() && ((getInstanceId() == 12345) || (getInstanceId() == -1))) {
					((KPushButton)((KMenu)navButton).getMenuItem(0)).setEnabled(true);
				}
			} else {
				String appType = navButton.getApplicationType();
				int appId = navButton.getInstanceId();
				
				// A container with neither entries nor its own link has nothing to show.
				if(appType == null) throw new IllegalArgumentException("No configuration for menu "+this);
				
				// show the linked application
				Activator.showApplication(appType, appId);
			}
		} else if (action.getActionType() == KAction.ACTION_MENU_HIDE) {
			// a selection from the menu shows the linked application
			int index = ((KMenu)navButton).getSelectedMenuIndex();
			// -1 means no item is selected.
			if (index == -1) return;
			
			KMenuItem menuItem = ((KMenu)navButton).getMenuItem(index);
			
			if(Logger.isDebugOn())
				Logger.debug("Selected flyout item: " + index);
				
			ConfigNode config = ((DefaultCPConfigurable)service).getConfig();
			if(config == null) return;
				
			int count = config.getChildrenCount();
			// Entries were added from ENTRY<count> down to ENTRY1, so item index i maps to entry
			// count - i; e.g. with count 4, index 0 is ENTRY4 and index 3 is ENTRY1.
			int entryId = count - index;
			
			ConfigNode itemNode = config.getChild("ENTRY" + entryId);
			// A missing entry is only logged; the link is taken from the menu item, not from the
			// configuration.
			if(itemNode == null) {
				Logger.debug("Missing configuration for MenuEntry " + entryId + " in MenuContainer " + getInstanceId() + " (" + ((KPushButton)navButton).getText() + ")");
			}
	
			String appType = menuItem.getApplicationType();
			int appId = menuItem.getInstanceId();
			
			if (appType == null) throw new IllegalArgumentException("No configuration for menu "+this);
			
			if(Logger.isDebugOn())
				Logger.debug("application link: " + appType + ", " + appId);
			
			if(Logger.isDebugOn())
				Logger.debug("shell: " + shellGUI);
			
			// show the linked application
			Activator.showApplication(appType, appId);
						
		}
	}

	/**
	 *  Creates a StateNode which represents the beans current state.
	 *  Creates a child node for each menu item, which is to be a child
	 *  of the node for the button.
	 *
	 *@return    The state value
	 */
	public StateNode getState() {
		StateNode rootNode = new StateNode();
            
        rootNode.setName("CP-CONT");
        
		rootNode.setProperty("@DS_TITLE_TEXT", ((KPushButton)navButton).getText());
		
		StateNode entryNode;
		int menuItemCount = ((KMenu)navButton).getMenuItemSize();
		KMenuItem menuItem;
	    QPointF menuPos;
		for(int i = 0; i < menuItemCount; i++) {
			menuItem = ((KMenu)navButton).getMenuItem(i);
			entryNode = new StateNode();
            // State entries count up from ENTRY1 in menu order, which is the reverse of the
            // configuration numbering.
            entryNode.setName("ENTRY" + (i+1));
            entryNode.setProperty("@DS_TITLE_TEXT", ((KPushButton)menuItem).getText());
                
			// get menu position
			menuPos = getMenuCenter(i);
			entryNode.setProperty("@DS_X", new Integer((int)menuPos.x())); 
			entryNode.setProperty("@DS_Y", new Integer((int)menuPos.y()));
				
			rootNode.addChild(entryNode);
		}
		return rootNode;
	}

	protected QPointF getMenuCenter(int menuIndex) {
		QPointF menuPos;
		// Item centers are only known while the menu is shown; otherwise the position is zero.
		if(((KMenu)navButton).isMenuVisible()) {
			menuPos = ((KMenu)navButton).getMenuItemCenter(menuIndex);   
		} else {
			menuPos = KUtils.QPOINTF_ZERO;
		}
		return menuPos;
	}


	private String getLocalizedString(String appType, int instanceId, String property) {	
	 	String key;
        
		// The system container reads every string from its own localization under the prefix
		// "12345."; the appType and instanceId arguments are ignored there.
		if("CP-SYS-CONT".equals(getType())) {
			key="12345." + property;
			return Activator.getSystemContainerLocalization(key);
		} else {
			return Activator.getExternalLocalization(appType, instanceId, property);
		}

	}

	public String getType() {
		return ((DefaultCPConfigurable)service).getType();
	}
	
	public int getInstanceId() {
		return ((DefaultCPConfigurable)service).getInstanceId();
	}

	public ApplicationGUI[] getChildren() {
		return null;
	}

	public void accessLevelChanged(int newLevel) {
		((KComponent)shellGUI.getNavigationBar()).repaint();
	}

	public void showApplicationGUI(Dictionary props) {
		// do nothing
	}

	public void applicationCreated(ApplicationService appService) {
		// do nothing
	}

	public void applicationDeleting(ApplicationService appService) {
		// do nothing
	}
}
