/*
 * Renders Object[] rows of time text, scene text, a related flag and an active flag as two
 * word-wrapped labels, an icon-only label and a check box. Column widths come from running maxima
 * of the time and scene text widths, which resetContents clears, and from the icon sizes measured
 * in updateUI. Only the active column reacts to input. Its RendererButtonListener is given the
 * check-box rectangle in setColumnSize. actionPerformed then flips the selected row's active flag,
 * repaints the row and reports the new value through fireListActionSelectionChanged.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

/**
 * List cell renderer for TimeEvents of Wall-Timer.
 */
public class WTimerTriggerTimeRenderer extends BaseRenderer implements ActionListener, KImages {

	private static final int COLUMN_TIME = 0;
	private static final int COLUMN_SCENE = 1;
	private static final int COLUMN_ISRELATED = 2;
	private static final int COLUMN_ISACTIVE = 3;
	
	private static final int MINIMUM_SCENE_WIDTH = 20;
	private static final int SCENE_ICON_TEXT_GAP = 8;

	private final static int COLUMN_TIME_MIN_WIDTH = 210;
	private final static int COLUMN_SCENE_MIN_WIDTH = 110;
	private final static int COLUMN_ISRELATED_MIN_WIDTH = 70;
	private final static int COLUMN_ISACTIVE_MIN_WIDTH = 70;
	
	private KLabel time;
	private KLabel scene;
	private KLabel isRelated;
	private KCheckBox isActive;
	private RendererButtonListener isActiveListener;
	
	private int checkBoxIconWidth, checkBoxIconHeight;
	private Image pointIcon;

	private KList list;
	private ListModel listModel;
	/**
	 * timeWidth and sceneWidth are running maxima rebuilt row by row through checkColumnsWidth;
	 * sceneIconWidth is set when updateUI loads the scene icon.
	 */
	private int timeWidth, sceneWidth, sceneIconWidth;

	public WTimerTriggerTimeRenderer(KList list) {
		this.list = list;
		listModel = list.getModel();
		isActiveListener = new RendererButtonListener(this, list);
		isActiveListener.addActionListener(this);
	}

	public void updateUI() {
		super.updateUI();
		time = new KLabel();
		time.setFont(font);
		time.setForeground(foreground);
		time.setHorizontalAlignment(2);
		time.setWordwrap(true);
		
		scene = new KLabel();
		scene.setFont(font);
		scene.setForeground(foreground);
		scene.setHorizontalAlignment(2);
		scene.setWordwrap(true);
		// The same gap is added into sceneWidth, so the measured width covers icon, gap and text
		// together.
		scene.setIconTextGap(SCENE_ICON_TEXT_GAP);
		
		Image sceneIcon = ImageManager.getImage("13_state-display-CP_SD2", "CP_SD2_scene-inact");
		scene.setIcon(sceneIcon);
		sceneIconWidth = sceneIcon.getWidth();

		isRelated = new KLabel();
		isRelated.setText(null);
		isRelated.setHorizontalAlignment(0);
		pointIcon = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_act");

		isActive = new KCheckBox();
		isActive.setText(null);
		isActive.setHorizontalAlignment(0);
		Image icon = isActive.getIcon();
		checkBoxIconWidth = icon.getWidth();
		checkBoxIconHeight = icon.getHeight();

		add(time);
		add(scene);
		add(isRelated);
		add(isActive);
	}

	public void dispose() {
		isActiveListener.removeActionListener(this);
		isActiveListener.dispose();
		super.dispose();
	}

	public void resetContents(ListDataEvent e) {
		// The scene column restarts at 20 rather than 0, so it never reports less than that even
		// when every scene text is short.
		sceneWidth = MINIMUM_SCENE_WIDTH;
		timeWidth = 0;
	}

