package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KCompactApplication;
import com.zennotec.cp.app.appmodel.KControlScreen;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KSwapComposite;
import com.zennotec.cp.app.gui.basic.ClickPanel;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.ui.impl.KPanelUIImpl;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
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
public class KControlScreenImpl extends KControlScreen implements ChangeListener, MouseListener,
        MouseMotionListener, ActionListener, KActionListener, KSections, KImages, KColors,
        EventHandler, ApplicationTypes {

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

    // keys of floor properties
    public static final String FLOOR_OUTLINE_PATH = "OUTLINE_PATH";
    public static final String FLOOR_TITLE = "TITLE";

    // keys of floor room properties
    public static final String FLOOR_ROOM_NAME = "NAME";
    public static final String FLOOR_ROOM_X_COORD = "$X";
    public static final String FLOOR_ROOM_Y_COORD = "$Y";
    public static final String FLOOR_ROOM_LINKID = "LINK_ID";
    public static final String FLOOR_ROOM_FONTSIZE = "NAME_FONTSIZE";
    public static final String FLOOR_ROOM_ALIGNMENT = "NAME_ALIGNMENT";
    public static final String FLOOR_ROOM_COLOR = "NAME_TEXTCOLOR";
    public static final String FLOOR_ROOM_STATES = "STATES";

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

    // control frame sorting order
    public static final String[] LIGHTS = { "CP-DIM", "CP-STEPSWITCH", "CP-PB2", "CP-PB3" };
    public static final String[] BLINDS = { "CP-BLINDS" };
    public static final String[] SCENES = { "CP-PB1", "CP-PB4" };
    public static final String[] OTHERS = { "CP-VALTXT", "CP-RTC", "CP-LINK", "CP-WEBLINK",
            "CP-MIELE" };
    public static final String[][] TYPES = { LIGHTS, BLINDS, SCENES, OTHERS };

    // dimensions
    public static final Dimension singleFrameSize = Dimension.getDimension(191, 75);
    public static final Insets viewInsets = Insets.getInsets(0, 20, 0, 0);
    public static final double sqRadius = 23.0 * 23.0;

    // Space between panels
    protected int borderHorizontalGap = 0;
    
    // Space between Control Frames
    protected int frameVerticalGap = 6;
    protected int frameHorizontalGap = 8;

    protected ConfigNode currentNode = null;
    protected KPageTitle pageTitle = null;
    protected KPanel panel = null;
    protected KPanel currentPanel = null;
    protected KPanel emptyPanel = null;
    protected KToggleButton currentView = null;
    protected PComponent visibleComponent = null;
    protected PComponent highlightedLabel = null;

    protected KSwapComposite swapComposite = null;
    protected Image circle = null;
    protected Image circleHili = null;
    protected Color toggledBack = null;
    protected Color outlineFrameColor = null;
    protected String name = null;
    protected String pageTitleText = null;

    protected Vector apps;
    protected Vector appsComps;
    protected Vector panels = new Vector();
    protected Hashtable labels = new Hashtable();
    protected Hashtable rooms = new Hashtable();

    private Image[] floorViews;
    private Image[] roomViews;

    private Image swapImage;

    private String screenType;
    private KFloorLayout floorLayout;
    private KFloorLayout[] floorLayouts;
    protected Timer closeTimer;
    protected Hashtable closingTimesCache; // of Integer (panel index) -> Byte (seconds)
    private int compactAppColumn = -1;
    private KPanel cfWrapper;
    private Activator activator;
    private ServiceRegistration configEventHandlerReg;
    private DB db;
    public static String[] floor = { "CScreens", "Floor" };
    private boolean shouldReActivateApp;

    /**
     * Creates a Control Screen
     * 
     * @param type the type of the Control Screen
     * @param screenId the screen id
     */
    public KControlScreenImpl(String type, int screenId) {
        super(type, screenId);
        if (Logger.isDebugOn()) {
            Logger.debug("CREATED SCREEN: " + getType());
        }
    }

    public void setActivator(Activator act) {
        activator = act;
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
            if (db != null) {
                try {
                    db.delete(floor);
                } catch (IOException ioe) {
                }
            }
        }
    }

    public void deactivate() {
    }

    public String toString() {
        return super.toString() + " Type: " + getType() + ", id: " + getInstanceId()
                + ", config: " + root;
    }

    /**
     * Disposes all panels, deactivates the control frame applications, releases the images,
     * stops the close timer and unregisters the configuration event handler.
     */
    public void dispose() {
        if (Logger.isDebugOn()) {
            Logger.debug("DISPOSING SCREEN: " + getType() + "," + getInstanceId());
        }
        super.dispose();
        // Frame UIs are detached from their wrappers before the panels are disposed.
        if (appsComps != null) {
            int count = appsComps.size();
            for (int i = 0; i < count; i++) {
                PComponent appComp = (PComponent) appsComps.elementAt(i);
                if (appComp.getParent() != null) {
                    appComp.getParent().remove(appComp);
                }
            }
            appsComps.removeAllElements();
            appsComps = null;
        }
        if (panel != null && !panel.isDisposed()) {
            panel.dispose();
        }
        if (panels != null) {
            int count = panels.size();
            for (int i = 0; i < count; i++) {
                PComponent panel = (PComponent) panels.elementAt(i);
                panel.dispose();
            }
            panels.clear();
        }

        panel = null;
        currentPanel = null;
        visibleComponent = null;
        name = null;
        currentNode = null;
        floorLayout = null;
        floorLayouts = null;

        if (apps != null) {
            int count = apps.size();
            for (int i = 0; i < count; i++) {
                KApplication app = (KApplication) apps.elementAt(i);
                // Each application is deactivated here to balance the activate call made when it
                // was added.
                app.deactivate();
                KLabel label = (KLabel) labels.get(app);
                if (label != null) {
                    ((PLabel) label).dispose();
                }
            }
            apps.removeAllElements();
            apps = null;
        }
        labels.clear();

        if (floorViews != null) {
            for (int i = 0; i < floorViews.length; i++) {
                if (floorViews[i] != null) {
                    floorViews[i].dispose();
                    floorViews[i] = null;
                }
            }
            floorViews = null;
        }

        if (roomViews != null) {
            for (int i = 0; i < roomViews.length; i++) {
                if (roomViews[i] != null) {
                    roomViews[i].dispose();
                    roomViews[i] = null;
                }
            }
            roomViews = null;
        }

        if (swapImage != null) {
            swapImage.dispose();
            swapImage = null;
        }

        if (swapComposite != null) {
            swapComposite.dispose();
            swapComposite = null;
        }

        emptyPanel = null;

        if (closeTimer != null) {
            closeTimer.stop();
            closeTimer = null;
        }
        if (closingTimesCache != null) {
            closingTimesCache.clear();
            closingTimesCache = null;
        }
        
        // The event handler registration is released so no config events reach a disposed screen.
        if ( configEventHandlerReg != null ) {
            configEventHandlerReg.unregister();
            configEventHandlerReg = null;
        }
    }

    /**
     * @return returns the top panel holding all GUI elements of this control screen
     */
    public PComponent getUI() {
        return panel;
    }

    public void init() {
        if (Logger.isDebugOn()) {
            Logger.debug("INIT CONTROL SCREEN: " + type + "," + id);
        }
        // Only the welcome screen may have no configuration; every other screen fails here.
        if (root == null) {
            Logger.debug("No Configuration for ControlScreen " + "type" + ": " + getType()
                + ", ID: " + getInstanceId());
            if (type.equals("CP-WELCOME")) {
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

        toggledBack = LookAndFeel.getLFColor("Defaults", "Highlight Background");
        outlineFrameColor = LookAndFeel.getLFColor("ControlFrame", "Outline Color");
        currentView = null;
        closingTimesCache = new Hashtable();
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
            initPlan();
        }
    }

    protected void initStandard() {
        if (panel == null) {
            createPanel();

            int accessLevel = getAccessLevel(currentNode);

            currentPanel = new KPanel(new KControlScreenLayout(4, 4, frameHorizontalGap, frameVerticalGap), "current panel"); //$NON-NLS-1$
            currentPanel.setBounds(borderHorizontalGap, 28, 788,
                    324);
            currentPanel.setAccessLevel(accessLevel);

            if (AccessControl.getCurrentLevel() >= accessLevel) {
                panel.add(currentPanel);
            }
            else {
                panel.add(emptyPanel);
            }
            apps = new Vector();
            for (int i = 0; i < currentNode.getChildrenCount(); i++) {
                ConfigNode child = currentNode.getChildAt(i);
                String childName = child.getName();
                if (childName.startsWith(CONTROL_FRAME)) {
                    int xCell = ((Integer) child.getProperty(CF_X_CELL)).intValue();
                    int yCell = ((Integer) child.getProperty(CF_Y_CELL)).intValue();
                    String type = (String) child.getProperty(CF_TYPE);
                    int id = ((Integer) child.getProperty(CF_ID)).intValue();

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
                    ApplicationWrapperCF application = (ApplicationWrapperCF) Activator.appManager
                            .getApplication(type, id);
                    if (application == null) {
                        throw new IllegalArgumentException("Control Screen " + getType() + ", "
                            + getInstanceId() + " cannot find control frame application: "
                            + type + " " + id);
                    }
                    apps.addElement(application);
                    try {
                        application.activate();
                        PComponent ui = application.createUIInstance();
                        if (Logger.isDebugOn()) {
                            Logger.debug("-> " + ui);
                        }

                        // wrap the control frame UI
                        KPanel cfWrapper = new KPanel(null, CONTROL_FRAME + " " + type + "," + id
                            + " (" + xCell + "," + yCell + ")");
                        cfWrapper.setOpaque(true);
                        // Config cells are 1-based; the layout expects a 0-based point with the
                        // row (y) first and the column (x) second, so cell (2,3) becomes point
                        // (2,1).
                        currentPanel.add(cfWrapper, Point.getPoint(yCell - 1, xCell - 1));
                        cfWrapper.setSize(ui.getMinimumSize());
                        cfWrapper.add(ui);
                    }
                    catch (Throwable t) {
                        Logger.error("Cannot add cf " + type + "," + id + " at" + xCell + ","
                            + yCell, t);
                    }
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
                    configEventHandlerReg = activator.bc.registerService(EventHandler.class.getName(),
                            this, configProps);
                    KApplication application = Activator.appManager.getApplication(type, -1);
                    if (application == null) {
                        throw new IllegalArgumentException("Control Screen " + getType() + ", "
                            + getInstanceId() + " cannot find control frame application: "
                            + type + " " + id);
                    }

                    apps.addElement(application);
                    application.activate();
                    PComponent ui = application.getUI();
                    if (application.isFullScreen()) {
                        // get compact version of active full screen
                        KCompactApplication compactApp = application.getCompactApplication();
                        if (Logger.isDebugOn()) {
                            Logger.debug("show compact application of " + application + " = "
                                + compactApp);
                        }
                        if (compactApp != null) {
                            ui = ((KApplication) compactApp).getUI();
                        }
                        else {
                            throw new RuntimeException("cannot get compact application for "
                                + type);
                        }
                    }
                    if (Logger.isDebugOn()) {
                        Logger.debug("-> " + ui);
                    }
                    cfWrapper = new KPanel(null, CONTROL_FRAME + " " + type + ", -1, "
                        + compactAppColumn);
                    cfWrapper.setOpaque(true);
                    // The compact application always sits in the first row at its configured
                    // 1-based column.
                    currentPanel.add(cfWrapper, Point.getPoint(0, compactAppColumn - 1));
                    cfWrapper.setSize(ui.getMinimumSize());
                    cfWrapper.add(ui);
                }
            }
        }
    }

    protected void initSwap() {
        if (panel == null) {
            createPanel();
            String imagePath = (String) currentNode.getProperty(IMAGE_PATH);
            boolean swapSmallImage = (imagePath != null && imagePath.length() > 0);
            if (swapSmallImage) {
                KPanel emptyPanel = new KPanel(new KControlScreenLayout(4, 4, frameHorizontalGap, frameVerticalGap), "empty panel"); //$NON-NLS-1$
                emptyPanel.setBounds(borderHorizontalGap, 28, 589,
                        324);
                panels.add(emptyPanel);
            }
            int nodeChildrenCount = currentNode.getChildrenCount();
            int[] swapAccessLevels = new int[nodeChildrenCount];
            Vector[] swapImages = new Vector[TYPES.length];
            String[] titles = new String[nodeChildrenCount];
            ConfigNode page;
            String nameCurrentNode = currentNode.getName();
            apps = new Vector();
            Vector lights = new Vector();
            Vector blinds = new Vector();
            Vector scenes = new Vector();
            Vector others = new Vector();
            for (int i = 0; i < nodeChildrenCount; i++) {
                page = currentNode.getChild(PAGE + (i + 1));
                lights.clear();
                blinds.clear();
                scenes.clear();
                others.clear();
                swapAccessLevels[i] = getAccessLevel(page);
                currentPanel = new KPanel(new KControlScreenLayout(4, 4, frameHorizontalGap, frameVerticalGap), "current panel"); //$NON-NLS-1$
                currentPanel.setBounds(borderHorizontalGap, 28, 589,
                        324);
                currentPanel.setAccessLevel(swapAccessLevels[i]);
                panels.add(currentPanel);
                titles[i] = getLocalizedConfigProperty(getInstanceId() + "." + nameCurrentNode
                    + '.' + page.getName() + '.' + TITLE, DEFAULT_TITLE);
                ConfigNode frame;

                for (int j = 0; j < page.getChildrenCount(); j++) {
                    frame = page.getChildAt(j);
                    String type = (String) frame.getProperty(CF_TYPE);
                    int id = ((Integer) frame.getProperty(CF_ID)).intValue();

                    if (Activator.appManager == null) {
                        throw new IllegalStateException("No Application Manager");
                    }
                    
                    // WEBLINK applications have to be reactivated when the active control
                    // screen is changed
                    if ( "CP-WEBLINK".equals(type) ) {
                    	shouldReActivateApp = true;
                    }
                    ApplicationWrapperCF application = (ApplicationWrapperCF) Activator.appManager
                            .getApplication(type, id);
                    if (application == null) {
                        throw new IllegalArgumentException("Control Screen " + getType() + ", "
                            + getInstanceId() + " cannot find control frame application: "
                            + type + " " + id);
                    }
                    apps.addElement(application);
                    application.activate();
                    int xCell = ((Integer) frame.getProperty(CF_X_CELL)).intValue();
                    int yCell = ((Integer) frame.getProperty(CF_Y_CELL)).intValue();
                    try {
                        KControlFrameGUI ui = (KControlFrameGUI) application.createUIInstance();
                        int group = application.getSwapOrder();
                        // Any swap order outside 0 to 3 raises an exception that the catch below
                        // logs, and that frame is not added.
                        switch (group) {
                        case 0:
                            lights.add(ui.getRoomDisplay());
                            break;
                        case 1:
                            blinds.add(ui.getRoomDisplay());
                            break;
                        case 2:
                            scenes.add(ui.getRoomDisplay());
                            break;
                        case 3:
                            others.add(ui.getRoomDisplay());
                            break;
                        default:
                            throw new IllegalStateException("Unknown application type: " + type);
                        }
                        KPanel cfWrapper = new KPanel(null, CONTROL_FRAME + " " + type + "," + id
                            + " (" + xCell + "," + yCell + ")");
                        cfWrapper.setOpaque(true);
                        currentPanel.add(cfWrapper, Point.getPoint(yCell - 1, xCell - 1));
                        cfWrapper.setSize(ui.getMinimumSize());
                        cfWrapper.add(ui);
                    }
                    catch (Throwable t) {
                        Logger.error("Cannot add cf " + type + "," + id + " at" + xCell + ","
                            + yCell, t);
                    }
                }
                // Labels are ordered by group: lights, blinds, scenes, then others, following
                // getSwapOrder 0 to 3.
                swapImages[i] = new Vector();
                int k = 0;
                for (k = 0; k < lights.size(); k++) {
                    swapImages[i].add(lights.elementAt(k));
                }
                for (k = 0; k < blinds.size(); k++) {
                    swapImages[i].add(blinds.elementAt(k));
                }
                for (k = 0; k < scenes.size(); k++) {
                    swapImages[i].add(scenes.elementAt(k));
                }
                for (k = 0; k < others.size(); k++) {
                    swapImages[i].add(others.elementAt(k));
                }
            }
            // With an image path configured, the composite gets an extra leading control for the
            // picture, and panels holds an empty panel at index 0, so page panels shift by one.
            swapComposite = new KSwapComposite(swapSmallImage ? 2 : 1);
            swapComposite
                .setSwapControlsCount(swapSmallImage ? nodeChildrenCount + 1 : nodeChildrenCount);
            swapComposite.setBounds(597 + borderHorizontalGap, 28, 191, 324);
            // offset maps page i to composite control i+offset, skipping the picture control when
            // present.
            int offset = swapSmallImage ? 1 : 0;

            for (int i = 0; i < nodeChildrenCount; i++) {
                swapComposite.setAccessLevel(i + offset, swapAccessLevels[i]);
            }
            // The first page panel is shown only if the current access level is high enough;
            // otherwise the empty panel takes its place.
            if (AccessControl.getCurrentLevel() >= swapComposite.getAccessLevel(offset)) {
                currentPanel = (KPanel) panels.elementAt(swapSmallImage ? 1 : 0);
                panel.add(currentPanel);
            }
            else {
                panel.add(this.emptyPanel);
            }
            panel.add(swapComposite);
            KLabel[] swapImages0 = new KLabel[swapImages[0].size()];
            swapImages[0].copyInto(swapImages0);
            // A second page exists only when there are at least two children; otherwise an empty
            // label list is used.
            KLabel[] swapImages1 = new KLabel[nodeChildrenCount >= 2 ? swapImages[1].size() : 0];
            if (swapImages1.length > 0) {
                swapImages[1].copyInto(swapImages1);
            }

            if (swapSmallImage) {
                swapComposite.setSwapSmallPic(true);
                swapImage = ImageManager.getUserImage(imagePath);
                // The composite always receives three titles and three image lists; unused slots
                // are filled with empty strings and empty arrays.
                if (nodeChildrenCount < 2) {
                    String[] newTitles = { "", titles[0], "", };
                    Object[] newSwapImages = { swapImage, swapImages0, new KLabel[0], };
                    swapComposite.setSwapInfo(newTitles, newSwapImages);
                }
                else {
                    String[] newTitles = { "", titles[0], titles[1], };
                    Object[] newSwapImages = { swapImage, swapImages0, swapImages1 };
                    swapComposite.setSwapInfo(newTitles, newSwapImages);
                }
            }
            else {
                if (nodeChildrenCount < 3) {
                    String[] newTitles = { titles[0], nodeChildrenCount == 2 ? titles[1] : "", "", };
                    Object[] newSwapImages = { swapImages0,
                            nodeChildrenCount == 2 ? swapImages1 : new KLabel[0], new KLabel[0], };
                    swapComposite.setSwapInfo(newTitles, newSwapImages);
                }
                else {
                    // With three or more pages only the first three page image lists are passed,
                    // together with all titles.
                    KLabel[] swapImages2 = new KLabel[swapImages[2].size()];
                    swapImages[2].copyInto(swapImages2);
                    Object[] newSwapImages = { swapImages0, swapImages1, swapImages2 };
                    swapComposite.setSwapInfo(titles, newSwapImages);
                }
            }
            swapComposite.addChangeListener(this);
            pageTitle.appendTitle(swapComposite.getActiveControlText());
        }
    }

    protected void initRoom() {
        if (panel == null) {
            createPanel();
            circle = ImageManager.getImage("CP_CF_bubbles", "def", "CP_CF_bubble");
            circleHili = ImageManager.getImage("CP_CF_bubbles", "CP_CF_bubble_hili");

            int rooms = currentNode.getChildrenCount();
            String[] titles = new String[rooms];
            ConfigNode room;
            ConfigNode frame;
            KPanel viewPanel = createViewPanel();

            apps = new Vector();
            roomViews = new Image[rooms];
            for (int i = 0; i < rooms; i++) {
                room = currentNode.getChild(ROOM + (i + 1));
                int accessLevel = getAccessLevel(room);

                currentPanel = new ClickPanel(new KControlScreenLayout(4, 4, frameHorizontalGap,
                        frameVerticalGap), "current panel", new ClickListener(false)); //$NON-NLS-1$
                currentPanel.setBounds(borderHorizontalGap, 28, 589, 318);
                currentPanel.setAccessLevel(accessLevel);
                Byte closeTime = (Byte) room.getProperty(CLOSE_TIMEOUT);
                if (closeTime == null) {
                    // Rooms without CLOSE_TIMEOUT close their open bubble after 5 seconds.
                    closeTime = new Byte((byte) 5);
                }
                // Close times are cached per room index so switching rooms can rebuild the timer
                // with that room's delay.
                closingTimesCache.put(new Integer(i), closeTime);
                String imagePath = (String) room.getProperty(IMAGE_PATH);
                Image roomView = null;
                try {
                    roomView = ImageManager.getUserImage(imagePath);
                    roomViews[i] = roomView;
                }
                catch (Exception e) {
                }
                currentPanel.setBackgroundImage(roomView);
                currentPanel.setBackgroundImageDrawStyle(5);
                currentPanel.setBorder(new LineBorder(outlineFrameColor));
                panels.add(currentPanel);
                titles[i] = getLocalizedConfigProperty(getInstanceId() + "."
                    + currentNode.getName() + "." + room.getName() + "." + TITLE, DEFAULT_TITLE);
                KToggleButton toggle = createToggle(titles[i], i);
                toggle.setAccessLevel(accessLevel);
                toggle.setShowLockIcon(true);
                viewPanel.add(toggle);

                for (int j = 0; j < room.getChildrenCount(); j++) {
                    frame = room.getChildAt(j);
                    String type = (String) frame.getProperty(CF_TYPE);
                    int id = ((Integer) frame.getProperty(CF_ID)).intValue();

                    if (Activator.appManager == null) {
                        throw new IllegalStateException("No Application Manager");
                    }
                    
                    // WEBLINK applications have to be reactivated when the active control
                    // screen is changed
                    if ( "CP-WEBLINK".equals(type) ) {
                    	shouldReActivateApp = true;
                    }
                    ApplicationWrapperCF application = (ApplicationWrapperCF) Activator.appManager
                            .getApplication(type, id);
                    if (application == null) {
                        throw new IllegalArgumentException("Control Screen " + getType() + ", "
                            + getInstanceId() + " cannot find control frame application: "
                            + type + " " + id);
                    }
                    apps.addElement(application);
                    application.activate();
                    int xCell = ((Integer) frame.getProperty(CF_X_CELL)).intValue();
                    int yCell = ((Integer) frame.getProperty(CF_Y_CELL)).intValue();
                    try {
                        KControlFrameGUI ui = (KControlFrameGUI) application.createUIInstance();
                        ui.addActionListener(this);
                        String panelName = CONTROL_FRAME + " " + type + "," + id + " (" + xCell
                            + "," + yCell + ")";
                        KPanel cfWrapper = new ClickPanel(null, panelName, new ClickListener(true));
                        cfWrapper.setOpaque(false);
                        currentPanel.add(cfWrapper, Point.getPoint(yCell - 1, xCell - 1));
                        currentPanel.addMouseListener(this);
                        currentPanel.addMouseMotionListener(this);
                        cfWrapper.setSize(ui.getMinimumSize());
                        ui.setLocation(0, 0);
                        cfWrapper.add(ui);
                        KLabel label = getLabelForApplication(application, ui);
                        cfWrapper.add(label);
                        // Each frame starts closed, showing only its bubble label; the frame UI is
                        // revealed by a click inside the bubble.
                        ui.setVisible(false);
                    }
                    catch (Throwable t) {
                        Logger.error("Cannot add cf " + type + "," + id + " at" + xCell + ","
                            + yCell, t);
                    }
                }
            }
            // The timer starts with the first room's delay; with no rooms no timer is made and
            // closeTimer stays null.
            Byte initialCloseTime = (Byte) closingTimesCache.get(new Integer(0));
            if (initialCloseTime != null) {
                // The timeout is in seconds and the timer takes milliseconds, so 5 becomes 5000.
                closeTimer = new Timer(initialCloseTime.byteValue() * 1000, this);
            }
            // currentView was set by the first createToggle call; the rooms > 0 guard keeps it
            // from being read when no toggle exists.
            if (rooms > 0 && AccessControl.getCurrentLevel() >= currentView.getAccessLevel()) {
                currentPanel = (KPanel) panels.elementAt(0);
                panel.add(currentPanel);
            }
            else {
                panel.add(emptyPanel);
            }
            panel.add(viewPanel);
        }
    }

    protected void initPlan() {
        if (panel == null) {
            createPanel();

            KPanel viewPanel = createViewPanel();
            if (Boolean.getBoolean("bje.cp.watermarks")) {
                Image wmImage = ImageManager.getImage(
                    "16_compact-watermark-CP_WM_COMPACT", "CP_WM_COMPACT_floorpl");
            	viewPanel.setWatermark(wmImage);
            }

            // The last child of the plan node is not a floor, so one child is excluded from the
            // floor count; floors are looked up by name FLOOR1..FLOORn.
            int floors = currentNode.getChildrenCount() - 1;
            String[] titles = new String[floors];
            String prefix = getInstanceId() == -1 ? "" : (getInstanceId() + ".");

            ConfigNode floor;
            ConfigNode room;
            floorViews = new Image[floors];
            floorLayouts = new KFloorLayout[floors];
            // roomID keeps counting across floors so every room in the plan has a unique global
            // id, which the data point numbering relies on.
            int roomID = 0;
            for (int i = 0; i < floors; i++) {
                floor = currentNode.getChild(FLOOR + (i + 1));
                int accessLevel = getAccessLevel(floor);
                titles[i] = getLocalizedConfigProperty(prefix + PLAN + '.' + floor.getName()
                    + '.' + FLOOR_TITLE, DEFAULT_TITLE);
                String imagePath = (String) floor.getProperty(FLOOR_OUTLINE_PATH);

                floorLayout = new KFloorLayout(this);
                floorLayouts[i] = floorLayout;
                floorLayout.setBounds(borderHorizontalGap, 28, 589, 318);
                Image floorView = null;
                if (imagePath != null && imagePath.length() > 0) {
                    floorView = ImageManager.getUserImage(imagePath);
                }
                floorViews[i] = floorView;
                floorLayout.setBackgroundImage(floorView);
                floorLayout.setBackgroundImageDrawStyle(5);
                floorLayout.setBorder(new LineBorder(outlineFrameColor));
                KToggleButton toggle = createToggle(titles[i], i);
                toggle.setAccessLevel(accessLevel);
                toggle.setShowLockIcon(true);
                viewPanel.add(toggle);

                for (int j = 0; j < floor.getChildrenCount(); j++) {
                    room = floor.getChildAt(j);
                    String name = getLocalizedConfigProperty(prefix + PLAN + '.' + floor.getName()
                        + '.' + room.getName() + '.' + FLOOR_ROOM_NAME, DEFAULT_TITLE);
                    int[] xarr = parseString((String) room.getProperty(FLOOR_ROOM_X_COORD));
                    int[] yarr = parseString((String) room.getProperty(FLOOR_ROOM_Y_COORD));

                    // Coordinates are comma or space separated corner lists; x and width come from
                    // the first two x values, y and height from the first and third y values.
                    // Example: $X "10,60,60,10" and $Y "5,5,40,40" give x 10, y 5, width 50,
                    // height 35. Fewer than three y values or two x values throws an index
                    // exception.
                    int x = xarr[0];
                    int y = yarr[0];
                    int width = xarr[1] - xarr[0];
                    int height = yarr[2] - yarr[0];

                    int linkID = -1;
                    Integer linkIDProp = (Integer) room.getProperty(FLOOR_ROOM_LINKID);
                    if (linkIDProp != null) {
                        linkID = linkIDProp.intValue();
                    }
                    Number fontSize = (Number) room.getProperty(FLOOR_ROOM_FONTSIZE);
                    Number alignment = (Number) room.getProperty(FLOOR_ROOM_ALIGNMENT);
                    int alignmentInt = 4;
                    if (alignment != null) {
                        alignmentInt = alignment.intValue();
                    }
                    // Alignment 4 is resolved by the right-to-left flag: 3 when bje.cp.rtl.user is
                    // set, otherwise 1.
                    if (alignmentInt == 4) {
                        alignmentInt = Boolean.getBoolean("bje.cp.rtl.user") ? 3
                                : 1;
                    }
                    Color textColor = parseColor(room);
                    if (textColor == null) {
                        textColor = LookAndFeel.getLFColor( 
                                "Floorplan View", "Text Color" );
                    }
                    int roomAccessLevel = 0;
                    if (Activator.appManager != null) {
                        KApplication app = Activator.appManager.getApplication("CP-CS", linkID);
                        roomAccessLevel = app != null ? (int) app.getAccessLevel() : 0;
                    }
                    floorLayout.addRoom(roomID, name, i, x, y, width, height, linkID,
                        fontSize != null ? fontSize.intValue() : -1, alignmentInt,
                        textColor, roomAccessLevel);

                    Byte statesObj = (Byte) room.getProperty(FLOOR_ROOM_STATES);
                    // Without a STATES property the room state display defaults to 1.
                    byte states = 1;
                    if (statesObj != null) {
                        states = statesObj.byteValue();
                    }

                    setStateDisplay(i, roomID, states);
                    setLightStatus(i, roomID, readLightStatus(roomID));
                    setWindowStatus(i, roomID, readWindowStatus(roomID));
                    roomID++;
                }
                floorLayout.setAccessLevel(accessLevel);
                panels.add(floorLayout);
            }

            // The floor shown first is the one stored in the database, defaulting to 0; the stored
            // value must be a valid toggle index or getComponent fails.
            int currentFloor = getCurrentFloor();

            // createToggle toggled the first floor on; it is switched off here before the stored
            // floor is toggled on.
            currentView.setToggled(false);
            currentView = (KToggleButton) viewPanel.getComponent(currentFloor);
            currentView.setToggled(true);
            pageTitle.setText(pageTitleText);
            pageTitle.appendTitle(currentView.getStaticText());

            if (floors > 0 && AccessControl.getCurrentLevel() >= currentView.getAccessLevel()) {
                currentPanel = (KPanel) panels.elementAt(currentFloor);
                panel.add(currentPanel);
            }
            else {
                panel.add(emptyPanel);
            }

            panel.add(viewPanel);

        }
    }

    /**
     * Text colour is given as "r,g,b"; any other token count yields null and the look and feel
     * colour is used instead.
     */
    private Color parseColor(ConfigNode room) {
        String RGB = (String) room.getProperty(FLOOR_ROOM_COLOR);
        if (RGB == null || RGB.length() == 0) {
            return null;
        }
        StringTokenizer tokens = new StringTokenizer(RGB, ",");
        if (tokens.countTokens() != 3) {
            return null;
        }
        int r = Integer.parseInt(tokens.nextToken().trim());
        int g = Integer.parseInt(tokens.nextToken().trim());
        int b = Integer.parseInt(tokens.nextToken().trim());

        return new Color(r, g, b);
    }

    /**
     * A token that is not a number is logged and left as 0 in the result.
     */
    private int[] parseString(String coord) {
        coord = coord.trim();
        StringTokenizer sTok = new StringTokenizer(coord, ", ");
        int[] arr = new int[sTok.countTokens()];
        for (int i = 0; i < arr.length; i++) {
            String t = sTok.nextToken();
            try {
                arr[i] = Integer.parseInt(t);
            }
            catch (Exception ex) {
                Logger.error("Incorrect coordinate string: " + coord, ex);
            }
        }
        return arr;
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

    private void createPanel() {
        panel = new KPanel(null, "ControlScreen " + type + ", " + id); //$NON-NLS-1$
        panel.setSize(792, 324);

        pageTitle = new KPageTitle(getName(), Insets.getInsets(2, 0, 9, 4));

        if (KPanelUIImpl.SCREEN_BACKGROUND != null) {
            panel.setBackground(KPanelUIImpl.SCREEN_BACKGROUND);
            panel.setOpaque(true);
            pageTitle.setOpaque(true);
        }

        pageTitleText = pageTitle.getText();
        panel.add(pageTitle);

        // empty panel that is shown in case there is no access to the real one
        emptyPanel = new KPanel(null, "empty panel"); //$NON-NLS-1$
    }

    private KPanel createViewPanel() {
        KPanel viewPanel = new KPanel(null, "view panel"); //$NON-NLS-1$
        viewPanel.setBounds(597 + borderHorizontalGap, 28, 191, 318);
        Image background = ImageManager.getImage("CP_CF", "CP_CF4.4.4");
        viewPanel.setBackgroundImage(background);
        viewPanel.setBackgroundImageDrawStyle(5);
        viewPanel.addFunctionLine(LookAndFeel.getLFColor("ControlFrame",
                "Function Line Neutral"));
        return viewPanel;
    }

    private KToggleButton createToggle(String title, int index) {
        KToggleButton toggle = new KToggleButton();
        toggle.setType(0);
        toggle.setStaticText(title);
        // Toggles are stacked vertically 54 pixels apart: 49 pixels high with a 5 pixel gap,
        // starting 2 pixels from the top.
        toggle.setBounds(0, 2 + index * 54, 191, 49);
        toggle.setHorizontalAlignment(2);
        toggle.setTextInsets(viewInsets);
        toggle.addMouseListener(this);
        toggle.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
        toggle.setToggledBackgroundColor(toggledBack);

        // The first toggle created becomes the selected view and its title is added to the page
        // title.
        if (currentView == null) {
            currentView = toggle;
            currentView.setToggled(true);
            pageTitle.setText(pageTitleText);
            pageTitle.appendTitle(currentView.getStaticText());
        }
        return toggle;
    }

    protected KLabel getLabelForApplication(ApplicationWrapperCF app, KControlFrameGUI gui) {
        KLabel label = gui.getRoomDisplay();
        label.setBackgroundImage(circle);
        label.setBackgroundImageDrawStyle(3);
        label.setVerticalAlignment(0);
        label.setHorizontalAlignment(0);
        label.setLocation(0, 0);
        label.setSize(gui.getWidth(), gui.getHeight());
        label.setVisible(true);
        label.setOpaque(false);
        label.addMouseListener(this);
        label.addMouseMotionListener(this);
        // Labels are kept per application so dispose can release them.
        labels.put(app, label);
        return label;
    }

    protected void configurationUpdated() {
        if (root != null) {
            // The screen works on the first child of the root config node.
            currentNode = root.getChildAt(0);
        }
    }

    /**
     * Called when a data point changes. Even data point ids carry the light status and odd ones
     * the window status of the room with id dpId / 2.
     */
    public void handleRequest(int dpId, Object data) {
        if (Logger.isDebugOn()) {
            Logger.debug("handleDP " + dpId + " = " + data + " for screen " + getType() + ", "
                + getInstanceId());
        }
        // Data point ids come in pairs per room: dpId 2*n is the light and 2*n+1 the window of
        // global room n, so dpId 7 maps to room 3 (window). Room ids are numbered across all
        // floors in initPlan order.
        int roomID = dpId / 2;
        int foundRooms = 0;
        int floorIndex;

        // Walks the floors summing their room counts until the running total passes roomID.
        // Example: floors with 3 and 4 rooms, roomID 5: after floor 0 the total is 3, after floor
        // 1 it is 7 > 5, so floorIndex is 1. If roomID is beyond all rooms the loop ends with
        // floorIndex == floorLayouts.length.
        for (floorIndex = 0; floorIndex < floorLayouts.length; floorIndex++) {
            foundRooms += floorLayouts[floorIndex].getRoomsCount();
            if (foundRooms > roomID) {
                break;
            }
        }

        if (Logger.isDebugOn()) {
            Logger.debug("changed DP: " + dpId + " -> roomID: " + roomID + " -> floor: "
                + floorIndex);
        }
        boolean value = ((Boolean) data).booleanValue();
        // Even ids are light status, odd ids window status, matching readLightStatus and
        // readWindowStatus.
        if (dpId % 2 == 0) {
            if (Logger.isDebugOn()) {
                Logger.debug("  light: " + value);
            }
            setLightStatus(floorIndex, roomID, value);
        }
        else {
            if (Logger.isDebugOn()) {
                Logger.debug("  window: " + value);
            }
            setWindowStatus(floorIndex, roomID, value);
        }
    }

    /**
     * Called when the access level is changed
     */
    public void accessLevelChanged() {
        if (currentPanel == null) {
            return;
        }
        int currentAccessLevel = currentPanel.getAccessLevel();
        // Child 0 of panel is always the page title and child 1 the content panel, so replacing
        // index 1 swaps the visible content. Every path that changes content relies on this order
        // from createPanel and the init methods.
        panel.remove(1);
        if (AccessControl.getCurrentLevel() >= currentAccessLevel) {
            panel.add(currentPanel, 1);
        }
        else {
            panel.add(emptyPanel, 1);
        }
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

    public void stateChanged(ChangeEvent e) {

        // panel used for swap control screens
        if (e.getSource() instanceof KSwapComposite) {
            int number = e.getValue();
            KPanel temp = null;
            // A swap index with no matching panel shows the empty panel instead of failing.
            if (panels.size() < number + 1) {
                temp = emptyPanel;
            }
            else {
                currentPanel = (KPanel) panels.elementAt(number);
                temp = currentPanel;
            }
            panel.remove(1);
            panel.add(temp, 1);
            pageTitle.setText(pageTitleText);
            pageTitle.appendTitle(swapComposite.getActiveControlText());
        }
    }

    /* mouseListener functions */
    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // panel used for room and plan control screen
        if (((Event) e).getSource().equals(currentPanel)) {
            if (visibleComponent != null) {
                visibleComponent.getComponent(0).setVisible(false);
                visibleComponent.getComponent(1).setVisible(true);
                visibleComponent.getComponent(1).setBackgroundImage(circle);
            }
            closeTimer.stop();
        }
        else if (((Event) e).getSource() instanceof KToggleButton) {
            KToggleButton toggle = (KToggleButton) ((Event) e).getSource();
            currentView.setToggled(false);
            currentView = toggle;
        }

        // panel used for room control screen
        else {
            PComponent source = ((PComponent) ((Event) e).getSource()).getParent();
            // Converts the event position into currentPanel coordinates by adding the wrapper's
            // offset, so the panel's children can be hit-tested.
            int x = e.getX() + source.getX();
            int y = e.getY() + source.getY();
            double centerX = source.getWidth() / 2.0;
            double centerY = source.getHeight() / 2.0;
            // Squared distance from the frame centre is compared with sqRadius, 23 squared, so
            // presses more than 23 pixels from the centre miss the bubble without taking a square
            // root.
            double sqDistance = (centerX - e.getX()) * (centerX - e.getX()) + (centerY - e.getY())
                    * (centerY - e.getY());
            if (sqDistance > sqRadius) {
                if (!source.equals(visibleComponent) && visibleComponent != null) {
                    visibleComponent.getComponent(0).setVisible(false);
                    visibleComponent.getComponent(1).setVisible(true);
                    visibleComponent.getComponent(1).setBackgroundImage(circle);
                }
                return;
            }
            for (int i = 0; i < currentPanel.getComponentCount(); i++) {
                PComponent comp = currentPanel.getComponent(i);
                if (comp.getX() <= x && comp.getX() + comp.getWidth() >= x && comp.getY() <= y
                        && comp.getY() + comp.getHeight() >= y) {
                    // Child 1 of a frame wrapper is its bubble label and child 0 the control frame
                    // UI, as added in initRoom.
                    highlightedLabel = comp.getComponent(1);
                    highlightedLabel.setBackgroundImage(circleHili);
                    return;
                }
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (((Event) e).getSource() instanceof KToggleButton) {
            // The toggle's position in the view panel equals its panel index, since toggles and
            // panels are added in the same order.
            int index = ((PComponent) currentView).getParent().getComponentIndex(currentView);
            currentPanel = (KPanel) panels.elementAt(index);
            if (ROOM.equals(screenType)) {
                Byte closeTime = (Byte) closingTimesCache.get(new Integer(index));
                // The old timer stops sending to this listener before it is replaced with one
                // using the selected room's delay.
                closeTimer.removeActionListener(this);
                closeTimer = new Timer(closeTime.byteValue() * 1000, this);
                closeTimer.stop();
            }
            panel.remove(1);
            panel.add(currentPanel, 1);
            if (visibleComponent != null) {
                visibleComponent.getComponent(0).setVisible(false);
                visibleComponent.getComponent(1).setVisible(true);
                visibleComponent.getComponent(1).setBackgroundImage(circle);
            }
            pageTitle.setText(pageTitleText);
            pageTitle.appendTitle(currentView.getStaticText());
        }

        else {
            double centerX = singleFrameSize.width / 2.0;
            double centerY = singleFrameSize.height / 2.0;
            double sqDistance = (centerX - e.getX()) * (centerX - e.getX()) + (centerY - e.getY())
                    * (centerY - e.getY());

            PComponent source = ((PComponent) ((Event) e).getSource()).getParent();
            int x = e.getX() + source.getX();
            int y = e.getY() + source.getY();

            for (int i = 0; i < currentPanel.getComponentCount(); i++) {
                PComponent comp = currentPanel.getComponent(i);
                if (comp.getX() <= x && comp.getX() + comp.getWidth() >= x && comp.getY() <= y
                        && comp.getY() + comp.getHeight() >= y) {
                    int currentX = x - comp.getX();
                    int currentY = y - comp.getY();
                    centerX = comp.getWidth() / 2.0;
                    centerY = comp.getHeight() / 2.0;
                    sqDistance = (centerX - currentX) * (centerX - currentX) + (centerY - currentY)
                            * (centerY - currentY);
                    if (sqDistance < sqRadius) {
                        if (visibleComponent != null && !visibleComponent.equals(comp)) {
                            visibleComponent.getComponent(0).setVisible(false);
                            visibleComponent.getComponent(1).setVisible(true);
                            visibleComponent.getComponent(1).setBackgroundImage(circle);
                        }
                        visibleComponent = comp;
                        visibleComponent.getComponent(0).setVisible(true);
                        visibleComponent.getComponent(1).setVisible(false);
                        // A delay of 0 means the bubble stays open with no automatic closing.
                        if (closeTimer.getDelay() != 0) {
                            closeTimer.start();
                        }
                        return;
                    }
                }
            }
        }

    }

    public void mouseDragged(MouseEvent e) {
        PComponent source = ((PComponent) ((Event) e).getSource()).getParent();
        int x = e.getX() + source.getX();
        int y = e.getY() + source.getY();
        double centerX = source.getWidth() / 2.0;
        double centerY = source.getHeight() / 2.0;
        double sqDistance = (centerX - e.getX()) * (centerX - e.getX()) + (centerY - e.getY())
                * (centerY - e.getY());
        // Leaving the bubble or its wrapper while dragging removes the highlight.
        if ((e.getX() >= source.getWidth() || e.getY() >= source.getHeight() || e.getX() < 0
                || e.getY() < 0 || sqDistance > sqRadius)
            && highlightedLabel != null) {
            highlightedLabel.setBackgroundImage(circle);
        }
        for (int i = 0; i < currentPanel.getComponentCount(); i++) {
            PComponent comp = currentPanel.getComponent(i);
            if (comp.getX() <= x && comp.getX() + comp.getWidth() >= x && comp.getY() <= y
                    && comp.getY() + comp.getHeight() >= y) {
                int currentX = x - comp.getX();
                int currentY = y - comp.getY();
                centerX = comp.getWidth() / 2.0;
                centerY = comp.getHeight() / 2.0;
                sqDistance = (centerX - currentX) * (centerX - currentX) + (centerY - currentY)
                        * (centerY - currentY);
                if (sqDistance < sqRadius) {
                    highlightedLabel = comp.getComponent(1);
                    highlightedLabel.setBackgroundImage(circleHili);
                    return;
                }
            }
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    // actionListener functions
    public void actionPerformed(ActionEvent e) {
        if (((Event) e).getSource().equals(closeTimer)) {
            if (visibleComponent != null) {
                visibleComponent.getComponent(0).setVisible(false);
                visibleComponent.getComponent(1).setVisible(true);
                visibleComponent.getComponent(1).setBackgroundImage(circle);
            }
            closeTimer.stop();
        }
    }

    // kactionListener functions
    public void longPress(KAction action) {

    }

    public void risingEdge(KAction action) {
        // Action type 4 restarts the close countdown; any other action stops it while the user
        // operates the frame.
        if (action.getActionType() == 4) {
            if (closeTimer.getDelay() != 0) {
                closeTimer.restart();
            }
        }
        else {
            closeTimer.stop();
        }
    }

    public void releasedLong(KAction action) {
        if (closeTimer.getDelay() != 0) {
            closeTimer.start();
        }
    }

    public void releasedShort(KAction action) {
        if (closeTimer.getDelay() != 0) {
            closeTimer.start();
        }
    }

    public StateNode getState() {
        StateNode pbNode = new StateNode();
        pbNode.setName(getType());
        pbNode.setProperty("@DS_TITLE_TEXT", pageTitle.getText());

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
            // checks if room control bubble is open
            int x = -1;
            int y = -1;
            // Bubble position is saved 1-based in the same column and row order as the config
            // cells, or -1 when no bubble is open.
            if (visibleComponent != null && visibleComponent.getComponent(0).isVisible()) {
                KControlScreenLayout layout = (KControlScreenLayout) currentPanel.getLayout();
                Point position = (Point) layout.getConstraints(visibleComponent);
                // The layout constraint holds the row in x and the column in y, as used when
                // adding wrappers.
                x = position.x + 1;
                y = position.y + 1;
                // The point is given back to the Point pool after use.
                Point.recycle(position);
            }
            roomNode.setProperty("@DS_OPEN_BUBBLE_X", new Integer(x));
            roomNode.setProperty("@DS_OPEN_BUBBLE_Y", new Integer(y));
            pbNode.addChild(roomNode);
        }
        else if (PLAN.equals(screenType)) {
            StateNode planNode = new StateNode();
            planNode.setName(PLAN);
            pbNode.addChild(planNode);
            int floorRooms;
            int roomGlobalIndex = 0;
            for (int floorIndex = 0; floorIndex < floorLayouts.length; floorIndex++) {
                floorRooms = floorLayouts[floorIndex].getRoomsCount();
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
     * Sets the access level of a room on the given floor layout
     */
    public void setAccessLevel(int floorIndex, int roomID, int level) {
        if (floorLayouts != null) {
            floorLayouts[floorIndex].setRoomAccessLevel(roomID, level);
        }
    }

    /**
     * Sets the state display of a room on the given floor layout
     */
    public void setStateDisplay(int floorIndex, int roomID, int stateDisplay) {
        if (Logger.isDebugOn()) {
            Logger.debug("State Display for room " + roomID + " = " + stateDisplay);
        }
        if (floorLayouts != null) {
            floorLayouts[floorIndex].setRoomStateDisplay(roomID, stateDisplay);
        }
    }

    /**
     * Sets the light status of a room on the given floor layout
     */
    public void setLightStatus(int floorIndex, int roomID, boolean isOn) {
        if (Logger.isDebugOn()) {
            Logger.debug("LightStatus for room " + roomID + " = " + isOn);
        }
        if (floorLayouts != null) {
            floorLayouts[floorIndex].setRoomLight(roomID, isOn);
        }
    }

    /**
     * Sets the window status of a room on the given floor layout
     */
    public void setWindowStatus(int floorIndex, int roomID, boolean isOpen) {
        if (Logger.isDebugOn()) {
            Logger.debug("WindowStatus for room " + roomID + " = " + isOpen);
        }
        if (floorLayouts != null) {
            floorLayouts[floorIndex].setRoomWindow(roomID, isOpen);
        }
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
        String type = (String) e.getProperty("configType");
        KApplication application = Activator.appManager.getApplication(type, -1);
        if (application == null) {
            throw new IllegalArgumentException("Control Screen " + getType() + ", "
                + getInstanceId() + " cannot find control frame application: "
                + type + " " + id);
        }

        PComponent ui = application.getUI();
        if (application.isFullScreen()) {
            // get compact version of active full screen
            KCompactApplication compactApp = application.getCompactApplication();
            if (Logger.isDebugOn()) {
                Logger.debug("show compact application of " + application + " = "
                    + compactApp);
            }
            if (compactApp != null) {
                ui = ((KApplication) compactApp).getUI();
            }
            else {
                throw new RuntimeException("cannot get compact application for "
                    + type);
            }
        }
        if (Logger.isDebugOn()) {
            Logger.debug("-> " + ui);
        }
        // Replaces the compact app frame in place: the old wrapper is removed and a new one is
        // added at the same column with the fresh UI.
        currentPanel.remove(cfWrapper);
        cfWrapper = new KPanel(null, CONTROL_FRAME + " " + type + ", -1, "
            + compactAppColumn);
        cfWrapper.setOpaque(true);
        currentPanel.add(cfWrapper, Point.getPoint(0, compactAppColumn - 1));
        cfWrapper.setSize(ui.getMinimumSize());
        cfWrapper.add(ui);
    }

    public class ClickListener implements Clickable {
        private final boolean isBubblePanel;

        public ClickListener(boolean isBubblePanel) {
            this.isBubblePanel = isBubblePanel;
        }

        /**
         * In a room screen a tick sounds when a bubble is open or the click is on a bubble
         * wrapper; other screen types never tick.
         */
        public boolean playTickAt(int x, int y) {
            if (ROOM.equals(screenType)) {
                if (visibleComponent != null && visibleComponent.getComponent(0).isVisible()) {
                    return true;
                }
                return isBubblePanel;
            }
            return false;
        }
    }

}
