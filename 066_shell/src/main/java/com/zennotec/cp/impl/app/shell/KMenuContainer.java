/*
 * Runs one menu container application: a navigation-bar toggle button plus a pop-up menu built
 * from the configuration children ENTRY1..ENTRYn. init creates the button and the menu, and it
 * must run before activate, deactivate, getState or dispose, since all of them dereference both.
 * configurationUpdated reapplies the button settings, rebuilds the menu and asks the shell's
 * navbar to recalculate. activate either toggles the menu just above the button or, when there are
 * no entries, launches the root's linked application directly. Menu selections come back through
 * releasedShort, which hides the menu and asks the shell to show the chosen item's application.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

public class KMenuContainer extends KApplication implements KActionListener {
	
	/**
	 * Null before init and after dispose, which is why configurationUpdated and toString check it
	 * first.
	 */
	KNavButton navButton;
	KMenu menu;
	private KShellImpl shell;
	/**
	 * Looked up under this container's own type and instance id; it is cast to
	 * MenuApplicationWrapper for the navbar recalculation and passed to navbar.removeMenu on
	 * dispose.
	 */
	private KApplication wrapper;
	
	public KMenuContainer(int id, KShellImpl shell) {
		super("CP-CONT",id,true);
		this.shell = shell;
		// The shell must also be an ApplicationManagerImpl, or this cast throws
		// ClassCastException.
		wrapper = ((ApplicationManagerImpl)shell).getApplication("CP-CONT",getInstanceId());
	}
	
	@Override
	public String getName() {
		return "KMenuContainer";
	}
	
	@Override
	public void setConfig(ConfigNode root) {
		super.setConfig(root);
	}
	
	@Override
	protected void configurationUpdated() {
		// Update the nav button
		if (navButton != null) {
			setButtonProps();	
		}

		if (Logger.isDebugOn()) {
			Logger.debug("UPDATED MENU CONTAINER: "+this);
		}
		
		if (menu!=null) {
			// initMenu only appends items, so the old items are cleared first to avoid listing
			// every entry twice.
			menu.removeAllMenus();
			initMenu();
		}
		
		// make sure button is contained or not
		shell.navbar.recalculateView((MenuApplicationWrapper)wrapper);		
	}
	
	private static int getTextWidth(String txt, Font f) {
		final int w = f.getStringWidth(txt);
		if (Logger.isDebugOn()) {
			Logger.debug("String width "+w+" for "+txt+" font:"+f);
		}
		return w;
	}
	
	
	/**
	 * The font size is applied before the title is measured, because the truncation measures with
	 * navButton.getFont().
	 */
	private void setButtonProps() {
		navButton.setIcons(getString("ICON", null));
		setButtonFontSize(getInt("TITLE_FONTSIZE", -1));
		setTitleAlignment(getByte("TITLE_ALIGNMENT", (byte)-1));
		String title =  getLocalizedString("TITLE");
		// Chop text based on size
		final Font buttonFont = navButton.getFont();
		final int dotsLen = getTextWidth("...",buttonFont);
		final boolean isCut;
		// Check if we exceed the size
		final int tw = getTextWidth(title,buttonFont);
		// Example: a title 600 wide with "..." 15 wide loses characters from its end until its
		// width plus 15 is at most 569, then gets the dots appended, or prepended for
		// right-to-left buttons.
		isCut = (tw > 569);
		
		if (isCut) {
			while(getTextWidth(title,buttonFont) + dotsLen > 569) {
				title = title.substring(0, title.length()-1);	
			}
			if (navButton.isRightToLeft()) {
				title = "..." + title;
			} else {
				title = title + "...";
			}
		}			
		navButton.setNormalText(title);
		navButton.setToggledText(title);
		// With no configured colour, the button keeps the look-and-feel foreground set in its
		// constructor.
		Color c = getColor("TITLE_TEXTCOLOR");
		if (c != null) {
			navButton.setForeground(c);
			navButton.setPressedForeground(c);
		}
	}


	
	private void setTitleAlignment(byte hAlignment) {
		// -1 means no alignment is configured, so the button keeps its default; otherwise one
		// converted value drives both the horizontal alignment and the justification.
		if (hAlignment != -1) {
			int mguiAlignment = KControlFrameGUI.alignmentBJE2MGUI(hAlignment);
			navButton.setHorizontalAlignment(mguiAlignment);
			navButton.setJustification(mguiAlignment);
		}
	}

	private void setMenuAlignment(byte hAlignment) {
		menu.setMenuAlignment(hAlignment);
	}

	/**
	 * -1 gives the navbar's default button font; any other size keeps that font's name and style
	 * and requests the new size from the shared Env.
	 */
	public void setButtonFontSize(int fontSize) {
		Font oldFont;
		// use container set size if set, otherwise...
		final Font defFont = shell.navbar.getButtonFont();
		if (fontSize != -1) {
			oldFont = defFont;
			oldFont = Env.getShared().getFont(oldFont.getName(),fontSize,oldFont.getStyle());
			navButton.setFont(oldFont);
		} else {
			navButton.setFont(defFont);
		}
	}
	
	

	public void init() {
		if (Logger.isDebugOn()) {
			Logger.debug("Initializing menu container: "+getInstanceId());
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Menu Config Root: "+root);
		}
		// The button must exist before setButtonProps, and the menu before initMenu, since both
		// dereference these fields.
		navButton = new KNavButton();
		navButton.menuId = getInstanceId();
		navButton.setType(1);
		if (Logger.isDebugOn()) {
			Logger.debug("Loading Menu Configuration");
		}

		setButtonProps();
		
		menu = new KMenu();
		// Container 12345 gets a disabled menu in preview mode
		if ((getInstanceId() == 12345) && shell.isPreviewMode()) {
			// A disabled menu makes activate skip toggling its visibility, though the button's
			// toggle state still updates.
			menu.setEnabled(false);
		}
		// Registers this container so that selections reach releasedShort.
		menu.addActionListener(this);
		initMenu();
	}

	/**
	 * With no children, the root's own link is stored on the button and the button copies the
	 * linked application's access level, making the container a direct launcher.
	 */
	private void initMenu() {
		// Load children
		final int count = root.getChildrenCount();
		// Check for link
		if (count == 0) {
			// Both link properties must be present; the casts expect a String and an Integer.
			String linkType = (String)root.getProperty("$LINK_TYPE");
			Integer linkId = (Integer)root.getProperty("$LINK_ID");
			if (linkType != null && linkId != null) {
				navButton.setInfo(linkType,linkId);
				// find the access level
				KApplication ka = ((ApplicationManagerImpl)shell).getApplication(linkType,linkId);
				if (ka != null) {
					navButton.setAccessLevel(ka.getAccessLevel());
				}
			}
		}

		// Entries are added from ENTRYcount down to ENTRY1, so menu index 0 holds the
		// highest-numbered entry; with 3 entries, index 0 is ENTRY3, which releasedShort maps back
		// as count minus index.
		for (int i=count;i>=1;i--) {
			ConfigNode entry = root.getChild("ENTRY"+i);
			if (entry == null) {
				// A missing entry is logged and skipped, so no menu item is added for it.
				Logger.error("Missing configuration for MenuEntry "+i+" in MenuContainer "+getInstanceId()+" ("+navButton.getNormalText()+")");
			} else {
				String title = getLocalizedString(entry.getName()+".TITLE");
				String linkType = (String)entry.getProperty("$LINK_TYPE");
				Integer linkId = (Integer)entry.getProperty("$LINK_ID");
				// -2 marks an entry without $LINK_ID; such items get no application info and no
				// access level.
				int linkIdValue = -2;
				if (linkId!=null) {
					linkIdValue = linkId.intValue();
				}

				// Get Watermark
				String wmarkkey = (String)entry.getProperty("WATERMARK_ICON");
				Image wmark = null;
				// Boolean.getBoolean is true only when the system property bje.cp.watermarks is
				// set to "true", so watermarks are off by default.
				if (wmarkkey!=null && Boolean.getBoolean("bje.cp.watermarks")) {
					wmark = ImageManager.getImage("04_flyout_watermark-CP_WM",wmarkkey);
				}
				
				KMenuItem mi = new KMenuItem(title,wmark);
				if (linkIdValue != -2) {
					// Route old update entries to the import/export applications
					if (getInstanceId() == 12345 && linkType.equals("CP-UPDATE")) {
						Logger.debug("Old application "+linkType+","+linkIdValue+" for menu "+getInstanceId()+", item:"+entry.getName());	
						// Only for instance 12345, CP-UPDATE ids 1 and 2 become CP-IMPORT and
						// CP-EXPORT with id -1; any other id keeps CP-UPDATE.
						if (linkIdValue == 1) {
							linkType = "CP-IMPORT";
							linkIdValue = -1;
						} else if (linkIdValue == 2) {
							linkType = "CP-EXPORT";
							linkIdValue = -1;
						}
					}
					// Stores the possibly rewritten type and id, which releasedShort later
					// launches.
					mi.setApplicationInfo(linkType,linkIdValue);
					// get access level
					KApplication ka = ((ApplicationManagerImpl)shell).getApplication(linkType,linkIdValue);
					if (ka != null) {
						int l = ka.getAccessLevel();
						mi.setAccessLevel(l);

						// On R1, make the application accessible to everyone, but lock the menu button
						if (linkType.equals("CP-SYS-PREFS") && isRelease1()) {
							mi.setAccessLevel(0);
							// This replaces any access level the button took from a root link.
							navButton.setAccessLevel(l);
						}
					} else {
						if (Logger.isDebugOn()) {
							Logger.debug("No application "+linkType+","+linkIdValue+" for menu "+getInstanceId()+", item:"+entry.getName());	
						}
					}
				}
				
				menu.addMenu(mi);
				if (Logger.isDebugOn()) {
					Logger.debug("ADDED menu item: "+i+" = "+title+" link to:"+linkType+","+linkIdValue);
				}
			}
		}
		// The menu falls back to alignment 4 when TITLE_ALIGNMENT is absent, unlike the button,
		// which keeps its default.
		setMenuAlignment(getByte("TITLE_ALIGNMENT", (byte)4));
		if (Logger.isDebugOn()) {
			Logger.debug("menu size: "+menu.getMinimumSize());
		}		
	}

	/**
	 * True unless bje.cp.release contains "R2": an absent property reads as "R1" and gives true,
	 * "R2.1" gives false, and "R3" gives true.
	 */
	static boolean isRelease1() {
		// By default, we assume R1
		String value = System.getProperty("bje.cp.release","R1");
		return value.indexOf("R2")==-1;
	}


	@Override
	public void dispose() {
		if (Logger.isDebugOn()) {
			Logger.debug("Disposing menu container: "+getInstanceId());	
		}
		// The button is removed from the navbar while it is still alive; after this method both
		// fields are null.
		shell.navbar.removeMenu(wrapper,navButton);
		wrapper = null;
		super.dispose();
		navButton.dispose();
		navButton = null;
		menu.dispose();
		menu = null;
		if (Logger.isDebugOn()) {
			Logger.debug("Disposed kmenu container: "+toString());	
		}
	}

	public PComponent getUI() {
		return navButton;
	}

	/**
	 * Converts the button's origin to desktop coordinates and puts the menu's bottom edge at the
	 * button's top. For right-to-left menus the right edges line up: a button at x 200, 100 wide,
	 * with a menu 250 wide gives xLoc 50. Any Throwable is logged rather than propagated.
	 */
	public void activate () {
		if (Logger.isDebugOn()) {
			Logger.debug("menu active:"+navButton.isToggled());
		}
		try {
			final PComponent desktop = Env.getShared().getCurrentDesktop();
			Point pt = PGUIUtilities.convertPoint(navButton, 0, 0, desktop);
			// Place the menu above the button
			Dimension mdim = menu.getMinimumSize();
			if (Logger.isDebugOn()) {
				Logger.debug("Menu Button location: "+ pt.x+", "+pt.y+"("+navButton.getLocation()+"), button parent: "+navButton.getParent()+", menuButton: "+navButton);	
				Logger.debug("Menu size: "+mdim+", minimum size: "+menu.getMinimumSize());
			}
			int xLoc = menu.isRightToLeft() ? (pt.x+navButton.getWidth()-mdim.width) : pt.x;
			menu.initLocation(xLoc,pt.y-mdim.height);
			// Display the menu now if has entries
			if (menu.getMenuCount() > 0) {
				if (menu.isEnabled()) {
					menu.setVisible(!menu.isVisible());

					//Disable the first menu entry when VNC is connected
					if (getInstanceId() == 12345) {
						// Re-evaluated on every activation, so entry 0 follows the current VNC
						// state.
						menu.setEntryEnabled(0, !shell.isVNCConnected());
					}
				}
			} else {
				// Menu containers that have no menu items act as application launcher
				KMenu.deactivateCurrent();
				// Other menus are closed and cleared before this container launches its
				// application.
				KMenu.clearSelections();
				String linkType = (String)root.getProperty("$LINK_TYPE");
				Integer linkId = (Integer)root.getProperty("$LINK_ID");
				if (linkId!=null && linkType!=null) {
					int linkIdValue = linkId.intValue();
					shell.showApplication(linkType,linkIdValue);
				}
			}
			// An empty menu forces the button toggled and into manual mode; a non-empty menu keeps
			// its current toggle state and leaves manual mode off.
			navButton.setToggled(navButton.isToggled()||(menu.getMenuCount()==0));
			navButton.setManualMode(menu.getMenuCount()==0);
			if (Logger.isDebugOn()) {
				Logger.debug("MENU visible: "+menu.isVisible()+" at "+menu.getBounds()+" parent : "+menu.getParent());	
			}
		}
		catch (Throwable re) {
			Logger.error("cannot activate menu "+toString(),re);
		}
	}

	public String toString() {
		// Reads the field into a local so the text prints as "null" after dispose.
		KNavButton nb = navButton;
		return super.toString()+ ", id: "+getInstanceId()+" ("+(nb!=null ? nb.getText() : "null") + ")";
	}


	/**
	 * Also called from releasedShort, which is why the selected index is read before this resets
	 * it to -1.
	 */
	public void deactivate() {
		navButton.setToggled(false);
		navButton.setManualMode(false);
		if (Logger.isDebugOn()) {
			Logger.debug("menu deactivate:"+navButton.isToggled());
		}
		menu.hideMenu();
		menu.setSelectedIndex(-1);
		if (Logger.isDebugOn()) {
			Logger.debug("hide menu, visible="+menu.isVisible());
		}
	}

	public void handleRequest(int requestType, Object params) {
	}

	public void risingEdge(KAction event) {
	}

	public void longPress(KAction event) {
	}

	public void releasedLong(KAction event) {
	}

	/**
	 * User has selected a menu item, handle accordingly 
	 */
	public void releasedShort(KAction event) {
		// Action type 9 handles a chosen item and type 10 only untoggles the button; any other
		// type is ignored.
		if (event.getActionType() == 9) {
			// Based on the index of the entry, find the real entry index
			final int menuIndex = menu.getSelectedIndex();
			if (menuIndex == -1) {
				throw new RuntimeException("No selected menu entry in MenuContainer "+getInstanceId()+" ("+navButton.getText()+")");
			}
			KMenuItem mi = menu.getMenuAt(menuIndex);
			if (Logger.isDebugOn()) {
				Logger.debug("Selected flyout item: "+menuIndex);
			}
			deactivate();
			final int count = root.getChildrenCount();
			// The config entry is only used to log a missing entry; the launch uses the type and
			// id stored on the menu item.
			final int configItemIndex = count-menuIndex;
			ConfigNode entry = root.getChild("ENTRY"+configItemIndex);
			if (entry == null) {
				Logger.debug("Missing configuration for MenuEntry "+configItemIndex+" in MenuContainer "+getInstanceId()+" ("+navButton.getText()+")");
			}

			// load the application entry and launch it
			String linkType = mi.getApplicationType();
			int linkId = mi.getInstanceId();
			// Nothing is launched unless the item carries an application type.
			if (linkType != null) {
				if (Logger.isDebugOn()) {
					Logger.debug("application link: "+linkType+", "+linkId);
				}
				if (Logger.isDebugOn()) {
					Logger.debug("shell: "+shell);
				}

				shell.showApplication(linkType, linkId);
			}
			
		} else if (event.getActionType() == 10) {
			navButton.setToggled(false);
		}			
	}

	/**
	 * State entries are numbered by menu position, ENTRY(i+1), which runs in reverse of the
	 * configuration numbering: menu index 0 is written as ENTRY1 even though it was built from
	 * ENTRYcount.
	 */
	public StateNode getState() {
		// Save off the title text
		StateNode root = new StateNode();
		root.setName("CP-CONT");
		root.setProperty("@DS_TITLE_TEXT",navButton.getNormalText());

		// Save off locations of the menu items
		for (int i=0;i<menu.getMenuCount();i++) {
			KMenuItem mi = menu.getMenuAt(i);
			StateNode statEnt = new StateNode();
			statEnt.setName("ENTRY"+(i+1));
			// Save off text
			statEnt.setProperty("@DS_TITLE_TEXT", mi.getText());
			Point pt = getMenuCenter(i);
			statEnt.setProperty("@DS_X", new Integer(pt.x));
			statEnt.setProperty("@DS_Y", new Integer(pt.y));
			root.addChild(statEnt);
		}

		return root;
	}

	/**
	 * A hidden menu gives (0,0). Otherwise x is the menu's horizontal centre and y is the top plus
	 * 4 + 25 + index*50; index 2 gives top + 129.
	 */
	protected Point getMenuCenter(int index) {
		final Rectangle itemBounds = menu.getBounds();
		
		if (!menu.isVisible()) {
			return new Point(0,0);
		}
		final int HEIGHT = 50;
		int off = 4 + HEIGHT/2 + index*HEIGHT;
		Point p  = new Point(itemBounds.x,itemBounds.y);
		p.x =  itemBounds.x+itemBounds.width/2;
		p.y += off;
				
		return p;
	}

	public String getLocalizedString(String key) {
		// Instance 7 and key "ENTRY2.TITLE" look up "7.ENTRY2.TITLE", with "<Title>" returned when
		// no value exists.
		key = this.getInstanceId()+"."+key;
		return super.getLocalizedConfigProperty(key, "<Title>");
	}	
}
