package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KMenuUI;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

import java.util.ArrayList;
import java.util.List;

/**
 * KMenu is a container for a set of KMenuItems.
 * 
 * A KMenu is implemented as a KToggleButton and a popup KMenuPanel.
 */
public class KMenu extends KToggleButton {

	/** Property value for the currently selected menu item */
    private static final String SELECTED_MENU_ITEM = "bje.cp.menuitem.selected";
	/** Property value for the currently selected (open) menu */
    private static final String SELECTED_MENU = "bje.cp.menubut.selected";
	/** Property value for the currently selected/active menu button */
    private static final String SELECTED_APP = "bje.cp.menuapp.selected";
    
	/** Indicator value to verify if the panel flyout should be skipped (displayed) */
    private static final String SKIP_FLYOUT = "bje.cp.menuflyout.skip";
    
	/** Indicator to set listeners to be invoked after the panel flyout completes (if any) */
    private static final String INVOKED_LATER_LISTENERS = "bje.cp.menuflyout.invokedlaterlisteners";
    
	/** Last menu button that was toggled and 'opened' the menu */
	private static final String LAST_APP_MENU = "bje.cp.menuapp.lastmenu";
	
	/** Last menu item that was selected / clicked on second tier menu */
	private static final String LAST_APP_MENU_ITEM = "bje.cp.menuapp.lastmenuitem";
    
	/** App UI component for the menu button */
	private KMenuUI uiComp;
	
	/** Panel window for displaying the menu buttons */
	private KMenuPanel menuPanel;
	
	/** List of the menu panel's child components that can be hidden by fog. */
	private List visibleItemsInFog;

	/** Currently selected menu item */
	private KMenuItem selectedItem;
	
	/** Rectangle to fill hollow in fog for menu (if any) */
	private QRectF fogBoundingRect;
	
	/** Indicator if menu button can be toggled open.  Otherwise, panel won't open by itself */
	private boolean isMenuEnabled;
	
	/** Alignment of the menu items (panel) */
	Integer menuItemsAlignment = null;
	
	/** Set when the selected menu item changes; cleared once queried */
    private boolean isSelectionChanged;
    
    private boolean isInStatusBar;
	
	/**
	 * Create a menubutton
	 * 
	 * @param text menu text
	 */
	public KMenu (String text) {
		this(text, null);
	}

	public KMenu (String text, boolean transparent) {
		this(text, null, transparent);
	}
	
	public KMenu (QPixmap icon) {
		this(null, icon);
	}

	public KMenu (QPixmap icon, boolean transparent) {
		this(null, icon, transparent);
	}
	
	public KMenu (String text, QPixmap icon) {
		this(text, icon, true);
	}
	
	public KMenu (String text, QPixmap icon, boolean transparent) {
		super(text, icon, transparent);
		menuPanel = new KMenuPanel(this);
		isMenuEnabled = true;
	    setZValue(25);
	    setActivateOnRisingEdge(false);
	}
	
	public KComponentUI getComponentUI() {
		if (uiComp == null) {
			uiComp = new KMenuUI();
		}
		return uiComp;
	}
	
	/**
	 * Resizes the menu panel to the given width.
	 * @param width
	 */
	public void resizeMenuPanel(double width) {
		menuPanel.resize(width);
	}
	
	/**
	 * @return true if any of the menu panels displayed to the user
	 */
	public static boolean hasOpenedMenuPanel() {
		return getOpenedMenuPanels() > 0;
	}
	
	/**
	 * @return number of menu panels that are present
	 */
	private static int getOpenedMenuPanels() {
		Integer menuCount = (Integer)KUtils.getProperty("cp.menu.instance.count");
		return menuCount==null ? 0 : menuCount.intValue();
	}

	/**
	 * Clear all the menus from selection
	 */
	public static void clearAllSelections() {
		// Order matters: the open panel is closed first, the selected menu is read before the
		// selection properties are cleared, and only then is its button turned off.
		closeOpenedMenu(true);
		KMenu selectedMenu = getSelectedMenu();
		clearSelectedMenu(true);
		if (selectedMenu != null) {
			selectedMenu.setToggled(false);
		}
		clearSelectedMenuProps();
	}
	
