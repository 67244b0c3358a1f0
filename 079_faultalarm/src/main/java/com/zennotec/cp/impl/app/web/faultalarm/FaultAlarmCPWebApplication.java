/*
 * Builds and runs the fault alarm settings form, which has export enable, an export path chosen
 * from the share list, a file name, a user level, and a channel list whose email, email address,
 * blip and scene settings are edited per channel. updateDependentComponents loads the channel
 * entries into the temporary node tmpNode. stateChanged copies each per-channel edit into tmpNode,
 * and handleSubmit writes the entries back along with the channel count and one sequence node per
 * channel. A WebLogic service looked up from the bundle context feeds a MessagesContainerManager
 * that renders the message table, and releaseComponents returns the service and drops that state.
 */
package com.zennotec.cp.impl.app.web.faultalarm;

import com.zennotec.cp.app.faultalarm.web.WebLogic;
import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;
import org.osgi.framework.ServiceReference;

public class FaultAlarmCPWebApplication extends BaseWebApplication {
	/**
	 * Name prefix of the per-channel child nodes; the channel at index 2 is the child named
	 * CHANNEL2.
	 */
	public static final String CHANNEL = "CHANNEL";

	private WTextField emailAddrTextField;
	private WCheckBox exportEnabledCheckBox;
	private WComboBox exportPathComboBox;
	private WTextField filenameTextField;

	private WComboBox channelListComboBox;
	private WContainer mContainer;
	private WCheckBox emailEnabledCheckBox;
	private WCheckBox blipEnabledCheckBox;
	private WCheckBox sceneEnabledCheckBox;
	private WInput[] subNodeComponents;
	private ConfigNode tmpNode;

	/**
	 * Index of the channel shown when the list is loaded; it stays 0, so the first channel is
	 * selected.
	 */
	private int min = 0;

	/**
	 * Result of getShareList; only row 0 is compared when the file configuration changes.
	 */
	private String[][] shareList = null;
	private ServiceReference ref;
	private WebLogic webLogic;
	private MessagesContainerManager mContainerManager;

	public void initComponents(String appType, String webInstanceId) {
		try {
			// Component ids are offsets from startIndex, so with the activator's 40000 this
			// checkbox is 40002.
			exportEnabledCheckBox =
				new WCheckBox(startIndex + 2, webInstanceId);
			initComponent(
				"EXPORT_ENABLE",
				Boolean.FALSE,
				exportEnabledCheckBox);

			exportPathComboBox = new WComboBox(startIndex + 3, webInstanceId);
			shareList = getShareList();
			// Share entries become items numbered from startIndex + 10;
			// additionalConfigurationUpadated rebuilds them from the same base.
			initShareListComboBox(
				shareList,
				exportPathComboBox,
				startIndex + 10);
			initTextComponent(
				"EXPORT_PATH",
				"",
				exportPathComboBox);

			filenameTextField = new WTextField(startIndex + 4, webInstanceId);
			WebProperty filenameWeb =
				initComponent("FILENAME", "", filenameTextField);
			// The file name may not be left empty, and formSubmitted also checks its characters.
			filenameWeb.setAllowEmpty(false);

			userLevelComboBox =
				new WComboBox(startIndex + 40, webInstanceId);
			initUserLevelComboBox(
				userLevelComboBox,
				startIndex + 41);
			

			channelListComboBox =
				new WComboBox(startIndex + 6, webInstanceId);
			channelListComboBox.setAutoUpdate(true);
			WebProperty webProp =
				initComponent(
					"LIST",
					new Byte((byte) 0),
					channelListComboBox);
			// The channel selector and the per-channel fields below are flagged
			// setRealProperty(false); their values are tracked per channel in tmpNode and written
			// by handleSubmit.
			webProp.setRealProperty(false);
			emailEnabledCheckBox =
				new WCheckBox(startIndex + 7, webInstanceId);
			WebProperty webPropEmail =
				initComponent(
					"EMAIL_ENABLE",
					Boolean.FALSE,
					emailEnabledCheckBox);
			webPropEmail.setRealProperty(false);

			emailAddrTextField = new WTextField(startIndex + 1, webInstanceId);
			WebProperty webPropEmailField =
				initTextComponent("EMAIL_ADDR", "", emailAddrTextField);
			webPropEmailField.setRealProperty(false);
			webPropEmailField.setAllowEmpty(false);

			blipEnabledCheckBox =
				new WCheckBox(startIndex + 8, webInstanceId);
			WebProperty webPropBlip =
				initComponent(
					"BLIP_ENABLE",
					Boolean.FALSE,
					blipEnabledCheckBox);
			webPropBlip.setRealProperty(false);

			sceneEnabledCheckBox =
				new WCheckBox(startIndex + 9, webInstanceId);
			WebProperty webPropScene =
				initComponent(
					"SCENE_ENABLE",
					Boolean.FALSE,
					sceneEnabledCheckBox);
			webPropScene.setRealProperty(false);

			// The service is fetched only while either reference is missing, so repeated calls
			// keep the same instance until releaseComponents clears both. The manager is
			// registered as a change listener so the message table is rebuilt when WebLogic
			// reports a change.
			if (webLogic == null || mContainerManager == null) {
				ref = bc.getServiceReference(
						WebLogic.class.getName());
				if (ref != null) {
					webLogic = (WebLogic) bc.getService(ref);
					mContainerManager =
						new MessagesContainerManager(webLogic);
					webLogic.addChangeListener(mContainerManager);
				}
			}
			// If no WebLogic service was found, mContainerManager is still null here and no
			// container is created.
			if (mContainerManager != null)
				mContainer = mContainerManager.createContainer();



		} catch (ValidationException e) {
			// A validation failure skips the rest of the setup in the try block, but the
			// sub-component array and the channel notification below still run.
			Logger.error("Error in initComponents!", e);
		}
		// These fields belong to the selected channel; stateChanged checks membership in this
		// array to route edits into tmpNode.
		subNodeComponents =
			new WInput[] {
				emailEnabledCheckBox,
				emailAddrTextField,
				blipEnabledCheckBox,
				sceneEnabledCheckBox };

		WebAppActivator.notifyChannel();
	}

