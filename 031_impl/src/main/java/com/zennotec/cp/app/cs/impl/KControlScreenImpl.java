package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cscreens.CScreensApp;
import com.zennotec.cp.app.cscreens.data.ControlInfo;
import com.zennotec.cp.app.cscreens.data.MultiPageInfo;
import com.zennotec.cp.app.cscreens.data.PageInfo;
import com.zennotec.cp.app.cscreens.data.SinglePageInfo;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KRoomNavigation;
import com.zennotec.cp.app.gui.additional.KSwapControl;
import com.zennotec.cp.app.gui.additional.KSwapControlItem;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.db.DB;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QPixmap;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

/**
 * @brief Provider of a Control Screen in one of its types (Standard, Swap, Room, Plan)
 * 
 * A Standard Control Screen displays the information defined for this specific
 * Control Screen. A Swap, Room or Plan Control Screen can be subdivided into several different
 * panels. Each of these panels is displayed independently according to a specific action of the
 * user (keypress or click).
 * 
 */
public class KControlScreenImpl extends ControlScreensWrapper implements CScreensApp,
        KActionListener, KChangeListener, EventHandler {

    // types of control screens
    public static final String STANDARD = "STANDARD";
    public static final String SWAP = "SWAP";
    public static final String PAGE = "PAGE";
    public static final String ROOM = "ROOM";
    public static final String PLAN = "PLAN";
    public static final String FLOOR = "FLOOR";

    public static final String TITLE = "TITLE";
    public static final String IMAGE_PATH = "ROOM_VIEW_PATH";
    public static final String CLOSE_TIMEOUT = "CLOSE_TIMEOUT";

    // control frame keys
    public static final String COMPACT_APP = "CA";
    public static final String APP_TYPE = "$APP_TYPE";
    public static final String COLUMN = "$COLUMN";
    public static final String CONTROL_FRAME = "CF";
    public static final String CF_TYPE = "$CF_TYPE";
    public static final String CF_ID = "$CF_ID";
    public static final String CF_X_CELL = "$CELL_X";
    public static final String CF_Y_CELL = "$CELL_Y";

    public static final String DEFAULT_TITLE = "<Title>";

    // dimensions
    public static final QSizeF singleFrameSize = GUIConstants.getControlFrameSize(1, 1);

    // Space between panels
    protected int borderHorizontalGap = 0;
    
    // Space between Control Frames
    protected int frameVerticalGap = GUIConstants.getFrameVerticalGap();
    protected int frameHorizontalGap = GUIConstants.getFrameHorizontalGap();

    protected ConfigNode currentNode = null;
    protected KPageTitle pageTitle = null;
    protected KPanel panel = null;
    protected KPanel currentPanel = null;
    protected KPanel emptyPanel = null;
    /** the content shown below the page title: currentPanel or emptyPanel */
    protected KPanel shownPanel = null;
    protected String name = null;
    protected String pageTitleText = null;

    /** the GUIs of the frames on this screen, made through context */
    protected Vector apps;
    protected Vector panels = new Vector();
    protected String[] titles;

    protected KSwapControl swapControl = null;
    protected Vector swapItems = new Vector();
    protected KRoomNavigation roomNavigation = null;

    private String screenType;
    private int compactAppColumn = -1;
    private KPanel cfWrapper;
    private ApplicationGUI compactGUI;
    private Activator activator;
    private ApplicationContext context;
    private ServiceRegistration configEventHandlerReg;
    private DB db;
    public static String[] floor = { "CScreens", "Floor" };
    private boolean shouldReActivateApp;

    /**
     * Creates a Control Screen
     * 
     * @param type the type of the Control Screen
     * @param screenId the screen id
     * @param factory the creating factory
     */
    public KControlScreenImpl(String type, int screenId, Activator factory) {
        super(type, screenId, factory);
        activator = factory;
        if (Logger.isDebugOn()) {
            Logger.debug("CREATED SCREEN: " + getType());
        }
    }

    public void setDB(DB database) {
        db = database;
    }

    public void setCurrentFloor(int aNewFloor) {
        if (db != null) {
            try {
                // The current floor index is stored as a string.
                db.setValue(floor, String.valueOf(aNewFloor), (byte) 2);
            } catch (IOException ioe) {
                Logger.error(ioe.toString(), ioe);
            }
        }
    }

    public int getCurrentFloor() {
        int currentFloor = 0;
        if (db != null) {
            try {
                // A stored floor that is not a number makes parseInt throw.
                String temp = (String) db.getValue(floor);
                if (temp != null) {
                    currentFloor = Integer.parseInt(temp);
                }
            } catch (IOException ioe) {
                Logger.error(ioe.toString(), ioe);
            }
        }
        return currentFloor;
    }

    public void activate() {
        // Opening the welcome screen without an instance id forgets the stored floor, so the plan
        // screen starts again at floor 0.
        if ("CP-WELCOME".equals(type) && id == -1) {

            // clear the stored current floor
            deleteDB();
        }
    }

    /**
     * Deletes the stored floor entry, so a changed or freshly loaded configuration does not reuse
     * the old floor. I/O errors are ignored.
     */
    public void deleteDB() {
        if (db != null) {
            try {
                db.delete(floor);
            } catch (IOException ioe) {
            }
        }
    }

    public String toString() {
        return super.toString() + " Type: " + getType() + ", id: " + getInstanceId()
                + ", config: " + root;
    }

    /**
     * Disposes the panels of a build of this screen and deactivates the GUIs of its control
     * frames.
     */
    public static void dispose(KComponent panel, Vector apps) {
        if (apps != null) {
            int count = apps.size();
            for (int i = 0; i < count; i++) {
                ApplicationGUI app = (ApplicationGUI) apps.elementAt(i);
                // Each frame GUI is deactivated here to balance its creation.
                app.deactivate();
            }
            apps.removeAllElements();
        }
        if (panel != null) {
            panel.destroy();
        }
    }

    /**
     * Forgets the current build of this screen, which the GUI that asked for it disposes, and
     * unregisters the configuration event handler.
     */
    public void dispose() {
        if (Logger.isDebugOn()) {
            Logger.debug("DISPOSING SCREEN: " + getType() + "," + getInstanceId());
        }
        apps = null;
        panels = new Vector();
        swapItems = new Vector();

        panel = null;
        currentPanel = null;
        shownPanel = null;
        name = null;
        swapControl = null;
        roomNavigation = null;
        emptyPanel = null;
        compactGUI = null;
        cfWrapper = null;
        context = null;

        // The event handler registration is released so no config events reach a disposed screen.
        if ( configEventHandlerReg != null ) {
            configEventHandlerReg.unregister();
            configEventHandlerReg = null;
        }
    }

    /**
     * @return the GUIs of the control frames of the current build
     */
    public Vector getApplications() {
        return apps;
    }

    /**
     * @param ctx the application context the frames' GUIs are made through
     * @return returns the top panel holding all GUI elements of this control screen
     */
    public KComponent getUI(ApplicationContext ctx) {
        if (panel == null) {
            context = ctx;
            initUI();
        }
        return panel;
    }

    public void initUI() {
        if (Logger.isDebugOn()) {
            Logger.debug("INIT CONTROL SCREEN: " + type + "," + id);
        }
        // Only the welcome screen may have no configuration; every other screen fails here.
        if (root == null) {
            Logger.debug("No Configuration for ControlScreen " + "type" + ": " + getType()
                + ", ID: " + getInstanceId());
            if (type.equals("CP-WELCOME")) {
                createPanel();
                return;
            }
            throw new RuntimeException("No Configuration for ControlScreen " + "type" + getType()
                + ", ID: " + getInstanceId());
        }
        if (currentNode == null) {
            throw new IllegalStateException("No ConfigNode for configuration " + root.getName());
        }

        // initialize constants
        db = Activator.getDB();

        String type = currentNode.getName();
        screenType = type;

        // The screen kind comes from the name of the first config child, not from the constructor
        // type; unknown kinds build nothing.
        if (STANDARD.equals(type)) {
            initStandard();
        }
        else if (SWAP.equals(type)) {
            initSwap();
        }
        else if (ROOM.equals(type)) {
            initRoom();
        }
        else if (PLAN.equals(type)) {
            // the floor plan's drawing (KFloorLayout) is not in the Qt generation: its title only
            createPanel();
        }
    }

    /**
     * Makes the GUI of a control frame through the screen's context and wraps it in a panel at its
     * cell of the page.
     */
    private void addFrame(KPanel page, KControlScreenLayout layout, ConfigNode frame, int character) {
        String type = (String) frame.getProperty(CF_TYPE);
        int id = ((Integer) frame.getProperty(CF_ID)).intValue();
        int xCell = ((Integer) frame.getProperty(CF_X_CELL)).intValue();
        int yCell = ((Integer) frame.getProperty(CF_Y_CELL)).intValue();

        if (Logger.isDebugOn()) {
            Logger.debug("add " + type + " " + id);
        }
        if (Activator.appManager == null) {
            throw new IllegalStateException("No Application Manager");
        }

        // WEBLINK applications have to be reactivated when the active control
        // screen is changed
        if ( "CP-WEBLINK".equals(type) ) {
        	// Set once any WEBLINK frame is present and never cleared.
        	shouldReActivateApp = true;
        }
        ApplicationService application = Activator.appManager.getApplication(type, id);
        if (application == null) {
            throw new IllegalArgumentException("Control Screen " + getType() + ", "
                + getInstanceId() + " cannot find control frame application: "
                + type + " " + id);
        }
        try {
            ApplicationGUI gui = context.createApplicationGUI(application, character);
            apps.addElement(gui);
            KComponent ui = gui.getUI();
            if (Logger.isDebugOn()) {
                Logger.debug("-> " + ui);
            }

            // wrap the control frame UI
            KPanel cfWrapper = new KPanel(CONTROL_FRAME + " " + type + "," + id
                + " (" + xCell + "," + yCell + ")");
            // Config cells are 1-based; the layout expects a 0-based cell with the row (y) first
            // and the column (x) second, so cell (2,3) becomes row 2, column 1.
            layout.add(cfWrapper, yCell - 1, xCell - 1);
            cfWrapper.setSize(ui.getSize());
            cfWrapper.add(ui);
            page.add(cfWrapper);
        }
        catch (Throwable t) {
            Logger.error("Cannot add cf " + type + "," + id + " at" + xCell + ","
                + yCell, t);
        }
    }

    /**
     * A page of frames below the page title, access checked by its level.
     */
    private KPanel createPage(double width, int accessLevel) {
        KPanel page = new KPanel("current panel"); //$NON-NLS-1$
        page.setBounds(borderHorizontalGap, GUIConstants.getPageTitleSize().height() + 1, width,
                GUIConstants.getApplicationPageSize().height() - GUIConstants.getPageTitleSize().height() - 1);
        page.setAccessLevel(accessLevel);
        return page;
    }

    protected void initStandard() {
        if (panel == null) {
            createPanel();

            int accessLevel = getAccessLevel(currentNode);

            currentPanel = createPage(GUIConstants.getApplicationPageSize().width(), accessLevel);
            KControlScreenLayout layout = new KControlScreenLayout(4, 4, frameHorizontalGap, frameVerticalGap);

            for (int i = 0; i < currentNode.getChildrenCount(); i++) {
                ConfigNode child = currentNode.getChildAt(i);
                String childName = child.getName();
                if (childName.startsWith(CONTROL_FRAME)) {
                    addFrame(currentPanel, layout, child, ApplicationGUIFactory.COMPACT_APPLICATION_CHARACTER);
                }
                else if (childName.startsWith(COMPACT_APP)) {
                    String type = (String) child.getProperty(APP_TYPE);

                    compactAppColumn = ((Integer) child.getProperty(COLUMN)).intValue();
                    if (Activator.appManager == null) {
                        throw new IllegalStateException("No Application Manager");
                    }
                    // Subscribes to config events for this compact app type, so handleEvent can
                    // rebuild its frame when the configuration changes.
                    String[] configTopic = { "com/zennotec/config/" + type };
                    Hashtable configProps = new Hashtable(2);
                    configProps.put("event.topics", configTopic);
                    // Only one config event registration is kept; a previous one is released
                    // before registering for the new type's topic.
                    if ( configEventHandlerReg != null ) {
                        configEventHandlerReg.unregister();
                    }
                    configEventHandlerReg = activator.getContext().registerService(EventHandler.class.getName(),
                            this, configProps);
                    addCompactApplication(type, layout);
                }
            }
            layout.layout(currentPanel);
            showPanel(currentPanel);
        }
    }

    /**
     * The compact GUI of a full screen application always sits in the first row at its
     * configured 1-based column.
     */
    private void addCompactApplication(String type, KControlScreenLayout layout) {
        ApplicationService application = Activator.appManager.getApplication(type, -1);
        if (application == null) {
            throw new IllegalArgumentException("Control Screen " + getType() + ", "
                + getInstanceId() + " cannot find control frame application: "
                + type + " " + id);
        }
        // get compact version of the full screen
        compactGUI = context.createApplicationGUI(application, ApplicationGUIFactory.COMPACT_APPLICATION_CHARACTER);
        if (compactGUI == null) {
            throw new RuntimeException("cannot get compact application for "
                + type);
        }
        apps.addElement(compactGUI);
        KComponent ui = compactGUI.getUI();
        if (Logger.isDebugOn()) {
            Logger.debug("-> " + ui);
        }
        cfWrapper = new KPanel(CONTROL_FRAME + " " + type + ", -1, "
            + compactAppColumn);
        layout.add(cfWrapper, 0, compactAppColumn - 1);
        cfWrapper.setSize(ui.getSize());
        cfWrapper.add(ui);
        currentPanel.add(cfWrapper);
    }

    protected void initSwap() {
        if (panel == null) {
            createPanel();
            int nodeChildrenCount = currentNode.getChildrenCount();
            titles = new String[nodeChildrenCount];
            ConfigNode page;
            String nameCurrentNode = currentNode.getName();
            swapControl = new KSwapControl();
            swapControl.setBounds(GUIConstants.getApplicationPageWithSwapSize().width() + frameHorizontalGap
                    + borderHorizontalGap, GUIConstants.getPageTitleSize().height() + 1,
                    singleFrameSize.width(), GUIConstants.getApplicationPageSize().height()
                    - GUIConstants.getPageTitleSize().height() - 1);
            for (int i = 0; i < nodeChildrenCount; i++) {
                page = currentNode.getChild(PAGE + (i + 1));
                currentPanel = createPage(GUIConstants.getApplicationPageWithSwapSize().width(), getAccessLevel(page));
                panels.add(currentPanel);
                titles[i] = getLocalizedConfigProperty(getInstanceId() + "." + nameCurrentNode
                    + '.' + page.getName() + '.' + TITLE, DEFAULT_TITLE);
                KSwapControlItem item = new KSwapControlItem(titles[i]);
                item.setPosition(0, i * item.getSize().height());
                item.setAccessLevel(currentPanel.getAccessLevel());
                swapControl.add(item);
                swapItems.add(item);
                item.addKActionListener(this);

                KControlScreenLayout layout = new KControlScreenLayout(4, 3, frameHorizontalGap, frameVerticalGap);
                for (int j = 0; j < page.getChildrenCount(); j++) {
                    addFrame(currentPanel, layout, page.getChildAt(j), ApplicationGUIFactory.COMPACT_APPLICATION_CHARACTER);
                }
                layout.layout(currentPanel);
            }
            panel.add(swapControl);
            showPage(0);
        }
    }

    protected void initRoom() {
        if (panel == null) {
            createPanel();

            int rooms = currentNode.getChildrenCount();
            titles = new String[rooms];
            ConfigNode room;
            QPixmap[] roomViews = new QPixmap[rooms];
            for (int i = 0; i < rooms; i++) {
                room = currentNode.getChild(ROOM + (i + 1));
                int accessLevel = getAccessLevel(room);

                currentPanel = createPage(GUIConstants.getApplicationPageWithSwapSize().width(), accessLevel);
                String imagePath = (String) room.getProperty(IMAGE_PATH);
                try {
                    roomViews[i] = ImageManager.getUserImage(imagePath);
                }
                catch (Exception e) {
                }
                currentPanel.setBackground(roomViews[i]);
                panels.add(currentPanel);
                titles[i] = getLocalizedConfigProperty(getInstanceId() + "."
                    + currentNode.getName() + "." + room.getName() + "." + TITLE, DEFAULT_TITLE);

                // each frame of a room shows as its bubble
                KControlScreenLayout layout = new KControlScreenLayout(4, 3, frameHorizontalGap, frameVerticalGap);
                for (int j = 0; j < room.getChildrenCount(); j++) {
                    addFrame(currentPanel, layout, room.getChildAt(j), ApplicationGUIFactory.BUBBLE_CF_CHARACTER);
                }
                layout.layout(currentPanel);
            }
            roomNavigation = new KRoomNavigation();
            roomNavigation.setPosition(GUIConstants.getApplicationPageWithSwapSize().width() + frameHorizontalGap
                    + borderHorizontalGap, GUIConstants.getPageTitleSize().height() + 1);
            roomNavigation.setThumbnailViews(roomViews);
            roomNavigation.addKChangeListener(this);
            panel.add(roomNavigation);
            showPage(0);
        }
    }

    private void createPanel() {
        apps = new Vector();
        panel = new KPanel("ControlScreen " + type + ", " + id, true); //$NON-NLS-1$
        panel.setSize(GUIConstants.getApplicationPageSize());

        pageTitle = new KPageTitle(getName());

        pageTitleText = getName();
        panel.add(pageTitle);

        // empty panel that is shown in case there is no access to the real one
        emptyPanel = new KPanel("empty panel"); //$NON-NLS-1$
    }

    /**
     * Shows the page at the index (swap pages, rooms) below the page title, or the empty panel
     * while the current access level is below the page's.
     */
    public void showPage(int index) {
        // A page index with no matching panel shows the empty panel instead of failing.
        if (panels.size() < index + 1) {
            showPanel(emptyPanel);
            return;
        }
        currentPanel = (KPanel) panels.elementAt(index);
        showPanel(currentPanel);
        if (swapControl != null) {
            swapControl.setSelected(index);
        }
        if (roomNavigation != null) {
            roomNavigation.setSelected(index);
        }
        pageTitle.setText(pageTitleText);
        pageTitle.appendTitle(titles[index]);
    }

    private void showPanel(KPanel content) {
        if (shownPanel != null) {
            panel.remove(shownPanel);
        }
        shownPanel = AccessControl.getCurrentLevel() >= content.getAccessLevel() ? content : emptyPanel;
        panel.add(shownPanel);
    }

    /**
     * Shows the page that the activation properties name: PAGE_ID of a swap screen, ROOM_ID of a
     * room screen (both 1-based).
     */
    public void showApplicationGUI(Dictionary props) {
        activate();
        if (props == null || panel == null) {
            return;
        }
        Integer page = (Integer) props.get(SWAP.equals(screenType) ? "PAGE_ID" : "ROOM_ID");
        if (page != null) {
            showPage(page.intValue() - 1);
        }
    }

    protected void configurationInitted() {
        if (root != null) {
            // The screen works on the first child of the root config node.
            currentNode = root.getChildAt(0);
        }
        deleteDB();
    }

    public PageInfo getControlScreen() {
        if (root == null) {
            return null;
        }
        ConfigNode node = root.getChildAt(0);
        String type = node.getName();
        if (STANDARD.equals(type)) {
            return getPageInfo(type, node);
        }
        PageInfo[] pages = new PageInfo[node.getChildrenCount()];
        for (int i = 0; i < pages.length; i++) {
            // floors hold rooms, not control frames
            pages[i] = PLAN.equals(type) ? new PageInfo(type) : getPageInfo(type, node.getChildAt(i));
        }
        return new MultiPageInfo(type, pages);
    }

    private SinglePageInfo getPageInfo(String type, ConfigNode page) {
        Vector controls = new Vector();
        for (int i = 0; i < page.getChildrenCount(); i++) {
            ConfigNode child = page.getChildAt(i);
            if (child.getName().startsWith(CONTROL_FRAME)) {
                controls.addElement(new ControlInfo((String) child.getProperty(CF_TYPE),
                    ((Integer) child.getProperty(CF_ID)).intValue()));
            }
        }
        ControlInfo[] infos = new ControlInfo[controls.size()];
        controls.copyInto(infos);
        return new SinglePageInfo(type, infos);
    }

    /**
     * Called when a data point changes. Even data point ids carry the light status and odd ones
     * the window status of the room with id dpId / 2 of the floor plan.
     */
    public void handleRequest(int dpId, Object data) {
        if (Logger.isDebugOn()) {
            Logger.debug("handleDP " + dpId + " = " + data + " for screen " + getType() + ", "
                + getInstanceId());
        }
    }

    private boolean getStatusDP(int dpID, int roomID) {
        return ((Boolean) getDataPointValue(dpID, Boolean.FALSE)).booleanValue();
    }

    private boolean readLightStatus(int roomID) {
        // Light status of global room n is stored at data point 2*n; room 3 reads data point 6.
        int dpID = (roomID * 2);
        return getStatusDP(dpID, roomID);
    }

    private boolean readWindowStatus(int roomID) {
        // Window status of global room n is stored at data point 2*n+1; room 3 reads data point 7.
        int dpID = (roomID * 2 + 1);
        return getStatusDP(dpID, roomID);
    }

    /**
     * Called when the access level is changed
     */
    public void accessLevelChanged() {
        if (currentPanel == null) {
            return;
        }
        showPanel(currentPanel);
    }

    public String getName() {
        if (name == null) {
            int id = getInstanceId();
            // An instance id of -1 reads the plain TITLE key; other ids prefix it, as in
            // "3.TITLE".
            name = getLocalizedConfigProperty((id == -1 ? TITLE : id + "." + TITLE),
                    DEFAULT_TITLE);
        }
        return name;
    }

    private String getLocalizedConfigProperty(String property, String defValue) {
        return getLocalizer().getLocalizedConfigProperty(property, defValue);
    }

    /** the rooms' navigation changes the room */
    public void stateChanged(KChangeEvent e) {
        if (e.getType() == KRoomNavigation.SELECTION_CHANGED) {
            showPage(e.getValue());
        }
    }

    // kactionListener functions: the swap control's items change the page
    public void longPress(KAction action) {
    }

    public void risingEdge(KAction action) {
        int index = swapItems.indexOf(action.getSource());
        if (index >= 0) {
            showPage(index);
        }
    }

    public void releasedLong(KAction action) {
    }

    public void releasedShort(KAction action) {
    }

    public StateNode getState() {
        StateNode pbNode = new StateNode();
        pbNode.setName(getType());
        if (pageTitle != null) {
            pbNode.setProperty("@DS_TITLE_TEXT", pageTitle.getText());
        }
        if (root == null) {
            return pbNode;
        }

        ConfigNode cNode = root.getChildAt(0);

        if (SWAP.equals(screenType)) {
            StateNode swapNode = new StateNode();
            swapNode.setName(SWAP);
            int index = panels.indexOf(currentPanel);
            // When there are as many panels as config pages, no leading image panel exists, so the
            // stored index is shifted by one to match the numbering that includes the image slot.
            index = cNode.getChildrenCount() == panels.size() ? index + 1 : index;

            swapNode.setProperty("@DS_SELECTED_SWAP", new Integer(index));
            pbNode.addChild(swapNode);
        }
        else if (ROOM.equals(screenType)) {
            StateNode roomNode = new StateNode();
            roomNode.setName(ROOM);
            // The selected room is stored 1-based, matching the ROOM1..ROOMn node names.
            roomNode.setProperty("@DS_SELECTED_ROOM", new Integer(panels.indexOf(currentPanel) + 1));
            // the bubbles open and close themselves: no open bubble is known here
            roomNode.setProperty("@DS_OPEN_BUBBLE_X", new Integer(-1));
            roomNode.setProperty("@DS_OPEN_BUBBLE_Y", new Integer(-1));
            pbNode.addChild(roomNode);
        }
        else if (PLAN.equals(screenType)) {
            StateNode planNode = new StateNode();
            planNode.setName(PLAN);
            pbNode.addChild(planNode);
            int floorRooms;
            int roomGlobalIndex = 0;
            // The last child of the plan node is not a floor.
            for (int floorIndex = 0; floorIndex < cNode.getChildrenCount() - 1; floorIndex++) {
                floorRooms = cNode.getChild(FLOOR + (floorIndex + 1)).getChildrenCount();
                StateNode floorNode = new StateNode();
                floorNode.setName(FLOOR + (floorIndex + 1));
                planNode.addChild(floorNode);
                for (int roomIndex = 0; roomIndex < floorRooms; roomIndex++) {
                    boolean light = readLightStatus(roomGlobalIndex);
                    boolean window = readWindowStatus(roomGlobalIndex);
                    StateNode roomNode = new StateNode();
                    roomNode.setName(ROOM + (roomIndex + 1));
                    floorNode.addChild(roomNode);
                    // Packs the room state into one byte: bit 0 is light on, bit 1 is window open,
                    // so light on with window open gives 3.
                    roomNode.setProperty("@DS_STATE", new Byte((byte) (0 + (light ? 1 : 0)
                        + (window ? 2 : 0))));
                    roomGlobalIndex++;
                }
            }
        }

        return pbNode;
    }

    /**
     * WEBLINK applications have to be reactivated when the active control screen
     * is changed.
     * 
     * @return true if the application needs reActivation.
     */
    public boolean shouldReActivateApp() {    	
    	return shouldReActivateApp;
    }

    public void handleEvent(org.osgi.service.event.Event e) {
        final String type = (String) e.getProperty("configType");
        if (context == null) {
            return;
        }
        // Replaces the compact app frame in place: the old wrapper is removed and a new one is
        // added at the same column with the fresh UI, on the GUI thread.
        com.trolltech.qt.gui.QApplication.invokeLater(new Runnable() {
            public void run() {
                if (cfWrapper == null) {
                    return;
                }
                currentPanel.remove(cfWrapper);
                apps.removeElement(compactGUI);
                compactGUI.deactivate();
                KControlScreenLayout layout = new KControlScreenLayout(4, 4, frameHorizontalGap, frameVerticalGap);
                addCompactApplication(type, layout);
                layout.layout(currentPanel);
            }
        });
    }
}
