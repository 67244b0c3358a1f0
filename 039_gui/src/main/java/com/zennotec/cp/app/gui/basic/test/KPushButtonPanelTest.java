/*
 * A standalone demo, not derived from KTest, that sets skin-related system properties, initializes
 * the skin manager and Qt, and then shows a gradient-backed graphics view of sample controls.
 * drawTestComponents fills a content panel with a select box, three buttons that open the value,
 * IPv4 and PIN dialogs, a control-frame button and a scene control. The content panel sits inside
 * a root panel sized to the scene bounds. The root panel is the only item added directly to the
 * scene. The two shared listeners simply print every event they receive.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.control.KPlusMinusControl;
import com.zennotec.cp.app.gui.control.KPushButton3;
import com.zennotec.cp.app.gui.control.KSceneControl2;
import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;
import com.zennotec.cp.app.gui.dialogs.IPv4EntryDialog;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.dialogs.PINDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.Map;

public class KPushButtonPanelTest
{
	/**
	 * Implements all four KActionListener callbacks, printing the action's string form in each.
	 */
	static final KActionListener DUMMY_ACTION_LISTENER = new KActionListener()
	{
		public void risingEdge(final KAction action)
		{
			System.out.println("risingEged: " + action);
		}

		public void releasedShort(final KAction action)
		{
			System.out.println("releasedShort: " + action);
		}

		public void releasedLong(final KAction action)
		{
			System.out.println("releasedLong: " + action);
		}

		public void longPress(final KAction action)
		{
			System.out.println("longPress: " + action);
		}
	};

	/**
	 * Attached to the select box, so each change it reports is printed.
	 */
	static final KChangeListener DUMMY_CHANGE_LISTENER = new KChangeListener()
	{
		public void stateChanged(final KChangeEvent event)
		{
			System.out.println("stateChanged: " + event);
		}
	};

	/**
	 * Positions come from GUIConstants grid cells. The select box takes cell (0, 1); row and col
	 * are then reset, so the three dialog buttons fill cells (0, 0), (1, 0) and (2, 0) as row++
	 * advances.
	 */
	private static final void drawTestComponents(final KPanel panel)
	{
		int row = 0;
		int col = 0;
		KPushButton pushButton;

		col++;
		row = 0;
		KSelectbox kSelectbox = new KSelectbox();
		kSelectbox.setPosition(GUIConstants.getCellLocation(row++, col++));
		// Adds ten entries numbered 1 to 10, and selection 0 then picks the first one, "Select
		// Item : 1".
		for (int i = 0; i < 10; i++)
		{
			kSelectbox.addElement("Select Item : " + (i + 1));
		}
		kSelectbox.setSelection(0);
		kSelectbox.addKChangeListener(DUMMY_CHANGE_LISTENER);
		panel.add(kSelectbox);

		row = 0;
		col = 0;
		pushButton = new KPushButton("Value Entry", false);
		pushButton.setPosition(GUIConstants.getCellLocation(row++, col));
		pushButton.setSize(GUIConstants.getApplicationButtonSize());
		pushButton.addKActionListener(new KActionAdapter()
		{
			@Override
			public void releasedShort(final KAction action)
			{
				// EditFieldDialog and IPv4EntryDialog are fetched through getInstance and
				// reconfigured on every click, while a new PINDialog is built on each click.
				final EditFieldDialog editFieldDialog = EditFieldDialog.getInstance();
				// 100l is a long literal, so a long is passed.
				editFieldDialog.setValue(100l);
				editFieldDialog.showDialog(false);
			}
		});
		panel.add(pushButton);

		pushButton = new KPushButton("IPv4 Entry", false);
		pushButton.setPosition(GUIConstants.getCellLocation(row++, col));
		pushButton.setSize(GUIConstants.getApplicationButtonSize());
		pushButton.addKActionListener(new KActionAdapter()
		{
			@Override
			public void releasedShort(final KAction action)
			{
				final IPv4EntryDialog ipEntryDialog = IPv4EntryDialog.getInstance();
				// The address is passed as four bytes, one per octet. 0xAC lies outside the signed
				// byte range and so needs the cast; the other three values fit without one.
				ipEntryDialog.setAddress(new byte[] { (byte) 0xAC, 0x16, 0x6A, 0x0B });
				ipEntryDialog.showDialog(false);
			}
		});
		panel.add(pushButton);

		pushButton = new KPushButton("PIN Access", false);
		pushButton.setPosition(GUIConstants.getCellLocation(row++, col));
		pushButton.setSize(GUIConstants.getApplicationButtonSize());
		pushButton.addKActionListener(new KActionAdapter()
		{
			@Override
			public void releasedShort(final KAction action)
			{
				// Takes a headline and eight group names; the level is set before the dialog is
				// shown.
				final PINDialog pinDialog = new PINDialog("Usergroup Header", new String[] { "User Group 1",
																							 "User Group 2",
																							 "User Group 3",
																							 "User Group 4",
																							 "User Group 5",
																							 "User Group 6",
																							 "User Group 7",
																							 "User Group 8" });
				pinDialog.setLevel(1);
				pinDialog.showDialog(false);
			}
		});
		panel.add(pushButton);

		// Placed in the last control-frame row and column that GUIConstants reports.
		KPushButton3 controlFramePushButton3 = new KPushButton3(1, true);
		controlFramePushButton3.setPosition(GUIConstants.getControlFrameLocation(GUIConstants.getLastControlFrameRow(),
																				 GUIConstants.getLastControlFrameColumn()));
		controlFramePushButton3.setStateType(1);
		controlFramePushButton3.setStateUnit("%");
		controlFramePushButton3.setValue(50.0);
		controlFramePushButton3.setHeadlineText("Light");
		panel.add(controlFramePushButton3);

		// Placed in row 0 of the same last control-frame column.
		KSceneControl2 sceneControl2 = new KSceneControl2(true);
		sceneControl2.setPosition(GUIConstants.getControlFrameLocation(0, GUIConstants.getLastControlFrameColumn()));
		sceneControl2.setHeadlineText("Scenes");
		// The same three names are added five times, giving fifteen entries before
		// setActiveScene(2) is called.
		sceneControl2.addScene("Scene TV");
		sceneControl2.addScene("Scene Music");
		sceneControl2.addScene("Scene Party");

		sceneControl2.addScene("Scene TV");
		sceneControl2.addScene("Scene Music");
		sceneControl2.addScene("Scene Party");

		sceneControl2.addScene("Scene TV");
		sceneControl2.addScene("Scene Music");
		sceneControl2.addScene("Scene Party");

		sceneControl2.addScene("Scene TV");
		sceneControl2.addScene("Scene Music");
		sceneControl2.addScene("Scene Party");

		sceneControl2.addScene("Scene TV");
		sceneControl2.addScene("Scene Music");
		sceneControl2.addScene("Scene Party");
		sceneControl2.setActiveScene(2);
		panel.add(sceneControl2);
	}

	public static void main(final String[] args)
	{
		// These properties are set before KSkinManager.initialize(2) and before the property dump
		// below.
		System.setProperty("bje.cp.skins.folder", "D:/Develop/clientprojects/bje3/resources/cp/skins");

		System.setProperty("mbs.cp.static.resources", "D:/Develop/clientprojects/bje3/external/cp/common/resources");

		System.setProperty("cp.display.size", "12");

		System.setProperty("bje.cp.bg.gradient", "true");
		System.setProperty("bje.cp.skin.images.dropempty", "true");

		KSkinManager.initialize(2);

		// Only keys starting with "cp." are printed, so of the properties set above only
		// cp.display.size shows up.
		Iterator<Map.Entry<Object, Object>> sysPropsIter = System.getProperties().entrySet().iterator();
		System.out.println("----------------------------");
		while (sysPropsIter.hasNext())
		{
			Map.Entry<Object, Object> en = sysPropsIter.next();
			final String key = (String) en.getKey();
			if (key.startsWith("cp."))
			{
				System.out.println(key + "=" + en.getValue());
			}
		}
		System.out.println("----------------------------");

		// Qt must be initialized before the KScene and QGraphicsView below are created.
		QApplication.initialize(new String[] { "-graphicssystem", "raster", "-geometry", "800x480+0+0", "-style", "windows" });

		// The scene and the root panel both use the scene bounds, while the app panel uses the
		// content bounds.
		QGraphicsScene scene = new KScene(GUIConstants.getSceneBounds());

		final QGraphicsView graphicsView = new QGraphicsView(scene);
		// A vertical linear gradient running from the top (stop 0) to the screen height (stop 1)
		// between the two given colours.
		graphicsView.setBackgroundBrush(new QBrush(KUtils
				.createQLinearGradient(new QPointF(0, 0),
									   new QPointF(0, KUtils.getScreenSize().height()), 0,
									   new QColor(0x83, 0x8e, 0x9c),
									   1, new QColor(0x97, 0xa2, 0xb0))));
		graphicsView.setFixedSize(KUtils.getScreenSize());
		graphicsView.setFrameShape(QFrame.Shape.NoFrame);
		// With NoViewportUpdate the view does not repaint its viewport by itself when the scene
		// changes; the background is cached and antialiasing adjustment is skipped.
		graphicsView.setViewportUpdateMode(QGraphicsView.ViewportUpdateMode.NoViewportUpdate);
		graphicsView.setCacheMode(QGraphicsView.CacheModeFlag.CacheBackground);
		graphicsView.setOptimizationFlags(QGraphicsView.OptimizationFlag.DontAdjustForAntialiasing);

		final KPanel rootPanel = new KPanel();
		rootPanel.setBounds(GUIConstants.getSceneBounds());

		final KPanel appPanel = new KPanel();
		appPanel.setBounds(GUIConstants.getContentBounds());
		// The panel is filled before it joins the root panel, and before the root panel is added
		// to the scene.
		drawTestComponents(appPanel);
		rootPanel.add(appPanel);

		scene.addItem(rootPanel);

		// Show view
		graphicsView.show();

		// DUMP_FRS is the static flag from KTest; the benchmark is queued so it starts only after
		// exec begins running events.
		if (KTest.DUMP_FRS)
		{
			// Start framerate benchmark after paint
			QCoreApplication.invokeLater(new Runnable()
			{
				public void run()
				{
					KBenchmarkTest.start();
					System.out.println(">> KBenchmarkTest STARTED");
				}
			});
		}

		System.out.println("QApplication.exec()");
		// Execute
		final int res = QApplication.exec();
		// exec blocks until the application quits, and its return value is printed.
		System.out.println("QApplication.exec() -> " + res);
	}
}