	/**
	 * Closes the currently open menu (if any), specifically setting the menu
	 * button (if applicable) to ON state and the menu ui panel to OFF state.
	 * 
	 * @param clearSelection
	 */
	public static void closeOpenedMenu(boolean clearSelection) {
		KMenu selectedMenu = getSelectedMenu();
		// Menus without items have no panel to close. The app menu is turned back on with the
		// flyout suppressed, so closing a second-tier menu returns to the app button rather than
		// leaving nothing toggled.
		if (selectedMenu != null && selectedMenu.getMenuItemSize() != 0) {
			KMenu selectedMenuApp = getSelectedMenuApp();
			setSkipFlyout(true);
			if (selectedMenuApp != null) {
				selectedMenuApp.setToggled(true);
			}
			else {
				selectedMenu.setToggled(false);
			}
			// Skip-flyout is a shared property, so it must be reset after every use or later
			// toggles of any menu would never show their panel.
			setSkipFlyout(false);
		}
	}
	
	/**
	 * Closes the currently open menu (if any) immediately
	 */
	public static void closeOpenedMenuSync() {
		KMenu selectedMenu = getSelectedMenu();
		if (selectedMenu != null && selectedMenu.getMenuItemSize() != 0) {
			selectedMenu.menuPanel.setVisible(false);
			KFogPanel.hideFog();
		}
	}
	
	private static void clearSelectedMenu(boolean clearSelectedItem) { 
		KUtils.removeProperty(SELECTED_MENU);
		KMenuItem prevItem = (KMenuItem)KUtils.getProperty(SELECTED_MENU_ITEM);
		if (clearSelectedItem && prevItem != null && prevItem.getMenu() != null) {
			KUtils.removeProperty(SELECTED_MENU_ITEM);
			prevItem.getMenu().setSelectedMenuItem(null);
		}
	}

	/**
	 * Sets the select menu instance and item
	 * @param selectedMenuItem
	 */
	private static void setSelectedMenu(KMenuItem selectedMenuItem) {
		KMenu selectedMenu = selectedMenuItem==null ? null : selectedMenuItem.getMenu();
		KMenuItem prevItem = (KMenuItem)KUtils.getProperty(SELECTED_MENU_ITEM);
		// A previous item from another menu, or one with no menu, clears the old selection,
		// including that menu's highlighted item, before the new item is stored.
		if (prevItem == null || prevItem.getMenu() == null || !prevItem.getMenu().equals(selectedMenu)) {
			clearSelectedMenu(true);
		}
		KUtils.setProperty(SELECTED_MENU_ITEM, selectedMenuItem);
	}
	
	/**
	 * Sets the select menu instance (no item assigned yet)
	 * @param selectedMenu
	 */
	private static void setSelectedMenu(KMenu selectedMenu) {
		// The previous item is kept when this menu has items, since the item is reselected
		// afterwards; a menu with no items drops it.
		clearSelectedMenu(selectedMenu.getMenuItemSize()==0);
		KUtils.setProperty(SELECTED_MENU, selectedMenu);
	}
	
	/**
	 * Falls back to the menu of the selected item when no menu button is recorded as selected.
	 */
	private static KMenu getSelectedMenu() {
		KMenu selectedMenu = (KMenu)KUtils.getProperty(SELECTED_MENU);
		if (selectedMenu == null) {
			KMenuItem menuItem = (KMenuItem)KUtils.getProperty(SELECTED_MENU_ITEM);
			if (menuItem != null) {
				selectedMenu = menuItem.getMenu();
			}	
		}
		return selectedMenu;
	}
	
	/**
	 * The app selection may hold a menu button or a menu item; an item resolves to its owning menu
	 * and any other value yields null.
	 */
	private static KMenu getSelectedMenuApp() {
		Object appItem = KUtils.getProperty(SELECTED_APP);
		KMenu appMenu = null;
		if (appItem instanceof KMenu) {
			appMenu = (KMenu)appItem;
		}
		else if (appItem instanceof KMenuItem) {
			appMenu = ((KMenuItem)appItem).getMenu();
		}
		return appMenu;
	}
	
