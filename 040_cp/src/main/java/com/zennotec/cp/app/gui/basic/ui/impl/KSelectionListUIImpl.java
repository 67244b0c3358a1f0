package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.list.KList;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.basic.list.KSelectionListScrollPane;
import com.zennotec.cp.app.gui.basic.list.KSelectionListUI;
import com.zennotec.cp.app.gui.basic.list.ListConstants;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.event.ListDataListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

/**
 * Draws the selection list.
 * 
 * @see com.zennotec.cp.app.gui.basic.list.KSelectionListUI
 */
public class KSelectionListUIImpl extends ComponentUIImpl implements KSelectionListUI, KColors,
		KFonts, KSections, KImages, ListConstants, ListDataListener, ChangeListener, MouseListener {

	// *****************************************************************************************
	// CONSTANTS AND MEMBERS
	// *****************************************************************************************

	/** Y position of the headers. */
	private static final int		HEADER_Y						= 1;
	/** The height of the headers. */
	private static final int		HEADER_HEIGHT					= 21;
	/** The x position of the PScrollPane. */
	private static final int		SCROLLPANE_X					= 0;
	/** The y position of the separator between header and list. */
	private static final int		SEPARATOR_Y						= HEADER_Y + HEADER_HEIGHT;
	/** The y position of the PScrollPane. */
	private static final int		SCROLLPANE_Y					= SEPARATOR_Y + 1;
	/** The height of the PScrollPane. */
	private static final int		SCROLLPANE_HEIGHT				= 296;

	/** The width of the sorting icon. */
	private static final int		ICON_SORT_WIDTH					= 15 + 1 + 6;
	/** The gap between the icon and text of the headers. */
	private static final int		ICON_TEXT_GAP					= 4;

	/** Image related. */
	private static final int		BACKGROUND_IMAGE_X				= 0;
	/** Image related. */
	private static final int		BACKGROUND_IMAGE_Y				= 1;
	/** Image related. */
	private static final int		BACKGROUND_IMAGE_HEIGHT			= 318;

	/** The x position of the function line. */
	private static final int		FUNCTION_LINE_X					= 0;
	/** The y position of the function line. */
	private static final int		FUNCTION_LINE_Y					= 0;

	// *****************************************************************************************
	// DATA MEMBERS
	// *****************************************************************************************
	/** Indicates if the application runs in debug mode for debugging purpose. */
	private boolean					debug;
	// the owning selection list
	private KSelectionList			selectionList;
	// the owning list
	private KList					list;
	// the scroll pane used by the list table
	private KSelectionListScrollPane	scrollPane;
	// the shown headers
	/** @see #setHeader(Object, int) */
	private KLabel[]				headers;
	// the visibility states of the columns
	/** @see #setColumnVisible(int, boolean) */
	private boolean[]				columnsVisible;
	// flag if always an item is highlighted too
	/** @see #setAlwaysHighlight(boolean) */
	private boolean					hasAlwaysHighlighted;

	// colors and fonts
	/** The font used for the column headers. */
	private Font					headlineFont;
	/** The color used for the column headers. */
	private Color					headlineColor;
	/** The color used for the column headers in settings lists. */
	private Color					headlineSettingsColor;
	/** The color used for the function line. */
	private Color					functionlineColor;

	/** The image for the list background. */
	private Image					backgroundImage;

	/** The width of scroll bar. */
	private int						scrollBarWidth;
	/** The width of selection list. */
	private int						selectionListWidth;

	// variables related to sorting
	/** The currently sorted column, -1 if none. */
	private int						sortedColumn;
	/** Whether the sorted column is sorted ascending. */
	private boolean					ascending;
	/** Whether the list type supports sorting. */
	private boolean					isSortable;
	/** Image for the ascending sort arrow. */
	private Image					ascendingSortArrow;
	/** Image for the descending sort arrow. */
	private Image					descendingSortArrow;

	// *****************************************************************************************
	// CONSTRUCTORS
	// *****************************************************************************************

	/**
	 * Creates a new <code>KSelectionListUIImpl</code> instance for the given component.
	 * 
	 * @param c
	 *            the component to create this ui for
	 * @return a newly created ui instance
	 */
	public static ComponentUI createUI(PComponent c) {
		return new KSelectionListUIImpl();
	}

	// *****************************************************************************************
	// ComponentUIImpl STUFF
	// *****************************************************************************************

	/**
	 * Installs this ui on the given component.
	 * 
	 * @param c
	 *            the component to install this ui on
	 */
	public void installUI(PComponent c) {
		// Debug output of the column layout is switched on through this system property.
		debug = Boolean.getBoolean("bje.selectionlist.debug");
		selectionList = (KSelectionList)c;
		list = selectionList.createList();
		// New lists keep a visible item highlighted by default; see stateChanged.
		hasAlwaysHighlighted = true;
		installDefaults();
		installComponents();
		installListeners();
	}

	/**
	 * Installs the variables used as defaults.
	 */
	private void installDefaults() {
		headlineFont = LookAndFeel.getLFFont("SelectionList", "Headline Font");
		headlineColor = LookAndFeel.getLFColor("SelectionList", "Headline Color");
		headlineSettingsColor = LookAndFeel.getLFColor("SpinButton", "Headline Color");
		functionlineColor = LookAndFeel.getLFColor("SelectionList", "Function Line Default");

		backgroundImage = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.6-app");

		// -1 means: no column is sorted
		sortedColumn = -1;
	}

	/**
	 * Installs and initializes the list.
	 */
	private void installComponents() {
		// create needed components depending on list mode/type
		scrollPane = new KSelectionListScrollPane(list, ((PComponent)selectionList).isRightToLeft());

		int listType = selectionList.getListType();
		int columnMode = 1;

		// horizontal alignment 2 is left, 0 is center
		switch (listType) {

			// Each list type fixes the header count, which header labels are left-aligned
			// (alignment 2), the width mode and whether sorting is offered. A null entry means
			// that column has no header label.
			case 6:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				columnMode = 2;
				isSortable = true;
				break;

			case 7:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);
				((PLabel)headers[2]).setHorizontalAlignment(2);

				columnMode = 2;
				isSortable = true;
				break;

			case 18:
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = false;
				break;

			case 20:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 2;
				isSortable = true;
				break;

			case 21:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = false;
				break;

			case 22:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);
				((PLabel)headers[2]).setHorizontalAlignment(2);
				((PLabel)headers[3]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = false;
				break;

			case 23:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;

			case 25:
				// the same for two independent list types
			case 26:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;

			case 30:
				headers = new KLabel[] {
						new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;

			case 31:
				headers = new KLabel[] {
						null, new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[1]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = true;
				break;

			case 33:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[2]).setHorizontalAlignment(2);
				columnMode = 2;
				isSortable = false;
				break;

			case 34:
				headers = new KLabel[] {
						null, new KLabel(), new KLabel()
				};
				((PLabel)headers[1]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = true;
				break;

			case 38:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = false;
				break;

			case 39:
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = true;
				break;

			case 40:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = true;
				break;

			case 41:
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = true;
				break;

			case 42: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel(), new KLabel(),
						new KLabel()
				};

				for (int i = 0; i < 5; i++) {
					((PLabel)headers[i]).setHorizontalAlignment(2);
				}

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 43: {
				headers = new KLabel[] {
						new KLabel()
				};
				((PLabel)headers[0]).setHorizontalAlignment(2);
				columnMode = 4;
				isSortable = false;
				break;
			}

			case 44: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};

				for (byte i = 0; i < 3; i++) {
					((PLabel)headers[i]).setHorizontalAlignment(2);
				}

				columnMode = 3;
				isSortable = true;
				break;
			}

			case 45: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};

				for (byte i = 1; i < 3; i++) {
					((PLabel)headers[i]).setHorizontalAlignment(2);
				}

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 46: {
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};

				for (byte i = 0; i < 2; i++) {
					((PLabel)headers[i]).setHorizontalAlignment(2);
				}

				columnMode = 3;
				isSortable = true;
				break;
			}

			case 47: {
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = false;
				break;
			}

			case 48: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 49: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(0);

				columnMode = 3;
				isSortable = true;
				break;
			}

			case 50: {
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);

				columnMode = 3;
				isSortable = true;
				break;
			}

			case 51: {
				headers = new KLabel[] {
						new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 3;
				isSortable = true;
				break;
			}

			case 52: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 53: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 54: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);
				((PLabel)headers[2]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 55: {
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);
				((PLabel)headers[1]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 56: {
				headers = new KLabel[] {
						new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 2;
				isSortable = true;
				break;
			}

			case 57: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 58: {
				headers = new KLabel[] {
						new KLabel(), new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 59: {
				headers = new KLabel[] {
						new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 2;
				isSortable = false;
				break;
			}

			case 60: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[1]).setHorizontalAlignment(2);
				((PLabel)headers[2]).setHorizontalAlignment(0);
				((PLabel)headers[3]).setHorizontalAlignment(0);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 61: {
				headers = new KLabel[] {
						new KLabel(), new KLabel(), new KLabel(), new KLabel(), new KLabel()
				};

				((PLabel)headers[2]).setHorizontalAlignment(2);
				((PLabel)headers[3]).setHorizontalAlignment(2);
				((PLabel)headers[4]).setHorizontalAlignment(2);

				columnMode = 4;
				isSortable = true;
				break;
			}

			case 100: {
				headers = new KLabel[] {
						new KLabel()
				};

				((PLabel)headers[0]).setHorizontalAlignment(2);

				columnMode = 1;
				isSortable = true;
				break;
			}

			// Unknown list types get no headers, scroll pane or separator. Later calls that use
			// headers or scrollPane will then fail.
			default:
				return;
		}

		if (isSortable) {
			descendingSortArrow = ImageManager.getImage("11_listicons-CP_LIST", "header",
					"CP_LIST_sort-down");
			ascendingSortArrow = ImageManager.getImage("11_listicons-CP_LIST", "header",
					"CP_LIST_sort-up");
		}

		// All columns start visible. The array is sized from headers, so visibility indices match
		// header indices.
		columnsVisible = new boolean[headers.length];

		// setup headers (fonts, colors, ...)
		for (int i = 0; i < headers.length; i++) {
			if (headers[i] != null) {
				((PComponent)headers[i]).setFont(headlineFont);

				// a settings list gets a different headline color
				if (listType != 100) {
					((PComponent)headers[i]).setForeground(headlineColor);
				} else {
					((PComponent)headers[i]).setForeground(headlineSettingsColor);
				}

				((PComponent)selectionList).add(headers[i]);

				// header text position
				((PLabel)headers[i]).setHorizontalTextPosition(2);
			}

			columnsVisible[i] = true;
		}

		// Mode 1 gives 191 pixels, modes 2 and 3 give 390, mode 4 gives 589. Any other mode leaves
		// the width at 0.
		switch (columnMode) {
			case 1:
				selectionListWidth = 191;
				break;
			case 2:
			case 3:
				selectionListWidth = 390;
				break;
			case 4:
				selectionListWidth = 589;
				break;
			default:
				break;
		}

		// List type 33 overrides its mode-based width with 319.
		switch (selectionList.getListType()) {
			// special handling
			case 33:
				selectionListWidth = 319;
				break;
			default:
				break;
		}

		// get scroll bar width
		Dimension dim = ((PComponent)scrollPane.getScrollBar()).getMinimumSize();
		scrollBarWidth = dim.width;
		// The dimension is returned to its pool once its width has been read, so it must not be
		// used afterwards.
		Dimension.recycle(dim);

		((PComponent)selectionList).setSize(selectionListWidth, 319);
		((PComponent)scrollPane).setSize(selectionListWidth, SCROLLPANE_HEIGHT);
		((PComponent)scrollPane).setLocation(SCROLLPANE_X, SCROLLPANE_Y);

		KSelectionListSeparator separator = new KSelectionListSeparator(this);
		separator.setWidth(selectionListWidth);
		((PComponent)separator).setLocation(FUNCTION_LINE_X, SEPARATOR_Y);
		((PComponent)selectionList).add(separator);

		((PComponent)selectionList).add(scrollPane);

		((PList)list).setFixedCellWidth(selectionListWidth - scrollBarWidth - 3);
	}

	/**
	 * Installs listeners required for the list.
	 */
	private void installListeners() {
		scrollPane.getViewport().addChangeListener(this);
		((PList)list).getModel().addListDataListener(this);

		if (isSortable) {
			for (int i = 0; i < headers.length; i++) {
				// Only columns the list reports as sortable get a mouse listener. For these the
				// header is assumed non-null; a sortable column with a null header would fail
				// here.
				if (list.isSortable(i)) {
					((PComponent)headers[i]).addMouseListener(this);
					((PLabel)headers[i]).setIconTextGap(ICON_TEXT_GAP);
				}
			}
		}
	}

	/**
	 * Uninstalls this ui from the given component.
	 * 
	 * @param c
	 *            the component to uninstall this ui from
	 */
	public void uninstallUI(PComponent c) {
		// Listeners are removed first, while list and scrollPane are still set; they are cleared
		// only at the end.
		uninstallListeners();
		uninstallComponents();
		selectionList = null;
		list = null;
		scrollPane = null;
	}

	/**
	 * Uninstall the listeners.
	 */
	private void uninstallListeners() {
		scrollPane.getViewport().removeChangeListener(this);
		((PList)list).getModel().removeListDataListener(this);

		if (isSortable) {
			// remove the listeners from all existing headers
			for (int i = 0; i < headers.length; i++) {
				// Null headers are skipped here. Non-sortable headers never had the listener, and
				// removing it from them is harmless.
				if (headers[i] != null) {
					((PComponent)headers[i]).removeMouseListener(this);
				}
			}
		}
	}

	/**
	 * Uninstalls all the components used by this ui.
	 */
	private void uninstallComponents() {
		// Clears the arrow from the sorted header before the arrow images are released.
		if (sortedColumn != -1) {
			// release the reference to the sort arrow
			((PLabel)headers[sortedColumn]).setIcon(null);
		}

		// release our references to the sort arrow images
		ascendingSortArrow = null;
		descendingSortArrow = null;
	}

	/**
	 * Paints the background of the list.
	 * 
	 * @param g
	 *            the graphics context
	 * @param c
	 *            the component associated with this ui
	 */
	public void paint(Graphics g, PComponent c) {
		// the background image of the list
		drawBackgroundImage(g, c, backgroundImage, 4, BACKGROUND_IMAGE_X,
				BACKGROUND_IMAGE_Y, selectionListWidth, BACKGROUND_IMAGE_HEIGHT);

		// draw function line
		g.setColor(functionlineColor);
		// One-pixel line across the full list width, at the top edge.
		g.drawLine(FUNCTION_LINE_X, FUNCTION_LINE_Y, selectionListWidth + FUNCTION_LINE_X - 1,
				FUNCTION_LINE_Y);
	}

	/**
	 * Calculates the column widths and lays out the headers and list columns.
	 */
	private void setXYWH() {
		if (debug) {
			System.out.println("------ selection list type: " + selectionList.getListType());
		}

		int columnsN = getVisibleColumns();
		// Available width for column content: list width minus scroll bar, the 6-pixel left and
		// right margins, 3 pixels, and a 15-pixel gap between each pair of visible columns.
		// Example: width 589, scroll bar 12, three visible columns gives 589 - 12 - 6 - 6 - 3 - 30
		// = 532.
		int width = selectionListWidth - scrollBarWidth - 6 - 6 - 3 - 15 * (columnsN - 1);
		int[] columnWidth = new int[headers.length];
		int sum = 0;
		int insetBetweenColums = 0;
		int insetBetweenColumsNumber = 0;
		boolean isFirstColumnWithIcons = false;
		boolean isLastColumnWithIcons = false;
		int oneColumnIndex = getVisibleColumn();

		// Exactly one column is visible, so it takes the whole width. With no column visible the
		// index is -2: no branch runs and every width stays 0.
		if (oneColumnIndex >= 0) {
			columnWidth[oneColumnIndex] = width;
		}
		// more than one column visible
		else if (oneColumnIndex == -1) {
			isFirstColumnWithIcons = list.isFirstColumnWithIcons() && columnsVisible[0];
			isLastColumnWithIcons = list.isLastColumnWithIcons()
					&& columnsVisible[columnsVisible.length - 1];

			// icon columns use a smaller gap
			width = isFirstColumnWithIcons ? width + 15 - 12 : width;
			width = isLastColumnWithIcons ? width + 15 - 12 : width;

			for (int i = 0; i < columnWidth.length; i++) {
				columnWidth[i] = columnsVisible[i] ? Math.max(list.getColumnWidth(i),
						getHeaderWidth(i)) : 0;

				if (debug) {
					System.out.println("columnWidth[" + i + "] = " + columnWidth[i]);
				}

				sum += columnWidth[i];
			}

			if (sum > width) {
				// reduce column widths to fit the available width
				// step by which column width is reduced in each pass
				int step = 20;
				int moreWidth = sum - width;
				int[] columnMinWidth = new int[columnWidth.length];

				// fetch and hold minimum column widths
				for (int i = 0; i < columnMinWidth.length; i++) {
					columnMinWidth[i] = columnsVisible[i] ? list.getColumnMinWidth(i) : 0;
				}

				boolean isFirstRound = true;

				// Shrinks columns round-robin until the excess is gone. The first pass only takes
				// whole 20-pixel steps; later passes also take the remaining slack down to each
				// column's minimum. If every column is already at its minimum while moreWidth is
				// still positive, this loop never ends.
				while (moreWidth > 0) {
					for (int i = 0; i < columnMinWidth.length; i++) {
						if (columnWidth[i] > columnMinWidth[i]) {
							// A column with enough slack takes the whole remaining excess at once,
							// and the pass stops there.
							if (columnWidth[i] - columnMinWidth[i] >= moreWidth) {
								columnWidth[i] -= moreWidth;
								moreWidth = 0;
								break;
							} else if (columnWidth[i] - columnMinWidth[i] >= step) {
								columnWidth[i] -= step;
								moreWidth -= step;
							} else if (!isFirstRound) {
								moreWidth -= (columnWidth[i] - columnMinWidth[i]);
								columnWidth[i] = columnMinWidth[i];
							}
						}
					}
					isFirstRound = false;
				}
			} else if (sum < width) {
				// distribute remaining space evenly among the gaps between columns,
				// gaps next to icon columns excluded
				insetBetweenColumsNumber = columnsN - 1 - (isFirstColumnWithIcons ? 1 : 0)
						- (isLastColumnWithIcons ? 1 : 0);

				// With no gap left to widen, all spare width goes to the word-wrapped column. The
				// first column is skipped when it holds icons, so index 0 becomes 1.
				if (insetBetweenColumsNumber <= 0) { // extend only one column
					int wrappedColumn = list.getWordwrappedColumn();
					wrappedColumn = ((wrappedColumn == 0) && isFirstColumnWithIcons) ? 1
							: wrappedColumn;
					columnWidth[wrappedColumn] += width - sum;
				} else {
					// Integer division. The remainder, (width - sum) % insetBetweenColumsNumber,
					// is handed out as one extra pixel per gap in the layout loops below.
					insetBetweenColums = (width - sum) / insetBetweenColumsNumber;
				}
			}

		}

		if (debug) {
			System.out.println("selection list width: " + selectionListWidth);
			System.out.println("scroll bar width: " + scrollBarWidth);
			System.out.println("width = " + width);
			System.out.println("sum   = " + sum);
			System.out.println("width - sum = " + (width - sum));
			System.out.println("isFirstColumnWithIcons = " + isFirstColumnWithIcons);
			System.out.println("isLastColumnWithIcons  = " + isLastColumnWithIcons);
			System.out.println("insetBetweenColumsNumber = " + insetBetweenColumsNumber);
			System.out.println("insetBetweenColums = " + insetBetweenColums);
		}

		// finally set the header position, size, visibility, and attributes
		boolean isRightToLeft = ((PComponent)selectionList).isRightToLeft();
		int x;

		if (isRightToLeft) {
			x = 6;

			// Right-to-left layout walks the columns from last to first, so column 0 ends up
			// rightmost. Header x is shifted past the scroll bar, which sits on the left side in
			// this mode.
			for (int i = columnWidth.length; i-- > 0;) {
				if (headers[i] != null) {
					((PComponent)headers[i]).setVisible(columnsVisible[i]);

					if (columnsVisible[i]) {
						((PComponent)headers[i]).setLocation(x + scrollBarWidth + 3, HEADER_Y);
						((PComponent)headers[i]).setSize(columnWidth[i], HEADER_HEIGHT);
						((PComponent)headers[i]).setRightToLeft(true);

						// Centered headers (alignment 0) stay centered; all other headers are set
						// to alignment 2.
						if (((PLabel)headers[i]).getHorizontalAlignment() != 0) {
							((PLabel)headers[i]).setHorizontalAlignment(2);
						}
					}
				}

				// The list column is sized even when the column is hidden, so the list keeps an
				// entry, with width 0, for every index.
				list.setColumnSize(i, x, columnWidth[i]);

				if (columnsVisible[i]) {
					// Mirrors the left-to-right test: the gap after the icon column is reached one
					// index later when the columns are walked backwards.
					if ((isFirstColumnWithIcons && (i == 1))
							|| (isLastColumnWithIcons && (i == columnWidth.length - 1))) {
						x += columnWidth[i] + 12;
					} else {
						x += columnWidth[i] + 15 + insetBetweenColums;

						// one more pixel for every of the remaining pixels that couldn't be
						// distributed evenly
						if ((insetBetweenColumsNumber > 0)
								&& ((i
										- (isFirstColumnWithIcons ? 2
												: 1)) < ((width - sum) % insetBetweenColumsNumber))) {
							++x;
						}
					}
				}
			}
		} else {
			x = 6;

			for (int i = 0; i < columnWidth.length; i++) {
				if (headers[i] != null) {
					((PComponent)headers[i]).setVisible(columnsVisible[i]);

					if (columnsVisible[i]) {
						((PComponent)headers[i]).setLocation(x, HEADER_Y);
						((PComponent)headers[i]).setSize(columnWidth[i], HEADER_HEIGHT);
						((PComponent)headers[i]).setRightToLeft(false);

						// centered headers stay centered, all others are left aligned
						if (((PLabel)headers[i]).getHorizontalAlignment() != 0) {
							((PLabel)headers[i]).setHorizontalAlignment(2);
						}
					}
				}

				if (debug) {
					System.out.println("x = " + x);
					System.out.println("columnWidth[" + i + "] = " + columnWidth[i]);
				}

				list.setColumnSize(i, x, columnWidth[i]);

				if (columnsVisible[i]) {
					// The gap after the first icon column, and the gap before the last icon
					// column, stay at 12 pixels with no inset added.
					if ((isFirstColumnWithIcons && (i == 0))
							|| (isLastColumnWithIcons && (i == columnWidth.length - 2))) {
						// smaller gap next to an icon column
						x += columnWidth[i] + 12;
					} else {
						x += columnWidth[i] + 15 + insetBetweenColums;

						// one more pixel for every of the remaining pixels that couldn't be
						// distributed evenly
						if ((insetBetweenColumsNumber > 0)
								&& ((i - (isFirstColumnWithIcons ? 1 : 0)) < ((width - sum)
										% insetBetweenColumsNumber))) {
							++x;
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the visible column.
	 * 
	 * @return -2 if no column is visible, the index of the visible column if exactly one column
	 *         is visible, -1 otherwise.
	 */
	private int getVisibleColumn() {
		int index = -2;

		for (int c = 0; c < columnsVisible.length; c++) {
			if (columnsVisible[c]) {
				if (index != -2) {
					return -1;
				}

				index = c;
			}
		}

		return index;
	}

	/**
	 * Gets the number of visible columns.
	 * 
	 * @return the number of visible columns
	 * @see #columnsVisible
	 */
	private int getVisibleColumns() {
		int sum = 0;

		for (int c = 0; c < columnsVisible.length; c++) {
			sum += (columnsVisible[c] ? 1 : 0);
		}

		return sum;
	}

	/**
	 * Gets the width of a column header, in pixel.
	 * 
	 * @param index
	 *            the column
	 * @return the width, in pixel
	 */
	private int getHeaderWidth(int index) {
		int width = 0;

		// a header may have both icon and text
		if (headers[index] != null) {
			String text = ((PLabel)(headers[index])).getText();
			Image icon = ((PLabel)(headers[index])).getIcon();

			if (text != null) {
				width += ((PComponent)(headers[index])).getFont().getStringWidth(text);
			}

			if (icon != null) {
				// A header's own icon takes the place of the reserved sort-arrow space.
				width += icon.getWidth() + ((PLabel)(headers[index])).getIconTextGap();
			} else if (isSortable && list.isSortable(index)) {
				// room for a sort arrow
				width += 15 + 6 + 1 + 4;
			}
		}

		return width;
	}

	// *****************************************************************************************
	// KSelectionListUI STUFF
	// *****************************************************************************************

	/**
	 * Sets the column headers and recalculates the column widths.
	 * 
	 * @param text
	 *            the texts or images to use as header items
	 */
	public void setHeaders(Object[] text) {
		// text must hold at least headers.length entries. For a null header slot the text is
		// skipped by setHeader only if it is neither String nor Image.
		for (int i = 0; i < headers.length; i++) {
			setHeader(text[i], i);
		}

		setXYWH();
	}

	public void updateHeader(Object text, int column) {
		setHeader(text, column);
		setXYWH();
	}

	public void setHeader(Object text, int column) {
		// Values other than String and Image are ignored, and so is null. A String or Image for a
		// column whose header is null fails.
		if (text instanceof String) {
			(headers[column]).setText((String)text);
		} else if (text instanceof Image) {
			((PLabel)headers[column]).setIcon((Image)text);
		}
	}

	/**
	 * Sets the visibility of a column and recalculates the column widths.
	 * 
	 * @param column
	 *            the column
	 * @param visible
	 *            the visibility state of the column
	 */
	public void setColumnVisible(int column, boolean visible) {
		// column must be a valid header index. The layout is recomputed right away, so a change of
		// visibility takes effect on the next repaint.
		columnsVisible[column] = visible;
		setXYWH();
		((PComponent)selectionList).repaint();
	}

	/**
	 * Clears the sort order defined by the last call of <code>KSelectionList.sort()</code>.
	 */
	public void clearSort() {
		// clear icon showing sort order
		if (sortedColumn != -1) {
			((PLabel)(headers[sortedColumn])).setIcon(null);
		}

		// set sort column to undefined
		sortedColumn = -1;
		// Resets the direction so the next sort on any column starts ascending.
		ascending = true;
	}

	/**
	 * Sets whether an item is always highlighted.
	 * 
	 * @param always
	 *            flag if always an item shall be highlighted
	 * @see com.zennotec.cp.app.gui.basic.list.KSelectionListUI#setAlwaysHighlight(boolean)
	 */
	public void setAlwaysHighlight(boolean always) {
		hasAlwaysHighlighted = always;
	}

	/**
	 * Suppresses handling of list data events while the list is updating, and handles the
	 * changes at once when the update is done.
	 * 
	 * @param isListUpdating
	 *            flag if list is updating
	 * @param hasListUpdates
	 *            flag if the list was changed during the update
	 */
	public void setListUpdating(boolean isListUpdating, boolean hasListUpdates) {
		// The listener is detached during bulk updates, so the layout is not recomputed for every
		// single change. Re-adding it must pair with an earlier removal, or the listener is
		// registered twice.
		if (isListUpdating) {
			// suppress list data events
			((PList)(list)).getModel().removeListDataListener(this);
		} else {
			((PList)(list)).getModel().addListDataListener(this);

			// update done, so adjust the list view to the changes
			if (hasListUpdates) {
				// A single synthetic contents-changed event with -1 indices stands for all changes
				// made during the update.
				contentsChanged(new ListDataEvent(((PList)list).getModel(), -1, -1, -1));
			}
		}
	}

	// ****************************************************************************
	// ListDataListener STUFF
	// ****************************************************************************

	/**
	 * Passes the event on to the cell renderer and updates the layout.
	 * 
	 * @param e
	 *            a <code>ListDataEvent</code> that encapsulates information describing changes to
	 *            the list model
	 */
	public void intervalAdded(ListDataEvent e) {
		// pass it on to the cell renderer
		((ListDataListener)(((PList)list).getCellRenderer())).intervalAdded(e);
		setXYWH();
		((PComponent)selectionList).repaint();
	}

	/**
	 * Passes the event on to the cell renderer and updates the layout.
	 * 
	 * @param e
	 *            a <code>ListDataEvent</code> that encapsulates information describing changes to
	 *            the list model
	 */
	public void intervalRemoved(ListDataEvent e) {
		// pass it on to the cell renderer
		((ListDataListener)(((PList)list).getCellRenderer())).intervalRemoved(e);
		setXYWH();
		((PComponent)selectionList).repaint();
	}

	/**
	 * Passes the event on to the cell renderer and updates the layout.
	 * 
	 * @param e
	 *            a <code>ListDataEvent</code> that encapsulates information describing changes to
	 *            the list model
	 */
	public void contentsChanged(ListDataEvent e) {
		// pass it on to the cell renderer
		((ListDataListener)(((PList)list).getCellRenderer())).contentsChanged(e);
		setXYWH();
		((PComponent)selectionList).repaint();
	}

	/**
	 * Unlike the other data events, a reset does not recompute the layout.
	 */
	public void resetContents(ListDataEvent e) {
		// pass it on to the cell renderer
		((ListDataListener)(((PList)list).getCellRenderer())).resetContents(e);
	}

	// ****************************************************************************
	// ChangeListener STUFF
	// ****************************************************************************
	// keeps the selection inside the visible rows
	public void stateChanged(ChangeEvent e) {
		if (hasAlwaysHighlighted) {
			// The field is copied to a local and checked, because the UI may already be
			// uninstalled when a viewport event arrives.
			KList list = this.list;
			if (list == null) {
				return;
			}

			// An empty list cannot keep a highlight, so the selection is cleared instead.
			if (((PList)list).getRowCount() == 0) {
				((PList)list).clearSelection();
				return;
			}

			int firstRow = ((PList)list).getFirstVisibleIndex();
			// Last visible row, inclusive. Example: first visible 10 with 8 visible rows gives 17.
			int lastRow = firstRow + ((PList)list).getVisibleRowCount() - 1;
			int index = ((PList)list).getSelectedIndex();

			// Clamps the selection into the visible rows, so some visible item stays highlighted
			// after scrolling.
			if (index < firstRow) {
				((PList)list).setSelectedIndex(firstRow);
			} else if (index > lastRow) {
				((PList)list).setSelectedIndex(lastRow);
			}
		}
	}

	// ************************************************************************************
	// MouseListener STUFF
	// ************************************************************************************

	/**
	 * Invoked when the mouse button has been pressed on a header; sorts by that column.
	 * 
	 * @param e
	 *            the mouse event
	 */
	public void mousePressed(MouseEvent e) {
		KLabel label = (KLabel)(e.getTarget());
		int column = -1;

		// Maps the pressed label back to its column index. Only headers that have this listener
		// registered can be the target.
		for (int i = 0; i < headers.length; i++) {
			if (headers[i] == label) {
				column = i;
				break;
			}
		}

		// A second press on the sorted column flips its direction. A press on a new column starts
		// ascending and clears the arrow from the old one.
		if (sortedColumn == column) {
			ascending = !ascending;
		} else {
			if (sortedColumn != -1) {
				((PLabel)(headers[sortedColumn])).setIcon(null);
			}

			ascending = true;
			sortedColumn = column;
		}

		((PLabel)(label)).setIcon((ascending) ? ascendingSortArrow : descendingSortArrow);
		// The change listener is detached while sorting, so viewport changes caused by the sort do
		// not move the selection through stateChanged.
		scrollPane.getViewport().removeChangeListener(this);
		selectionList.sort(sortedColumn, ascending);
		scrollPane.getViewport().addChangeListener(this);
	}

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	// ****************************************************************************************************
	// INNER CLASSES
	// ****************************************************************************************************
	/**
	 * Draws the separator line between the headers and the list.
	 */
	private static class KSelectionListSeparator extends PComponent implements KSections, KColors {
		// *************************************************************************************************
		// CONSTANTS AND MEMBERS
		// *************************************************************************************************

		/** The used color. */
		private Color					color;

		// the owner of this class
		private final KSelectionListUIImpl	owner;

		// *************************************************************************************************
		// CONSTRUCTOR
		// *************************************************************************************************
		public KSelectionListSeparator(KSelectionListUIImpl impl) {
			this.owner = impl;
			this.color = LookAndFeel.getLFColor("SelectionList", "Separator Line");
		}

		// *************************************************************************************************
		// METHODS
		// *************************************************************************************************
		/**
		 * Sets the width of this component.
		 * 
		 * @param width
		 *            the width to set.
		 */
		public void setWidth(int width) {
			setSize(width, 1);
		}

		/**
		 * @see com.zalnoren.mgui.PComponent#paintComponent(com.zalnoren.mgui.gfx.Graphics)
		 */
		protected void paintComponent(Graphics g) {
			g.setColor(color);
			// Horizontal line across the full component width; the component is 1 pixel high.
			g.drawLine(0, 0, getWidth() - 1, 0);
		}
	}
}
