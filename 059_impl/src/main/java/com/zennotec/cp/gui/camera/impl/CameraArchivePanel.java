/*
 * Shows a camera's recordings as a list with a filename column, which carries the snapshot icons,
 * and a date column, plus a back button in the list header. setArchiveData first closes the
 * renderer's running loader, then sizes it for the new items, and only then hands the items to the
 * list. Highlighting a row opens an archive dialog, created once and reused, for all elements at
 * the selected row. release stops the loader, destroys the dialog and tells the main panel's
 * surveillance object to close the archive.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class CameraArchivePanel extends KPanel implements KListActionListener,
		KActionListener {

	private CameraSurveillanceMainPanel mainPanel;

	KList list;

	private CameraArchiveListRenderer renderer;
	private KPushButton backButton;

	private CameraArchiveDialog dialog;

	public CameraArchivePanel(CameraSurveillanceMainPanel mainPanel) {
		this.mainPanel = mainPanel;
		setBounds(CamGuiMetrics.getApplicationPanelBounds());
		createList();
	}

	/** {@inheritDoc} */
	protected void release() {
		// The snapshot loader stops before the list and its buttons are released.
		renderer.close();
		super.release();
		list = null;
		backButton = null;
		if (dialog != null) {
			dialog.destroy();
			dialog = null;
		}
		// Called before mainPanel is cleared on the next line.
		mainPanel.cameraSurveillance.closeCameraArchive();
		mainPanel = null;
	}

	private void createList() {

		int listWidth = (int) getWidth();

		renderer = new CameraArchiveListRenderer();

		KListColumn[] columns = new KListColumn[2];
		// The date column gets just the width a timestamp needs and the filename column takes the
		// rest; for example, an 800 px panel and a 127 px date column leave 673 px. The minimum
		// widths are fixed to the same values.
		int width1 = renderer.getDateColumnWidth();
		int width0 = listWidth - width1;

		columns[0] = new KListColumn(mainPanel.localizer
				.getLocalizedProperty("List.Archive.Header.Filename"), width0);
		columns[0].setMinWidth(width0);
		columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		columns[1] = new KListColumn(mainPanel.localizer
				.getLocalizedProperty("List.Archive.Header.Date"), width1);
		columns[1].setMinWidth(width1);
		columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

		list = new KList(columns, renderer, true);
		list.addKListActionListener(this);
		list.setBounds(0, 0, listWidth, getHeight());
		add(list);

		// The button has no text and is shown by its icon only.
		backButton = new KPushButton((String) null, false);
		backButton.setIcon(KSkinManager.getImage("08", "005"));
		backButton.addKActionListener(this);

		list.setHeaderButtons(new KPushButton[] { backButton });
	}

	public void setArchiveData(CameraArchiveItem[] items) {
		renderer.close();
		// A null array counts as size 0, so no loader thread is started.
		renderer.setSize(items != null ? items.length : 0);
		list.setElements(items);
	}

	/** {@inheritDoc} */
	public void risingEdge(KAction action) {
		// IGNORE
	}

	/** {@inheritDoc} */
	public void longPress(KAction action) {
		// Ignore
	}

	/** {@inheritDoc} */
	public void releasedLong(KAction action) {
		// A long release acts the same as a short one.
		releasedShort(action);
	}

	/** {@inheritDoc} */
	public void releasedShort(KAction action) {

		KComponent source = action.getSource();

		if (source == backButton) {
			mainPanel.hideArchivePanel();
		}
	}

	/** {@inheritDoc} */
	public void highlightChanged(KList source, int row, Object element) {

		// Created lazily on the first highlight and reused afterwards.
		if (dialog == null) {
			dialog = new CameraArchiveDialog(mainPanel.localizer);
		}
		// The dialog gets the whole element array and the sort index of the list's selected row;
		// the row argument is not used.
		dialog.showDialog(list.getElements(), list.getSelectedRow()
				.getSortIndex());
	}

	/** {@inheritDoc} */
	public void selectionChanged(KList source, int row, int column,
			Object element, boolean value) {
		// ignore
	}

}