	private static void setSelectedMenuApp(KMenu menuButton) {
		KUtils.setProperty(SELECTED_APP, menuButton);
	}
	
	private static void setSelectedMenuApp(KMenuItem menuItem) {
		KUtils.setProperty(SELECTED_APP, menuItem);
	}

	private static boolean isSkipFlyout() {
		return Boolean.TRUE.equals(KUtils.getProperty(SKIP_FLYOUT));
	}

	private static void setSkipFlyout(boolean skip) {
		KUtils.setProperty(SKIP_FLYOUT, skip ? Boolean.TRUE : Boolean.FALSE);
	}
	
	public static void clearSelectedMenuProps() {
		KUtils.removeProperty(SELECTED_MENU);
		KUtils.removeProperty(SELECTED_MENU_ITEM);
		KUtils.removeProperty(SELECTED_APP);
		KUtils.removeProperty(SKIP_FLYOUT);
		KUtils.removeProperty(LAST_APP_MENU);
		KUtils.removeProperty(LAST_APP_MENU_ITEM);
	}

	void setInvokeAfterFlyout(QTRunnable invokedLaterListeners) {
		KUtils.setProperty(INVOKED_LATER_LISTENERS, invokedLaterListeners);
	}

	/**
	 * Invoke menu (button) listeners (if any) after the flyout animation completes
	 */
	void invokeAfterFlyout() {
		// The runnable is taken out as it is read, so a scheduled listener runs at most once per
		// flyout.
		QTRunnable invokedLaterListeners = (QTRunnable)KUtils.removeProperty(INVOKED_LATER_LISTENERS);	
		if (invokedLaterListeners != null) {
			QCoreApplication.invokeLater(invokedLaterListeners);
		}
	}
	
	protected void fireReleasedShortListeners(final int type) {
		// With no panel to animate and the scene not accepting mouse events, the release listeners
		// are deferred until after the flyout instead of firing now.
		if (getMenuItemSize() == 0 && !KUtils.getScene().acceptsMouseEvents()) {

			// schedule event to fire after animation completes
			setInvokeAfterFlyout( new QTRunnable() {
				public void safeRun() {
					KMenu.super.fireReleasedShortListeners(type);
				}
			});
		}
		else {
			super.fireReleasedShortListeners(type);
		}
	}
	
	protected void fireReleasedLongListeners(final int type) {
		if (getMenuItemSize() == 0 && !KUtils.getScene().acceptsMouseEvents()) {
			// schedule event to fire after animation completes
			setInvokeAfterFlyout( new QTRunnable() {
				public void safeRun() {
					KMenu.super.fireReleasedLongListeners(type);
				}
			});
		}
		else {
			super.fireReleasedLongListeners(type);
		}
	}

	KMenuPanel getMenuPanel() {
		return menuPanel;
	}
	
	/**
	 * Show the menu panel with it's menu items
	 */
	public void showMenu() {
		setToggled(true);
	}
	
	
	/**
	 * Hide the menu panel (and all it's children).
	 */
	public void hideMenu() {
		setToggled(false);
	}
	
	public boolean isMenuVisible() {
		return isToggled();
	}
	
	/**
	 * Determines if the selection changed (highlighted items on panel, etc)
	 * and resets the indicator.
	 * @return true if the selection changed since the last call
	 */
	boolean isSelectionChanged() {
		// Reading clears the flag, so only the first caller after a change sees true.
		boolean isNewSelection = isSelectionChanged;
		isSelectionChanged = false;
		return isNewSelection;
	}
	
	/**
	 * Gets the selected menu item (if any)
	 * @return currently selected menu item (is any)
	 */
	public KMenuItem getSelectedMenuItem() {
		return selectedItem;
	}
	
