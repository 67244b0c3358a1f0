package com.zennotec.cp.impl.gui.filebrowser2;

import com.zennotec.cp.app.filebrowser2.FileBrowserApp;
import com.zennotec.cp.app.filebrowser2.FileBrowserGUI;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.impl.gui.filebrowser2.ui.FileBrowserWidgetImpl;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;

/**
 * Class is responsible to create the application view for browsing the file
 * system.
 */
public class FileBrowserGUIImpl implements ApplicationGUI, FileBrowserGUI, FileBrowserGUI.FBWInterface {
	

	/**
	 * Not final because deactivate sets it to null. Every method that uses it after deactivate
	 * throws NullPointerException.
	 */
	private FileBrowserWidgetImpl fileBrowser;
    private final FileBrowserApp browserApp;

    /**
     * The widget is created before registering as a GUI handler, so any callback that arrives
     * during addGUIHandler finds it already in place.
     */
    public FileBrowserGUIImpl(FileBrowserApp browserApp) {
        this.fileBrowser = new FileBrowserWidgetImpl(this);
        this.browserApp = browserApp;
        this.browserApp.addGUIHandler(this);
    }
    
    public StateNode getState() {
        // Returns null, so no state is saved for this GUI.
        return null;
    }

    public String getType() {
        return "CP-FILE";
    }

    public int getInstanceId() {
        // Returns -1 for every instance, so instances of this GUI are not told apart by id.
        return -1;
    }

    public KComponent getUI() {
        return fileBrowser;
    }

    public ApplicationGUI[] getChildren() {
        return null;
    }

    public void deactivate() {
        // Unregisters before destroying the widget, so no further plug or file callback reaches a
        // destroyed component.
        browserApp.removeGUIHandler(this);
        if (fileBrowser != null) {
            ((KComponent) fileBrowser).destroy();
            fileBrowser = null;
        }
    }

    public void accessLevelChanged(int newLevel) {
    }
    
    public void showApplicationGUI(Dictionary properties) {
    }


    /*
     * -------------------------------------------------------------------------
     * -------------------------------------------------------------------------
     * 
     * FileBrowserGUI implementation.
     * 
     * -------------------------------------------------------------------------
     * -------------------------------------------------------------------------
     */
    /**
     * Used to get the application name that gives selected file.
     * 
     * @return The application name type
     */
    public String getApplicationName() {
        return fileBrowser.getApplicationName();
    }
    /**
     * Get the widget interface. It can be used to control GUI of the file
     * browser.
     * 
     * @return the interface via the file browser could be controlled
     */
    public FileBrowserGUI.FBWInterface getFileBrowserWidgetInterface() {
        // This object is its own widget interface, so callers get the same instance that was
        // registered with browserApp.
        return this;
    }
    /**
     * This method is notified when the USB Memory is plugged in the system.
     */
    public void usbPlugged() {
        // Plug and unplug only switch the widget's USB state. They do not refresh the file list.
        fileBrowser.setUSBEnabled(true);
    }
    /**
     * This method is notified when the USB Memory is unplugged from the system.
     */
    public void usbUnplugged() {
        fileBrowser.setUSBEnabled(false);
    }

    

    /**
     * {@inheritDoc}
     * 
     * This method is notified when the SD is plugged in the system.
     */

    public void sdPlugged() {
        fileBrowser.setSDEnabled(true);
    }

    

    /**
     * {@inheritDoc}
     * 
     * This method is notified when the SD is unplugged from the system.
     */

    public void sdUnplugged() {
        fileBrowser.setSDEnabled(false);
    }


    /**
     * This method is for showing the current list of file and directories.
     * 
     * @param current
     *            The current node of the list
     * @param list
     *            The subnodes of the current.
     */
    public void setCurrentFiles(CustomFile current, CustomFile[] list) {
        fileBrowser.setCurrentFiles(current, list);
    }
    /**
     * This method is for showing the current list of file and directories.
     * 
     * @param current
     *            The current node of the list
     * @param list
     *            The subnodes of the current.
     * @param selectColumn
     *            The column that is selected for sorting.
     * @param selectDirection
     *            The sort direction down or up
     */
    public void setCurrentFiles(CustomFile current, CustomFile[] list, int selectColumn, int selectDirection) {
        fileBrowser.setCurrentFiles(current, list, selectColumn, selectDirection);
    }

    /**
     * Initialize the buttons to show the path for fast navigation.
     * 
     * @param path Node subnodes
     *            array
     */
    public void setPath(CustomFile[] path) {
        fileBrowser.setPath(path);
    }

    /**
     * Sets the selected file, the other files are deselected.
     * 
     * @param element to select
     */
    public void setSelected(CustomFile element) {
        fileBrowser.setSelected(element);
    }

    public void scrollTo(CustomFile element) {
        fileBrowser.scrollTo(element);
    }

}