	public void updateDependentComponents() {
		// The export path and file name are editable only while export is enabled.
		boolean exportEnabled = getWebBooleanValue("EXPORT_ENABLE");
		setEnabled(exportPathComboBox, exportEnabled);
		setEnabled(filenameTextField, exportEnabled);

		// tmpNode is replaced on each call by the result of createTempConfig for the CHANNEL
		// children under ROOT_PATH, and every later per-channel read and write goes through it.
		tmpNode =
			createTempConfig(ROOT_PATH, CHANNEL, min);

		// List item ids start at startIndex + 1700, which is 41700 with the activator's start
		// index.
		initList(
			startIndex + 1700,
			channelListComboBox,
			min,
			CHANNEL,
			tmpNode);
		// With at least one channel, the fields are enabled and filled from channel min (0); with
		// none, they stay disabled.
		if (tmpNode.getChildrenCount() > 0) {
			setEnabledSubComponents(subNodeComponents, true, null);

			selectListItem(
				channelListComboBox,
				CHANNEL,
				"" + min,
				tmpNode,
				subNodeComponents,
				null);
			// The email address is editable only while that channel's email checkbox is set.
			boolean selected = emailEnabledCheckBox.isSelected();
			setEnabled(emailAddrTextField, selected);
		} else
			setEnabledSubComponents(subNodeComponents, false, null);

		WebAppActivator.notifyChannel();
	}

	public void stateChanged(ChangeEvent event) {
		WInput cmp = (WInput) event.getWComponent();
		String sessionId = event.getSessionId();
		super.stateChanged(event);
		try {

			// A new channel selection loads that channel's values; a selected value of "1" reads
			// them from the child CHANNEL1.
			if (cmp == channelListComboBox) {
				String selectedIndex = event.getValue();
				updateSubComponents(
					channelListComboBox,
					tmpNode.getChild(CHANNEL + selectedIndex),
					subNodeComponents,
					sessionId);
				boolean selected = emailEnabledCheckBox.isSelected(sessionId);
				setEnabled(emailAddrTextField, selected, sessionId);

			} else if (isArrayContains(cmp, subNodeComponents)) {
				// An edit to a per-channel field is stored in tmpNode under the channel currently
				// selected in this session's form.
				String selectedIndex =
					getFormValue(channelListComboBox, sessionId);
				updateSubComponentValue(
					CHANNEL,
					selectedIndex,
					tmpNode,
					cmp,
					event.getValue(),
					sessionId);
				if (cmp == emailEnabledCheckBox) {
					// Checkbox events carry the string "true" when checked; any other value counts
					// as unchecked.
					boolean selected =
						"true".equals(event.getValue());
					setEnabled(emailAddrTextField, selected, sessionId);
				}

			} else if (cmp == exportEnabledCheckBox) {
				boolean exportEnabled =
					"true".equals(event.getValue());
				setEnabled(exportPathComboBox, exportEnabled, sessionId);
				setEnabled(filenameTextField, exportEnabled, sessionId);
			}

		} catch (Exception e) {
			// The channel is notified after processing whether or not an exception occurs, and on
			// failure it is also notified here.
			WebAppActivator.notifyChannel();
			Logger.error("", e);
		}
		WebAppActivator.notifyChannel();
	}

	public void formSubmitted(ActionEvent event) {
		// Events from invalid sessions are dropped before any validation or saving.
		if (!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn())
				System.out.println("Event from invalid session. Skip.");
			return;
		}

