/*
 * Runs a five-point calibration in full screen through the firmware CalibrationManager. init must
 * run first to build the panels. activate then stores the shared Env, places the calibration panel
 * on the desktop's drag layer and enters calibration mode; if that fails, it falls back to
 * deactivation through the wrapper. Each mouse release on the panel moves to the next target, and
 * the fifth release decides whether the settings are accepted or cancelled before deactivation is
 * requested through the wrapper. deactivate and dispose rely on the Env set in activate.
 */
package com.zennotec.cp.app.calibrate.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.calibrate.impl.activator.Activator;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.CalibrationManager;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;

import java.io.IOException;

public class KCalibrateAppl extends KFullScreenApplication implements MouseListener {

	static final String CALIBRATE_ACCEPT = "Calibrate.ACCEPT";
	static final String CALIBRATE_RESET = "Calibrate.RESET";
	static final String CALIBRATE_PROBLEM = "Calibrate.PROBLEM";

	private Activator activator;
	private Env env;
	/**
	 * True only between entering calibration mode and accepting or cancelling, so deactivate knows
	 * an unfinished run must be cancelled.
	 */
	private boolean calibrating;
	
    public static final Dimension size = Dimension.getDimension(800, 480);
    protected CalibrationPanel calibrationPanel;
    protected KPanel panel;
	protected int currentCircle = -1;
	/**
	 * Used both as the drawn target radius and as the bound, in pixels, that the final tap's
	 * distance must stay under.
	 */
	protected static int radius = 20;
	/**
	 * Targets in order: top-left, top-right, bottom-right and bottom-left corners, then the
	 * centre, which is (400, 240) for the 800x480 size.
	 */
	protected static Point[] points = { Point.getPoint(0, 0),
									 	Point.getPoint(size.width, 0),
									 	Point.getPoint(size.width, size.height),
									 	Point.getPoint(0, size.height),
									 	Point.getPoint(size.width / 2, size.height / 2)};
	
	private CalibrateWrapper wrapper; 
	
    public KCalibrateAppl(String applicationType, Activator activator, CalibrateWrapper wrapper) {
        super(applicationType);
        this.activator = activator;
        this.wrapper = wrapper;
        this.calibrating = false;
    }
    
    public void activate() {
		env = Env.getShared();
    	
		calibrationPanel.setLocation(0, 0);
		Desktop desktop = env.getCurrentDesktop();
		// Without a desktop the panel is not shown and calibration mode is never entered.
		if(desktop == null) return;
		
		((AbstractWindow) desktop).getRootPane().getLayeredPane().add(calibrationPanel, PComponent.DRAG_LAYER);
		((AbstractWindow) desktop).getRootPane().setFlag(15, true);
		
		if (startCalibration()) {
			env.setCursorVisible(true);
		} else {
			deactivateWrapper(); // if were are not ready for calibration go back to launcher.
		}
    }
 
    
    private boolean startCalibration() {
		try {
			// getCalibrationManager returns null when no firmware handler is tracked; the
			// exception that follows is caught below like any other failure.
			CalibrationManager calibrator = activator.getCalibrationManager();
			calibrator.enterCalibrationMode();
			calibrating = true;
			
		} catch (Throwable t) {
			t.printStackTrace();
			Activator.showMessage(CALIBRATE_PROBLEM);
			return false;
		}

		currentCircle = 0; 
		drawCircle(currentCircle);
		
		return true;
    }
    
    private void resetCalibration(double distance) {
		try {
			CalibrationManager calibrator = activator.getCalibrationManager();
			calibrator.cancelCalibrationSettings();
			calibrating = false;
			// The distance is truncated for the message, so a miss of 27.8 pixels is shown as 27.
			Activator.showMessage(CALIBRATE_RESET, new Object[] { new Integer((int)distance)});

		} catch (Throwable t) {
			t.printStackTrace();
			Activator.showMessage(CALIBRATE_PROBLEM);
		}
    }
    
    private void storeCalibration() {
		try {
			CalibrationManager calibrator = activator.getCalibrationManager();
			calibrator.acceptCalibrationSettings();
			calibrating = false;
			Activator.showMessage(CALIBRATE_ACCEPT);

		} catch (Throwable t) {
			t.printStackTrace();
			Activator.showMessage(CALIBRATE_PROBLEM);
		}
    }
    
    private void drawCircle(int currentCircle) {
		calibrationPanel.drawCircle(currentCircle);
		calibrationPanel.repaint();
    }
    
    public void deactivate() {
    	// Cancels a run left unfinished before the fifth tap; only IOException from the cancel is
    	// caught here.
    	if (calibrating) {
    		System.out.println("!WARNING! Aborting current calibration");
    		CalibrationManager calibrator = activator.getCalibrationManager();
    		try {
    			calibrator.cancelCalibrationSettings();			
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		calibrating = false;
    	}
		Desktop desktop = env.getCurrentDesktop();
		if(desktop == null) return;
		((AbstractWindow) desktop).getRootPane().getLayeredPane().remove(calibrationPanel);
		((AbstractWindow) desktop).getRootPane().setFlag(15, false);
		
		// Cursor visibility goes back to the system-property setting instead of staying forced on.
		env.setCursorVisible(isMouseEnabled());
    }
    
    public void dispose() {
    	super.dispose();
    	wrapper = null;
    	activator = null;
    	env.setCursorVisible(isMouseEnabled());
    	calibrationPanel.dispose();
    	calibrationPanel = null;
    }
    
    public String getName() {
    	return "Calibration application";
    }
    
    public PComponent getUI() {
        return panel;
    }
    
    public StateNode getState() {
    	return null;
    }
    
    public void handleRequest(int request, Object params) {
    }
    
    public void init() {
		calibrationPanel = new CalibrationPanel();
		calibrationPanel.setBounds(0, 0, size.width, size.height);
		calibrationPanel.addMouseListener(this);
		
		panel = new KPanel(null, "Empty panel");
		panel.setOpaque(true);
		panel.setBackground(Color.black);
    }
    
    private boolean isMouseEnabled() {
	   	// The mouse counts as enabled unless the system property is "true" (ignoring case), as
	   	// Boolean.getBoolean reads it.
	   	return !Boolean.getBoolean("bje.cp.mgui.mousehidden");
	}
    
    public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mousePressed(MouseEvent e) { }
	
	public void mouseReleased(MouseEvent e) { 
		try {
			// The tap is measured against the target currently shown, before the index advances; a
			// release with the index at -1 or 5 throws here and goes to the catch, which
			// deactivates.
			Point currentCenter = points[currentCircle];
			
			int x = e.getX();
			int y = e.getY();
			
			double x1 = currentCenter.x - x;
			double y1 = currentCenter.y - y;
			
			double ro = Math.pow(x1,2) + Math.pow(y1,2);
			
			// Only the centre tap's distance is checked; the corner taps just advance the
			// sequence, and moving to index 5 leaves the panel with no target.
			drawCircle(++currentCircle);
			
			double distance = Math.sqrt(ro);
			
			// after the last point, the tap distance from the centre decides whether to keep the calibration
			if(currentCircle == 5) {
				// A tap at (410, 255) against the centre (400, 240) gives sqrt(100 + 225), about
				// 18.0, which is under 20, so the settings are kept; a tap at (420, 240) gives
				// exactly 20 and is reset.
				if(distance < radius) {
					storeCalibration();
				} else {
					resetCalibration(distance);
				}
				
				deactivateWrapper();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			deactivateWrapper();
		}
	}
	
	private void deactivateWrapper() {
		wrapper.deactivatedApp();
	}
}
