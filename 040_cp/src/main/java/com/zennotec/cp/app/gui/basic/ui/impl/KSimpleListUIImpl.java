/*
 * KSimpleListUIImpl builds a fixed-size list view inside a KSimpleList from a header label, a
 * viewport wrapping a disabled KList, and a scroll bar without buttons, all placed by the owner's
 * size-column count and mirrored for right-to-left. installUI has to run before paint or any
 * event, because it fills every font, color and component field. uninstallUI reverses it and
 * clears the fields. The owner's "header" property drives the label text, while presses and drags
 * on the list move the owner's highlighted row. paint only draws the line under the header.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KScrollBar;
import com.zennotec.cp.app.gui.basic.list.KList;
import com.zennotec.cp.app.gui.basic.list.KSimpleList;
import com.zennotec.cp.app.gui.basic.list.ListConstants;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseInputListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

/**
 * The instance is its own property and mouse listener, so it holds per-component state; createUI
 * hands out a new one for each component.
 */
public class KSimpleListUIImpl extends ComponentUIImpl implements ListConstants, KSections, KFonts, KColors, PropertyChangeListener, MouseInputListener {
	// layout
	private static final int HEIGHT = 211;
	private static final int HEADER_Y = 0, HEADER_HEIGHT = 22;
	/**
	 * SEPARATOR_Y equals HEADER_HEIGHT, so the separator sits at y 22, directly below the header
	 * and one pixel above LIST_Y 23.
	 */
	private static final int SEPARATOR_X = 6, SEPARATOR_Y = HEADER_HEIGHT;
	private static final int SEPARATOR_WIDTH_1 = 179;
	private static final int SEPARATOR_WIDTH_2 = 378;
	private static final int SEPARATOR_WIDTH_3 = 577;
	private static final int LIST_Y = 23, LIST_HEIGHT = 176;
	private static final int LIST_WIDTH_1 = 180;
	private static final int LIST_WIDTH_2 = 379;
	private static final int LIST_WIDTH_3 = 578;
	/**
	 * The bar is taller than the list: 23 + 188 = 211 = HEIGHT, so it reaches the component's
	 * bottom edge.
	 */
	private static final int SCROLLBAR_Y = 23, SCROLLBAR_WIDTH = 3, SCROLLBAR_HEIGHT = 188;
	// scrollbar track insets
	private static final int TRACK_INSETS_TOP = 6;
	private static final int TRACK_INSETS_BOTTOM = 6;
	
	// fonts, colors
	private Font headerFont;
	private Color headerForeground;
	private Color background;
	private Color separatorColor;
	private Font listFont;
	private Color listForeground, listHighlightBackground, listHighlightForeground;
	private Color trackColor;
	
	// components
	private KSimpleList simpleList;
	private KList list;
	private KLabel header;
	private PViewport viewport;
	private KScrollBar scrollBar;
	
	
	public static ComponentUI createUI(PComponent c) {
		return new KSimpleListUIImpl();
	}
	
	/**
	 * installDefaults must come first because installComponents reads its fonts and colors, and
	 * installListeners needs the list that installComponents creates.
	 */
	public void installUI(PComponent c) {
		simpleList = (KSimpleList)c;
		installDefaults();
		installComponents();
		installListeners();
	}
	
	private void installDefaults() {
		// fonts
		headerFont = LookAndFeel.getLFFont("SimpleList", "Headline Font");
		listFont = LookAndFeel.getLFFont("SimpleList", "Font");
		// colors
		headerForeground = LookAndFeel.getLFColor("SimpleList", "Headline Color");
		background = LookAndFeel.getLFColor("SimpleList", "Background");
		separatorColor = LookAndFeel.getLFColor("SimpleList", "Separator Line");
		listForeground = LookAndFeel.getLFColor("SimpleList", "Foreground");
		listHighlightBackground = LookAndFeel.getLFColor("SimpleList", "Highlight Background");
		listHighlightForeground = LookAndFeel.getLFColor("SimpleList", "Highlight Foreground");
		trackColor = LookAndFeel.getLFColor("SimpleList", "Track Color");
	}
	
