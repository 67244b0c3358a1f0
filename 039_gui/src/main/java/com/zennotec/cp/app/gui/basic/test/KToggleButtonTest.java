/*
 * Builds a demo scene of five toggle buttons and runs the Qt event loop on it. Each button shows a
 * different option: icons, right-to-left layout, insets, manual mode, and activation on release.
 * main prints the cp.* system properties and initializes QApplication. It then calls createKTest,
 * which adds a screen-sized root panel and hands off to createPanel to add the buttons. Listeners
 * log the first button's action events, copy the second button's toggle state onto the first, and
 * flip the manual-mode button's own state. When DUMP_FRS is set, a benchmark start is queued to
 * run once the event loop is running.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.Map;

public class KToggleButtonTest extends KTest {

	private KPanel rootPanel;

	/**
	 * Initializes the root layout and delegates to createPanel() to populate.
	 */
	protected void createKTest(QGraphicsScene scene) {
		// Create root panel.
		rootPanel = new KPanel();
		// Sized to the full screen so the root panel backs the whole scene.
		rootPanel.setSize(KUtils.getScreenSizeF());
		scene.addItem(rootPanel);

		createPanel(rootPanel);
	}

	/**
	 * Populates the given panel.
	 */
	public void createPanel(KPanel panel) {

		// Icons are loaded from classpath resources bundled with the UI package.
		final QPixmap icon1 = new QPixmap(
				"classpath:com/zennotec/cp/app/gui/basic/ui/images/a2.png");
		final QPixmap icon2 = new QPixmap(
				"classpath:com/zennotec/cp/app/gui/basic/ui/images/a3.png");

		// xPos stays fixed while yPos grows by 60 after each 50-high button, leaving a 10-unit
		// gap, so the buttons sit at y = 10, 70, 130, 190 and 250.
		double xPos = 10.0;
		double yPos = 10.0;

		final KToggleButton buttonIcon1 = new KToggleButton("Test 1", "Test 2",
				icon1, icon2, false);
		buttonIcon1.setSize(200, 50);
		buttonIcon1.setRTL(false);
		buttonIcon1.setPressedForeground(new QColor(222, 2, 2));
		// This listener only logs the four action events to the console.
		buttonIcon1.addKActionListener(new KActionAdapter() {

			@Override
			public void risingEdge(KAction action) {
				System.out.println("risingEdge");

			}

			@Override
			public void releasedShort(KAction action) {
				System.out.println("releasedShort");

			}

			@Override
			public void longPress(KAction action) {
				System.out.println("longPress");

			}

			@Override
			public void releasedLong(KAction action) {
				System.out.println("releasedLong");
			}

		});
		scene.addItem(buttonIcon1);
		buttonIcon1.setPos(xPos, yPos);

		yPos += 60;

		KToggleButton buttonIcon2 = new KToggleButton("RTL Test 1",
				"RTL Test 2", icon1, icon2, false);
		buttonIcon2.setSize(200, 50);
		buttonIcon2.setRTL(true);
		scene.addItem(buttonIcon2);
		// Final aliases let the anonymous listener below capture both buttons.
		final KToggleButton lbuttonIcon1 = buttonIcon1;
		buttonIcon2.setPos(xPos, yPos);
		final KToggleButton lbuttonIcon2 = buttonIcon2;
		buttonIcon2.addKActionListener(new KActionAdapter() {

			@Override
			public void risingEdge(KAction action) {
				// The first button follows the second: at each rising edge, whatever isToggled
				// reports for the RTL button is copied onto the first button.
				lbuttonIcon1.setToggled(lbuttonIcon2.isToggled());
			}

		});

		yPos += 60;

		KToggleButton insetsButton = new KToggleButton("Insets Clipping");
		insetsButton.setSize(200, 50);
		insetsButton.setInsets(new KInsets(10, 50, 10, 50));
		insetsButton.setRTL(true);
		scene.addItem(insetsButton);
		insetsButton.setPos(xPos, yPos);

		yPos += 60;

		// Declared final because its own listener refers back to it.
		final KToggleButton manualButton = new KToggleButton("Manual Mode");
		manualButton.setSize(200, 50);
		manualButton.setInsets(new KInsets(10, 10, 10, 10));
		manualButton.setManualMode(true);
		manualButton.addKActionListener(new KActionAdapter() {

			@Override
			public void releasedShort(KAction action) {
				// On each short release the listener inverts the toggle state itself, so this
				// button's state changes through this code path.
				manualButton.setToggled(!manualButton.isToggled());
			}

		});
		scene.addItem(manualButton);
		manualButton.setPos(xPos, yPos);

		yPos += 60;

		KToggleButton onReleaseButton = new KToggleButton("ActivateOnRelease");
		onReleaseButton.setSize(250, 50);
		onReleaseButton.setInsets(new KInsets(10, 10, 10, 10));
		// Activation on the rising edge is turned off, which this button's label describes as
		// activating on release.
		onReleaseButton.setActivateOnRisingEdge(false);
		scene.addItem(onReleaseButton);
		onReleaseButton.setPos(xPos, yPos);

		yPos += 60;

	}

	public static void main(String[] args) {
		// Only properties whose key starts with "cp." are printed, between two divider lines.
		Iterator sysPropsIter = System.getProperties().entrySet().iterator();
		System.out.println("----------------------------");
		while (sysPropsIter.hasNext()) {
			Map.Entry entry = (Map.Entry) sysPropsIter.next();
			String key = (String) entry.getKey();

			if (key.startsWith("cp.")) {
				System.out.println(key + "=" + entry.getValue());
			}
		}
		System.out.println("----------------------------");

		// QApplication must be initialized before any Qt scene or widget objects are created and
		// shown.
		QApplication.initialize(new String[] { "-graphicssystem", "raster",
				"-geometry", "800x480+0+0", "-style", "windows" });

		// scene and graphicsView are static members reached from this static method, shared with
		// createKTest.
		KTest test = new KToggleButtonTest();
		test.createKTest(scene);
		graphicsView.show();

		if (DUMP_FRS) {
			// invokeLater queues the benchmark start, so it runs only after exec below has started
			// the event loop.
			QCoreApplication.invokeLater(new Runnable() {
				public void run() {
					KBenchmarkTest.start();
					System.out.println(">> KBenchmarkTest STARTED");
				}
			});
		}

		System.out.println("QApplication.exec()");
		// exec blocks until the application quits and returns its exit code, which is then logged.
		int res = QApplication.exec();
		System.out.println("QApplication.exec() -> " + res);
	}
}