	public void setSelectedMenuItem(KMenuItem selectedItem) {
		KMenuItem prevMenuItem = this.selectedItem;
		this.selectedItem = selectedItem;
		if (prevMenuItem != null) {
			prevMenuItem.repaint();
		}
		if (selectedItem != null) {
			setSelectedMenu(selectedItem);
			setSelectedMenuApp(selectedItem);
			selectedItem.repaint();	
		}
		isSelectionChanged = true;
	}
	
	public int getSelectedMenuIndex() {
		if (selectedItem != null) {
			return selectedItem.getChildIndex();
		}
		else {
			return -1;
		}
	}
	
	/**
	 * An out-of-range index, including -1, clears the selection; reselecting the current item is
	 * skipped so the changed flag and repaints are not triggered.
	 */
	public void setSelectedMenuIndex(int index) {
		KMenuItem[] children = menuPanel.getMenuItems();
		if (index < 0 || index >= children.length) {
			setSelectedMenuItem(null);
		}
		else if (!children[index].equals(selectedItem)) {
			setSelectedMenuItem(children[index]);
		}
	} 
	
	/**
	 * Returns the scene centre of the item; for an item at scene position (10, 20) sized 40 by 30
	 * this is (30, 35).
	 */
	public QPointF getMenuItemCenter(int index) {
		KMenuItem item = getMenuItem(index);
		if (item != null) {
			QPointF scenePos = item.scenePos();
			QSizeF itemSize = item.boundingRect().size();
			return new QPointF(scenePos.x() + (itemSize.width() / 2), scenePos.y() + (itemSize.height() / 2));
		}

		return null;
	}
	
	/**
	 * Enables/disables the menu button/panel. Disabling the list of menu items will hide the panel if it was visible.
	 * @param isMenuEnabled
	 */
	public void setMenuEnabled(boolean isMenuEnabled) {
		// The panel is closed before the flag is cleared because setToggled does nothing once the
		// menu is disabled.
		if (!isMenuEnabled && isToggled()) {
			setToggled(false);
		}
		this.isMenuEnabled = isMenuEnabled;
	}
	
	public boolean isMenuEnabled() {
		return isMenuEnabled;
	}

	/**
	 * Overrides the superclass method; a menu always reports true.
	 * 
	 * @return true
	 */
	protected boolean closeOpenedMenu() {
		return true;
	}
	
    protected boolean grabMouseOnMove(QGraphicsSceneMouseEvent event) {
    	if (super.grabMouseOnMove(event)) {
			setHighlighted(false, null);
		    renderReleaseStyle();
		    repaint();
		    return true;
    	}
    	else {
			// When the move does not start a grab, the pressed look is dropped so the button does
			// not stay drawn as pressed.
			if (isMousePressed()) {
				isMousePressed = false;
				repaint();
			}
			return false;
    	}
    }
	
	/** 
	 * Toggles the menu in response to a mouse event. The currently selected
	 * app menu stays on when clicked again.
	 */
	void setToggledOnMouseEvent(QGraphicsSceneMouseEvent event) {
		// The current app menu stays on when clicked again instead of toggling off.
		if (this.equals(getSelectedMenuApp())) {
			setToggled(true);  /* keeps current button on when user clicks again */
			repaint();
		}
		else {
			setToggled(!isToggled());  /* turns button off when user clicks again or vice-versa */
		}
	}
	
    void setHighlighted(boolean isHighlighted, QEvent.Type mouseType) {
		// Highlighting only changes on release or when no mouse event is given, so presses and
		// moves do not flicker the button.
		if (QEvent.Type.MouseButtonRelease == mouseType || mouseType == null) {
			super.setHighlighted(isHighlighted, mouseType);
		}
    }
    
