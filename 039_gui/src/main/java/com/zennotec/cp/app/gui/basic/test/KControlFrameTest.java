/*
 * Shows one blind control in a standalone Qt window and turns its button actions into movement
 * start, step and stop calls, printing every callback to standard output. main sets the cp system
 * properties, initializes the skin manager, prints the cp.* properties, and starts QApplication
 * before it creates any scene or view. It then nests the application panel, which
 * drawTestComponents fills, inside a root panel covering the scene and shows the view. It can
 * schedule a benchmark, and it blocks in the Qt event loop until the application exits.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KBlindControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsView;

import java.util.Iterator;
import java.util.Map;

/**
 * Simple test for KControlFrame
 */
public class KControlFrameTest {

	/** for sample action listener (call stack output only) */
	static final KActionListener DUMMY_ACTION_LISTENER = new KActionListener() {
		// Each callback of this listener only prints the action it receives, so it can stand in
		// wherever a KActionListener is needed.
		@Override
		public void risingEdge(final KAction action) {
			System.out.println("risingEged: " + action); //$NON-NLS-1$
		}

		@Override
		public void releasedShort(final KAction action) {
			System.out.println("releasedShort: " + action); //$NON-NLS-1$
		}

		@Override
		public void releasedLong(final KAction action) {
			System.out.println("releasedLong: " + action); //$NON-NLS-1$
		}

		@Override
		public void longPress(final KAction action) {
			System.out.println("longPress: " + action); //$NON-NLS-1$
		}
	};

	/** for sample change listener (call stack output only) */
	static final KChangeListener DUMMY_CHANGE_LISTENER = new KChangeListener() {
		@Override
		public void stateChanged(final KChangeEvent evt) {
			System.out.println("stateChanged: " + evt); //$NON-NLS-1$
		}
	};

	static final byte BLINDS_TYPE_2_BUTTONS = 1;
	static final byte BLINDS_TYPE_2_BUTTONS_EDGE = 2;
	static final byte BLINDS_TYPE_3_BUTTONS = 3;

	/**
	 * Draw some components into application panel
	 */
	private static final void drawTestComponents( final KPanel appPanel) {
		// ------ Blinds

		final KBlindControl blindControl = new KBlindControl( 1, true, KSkinManager.getImage("03", "022")); //$NON-NLS-1$ //$NON-NLS-2$

		final byte blindsType = BLINDS_TYPE_3_BUTTONS;
		final boolean hasWidgetButton = false;

		System.out.println("BLinds " + blindsType + ", " + hasWidgetButton);

		blindControl.setHeadlineText("Blinds");
		// Puts the control at the control-frame position that GUIConstants returns for the grid
		// arguments 0 and 0.
		blindControl.setLocation(GUIConstants.getControlFrameLocation(0, 0));
		blindControl.addKActionListener( new KActionListener() {

			// moveUp and moveDown differ only in the boolean passed to startMovement: false moves
			// up and true moves down. Both make the main button visible first.
			private void moveUp() {
				System.out.println("Start moving up...");
				blindControl.setMainButtonVisible(true);
				blindControl.startMovement(false);
			}

			private void moveDown() {
				System.out.println("Start moving down...");
				blindControl.setMainButtonVisible(true);
				blindControl.startMovement(true);
			}

			// stepUp, stepDown and stopMovement all call stopMovement with 50 and a direction of
			// -1, 1 or 0.
			private void stepUp() {
				System.out.println("Step/stop up...");
				blindControl.stopMovement(50, -1);
			}

			private void stepDown() {
				System.out.println("Step/stop down...");
				blindControl.stopMovement(50, 1);
			}

			private void stopMovement() {
				System.out.println("Stop movement...");
				blindControl.stopMovement(50, 0);
			}

			@Override
			public void risingEdge(final KAction action) {
				System.out.println("risingEdge: " + action); //$NON-NLS-1$

				action.getActionType();
			}

			// fallingEdge runs first, so an action whose low byte is 20 stops the blind before the
			// type mapping. After that, type 2 starts moving down, 3 starts moving up, 0 steps up
			// and 1 steps down; any other type does nothing more.
			@Override
			public void releasedShort(final KAction action) {
				System.out.println("releasedShort: " + action); //$NON-NLS-1$

				fallingEdge(action);

				final int actionType = action.getActionType();

				if (actionType == 2) {
					moveDown();
				} else if (actionType == 3) {
					moveUp();
				} else if (actionType == 0) {
					stepUp();
				} else if (actionType == 1) {
					stepDown();
				}
			}

			@Override
			public void releasedLong(final KAction action) {
				System.out.println("releasedLong: " + action); //$NON-NLS-1$
				fallingEdge(action);
			}

			@Override
			public void longPress(final KAction action) {
				// Types 0 and 1 step on a short release, but on a long press they start a
				// continuous movement. Type 0 moves up and type 1 moves down.
				System.out.println("longPress: " + action); //$NON-NLS-1$

				final int actionType = action.getActionType();

				if (actionType == 0) {
					moveUp();
				} else if (actionType == 1) {
					moveDown();
				}
			}

			// Only the low 8 bits are compared. For example, 276 & 255 = 20, so type 276 stops the
			// movement just as 20 does.
			private void fallingEdge(final KAction action) {
				final int actionType = action.getActionType() & 255;
				if (actionType == 20) {
					stopMovement();
				}
			}
		});

		appPanel.add(blindControl);
	}