	private void installComponents() {
		simpleList.setOpaque(true);
		simpleList.setBackground(background);
		
		list = simpleList.createList();
		list.setEnabled(false);
		list.setFont(listFont);
		list.setForeground(listForeground);
		list.setSelectionForeground(listHighlightForeground);
		list.setSelectionBackground(listHighlightBackground);
		list.setCellRenderer();
		
		header = new KLabel(null, null, 2);
		header.setFont(headerFont);
		header.setForeground(headerForeground);
		
		viewport = new PViewport();
		viewport.setView(list);
		
		scrollBar = new KScrollBar(simpleList.isRightToLeft());
		scrollBar.setTrackInsets(TRACK_INSETS_TOP, TRACK_INSETS_BOTTOM);
		scrollBar.setTrackColor(trackColor);
		scrollBar.setButtonsVisible(false);
		
		// header bounds, list width and overall size depend on the number of size columns
		int listWidth = 0;
		// Only 1, 2 and 3 columns are laid out; any other count leaves listWidth at 0, the
		// component size unchanged and the header at its constructed bounds.
		switch (simpleList.getSizeColumns()) {
			case 1:
				header.setBounds(SEPARATOR_X, HEADER_Y, SEPARATOR_WIDTH_1, HEADER_HEIGHT);
				listWidth = LIST_WIDTH_1;
				// Each overall width is the list width plus 11, e.g. 180 + 11 = 191, leaving room
				// for a 3-pixel gap, the 3-pixel bar and a 5-pixel margin.
				simpleList.setSize(191, HEIGHT);
				break;

			case 2:
				header.setBounds(SEPARATOR_X, HEADER_Y, SEPARATOR_WIDTH_2, HEADER_HEIGHT);
				listWidth = LIST_WIDTH_2;
				simpleList.setSize(390, HEIGHT);
				break;
		
			case 3:
				header.setBounds(SEPARATOR_X, HEADER_Y, SEPARATOR_WIDTH_3, HEADER_HEIGHT);
				listWidth = LIST_WIDTH_3;
				simpleList.setSize(589, HEIGHT);
				break;
			
			default:
				break;
		}
		
		// Right-to-left mirrors the layout: with one column the viewport starts at 191 - 180 = 11
		// and the bar at 11 - 6 = 5, matching the 5-pixel margin left of the bar's right edge in
		// the left-to-right case (183 + 3 = 186, 191 - 186 = 5).
		if (simpleList.isRightToLeft()) {
			int x = simpleList.getWidth() - listWidth;
			viewport.setBounds(x, SCROLLBAR_Y, listWidth, LIST_HEIGHT);
			
			x -= 6;
			scrollBar.setBounds(x, SCROLLBAR_Y, SCROLLBAR_WIDTH, SCROLLBAR_HEIGHT);
			
			// The single column starts at x 6 and loses 6 pixels on each side, e.g. 180 - 6 - 6 =
			// 168.
			listWidth = listWidth - SEPARATOR_X - 6;
			list.setColumnSize(0, SEPARATOR_X, listWidth);
		} else {
			viewport.setBounds(0, SCROLLBAR_Y, listWidth, LIST_HEIGHT);
			scrollBar.setBounds(listWidth + 3, SCROLLBAR_Y, SCROLLBAR_WIDTH, SCROLLBAR_HEIGHT);
			
			listWidth = listWidth - SEPARATOR_X - 6;
			list.setColumnSize(0, SEPARATOR_X, listWidth);
		}
		
		simpleList.add(header);
		simpleList.add(viewport);
		simpleList.add(scrollBar);
	}
	
	private void installListeners() {
		simpleList.addPropertyChangeListener(this);
		list.addMouseListener(this);
		list.addMouseMotionListener(this);
	}
	
	/**
	 * Listeners are removed before uninstallComponents clears list, since uninstallListeners
	 * dereferences it.
	 */
	public void uninstallUI(PComponent c) {
		uninstallListeners();
		uninstallComponents();
		simpleList = null;
	}
	
	private void uninstallListeners() {
		list.removeMouseMotionListener(this);
		list.removeMouseListener(this);
		simpleList.removePropertyChangeListener(this);
	}
	
	/**
	 * Only the scroll bar, viewport and header built in installComponents are disposed; the list
	 * obtained from simpleList.createList() is just dereferenced.
	 */
	private void uninstallComponents() {
		simpleList.remove(scrollBar);
		simpleList.remove(viewport);
		simpleList.remove(header);
		
		scrollBar.dispose();
		viewport.dispose();
		header.dispose();
		
		scrollBar = null;
		viewport = null;
		header = null;
		list = null;
	}
	
	/**
	 * The line starts at SEPARATOR_X and ends one pixel short of the separator width, e.g. 6 + 179
	 * - 1 = 184 for one column.
	 */
	public void paint(Graphics g, PComponent c) {
		g.setColor(separatorColor);
		int x2 = SEPARATOR_X;
		switch (simpleList.getSizeColumns()) {
			case 1:
				x2 += SEPARATOR_WIDTH_1;
				break;
			
			case 2:
				x2 += SEPARATOR_WIDTH_2;
				break;
				
			case 3:
				x2 += SEPARATOR_WIDTH_3;
				break;
				
			default:
				break;
		}
		x2--;
		
		// draw header separator
		g.drawLine(SEPARATOR_X, SEPARATOR_Y, x2, SEPARATOR_Y);
	}
	
	/**
	 * Only "header" is handled, and its new value is cast to String; other property changes are
	 * ignored.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String name = e.getPropertyName();
		if (name.equals("header")) {
			header.setText((String)e.getNewValue());
			return;
		}
	}

	public void mouseClicked(MouseEvent e) {
	}
	
	/**
	 * The row under the pointer becomes the highlighted row unless it is already the selected
	 * index; the event point is handed back with Point.recycle, so it must not be kept after this
	 * call.
	 */
	public void mousePressed(MouseEvent e) {
		Point p = e.getPoint();
		int row = list.getRowForXY(p);
		
		if (list.getSelectedIndex() != row) {
			simpleList.setHighlightedRow(row);
		}
		
		Point.recycle(p);
	}
	
	public void mouseReleased(MouseEvent e) {
	}
	
	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	public void mouseMoved(MouseEvent e) {
	}
	
	/**
	 * A drag is handled like a repeated press, so the highlight follows the pointer across rows.
	 */
	public void mouseDragged(MouseEvent e) {
		mousePressed(e);
	}
	
}
