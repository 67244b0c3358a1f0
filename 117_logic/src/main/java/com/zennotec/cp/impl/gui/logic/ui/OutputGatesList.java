/*
 * Shows the output gates of one scheme in a three-column list: gate name, internal value, then
 * external value, the reverse of the input list's value order. fillListForScheme fetches the
 * scheme's output gates from the logic provider, remembers the scheme and sets the gates as list
 * elements. Each cell is rendered as a left-aligned label. The header refresh button re-queries
 * the remembered scheme, so the rows show a snapshot until it is pressed or a new scheme is
 * loaded.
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

public class OutputGatesList extends KList {
	private static class OutputGatesListRenderer extends KListRenderer {
		/**
		 * obj must be a Gate. idx matches the order in getListColumns, so column 1 holds the
		 * internal and column 2 the external value; swapping one without the other mislabels the
		 * data.
		 */
		public KScrollableComponent getCellComponent(KList kList, Object obj, int idx) {
			Gate gate = (Gate) obj;
			switch (idx) {
			case 0:
				KLabel gateLabel = new KLabel(gate.getName());
				gateLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return gateLabel;

			case 1:
				KLabel internalValueLabel = new KLabel(gate.getInternalValue());
				internalValueLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return internalValueLabel;

			case 2:
				KLabel externalValueLabel = new KLabel(gate.getExternalValue());
				externalValueLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return externalValueLabel;
			}

			// Only an index past the three columns gets here.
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
	 * Scheme last loaded, used again by refresh; null before fillListForScheme is first called.
	 */
	Scheme currentScheme;

	public OutputGatesList() {
		super(OutputGatesList.getListColumns(), new OutputGatesListRenderer(), true);

		setHeaderButtons(createHeaderButtons());
	}

	private KPushButton[] createHeaderButtons() {
		KPushButton refreshButton = new KPushButton(KSkinManager.getImage("08", "050").getFrame(0), false);
		refreshButton.addKActionListener(new KActionAdapter() {
			// Long and short presses both trigger a refresh.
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
		setElements(logicProvider.getOutputGates(scheme));
	}

	private static KListColumn[] getListColumns() {
		return new KListColumn[] { new KListColumn(Activator.getResource("OUT_GATE"), null, 40, true), new KListColumn(Activator.getResource("INT_VALUE"), null, 30, true),
				new KListColumn(Activator.getResource("EXT_VALUE"), null, 30, true) };
	}
}
