/*
 * Lists every logic scheme the provider returns, with name, status, overflow count and an active
 * checkbox per row. fillElements loads the schemes, selects the first row when there is one and
 * reports that scheme, or null for an empty list, to the LogicSettingsDialog given at
 * construction. It runs once from the constructor and again on each press of the header refresh
 * button. release drops the dialog reference, so fillElements has to run before that.
 */
package com.zennotec.cp.impl.gui.logic.ui;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.impl.gui.logic.Activator;
import com.zennotec.cp.impl.gui.logic.LogicSettingsDialog;

public class SchemesList extends KList {
	static class SchemesListRenderer extends KListRenderer {
		private SchemesListRenderer() {
		}

		/**
		 * Maps column idx, ordered as in getListColumns, to a cell. The name is left-aligned; the
		 * status and the overflow count are centred, with the count turned into text by
		 * String.valueOf. The last column is a centred checkbox toggled from isActive.
		 */
		public KScrollableComponent getCellComponent(KList kList, Object obj, int idx) {
			Scheme currentScheme = (Scheme) obj;
			switch (idx) {
			case 0:
				KLabel schemeNameLabel = new KLabel(currentScheme.getName());
				schemeNameLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return schemeNameLabel;

			case 1:
				KLabel schemeStatusLabel = new KLabel(currentScheme.getStatus());
				schemeStatusLabel.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
				return schemeStatusLabel;

			case 2:
				KLabel schemeOverflowsLabel = new KLabel(String.valueOf(currentScheme.getOverflows()));
				schemeOverflowsLabel.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
				return schemeOverflowsLabel;

			case 3:
				KCheckBox isActiveCheckBox = new KCheckBox();
				isActiveCheckBox.setToggled(currentScheme.isActive());
				isActiveCheckBox.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
				isActiveCheckBox.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
				isActiveCheckBox.addKActionListener(new KActionAdapter() {
					public void releasedLong(KAction action) {
						releasedShort(action);
					}

					public void releasedShort(KAction action) {
						super.releasedShort(action);
					}
				});
				return isActiveCheckBox;
			}

			// Only an index past the four columns gets here.
			throw new IllegalArgumentException();
		}

		public boolean hasShadowEffect() {
			return true;
		}

		public boolean hasRoundedEdges() {
			return true;
		}

		public boolean hasSize3() {
			return false;
		}

		public int getInsetBetweenColumns() {
			return super.COLUMN_INSETS.left;
		}
	}

	private LogicSettingsDialog logicSettingsDialog;

	public SchemesList(LogicSettingsDialog logicSettingsDialog) {
		super(SchemesList.getListColumns(), new SchemesListRenderer(), true);
		// Assigned before fillElements runs below, because fillElements calls back into the dialog
		// and would otherwise find a null reference.
		this.logicSettingsDialog = logicSettingsDialog;

		setHeaderButtons(createHeaderButtons());

		fillElements();
	}

	protected void release() {
		super.release();

		logicSettingsDialog = null;
	}

	private KPushButton[] createHeaderButtons() {
		KPushButton refreshButton = new KPushButton(KSkinManager.getImage("08", "050").getFrame(0), false);
		refreshButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}

			public void releasedShort(KAction action) {
				fillElements();
			}
		});

		return new KPushButton[] { refreshButton };
	}

	/**
	 * Selecting row 0 keeps the list and the dialog in step after each reload. With three schemes
	 * the dialog is given the first one; with none it is given null.
	 */
	final void fillElements() {
		setElements(Activator.getLogicHandler().getLogicProvider().getLogicSchemes());

		Scheme selected = null;
		if (getElementsCount() > 0) {
			setSelectedRow(0);
			selected = (Scheme) getElement(0);
		}
		logicSettingsDialog.schemeListRefreshed(selected);
	}

	private static KListColumn[] getListColumns() {
		return new KListColumn[] { new KListColumn(Activator.getResource("NAME"), null, 600, true), new KListColumn(Activator.getResource("STATUS"), null, 200, true),
				new KListColumn(Activator.getResource("OVERFLOWS"), null, 250, true), new KListColumn(Activator.getResource("ACTIVE"), null, 300, true), };
	}
}
