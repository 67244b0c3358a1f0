/*
 * Shows the input gates of one scheme in a three-column list: gate name, external value, then
 * internal value. fillListForScheme asks the logic provider for the scheme's input gates, stores
 * the scheme and hands the gates to the list. The renderer then builds one left-aligned label per
 * cell. A header refresh button repeats that query for the stored scheme, so the rows stay as they
 * are until refresh is pressed or another scheme is passed in.
 */
package com.zennotec.cp.impl.gui.logic.ui;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.logic.LogicProvider;
import com.zennotec.cp.app.logic.data.Gate;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.impl.gui.logic.Activator;

public class InputGatesList extends KList {
	private static class InputGatesListRenderer extends KListRenderer {
		/**
		 * Builds the cell for column idx of one row. obj must be a Gate, and idx follows the
		 * column order of getListColumns, so 1 is the external and 2 the internal value.
		 */
		public KScrollableComponent getCellComponent(KList kList, Object obj, int idx) {
			Gate gate = (Gate) obj;
			switch (idx) {
			case 0:
				KLabel gateLabel = new KLabel(gate.getName());
				gateLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return gateLabel;

			case 1:
				KLabel externalValueLabel = new KLabel(gate.getExternalValue());
				externalValueLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return externalValueLabel;

			case 2:
				KLabel internalValueLabel = new KLabel(gate.getInternalValue());
				internalValueLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return internalValueLabel;

			}

			// Reached only for an index beyond the three columns.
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

	/**
	 * Scheme last given to fillListForScheme, reused by the refresh button; null until the first
	 * call.
	 */
	Scheme currentScheme;

	public InputGatesList() {
		super(InputGatesList.getListColumns(), new InputGatesListRenderer(), true);

		setHeaderButtons(createHeaderButtons());
	}

	private KPushButton[] createHeaderButtons() {
		KPushButton refreshButton = new KPushButton(KSkinManager.getImage("08", "050").getFrame(0), false);
		refreshButton.addKActionListener(new KActionAdapter() {
			// A long press refreshes exactly like a short one.
			public void releasedLong(KAction action) {
				releasedShort(action);
			}

			public void releasedShort(KAction action) {
				fillListForScheme(currentScheme);
			}
		});

		return new KPushButton[] { refreshButton };
	}

	public synchronized void fillListForScheme(Scheme scheme) {
		LogicProvider logicProvider = Activator.getLogicHandler().getLogicProvider();
		currentScheme = scheme;
		setElements(logicProvider.getInputGates(scheme));
	}

	private static KListColumn[] getListColumns() {
		return new KListColumn[] { new KListColumn(Activator.getResource("IN_GATE"), null, 40, true),
				new KListColumn(Activator.getResource("EXT_VALUE"), null, 30, true), new KListColumn(Activator.getResource("INT_VALUE"), null, 30, true), };
	}
}
