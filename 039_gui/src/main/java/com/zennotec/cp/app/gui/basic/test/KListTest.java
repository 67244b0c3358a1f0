/*
 * Builds a four-column KList of 32 records on a KTest scene, giving each column a different cell
 * component, its own sorter and its own header options. Buttons under the list hide and reshow
 * trailing columns, toggle the second header, switch the list between two widths, reload the data
 * and repaint the rows. The hide and show buttons share the static hiddenIndex. main relies on the
 * scene and graphicsView inherited from KTest, and createKTest adds a screen-sized root panel to
 * the scene before createPanel fills it.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KListScrollListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPixmap;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Test for KList
 */
public class KListTest extends KTest {

	/**
	 * Static class for test data
	 */
	private static class KListData {

		/**
		 * The three-argument constructor sets the names and icon. The two-argument one sets a
		 * first name and a parent and leaves lName and icon null.
		 */
		private String fName;
		private String lName;
		private QPixmap icon;
		public KListData parent;

		public KListData(final String fName, final String lName, final QPixmap icon) {
			this.fName = fName;
			this.lName = lName;
			this.icon = icon;
		}

		public KListData(final String fName, final KListData parent) {
			this.fName = fName;
			this.parent = parent;
		}

		public String getFirstName() {
			return fName;
		}

		public String getLastName() {
			return lName;
		}

		public QPixmap getIcon() {
			return icon;
		}

		@Override
		public String toString() {
			// Includes the parent's toString, so a child prints its parent's record nested inside
			// its own.
			return "KListData [" + fName + " " + lName + ", " + parent + "]";
		}
	}