	/**
	 * Ignored while the menu is disabled or disposed. Toggling to the state it already has only
	 * opens or closes the panel; a real state change also moves the shared selection properties
	 * before the button and panel follow.
	 */
	public void setToggled(boolean toggled) {
		if (!isMenuEnabled || isDisposed()) {
			return;
		}
		
		if (isToggled() == toggled) {
			if (getMenuItemSize() != 0) {
				// an already opened panel is closed again
				if ((!menuPanel.isHiding() && menuPanel.isAlreadyOpened()) || !toggled || isSkipFlyout()) {
					menuPanel.hideMenu();
				}
				else {
					menuPanel.showMenu();
				}
			}
		}
		else {
			KMenu selectedMenu = getSelectedMenu();
			if (toggled) {
				if (!this.equals(selectedMenu)) {
					setSelectedMenu(this);
					if (selectedMenu != null) {
						// The new menu's own button is set on before the previous menu is turned
						// off, so that menu's toggle-off branch already sees this menu as selected
						// and does not switch back to the app menu.
						super.setToggled(toggled);
						selectedMenu.setToggled(false);
					}
				}
				if (getMenuItemSize() == 0) {
					setSelectedMenuApp(this);
				}
			}
			else {
				// Turning off the selected menu falls back to the remembered app menu and turns it
				// on without a flyout, so one first-tier button stays lit; the app menu itself is
				// not restored here.
				if (this.equals(selectedMenu)) {
					KMenu appMenu = getSelectedMenuApp();
					if (appMenu != null && !this.equals(appMenu) && !appMenu.isToggled()) {
						setSelectedMenu(appMenu);
						setSkipFlyout(true);
						appMenu.setToggled(true);
						setSkipFlyout(false);
					}
				}
			}
			super.setToggled(toggled);
      
			// Toggle the Menu, aka all of the items
			if (toggled && !isSkipFlyout()) {
				menuPanel.showMenu();
			} else {
				menuPanel.hideMenu();
			}
		}
    }
	
	/**
	 * Resets the application to the current menu button selected. If the user clicks on
	 * some other menu button and then clicks on the app, then the mode will go back 
	 * to the current app button mode.
	 */
	public static void resetCurrentAppMenu() {
		// Restores the app menu recorded by the last setToggledState call, with its item if one
		// was stored.
		KMenu currentAppMenu = (KMenu)KUtils.getProperty(LAST_APP_MENU);
		if (currentAppMenu != null) {
			Integer currentAppMenuItem = (Integer)KUtils.getProperty(LAST_APP_MENU_ITEM);
			if (currentAppMenuItem != null) {
				currentAppMenu.setToggledState(true, currentAppMenuItem.intValue());
			}
			else {
				currentAppMenu.setToggledState(true);
			}
		}
	}
	
	/**
	 * Sets the first tier application menu state
	 * @param toggled
	 */
	public void setToggledState(boolean toggled) {
		// Records this as the app menu with no item, so resetCurrentAppMenu later restores just
		// the button.
		KUtils.setProperty(LAST_APP_MENU, this);
		KUtils.setProperty(LAST_APP_MENU_ITEM, null);
		setSkipFlyout(true);
		setToggled(toggled);
		setSkipFlyout(false);		
	}
	
	/**
	 * Sets the application menu state (open, close) and the corresponding menu item
	 * @param toggled
	 * @param index
	 */
	public void setToggledState(boolean toggled, int index) {
		KUtils.setProperty(LAST_APP_MENU, this);
		KUtils.setProperty(LAST_APP_MENU_ITEM, new Integer(index));
		// The index is applied while skip-flyout is still set, so selecting the item does not
		// animate the panel.
		setSkipFlyout(true);
		setToggled(toggled);
		setSelectedMenuIndex(index);
		setSkipFlyout(false);
	}
	
	/**
	 * Gets the number of menu items on the panel for this menu button.
	 * @return number of menu items
	 */
	public int getMenuItemSize() {
		return menuPanel.getMenuItemSize();
	}
	
	public KMenuItem getMenuItem(int index) {
		KMenuItem[] children = menuPanel.getMenuItems();
		// No bounds check; an out-of-range index throws, unlike setSelectedMenuIndex.
		return children[index];
	}
	
	public int getMenuItemIndex(KMenuItem item) {
		return item.getChildIndex();
	}

	public void addItem(KMenuItem item) {
		addItem(item, getMenuItemSize());
	}
	