	public static void main( final String[] args) {

		// Of the four properties set here, only cp.display.size starts with "cp.", so it is the
		// only one the dump below prints.
		System.setProperty("bje.cp.skins.folder", "D:/Develop/clientprojects/bje3/resources/cp/skins"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("mbs.cp.static.resources", "D:/Develop/clientprojects/bje3/external/cp/common/resources"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("cp.display.size", "12"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("bje.cp.bg.gradient", "true");

		KSkinManager.initialize( 2);

		// Walks the system properties with raw types and prints only keys that start with "cp.".
		// The cast to String assumes every property key is a String.
		final Iterator sysPropsIter = System.getProperties().entrySet().iterator();
		System.out.println("----------------------------");
		while (sysPropsIter.hasNext()) {
			final Map.Entry en = (Map.Entry) sysPropsIter.next();
			final String key = (String) en.getKey();
			if (key.startsWith("cp.")) {// only application properties //$NON-NLS-1$
				System.out.println(key + "=" + en.getValue());
			}
		}
		System.out.println("----------------------------");

		// Qt needs the application object before any scene, view or widget exists. The arguments
		// ask for the raster graphics system, an 800x480 window at 0,0 and the windows style.
		QApplication.initialize( new String[] { "-graphicssystem", "raster", "-geometry", "800x480+0+0", "-style",
				"windows" });

		final QGraphicsScene scene = new KScene( GUIConstants.getSceneBounds());
		final QGraphicsView graphicsView = new QGraphicsView( scene);

		// Vertical linear gradient from y=0 to the screen height, going from one grey-blue at stop
		// 0 to a lighter one at stop 1.
		graphicsView.setBackgroundBrush(new QBrush(KUtils.createQLinearGradient(new QPointF(0, 0), new QPointF(0,
				KUtils.getScreenSize().height()), 0, new QColor(131, 142, 156), 1, new QColor(151, 162, 176))));

		graphicsView.setFixedSize(KUtils.getScreenSize());
		graphicsView.setFrameShape(QFrame.Shape.NoFrame);

		// With NoViewportUpdate, the view does not repaint by itself when the scene changes, so
		// redraws must be triggered explicitly.
		graphicsView.setViewportUpdateMode(QGraphicsView.ViewportUpdateMode.NoViewportUpdate);

		graphicsView.setCacheMode(QGraphicsView.CacheModeFlag.CacheBackground);
		graphicsView.setOptimizationFlags(QGraphicsView.OptimizationFlag.DontAdjustForAntialiasing);

		// The root panel covers the whole scene bounds. The application panel gets the content
		// bounds and is filled before it is added to the root.
		final KPanel rootPanel = new KPanel();
		rootPanel.setBounds( GUIConstants.getSceneBounds());

		final KPanel appPanel = new KPanel();
		appPanel.setBounds( GUIConstants.getContentBounds());
		drawTestComponents( appPanel);
		rootPanel.add( appPanel);

		scene.addItem(rootPanel);

		graphicsView.show();

		// invokeLater defers the benchmark start until the event loop entered by exec() is
		// processing events.
		if (KTest.DUMP_FRS) {
			QCoreApplication.invokeLater(new Runnable() {
				@Override
				public void run() {
					KBenchmarkTest.start();
					System.out.println(">> KBenchmarkTest STARTED");
				}
			});
		}

		System.out.println("QApplication.exec()");
		// exec() blocks until the application quits and returns its exit code, which is printed.
		final int res = QApplication.exec();
		System.out.println("QApplication.exec() -> " + res);
	}
}
