/*
 * Runs a full-screen screen saver that shows a slideshow, a single image, a clock or a weather
 * panel inside one main panel, which is placed on the desktop's popup layer. switchMode only
 * stores the mode; turnOn reads it, builds the main panel, starts the matching content and
 * attaches the panel only if starting worked. hide and displayIsOff stop every content kind,
 * whichever one is running. A failed slideshow or single image goes through fallback, which either
 * restarts in single-image mode or turns the display off. The weather setters cache their values
 * so that a later turnOn can render them.
 */
package com.zennotec.cp.app.screensaver.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.additional.FallBackListener;
import com.zennotec.cp.app.gui.additional.KClock;
import com.zennotec.cp.app.gui.additional.KSingleImage;
import com.zennotec.cp.app.gui.additional.KSlideShow;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLayeredPane;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class SSFullScreenView extends KFullScreenApplication implements SSDPActions, FallBackListener {
	/**
	 * Message key passed to the shell's system message when the slideshow storage cannot be
	 * mounted.
	 */
	private static final String SD_MOUNT_ERROR = "Message.MOUNT_STORAGE_FAILED";

	/** screen saver wrapper providing the configuration. */
	private SSWrapper wrapper;

    // this is the mode of screen saver, which can be clock, slideshow, single image or weather
    private byte screenSaverMode;

    private KClock clock;
    private KSingleImage singleImage;
    private KSlideShow slideShow;
    private KWeatherPanel weatherPanel;
    private KPanel mainPanel;

    /** if sd card / usb mount is done */
	private FSMount sdMount;
	
	/**
	 * Last weather values received, kept even while no weather panel exists. Integer.MAX_VALUE or
	 * Double.MAX_VALUE marks a value as not defined.
	 */
	private double temperature;
	private double airPressure;
	private int airHumidity;
	private double windSpeed;
	private int windDirection;
	private double daylightBrightness;
	/**
	 * Raw rain state as received; whether it is displayed also depends on rainSensorActive.
	 */
	private boolean isRaining;
	private boolean rainSensorActive;

	private Env env;

    /**
     * Registers this object as the wrapper's action target, so the wrapper can call back into it
     * from now on.
     */
    public SSFullScreenView(SSWrapper wrapper) {
        super("CP-SCR");
        this.wrapper = wrapper;
        wrapper.setSSDPActions(this);
        if (Logger.isDebugOn()) {
            Logger.debug("ScreenSaver created ");
        }
        
        this.env = Env.getShared();
	}

    /**
     * Hides with full teardown, then detaches from the wrapper so it no longer calls back into a
     * disposed view.
     */
    public void dispose() {
        super.dispose();
        hide(true);
        if (wrapper != null) {
        	wrapper.setSSDPActions(null);
        	wrapper = null;
        }
    }

    public void turnOff() {
        hide(false);
    }
    
    /**
     * Every stop call has its own try block, so a failure in one content kind still lets the
     * others and the main panel be torn down.
     */
    private synchronized void hide(boolean dispose) {
        if (Logger.isDebugOn()) {
            Logger.debug("hide screen saver "
                + "at: " + new Date());
        }

        // try to stop anything that can be affected
        try {
        	stopClock();
        } catch (Throwable t) {
        	Logger.error("clock cannot be stopped", t);
        }
        
        try {
        	stopSingleImage();
        } catch (Throwable t) {
        	Logger.error("single image cannot be removed", t);
        }
        
        try {
        	stopSlideShow();
        } catch (Throwable t) {
        	Logger.error("slideshow cannot be stopped", t);
        }
        
        try {
			stopWeatherData();
        } catch (Throwable t) {
        	Logger.error("weather data cannot be stopped", t);
		}

        // dispose main panel
        if (mainPanel != null) {
            // The panel is only removed from the layered pane, and that pane only repainted, when
            // a desktop exists and is not disposed; the panel itself is disposed in either case.
            Desktop desktop = env.getCurrentDesktop();
            PLayeredPane layerPane = null;
            if (desktop != null  &&  !((PComponent) desktop).isDisposed()) {
                layerPane = ((AbstractWindow) desktop).getRootPane().getLayeredPane();
                ((PComponent) layerPane).remove(mainPanel);
            }

            ((PComponent) mainPanel).removeAll();
            mainPanel.dispose();
            mainPanel = null;

            if(layerPane != null) {
                System.setProperty("logger.repaint", "true");
                ((PComponent) layerPane).repaint();
            }
        }
    }

    public void switchMode(byte mode) {
        if (Logger.isDebugOn()) {
            Logger.debug("switch screen saver mode to " + mode + " at: " + new Date());
        }
        // Takes effect only at the next turnOn; a running screen saver keeps its content.
        screenSaverMode = mode;
    }

    public synchronized void turnOn() {
        if (Logger.isDebugOn()) {
            Logger.debug("show screen saver (mode: " + screenSaverMode + ") at: " + new Date());
        }
        
        // Initialize main panel
        mainPanel = new KPanel(new BorderLayout(), "Screen Saver");
        ((PComponent) mainPanel).setOpaque(true);
        
        Rectangle bounds = getBounds(wrapper.isStatusBarVisible());

        // Keeps a handle on the panel built in this call. A failing start calls fallback, which
        // may hide this panel and let a nested turnOn build a new one in mainPanel, so the checks
        // below must look at this instance.
        KPanel tempPanel = mainPanel;
        boolean startedSuccessFully = true;
        
        // 1 = slideshow, 2 = single image, 3 = clock, 4 = weather
        switch (screenSaverMode) {
        case 1:
        	// Trace of a slideshow mount failure: fallback(true) disposes this panel and shows
        	// single-image mode through a nested turnOn, then false is returned here, so this call
        	// attaches nothing.
        	startedSuccessFully = startSlideShow(bounds);
        	break;
        case 2:
        	startedSuccessFully = startSingleImage();
        	break;
        case 3:
           	startClock();
        	break;
        case 4:
           	startWeatherData();
        	break;
        // Any mode other than 1 to 4, including the initial 0, shows the clock.
        default:
           	startClock();
           	break;
        }
        
        // Add main panel to Desktop
        if (startedSuccessFully  && !((PComponent) tempPanel).isDisposed()) {
        	setStatusBarVisible(bounds);

            Desktop desktop = env.getCurrentDesktop();
            PLayeredPane layerPane = ((AbstractWindow) desktop).getRootPane().getLayeredPane();
            ((PComponent) layerPane).add(tempPanel, PComponent.POPUP_LAYER);
        }
        
        ((LFObject) bounds).recycle();
    }

    public void setStatusBarVisible(Rectangle bounds) {
		KPanel mainPanel = this.mainPanel;
		if (mainPanel != null) {
			((PComponent) mainPanel).setBounds(bounds);
		}
	}

	/**
	 * Height 427 leaves room for the status bar on the 800x480 screen; without the status bar the
	 * whole screen is used.
	 */
	private static Rectangle getBounds(boolean isStatusBarVisible) {
		return isStatusBarVisible ? 
				Rectangle.getRectangle(0, 0, 800, 427) : 
                Rectangle.getRectangle(0, 0, 800, 480);
	}

    private void startClock() {
		clock = new KClock();
		((PComponent) mainPanel).add(clock);
		byte clockType = wrapper.clock_type;
		boolean showSeconds = wrapper.clock_show_secs;
		// clock_type 1 passes false as the first argument to startClock; any other value passes
		// true.
		if (clockType == 1) {
			clock.startClock(false, showSeconds);
		} else {
			clock.startClock(true, showSeconds);
		}
	}

	private void stopClock() {
    	if (clock != null) {
    		clock.stopClock();
    		clock.dispose();
    		clock = null;
    	}
	}

    /**
     * Any Throwable from loading the image turns the display off through fallback(false) and
     * returns false, so turnOn does not attach the panel.
     */
    private boolean startSingleImage() {
        singleImage = new KSingleImage();
 		((PComponent) mainPanel).add(singleImage);
        String imagePath = wrapper.singleImage;
        try {
			singleImage.startSingleImage(imagePath);
		} catch (Throwable t) {
			Logger.error("Cannot start ScreenSaver with Single Image: " + imagePath, t);
			fallback(false);
			return false;
		}
		return true;
    }

	private void stopSingleImage() {
    	if (singleImage != null) {
    		singleImage.stopSingleImage();
    		((PComponent) singleImage).dispose();
    		singleImage = null;
    	}
	}


	/**
	 * Cycles through the images of the configured folder on the SD card
	 * (or USB storage, if the system property is set). If the storage
	 * cannot be mounted, falls back to the single image mode.
	 * 
	 * @param bounds area of the slideshow
	 * @return true if the slideshow was started
	 */
	private boolean startSlideShow(Rectangle bounds) {
    	slideShow = new KSlideShow(this);
		((PComponent) mainPanel).add(slideShow);
		// identify transition effect
		int trans = wrapper.dia_trans_effect;
		// Maps the configured effect 1 to 5 onto the slideshow's effect codes, e.g. 3 gives 1.
		// Values outside 1 to 5 keep the default 4, the same result as setting 2.
		int showEffect = 4;
		switch (trans) {
		case 1:
			showEffect = 0;
			break;
		case 2:
			showEffect = 4;
			break;
		case 3:
			showEffect = 1;
			break;
		case 4:
			showEffect = 3;
			break;
		case 5:
			showEffect = 2;
			break;
		}
		
		// identify SD card path
		String path = wrapper.dia_path;
		// Mount SD card / USB storage
		FSMountManager fsManager = wrapper.activator.getFSManager();
		// isAlphabetic is true only when dia_random equals 1.
		boolean isAlphabetic = wrapper.dia_random == 1;
		
		try {
			// Boolean.getBoolean is true only if the system property exists and equals "true",
			// ignoring case; otherwise the SD card is used.
			if (Boolean.getBoolean("bje.cp.slideshow.usb")) {
				sdMount = fsManager.mountUSBStorage("Slideshow");
			} else {
				sdMount = fsManager.mountSDCardStorage("Slideshow");
			}
			File sdRoot = sdMount.getLocalPath();
			// The configured path is resolved relative to the mounted storage root.
			File slideShowFolder = new File(sdRoot, path);
			
			
			// The interval is configured in seconds and passed on in milliseconds, e.g. 5 becomes
			// 5000.
			slideShow.startSlideShow(slideShowFolder, showEffect, wrapper.dia_interval * 1000, isAlphabetic, bounds);
			
		} catch (IOException e) {
			Logger.error("Cannot start slideshow from SD folder: " + path, e);
			fallback(true);
			return false;
		}
		return true;
	}


	public void showSDMountError() {
		KShell shell = wrapper.activator.getShell();
		if (shell != null) {
			shell.showSystemMessage(2, SD_MOUNT_ERROR, null);
		}
	}


	private void stopSlideShow() {
    	if (slideShow != null) {
    		slideShow.stopSlideShow();
    		slideShow.dispose();
    		slideShow = null;
    		
    		// Unmounting happens only when a slideshow was running; unmount errors are logged so
    		// the rest of the teardown can go on.
    		if (sdMount != null) {
    			try {
    				sdMount.unmount();
    			} catch (Throwable e) {
    				Logger.error("", e);
    			}
    		}
    	}
	}

	/**
	 * weatherPanel must be assigned before the setters run, because each of them skips the display
	 * while it is null. They push the cached values, so the last readings appear right away.
	 */
	private void startWeatherData() {
		weatherPanel = new KWeatherPanel();
		// init fields anyway
		setTemperature(temperature);
		setAirPressure(airPressure);
		setAirHumidity(airHumidity);
		setWindSpeed(windSpeed);
		setWindDirection(windDirection);
		setDaylightBrightness(daylightBrightness);
		setRain(isRaining);
		((PComponent) mainPanel).add(weatherPanel);
	}

	private void stopWeatherData() {
		if (weatherPanel != null) {
			((KPanel) weatherPanel).dispose();
			weatherPanel = null;
		}
	}

	/**
	 * Formats an integer reading as the single parameter of a localized text; an undefined value
	 * is shown as "--".
	 */
	private String getWeatherTextInt(int parameter, String textKey) {
		String[] param = { 
				isNotDefinedValue(parameter) ? "--" : String.valueOf(parameter)
			};
		String text = ((KApplication) wrapper).getLocalizedProperty(textKey, param);
		return text;
	}
	
	private String getWeatherTextDouble(double parameter, String textKey) {
		String textParam;
		if (isNotDefinedValue(parameter)) {
			textParam = "-.-";
		} else {
			// cut to one decimal place
			int paramInt = (int)(parameter * 10);
			float paramFloat = paramInt / 10F;
			System.out.println("show: " + textKey + " = " + paramFloat + ", rounded from " + parameter);
			textParam = String.valueOf(paramFloat);
		}
		String[] param = new String[] { textParam };
		String text = ((KApplication) wrapper).getLocalizedProperty(textKey, param);
		return text;
	}

	private boolean isNotDefinedValue(int value) {
		return value == Integer.MAX_VALUE;
	}
	private boolean isNotDefinedValue(double value) {
		return value == Double.MAX_VALUE;
	}
	
	public void setTemperature(double temperatureCelsius) {
		this.temperature = temperatureCelsius;
		if (weatherPanel != null) {
			SystemSettings settingsService = wrapper.getSystemSettings();
			// Falls back to Celsius when no settings service is available.
			boolean isFahrenheit = false;
			if (settingsService != null) {
				isFahrenheit = !settingsService.isCelsius();
			}
			
			boolean validTemp = !isNotDefinedValue(temperatureCelsius);
			double shownTemp = temperatureCelsius;
			String text;
			// Conversion runs only for a defined value, since 1.8 * Double.MAX_VALUE overflows to
			// infinity and would no longer be recognized as undefined. Example: 20 C gives 68 F.
			if (validTemp) {
				if (isFahrenheit) {
					shownTemp = 1.8 * temperatureCelsius + 32.0;
					System.out.println("temperature " + temperatureCelsius + "C -> " + shownTemp + "F");
				}
				text = getWeatherTextDouble(shownTemp, "Weather.Temperature");
				text += " \u00b0" + (isFahrenheit ? "F" : "C");
			} else {
				// An undefined temperature keeps the sentinel, so the text shows "-.-" with no
				// unit.
				text = getWeatherTextDouble(shownTemp, "Weather.Temperature");
			}
			weatherPanel.setTemperature(text);
		}
	}
	
	public void setAirPressure(double airPressure) {
		this.airPressure = airPressure;
		if (weatherPanel != null) {
			String text = getWeatherTextDouble(this.airPressure, "Weather.AirPressure");
			// As in the other setters, the unit is appended only to defined values, so an
			// undefined reading shows just the placeholder.
			if (!isNotDefinedValue(airPressure)) {
				text += " Pa";
			}
			weatherPanel.setAirPressure(text);
		}
	}
	
	public void setAirHumidity(int humidity) {
		airHumidity = humidity;
		if (weatherPanel != null) {
			String text = getWeatherTextInt(airHumidity, "Weather.AirHumidity");
			if (!isNotDefinedValue(humidity)) {
				text += " %";
			}
			weatherPanel.setAirHumidity(text);
		}
	}
	
	public void setWindSpeed(double windSpeed) {
		this.windSpeed = windSpeed;
		if (weatherPanel != null) {
			String text = getWeatherTextDouble(this.windSpeed, "Weather.WindSpeed");
			if (!isNotDefinedValue(windSpeed)) {
				text += " m/s";
			}
			weatherPanel.setWindSpeed(text);
		}
	}
	
	public void setWindDirection(int direction) {
		windDirection = direction;
		if (weatherPanel != null) {
			String text = getWeatherTextInt(windDirection, "Weather.WindDirection");
			if (!isNotDefinedValue(windDirection)) {
				text += " \u00b0";
			}
			weatherPanel.setWindDirection(text);
		}
	}
	
	public void setDaylightBrightness(double daylightBrightness) {
		this.daylightBrightness = daylightBrightness;
		if (weatherPanel != null) {
			String text = getWeatherTextDouble(this.daylightBrightness, "Weather.DaylightBrightness");
			if (!isNotDefinedValue(daylightBrightness)) {
				text += " lux";
			}
			weatherPanel.setDaylightBrightness(text);
		}
	}
	
	public void setRain(boolean isRaining) {
		this.isRaining = isRaining;
		if (weatherPanel != null) {
			// Only the displayed value is forced to false; the field keeps the raw state for when
			// a rain sensor becomes active.
			if (!rainSensorActive) {
				isRaining = false; // rain is only shown once a rain sensor has been activated
			}
			weatherPanel.setRain(isRaining);
		}
	}

	/**
	 * Does not refresh the panel; the rain state shows at the next setRain or turnOn.
	 */
	public void rainSensorActivated() {
		this.rainSensorActive = true;
	}
	
	public String getName() {
		return "Screen Saver";
	}

	public PComponent getUI() {
		return null;
	}

	public void init() {
		// do nothing ...
	}

	public void activate() {
		// do nothing ...
	}

	public void deactivate() {
		// do nothing ...
	}

	
	public void handleRequest(int dpId, Object value) {
		// do nothing ...
	}

	/**
	 * The state comes from the wrapper, not from this view.
	 */
	public StateNode getState() {
		return wrapper.getState();
	}

	public void getState(StateNode state) {
		// do nothing ...
	}


	/**
	 * Synchronized and reentrant, so turnOn can call it from inside its own lock. The slideshow
	 * branch shows the mount error, then rebuilds in single-image mode; the other branch turns the
	 * display off before hiding.
	 */
	public synchronized void fallback(boolean fromSlideshow) {
		if (fromSlideshow) {
			showSDMountError();
			Logger.debug("fall back to single image");
			turnOff();
			switchMode((byte) 2);
			turnOn();
		} else {
			Logger.debug("fall back to display off");
			wrapper.displayOff();
			turnOff();
		}
	}
	
	/**
	 * Stops animations and releases the content like hide does, but leaves the main panel attached
	 * to the desktop.
	 */
	public synchronized void displayIsOff() {
		Logger.debug("display is off, stopping any screensaver animations: slideshow, clock, weather, etc.");
		try {
        	stopClock();
        } catch (Throwable t) {
        	Logger.error("clock cannot be stopped", t);
        }
		try {
        	stopSingleImage();
        } catch (Throwable t) {
        	Logger.error("single image cannot be removed", t);
        }
		try {
        	stopSlideShow();
        } catch (Throwable t) {
        	Logger.error("slideshow cannot be stopped", t);
        }
		try {
			stopWeatherData();
        } catch (Throwable t) {
        	Logger.error("weather data cannot be stopped", t);
		}
	}
}
