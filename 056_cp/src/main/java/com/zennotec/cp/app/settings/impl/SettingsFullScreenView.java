/*
 * Shows the settings of registered providers as a full-screen application: a list page of category
 * names and, once one is chosen, a page for that provider. init builds the panels once, leaving
 * the title at position 0 and the current page at position 1 of mainPanel. Each activate refills
 * the provider vector, either from the activator or, in date-only mode, with just the wrapper's
 * date and time settings, which it opens at once. addPropertyFrames builds one editor frame per
 * system property and saveModifiedProperties reads them back into the configuration. Both share
 * the index field and the child order of propertiesPanel. Providers that register or unregister
 * while the view is open are merged in, and index keeps pointing at the shown provider.
 */
package com.zennotec.cp.app.settings.impl;

import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.settings.KBooleanFrame;
import com.zennotec.cp.app.gui.settings.KDateFrame;
import com.zennotec.cp.app.gui.settings.KIPFrame;
import com.zennotec.cp.app.gui.settings.KListFrame;
import com.zennotec.cp.app.gui.settings.KNumberFrame;
import com.zennotec.cp.app.gui.settings.KSelectFrame;
import com.zennotec.cp.app.gui.settings.KSliderFrame;
import com.zennotec.cp.app.gui.settings.KTimeFrame;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.util.NoSuchElementException;
import java.util.Vector;

