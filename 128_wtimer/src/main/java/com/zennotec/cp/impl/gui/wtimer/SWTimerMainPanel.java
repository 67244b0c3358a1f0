/*
 * Extends the timer main panel so each alarm row shows Function, Value, Start Time, Validity and
 * Active columns, and so the selected row can be edited in place. Highlighting a row gives the
 * value editor a DPInfo that wraps the row's command, and sets the validity select box from the
 * first validity byte. Changing the box writes a new validity array back through the application.
 * The language/country panel starts hidden, replaces this panel when asked for, and is hidden
 * again once a choice is made. createAlarmTimeList builds the panels and the select box that the
 * other methods use, and release clears them.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.editor.IDPInfo;
import com.zennotec.cp.app.gui.additional.editor.IGUIManager;
import com.zennotec.cp.app.gui.additional.editor.IUtilitiesProvider;
import com.zennotec.cp.app.gui.additional.editor.LanguageCountryPanel;
import com.zennotec.cp.app.gui.additional.editor.ValueEditorPanel;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.wtimer.Command;
import com.zennotec.cp.app.wtimer.SWAlarmTime;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.trolltech.qt.core.QSizeF;

public class SWTimerMainPanel extends WTimerMainPanel implements IGUIManager, IUtilitiesProvider {
	private ValueEditorPanel valueEditorPanel; 
	private LanguageCountryPanel languageCountryPanel; 
	private KSelectbox validitySelect;

	public SWTimerMainPanel(WTimerApplicationGUI parent, QSizeF size) {
		super(parent, size);
	}
		
	@Override
	protected AlarmTimeRenderer createAlarmTimeRenderer() {
		return new SWAlarmTimeRenderer(this);
	}
	
	@Override
	protected KListColumn[] createAlarmTimeColumns(AlarmTimeRenderer rndr, int colht, int colwd) {
		KListColumn[] headers = new KListColumn[5];
		// Function
		colwd = 2*colwd / 3;
		headers[0] = new KListColumn("Function", colwd);
		headers[0].setMinWidth(colwd);
		headers[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		// Value
		headers[1] = new KListColumn("Value", colwd);
		headers[1].setMinWidth(colwd);
		headers[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		// Start Time
		headers[2] = new KListColumn(localizer.getLocalizedProperty("List.Timer.Header.StartTime"), colwd);
		headers[2].setMinWidth(colht);
		headers[2].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		// Validity
		headers[3] = new KListColumn(localizer.getLocalizedProperty("List.Timer.Header.Validity"), colht);
		headers[3].setMinWidth(colht);
		headers[3].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		// Active
		headers[4] = new KListColumn(localizer.getLocalizedProperty("List.Timer.Header.Active"), colht);
		headers[4].setMinWidth(colht);
		headers[4].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		return headers;
	}
	
	@Override
	protected ValidityDialog createValidityDialog() {
		// No validity dialog is built here; validity is edited through the select box created in
		// createAlarmTimeList.
		return null;
	}

	@Override
	protected void createAlarmTimeList(QSizeF rctSize) {
		super.createAlarmTimeList(rctSize);
		
		valueEditorPanel = new ValueEditorPanel(this, this);
		valueEditorPanel.setPosition(GUIConstants.getCellLocation(0, GUIConstants
				.getLastCellColumn()));
		valueEditorPanel.setVisible(false);
		add(valueEditorPanel);

		// This panel is not added here; showLanguageCountryPanel attaches it to this panel's
		// parent the first time it is needed.
		languageCountryPanel = new LanguageCountryPanel(this, this, rctSize, this);
		// Placed one pixel below the page title and enlarged by the shadow offset in both
		// directions.
		languageCountryPanel.setBounds(
				0.0, 
				GUIConstants.getPageTitleSize().height() + 1, 
				rctSize.width() + GUIConstants.getShadowOffset(), 
				rctSize.height() + GUIConstants.getShadowOffset());
		languageCountryPanel.setVisible(false);
		
		// release adds this button back before the base release runs.
		remove(validityButton);
		
		validitySelect = new KSelectbox();
		validitySelect.addElement(localizer.getLocalizedProperty("Button.Validity.Incl"));
		validitySelect.addElement(localizer.getLocalizedProperty("Button.Validity.Excl"));
		validitySelect.addElement(localizer.getLocalizedProperty("Button.Validity.Alw"));
		validitySelect.addKChangeListener(new KChangeListener() {
			@Override
			public void stateChanged(KChangeEvent e) {
				// Maps the box index to a validity code, e.g. index 1 (exclude) gives 2; only the
				// first of the eight bytes is set, and the rest stay zero.
				int index = getValidity(e.getValue());
				// Assumes a selected alarm; the box is only visible while the alarm list is shown.
				SWAlarmTime alarmTime = (SWAlarmTime)alarmTimeList.getSelectedElement();
				byte[] validTo = new byte[8];
				validTo[0] = (byte)index;
				application.setTimerValidity(alarmTime, validTo);
				updateAlarmTime(alarmTime);
			}
		});
		validitySelect.setSizeInCells(1, 1);
		validitySelect.setPosition(GUIConstants.getCellLocation(
				GUIConstants.getLastCellRow() - 1, 
				GUIConstants.getLastCellColumn()));
		validitySelect.setVisible(false);		
		add(validitySelect);
	}
	
	// Select box order: include, exclude, always; validity values: 1 include, 2 exclude, 0 always
	private static int getValidity(int index) {
		switch(index) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 0;
			default:
				throw new IllegalArgumentException();
		}	
	}
	
	/**
	 * Inverse of getValidity, e.g. code 0 (always) gives index 2; any other code throws, so
	 * highlightChanged fails for a validity byte outside 0 to 2.
	 */
	private static int getSelectBoxIndex(int validTo) {
		switch(validTo) {
			case 1:
				return 0;
			case 2:
				return 1;
			case 0:
				return 2;
			default:
				throw new IllegalArgumentException();
		}	
	}
	
	@Override
	protected void hideAlarmTimeList() {
		super.hideAlarmTimeList();
		valueEditorPanel.setVisible(false);
		validitySelect.setVisible(false);
	}
	
	@Override
	protected void showAlarmTimeList() {
		super.showAlarmTimeList();
		valueEditorPanel.setVisible(true);
		validitySelect.setVisible(true);
	}
	
	@Override
	protected void release() {
		// Destroyed here only when showLanguageCountryPanel never attached it to a parent.
		if (languageCountryPanel.getParent() == null) {
			languageCountryPanel.destroy();
		}
		add(validityButton);
		super.release();
		validitySelect = null;
		valueEditorPanel = null;
		languageCountryPanel = null;
	}

	@Override
	public void highlightChanged(KList source, int index, Object element) {
		// Only alarm list highlights update the editor and the select box; the base handler runs
		// for every source.
		if (source == alarmTimeList) {
			SWAlarmTime alarmTime = (SWAlarmTime)element;
			valueEditorPanel.setDPInfo(new DPInfo(alarmTime));

			byte[] validTo = ((WAlarmTime)alarmTime).getValidityRelations();
			validitySelect.setSelection(getSelectBoxIndex(validTo[0]));
		}

		super.highlightChanged(source, index, element);
	}
	
	public void executeLongJob(InterruptableJob job, String dialog, KComponent comp) {
		parent.executeLongJob(job, dialog, comp);
	}

	/**
	 * Intentionally does nothing.
	 */
	@Override
	public void setDataModified(boolean modified) {
	}
	
	/**
	 * Adapts an alarm and its associated command to IDPInfo. The command is fetched once at
	 * construction, and value reads and writes go straight to it; isReleased always reports true.
	 */
	private class DPInfo implements IDPInfo {
		private SWAlarmTime alarm;
		private Command command;
		
		public DPInfo(SWAlarmTime alarm) {
			this.alarm = alarm;
			command = alarm.getAssociatedCommand();
		}
		
		@Override
		public DPFunction getDPFunction() {
			return command.getDPFunction();
		}

		@Override
		public Object getValue() {
			return command.getValue();
		}

		@Override
		public void setValue(Object value) {
			command.setValue(value);
		}

		@Override
		public boolean isReleased() {
			return true;
		}

		@Override
		public String getKNXAddress() {
			return command.getKNXAddress();
		}
	}

	@Override
	public String asText(IDPInfo info) {
		DPInfo dpInfo = (DPInfo) info;
		// Text comes from the list's renderer applied to the wrapped command, so info must be a
		// DPInfo.
		return ((SWAlarmTimeRenderer) alarmTimeList.getRenderer()).toText(dpInfo.command);
	}

	@Override
	public String getLocalizedProperty(String key) {
		return localizer.getLocalizedProperty(key);
	}
	
	@Override
	public String getLocalizedProperty(String key, String resourceProvider) {
		return localizer.getLocalizedProperty(key, resourceProvider);
	}

	@Override
	public String getLocalizedProperty(String key, String[] resourceKeys) {
		// Uses the static localizer with the application's resource provider instead of the
		// instance localizer.
		return ApplicationLocalizer.getLocalizedProperty(
				key, 
				ApplicationLocalizer.getResourceProvider(), 
				resourceKeys);
	}

	@Override
	public String getLanguageResource(String language) {
		return languageCountryPanel.getLanguageResource(language);
	}

	@Override
	public String getCountryResource(String country) {
		return languageCountryPanel.getCountryResource(country);
	}

	@Override
	public void resourceLanguageCountryLoaded() {
		// Without a selected alarm there is nothing to refresh.
		if (alarmTimeList.getSelectedElement() == null) {
			return;
		}
		valueEditorPanel.resourceLanguageCountryLoaded(new DPInfo((SWAlarmTime) alarmTimeList.getSelectedElement()));		
	}

	@Override
	public void setLanguageCountry(String language, String country) {
		// Hiding first also makes this panel visible again; then the editor receives the new
		// language and country for the selected alarm.
		hideLanguageCountryPanel();
		valueEditorPanel.updateLanguageCountry(getSelectedInfo(), language, country);
	}
	
	private IDPInfo getSelectedInfo() {
		return new DPInfo((SWAlarmTime) alarmTimeList.getSelectedElement());
	}

	@Override
	public boolean isLanguageCountryLoaded(KComponent comp) {
		return languageCountryPanel.isInitialized;
	}

	@Override
	public void showLanguageCountryPanel(IDPInfo info) {
		// This panel is hidden while the language panel is shown, and the language panel is added
		// to the parent only once.
		setVisible(false);
		if (languageCountryPanel.getParent() == null) {
			getParent().add(languageCountryPanel);
		}
		languageCountryPanel.setVisible(true);
	}

	@Override
	public void hideLanguageCountryPanel() {
		languageCountryPanel.setVisible(false);
		setVisible(true);
	}

	@Override
	public void elementUpdated(IDPInfo info) {
		// A null info is ignored.
		if (info == null) {
			return;
		}
		DPInfo dpInfo = (DPInfo) info;
		// Refreshes the row, then persists the command.
		alarmTimeList.updateElement(dpInfo.alarm);
		dpInfo.command.save();
	}
}
