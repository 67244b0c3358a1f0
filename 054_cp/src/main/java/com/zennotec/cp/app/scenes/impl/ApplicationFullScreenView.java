/*
 * A full-screen scene editor that stacks six panels at identical bounds below a page title and
 * shows one at a time, switching visibility as the user moves from categories, through optional
 * timer groups, to scene lists, scene editing and the function or language pickers. The panels
 * call back into editCategory, editGroup, editScene, the show methods and backPerformed.
 * editCategory, editGroup, editScene and showLanguageCountry append a title segment that the
 * matching back step removes, while the insert-function panel is swapped in and out without
 * touching the title. categoryIndex and wtimerGroupIndex record the current position and decide
 * which scenes are reloaded and which panel back returns to. init must run before any other
 * instance method, and static helpers format and parse relative times and read scene byte
 * properties.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.scenes.impl.gui.CategoryGUI;
import com.zennotec.cp.app.scenes.impl.gui.EditSceneGUI;
import com.zennotec.cp.app.scenes.impl.gui.InsertFunctionGUI;
import com.zennotec.cp.app.scenes.impl.gui.LanguageCountryGUI;
import com.zennotec.cp.app.scenes.impl.gui.ListScenesGUI;
import com.zennotec.cp.app.scenes.impl.gui.WTimerGroupGUI;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

public class ApplicationFullScreenView extends KFullScreenApplication {
	/**
	 * The width of the main panel
	 */
	public static final int PANEL_WIDTH = 604+184;

	/**
	 * The height of the main panel
	 */
	public static final int PANEL_HEIGHT = 319;

	/**
	 * The width of a button
	 */
	public static final int BUTTON_WIDTH = 191;

	/**
	 * The height of a button
	 */
	public static final int BUTTON_HEIGHT = 49;

	/**
	 * The x-coordinate of a button
	 */
	public static final int BUTTON_X = PANEL_WIDTH-BUTTON_WIDTH;

	/**
	 * The third row y-coordinate for buttons
	 */
	public static final int BUTTON_Y3 = PANEL_HEIGHT-BUTTON_HEIGHT;

	/**
	 * The second row y-coordinate for buttons
	 */
	public static final int BUTTON_Y2 = BUTTON_Y3-BUTTON_HEIGHT-5;

	/**
	 * The first row y-coordinate for buttons
	 */
	public static final int BUTTON_Y1 = BUTTON_Y2-BUTTON_HEIGHT-5;

	/**
	 * The separator which is used between hours and minutes
	 */
	public static final char SEPARATOR_HM = ':';

	/**
	 * The separator which is used between minutes and seconds
	 */
	public static final char SEPARATOR_MS = '\'';

	/**
	 * The separator which is used between DD.MM.YYYY
	 */
	public static final char SEPARATOR_DATE = '.';

	/**
	 * The scene property key for the type of the scene
	 */
	private static final String TYPE_PROPERTY = "$TYPE";

	/**
	 * The scene property key for the store mode
	 */
	private static final String STORE_PROPERTY = "$STORE";

	/**
	 * The scene property key for the time format
	 */
	private static final String TIME_FORMAT_PROPERTY = "$TIME_FORMAT";

	/**
	 * HH:mm
	 */
	private static final byte TIME_FORMAT_HM = 1;

	/**
	 * mm:ss
	 */
	private static final byte TIME_FORMAT_MS = 2;

	/**
	 * Source of providers, subgroups, scenes and loadable functions; every panel change that needs
	 * data asks it afresh.
	 */
	private ScenesLogicIf logic;

	private KPageTitle pageTitle;

	private CategoryGUI categoryGUI;
	private ListScenesGUI listScenesGUI;
	private EditSceneGUI editSceneGUI;
	private InsertFunctionGUI insertFunctionGUI;
	private LanguageCountryGUI languageCountryGUI;
	private WTimerGroupGUI wtimerGroupGUI;

	private KPanel applicationPanel;
	private String name;

	/**
	 * Index of the opened category; -1 until editCategory runs.
	 */
	private int categoryIndex;
	/**
	 * Selected timer group, or -1 when the opened category has no subgroups; backPerformed uses
	 * this to pick the panel under the scene list.
	 */
	private int wtimerGroupIndex;

	/**
	 * Constructs a new application
	 */
	public ApplicationFullScreenView(ScenesLogicIf logic) {
		// The same id string is the sequence app type that AutomationStateEventHandler accepts.
		super("CP-SCN");

		this.logic = logic;

		// Left null so getName fetches the localized title on first use.
		name = null;
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#activate()
	 */
	public void activate() {
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#deactivate()
	 */
	public void deactivate() {
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#init()
	 */
	public void init() {
		categoryGUI = new CategoryGUI(this);
		listScenesGUI = new ListScenesGUI(this);
		editSceneGUI = new EditSceneGUI(this);
		insertFunctionGUI = new InsertFunctionGUI(this);
		languageCountryGUI = new LanguageCountryGUI(this);
		wtimerGroupGUI = new WTimerGroupGUI(this);

		// The title starts with the localized application name, and later segments are appended
		// and removed as panels change.
		pageTitle = new KPageTitle( getName() );

		int titleHeight = pageTitle.getHeight();

		KPanel categoryGUIPanel = categoryGUI.getUI();
		// Every panel gets the same rectangle under the title, so only visibility decides which
		// one is seen; only the category panel starts visible.
		categoryGUIPanel.setBounds( 0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT );

		KPanel listScenesGUIPanel = listScenesGUI.getUI();
		listScenesGUIPanel.setBounds( 0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT );
		listScenesGUIPanel.setVisible( false );

		KPanel editSceneGUIPanel = editSceneGUI.getUI();
		editSceneGUIPanel.setBounds( 0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT );
		editSceneGUIPanel.setVisible( false );

		KPanel insertFunctionGUIPanel = insertFunctionGUI.getUI();
		insertFunctionGUIPanel.setBounds( 0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT );
		insertFunctionGUIPanel.setVisible( false );

		KPanel languageCountryPanel = languageCountryGUI.getUI();
		languageCountryPanel.setBounds( 0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT );
		languageCountryPanel.setVisible( false );

		KPanel wtimerGroupGUIPanel = wtimerGroupGUI.getUI();
		wtimerGroupGUIPanel.setBounds( 0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT );
		wtimerGroupGUIPanel.setVisible( false );

		applicationPanel = new KPanel( null, "SceneEditor - FullScreenView" );

		applicationPanel.add( pageTitle );

		applicationPanel.add( categoryGUIPanel  );
		applicationPanel.add( listScenesGUIPanel  );
		applicationPanel.add( editSceneGUIPanel  );
		applicationPanel.add( insertFunctionGUIPanel );
		applicationPanel.add( languageCountryPanel );
		applicationPanel.add( wtimerGroupGUIPanel );

		// Categories must be filled before gotoScene, which selects one by index.
		setCategories();
		categoryIndex = -1;
		wtimerGroupIndex = -1;

		gotoScene();
	}

	/**
	 * Opens a category and scene requested through system properties, then blanks the properties
	 * so the next init does not repeat the jump. A -1 provider index means no match, and the view
	 * stays on the category list. releasedShort(null) drives the category panel as if pressed,
	 * which leads to editCategory before the scene is selected.
	 */
	private void gotoScene() {
		String scenesProviderType = System.getProperty("SceneEditor.select.category", "");
		String sceneFullId = System.getProperty("SceneEditor.select.scene", "");

		// clear the properties
		System.setProperty("SceneEditor.select.category", "");
		System.setProperty("SceneEditor.select.group", "");
		System.setProperty("SceneEditor.select.scene", "");

		int categoryIndex = logic.getProviderIndex(scenesProviderType);
		if (categoryIndex != -1) {
			Logger.debug("Select scene category: ["+categoryIndex+"] = "+scenesProviderType+", sceneId:"+sceneFullId);
			categoryGUI.selectCategory(categoryIndex);
			categoryGUI.releasedShort(null);
			listScenesGUI.selectAndEditScene(sceneFullId);
		}
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#dispose()
	 */
	public void dispose() {
		// Each panel is disposed and its reference dropped, so the view must not be used after
		// this call.
		super.dispose();

		categoryGUI.dispose();
		categoryGUI = null;

		listScenesGUI.dispose();
		listScenesGUI = null;

		editSceneGUI.dispose();
		editSceneGUI = null;

		insertFunctionGUI.dispose();
		insertFunctionGUI = null;

		languageCountryGUI.dispose();
		languageCountryGUI = null;

		wtimerGroupGUI.dispose();
		wtimerGroupGUI = null;

		applicationPanel.dispose();
		applicationPanel = null;
		name = null;
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#getUI()
	 */
	public PComponent getUI() {
		return applicationPanel;
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KApplication#getName()
	 */
	public String getName() {
		// Cached after the first lookup, because init needs it before the title exists.
		if( name == null ) {
			name = getLocalizedProperty("TITLE");
		}

		return name;
	}

	public void handleRequest(int dpID, Object value) {
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KApplication#getState()
	 */
	public StateNode getState() {
		return null;
	}

	/**
	 * Indicates that the back button was pressed
	 *
	 * @param gui the GUI from which the back button was pressed
	 */
	public void backPerformed(Object gui) {
		// Panels are matched by identity to decide which panel to reveal.
		if( gui == listScenesGUI ) {
			KPanel panel;

			// A category opened through a timer group returns to the group list; otherwise it
			// returns to the category list.
			if( wtimerGroupIndex == -1 ) {
				panel = categoryGUI.getUI();
			}
			else {
				panel = wtimerGroupGUI.getUI();
			}

			pageTitle.removeLastTitle();
			listScenesGUI.getUI().setVisible( false );
			panel.setVisible( true );
		}
		else if( gui == editSceneGUI ) {
			// Scenes are reloaded so that edits show in the list; group 0 is used when the
			// category has no subgroups, as in editCategory.
			listScenesGUI.setScenes( logic.getScenes( categoryIndex, (wtimerGroupIndex==-1) ? 0 : wtimerGroupIndex ), true );

			pageTitle.removeLastTitle();
			editSceneGUI.getUI().setVisible( false );
			listScenesGUI.getUI().setVisible( true );
		}
		else if( gui == insertFunctionGUI ) {
			// No title segment is removed, because showInsertFunction appends none.
			insertFunctionGUI.getUI().setVisible( false );
			editSceneGUI.getUI().setVisible( true );
		}
		else if( gui == languageCountryGUI ) {
			pageTitle.removeLastTitle();
			languageCountryGUI.getUI().setVisible( false );
			editSceneGUI.getUI().setVisible( true );
		}
		else if( gui == wtimerGroupGUI ) {
			// wtimerGroupIndex keeps its value here; editCategory resets it only for categories
			// without subgroups.
			pageTitle.removeLastTitle();
			wtimerGroupGUI.getUI().setVisible( false );
			categoryGUI.getUI().setVisible( true );
		}
	}

	private void setCategories() {
		categoryGUI.setCategories( logic.getSceneProviders() );
	}

	public void editCategory(int categoryIndex, String title) {
		this.categoryIndex = categoryIndex;

		KPanel panel;

		// A null subgroup array sends the user straight to the scene list of group 0. Otherwise
		// the group panel is shown, and editGroup later loads the scenes.
		String[] groups = logic.getProviderSubgroups( categoryIndex );
		if( groups == null ) {
			wtimerGroupIndex = -1;
			listScenesGUI.setScenes( logic.getScenes( categoryIndex, 0 ), false );
			panel = listScenesGUI.getUI();
		}
		else {
			wtimerGroupGUI.setGroups( groups );
			panel = wtimerGroupGUI.getUI();
		}

		pageTitle.appendTitle(title);
		categoryGUI.getUI().setVisible( false );
		panel.setVisible( true );
	}

	public void editScene(Scene scene, String title) {
		editSceneGUI.setScene( scene );

		pageTitle.appendTitle(title);
		listScenesGUI.getUI().setVisible( false );
		editSceneGUI.getUI().setVisible( true );
	}

	/**
	 * The chosen functions go to the scene editor; panel switching is left to the callers.
	 */
	public void insertFunction(ScenesCommandInfo[] info) {
		editSceneGUI.insertFunction( info );
	}

	public void showInsertFunction(Scene scene) {
		// The function list is computed per scene, so it reflects what that scene can still take.
		insertFunctionGUI.setData( logic.getFunctionsToAdd(scene) );

		editSceneGUI.getUI().setVisible( false );
		insertFunctionGUI.getUI().setVisible( true );
	}

	public void updateLanguageCountry(String codeLanguage, String codeCountry) {
		editSceneGUI.updateLanguageCountry( codeLanguage, codeCountry );
	}

	public void showLanguageCountry(String title, String value) {
		pageTitle.appendTitle( title );

		languageCountryGUI.setSelected( value );

		editSceneGUI.getUI().setVisible( false );
		languageCountryGUI.getUI().setVisible( true );
	}

	public void editGroup(int groupIndex, String title) {
		wtimerGroupIndex = groupIndex;

		// categoryIndex must already be set by editCategory.
		listScenesGUI.setScenes( logic.getScenes( categoryIndex, groupIndex ), false );

		pageTitle.appendTitle(title);
		wtimerGroupGUI.getUI().setVisible( false );
		listScenesGUI.getUI().setVisible( true );
	}

	/**
	 * Name lookups are answered by the language picker panel, so they work only between init and
	 * dispose.
	 */
	public String getLanguageResource(String code) {
		return languageCountryGUI.getLanguageResource( code );
	}

	public String getCountryResource(String code) {
		return languageCountryGUI.getCountryResource( code );
	}

	public boolean isFunctionsLoaded(Scene scene) {
		return logic.isFunctionsLoaded(scene);
	}

	public void showWaitDialog(ListScenesGUI gui) {
		logic.showWaitDialog(gui);
	}

	public ScenesLogicIf getLogic() {
		return logic;
	}

	/**
	 *
	 * @param time
	 * 			time in millis
	 * @param buffer
	 * @param isHM
	 * @param isRunning
	 */
	public static void getRelativeTimeHM(long time, StringBuffer buffer, boolean isHM, boolean isRunning) {
		// Milliseconds are rounded up to whole seconds, e.g. 1500 → 2. In HH:mm mode, seconds are
		// then rounded up to minutes, unless the timer is running and under a minute, in which
		// case mm'ss is shown. For example, 3,661,001 ms gives 3662 s, then 62 min, then "01:02";
		// 45,000 ms in mm'ss gives "00'45"; running 30,500 ms in HH:mm gives "00'31".
		time = (time/1000) + ((time%1000==0)?0:1);

		if (isHM) {
			if (isRunning && time < 60) {
				isHM = false;
			} else {
				time = (time%60!=0) ? time/60 + 1: time/60;
			}
		}

		int h = (int)(time/60);
		// Above 99 in the first field, both fields are pinned, giving "99:99".
		boolean isMore99 = h > 99;

		h = isMore99 ? 99 : h;
		if( h < 10 ) {
			buffer.append('0');
		}

		buffer.append(String.valueOf(h));
		if( isHM ) {
			buffer.append(SEPARATOR_HM);
		}
		else {
			buffer.append(SEPARATOR_MS);
		}

		if (isMore99) {
			time = 99;
		} else {
			time %= 60;
			if( time < 10 ) {
				buffer.append('0');
			}
		}

		buffer.append(String.valueOf(time));
	}

	public static long getRelativeTimeHM(String time, boolean isHM) {
		try {
			// The first field is read from characters 0-1 and the second from index 3 on, skipping
			// the separator; "01:02" in HH:mm gives 3,600,000 + 120,000 = 3,720,000 ms.
			// Non-numeric fields are logged and yield 0.
			long result = Integer.valueOf( time.substring(0, 2) ).intValue() * (isHM ? 3600000 : 60000);
			result += Integer.valueOf( time.substring(3) ).intValue() *(isHM ? 60000 : 1000);

			return result;
		}
		catch(NumberFormatException ex) {
			Logger.error("Problem with relative time: "+time, ex);
		}

		return 0;
	}

	public static boolean isHM(Scene scene) {
		// An unset or unrecognised format value defaults to HH:mm.
		Byte value = (Byte) scene.getProperty(TIME_FORMAT_PROPERTY);

		if (value != null) {
			switch (value.byteValue()) {
			case TIME_FORMAT_HM:
				return true;
			case TIME_FORMAT_MS:
				return false;
			}
		}
		return true;
	}

	public static boolean isNotWriteProtected(Scene scene) {
		Byte value = (Byte) scene.getProperty(TYPE_PROPERTY);

		// Type values 2 and 3 count as write protected; an unset type or any other value is
		// writable.
		return value == null || (value.byteValue() != 3 && value.byteValue() != 2);
	}

	public static boolean isStoreEnabled(Scene scene) {
		Byte value = (Byte) scene.getProperty(STORE_PROPERTY);

		// Only a store value of 2 disables storing; an unset value enables it.
		return value == null || value.byteValue() != 2;
	}

	public static boolean isAction(ScenesCommandInfo info) {
		// A command counts as an action exactly when it carries a KNX address.
		return info.getKnxAddress()!=null;
	}

}