	/**
	 * Creates panel for test data
	 */
	public static void createPanel(final KPanel panel) {

		// ICON is used for the column headers and passed to addData. ICON2 is shown inside the
		// cells of columns 0 and 1.
		final QPixmap ICON = KTest.getQPixmap("a5.png");
		final QPixmap ICON2 = KTest.getQPixmap("a4.png");

		KListColumn col1;
		KListColumn col2;
		KListColumn col3;
		KListColumn col4;

		col1 = new KListColumn(ICON, 120);
		col1.setVisible(true);
		col2 = new KListColumn("First Name1", ICON, 390); // first name only
		col2.setVisible(true);
		col2.setHorizontalAlignment( KComponent.ALIGNMENT_LEFT);
		// Children are compared by their parent's first name, ignoring case, so a child sorts next
		// to its parent. On a tie the direction picks the order. For example, parent "Ann" and a
		// child of Ann both give "ann" and result 0; with a sort direction above 0 the parent gets
		// -1 and comes first, otherwise it comes after.
		col2.setSorter(new Comparator() {
			@Override
			public int compare(final Object arg0, final Object arg1) {
				final KListData d1 = (KListData) arg0;
				final KListData d2 = (KListData) arg1;

				final String n1 = (d1.parent == null ? d1.getFirstName() : d1.parent.getFirstName());
				final String n2 = (d2.parent == null ? d2.getFirstName() : d2.parent.getFirstName());

				int result = n1.compareToIgnoreCase(n2);

				if (result == 0) { // parent/child - at least one is child here
					if (col2.getSortDirection() > 0) {
						result = d1.parent == null ? -1 : 1;
					} else {
						result = d1.parent == null ? 1 : -1;
					}
				}
				return result;
			}
		});

		col3 = new KListColumn("First Name2", ICON, 390);
		col3.setHorizontalAlignment( KComponent.ALIGNMENT_LEFT);
		col3.setSorter(new Comparator() {
			@Override
			public int compare(final Object arg0, final Object arg1) {
				// Unlike col2's sorter, this one is case-sensitive and ignores parents.
				return ((KListData) arg0).getFirstName().compareTo(((KListData) arg1).getFirstName());
			}
		});

		final KMultipartImage additionalIcon = KSkinManager.getImage("08", "018");
		col3.setAdditionalIcon(additionalIcon);
		col3.addKActionListener(new KActionAdapter() {
			@Override
			public void releasedShort(final KAction action) {
				// ACTION_PUSH_ICON tells a press on the additional icon apart from a press on the
				// column header itself.
				if (action.getActionType() == KAction.ACTION_PUSH_ICON) {
					System.out.println("Column Button is pressed.");
				} else {
					System.out.println("Column is pressed.");
				}
			}
		});

		col4 = new KListColumn("Last User Name", 200); // last name only
		col4.setVisible(true);
		col4.setHorizontalAlignment( KComponent.ALIGNMENT_LEFT);
		col4.setSorter(new Comparator() {
			@Override
			public int compare(final Object arg0, final Object arg1) {
				final String n1 = ((KListData) arg0).getLastName();
				final String n2 = ((KListData) arg1).getLastName();
				// A null last name on either side gives 1. addData always sets last names, so with
				// the data used here the result comes from compareTo.
				return (n1 == null || n2 == null ? 1 : n1.compareTo(n2));
			}
		});

		final KListColumn[] columns = { col1, col2, col3, col4 };

		// The renderer picks the cell component by column index: 0 is an icon label, 1 a push
		// button, 2 a checkbox and any higher index a radio button. When paintButtonRects is set,
		// each kind gets its own background colour.
		final KList list = 
		new KList(columns, new KListRenderer() {

			@Override
			public KScrollableComponent getCellComponent(final KList list, final Object element, final int column) {

				KScrollableComponent comp;

				final KListData data = (KListData) element;
				if (column == 0) {
					comp = new KLabel(ICON2);

					if (paintButtonRects) {
						comp.setBackground( new QColor(111, 1, 1));
					}
				} else if (column == 1) {
					new KLabel( data.getFirstName());
					final KPushButton button = new KPushButton(data.getFirstName(), ICON2);
					button.setHorizontalAlignment( KComponent.ALIGNMENT_LEFT);
					button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
					button.addKActionListener( new KActionAdapter() {
						@Override
						public void releasedShort(final KAction action) {
						}
					});

					comp = button;

					if (paintButtonRects) {
						comp.setBackground(new QColor(1, 111, 1));
					}
				} else if (column == 2) {
					final KCheckBox checkbox = new KCheckBox(data.getFirstName());
					checkbox.setInsets(new KInsets(8, 0, 8, 0));
					checkbox.setTextBaseline(12);
					checkbox.setHorizontalAlignment( KComponent.ALIGNMENT_HCENTER);
					checkbox.setFitToTextSize(true);

					comp = checkbox;

					if (paintButtonRects) {
						comp.setBackground(new QColor(111, 1, 1));
					}
				} else {
					final KRadioButton radio = new KRadioButton(data.getLastName());
					radio.setInsets(new KInsets(8, 0, 8, 0));
					radio.setTextBaseline(12);
					radio.setFitToTextSize(true);

					comp = radio;

					if (paintButtonRects) {
						comp.setBackground(new QColor(1, 1, 111));
					}
				}
				return comp;
			}

			// In column 1, a row that has a parent spans 2 columns, covering column 2 as well.
			// Rows without a parent span 1, and every row built by addData has no parent.
			@Override
			public int getSpanColumns(final Object element, final int row, final int col) {
				if (col == 1) { // first only
					final KListData data = (KListData) element;
					if (data.parent == null) {
						return 1;
					}
					return 2;
				}
				return 1;
			}

			@Override
			public boolean isVisibleHeader() {
				return true;
			}

			@Override
			public boolean hasShadowEffect() {
				return true;
			}

			@Override
			public int getWordwrappedColumn() {
				return -1; // non-wrapped text
			}

			@Override
			public boolean hasSize3() {
				return true;
			}

			@Override
			public int getInsetBetweenColumns() {
				return 12;
			}

			@Override
			public int getInsetBetweenRows() {
				return 0;
			}

			@Override
			public int[] getSecondHeaderWidths(final KList list) {
				return null;
			}

			// The second header merges columns 1 and 2 into one cell, matching the span that child
			// rows get in the body.
			@Override
			public int getSecondHeaderSpan(final int col) {
				return (col == 1 ? 2 : 1);
			}
		}, true);

		list.setScrollListener(new KListScrollListener() {
			@Override
			public void startScroll() {
				System.out.println(">>>>>>>>>>>>>>>> startScroll");
			}

			@Override
			public void endScroll() {
				System.out.println(">>>>>>>>>>>>>>>> endScroll");
			}
		});

		// The header buttons use frames 0, 1 and 2 of the column icon, and the third one starts
		// disabled.
		final KPushButton firstButton = new KPushButton(additionalIcon.getFrame(0), false);
		final KPushButton secondButton = new KPushButton(additionalIcon.getFrame(1), false);
		final KPushButton thirdButton = new KPushButton(additionalIcon.getFrame(2), false);
		thirdButton.setEnabled(false);
		list.setHeaderButtons(new KPushButton[] { firstButton, secondButton, thirdButton });

		// 740 by 420 at 10,10 is also the wide layout that resizeList restores. The narrow layout
		// keeps the height and uses a width of 640.
		list.setBounds(10, 10, 740, 420);
		list.addKListActionListener(new KListActionListener() {
			@Override
			public void selectionChanged(final KList source, final int row, final int column, final Object element,
					final boolean value) {
				System.out.println("selectionChanged-> row: " + row + ", col: " + column + ", elm: " + element
						+ ", checked: " + value);
			}

			@Override
			public void highlightChanged(final KList source, final int row, final Object element) {
				System.out.println("highlightChanged-> row: " + row + ", elm: " + element);
			}
		});
		panel.add(list);

		addData(list, ICON);

		// hiddenIndex starts at 3, the last column. Each press of setHidden hides
		// columns[hiddenIndex] and then decrements it: 3 hides col4, 2 hides col3 and 1 hides
		// col2. At 0 the button disables itself, so column 0 is never hidden.
		hiddenIndex = columns.length - 1;
		final KPushButton setHidden = new KPushButton("Set Hidden " + hiddenIndex);
		setHidden.setBounds(10, 445, 100, 30);
		panel.add(setHidden);
		if (hiddenIndex > 0) {
			setHidden.setText("Set Hidden " + hiddenIndex);
		} else {
			setHidden.setText("Hidden Disable");
			setHidden.setEnabled(false);
		}

		final KPushButton setVisible = new KPushButton("Visible Disable");
		setVisible.setBounds(140, 445, 110, 30);
		panel.add(setVisible);
		// At start hiddenIndex equals columns.length - 1, so this takes the else branch and the
		// visible button starts disabled.
		if (hiddenIndex < columns.length - 1) {
			setVisible.setText("Set Visible " + (hiddenIndex - 1));
		} else {
			setVisible.setText("Visible Disable");
			setVisible.setEnabled(false);
		}

		setHidden.addKActionListener(new KActionAdapter() {
			@Override
			public void risingEdge(final KAction action) {
				// After this step, every column above hiddenIndex has been hidden by this button.
				// setVisible relies on that when it reshows columns[hiddenIndex + 1].
				if (hiddenIndex > 0) {
					columns[hiddenIndex].setVisible(false);
					setVisible.setText("Set Visible " + hiddenIndex);
					setVisible.setEnabled(true);
					hiddenIndex--;
				}
				if (hiddenIndex > 0) {
					setHidden.setText("Set Hidden " + hiddenIndex);
				} else {
					setHidden.setText("Hidden Disable");
					setHidden.setEnabled(false);
				}
			}
		});

		setVisible.addKActionListener(new KActionAdapter() {
			@Override
			public void risingEdge(final KAction action) {
				// The increment comes before showing, mirroring the hide-then-decrement above.
				// From 0, a press moves to 1 and shows col2; when the index reaches 3, the button
				// disables itself.
				if (hiddenIndex < columns.length - 1) {
					hiddenIndex++;
					columns[hiddenIndex].setVisible(true);
					setHidden.setText("Set Hidden " + hiddenIndex);
					setHidden.setEnabled(true);
				}
				if (hiddenIndex < columns.length - 1) {
					setVisible.setText("Set Visible " + (hiddenIndex + 1));
				} else {
					setVisible.setText("Visible Disable");
					setVisible.setEnabled(false);
				}
			}
		});

		final KPushButton setSecondHeader = new KPushButton("Hide Second Header");
		setSecondHeader.setBounds(270, 445, 150, 30);
		panel.add(setSecondHeader);

		setSecondHeader.addKActionListener(new KActionAdapter() {
			@Override
			public void risingEdge(final KAction action) {
				// The label always names the next action. If the header was visible, it is hidden
				// and the text becomes "Show Second Header".
				final boolean headerVisible = list.isSecondHeaderVisible();
				list.setSecondHeaderVisible(!headerVisible);
				setSecondHeader.setText(headerVisible ? "Show Second Header" : "Hide Second Header");
			}
		});

		final KPushButton resizeList = new KPushButton("Resize List");
		resizeList.setBounds(420, 445, 150, 30);
		panel.add(resizeList);

		resizeList.addKActionListener(new KActionAdapter() {
			// makeBigger starts true, so the first press reapplies the 740 width. Presses then
			// alternate between that and the narrow layout. On narrowing, col4 and the second
			// header are hidden before the width shrinks; on widening, the bounds change first and
			// both are shown afterwards.
			private boolean makeBigger = true;

			@Override
			public void risingEdge(final KAction action) {
				if (makeBigger) {
					list.setBounds(10, 10, 740, 420);
					col4.setVisible(true);
					list.setSecondHeaderVisible(true);
				} else {
					list.setSecondHeaderVisible(false);
					col4.setVisible(false);
					list.setBounds(10, 10, 640, 420);
				}
				makeBigger = !makeBigger;
			}
		});

		final KPushButton swapRows = new KPushButton("Swap Rows", false);
		swapRows.setBounds(560, 445, 100, 30);
		panel.add(swapRows);

		swapRows.addKActionListener(new KActionAdapter() {
			@Override
			public void risingEdge(final KAction action) {
				// Replaces the list's elements with a freshly built array of the same 32 records.
				addData(list, ICON);
			}
		});

		final KPushButton updateRows = new KPushButton("Update Rows", false);
		updateRows.setBounds(660, 445, 100, 30);
		panel.add(updateRows);

		updateRows.addKActionListener(new KActionAdapter() {
			@Override
			public void releasedShort(final KAction action) {
				// Acts on a short release rather than on the press, unlike the other buttons in
				// this panel.
				list.repaintElements();
			}
		});
	}

