/*
 * A settings dialog that shows one of four lists at a time: schemes, input gates, output gates and
 * statistics. A swap control on the right picks which list is shown. The schemes list reports the
 * current scheme through its listener and through schemeListRefreshed. The three buttons other
 * than the schemes button are enabled only once there is a current scheme. When the gate or
 * statistics list is shown, it is filled for that scheme. release destroys all four lists.
 */
package com.zennotec.cp.impl.gui.logic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KSwapControl;
import com.zennotec.cp.app.gui.additional.KSwapControlItem;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.impl.gui.logic.ui.InputGatesList;
import com.zennotec.cp.impl.gui.logic.ui.OutputGatesList;
import com.zennotec.cp.impl.gui.logic.ui.SchemesList;
import com.zennotec.cp.impl.gui.logic.ui.StatisticsList;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;

public class LogicSettingsDialog extends CustomBaseDialog implements
		KActionListener {
	/**
	 * Picked once per instance from KUtils.is9Inch, and used for the layout widths and the header
	 * title width.
	 */
	private final QSizeF DIALOG_SIZE = KUtils.is9Inch() ? new QSizeF(700.0d,
			345.0d) : new QSizeF(1080.0d, 571.0d);

	private final QPointF DIALOG_POSITION = KUtils.is9Inch() ? new QPointF(
			50.0d, 50.0d) : new QPointF(100.0d, 90.0d);

	private KSwapControl swapControl;
	private KSwapControlItem[] swapItems;

	private SchemesList schemesList;
	private InputGatesList inputGatesList;
	private OutputGatesList outputGatesList;
	private StatisticsList statisticsList;
	private KList currentList;

	private Scheme currentScheme;

	protected LogicSettingsDialog() {
		super("Logic Engine Settings Dialog");

		this.initDialog();
		this.headerTitle.setText(Activator.getResource("TITLE"));

		// A long release counts as a short one, and either one hides the dialog.
		this.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				this.releasedShort(action);
			}

			public void releasedShort(KAction action) {
				LogicSettingsDialog.this.hideDialog();
			}
		});
	}

	/**
	 * The null checks let release run even if the lists were never built or were already
	 * destroyed.
	 */
	protected void release() {
		super.release();

		if (this.schemesList != null) {
			this.schemesList.destroy();
			this.schemesList = null;
		}

		if (this.inputGatesList != null) {
			this.inputGatesList.destroy();
			this.inputGatesList = null;
		}

		if (this.outputGatesList != null) {
			this.outputGatesList.destroy();
			this.outputGatesList = null;
		}

		if (this.statisticsList != null) {
			this.statisticsList.destroy();
			this.statisticsList = null;
		}
	}

	/**
	 * Item 0, the schemes button, is never touched. Items 1 to 3 are enabled only when
	 * currentScheme is not null.
	 */
	public void schemeListRefreshed(Scheme currentScheme) {
		this.currentScheme = currentScheme;
		for (int i = 1; i < this.swapItems.length; i++)
			((KPushButton)this.swapItems[i]).setEnabled(currentScheme != null);
	}

	protected void initCustomContentUI(KPanel parent) {
		// init UI data
		this.swapControl = new KSwapControl();
		// The swap control sits one cell from the right edge. For a 1080 wide dialog with cell
		// width w, x is 1080 − w.
		this.swapControl.setLocation(DIALOG_SIZE.width()
				- GUIConstants.getCellWidth(1), 0.0d);
		// The order of these labels sets the child indexes 0 to 3 that getListToShow maps to
		// lists, so the two must change together.
		String[] swapElementValues = {Activator.getResource("TITLE"),
				Activator.getResource("BUTTON_INPUTS"),
				Activator.getResource("BUTTON_OUTPUTS"),
				Activator.getResource("STATISTICS")};
		this.swapItems = new KSwapControlItem[swapElementValues.length];

		for (int i = 0; i < swapElementValues.length; i++) {
			this.swapItems[i] = new KSwapControlItem(swapElementValues[i]);
			this.swapItems[i].addKActionListener(this);

			this.swapControl.add(this.swapItems[i]);
		}

		// add UI elements
		parent.add(this.swapControl);

		// create lists
		this.schemesList = new SchemesList(this);

		// All four lists share the same bounds: the dialog width less one cell and the frame gap,
		// at full parent height. This lets a swap keep the layout.
		this.schemesList.setBounds(0.0d, 0.0d, DIALOG_SIZE.width()
				- GUIConstants.getCellWidth(1)
				- GUIConstants.getFrameVerticalGap(), parent.getHeight());
		this.schemesList.addKListActionListener(new KListActionListener() {
			public void selectionChanged(KList source, int row, int column,
					Object element, boolean value) {
				// Selecting a row sets that scheme's active flag to the new selection value.
				currentScheme = (Scheme)element;
				currentScheme.setActive(value);
			}

			public void highlightChanged(KList source, int row, Object element) {
				// Highlighting a row makes it the current scheme and enables the three other
				// buttons.
				currentScheme = (Scheme)element;
				for (int i = 1; i < swapItems.length; i++)
					((KPushButton)swapItems[i]).setEnabled(true);
			}
		});

		this.inputGatesList = new InputGatesList();
		this.inputGatesList.setBounds(0.0d, 0.0d, DIALOG_SIZE.width()
				- GUIConstants.getCellWidth(1)
				- GUIConstants.getFrameVerticalGap(), parent.getHeight());

		this.outputGatesList = new OutputGatesList();
		this.outputGatesList.setBounds(0.0d, 0.0d, DIALOG_SIZE.width()
				- GUIConstants.getCellWidth(1)
				- GUIConstants.getFrameVerticalGap(), parent.getHeight());

		this.statisticsList = new StatisticsList();
		this.statisticsList.setBounds(0.0d, 0.0d, DIALOG_SIZE.width()
				- GUIConstants.getCellWidth(1)
				- GUIConstants.getFrameVerticalGap(), parent.getHeight());

		// Only the schemes list is attached at first. The other lists are built but stay detached
		// until chosen.
		this.currentList = this.schemesList;
		parent.add(this.currentList);
	}

	// abstract methods overriding

	public QPointF getDialogPosition() {
		return this.DIALOG_POSITION;
	}

	protected QSizeF getDialogSize() {
		return this.DIALOG_SIZE;
	}

	protected int getHeaderTitleMaxWidth() {
		return (int)this.DIALOG_SIZE.width();
	}

	protected int getHeaderInfoMaxWidth() {
		return 1;
	}

	/**
	 * One footer button. getButtonText ignores the number and returns the OK text.
	 */
	protected int getButtonsCount() {
		return 1;
	}

	protected String getButtonText(int buttonNumber) {
		return Activator.getResource("OK");
	}

	protected KMultipartImage getButtonIcon(int buttonNumber) {
		return null;
	}

	// action listeners methods
	public void risingEdge(KAction action) {
		;
	}

	public void longPress(KAction action) {
		;
	}

	public void releasedLong(KAction action) {
		this.releasedShort(action);
	}

	public void releasedShort(KAction action) {
		KSwapControlItem item = (KSwapControlItem)action.getSource();
		// The item's child index in the swap control selects the list.
		KList listToShow = getListToShow(item.getChildIndex());
		// Pressing the button of the list already shown does nothing. Switching to the schemes
		// list needs no fill.
		if (this.currentList == listToShow)
			return; // do nothing
		else if (listToShow == this.inputGatesList)
			this.inputGatesList.fillListForScheme(this.currentScheme);
		else if (listToShow == this.outputGatesList)
			this.outputGatesList.fillListForScheme(this.currentScheme);
		else if (listToShow == this.statisticsList)
			this.statisticsList.fillListForScheme(this.currentScheme);

		// The new list takes the old one's place in the same parent.
		final KComponent parent = ((KComponent)this.currentList)
				.getParent();
		parent.remove(this.currentList);
		this.currentList = listToShow;
		parent.add(this.currentList);
	}

	private KList getListToShow(int index) {
		switch (index) {
			case 0 :
				return this.schemesList;
			case 1 :
				return this.inputGatesList;
			case 2 :
				return this.outputGatesList;
			case 3 :
				return this.statisticsList;
			default :
				// Only four swap items exist, so any other index is rejected.
				throw new IllegalArgumentException();
		}
	}
}