public class SettingsFullScreenView extends KFullScreenApplication implements
		KActionListener, EventListener {
	/**
	 * Keys passed to getLocalizedProperty, not display texts themselves.
	 */
	public static final String TITLE = "TITLE";
	public static final String APPLICATIONS = "SETTINGS.HEADER.APPLICATIONS";

	public static final String ADJUST = "SETTINGS.BUTTON.ADJUST";
	public static final String BACK = "SETTINGS.BUTTON.BACK";
	public static final String OK = "SETTINGS.BUTTON.OK";

	public static final String TRUE = "SETTINGS.BOOLEAN.TRUE";
	public static final String FALSE = "SETTINGS.BOOLEAN.FALSE";

	public static final String DELETE = "SETTINGS.BUTTON.DELETE";
	public static final String CANCEL = "SETTINGS.BUTTON.CANCEL";
	public static final String ILLEGAL_DATE = "SystemSettings.Message.ILLEGAL_DATE";

	/**
	 * System property that activate reads; the value "true", in any letter case, switches the view
	 * to date-only mode.
	 */
	public static final String SYSTEM_PROP = "bje.settings.show.datetime";

	/**
	 * Button geometry in pixels: buttons sit at x 597 and are 191 wide, ending at the 788 panel
	 * width; y values are computed as BUTTON_LAST_Y minus a multiple of BUTTON_Y.
	 */
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_X = 0;
	public static final int BUTTON_LAST_X = 597;
	public static final int BUTTON_LAST_Y = 297;
	public static final int BUTTON_Y = 27;
	public static final int BUTTON_VERTICAL_GAP = 5;

	// the attributes of the settings view
	protected KPanel mainPanel;
	/**
	 * The list page and the properties page are both placed at y 27 below the title; only one of
	 * them is a child of mainPanel at a time.
	 */
	protected KPanel listPanel;
	protected KPanel propertiesPanel;

	protected KSelectionList applicationsList;

	// the buttons of the panels
	protected KPushButton adjust;
	protected KPushButton back;
	protected KPushButton ok;

	// the title of the settings app
	protected KPageTitle title;

	// the private members of the settings app
	private int index = -1;
	/**
	 * Kept in the same order as the rows of applicationsList, so a row number is also a provider
	 * position. The index field holds the position of the provider whose page is shown, or -1
	 * while the list is shown.
	 */
	private Vector providers;
	private SettingsWrapper wrapper;
	private Activator activator;
	/**
	 * Set anew by each activate; event uses it to decide where to go when a custom page closes.
	 */
	private boolean showDateOnly = false;
	/**
	 * The custom provider whose own panel is currently shown; it is kept so that it can be
	 * disposed later.
	 */
	private CustomSettingsProvider customProvider;

	/**
	 * Creates a new settings view.
	 * 
	 * @param name
	 *            the application type
	 * @param wrapper
	 *            the wrapper including the date and time settings
	 * @param activator
	 *            the activator
	 */
	public SettingsFullScreenView(String name, SettingsWrapper wrapper,
			Activator activator) {
		super(name);

		this.activator = activator;
		this.wrapper = wrapper;
	}

	/**
	 * Needs init to have run, because both branches work on the panels that init created.
	 */
	public void activate() {
		String settingsToShow = System.getProperty(SYSTEM_PROP);
		// Calling equalsIgnoreCase on the constant also covers an unset property: a null value
		// simply gives false.
		showDateOnly = "true".equalsIgnoreCase(settingsToShow);

		if (showDateOnly) {
			TimeDateSettings tds = wrapper.tds;

			// A one-element vector, so addPropertyFrames(0) below opens the date and time
			// settings.
			providers = new Vector(1);
			providers.add(tds);

			// Takes the list page out of position 1 before the properties page is added there. If
			// building fails, the list page is put back so that mainPanel is not left with only
			// the title.
			mainPanel.remove(1); // clear list panel

			disposeCustomProvider();

			try {
				addPropertyFrames(0);
			} catch (Throwable t) {
				Logger.error("Cannot show settings page", t);
				mainPanel.add(listPanel);
			}
		} else {
			// get the registered settings providers
			providers = activator.getSettingsProviders();
			// initList also sorts the provider vector in place, keeping the row order and the
			// provider order equal.
			initList();
		}
	}

	/**
	 * Rows are refilled from scratch on every call, so repeated calls after registrations never
	 * produce duplicate rows.
	 */
	private void initList() {
		applicationsList.removeAllData();

		int count = providers.size();
		String[] names = sortProviders();

		// Row i shows names[i], which after sorting is the category of providers.elementAt(i).
		for (int i = 0; i < count; i++)
			applicationsList.addRow(new Object[] { names[i] });
	}

	/**
	 * Bubble sort on the category names that swaps the providers in lockstep. For example, names
	 * [B, A]: "A".compareTo("B") is negative, so both arrays become [A, B]. The test "< 1" is also
	 * true for equal names, so equal neighbours trade places.
	 */
	private String[] sortProviders() {
		int count = providers.size();
		String[] names = new String[count];

		for (int i = 0; i < count; i++)
			names[i] = ((SettingsProvider) providers.elementAt(i))
					.getCategoryName();

		int n = names.length;

		for (int i = 0; i < n - 1; i++)
			for (int j = 0; j < n - 1 - i; j++)
				if (names[j + 1].compareTo(names[j]) < 1)
					swapProviders(j, j + 1, names);

		return names;
	}

	/**
	 * Keeps names[j] and providers[j] describing the same provider after every swap.
	 */
	private void swapProviders(int j, int k, String[] names) {
		// swap names
		String tmp = names[j];
		names[j] = names[k];
		names[k] = tmp;

		// swap providers
		Object firstProvider = providers.elementAt(j);
		Object secondProvider = providers.elementAt(k);

		providers.setElementAt(secondProvider, j);
		providers.setElementAt(firstProvider, k);
	}

	public void deactivate() {
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#handleRequest(int,
	 *      java.lang.Object)
	 */
	public void handleRequest(int dpId, Object arg) {
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#getName()
	 */
	public String getName() {
		// Used both as the window name and as the base text of the page title.
		return getLocalizedProperty(TITLE);
	}

	/**
	 * Gets the User Interface Component Hierarchy for the application.
	 * 
	 * @return the user interface root
	 */
	public PComponent getUI() {
		return mainPanel;
	}

	public void init() {
		// The main panel is 788 by 346. The title is added first and so takes position 0; the list
		// page then takes position 1.
		mainPanel = new KPanel(null, "Main settings panel");
		mainPanel.setBounds(0, 0, 788, 346);

		// create the title
		title = new KPageTitle(getLocalizedProperty(TITLE), Insets.getInsets(2, 0, 9,
				4));
		mainPanel.add(title);

		// create the list panel
		createListPanel();

		// create the properties list
		createPropertiesList();

		// show the list panel
		mainPanel.add(listPanel);
	}

	private void createListPanel() {
		// create the list panel and set its properties
		listPanel = new KPanel(null, "List Panel");
		// Height 319 is 346 minus the 27-pixel title strip.
		listPanel.setBounds(0, 27, 788, 319);

		// create the Applications List
		applicationsList = new KSelectionList(30);
		// Width 589 leaves room for the button column, which starts at x 597.
		applicationsList.setBounds(0, 0, 589, 319);
		applicationsList.setHeaders(new Object[] { getLocalizedProperty(APPLICATIONS) });
		listPanel.add(applicationsList);

		// create the adjust button
		adjust = new KPushButton("", false, true);
		// y = 297 - 27 = 270; with height 49 the button ends at 319, the bottom of the panel.
		adjust.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - BUTTON_Y, BUTTON_WIDTH,
				BUTTON_HEIGHT);
		adjust.setText(getLocalizedProperty(ADJUST));
		adjust.addKActionListener(this);
		listPanel.add(adjust);
	}

	private void createPropertiesList() {
		// create the main properties list and set its properties
		propertiesPanel = new KPanel(null, "Properties Panel");
		propertiesPanel.setBounds(0, 27, 788, 319);

		// add the back button
		back = new KPushButton("", false, true);
		// y = 297 - 81 = 216, two rows above the ok button.
		back.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - 3 * BUTTON_Y,
				BUTTON_WIDTH, BUTTON_HEIGHT);
		back.setText(getLocalizedProperty(BACK));
		back.addKActionListener(this);
		propertiesPanel.add(back);

		// add the ok button
		ok = new KPushButton("", false, true);
		// y = 270, the same slot that the adjust button uses on the list page.
		ok.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - BUTTON_Y, BUTTON_WIDTH,
				BUTTON_HEIGHT);
		ok.setText(getLocalizedProperty(OK));
		ok.addKActionListener(this);
		propertiesPanel.add(ok);
	}

	public StateNode getState() {
		// No state is saved for this application.
		return null;
	}

	/**
	 * The reference is cleared so that a second call, from activate or dispose, does nothing.
	 */
	private void disposeCustomProvider() {
		if (customProvider != null) {
			customProvider.dispose();
			customProvider = null;
		}
	}

	/**
	 * The pages are disposed before mainPanel, and each field is set to null, so calling dispose
	 * again does not dispose anything twice.
	 */
	public void dispose() {
		if (propertiesPanel != null) {
			propertiesPanel.dispose();
			propertiesPanel = null;
		}

		if (listPanel != null) {
			listPanel.dispose();
			listPanel = null;
		}

		disposeCustomProvider();

		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}

		// Clears the activator's ssv reference to this view.
		activator.ssv = null;
	}

	/**
	 * index is stored first, so saveModifiedProperties and the service callbacks know the shown
	 * provider even if building fails partway through. Callers remove the list page beforehand and
	 * put it back when this throws.
	 */
	private void addPropertyFrames(int index) {
		// provide a reference to the current index
		this.index = index;

		// get the settings provider at the selected index
		SettingsProvider provider = (SettingsProvider) providers
				.elementAt(index);

		// distinguish between different types of settings providers
		if (provider instanceof CustomSettingsProvider) {
			// The custom provider's panel replaces position 0, the title. Because the caller has
			// already removed position 1, that panel becomes mainPanel's only child. Registering
			// as close listener lets event restore the title and the list.
			customProvider = (CustomSettingsProvider) provider;

			KPanel customPropertiesPanel = customProvider.getUI();
			customProvider.addCloseListener(this);
			mainPanel.remove(0);
			mainPanel.add(customPropertiesPanel);
		} else if (provider instanceof SystemSettingsProvider) {
			// remove all properties
			propertiesPanel.remove(this.ok);
			// The buttons are taken out before disposeChildren, so only the previous property
			// frames are disposed. Re-adding them puts them at positions 0 and 1, which
			// saveModifiedProperties relies on when it skips two children.
			propertiesPanel.remove(back);

			propertiesPanel.disposeChildren();

			// re-add the ok and back buttons
			propertiesPanel.add(this.ok);
			propertiesPanel.add(back);

			// no provider selected
			if (index == -1)
				return;

			// create the components
			SystemSettingsProvider defaultProvider = (SystemSettingsProvider) provider;
			// The property array order is also the order in which frames are added.
			// saveModifiedProperties depends on the provider returning the same order again.
			SystemSettingsProvider.SystemProperty[] properties = defaultProvider.getProperties();

			String categoryName = provider.getCategoryName();
			DefaultCPConfigurable configurable = defaultProvider
					.getCPConfigurable();

			// Thrown before the title is extended and before any frame is added; the callers catch
			// it and show the list again.
			if (configurable.getConfig() == null)
				throw new IllegalArgumentException(
						"No configuration for system settings provider "
								+ categoryName + ", " + defaultProvider);

			// change name of title
			title.appendTitle(categoryName);

			// add all the property frames
			for (int i = 0; i < properties.length; i++) {
				SystemSettingsProvider.SystemProperty prop = properties[i];

				int type = prop.getEditorType();
				KPanel frame = null;

				// determine the config parameters
				String propertyType = prop.getConfigKey();
				// The config path's first entry is skipped by getNode.
				String[] configTree = prop.getConfigPath();

				// A null path becomes a one-entry array, which getNode resolves to the
				// configuration root. saveModifiedProperties applies the same rule, so reading and
				// writing target the same node.
				if (configTree == null)
					configTree = new String[1];

				String description = prop.getDisplayName();

				// get the value from the config
				Object property = configurable.getProperty(configTree,
						propertyType);

				// take the default value instead of property if not present
				if (property == null)
					property = prop.getDefaultValue();

				// Editor type codes: 0 boolean, 1 time, 2 date, 4 select, 8 integral, 16 floating
				// point, 32 IP, 64 list, 65 sorted list, 128 slider. The time and date frames only
				// get a headline; the stored value is not applied to them.
				switch (type) {
				case 1: { // time
					frame = new KTimeFrame();
					((KTimeFrame) frame).setSpinHeadline(description);
					break;
				}

				case 2: { // date
					frame = new KDateFrame();
					((KDateFrame) frame).setSpinHeadline(description);
					break;
				}

				case 8: { // integral number
					byte variant = 0;
					// Variant 0 is used for whole numbers; the floating point case below uses
					// variant 1.
					frame = new KNumberFrame(variant, getType());

					Number number = (Number) property;

					// A property that is absent and has no default shows as 0.
					if (number == null)
						number = new Byte((byte) 0);

					int javaType = prop.getJavaType();

					// The java type picks the narrowing: 1 byte, 2 int, 4 long. Any other code
					// leaves the field unset.
					switch (javaType) {
					case 1: { // byte
						((KNumberFrame) frame).setField(number.byteValue());
						break;
					}

					case 2: { // integer
						((KNumberFrame) frame).setField(number.intValue());
						break;
					}

					case 4: { // long
						((KNumberFrame) frame).setField(number.longValue());
						break;
					}
					}

					double min = prop.getMin().doubleValue();
					double max = prop.getMax().doubleValue();
					((KNumberFrame) frame).setMin(min);
					((KNumberFrame) frame).setMax(max);
					((KNumberFrame) frame).setHeadline(description);

					// This local ok hides the ok button field inside the case block; the three
					// strings label the frame's own buttons.
					String delete = getLocalizedProperty(DELETE);
					String cancel = getLocalizedProperty(CANCEL);
					String ok = getLocalizedProperty(OK);
					((KNumberFrame) frame).setTexts(cancel, ok, delete);
					break;
				}

				case 16: { // floating point number
					byte variant = 1;
					frame = new KNumberFrame(variant, getType());

					Number number = (Number) property;

					// An absent value becomes NaN. On save, a NaN Float or Double removes the key
					// instead of storing it, so an empty field round-trips to no entry.
					if (number == null)
						number = new Double(Double.NaN);

					int javaType = prop.getJavaType();

					// Java type 8 (float) reads the value through doubleValue. Type 16 casts it to
					// Double, so a stored value of type 16 must be a Double.
					if (javaType == 8)
						((KNumberFrame) frame).setField(number.doubleValue());
					else if (javaType == 16)
						((KNumberFrame) frame)
								.setField(((Double) number).doubleValue());

					double min = prop.getMin().doubleValue();
					double max = prop.getMax().doubleValue();
					((KNumberFrame) frame).setMin(min);
					((KNumberFrame) frame).setMax(max);
					((KNumberFrame) frame).setHeadline(description);

					String delete = getLocalizedProperty(DELETE);
					String cancel = getLocalizedProperty(CANCEL);
					String ok = getLocalizedProperty(OK);
					((KNumberFrame) frame).setTexts(cancel, ok, delete);
					break;
				}

				case 0: { // boolean
					frame = new KBooleanFrame(getLocalizedProperty(TRUE),
							getLocalizedProperty(FALSE));
					Boolean bool = (Boolean) property;

					// An absent boolean is shown as false.
					if (bool == null)
						bool = Boolean.FALSE;

					((KBooleanFrame) frame).setValue(bool);
					((KBooleanFrame) frame).setHeadline(description);
					break;
				}

				case 128: { // slider
					frame = new KSliderFrame();
					Number value = (Number) property;

					// An absent slider value starts at 50.
					if (value == null)
						value = new Integer(50);

					// TODO: No support for long
					double min = prop.getMin().intValue();
					double max = prop.getMax().intValue();
					// The step size becomes the slider's extent.
					double step = prop.getStep().doubleValue();

					((KSliderFrame) frame).setMin((int) min);
					((KSliderFrame) frame).setMax((int) max);
					((KSliderFrame) frame).setExtent(step);

					((KSliderFrame) frame).setValue(value.doubleValue());
					((KSliderFrame) frame).setHeadline(description);
					break;
				}

				case 32: { // IP address
					frame = new KIPFrame(false, getType());
					String value = (String) property;

					// An absent address is shown as the loopback address.
					if (value == null)
						value = "127.0.0.1";

					String delete = getLocalizedProperty(DELETE);
					String cancel = getLocalizedProperty(CANCEL);
					String ok = getLocalizedProperty(OK);
					((KIPFrame) frame).setTexts(cancel, ok, delete);

					String field1, field2, field3, field4;
					field1 = value.substring(0, value.indexOf("."));
					value = value.substring(value.indexOf(".") + 1);
					field2 = value.substring(0, value.indexOf("."));
					value = value.substring(value.indexOf(".") + 1);
					field3 = value.substring(0, value.indexOf("."));
					value = value.substring(value.indexOf(".") + 1);
					field4 = value;
					((KIPFrame) frame).setFields(Integer.parseInt(field1), Integer
							.parseInt(field2), Integer.parseInt(field3), Integer
							.parseInt(field4));
					((KIPFrame) frame).setHeadline(description);
					break;
				}

				case 64: // list
				// Codes 64 and 65 build the same frame; only 65 is sorted at the end.
				case 65: { // sorted list
					frame = new KListFrame();
					Object selected = property;
					String[] names = prop.getSelectionNames();
					Object[] values = prop.getSelectionValues();
					((KListFrame) frame).setListEntries(names);

					// The stored value is matched against the selection values according to the
					// java type, and the first match is selected. A null or unmatched value leaves
					// the frame's default selection.
					if (selected != null) {
						switch (prop.getJavaType()) {
						case 0: {
							Boolean selectedBoolean = (Boolean) selected;

							for (int k = 0; k < values.length; ++k) {
								Boolean v = (Boolean) values[k];

								if (v.booleanValue() == selectedBoolean.booleanValue()) {
									((KListFrame) frame).setSelectedEntry(k);
									break;
								}
							}

							break;
						}

						case 1:
						case 2:
						case 4: {
							Number selectedNumber = (Number) selected;

							for (int k = 0; k < values.length; ++k) {
								Number v = (Number) values[k];

								// Integral values are compared through intValue.
								if (v.intValue() == selectedNumber.intValue()) {
									((KListFrame) frame).setSelectedEntry(k);
									break;
								}
							}

							break;
						}

						case 8:
						case 16: {
							Number selectedNumber = (Number) selected;

							for (int k = 0; k < values.length; ++k) {
								Number v = (Number) values[k];

								// Floating point values must be exactly equal to match.
								if (v.doubleValue() == selectedNumber.doubleValue()) {
									((KListFrame) frame).setSelectedEntry(k);
									break;
								}
							}

							break;
						}

						case 32: {
							String selectedString = (String) selected;

							for (int k = 0; k < values.length; ++k) {
								String v = (String) values[k];

								if (v.equals(selectedString)) {
									((KListFrame) frame).setSelectedEntry(k);
									break;
								}
							}

							break;
						}
						}
					}

					((KListFrame) frame).setHeadline(description);

					// Sorting runs after the selected entry has been set.
					if (type == 65)
						((KListFrame) frame).sort();

					break;
				}

				// Same matching scheme as the list case, but on a select frame.
				case 4: { // select
					frame = new KSelectFrame();
					Object selected = property;
					String[] names = prop.getSelectionNames();
					Object[] values = prop.getSelectionValues();
					((KSelectFrame) frame).setSelectionEntries(names);

					if (selected != null) {
						switch (prop.getJavaType()) {
						case 0: {
							Boolean selectedBoolean = (Boolean) selected;

							for (int k = 0; k < values.length; ++k) {
								Boolean v = (Boolean) values[k];

								if (v.booleanValue() == selectedBoolean.booleanValue()) {
									((KSelectFrame) frame).setSelectedIndex(k);
									break;
								}
							}

							break;
						}

						case 1:
						case 2:
						case 4: {
							Number selectedNumber = (Number) selected;

							for (int k = 0; k < values.length; ++k) {
								Number v = (Number) values[k];

								if (v.intValue() == selectedNumber.intValue()) {
									((KSelectFrame) frame).setSelectedIndex(k);
									break;
								}
							}
							break;
						}

						case 8:
						case 16: {
							Number selectedNumber = (Number) selected;

							for (int k = 0; k < values.length; ++k) {
								Number v = (Number) values[k];

								if (v.doubleValue() == selectedNumber.doubleValue()) {
									((KSelectFrame) frame).setSelectedIndex(k);
									break;
								}
							}

							break;
						}

						case 32: {
							String selectedString = (String) selected;

							for (int k = 0; k < values.length; ++k) {
								String v = (String) values[k];

								// The receiver is the stored string, so a null entry in the
								// selection values is skipped rather than dereferenced.
								if (selectedString.equals(v)) {
									((KSelectFrame) frame).setSelectedIndex(k);
									break;
								}
							}

							break;
						}
						}
					}

					((KSelectFrame) frame).setHeadline(description);
				}
				}

				// Frames are added after the two buttons in property order, so property i ends up
				// at child i + 2.
				frame.setLocation(prop.getLocation());
				propertiesPanel.add(frame);
			}

			// The properties page takes position 1, below the title.
			mainPanel.add(propertiesPanel);
		}
	}

	/**
	 * Saves the modified properties
	 */
	private void saveModifiedProperties() {
		/*
		 * Get the provider at the index.
		 */
		SystemSettingsProvider provider = (SystemSettingsProvider) providers
				.elementAt(index);

		/*
		 * Get the according configurable and execute the lookup for the
		 * individual point. The properties are used for that.
		 */
		DefaultCPConfigurable configurable = provider.getCPConfigurable();

		// read out all modified properties
		SystemSettingsProvider.SystemProperty[] properties = provider.getProperties();

		// The root is taken once, edited in place through getNode, and handed back through
		// setConfig after the loop.
		ConfigNode configRoot = configurable.getConfig();

		// Property i is paired with child i + 2 of propertiesPanel, the first two children being
		// the ok and back buttons.
		for (int i = 0; i < properties.length; i++) {
			// get property frame, skipping the ok and back buttons
			KPanel frame = (KPanel) propertiesPanel.getComponent(i + 2);

			SystemSettingsProvider.SystemProperty prop = properties[i];

			// determine the config parameters
			String propertyType = prop.getConfigKey();
			String[] configTree = prop.getConfigPath();

			// Same null-path rule as in addPropertyFrames, so the value is written to the node it
			// was read from.
			if (configTree == null)
				configTree = new String[1];

			Object value = null;
			int javaType = prop.getJavaType();
			boolean isModified = false;

			// Each case checks the frame class before reading it. If the class does not match,
			// isModified stays false and nothing is written for that property.
			switch (prop.getEditorType()) {
			case 1: { // time
				if (frame instanceof KTimeFrame) {
					String[] times = ((KTimeFrame) frame).getSpinTexts();
					// Joined by getTime; for example, spin texts "08", "30" and "00" give
					// "08:30:00".
					value = getTime(times[0], times[1], times[2]);
					isModified = ((KTimeFrame) frame).isModified();
				}

				break;
			}

			case 2: { // date
				if (frame instanceof KDateFrame) {
					String[] dates = ((KDateFrame) frame).getSpinTexts();
					// Format 1 falls to the default branch of getDate, giving day, month and
					// two-digit year joined by dashes.
					value = getDate(activator, dates[0], dates[1], dates[2],
							(byte) 1);
					isModified = ((KDateFrame) frame).isModified();
				}

				break;
			}

			case 8: { // integral number
				if (frame instanceof KNumberFrame) {
					// The field is rounded to the nearest whole number; for example, 41.6 gives
					// 42. The byte cast wraps values outside -128 to 127, so 200 becomes -56.
					if (javaType == 1)
						value = new Byte((byte) Math
								.round(((KNumberFrame) frame).getField()));
					else if (javaType == 2)
						value = new Integer((int) Math
								.round(((KNumberFrame) frame).getField()));
					else if (javaType == 4)
						value = new Long(Math.round(((KNumberFrame) frame)
								.getField()));

					isModified = ((KNumberFrame) frame).isModified();
				}

				break;
			}

			case 16: { // floating point number
				if (frame instanceof KNumberFrame) {
					// Java type 8 is stored as a Float and 16 as a Double; other types leave value
					// null.
					if (javaType == 8)
						value = new Float(((KNumberFrame) frame).getField());
					else if (javaType == 16)
						value = new Double(((KNumberFrame) frame).getField());

					isModified = ((KNumberFrame) frame).isModified();
				}

				break;
			}

			case 0: { // boolean
				if (frame instanceof KBooleanFrame) {
					value = ((KBooleanFrame) frame).getValue();
					isModified = ((KBooleanFrame) frame).isModified();
				}

				break;
			}

			case 128: { // slider
				if (frame instanceof KSliderFrame) {
					// The same conversions as the number cases, covering all five java types of
					// the slider.
					if (javaType == 1)
						value = new Byte((byte) Math
								.round(((KSliderFrame) frame).getValue()));
					else if (javaType == 2)
						value = new Integer((int) Math
								.round(((KSliderFrame) frame).getValue()));
					else if (javaType == 4)
						value = new Long(Math.round(((KSliderFrame) frame)
								.getValue()));
					else if (javaType == 8)
						value = new Float(((KSliderFrame) frame).getValue());
					else if (javaType == 16)
						value = new Double(((KSliderFrame) frame).getValue());

					isModified = ((KSliderFrame) frame).isModified();
				}

				break;
			}

			case 32: { // IP address
				if (frame instanceof KIPFrame) {
					value = ((KIPFrame) frame).getIP();
					isModified = ((KIPFrame) frame).isModified();
				}

				break;
			}

			case 64: // list
			case 65: { // sorted list
				if (frame instanceof KListFrame) {
					Object[] values = prop.getSelectionValues();
					// The frame's selected position indexes the property's selection values, which
					// are in the order used to fill the list.
					value = values[((KListFrame) frame).getSelectedEntry()];
					isModified = ((KListFrame) frame).isModified();
				}

				break;
			}

			case 4: { // select
				if (frame instanceof KSelectFrame) {
					Object[] values = prop.getSelectionValues();

					value = values[((KSelectFrame) frame).getSelectedIndex()];
					isModified = ((KSelectFrame) frame).isModified();
				}

				break;
			}
			}

			// Only edited frames are written, so untouched properties keep whatever the
			// configuration already holds, including the absence of a key.
			if (isModified) {
				// update the properties
				ConfigNode configNode = getNode(configRoot, configTree);

				if (value instanceof Float && ((Float) value).isNaN())
					configNode.removeProperty(propertyType);
				else if (value instanceof Double && ((Double) value).isNaN())
					configNode.removeProperty(propertyType);
				else
					configNode.setProperty(propertyType, value);
			}
		}

		// Hands the edited tree back to the configurable in one call, after every property has
		// been processed.
		configurable.setConfig(configRoot);
	}

	/**
	 * Gets the node from a tree
	 * 
	 * @param root
	 *            the top node
	 * @param tree
	 *            the path of child names; the first entry is skipped
	 */
	public static ConfigNode getNode(ConfigNode root, String[] tree) {
		// Example: for tree {"root", "net", "eth"}, the result is
		// root.getChild("net").getChild("eth"). A one-entry or empty array returns root unchanged.
		ConfigNode current = root;

		for (int i = 1, depth = tree.length; i < depth; i++) {
			current = current.getChild(tree[i]);

			// Stops at the first missing child and names both it and its parent in the message.
			if (current == null)
				throw new NoSuchElementException("child '" + tree[i]
						+ "' of parent '" + tree[i - 1] + "' not found!");
		}

		return current;
	}

	/**
	 * Gets the date string
	 * 
	 * @param activator
	 *            the activator
	 * @param day
	 *            the day
	 * @param month
	 *            the month
	 * @param year2Digits
	 *            the year with two digits
	 * @param dateFormat
	 *            2 for MM/dd/yy, 3 for dd.MM.yy, otherwise dd-MM-yy
	 * @return the formatted date string
	 */
	public static String getDate(Activator activator, String day,
			String month, String year2Digits, byte dateFormat) {
		String date;

		// For example, day "05", month "03" and year "09" with format 3 give "05.03.09".
		switch (dateFormat) {
			case 2:
				date = month + "/" + day + "/" + year2Digits;
				break;
			case 3:
				date = day + "." + month + "." + year2Digits;
				break;
			default:
				date = day + "-" + month + "-" + year2Digits;
				break;
		}

		return date;
	}

	/**
	 * Gets the time string
	 * 
	 * @param field1
	 *            the first field
	 * @param field2
	 *            the second field
	 * @param field3
	 *            the third field
	 * @return the formatted time string
	 */
	public static String getTime(String field1, String field2, String field3) {
		// The fields are joined with colons as given; no padding or range checks are applied.
		return field1 + ":" + field2 + ":" + field3;
	}

	/**
	 * Handles the button released events. Called by either when shortly
	 * released or when long released.
	 * 
	 * @param e
	 *            the event
	 */
	private void buttonReleased(KAction e) {
		PComponent source = (PComponent) e.getSource();

		if (source.equals(adjust)) {
			// The highlighted row is also the provider's position, because initList keeps rows and
			// providers in the same order.
			int index = applicationsList.getHighlightedRow();

			// Removes the list page before the provider's page is built. On failure the list page
			// is added back, leaving the title and the list.
			mainPanel.remove(1);

			try {
				addPropertyFrames(index);
			} catch (Throwable t) {
				Logger.error("Cannot show settings page", t);
				mainPanel.add(listPanel);
			}
		} else if (source.equals(back)) {
			// switch between the two different panels
			mainPanel.remove(1);
			mainPanel.add(listPanel);

			// reset the title
			title.removeLastTitle();

			// adjust the current index
			index = -1;
		} else if (source.equals(ok)) {
			// Saving runs before the page switch. This way a failure stops the switch and the user
			// stays on the properties page.
			try {
				// save property changes
				saveModifiedProperties();
			} catch (IllegalArgumentException exc) {
				// Only IllegalArgumentException is caught here, and the page stays open.
				return;
			}

			// switch between the two different panels
			mainPanel.remove(1);
			// Same return path as the back button, reached only after a successful save.
			mainPanel.add(listPanel);

			// reset the title
			title.removeLastTitle();

			// adjust the current index
			index = -1;
		}
	}

	/**
	 * Matches by category name rather than by object identity, and returns the first match or -1.
	 */
	private int indexOf(Vector v, SettingsProvider provider) {
		int index = -1;
		String categoryName = provider.getCategoryName();

		for (int i = 0; i < v.size(); i++) {
			SettingsProvider prov = (SettingsProvider) v.elementAt(i);

			if (prov.getCategoryName().equals(categoryName)) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Removes at most the first provider with the same category name.
	 */
	private void remove(Vector v, SettingsProvider provider) {
		String categoryName = provider.getCategoryName();

		for (int i = 0; i < v.size(); i++) {
			SettingsProvider prov = (SettingsProvider) v.elementAt(i);

			if (prov.getCategoryName().equals(categoryName)) {
				v.remove(i);
				break;
			}
		}
	}

	// -------------------------- handle registration and unregistering of
	// providers

	public void serviceRegistered(SettingsProvider provider) {
		// Does nothing before the first activate or in date-only mode's absence of a list, when
		// providers is still null. The shown provider is remembered because initList re-sorts the
		// vector, which can move it; indexOf then finds its new position.
		if (providers != null) {
			Object current = index != -1 ? providers.elementAt(index) : null;

			providers.add(provider);
			initList();

			if (current != null)
				index = providers.indexOf(current);
		}
	}

	public void serviceUnregistered(SettingsProvider provider) {
		if (providers != null) {
			// The shown provider is taken before the vector changes. After the removal, indexOf
			// gives its new position, or -1 if the shown provider itself was removed.
			Object current = index != -1 ? providers.elementAt(index) : null;

			if (index != -1) {
				int currentIndex = indexOf(providers, provider);

				// the removed provider is currently shown
				if (currentIndex == index) {
					// A custom page is mainPanel's only child, so removing position 0 clears it
					// before the title and list are restored. A system page sits at position 1 and
					// is simply replaced by the list.
					if (provider instanceof CustomSettingsProvider) {
						mainPanel.remove(0);
						mainPanel.add(title);
						mainPanel.add(listPanel);
					} else if (provider instanceof SystemSettingsProvider) {
						mainPanel.remove(1);
						mainPanel.add(listPanel);
					}
				}
			}

			remove(providers, provider);
			// Rebuilds the rows so they match the shrunken, re-sorted vector.
			initList();

			if (current != null)
				index = providers.indexOf(current);
		}
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress(KAction e) {
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void risingEdge(KAction e) {
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong(KAction e) {
		// Long and short releases are handled the same way.
		buttonReleased(e);
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort(KAction e) {
		buttonReleased(e);
	}

	/**
	 * @see com.zalnoren.util.event.EventListener#event(java.lang.Object,
	 *      java.lang.String)
	 */
	public void event(Object source, String event) {
		// only the date and time settings are shown
		if (showDateOnly) {
			// Called by a custom provider when its page closes; the source and event text are not
			// inspected. In date-only mode there is no list to return to, so the activator's
			// welcome screen is shown.
			activator.showWelcomeScreen();
		}
		// otherwise return to the list
		else {
			// Position 0 holds the custom panel, which is the only child at this point. The title
			// and the list page are re-added in their usual order.
			mainPanel.remove(0);
			mainPanel.add(title);
			mainPanel.add(listPanel);

			// adjust the index to default
			index = -1;
		}
	}
}