	protected void checkColumnsWidth(Object[] row) {
		timeWidth = Math.max(timeWidth, font.getStringWidth((String) row[COLUMN_TIME]));
		// For example, scene text 50 wide with a 16-wide icon gives 50 + 16 + 8 = 74, kept only if
		// it exceeds the current maximum.
		sceneWidth = Math.max(sceneWidth, font.getStringWidth((String) row[COLUMN_SCENE]) + sceneIconWidth + SCENE_ICON_TEXT_GAP);
	}

	public int getColumnWidth(int column) {
		switch (column) {
			case COLUMN_TIME: 
				return timeWidth;
			case COLUMN_SCENE:
				return sceneWidth;
			case COLUMN_ISRELATED:
				return pointIcon.getWidth();
			case COLUMN_ISACTIVE:
				return checkBoxIconWidth;
		}
		// Column indexes outside 0 to 3 get 0 here and in getColumnMinWidth, and setColumnSize
		// ignores them.
		return 0;
	}

	public int getColumnMinWidth(int column) {
		switch (column) {
			case COLUMN_TIME:
				return COLUMN_TIME_MIN_WIDTH;
			case COLUMN_SCENE:
				return COLUMN_SCENE_MIN_WIDTH;
			case COLUMN_ISRELATED:
				return COLUMN_ISRELATED_MIN_WIDTH;
			case COLUMN_ISACTIVE:
				return COLUMN_ISACTIVE_MIN_WIDTH;
		}
		return 0;
	}

	public void setColumnSize(int column, int x, int width) {
		switch (column) {
			case COLUMN_TIME:
				time.setBounds(x, 0, width, 49);
				break;
			case COLUMN_SCENE:
				scene.setBounds(x, 0, width, 49);
				break;
			case COLUMN_ISRELATED:
				isRelated.setBounds(x, 0, width, 49);
				break;
			case COLUMN_ISACTIVE:
				// Inclusive corners of the centred icon: x 500, width 70 and a 20x20 icon give x1
				// 525, x2 544, y1 13 and y2 32.
				int x1 = x + (width - checkBoxIconWidth) / 2;
				int x2 = x1 + checkBoxIconWidth - 1;
				int y1 = (49 - checkBoxIconHeight) / 2 - 1;
				int y2 = y1 + checkBoxIconHeight - 1;
				
				isActiveListener.setX1X2Y1Y2(x1, x2, y1, y2);
				isActive.setBounds(x, 0, width, 49);
				break;
		}
	}

	public PComponent getListCellRendererComponent(PList list, Object cellValue, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (cellValue instanceof String) {
			return this;
		}
		super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
	
		Object[] data = (Object[]) cellValue;
		time.setText((String) data[COLUMN_TIME]);
		scene.setText((String) data[COLUMN_SCENE]);
		// The related flag is shown only as pointIcon or no icon, since the label carries no text.
		isRelated.setIcon(((Boolean) data[COLUMN_ISRELATED]).booleanValue() ? pointIcon : null);
		isActive.setSelected(((Boolean) data[COLUMN_ISACTIVE]).booleanValue());

		return this;
	}

	public void actionPerformed(ActionEvent e) {
		// Any event from the listener toggles the active flag of the selected row; nothing happens
		// with no selection (-1) or a String entry.
		int row = list.getSelectedIndex();
		if (row == -1) {
			return;
		}

		Object dataObj = listModel.elementAt(row);
		if (dataObj instanceof String) {
			return;
		}
		Object[] data = (Object[]) dataObj;

		boolean value = !((Boolean) data[COLUMN_ISACTIVE]).booleanValue();
		data[COLUMN_ISACTIVE] = value ? Boolean.TRUE : Boolean.FALSE; 

		Rectangle bounds = list.getCellBounds(row, row);
		list.repaint(bounds);
		Rectangle.recycle(bounds);

		fireListActionSelectionChanged(list, row, COLUMN_ISACTIVE, value);
	}
	
	/**
	 * Only the time and scene columns report as sortable; the two flag columns and any other index
	 * do not.
	 */
	public boolean isSortable(int index) {
		return index == COLUMN_TIME || index == COLUMN_SCENE;
	}

}
