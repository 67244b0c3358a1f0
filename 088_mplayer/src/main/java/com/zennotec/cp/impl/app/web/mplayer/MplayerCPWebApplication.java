/*
 * Builds and runs the settings page for a media player: reconnect options, a user-level combo, and
 * three editable lists (favorites with share name and path, radio station names, TV station
 * names). Each list is edited in a temporary ConfigNode copy (tmpNode, rTmpNode, tvTmpNode) whose
 * children are named prefix plus index, such as "FAVORITE2". updateDependentComponents rebuilds
 * those copies and their combo boxes, stateChanged and actionPerformed edit them per session, and
 * handleSubmit writes them back under ROOT_PATH. The event handlers call getChild on the temp
 * nodes, so initComponents and then updateDependentComponents must have run first.
 * File-configuration updates refresh the share-name choices.
 */
package com.zennotec.cp.impl.app.web.mplayer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

public class MplayerCPWebApplication extends BaseWebApplication
{

	/**
	 * Prefixes for the child node names in the temp configs; the list index is appended to the
	 * prefix, so entry 1 of the favorites is "FAVORITE1".
	 */
	private static final String	FAVORITE	= "FAVORITE";
	private static final String	RADIO_STATION	= "RADIO_STATION";
	private static final String	RNAME	= "RNAME";
	private static final String	TV_STATION	= "TV_STATION";
	private static final String	TNAME	= "TNAME";
	private WCheckBox			showFavoritesCheckbox;
	private WCheckBox			showRadioCheckbox;
	private WCheckBox			showTVCheckbox;
	private WCheckBox			noAutomatiReconnectCheckbox;
	private WTextField			reconnectTimeTextField;
	private WComboBox			shareNameComboBox;
	private WTextField			sharePathTextField;
	private WComboBox			favListComboBox;
	private LWButton			addButton;
	private LWButton			removeButton;
	/**
	 * Row 0 is what isShareListChanged compares against new lists; shareList[1][0] is the default
	 * share name for new favorites.
	 */
	private String[][]			shareList	= null;
	private WInput[]			subNodeComponents;
	private WInput[]			radioSubNodeComponents;
	private WInput[]			tvSubNodeComponents;
	private ConfigNode			tmpNode;
	private ConfigNode			rTmpNode;
	private ConfigNode			tvTmpNode;
	/**
	 * Favorite indices run from min to max, so at most 10 favorites, named FAVORITE1 to
	 * FAVORITE10; the radio and TV lists also start at min but have no upper check here.
	 */
	private int					min						= 1;
	private int					max						= 10;
	private WComboBox			radioStationList;
	private WTextField			radioStationNameTextField;
	private WComboBox			tvStationList;
	private WTextField			tvStationNameTextField;
	@Override
	public void initComponents(String appType, String webInstanceId)
	{
		try
		{
			// Loaded first because the share-name combo box and its default value are built from
			// it.
			shareList = getShareList();
			
			// Every component id is startIndex plus a fixed offset; new components need an offset
			// not used here (1-4, 20-23, 40, 55, 60, 75, 77-79) or by the helper ranges starting
			// at 5, 25, 41, 61 and 80.
			noAutomatiReconnectCheckbox = new WCheckBox(super.startIndex + 1, webInstanceId);
			WebProperty noAutomaticReconnectkWeb = initTextComponent(
					"RECONNECT_INTVL_CHECK", Boolean.FALSE, noAutomatiReconnectCheckbox);
			
			noAutomaticReconnectkWeb.setControlCheckBox(true);
			reconnectTimeTextField = new WTextField(super.startIndex + 2, webInstanceId);
			reconnectTimeTextField.setTooltip("[1..1800]");
			// Default 30, accepted range 1 to 1800, the same range the tooltip shows.
			WebProperty reconnectTimeWeb = initIntegerComponent("RECONNECT_INTVL", 
					ConfigUtils.fromPool(new Integer(30)), 1, 1800, reconnectTimeTextField);
			
			reconnectTimeWeb.setControlInput(true);
			
			super.userLevelComboBox = new WComboBox(super.startIndex + 3, webInstanceId);
			initUserLevelComboBox(super.userLevelComboBox, super.startIndex + 80);
			
			showFavoritesCheckbox = new WCheckBox(super.startIndex + 77, webInstanceId);
			initTextComponent("FAV_LIST_ENABLE", Boolean.TRUE, showFavoritesCheckbox);
			showRadioCheckbox = new WCheckBox(super.startIndex + 78, webInstanceId);
			initTextComponent("RADIO_LIST_ENABLE", Boolean.TRUE, showRadioCheckbox);
			showTVCheckbox = new WCheckBox(super.startIndex + 79, webInstanceId);
			initTextComponent("TV_LIST_ENABLE", Boolean.TRUE, showTVCheckbox);
			
			favListComboBox = new WComboBox(super.startIndex + 4, webInstanceId);
			WebProperty cameraListWeb = initComponent("FAVORITE_LIST", new Byte("1"), favListComboBox);
			favListComboBox.setAutoUpdate(true);
			cameraListWeb.setRealProperty(false);
			
			shareNameComboBox = new WComboBox(super.startIndex + 22, webInstanceId);
			initShareListComboBox(shareList, shareNameComboBox, super.startIndex + 25);
			// Needs getShareList to return at least two rows with a non-empty second row;
			// otherwise the array access throws, and only ValidationException is caught below.
			WebProperty shareNameWeb = initComponent("$FAVORITE_PATH", shareList[1][0], shareNameComboBox);
			shareNameWeb.setRealProperty(false);
			shareNameWeb.setRequired(true);
			
			sharePathTextField = new WTextField(super.startIndex + 23, webInstanceId);
			WebProperty sharePathWeb = initComponent(FAVORITE, "", sharePathTextField);
			sharePathWeb.setRequired(true);
			sharePathWeb.setRealProperty(false);
			
			addButton = new LWButton(super.startIndex + 20, webInstanceId);
			addButton.setResourceType(super.resourceType);
			addButton.setText("$add_button_label");
			addButton.addActionListener(this);
			removeButton = new LWButton(super.startIndex + 21, webInstanceId);
			removeButton.setResourceType(super.resourceType);
			removeButton.setText("$remove_button_label");
			removeButton.addActionListener(this);
			
			// Fields that show and edit the values of the selected favorite; stateChanged routes
			// an event here when its component is in this array.
			subNodeComponents = new WInput[] { shareNameComboBox, sharePathTextField };
			
			radioStationList = new WComboBox(super.startIndex + 40, webInstanceId);
			radioStationList.setAutoUpdate(true);
			WebProperty rChannelListWeb = initComponent("RADIO_STATION_LIST", new Integer(0), radioStationList);
			rChannelListWeb.setRealProperty(false);
			radioStationNameTextField = new WTextField(super.startIndex + 55, webInstanceId);
			WebProperty rStationNameWeb = initTextComponent(RNAME, "", radioStationNameTextField);
			rStationNameWeb.setRealProperty(false);
			rStationNameWeb.setLocaleProperty(true);
			radioSubNodeComponents = new WInput[] { radioStationNameTextField };
			
			tvStationList = new WComboBox(super.startIndex + 60, webInstanceId);
			tvStationList.setAutoUpdate(true);
			WebProperty tChannelListWeb = initComponent("TV_STATION_LIST", new Integer(0), tvStationList);
			tChannelListWeb.setRealProperty(false);
			tvStationNameTextField = new WTextField(super.startIndex + 75, webInstanceId);
			WebProperty tvStationNameWeb = initTextComponent(TNAME, "", tvStationNameTextField);
			tvStationNameWeb.setRealProperty(false);
			tvStationNameWeb.setLocaleProperty(true);
			
			tvSubNodeComponents = new WInput[] { tvStationNameTextField };
			WebAppActivator.notifyChannel();
			
		}
		catch (ValidationException e)
		{
			// A failure leaves every component after the failing one unset, which later calls on
			// those fields would hit.
			Logger.error("Error in initComponents!", e);
		}
	}
	@Override
	protected String[] getAdditionalConfigTopic()
	{
		// Adds the pin and file configuration topics; an update on the file topic is handled in
		// additionalConfigurationUpadated to refresh the share names.
		return new String[] { CP_PIN_CONFIG, CP_FILE_CONFIG };
	}
	@Override
	public void updateDependentComponents()
	{
		// The lists are rebuilt before the enable calls so that the enable state from each show
		// checkbox is applied last and overrides the sub-field state set by the init methods.
		initFavoritesList();
		initRadioList();
		initTVList();
		setEnabledFavoriteComponents(showFavoritesCheckbox.isSelected(), null);
		setEnabledRadioComponents(showRadioCheckbox.isSelected(), null);
		setEnabledTVComponents(showTVCheckbox.isSelected(), null);
		WebAppActivator.notifyChannel();
	}
	private void setEnabledFavoriteComponents(boolean enabled, String sessionId)
	{
		setEnabledSubComponents(subNodeComponents, enabled, sessionId);
		setEnabled(favListComboBox, enabled, sessionId);
		setEnabled(shareNameComboBox, enabled, sessionId);
		setEnabled(sharePathTextField, enabled, sessionId);
		addButton.setEnabled(enabled, sessionId);
		removeButton.setEnabled(enabled, sessionId);
	}
	private void setEnabledRadioComponents(boolean enabled, String sessionId)
	{
		setEnabledSubComponents(radioSubNodeComponents, enabled, sessionId);
		setEnabled(radioStationList, enabled, sessionId);
	}
	private void setEnabledTVComponents(boolean enabled, String sessionId)
	{
		setEnabledSubComponents(tvSubNodeComponents, enabled, sessionId);
		setEnabled(tvStationList, enabled, sessionId);
	}
	/**
	 * Copies the FAVORITE children from ROOT_PATH into a new temp node, fills the combo box with
	 * option ids from startIndex + 5, and loads entry "1" into the sub-fields when any entry
	 * exists; an empty list leaves the sub-fields disabled.
	 */
	private void initFavoritesList()
	{
		tmpNode = createTempConfig(ROOT_PATH, FAVORITE, min);
		initList(super.startIndex + 5, favListComboBox, min, FAVORITE, tmpNode);
		
		if( tmpNode.getChildrenCount() > 0)
		{
			setEnabledSubComponents(subNodeComponents, true, null);
			
			selectListItem(favListComboBox, FAVORITE, "" + min, tmpNode, subNodeComponents, null);
		}
		else
		{
			setEnabledSubComponents(subNodeComponents, false, null);
		}
	}
	private void initRadioList()
	{
		rTmpNode = createTempConfig(ROOT_PATH, RADIO_STATION, min);
		initList(super.startIndex + 41, radioStationList, min, RADIO_STATION, rTmpNode);
		
		if( rTmpNode.getChildrenCount() > 0)
		{
			setEnabledSubComponents(radioSubNodeComponents, true, null);
			selectListItem(radioStationList, RADIO_STATION, "" + min, rTmpNode, radioSubNodeComponents, null);
		}
		else
		{
			setEnabledSubComponents(radioSubNodeComponents, false, null);
		}
	}
	private void initTVList()
	{
		tvTmpNode = createTempConfig(ROOT_PATH, TV_STATION, min);
		initList(super.startIndex + 61, tvStationList, min, TV_STATION, tvTmpNode);
		
		if( tvTmpNode.getChildrenCount() > 0)
		{
			setEnabledSubComponents(tvSubNodeComponents, true, null);
			
			selectListItem(tvStationList, TV_STATION, "" + min, tvTmpNode, tvSubNodeComponents, null);
		}
		else
		{
			setEnabledSubComponents(tvSubNodeComponents, false, null);
		}
	}
	/**
	 * Favorites use the base option format, the station lists add the "$station_list_items"
	 * resource key, and any other combo box gets no option from this override.
	 */
	@Override
	protected void addOption(WComboBox list, int componentId, String optionName, String optionValue)
	{
		if( list == favListComboBox)
		{
			super.addOption(list, componentId, optionName, optionValue);
		}
		else if( list == radioStationList || list == tvStationList)
		{
			addOption(list, componentId, optionName, optionValue, "$station_list_items");
		}
	}
	/**
	 * Writes each temp node back under ROOT_PATH under its own prefix, so edits made through the
	 * handlers reach the configuration only at submit.
	 */
	@Override
	protected void handleSubmit(ConfigNode rootNode)
	{
		handleSubmitListSubNodes(tmpNode, ROOT_PATH, FAVORITE);
		handleSubmitListSubNodes(rTmpNode, ROOT_PATH, RADIO_STATION);
		handleSubmitListSubNodes(tvTmpNode, ROOT_PATH, TV_STATION);
		
	}
	@Override
	protected void releaseComponents()
	{
		super.releaseComponents();
		if( addButton != null)
		{
			addButton.release();
		}
		if( removeButton != null)
		{
			removeButton.release();
		}
		if( tmpNode != null)
		{
			tmpNode = null;
		}
	}
	/**
	 * Events from an invalid session are dropped before anything is read or changed.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		if( !SessionHandler.isValidSession(event))
		{
			if( Logger.isDebugOn())
			{
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		WInput cmp = (WInput) event.getWComponent();
		String sessionId = event.getSessionId();
		super.stateChanged(event);
		event.getValue();
		try
		{
			// A list selection carries the index as its value, so the value "3" loads child
			// FAVORITE3 into the sub-fields; an edit in a sub-field is written into the child at
			// the index currently selected in that list.
			if( cmp == favListComboBox)
			{
				String selectedIndex = event.getValue();
				updateSubComponents(favListComboBox, tmpNode.getChild(FAVORITE + selectedIndex), subNodeComponents, sessionId);
			}
			else if( isArrayContains(cmp, subNodeComponents))
			{
				String selectedIndex = getFormValue(favListComboBox, sessionId);
				updateSubComponentValue(FAVORITE, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
			}
			else if( cmp == radioStationList)
			{
				String selectedIndex = event.getValue();
				updateSubComponents(radioStationList, rTmpNode.getChild(RADIO_STATION + selectedIndex), radioSubNodeComponents, sessionId);
			}
			else if( isArrayContains(cmp, radioSubNodeComponents))
			{
				String selectedIndex = getFormValue(radioStationList, sessionId);
				updateSubComponentValue(RADIO_STATION, selectedIndex, rTmpNode, cmp, event.getValue(), sessionId);
			}
			else if( cmp == tvStationList)
			{
				String selectedIndex = event.getValue();
				updateSubComponents(tvStationList, tvTmpNode.getChild(TV_STATION + selectedIndex), tvSubNodeComponents, sessionId);
			}
			else if( isArrayContains(cmp, tvSubNodeComponents))
			{
				String selectedIndex = getFormValue(tvStationList, sessionId);
				updateSubComponentValue(TV_STATION, selectedIndex, tvTmpNode, cmp, event.getValue(), sessionId);
			}
			else if( cmp == showFavoritesCheckbox)
			{
				// Turning a list on re-enables its fields and reloads them from the selected
				// entry; turning it off only disables them.
				boolean selected = "true".equals(event.getValue());
				setEnabledFavoriteComponents(selected, sessionId);
				if( selected)
				{
					String selectedIndex = getFormValue(favListComboBox, sessionId);
					updateSubComponents(favListComboBox, tmpNode.getChild(FAVORITE + selectedIndex), subNodeComponents, sessionId);
				}
			}
			else if( cmp == showRadioCheckbox)
			{
				boolean selected = "true".equals(event.getValue());
				setEnabledRadioComponents(selected, sessionId);
				if( selected)
				{
					String selectedIndex = getFormValue(radioStationList, sessionId);
					updateSubComponents(radioStationList, rTmpNode.getChild(RADIO_STATION + selectedIndex), radioSubNodeComponents, sessionId);
				}
			}
			else if( cmp == showTVCheckbox)
			{
				boolean selected = "true".equals(event.getValue());
				setEnabledTVComponents(selected, sessionId);
				if( selected)
				{
					String selectedIndex = getFormValue(tvStationList, sessionId);
					updateSubComponents(tvStationList, tvTmpNode.getChild(TV_STATION + selectedIndex), tvSubNodeComponents, sessionId);
				}
			}
		}
		catch (Exception e)
		{
			
			WebAppActivator.notifyChannel();
			Logger.error("", e);
		}
		// The channel is notified on both success and error so the page is refreshed after every
		// handled change.
		WebAppActivator.notifyChannel();
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if( !SessionHandler.isValidSession(event))
		{
			if( Logger.isDebugOn())
			{
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		super.actionPerformed(event);
		WComponent cmp = event.getWComponent();
		String sessionId = event.getSessionId();
		if( Logger.isDebugOn())
		{
			System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId() + " id: " + event.getID() + " sId: " + sessionId);
		}
		if( cmp == addButton)
		{
			// Indices are contiguous from min, so with 3 favorites the new one is FAVORITE4; with
			// 10 the next index 11 exceeds max and error 4 is shown instead.
			int nextIndex = min + tmpNode.getChildrenCount();
			if( nextIndex <= max)
			{
				
				addListItem(super.startIndex + 4, favListComboBox, FAVORITE, nextIndex, tmpNode, subNodeComponents, sessionId);
				ConfigNode cameraNode = tmpNode.getChild(FAVORITE + nextIndex);
				// A new favorite starts with an empty "$FAVORITE_PATH" property.
				cameraNode.setProperty("$FAVORITE_PATH", createConfigProperty("$FAVORITE_PATH", null));
			}
			else
			{
				
				showErrorMsg((byte) 4);
			}
		}
		else if( cmp == removeButton)
		{
			// Nothing happens when the list is empty; the selected value is parsed as the entry's
			// index.
			int currentSize = tmpNode.getChildrenCount();
			if( currentSize > 0)
			{
				int selected = Integer.parseInt(getFormValue(favListComboBox, sessionId));
				// only the last entry may be removed, and at least one entry must remain
				if( currentSize == selected)
				{
					// For example, with 3 entries selecting "3" removes FAVORITE3, selecting "2"
					// gives error 9, and with 1 entry selecting "1" gives error 2.
					if( currentSize == 1)
					{
						showErrorMsg((byte) 2);
					}
					else
					{
						
						removeListItem(favListComboBox, FAVORITE, selected, tmpNode, subNodeComponents, sessionId);
					}
				}
				else
				{
					showErrorMsg((byte) 9);
				}
			}
		}
		WebAppActivator.notifyChannel();
	}
	@Override
	protected void additionalConfigurationUpadated(String topic)
	{
		// Only the file topic is handled here; the share combo box is rebuilt only when the first
		// row of the new share list differs, and other topics go to the base class.
		if( topic.equals(CP_FILE_CONFIG))
		{
			String[][] newShareList = getShareList();
			if( isShareListChanged(newShareList[0]))
			{
				shareList = newShareList;
				if( Logger.isDebugOn())
				{
					Logger.debug("Update share list");
				}
				updateShareListComboBox(shareList, shareNameComboBox, super.startIndex + 25);
			}
		}
		else
		{
			super.additionalConfigurationUpadated(topic);
		}
	}
	/**
	 * Compares in order: a different length or any unequal entry at the same position counts as a
	 * change, so the same names in a new order also trigger a rebuild.
	 */
	private boolean isShareListChanged(String[] newShareList)
	{
		if( newShareList.length != shareList[0].length)
		{
			return true;
		}
		for( int i = 0; i < newShareList.length; i++)
		{
			if( !newShareList[i].equals(shareList[0][i]))
			{
				return true;
			}
		}
		return false;
	}
}