	/**
	 * Always builds 32 records, whatever LIST_ITEMS is. First names count up and last names count
	 * down from LIST_ITEMS; for example, i=0 gives "First Name 1" and "Last Name " followed by
	 * LIST_ITEMS.
	 */
	private static void addData(final KList list, final QPixmap icon) {
		final KListData data[] = new KListData[32];
		for (int i = 0; i < data.length; i++) {
			data[i] = new KListData("First Name " + (i + 1), "Last Name " + (LIST_ITEMS - i), icon);
		}

		list.setElements(data);
	}

	private KPanel rootPanel;
	/**
	 * hiddenIndex is static because the listeners that share it are created inside the static
	 * createPanel.
	 */
	private static int hiddenIndex;
	static KListTest test;

	@Override
	protected void createKTest(final QGraphicsScene scene) {
		rootPanel = new KPanel();
		rootPanel.setSize(KUtils.getScreenSizeF());
		scene.addItem(rootPanel);

		createPanel(rootPanel);
	}

	/**
	 * Unlike KControlFrameTest, this sets no properties and does not initialize the skin manager
	 * here. scene and graphicsView are static members taken from KTest, since this static method
	 * uses them without an instance.
	 */
	public static void main( final String[] args) {

		final Iterator sysPropsIter = System.getProperties().entrySet().iterator();
		System.out.println("----------------------------");
		while (sysPropsIter.hasNext()) {
			final Map.Entry en = (Map.Entry) sysPropsIter.next();
			final String key = (String) en.getKey();
			if (key.startsWith("cp.")) {// only application properties
				System.out.println(key + "=" + en.getValue());
			}
		}
		System.out.println("----------------------------");

		QApplication.initialize(new String[] { "-graphicssystem", "raster", "-geometry", "800x480+0+0", "-style",
				"windows" });

		test = new KListTest();
		test.createKTest(scene);
		graphicsView.show();

		// Deferred with invokeLater so the benchmark starts only after exec() has entered the
		// event loop.
		if (DUMP_FRS) {
			QCoreApplication.invokeLater(new Runnable() {
				public void run() {
					KBenchmarkTest.start();
					System.out.println(">> KBenchmarkTest STARTED");
				}
			});
		}

		System.out.println("QApplication.exec()");

		final int res = QApplication.exec();
		System.out.println("QApplication.exec() -> " + res);
	}
}
