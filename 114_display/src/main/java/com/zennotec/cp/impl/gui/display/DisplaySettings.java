package com.zennotec.cp.impl.gui.display;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Settings panel with a brightness slider; the value written to config is restored when the panel
 * is released.
 */
public class DisplaySettings extends BaseSettingsPanel implements EventHandler {

	//config property key, also used as the resource key of the slider label
	private static final String BRIGHTNESS_PROPERTY = "DISPLAY_BRIGHTNESS";
	
	public static final String DIPLAY_APP_TYPE = "CP-DSPL";
	//resource type used for localized property lookups
	public static final String[] RESOURCE_TYPE = new String[] { DIPLAY_APP_TYPE };
	
	//save brightness value in order to set it to last known value prior to panel destruction
	byte brightnessSavedValue;

	private ServiceRegistration eventHandlerRegistration;
	
	public DisplaySettings(BundleContext bc, CPConfigurable configuration, ApplicationLocalizer localizer) {
		super(bc, configuration, localizer);
		// Must be read before the slider is built, because the slider starts at this value.
		brightnessSavedValue = getBrightnessConfigValue();
		final QPointF frameOrigin = GUIConstants.getControlFrameLocation(0, 0);

		//brightness label
		final String labelText = localizer.getExternalLocalizedProperty(BRIGHTNESS_PROPERTY, RESOURCE_TYPE);
		final KLabel brightnessLabel = getLabel(labelText);
		brightnessLabel.setPos(frameOrigin);
		brightnessLabel.setTextInsets(KUtils.is9Inch() ? LABEL_TEXT_SETTINS_INSETS_9 : LABEL_TEXT_SETTINS_INSETS_12);
		//same width as other first column labels
		brightnessLabel.setWidth(GUIConstants.getCellWidth(2));
		add(brightnessLabel);

		//brightness slider (initialized with current value read form config map)
		brightnessSlider = new KSlider(brightnessSavedValue, 1.0, 30.0, 100.0);
		brightnessSlider.setSize(GUIConstants.getCellSize(1, 2));
		brightnessSlider.setActivated(true);
		//add callbacks
		addActionListener();
		//place it at the bottom of the control frame
		brightnessSlider.setPos(frameOrigin.x(), frameOrigin.y() + 
				GUIConstants.getControlFrameHeight(1) - 
				brightnessSlider.getHeight());
		add(brightnessSlider);

		//register for the config update events
		final Dictionary properties = new Hashtable();
		// Only config events for the display app type reach handleEvent.
		properties.put(EventConstants.EVENT_TOPIC, new String[] { "com/zennotec/config/" + DIPLAY_APP_TYPE });
		eventHandlerRegistration = bc.registerService(EventHandler.class.getName(), this, properties);
	}
	
	//on destruction we restore config state
	protected void release() {
		// Unregister first so the final setBrightness write does not trigger handleEvent on a
		// slider that is being cleared.
		eventHandlerRegistration.unregister();
		setBrightness(brightnessSavedValue);
		// Cleared after the restore; a queued handleEvent update running later would dereference
		// null.
		brightnessSlider = null;
		super.release();
	}

	KSlider brightnessSlider;
	
	final byte getSliderBrightness() {
		// Rounds to the nearest whole step and narrows to byte, e.g. 57.6 becomes 58; values above
		// 127 wrap negative.
		return (byte) (int) Math.round(brightnessSlider.getValue());
	}
	
	/**
	 * Writes the value and records it as the one to restore on release, so the last slider change
	 * survives panel destruction.
	 */
	final void setBrightness(byte value) {
		final ConfigNode config = super.configurable.getConfig();
		config.setProperty(BRIGHTNESS_PROPERTY, new Byte(value));
		super.configurable.setConfig(config);
		brightnessSavedValue = value;
	}

	/*
	 * Set brightness slider to the current config value.
	 */
	public void handleEvent(Event event) {
		// Called on the event thread; the slider is touched only through invokeLater on the Qt
		// thread.
		brightnessSavedValue = getBrightnessConfigValue();
		//we'll update the UI in event thread
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				brightnessSlider.setValue(brightnessSavedValue);
			}
		});
	}
	
	//helper method to pull brightness value from the config
	private byte getBrightnessConfigValue() {
		//defaults to 100 when the config has no value
		final Number brightnessConfigValue = (Number) getConfigProperty(BRIGHTNESS_PROPERTY);
		// byteValue truncates, so a stored value outside -128..127 wraps.
		return brightnessConfigValue != null ? brightnessConfigValue.byteValue() : (byte) 100;
	}

	private void addActionListener() {
		//save new config on slider position change
		((KActionComponent) brightnessSlider).addKActionListener(new KActionAdapter() {
			// Saves on every rising edge of the slider action, so each release of the slider
			// writes the config.
			public void risingEdge(KAction key) {
				final byte newBrightness = getSliderBrightness();
				setBrightness(newBrightness);
			}
		});
	}
	
	
}
