/*
 * Draws one calibration target at a time and animates it with a 75 ms timer; the target is four
 * filled arcs centred on a point from KCalibrateAppl.points. drawCircle picks the point, zeroes
 * the angle and starts the timer. Each tick enables growth and repaints, and each paint with
 * growth enabled widens every arc by 10 degrees. After nine such paints the arcs reach 90 degrees
 * and form a full disc, and the next tick sees 90 and stops the timer.
 */
package com.zennotec.cp.app.calibrate.impl;

import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Point;

// Class to draw the animate circle
public class CalibrationPanel
	extends KPanel implements ActionListener, Clickable {

	protected Color bg = Color.black;
    protected Color fg = Color.white;
    /**
     * -1 means no target; only indices 0 to 4 are drawn, so the value 5 set after the last tap
     * paints just the plain background.
     */
    protected int current = -1; 
	protected Timer timer;
	protected int currentAngle = 0;
	protected boolean increaseAngle = false;
    
	public CalibrationPanel () {
		super(null, "Calibration dialog");
		
		setOpaque(true);
		setBackground(bg);
		setBorder(new LineBorder(Color.white));
		timer = new Timer(75, this);
		
	}
	
	public void drawCircle(int currentCircle) {
		current = currentCircle;
		timer.start();
		currentAngle = 0;
	}

	public void paintComponent(Graphics g) {
		
		if((current != -1) && (current <= 4)) {
            Point currentCenter = KCalibrateAppl.points[current];
            int radius = KCalibrateAppl.radius;
            
		    if (ImageManager.getCurrentSkin().equalsIgnoreCase("LIGHT")) {
		        fg = Color.black;						// gui skin support			
		    } else { 
		        fg = Color.white;
		    }
		    g.setColor(fg);
		    
			// The angle is advanced inside the first call, so the three other quarters use the
			// same updated span.
			g.fillArc(currentCenter.x - radius, currentCenter.y - radius, 2 * radius, 2 * radius, 0, (increaseAngle ? (currentAngle += 10) : currentAngle));
			g.fillArc(currentCenter.x - radius, currentCenter.y - radius, 2 * radius, 2 * radius, 90, currentAngle);
			g.fillArc(currentCenter.x - radius, currentCenter.y - radius, 2 * radius, 2 * radius, 180, currentAngle);
			g.fillArc(currentCenter.x - radius, currentCenter.y - radius, 2 * radius, 2 * radius, 270, currentAngle);
			
			// If extra repaints push the angle past 90, it restarts at 0 and grows again until a
			// tick sees exactly 90.
			if(currentAngle > 90) {
				currentAngle = 0;
			}
			
		} else {
			super.paintComponent(g);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		
		increaseAngle = true;
		if(currentAngle == 90) {
			timer.stop();
			increaseAngle = false;
		}

		this.repaint();
	}
	
	public void dispose() {
		if(timer != null) {
			timer.stop();
		}
		
		super.dispose();
		
		// Nulling the timer after stopping it means a second dispose skips the stop.
		timer=null;
	}
	
	public boolean playTickAt(int posX, int posY) { return true; }
}