	public void addItem(KMenuItem item, int index) {
		menuPanel.addItem(item, index);
		item.setMenu(this);
		
		// Hide a visible panel so the toggled state stays in line with the
		// menu panel state.
	    if (menuPanel.isVisible()) {
			setToggled(false);
	    }
	}
	
	public void removeItem(int itemIndex) {
		removeItem(getMenuItem(itemIndex));
	}
	
	public void removeItem(KMenuItem item) {
		// The selection is dropped without repaint or clearing the shared property, and the panel
		// is closed before the item leaves it.
		if (item.equals(selectedItem)) {
			selectedItem = null;
		}
	    if (menuPanel.isVisible()) {
			setToggled(false);
	    }
		menuPanel.removeItem(item);
	}
	
	public void removeAllItems() {
		selectedItem = null;
	    if (menuPanel.isVisible()) {
			setToggled(false);
	    }
		menuPanel.removeAllItems();
	}

	public QRectF getFogBoundingRect() {
		return fogBoundingRect;
	}

	public void setFogBoundingRect(QRectF fogBoundingRect) {
		this.fogBoundingRect = fogBoundingRect;
	}
	
	/**
	 * Sets the alignment of the menu items.
	 * @param menuItemsAlignment
	 */
	public void setMenuAlignment(int menuItemsAlignment) {
		this.menuItemsAlignment = new Integer(menuItemsAlignment);
	}
	
	protected void release() {
	    super.release();
	    // Guarded because release can run more than once; the panel is destroyed once and then
	    // dropped.
	    if (menuPanel != null) {
	    	menuPanel.destroy();
	    	menuPanel = null;
	    }
	}

	void postponeHide() {
		menuPanel.postponeHide();
	}
	
	void fireInactiveMenuListeners() {
		if (actionListeners != null) {
			KAction action = new KAction(this, KAction.ACTION_MENU_INACTIVITY);
			for (int i = 0; i < actionListeners.size(); i++) {
				KActionListener listener = (KActionListener)actionListeners.get(i);
				if (listener != null) {
					listener.releasedShort(action);
				}
			}
		}
	}
	
	void fireMenuAnimationListeners() {
		if (actionListeners != null) {
			KAction action = new KAction(this, KAction.ACTION_MENU_HIDE);
			for (int i = 0; i < actionListeners.size(); i++) {
				KActionListener listener = (KActionListener)actionListeners.get(i);
				if (listener != null) {
					listener.releasedShort(action);
				}
			}
		}
	}
	
	public void addVisibleItem(QGraphicsItem visibleItem) {
		if (visibleItemsInFog == null) {
			visibleItemsInFog = new ArrayList(); 
		}
		visibleItemsInFog.add(visibleItem);
	}
	
	public void removeVisibleItem(QGraphicsItem visibleItem) {
		if (visibleItemsInFog != null) {
			visibleItemsInFog.remove(visibleItem);
		}
	}
	
	List getVisibleItems() {  // let's keep it package level
		return visibleItemsInFog;
	}
	
	/**
	 * Determines if the menu item is in the status bar
	 * 
	 * @return boolean
	 */
	public boolean isInStatusBar() {
		return isInStatusBar;
	}
	
	/**
	 * Sets the menu item to be in the status bar
	 * 
	 * @param isInStatusBar
	 */
	public void setInStatusBar(boolean isInStatusBar) {
		this.isInStatusBar = isInStatusBar;
	}
	
	/**
	 * Gets gap between the lock icon and adjacent text
	 * @return gap between the icon and the text
	 */
	public int getLockIconGap() {
		return getIconGap();
	}
	
	/**
	 * A menu always skips the access level check.
	 */
	protected boolean skipAccessLevel() {
		return true;
	}
	
	protected void repaintRect(QRectF rect, boolean clearCache) {
		// Grows the rectangle by one pixel to the right and bottom.
		rect.adjust(0, 0, 1, 1);   // include the right and bottom pixel
		super.repaintRect(rect, clearCache);
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer("KMenu [");
		str.append("class=").append(getClass().getName());
		str.append(", text=").append(getText());
		str.append("]");
		return str.toString();
	}
	
}
