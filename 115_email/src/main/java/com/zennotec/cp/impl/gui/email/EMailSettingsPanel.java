/*
 * Settings panel where the user picks the maximum message age, from 0 (show all) up to 30 days. It
 * selects the stored MAX_AGE value when it opens and writes the chosen value back to the
 * application config when Save is pressed.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.LocalizationConstants;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.core.QSizeF;

public class EMailSettingsPanel extends KPanel implements SaveButtonPressHandler, LocalizationConstants {

	private static class EMailAgesRenderer extends KListRenderer {

		private ApplicationLocalizer localizer;

		public EMailAgesRenderer(ApplicationLocalizer localizer) {
			this.localizer = localizer;
		}

		public KScrollableComponent getCellComponent(KList list, Object element, int column) {
			// Each element is a Byte day count; 0 shows the show-all label, and 5 shows "5 "
			// followed by the localized days ending.
			int emailAge = ((Byte) element).intValue();
			String itemText;
			if (emailAge == 0) {
				itemText = localizer.getLocalizedProperty("SETTINGS.SHOW_ALL");
			} else {
				itemText = new StringBuffer().append(emailAge).append(" ").append(
						localizer.getLocalizedProperty("SETTINGS.DAYS_ENDING")).toString();
			}

			return new KLabel(itemText);
		}

		public int getInsetBetweenColumns() {
			return COLUMN_INSETS.left;
		}

	}

	private static final QSizeF PANEL_SIZE = GUIConstants.getCellSize(GUIConstants.getLastCellRow(), 2);

	private ApplicationService appService;
	private KList emailsAgesList;

	public EMailSettingsPanel(ApplicationContext appContext) {
		super("E-Mail Settings Panel", true);

		setSize(PANEL_SIZE);

		appService = appContext.getApplicationService();
		ApplicationLocalizer localizer = appService.getLocalizer();

		KListColumn[] columns = new KListColumn[1];
		columns[0] = new KListColumn(localizer.getLocalizedProperty("SETTINGS.MAX_AGE"));
		columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

		emailsAgesList = new KList(columns, new EMailAgesRenderer(localizer), true);

		// 31 entries whose index equals their day count, so row n stands for n days.
		Byte[] ages = new Byte[30 + 1];
		ages[0] = new Byte((byte) 0);
		for (int i = 1; i <= 30; i++) {
			ages[i] = new Byte((byte) i);
		}
		emailsAgesList.setElements(ages);

		try {
			// Reads MAX_AGE with bounds 0 and 30 and a default of 7.
			byte max_age = ((DefaultCPConfigurable) appService).getByte("MAX_AGE", 0, 30, (byte) 7);
			// Both branches select the row whose index equals the value, for example row 7 for 7
			// days.
			if (max_age == 0) {
				emailsAgesList.setSelectedRow(0);
			} else {
				emailsAgesList.setSelectedRow(max_age);
			}
		} catch (Throwable t) {
			// On failure the error is logged and no row is selected.
			Logger.error("Invalid config property 'MAX_AGE'", t);
		}

		emailsAgesList.setSize(PANEL_SIZE);
		add(emailsAgesList);
	}

	public void onSaveButtonPressed() throws SaveError {
		Byte selectedAge = (Byte) emailsAgesList.getSelectedElement();
		// With no row selected, Save leaves the config unchanged.
		if (selectedAge != null) {
			ConfigNode node = ((DefaultCPConfigurable) appService).getConfig();
			node.setProperty("MAX_AGE", selectedAge);
			// The config node is changed in place and then handed back to the service.
			appService.setConfig(node);
		}
	}

}
