/*
 * Builds a Qt Jambi demo with a strip of menus in a KScrollPanel and a root panel whose content
 * can be swapped between two child panels. createKTest first builds the menu strip with
 * createPanel. With the flags as set, the vertical createScrollCellPanel path is not taken. It
 * then creates the static root, button and CF panels, filling the button panel from the
 * push-button and check-box demos. The two items of the "Apps" menu read those static panels when
 * pressed and start an ApplicationTransitionAnimation between them. main prints the "cp."
 * properties, starts Qt, and optionally installs a frame-rate tracker driven by a zero-interval
 * repaint timer.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.additional.ApplicationTransitionAnimation;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPixmap;

import java.util.Iterator;
import java.util.Map;

public class KScrollPanelTest extends KTest {

    /**
     * Both flags are false, so createKTest always falls through to createPanel. Setting
     * VERTICAL_SCROLL alone selects the vertical cell layout.
     */
    private static final boolean HORIZONTAL_SCROLL = false;
    private static final boolean VERTICAL_SCROLL = false;
    
    /**
     * Every menu is made this wide, and the x position advances by 145, leaving a 5-unit gap
     * between neighbours.
     */
    public static final int MENU_WIDTH = 140;
    /**
     * These panels are static because the anonymous listeners built in the static createPanel read
     * them. They are assigned later in createKTest, so they are only used when a menu item fires.
     */
    private static KPanel rootPanel;
    private static KPanel panelButtons;
    private static KPanel panelCF;
    
    /**
     * Kept in static fields so the timer and tracker stay referenced after the deferred runnable
     * in main returns.
     */
    static QTimer viewUpdateTimer;
    static FpsTracker appViewTracker;
    
    public KScrollPanelTest() {
    }

    /**
     * Lays out a 75-high horizontal scroll strip near the bottom of the scene and fills it with
     * MENU_COUNT menus. The first four menus are configured by hand and the rest in a loop.
     */
    public static void createPanel(QGraphicsScene scene) {
        // orientation 1 = horizontal
        KScrollPanel scroll = new KScrollPanel(1, true);
        scroll.setBackground(new QColor(89, 98, 122));
        scroll.setSize(scene.width(), 75);
        // The strip's top is 40 plus its own height above the scene bottom. For a 480-high scene
        // that gives y = 480 - (75 + 40) = 365.
        scroll.setPosition(0, scene.height() - (scroll.boundingRect().height() + 40));
        scene.addItem(scroll);
        
        // The fog rectangle covers the whole width and everything above the strip and its 40-unit
        // margin. It is set on the other menus but not on menu1.
        QRectF fogBoundingRect = new QRectF(0, 0, scene.width(), scene.height() - scroll.boundingRect().height() - 40);
        
        double xPos = 5;
        double yPos = 2;
        double menuWidth = MENU_WIDTH;
        QPixmap ICON = KTest.getQPixmap("fan.png");
        // allMenus[0..3] are filled unconditionally, so MENU_COUNT must be at least 4 or this
        // method throws ArrayIndexOutOfBoundsException.
        KMenu[] allMenus = new KMenu[MENU_COUNT];
        KMenu menu1 = new KMenu("Apps", ICON, false);
        menu1.setVerticalArrangement(true);
        
        if (!NO_ANIMATION){
        KIconAnimation iconAnim = new KIconAnimation(ROTATION_FRAMES);
        menu1.setIconAnimation(iconAnim);
        iconAnim.start(ROTATION_DURATION);
        }
        menu1.setFeedbackBackgroundBrush(new QBrush(new QColor(222, 2, 2)));
        menu1.setSize(menuWidth, 70);
        menu1.setPosition(xPos, yPos);
        menu1.addVisibleItem(scroll);
        menu1.setShowLockIcon(true);
        menu1.setAccessLevel(1);
        allMenus[0] = menu1;
        final KMenuItem mitem1 = new KMenuItem("Open Buttons, Open Buttons, Open Buttons", ICON);
        menu1.addItem(mitem1);
        // The first item starts out selected.
        menu1.setSelectedMenuItem(mitem1);
        final KMenuItem mitem2 = new KMenuItem("Open CF", ICON);
        menu1.addItem(mitem2);
        // Both items share one pattern. When its item is the selected one, the panel to be shown
        // is reset to (0, 0) and a transition under rootPanel is started. The two listeners pass
        // panelButtons and panelCF in opposite order.
        mitem1.addKActionListener(new KActionAdapter() {
            public void risingEdge(KAction action) {
                if (mitem1.isSelectedItem()){
                    panelButtons.setPosition(0, 0);
                    ApplicationTransitionAnimation appAnim = new ApplicationTransitionAnimation(rootPanel, panelCF, panelButtons, null, true);
                    appAnim.start();
                }
            }
        });
        mitem2.addKActionListener(new KActionAdapter() {
            public void risingEdge(KAction action) {
                if (mitem2.isSelectedItem()){
                    panelCF.setPosition(0, 0);
                    ApplicationTransitionAnimation appAnim = new ApplicationTransitionAnimation(rootPanel, panelButtons, panelCF, null, true);
                    appAnim.start();
                }
            }
        });
        
        // Menu x positions run 5, 150, 295, 440, and the loop continues from 585 in steps of 145.
        xPos += 145;
        KMenu menu2 = new KMenu("Menu 2", ICON, false);
        if (!NO_ANIMATION){
        KIconAnimation iconAnim = new KIconAnimation(ROTATION_FRAMES);
        menu2.setIconAnimation(iconAnim);
        iconAnim.start(ROTATION_DURATION);
        }
        menu2.setFeedbackBackgroundBrush(new QBrush(new QColor(222, 2, 2)));
        menu2.setVerticalArrangement(true);
        menu2.setSize(menuWidth, 70);
        menu2.setPosition(xPos, yPos);
        menu2.setFogBoundingRect(fogBoundingRect);
        menu2.setPressedFont(KSkinManager.getFont("Flyout", "Font"));
        allMenus[1] = menu2;
        KMenuItem item1 = new KMenuItem("Menu Item 111111111111111111111111111");
        item1.setAdditionalText("00:00");
        item1.setShowLockIcon(true);
        item1.setSize(250, 40);
        menu2.addItem(item1);
        KMenuItem item2 = new KMenuItem("Menu Item 2"); 
        item2.setSize(250, 40);
        menu2.addItem(item2);
        KMenuItem item3 = new KMenuItem("Menu Item 3"); 
        item3.setSize(250, 40);
        menu2.addItem(item3);
        
        
        xPos += 145;
        KMenu menu3 = new KMenu("Menu RTL", ICON, false);
        if (!NO_ANIMATION){
        KIconAnimation iconAnim = new KIconAnimation(ROTATION_FRAMES);
        menu3.setIconAnimation(iconAnim);
        iconAnim.start(ROTATION_DURATION);
        }
        menu3.setFeedbackBackgroundBrush(new QBrush(new QColor(222, 2, 2)));
        menu3.setVerticalArrangement(true);
        // Both the menu and each of its items are set right-to-left, with left horizontal
        // alignment and explicit insets.
        menu3.setRTL(true);
        menu3.setSize(menuWidth, 70);
        menu3.setPosition(xPos, yPos);
        menu3.setFogBoundingRect(fogBoundingRect);
        allMenus[2] = menu3;
        item1 = new KMenuItem("Menu Item 1----------------------------2", ICON); 
        item1.setAdditionalText("00:00");
        item1.setRTL(true);
        item1.setHorizontalAlignment(KPushButton.ALIGNMENT_LEFT);
        item1.setInsets(new KInsets(10,0,0,10));
        item1.setSize(250, 40);
        menu3.addItem(item1);
        item2 = new KMenuItem("Menu Item 2", ICON); 
        item2.setRTL(true);
        item2.setInsets(new KInsets(0,0,0,10));
        item2.setHorizontalAlignment(KPushButton.ALIGNMENT_LEFT);
        item2.setSize(250, 40);
        menu3.addItem(item2);
        item3 = new KMenuItem("Menu Item 3", ICON); 
        item3.setRTL(true);
        item3.setInsets(new KInsets(0,0,0,10));
        item3.setHorizontalAlignment(KPushButton.ALIGNMENT_LEFT);
        item3.setSize(250, 40);
        menu3.addItem(item3);
        
        xPos += 145;
        KMenu menu4 = new KMenu("Menu 4", ICON, false);
        if (!NO_ANIMATION){
        KIconAnimation iconAnim = new KIconAnimation(ROTATION_FRAMES);
        menu4.setIconAnimation(iconAnim);
        iconAnim.start(ROTATION_DURATION);
        }
        menu4.setFeedbackBackgroundBrush(new QBrush(new QColor(222, 2, 2)));
        menu4.setSize(menuWidth, 70);
        menu4.setPosition(xPos, yPos);
        menu4.setVerticalArrangement(true);
        menu4.setFogBoundingRect(fogBoundingRect);
        allMenus[3] = menu4;
        item1 = new KMenuItem("Menu Item 1"); 
        item1.setSize(250, 40);
        menu4.addItem(item1);
        item2 = new KMenuItem("Menu Item 2"); 
        item2.setSize(250, 40);
        menu4.addItem(item2);
        item3 = new KMenuItem("Menu Item 3"); 
        item3.setSize(250, 40);
        menu4.addItem(item3);
        
        
        xPos += 145;
        // Creates the remaining MENU_COUNT - 4 menus, labelled from "Menu 5" up. Each has four
        // items and fills slots 4 onward of allMenus.
        for (int i = 0; i < allMenus.length - 4; i++) {
            KMenu menu = new KMenu("Menu " + (5 + i), ICON, false);
            if (!NO_ANIMATION){
            KIconAnimation iconAnim = new KIconAnimation(ROTATION_FRAMES);
            menu.setIconAnimation(iconAnim);
            iconAnim.start(ROTATION_DURATION);
            }
            menu.setFeedbackBackgroundBrush(new QBrush(new QColor(222, 2, 2)));
            menu.setSize(menuWidth, 70);
            menu.setPosition(xPos, yPos);
            menu.setVerticalArrangement(true);
            menu.setFogBoundingRect(fogBoundingRect);
            allMenus[4+i] = menu;
            
            item1 = new KMenuItem("Menu Item 1"); 
            item1.setSize(250, 40);
            menu.addItem(item1);
            item2 = new KMenuItem("Menu Item 2"); 
            item2.setSize(250, 40);
            menu.addItem(item2);
            item3 = new KMenuItem("Menu Item 3"); 
            item3.setSize(250, 40);
            menu.addItem(item3);
            item1 = new KMenuItem("Menu Item 4"); 
            item1.setSize(250, 40);
            menu.addItem(item1);
            
            xPos += 145;
        }
        int allWidth = 5;
        for (int i = 0; i < allMenus.length; i++) {
            allWidth += (int) (allMenus[i].getWidth() + 5);
        }
        // The whole array is handed to the scroll panel in one call, after every menu has been
        // positioned.
        scroll.add(allMenus);
        
    }
    
    /**
     * An alternative layout in which the orientation is passed as 2 for vertical and 1 for
     * horizontal. Each menu is added to the scroll panel as soon as it is built, and its icon
     * animation always runs.
     */
    public static void createScrollCellPanel(QGraphicsScene scene, boolean vertical) {
        // orientation 2 = vertical, 1 = horizontal
        KScrollPanel scroll = new KScrollPanel(vertical ? 2 : 1, true);
        // In vertical mode the panel is 150 wide and full height, placed 5 units in from the right
        // edge at x = width - 155.
        if (vertical){
            scroll.setSize(150, scene.height());
            scroll.setPosition(scene.width() - 155, 0);
        }else{
            scroll.setSize(scene.width(), 75);
            scroll.setPosition(0, scene.height() - (scroll.boundingRect().height() + 40));
        }
        scene.addItem(scroll);
        
        QRectF fogBoundingRect = new QRectF(0, 0, scene.width(), scene.height() - scroll.boundingRect().height() - 40);
        
        double xPos = 5;
        double yPos = 2;
        double menuWidth = MENU_WIDTH;
        QPixmap ICON = KTest.getQPixmap("fan.png");
        KMenu[] allMenus = new KMenu[MENU_COUNT];
        for (int i = 0; i < allMenus.length; i++) {
            KMenu menu = new KMenu("Menu " + (1 + i), ICON);
            KIconAnimation iconAnim = new KIconAnimation(ROTATION_FRAMES);
            menu.setIconAnimation(iconAnim);
            iconAnim.start(ROTATION_DURATION);
            menu.setSize(menuWidth, 70);
            menu.setPosition(xPos, yPos);
            menu.setVerticalArrangement(true);
            menu.setFogBoundingRect(fogBoundingRect);
            
            scroll.add(menu);
            allMenus[i] = menu;
            
            KMenuItem item1 = new KMenuItem("Menu Item 1"); 
            item1.setSize(250, 40);
            menu.addItem(item1);
            KMenuItem item2 = new KMenuItem("Menu Item 2"); 
            item2.setSize(250, 40);
            menu.addItem(item2);
            KMenuItem item3 = new KMenuItem("Menu Item 3"); 
            item3.setSize(250, 40);
            menu.addItem(item3);
            KMenuItem item4 = new KMenuItem("Menu Item 4"); 
            item4.setSize(250, 40);
            menu.addItem(item4);
            
            xPos += 145;
        }
        // Starting at 5 and adding each menu width with no per-menu gap, four 140-wide menus would
        // give 5 + 560 = 565. The result becomes the width passed to setInnerBounds.
        int allWidth = 5;
        for (int i = 0; i < allMenus.length; i++) {
            allWidth += allMenus[i].getWidth() ;
        }
        scroll.setInnerBounds(100, 100, allWidth, 75);
        
    }
    
    /**
     * The menu strip is built first. Its listeners only read rootPanel, panelButtons and panelCF
     * when pressed, so the panels can be created afterwards. If HIDE_BUTTONS is set they are never
     * assigned.
     */
    protected void createKTest(QGraphicsScene scene) {
        if (!HIDE_MENUS){
        if (HORIZONTAL_SCROLL)
            createPanel(scene);
        else 
            if (VERTICAL_SCROLL)
                createScrollCellPanel(scene, true);
            else 
                createPanel(scene);
        }

        if (!HIDE_BUTTONS){
        rootPanel = new KPanel(); 
        ((QGraphicsItem)rootPanel).setFlag(QGraphicsItem.GraphicsItemFlag.ItemHasNoContents);
        // The root panel spans the screen width but stops 120 short of the bottom, the area where
        // the scroll strip is placed.
        rootPanel.setSize(KUtils.getScreenSizeF().width(), KUtils.getScreenSizeF().height() - 120);
        scene.addItem(rootPanel);
        
        panelButtons = new KPanel("Buttons PANEL");
        panelButtons.setSize(rootPanel.getSize());
        rootPanel.add(panelButtons);
        
        
        // panelCF is sized but not added here. It is only referenced when a menu item passes it to
        // a transition.
        panelCF = new KPanel("CF PANEL");
        panelCF.setSize(rootPanel.getSize());
        
        
        // Both demos add their controls into panelButtons, the panel visible at start.
        KPushButtonTest.createPanel(panelButtons);
        
        KCheckBoxTest.createPanel(panelButtons);
        }
    }

    public static void main(String[] args) {
        Iterator sysPropsIter = System.getProperties().entrySet().iterator();
        System.out.println("----------------------------");
        while(sysPropsIter.hasNext()){
            Map.Entry en = (Map.Entry)sysPropsIter.next();
            String key = (String)en.getKey();
            if (key.startsWith("cp.")){
                System.out.println(key + "=" + en.getValue());
            }
        }
        System.out.println("----------------------------");
        
        
        QApplication.initialize(new String[]{"-graphicssystem", "raster", 
                                            "-geometry", "800x480+0+0", "-style", "windows"});
        
        
        KScrollPanelTest ktest = new KScrollPanelTest();
        ktest.createKTest(scene);
        
        graphicsView.show();
        // Deferred to the event loop: the FpsTracker filters viewport events. A QTimer started
        // with interval 0 fires on every event-loop pass and calls viewport update(), forcing
        // continuous repaints to measure.
        if (TEST_FPS){
            QCoreApplication.invokeLater(new Runnable(){
                public void run() {
                    appViewTracker = new FpsTracker(graphicsView);
                    graphicsView.viewport().installEventFilter(appViewTracker);
                    System.out.println("[TEST] Installed fps tracker on " + graphicsView);
    
                    viewUpdateTimer = new QTimer();
                    System.out.println("[TEST] Forced Measuring TEST FPS...");
                    viewUpdateTimer.timeout.connect(graphicsView.viewport(), "update()");
                    viewUpdateTimer.start(0);
                }
            });
        }
        System.out.println("QApplication.exec()");
        // Blocks until the application quits, then prints the exit code.
        int res = QApplication.exec();
        System.out.println("QApplication.exec() -> " + res);
    }

}
