/*
 * Shows name and value statistic pairs for one scheme in a two-column list. fillListForScheme and
 * both header buttons all go through fillElements. fillElements optionally resets the scheme's
 * statistics through the logic provider, stores the scheme and loads its statistics into the list.
 * The first header button only reloads the stored scheme's statistics; the second resets them
 * first and then reloads.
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
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.app.logic.data.StatisticPair;
import com.zennotec.cp.impl.gui.logic.Activator;

public class StatisticsList extends KList {
	private static class StatisticsListRenderer extends KListRenderer {
		/**
		 * obj must be a StatisticPair. Column 0 shows its name and column 1 its value, both
		 * left-aligned.
		 */
		public KScrollableComponent getCellComponent(KList kList, Object obj, int idx) {
			StatisticPair statistic = (StatisticPair) obj;
			switch (idx) {
			case 0:
				KLabel nameLabel = new KLabel(statistic.getName());
				nameLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return nameLabel;

			case 1:
				KLabel valueLabel = new KLabel(statistic.getValue());
				valueLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
				return valueLabel;
			}

			// Only an index past the two columns gets here.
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
	 * Scheme last loaded; both buttons act on it, and it stays null until the first fill.
	 */
	Scheme currentScheme;

	public StatisticsList() {
		super(StatisticsList.getListColumns(), new StatisticsListRenderer(), true);

		setHeaderButtons(createHeaderButtons());
	}

	private KPushButton[] createHeaderButtons() {
		KPushButton refreshButton = new KPushButton(KSkinManager.getImage("08", "050").getFrame(0), false);
		refreshButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}

			public void releasedShort(KAction action) {
				fillElements(currentScheme, false);
			}
		});

		KPushButton resetButton = new KPushButton(KSkinManager.getImage("08", "049").getFrame(0), false);
		resetButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}

			public void releasedShort(KAction action) {
				// Passes true, so this press clears the scheme's statistics instead of only
				// reloading them.
				fillElements(currentScheme, true);
			}
		});

		return new KPushButton[] { refreshButton, resetButton };
	}

	public synchronized void fillListForScheme(Scheme scheme) {
		fillElements(scheme, false);
	}

	final void fillElements(Scheme scheme, boolean reset) {
		// The reset runs before getStatistics is called, so after a reset press the list shows the
		// values as they stand after the reset, not the old ones.
		if (reset) {
			Activator.getLogicHandler().getLogicProvider().resetStatistics(scheme);
		}
		LogicProvider logicProvider = Activator.getLogicHandler().getLogicProvider();
		currentScheme = scheme;
		setElements(logicProvider.getStatistics(scheme));
	}

	private static KListColumn[] getListColumns() {
		return new KListColumn[] { new KListColumn(Activator.getResource("NAME"), null, 50, true), new KListColumn(Activator.getResource("VALUE"), null, 50, true), };
	}
}
