/*
 * Demonstrates KTemperatureSlider by letting three buttons switch it to heating-only or
 * cooling-only, or push the current temperature to 0, 1, 2 and so on, one value per release. The
 * slider's change listener prints the changed target temperature. For events not fired by mouse
 * movement, it calls startTimer, which wires one shared QTimer to updateHeating or updateCooling
 * every 100 ms. Each tick moves the current temperature one step toward the active target until it
 * is reached. main follows the same startup sequence as the other tests.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KTemperatureSlider;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QGraphicsScene;

import java.util.Iterator;
import java.util.Map;

/**
 * 	KTemperatureSliderTest
 */
public class KTemperatureSliderTest extends KTest {

	private QTimer timer;
	private KTemperatureSlider slider;
	static QTimer viewUpdateTimer;
	static FpsTracker appViewTracker;
	
	/**
	 * Create KTemperatureSlider test.
	 */
	protected void createKTest(QGraphicsScene scene) {

		KPushButton setHeatingMode = new KPushButton("Set Heating");
		setHeatingMode.setSize(100.0, 24);
		setHeatingMode.setLocation(100, 400);
		scene.addItem(setHeatingMode);
		// The handlers read the slider field when clicked, so creating the slider after the
		// buttons works as long as no click arrives earlier.
		setHeatingMode.addKActionListener(new KActionAdapter() {
			// A long release is handled exactly like a short one.
			public void releasedLong(KAction event) {
				releasedShort(event);
			}
			public void releasedShort(KAction event) {
				slider.setEnabledMode(true, false);
			}
		});

		KPushButton setCoolingMode = new KPushButton("Set Cooling");
		setCoolingMode.setSize(100.0, 24);
		setCoolingMode.setLocation(300, 400);
		scene.addItem(setCoolingMode);
		setCoolingMode.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction event) {
				releasedShort(event);
			}
			public void releasedShort(KAction event) {
				slider.setEnabledMode(false, true);
			}
		});

		KPushButton setTemp = new KPushButton("Set Temp");
		setTemp.setSize(100.0, 24);
		setTemp.setLocation(500, 400);
		scene.addItem(setTemp);
		setTemp.addKActionListener(new KActionAdapter() {
			// The counter lives in this listener instance, so the first release sets 0 and each
			// later release sets one degree more.
			private double temp = 0;
			public void releasedLong(KAction event) {
				releasedShort(event);
			}
			public void releasedShort(KAction event) {
				slider.setCurrentTemperature(temp);
				temp += 1;
			}
		});
		
		// The setters below then replace these with current -3.0 and heating 1.0, and add cooling
		// 2.0.
		double currentTemperature = -2.0;
		double heatingTemperature = 12.0;

		slider = new KTemperatureSlider(currentTemperature, heatingTemperature);
		slider.setLocation(100, 100);
		scene.addItem(slider);

		slider.setDegreeType("\u00b0C");
		slider.setCurrentTemperature(-3.0);
		slider.setHeatingTemperature(1.0);
		slider.setCoolingTemperature(2.0);
		// At 0.1 per 100 ms tick, heating from -3.0 to 1.0 takes about 40 ticks, or roughly four
		// seconds. Floating-point addition can leave the final value up to one step past the
		// target.
		slider.setTemperatureStep(0.1);
		
		this.timer = new QTimer();
		slider.addKChangeListener(new KChangeListener() {
			public void stateChanged(KChangeEvent event) {
				// event id 1: fired on mouse move; type 2: heating update, type 4: cooling update
				boolean isFiredOnMouseMove = event.getID() == 1;
				if (event.getType() == 2) {
					System.out.println("Heating Temperature: " + slider.getHeatingTemperature());
				} else if (event.getType() == 4) {
					System.out.println("Cooling Temperature: " + slider.getCoolingTemperature());
				}
				// While dragging, no simulation starts; only the event that ends the interaction
				// starts the timer.
				if (!isFiredOnMouseMove) {
					startTimer();
				}
			}
		});
	}

	/**
	 * disconnect() removes every slot from the signal, so only one update method is ever driven.
	 * start restarts a running timer. If neither mode is active, the timer is left untouched.
	 */
	protected void startTimer() {
		if (slider.isActiveHeating()) {
			timer.timeout.disconnect();
			timer.timeout.connect(this, "updateHeating()");
			timer.start(100);
		} else if (slider.isActiveCooling()) {
			timer.timeout.disconnect();
			timer.timeout.connect(this, "updateCooling()");
			timer.start(100);
		}
	}
	
	public void updateHeating() {
		// Once the current temperature reaches or passes the target, the timer stops and the
		// heating text is set to null.
		if (slider.getCurrentTemperature() < slider.getHeatingTemperature()) {
			slider.setCurrentTemperature(slider.getCurrentTemperature() + slider.getTemperatureStep());
		} else {
			timer.stop();
			slider.setHeatingTemperatureText(null);
		}
	}

	public void updateCooling() {
		// Mirrors updateHeating downward: the temperature drops by one step per tick while it is
		// above the cooling target.
		if (slider.getCurrentTemperature() > slider.getCoolingTemperature()) {
			slider.setCurrentTemperature(slider.getCurrentTemperature() - slider.getTemperatureStep());
		} else {
			timer.stop();
			slider.setCoolingTemperatureText(null);
		}
	}

	private void toggleMode() {
		// Swaps the modes only when exactly one is enabled; with both or neither enabled nothing
		// changes.
		if (slider.isEnabledHeating() && !slider.isEnabledCooling()) {
			slider.setEnabledMode(false, true);
		} else if (!slider.isEnabledHeating() && slider.isEnabledCooling()) {
			slider.setEnabledMode(true, false);
		}
	}
	
	/**
	 * Starts the test application.
	 */
	public static void main(String[] args) {
		Iterator it = System.getProperties().entrySet().iterator();
		System.out.println("----------------------------");
		while (it.hasNext()) {
			Map.Entry en = (Map.Entry) it.next();
			String key = (String) en.getKey();
			if (key.startsWith("cp.")) {
				System.out.println(key + "=" + en.getValue());
			}
		}
		System.out.println("----------------------------");

		QApplication.initialize(new String[]{"-graphicssystem","raster","-geometry", "800x480+0+0", "-style", "windows"});

		// The constructor builds the scene and view, so it must run after QApplication.initialize
		// above.
		final KTemperatureSliderTest ktest = new KTemperatureSliderTest();
		graphicsView.setBackgroundBrush(new KBrush(KSkinManager.getGradientImage("ControlFrame","Background",1,480)));		
		ktest.createKTest(scene);
		graphicsView.show();
		if (TEST_FPS) {
			QCoreApplication.invokeLater(new Runnable() {
				public void run() {
					appViewTracker = new FpsTracker(graphicsView);
					graphicsView.viewport().installEventFilter(appViewTracker);
					System.out.println("[TEST] Installed fps tracker on " + graphicsView);
					viewUpdateTimer = new QTimer();
					System.out.println("[TEST] Forced Measuring TEST FPS...");
					viewUpdateTimer.timeout.connect(graphicsView.viewport(), "update()");
					viewUpdateTimer.start(0);
				}
			});
		}

		System.out.println("QApplication.exec()");
		int res = QApplication.exec();
		System.out.println("QApplication.exec() -> " + res);
	}

}
