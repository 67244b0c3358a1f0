/*
 * Builds a demo scene with three KMenu instances and a column of push buttons that insert and
 * remove items in the third menu while the program runs. main prints the cp.* system properties
 * and initializes Qt. It then calls createKTest, which sizes a root panel to the screen, adds it
 * to the scene shared through KTest and passes it to createPanel. createPanel adds every menu and
 * button straight to that scene. Control then stays in QApplication.exec until the application
 * quits.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.Map;

/**
 * Test KMenu
 *
 */
public class KMenuTest extends KTest
{
	/**
	 * Root panel to put all test components on
	 */
	private KPanel rootPanel;

	/**
	 * Called from {@link #main(String[])}
	 * @param scene
	 */
	protected void createKTest(QGraphicsScene scene)
	{
		// Create UI components
		rootPanel = new KPanel();

		// Set size of root panel to screen size
		rootPanel.setSize(KUtils.getScreenSizeF());

		// Add root panel to scene
		scene.addItem(rootPanel);

		// Create panel contents
		createPanel(rootPanel);
	}

	/**
	 * Menu 1 sits at (100, 40) and Menu 2 at (100, 290). The buttons form a second column at x
	 * 480, starting at y 10 and stepping 60, so the seventh button lands at y 370.
	 */
	public void createPanel(KPanel panel)
	{
		// The classpath: prefix makes Qt Jambi load the image from the class path. This one pixmap
		// is shared by Menu 1, its items, Menu RTL and that menu's first item.
		QPixmap a2Icon = new QPixmap("classpath:com/zennotec/cp/app/gui/basic/ui/images/a2.png");

		double xPos = 100, yPos = 40;

		// Menu test
		KMenu menu1 = new KMenu("Menu 1", a2Icon);
		menu1.setSize(200, 50);
		menu1.setPos(xPos, yPos);
		scene.addItem(menu1);

		// Only releasedShort reports whose type equals ACTION_MENU_INACTIVITY print anything;
		// every other action type is ignored.
		menu1.addKActionListener(new KActionAdapter()
		{
			@Override
			public void releasedShort(KAction action)
			{
				// Action type 10 is reported when the menu gets hidden
				if ( action.getActionType() == KAction.ACTION_MENU_INACTIVITY )
				{
					System.out.println("Menu is hidden.");
				}
			}
		});

		KMenuItem item1 = new KMenuItem("Menu Item 1", a2Icon);
		menu1.addItem(item1);

		menu1.setSelectedMenuItem(item1);

		KMenuItem item2 = new KMenuItem("Menu Item 2", a2Icon);
		menu1.addItem(item2);

		KMenuItem item3 = new KMenuItem("Menu Item 3", a2Icon);
		menu1.addItem(item3);

		//////////////////////////////////

		yPos += 250;
		final KMenu menu2 = new KMenu("Menu 2");
		menu2.setHorizontalAlignment(KComponent.ALIGNMENT_RIGHT);
		menu2.setSize(200, 50);
		menu2.setPos(xPos, yPos);
		scene.addItem(menu2);

		// The item variables are reused, and Menu 2's items carry text only, with no icon.
		item1 = new KMenuItem("Menu Item 1");
		menu2.addItem(item1);

		item2 = new KMenuItem("Menu Item 2");
		menu2.addItem(item2);

		item3 = new KMenuItem("Menu Item 3");
		menu2.addItem(item3);

		//////////////////////////////////

		yPos += 260;

		// Declared final because the button listeners below capture it, and every one of them
		// changes this single menu.
		final KMenu menu3 = new KMenu("Menu RTL", a2Icon);
		// Configures a vertical, right-to-left menu with a lock icon; the alignment setters take
		// KComponent constants.
		menu3.setVerticalArrangement(true);
		menu3.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
		menu3.setMenuAlignment(KComponent.ALIGNMENT_LEFT);
		menu3.setRTL(true);
		menu3.setShowLockIcon(true);
		menu3.setSize(180, 80);
		scene.addItem(menu3);

		item1 = new KMenuItem("Menu Item 1", a2Icon);
		// RTL is set on the item as well as on its menu.
		item1.setRTL(true);
		menu3.addItem(item1);

		yPos = 10;
		xPos += 380;

		KPushButton btn = new KPushButton("Insert -> First");
		btn.setPos(xPos, yPos);
		scene.addItem(btn);
		// Each button acts on risingEdge, so the change happens as the press starts rather than on
		// release.
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				// Index 0 places the new item ahead of the current first one.
				menu3.addItem(new KMenuItem("Insert -> First"), 0);
			}
		});
		yPos += 60;

		btn = new KPushButton("Insert -> Second");
		btn.setPos(xPos, yPos);
		scene.addItem(btn);
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				// Index 1 places the new item directly after the first one.
				menu3.addItem(new KMenuItem("Insert -> Second"), 1);
			}
		});
		yPos += 60;

		btn = new KPushButton("Insert -> Last");
		scene.addItem(btn);
		btn.setPos(xPos, yPos);
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				// The index equals the current count: with three items it passes 3, one past the
				// last position, which puts the item at the end.
				menu3.addItem(new KMenuItem("Insert -> Last"), menu3.getMenuItemSize());
			}
		});

		yPos += 60;
		btn = new KPushButton("Remove -> First");
		btn.setPos(xPos, yPos);
		scene.addItem(btn);
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				menu3.removeItem(0);
			}
		});
		yPos += 60;

		btn = new KPushButton("Remove -> Second");
		btn.setPos(xPos, yPos);
		scene.addItem(btn);
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				menu3.removeItem(1);
			}
		});
		yPos += 60;

		btn = new KPushButton("Remove -> Last");
		scene.addItem(btn);
		btn.setPos(xPos, yPos);
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				// The last index is count minus one, so three items give 2; on an empty menu this
				// passes -1.
				menu3.removeItem(menu3.getMenuItemSize() - 1);
			}
		});
		yPos += 60;

		btn = new KPushButton("Remove -> All");
		scene.addItem(btn);
		btn.setPos(xPos, yPos);
		btn.addKActionListener(new KActionAdapter()
		{
			@Override
			public void risingEdge(KAction action)
			{
				menu3.removeAllItems();
			}
		});
	}

	public static void main(final String[] args)
	{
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

		// The Qt application object must exist before pixmaps and scene items are created, so this
		// runs before createKTest. The arguments pick the raster graphics system, an 800x480
		// window at the origin and the windows style.
		QApplication.initialize(new String[] { "-graphicssystem", "raster", "-geometry", "800x480+0+0" , "-style", "windows" });

		// Create test
		KTest test = new KMenuTest();
		// createKTest is an instance method, but the scene it fills and the view shown next are
		// static members reached through KTest.
		test.createKTest(scene);

		// Show view
		graphicsView.show();

		// invokeLater queues the benchmark start on the event loop, so it runs only once exec
		// below starts processing events, after the view has been shown.
		if (DUMP_FRS)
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
		// exec blocks until the application quits, and its return value is printed as the exit
		// code.
		System.out.println("QApplication.exec() -> " + res);
	}
}