		String sessionId = event.getSessionId();
		String exportEnabled = getFormValue(exportEnabledCheckBox, sessionId);
		String exportPath = getFormValue(exportPathComboBox, sessionId);
		// Export enabled with an empty path is rejected; clearing isSubmit and returning before
		// super.formSubmitted means the form is not passed on.
		if ("true".equals(exportEnabled) && "".equals(exportPath)) {
			showErrorMsg(resourceType, "export_path.error");
			isSubmit = false;
			return;
		}
		String fileName = getFormValue(filenameTextField, sessionId);
		// A null file name passes, but a blank one or one containing any of \ / : * ? < > " |
		// fails; "alarm.log" passes and "a/b.log" fails.
		if (!validateChars(fileName)) {
			showErrorMsg(resourceType, "filename_label", (byte) 1);
			isSubmit = false;
			return;
		}

		// Each channel with EMAIL_ENABLE set is checked for the mail application. The first hit
		// shows one error and ends the loop, but execution still continues to super.formSubmitted.
		for (int i = 0; i < tmpNode.getChildrenCount(); i++) {
			ConfigNode node = tmpNode.getChildAt(i);
			if (node == null)
				continue;
			String name = node.getName();
			if (name.startsWith(CHANNEL)) {
				boolean emailEnabled =
					getBoolean(node, "EMAIL_ENABLE", false);
				if (emailEnabled && !Activator.isMailAppExists()) {
					showErrorMsg(resourceType, "email_app.error");
					break;
				}
			}
		}
		super.formSubmitted(event);
	}

	protected void handleSubmit(ConfigNode node) {
		// Channel entries are written from tmpNode first, and then the node gets CHANNELS set to
		// their count.
		handleSubmitListSubNodes(tmpNode, ROOT_PATH, CHANNEL);
		node.setProperty(
			"CHANNELS",
			new Integer(tmpNode.getChildrenCount()));

		// Make sure a sequence node exists for every channel
		String[] sequencesTree = new String[] {
				appType,
				"CP-AUTOMATION",
				"SEQUENCES",
				"" };
		// For 3 channels this ensures SEQUENCE0, SEQUENCE1 and SEQUENCE2 exist under
		// appType/CP-AUTOMATION/SEQUENCES; the last path element is overwritten on each pass.
		for (int i = 0; i < tmpNode.getChildrenCount(); i++) {
			sequencesTree[3] =
				"SEQUENCE" + i;
			getConfigNode(sequencesTree, true);
		}

	}



	protected void releaseComponents() {
		// Releases the message table and its manager, then returns the WebLogic service to the
		// bundle context; clearing webLogic and mContainerManager makes the next initComponents
		// fetch the service again.
		super.releaseComponents();
		if (mContainer != null)
			mContainer.release();
		if (tmpNode != null) {
			tmpNode = null;
		}
		if (mContainerManager != null)
			mContainerManager.release();
		mContainerManager = null;
		if (ref != null)
			bc.ungetService(ref);
		webLogic = null;
		ref = null;
	}

	protected String[] getAdditionalConfigTopic() {
		return new String[] { CP_FILE_CONFIG };
	}

	protected void additionalConfigurationUpadated(String topic) {
		// Only the file configuration topic is handled here; other topics go to the superclass.
		if (topic.equals(CP_FILE_CONFIG)) {
			String[][] newShareList = getShareList();
			// Row 0 of the old and new share lists is compared, and a change such as [a, b] to [a,
			// c] rebuilds the combo box items.
			if (isShareListChanged(newShareList[0])) {
				shareList = newShareList;

				if (Logger.isDebugOn())
					Logger.debug("Update share list");

				updateShareListComboBox(
					shareList,
					exportPathComboBox,
					startIndex + 10);
			}
		} else
			super.additionalConfigurationUpadated(topic);

	}

	//---------------- Private methods ----------------//

	private boolean validateChars(String str) {
		if (str == null)
			return true;
		// A name made only of whitespace is rejected before the character scan.
		if (str != null && str.trim().length() == 0)
			return false;
		char[] filenameChars = new char[] {
				'\\',
				'/',
				':',
				'*',
				'?',
				'<',
				'>',
				'"',
				'|' };
		int charCode = 0;
		for (int i = 0; i < str.length(); i++) {
			charCode = str.charAt(i);
			for (int j = 0; j < filenameChars.length; j++)
				if (charCode == filenameChars[j])
					return false;
		}
		return true;
	}

	private boolean isShareListChanged(String[] newShareList) {
		// The lists differ if their lengths differ or any entry at the same position is unequal,
		// so order matters: [a, b] against [b, a] counts as changed.
		if (newShareList.length != shareList[0].length)
			return true;
		for (int i = 0; i < newShareList.length; i++)
			if (!newShareList[i].equals(shareList[0][i]))
				return true;

		return false;
	}

	private boolean getBoolean(
		ConfigNode node,
		String propName,
		boolean defaultValue) {
		Object v = node.getProperty(propName);
		// A missing property yields the default, and a present one must be a Boolean or the cast
		// throws ClassCastException.
		if (v == null) {
			return defaultValue;
		}
		return ((Boolean) v).booleanValue();
	}
}
