package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.FogPanel;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.ui.impl.KMenuUIImpl;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

/**
 * The KMenu class can show a list of KMenuItems which are visible when the
 * menu is opened. Clicks outside the menu area will close the menu.
 */
public class KMenu extends PComponent
        implements ActionListener, KSections,
        MouseListener, MouseMotionListener,
        Clickable {

    /** Holds the last KMenu which was opened, or null */
    protected static KMenu activeMenu = null;
    
    /** menu which was clicked last, or null */
    protected static KMenu selectedMenu = null;

    /** simple constant for a resource default name */
    public static final String TIMER_DELAY = "Timer Delay";


    /** list of KMenuItem - used to draw menu entries when opening a menu */
    protected Vector menus = new Vector();

    /** list of ActionListener interested in menu actions */
    protected Vector kActionListeners = new Vector();

    /**
     * Index of the selected entry, or -1 when no entry is selected; shared with the UI delegate
     * through setSelectedMenu.
     */
    protected int lastSelectedItem = -1;

    /**  transparent or semi-transparent panel shown behind the menu */
    protected FogPanel fogPanel = null;

    /** timer closing the menu when there is no interaction */
    protected Timer closeTimer = null;

    /** value used for the KMenu-specific timer */
    protected int delay;

    /** is menu set in the shell to appear */
    protected boolean menuAddedToDesktop = false;

    /** x- and y-coordinates defining where menu appears */
    protected int menuX, menuY;

    /**
     * Height passed on for an optional function line; this class only stores it.
     */
    private int functionLineHeight = 2;

    /**
     * Alignment value kept for the UI delegate; this class only stores and returns it.
     */
    private int menuAlignment = 4;

    /**
     * Vertical distance of the last drag step, reset to 0 when the mouse is released on the menu.
     */
    protected int offset = 0;

    /**
     * currentY follows the pointer during a drag; pressY keeps where the press started so a
     * release can tell a drag from a tap.
     */
    protected int currentY = 0, pressY = 0;

    /**
     * Set by every drag and cleared only when the release lands within 20 pixels of the press
     * point.
     */
    protected boolean isMouseDragging = false;

    /**
     * Initialises a KMenu instance with default menu location.
     */
    public KMenu() {
        super();
        // The UI delegate must be set before anything casts getUI() to KMenuUIImpl.
        updateUI(); // set lf delegate
        // The timer must exist before setVisible or a mouse press uses it.
        initTimer();
        super.setOpaque( true );
        // Written directly so no desktop insertion or fog panel is triggered during construction.
        super.visible = false;
        addMouseListener(this);
        addMouseMotionListener(this);
        // Right-to-left layout is taken from the boolean system property "bje.cp.rtl.user".
        this.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
    }
    
    /**
     * Sets the access level of a menu entry
     * 
     * @param accessLevel
     *            the access level
     * 
     * @param menuIndex
     *           index of the menu
     */
    public void setAccessLevel(int accessLevel, int menuIndex){
        // Only the upper bound is checked; a negative index fails in the Vector lookup.
        if( getMenuCount() <= menuIndex ) {
            throw new IllegalArgumentException("Menu index too big");
        }
        
        getMenuAt(menuIndex).setAccessLevel(accessLevel);
    }
    
    /**
     * Returns the access level of a menu entry
     * @return
     *          menu's access level
     */
    public int getAccessLevel(int menuIndex){
        if( getMenuCount() <= menuIndex ) {
            throw new IllegalArgumentException("Menu index too big");
        }
        return getMenuAt(menuIndex).getAccessLevel();
    }      

    
    /**
     * These four accessors ignore the offset and dragging fields; callers always see 0 and false.
     */
    public void setOffset(int offset) {}

    public int getOffset() { return 0; }

    public boolean isMouseDragging() { return false; }

    public void setMouseDragging(boolean value) {}

    /**
     * If one intends to add a functionline it can be here with a given height
     */
    public void setFunctionLineHeight(int height) {
        functionLineHeight = height;
    }

    public int getFunctionLineHeight() {
        return functionLineHeight;
    }

    protected void initTimer() {
        // The delay comes from the "Dialog" look-and-feel section, not a menu-specific one.
        delay = LookAndFeel.getLFInt("Dialog", TIMER_DELAY);
        closeTimer = new Timer(delay, this);
        // One-shot: the menu closes once after a period without interaction; mouse activity
        // restarts it.
        closeTimer.setRepeats(false);
    }

    public void dispose() {
        // Read before super.dispose() so the cleanup below runs only on the first call.
        boolean wasDisposed = super.disposed;
        // Clear the static references first so no later call reaches this disposed menu.
        if (selectedMenu == this) {
            selectedMenu = null;
        }
        if( activeMenu == this ) {
            activeMenu = null;
        }
        super.dispose();

        // we only dispose this object once
        if( !wasDisposed ) {
            // dispose the ActionListeners
            this.kActionListeners.removeAllElements();
            this.kActionListeners = null;
            this.menus.removeAllElements();
            this.menus = null;
            // remove the timerListener and release the timer
            closeTimer.removeActionListener( this );
            this.closeTimer = null;
            // remove the current fogPanel
            if( this.fogPanel != null ) {
                this.fogPanel.dispose();
                this.fogPanel = null;
            }
        } // else already disposed
    }
    
    /**
     * Drops the static references to the active and selected menus without disposing them.
     */
    public static void diposeStaticObjects() {
        activeMenu = null;
        selectedMenu = null;
    }

    /**
     * This function closes the current active menu, if it is open.
     */
    public static void deactivateCurrent() {
         if( activeMenu != null && activeMenu.isVisible() ) {
               // A fake close-timer event takes the same close path as a timeout and notifies
               // listeners.
               activeMenu.actionPerformed( new ActionEvent( activeMenu.closeTimer, -1, "" ) );
            }
        }    
    
    /**
     * Closes the current active menu if it is open and reaches below y = 427.
     */
    public static void deactivateCurrentStatusBarMenu() {
        // Closes only a visible active menu whose bottom edge (menuY plus minimum height) goes
        // past y = 427.
        if( activeMenu != null && activeMenu.menuY + activeMenu.getMinimumSize().height > 427 && activeMenu.isVisible()) 
               {
               activeMenu.actionPerformed( new ActionEvent( activeMenu.closeTimer, -1, "" ) );
            }
    }

    /**
     * Informs all KMenus to reset their selection index
     */
    public static void clearSelections() {
        if (selectedMenu != null) {
            selectedMenu.lastSelectedItem = -1;
            ((KMenuUIImpl)selectedMenu.getUI()).setSelectedMenu(-1);
        }
    }

    /**
     * Informs the current KMenu to reset its selection index
     */
    public void clearSelection() {
        lastSelectedItem = -1;
        ((KMenuUIImpl)getUI()).setSelectedMenu(-1);
    }

    /**
     * Sets the KMenu object and a selected item. The visibility of the
     * selected KMenu instance is not changed; the currently active menu
     * is closed.
     * The supplied item will be marked as selected.
     * @param menu the KMenu instance to mark as selected
     * @param index the item which is selected
     */
    public static void setSelected( KMenu menu, int index ) {
        // Order matters: the old selection is cleared and the open menu closed before the new one
        // is stored.
        clearSelections();
        deactivateCurrent();
        selectedMenu = menu;
        // menu must not be null; it is dereferenced right away.
        selectedMenu.lastSelectedItem = index;
        ((KMenuUIImpl)selectedMenu.getUI()).setSelectedMenu(index);
    }

    /**
     * Overriden method which adds the KMenu to the desktop's layered pane.
     * Makes a Fogpanel visible with the location of the KMenu on top if
     * the KMenu is shown.
     * @param visible if the KMenu is to be shown
     */
    public void setVisible(boolean visible) {
        // Repeated calls with the same state do nothing, so the timer and fog panel change only on
        // a real switch.
        if (super.visible != visible) {
            Desktop desktop = Env.getShared().getCurrentDesktop();

            // setMenuLocation
            if( visible && !menuAddedToDesktop ) {
              // The menu is inserted at a 1x1 size and gets its real bounds below, on every show.
              setPreferredSize(getMinimumSize());
              setBounds(menuX, menuY, 1, 1);
              ((AbstractWindow)desktop).getRootPane()
                    .getLayeredPane().add(this, PComponent.MODAL_LAYER);
                // The fog covers the whole desktop width from the top down to the menu's bottom
                // edge.
                fogPanel = new FogPanel(
                    Rectangle.getRectangle(
                        0,
                        0,
                        Env.getShared().getCurrentDesktop().getWidth(),
                        menuY + getMinimumSize().height ) );
                fogPanel.setClickable( true );
                // A release on the fog goes to mouseReleased and closes the menu.
                fogPanel.addMouseListener(this);
                menuAddedToDesktop = true;
            }

            // The fog panel is kept after hiding and replaced when the menu is next added.
            if (!visible && menuAddedToDesktop) { // remove menu from desktop
                ((AbstractWindow)desktop).getRootPane()
                    .getLayeredPane().remove(this);
                menuAddedToDesktop = false;
            }

            if (visible) {
              setBounds(menuX, menuY, getMinimumSize().width, getMinimumSize().height);
            }
            
            

            // fogPanel is only created when the menu is shown, so hiding a menu that was never
            // shown fails here.
            fogPanel.showEfect( visible );
            
            // The closeTimer can expire after the menu was closed
            if( visible ) {
                closeTimer.start();
            } else {
              closeTimer.stop();
            }

            // set/clear the activeMenu, make sure only one menu is acitve
            if( visible && !this.equals( activeMenu ) ) {
                // close and deactivate
                if( activeMenu != null && activeMenu.isVisible() ) {
                    activeMenu.actionPerformed(
                            new ActionEvent(activeMenu.closeTimer, -1, ""));
                }
                // Only one menu is active at a time; the previous one is closed through its timer
                // path first.
                activeMenu = this;
            }

            super.setVisible(visible);
        }
    }
    

    /**
     * Takes effect on the next show, since bounds are set only in setVisible(true).
     */
    public void initLocation(int x, int y) {
        menuX = x;
        menuY = y;
    }
    /**
     * Makes this KMenu visible on the screen.
     */
    public void showMenu() {
        setVisible(true);
    }

    /**
     * Sets the KMenu to invisible.
     */
    public void hideMenu() {
        setVisible(false);
    }

    /**
     * A KMenuItem is added to the internal container with no icon. This is the
     * same as calling addMenu(name, (String)null).
     * @param name
     *            the name of the menu entry
     */

    public void addMenu(String name) {
        addMenu(name, (String)null);
    }

    /**
     * A KMenuItem is added to the internal container with given name and given
     * icon resource.
     * @param name the name of the menu entry
     * @param icon the resource name of the icon of the menu entry
     */
    public void addMenu(String name, String icon) {
        Image iconObj = null;
        if( icon != null ) {
            iconObj = LookAndFeel.getLFImage(icon);
        }
        KMenuItem item = new KMenuItem(name, iconObj);
        addMenu( item );
    }

    /**
     * A KMenuItem is added to the internal container with given name and given
     * icon.
     * @param name the name of the menu entry
     * @param icon the icon of the menu entry
     */
    public void addMenu(String name, Image icon) {
        KMenuItem item = new KMenuItem(name, icon);
        addMenu( item );
    }
    
    /**
     * The KMenuItem is added to the internal container.
     * @param menuItem
     *            the item to be added
     */
    public void addMenu(KMenuItem menuItem) {
        menus.add(menuItem);
    }

    public void insertMenu(KMenuItem menuItem, int index) {
        // An index past the end appends; a negative index is passed on to insertElementAt.
        if( menus.size() < index ){
            menus.add(menuItem);
        } else {
            menus.insertElementAt(menuItem, index);
        }
    }

    public void updateUI() {
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));
    }

    /**
     * Get the UI key
     * @return the UI key, "MenuUI" by default
     */
    public String getUIKey() {
        if( super.uiKey == null ) {
            super.uiKey = "MenuUI";
        }
        return super.uiKey;
    }

    /**
     * Returns the number of menu entries
     * @return number of menu entries
     */
    public int getMenuCount() {
        return menus.size();
    }

    /**
     * Returns the KMenuItem with the given index.
     * @param i the index if the menu item to return
     * @return the menu item at position i
     */
    public KMenuItem getMenuAt(int i) {
        return (KMenuItem) menus.elementAt(i);
    }

    /**
     * getMenuAt throws for a bad index, so the null check only covers a stored null entry.
     */
    public void setEntryEnabled(int index, boolean enabled) {
        KMenuItem menuItem = getMenuAt(index);
        if (menuItem!= null) {
            menuItem.setEnabled(enabled);
        }
        repaint();
    }

    public int indexOf(KMenuItem item) {
        return menus.indexOf(item);
    }

    public void removeMenuAt( int i ) {
        // Indices past the end are ignored; negative ones are passed to Vector.remove.
        if( menus.size() > i ) {
            menus.remove(i);
        }
    }

    /**
     * The index of the actually selected menu item is returned. The index
     * starts with 0. The return value should be compared to -1 which is no item
     * selected.
     * @return the index of the active menu.
     */
    public int getSelectedIndex() {
        return lastSelectedItem;
    }

    public void setSelectedIndex(int newSelectedItem) {
        lastSelectedItem = newSelectedItem;
        ((KMenuUIImpl)getUI()).setSelectedMenu(
                newSelectedItem);
        // disable other KMenu selections
        if (this != selectedMenu && newSelectedItem != -1 ) {
            clearSelections();
        }
        selectedMenu = this;
    }

    /**
     * Adds a KActionListener to this KMenu.
     */
    public void addActionListener(KActionListener l) {
        if (!kActionListeners.contains(l)) {
            kActionListeners.addElement(l);
        }
    }

    /**
     * Informs each ActionListener about the choosen action.
     * @param selectedItem an integer indicating the item which was selected.
     *        The indicies start with 0. -1 means no item is selected.
     */
    public void actionPerformed(int selectedItem) {
        // Disposed or disabled menus ignore selections and send no events.
        if( super.disposed || !super.enabled ) {
            return;     // do not allow action in disabled menues
        }

        // set the threadname
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        // The thread name is tagged with the menu and selection while listeners run, and restored
        // afterwards.
        th.setName(oldName + " KMenu: #" + this.hashCode() +
                            ", selected: " + selectedItem);
        try {
            setSelectedIndex(selectedItem);
            // Code 9 marks a selection; the close path uses 10.
            KAction newEvent = new KAction(this, 9);
            if (kActionListeners.size() == 0) {
            }
            for( int i = 0; i < kActionListeners.size(); i++ ) {
                KActionListener listener = (KActionListener)kActionListeners.elementAt(i);
                try {
                    // A failing listener is logged and the others are still called.
                    listener.releasedShort(newEvent);
                } catch( Throwable t ) {
                    LoggerEx.error(t.toString(), t);
                }
                // A listener may dispose the menu, which sets kActionListeners to null, so the
                // loop stops.
                if( super.disposed ) {
                    break;
                }
            }
        } catch(Throwable t) {
            LoggerEx.error(t.toString(), t);
        }
        th.setName(oldName);
    }

    /**
     * One action is passed to all ActionListeners
     * @param e the ActionEvent to be passed
     */
    public void actionPerformed(ActionEvent e) {
        if( super.disposed ) {
            return;
        }
        // Only events whose source is closeTimer are handled; all close requests are sent as such
        // events.
        if (((Event)e).getSource().equals(closeTimer)) {
            setVisible( false ); // closes the menu
            // A disabled menu still closes but sends no close event.
            if( !super.enabled ) {
                return;
            }
            KAction newEvent = new KAction(this, 10);
            if (newEvent != null) {
                for( int i = 0; i < kActionListeners.size(); i++ ) {
                    KActionListener listener = (KActionListener)kActionListeners.elementAt(i);
                    try {
                        listener.releasedShort(newEvent);
                    } catch( Throwable t ) {
                        LoggerEx.error(t.toString(), t);
                    }
                    if( super.disposed ) {
                        break;
                    }
                }
            }
        }
    }

    // ----------------- Interface: Clickable --------------------------------
    public boolean playTickAt(int x, int y) {
        return true;
    }

    // ------------------------------------------------------------------------
    // ----------------- Interface: MouseListener -----------------------------
    // ------------------------------------------------------------------------

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        if( ((Event)e).getSource().equals(fogPanel) ) {
            // close the KMenu
            this.actionPerformed(
                new ActionEvent(closeTimer, -1, "")
            );
        }  else {
          offset = 0;
          // A release more than 20 pixels from the press keeps the drag flag set.
          if(Math.abs(e.getY() - pressY) < 20) {
            isMouseDragging = false;
          }
        }
    }

    public void mousePressed(MouseEvent e) {
        // Only presses on the menu itself restart the timer; fog panel presses are ignored here.
        if( ((Event)e).getSource().equals(this) ) {
            closeTimer.restart();
            currentY = e.getY();
            pressY = e.getY();
        }
    }

    public void mouseEntered(MouseEvent e)  {}

    public void mouseExited(MouseEvent e)   {}

    // ------------------------------------------------------------------------
    // ----------------- interface: MouseMotionListener -----------------------
    // ------------------------------------------------------------------------

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Restarts the close timer and records the drag offset, then repaints.
     */
    public void mouseDragged(MouseEvent e) {
      closeTimer.restart();
      // Offset is the movement since the last drag event, e.g. 140 to 152 gives 12.
      offset = e.getY() - currentY;
      currentY = e.getY();
      isMouseDragging = true;
      repaint();
    }

    /**
     * Removes all KMenuItems from this Container.
     */
    public synchronized void removeAllMenus() {
        // Removes from the end so earlier indices stay valid while removing.
        for (int i = menus.size() - 1; i >= 0; i--) {
            removeMenuAt( i );
        }
    }

    public void setMenuAlignment(int menuAlignment) {
        this.menuAlignment = menuAlignment;
    }

    public int getMenuAlignment() {
        return this.menuAlignment;
    }

}
