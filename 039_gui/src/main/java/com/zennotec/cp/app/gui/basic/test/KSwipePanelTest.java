/*
 * Builds a demo scene around a KSwipePanel that holds four pages: a button panel, a checkbox
 * panel, an empty panel and a full-size red label. The panel's swipe navigation sits below it,
 * next to three push buttons that jump the navigation to page indices 0, 1 and 3. main prints
 * every "cp." system property and initializes QApplication before constructing the test, because
 * the KTest constructor builds the shared scene and view widgets. It then runs the Qt event loop,
 * optionally with forced repaints for fps measurement.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSwipeNavigation;
import com.zennotec.cp.app.gui.basic.KSwipePanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;

import java.util.Iterator;
import java.util.Map;

public class KSwipePanelTest extends KTest {

	private static KSwipePanel rootPanel;
	private static KPanel panelButtons;
	private static KPanel panelCheckboxes;
	private static KPanel panelCF;
	private static KLabel labelRTC;
	static QTimer viewUpdateTimer;
	static FpsTracker appViewTracker;

	protected void createKTest(QGraphicsScene scene) {
		
		// add root panel
		rootPanel = new KSwipePanel();
		
		// set panel bounds
		rootPanel.setCellInsets(new KInsets(5,5,5,5));
		QColor swipeColor = new QColor(111,111,111);
        rootPanel.setBackground(new QColor(0,0,0));
        // Insets the panel 100 px from the left and top. It ends 100 px short of the right edge
        // and 130 px short of the bottom, so on an 800x480 screen it is 600x250 at (100,100).
        rootPanel.setBounds(100, 100, KUtils.getScreenSizeF().width()-200,KUtils.getScreenSizeF().height()-230);
        rootPanel.addKChangeListener(new KChangeListener(){
			public void stateChanged(KChangeEvent event) {
				System.out.println("Position Changed: " + event.getValue());
			}
        });
		scene.addItem(rootPanel);
		
		// sizing
		QSizeF size = rootPanel.getSize().clone();
		size.setHeight(size.height() - 10);
		size.setWidth(size.width() - 10);
		
		panelButtons = new KPanel("Buttons");
		panelButtons.setSize(size);
		panelButtons.setBackground(swipeColor);
		KPushButtonTest.createPanel(panelButtons);
		rootPanel.add(panelButtons);

		panelCheckboxes = new KPanel("Checkboxes");
		panelCheckboxes.setSize(size);
		panelCheckboxes.setBackground(swipeColor);
		KCheckBoxTest.createPanel(panelCheckboxes);
		rootPanel.add(panelCheckboxes);

		panelCF = new KPanel("CF");
		panelCF.setSize(size);
		panelCF.setBackground(swipeColor);
		rootPanel.add(panelCF);
		
		labelRTC = new KLabel("LABEL");
		labelRTC.setPropagateMouseEvents(true);
		// Unlike the other pages, the label takes the unreduced panel size.
		labelRTC.setSize(rootPanel.getSize());
		labelRTC.setBackground(new QColor(222,2,2));
		rootPanel.add(labelRTC);

		/*
		 * Swipe Navigation
		 */
		final KSwipeNavigation swipeNavigation = rootPanel.getSwipeNavigation(null);
		// Read after the panel was added to the scene, so the rectangle is in scene coordinates.
		// The navigation is centred using the panel width and placed 20 px below the panel's
		// bottom, so a bottom of 350 puts it at y 370 and the buttons at y 390.
		QRectF swipeBounds = rootPanel.sceneBoundingRect();
        swipeNavigation.setPosition((swipeBounds.width() - swipeNavigation.boundingRect().width())/2, swipeBounds.bottom()+20);

		/*
		 * Test swipe panel with buttons
		 */
		KPushButton button = new KPushButton("First Page", false);
		button.setBounds(20, swipeBounds.bottom()+40, 150, 40);
		scene.addItem(button);
		button.addKActionListener(new KActionAdapter(){
			public void risingEdge(KAction event) {
				swipeNavigation.setCurrentPage(0);
			}
		});
		button = new KPushButton("Second Page", false);
		button.setBounds(220, swipeBounds.bottom()+40, 150, 40);
		scene.addItem(button);
		button.addKActionListener(new KActionAdapter(){
			public void risingEdge(KAction event) {
				swipeNavigation.setCurrentPage(1);
			}
		});
		button = new KPushButton("Last Page", false);
		button.setBounds(400, swipeBounds.bottom()+40, 150, 40);
		scene.addItem(button);
		button.addKActionListener(new KActionAdapter(){
			public void risingEdge(KAction event) {
				// Index 3 pairs "Last Page" with the fourth of the four pages added above.
				swipeNavigation.setCurrentPage(3);
			}
		});
	}

	public static void main(String[] args) {
		Iterator it = System.getProperties().entrySet().iterator();
		System.out.println("----------------------------");
		while(it.hasNext()){
			Map.Entry en = (Map.Entry) it.next();
			// The cast assumes every property key is a String; any other key type would throw
			// ClassCastException.
			String key = (String) en.getKey();
			if(key.startsWith("cp.")){
				System.out.println(key + "=" + en.getValue());
			}
		}
		System.out.println("----------------------------");
		// Standard Qt options select the raster graphics system, an 800x480 window at the origin
		// and the windows style.
		QApplication.initialize(new String[]{"-graphicssystem","raster","-geometry", "800x480+0+0", "-style", "windows"});
		
		final KSwipePanelTest ktest = new KSwipePanelTest();
		ktest.createKTest(scene);
		graphicsView.show();
		if(TEST_FPS){
			// invokeLater defers the setup until the event loop is running, after the view has
			// been shown.
			QCoreApplication.invokeLater(new Runnable() {
				public void run() {
					appViewTracker = new FpsTracker(graphicsView);
					graphicsView.viewport().installEventFilter(appViewTracker);
					System.out.println("[TEST] Installed fps tracker on " + graphicsView);
					viewUpdateTimer = new QTimer();
					System.out.println("[TEST] Forced Measuring TEST FPS...");
					viewUpdateTimer.timeout.connect(graphicsView.viewport(),"update()");
					// An interval of 0 fires whenever the event loop is idle, so the viewport
					// repaints continuously and the tracker sees the maximum frame rate.
					viewUpdateTimer.start(0);
				}
			});
		}
       
		System.out.println("QApplication.exec()");
		// exec blocks until the application quits and returns its exit code.
		int res = QApplication.exec();
		System.out.println("QApplication.exec() -> " + res);
	}

	
}
