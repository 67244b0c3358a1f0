/*
 * Hosts the active screen saver in its own QGraphicsView, which is layered over the main view. The
 * constructor builds a scene covering the full scene bounds, adds this panel to it and keeps the
 * view lowered. showScreenSaverPanel creates the panel for the service's current type, trims the
 * view and scene for a visible status bar, starts the panel and raises the view. switchMode swaps
 * the panel in place, and hideScreenSaverPanel stops and destroys it, optionally hiding the view.
 * A non-null panel field means a screen saver is showing.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KGraphicsView;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.screensaver.ScreenSaverService;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;

public class ScreenSaverWidget extends KPanel{

    private com.trolltech.qt.gui.QGraphicsView graphicsView = 
        new com.trolltech.qt.gui.QGraphicsView(KUtils.getView());
    
    private KScene scene;    
    
    private AbstractScreenSaverPanel panel;
    
	public ScreenSaverWidget() {
		super("screensaver-bg-panel");
		// Kept below the main view until showScreenSaverPanel raises it.
		graphicsView.lower();
		scene = new KScene(GUIConstants.getSceneBounds());
		scene.setFirstMouseListener(Activator.mouseListener);
		graphicsView.setScene(scene);				
        
		graphicsView.setVerticalScrollBarPolicy(
                com.trolltech.qt.core.Qt.ScrollBarPolicy.ScrollBarAlwaysOff);
		graphicsView.setHorizontalScrollBarPolicy(
		        com.trolltech.qt.core.Qt.ScrollBarPolicy.ScrollBarAlwaysOff);
		graphicsView.setFrameShape(com.trolltech.qt.gui.QFrame.Shape.NoFrame);		
		
		KGraphicsView.initView(graphicsView);

		graphicsView.setViewportUpdateMode(
		        com.trolltech.qt.gui.QGraphicsView.ViewportUpdateMode.FullViewportUpdate); 
             
		scene.setBackgroundBrush(com.trolltech.qt.gui.QBrush.NoBrush);
		
		setBackground(KSkinManager.getColor("ScreenSaver", 
                "Background"));
		setBounds(GUIConstants.getSceneBounds());
		scene.addItem(this);											
	}      	
	
	/**
	 * Type codes: 1 slideshow, 2 single image, 3 clock (analog when the clock type is 1, otherwise
	 * digital), 4 weather. The analog clock takes its size from ScreenSaverMetrics and its colour
	 * from the skin's ScreenSaver foreground.
	 */
	private void initScreenSaverPanel(byte screenSaverType) {
		final ScreenSaverService ssService = Activator.ssService;
		switch (screenSaverType) {
        case 3: // clock
            final byte clockType = ssService.getClockType();
            final boolean showSeconds = ssService.showSeconds();
    		if (clockType == 1) { // analog
    		    final int size = ScreenSaverMetrics.getAnalogClockSize();
    		    final QColor color = 
    		        KSkinManager.getColor("ScreenSaver", 
    		                              "Foreground"
    		        );
    		    panel = new AnalogClockPanel(
    		            showSeconds,
    		            size,
    		            10,
    		            30,
    		            6,
    		            30,
    		            color
    		    );
    		} else {
    			panel = new DigitalClockPanel(true);
    		}
    		break;
        case 2: // single image
        	panel = new SingleImagePanel();
            break;
        case 1: // slideshow
        	panel = new SlideshowPanel();
        	break;
        case 4: // weather
        	panel = new WeatherDataPanel();
        	break;
        }
		add(panel);
		
		// When the status bar is visible, the height is reduced by the status bar height while the
		// top edge stays put; for example, a 600-high scene with a 40-high bar gives 560. The
		// view, the scene rect and this panel all take the reduced rectangle.
		QRectF rect = GUIConstants.getSceneBounds();		
		if (((ScreenSaverControl)Activator.ssService).isStatusBarVisible()) {
			final QRectF bounds = GUIConstants.getStatusBarBounds();
			rect = new QRectF(rect.x(), 
                    rect.y(), 
                    rect.width(), 
                    rect.height() - bounds.height()
			);						
		}
		graphicsView.setFixedSize((int)rect.width(), (int)rect.height());
        scene.setSceneRect(rect);
		setBounds(rect);
		
		panel.showScreenSaver();
	}
	
	public void showScreenSaverPanel() {
	    initScreenSaverPanel(Activator.ssService.getScreenSaverType());
	    Logger.debug("Show screen saver panel: " + panel.getName());
	    graphicsView.show();
	    graphicsView.raise();
	}

	/**
	 * With hideScene false the view stays visible and only the panel is torn down; with true the
	 * view is also lowered and hidden.
	 */
	public void hideScreenSaverPanel(boolean hideScene) {
		if (panel != null) {
            Logger.debug("Hide screen saver panel: " + panel.getName());
			panel.hideScreenSaver();
			panel.destroy();
			panel = null;		
		}
		if (hideScene) {
			graphicsView.lower();
			graphicsView.hide();
		}
	}
	
	public boolean isShown() {
		return panel != null;
	}
	
	public void switchMode(byte type) {
	    if (panel != null) {
            Logger.debug("Switch mode: hide old panel: " + panel.getName());
    	    panel.hideScreenSaver();
    		panel.destroy();		
    		panel = null;
	    }
	    initScreenSaverPanel(type);	    	   
	}

	/**
	 * Destroys the scene and disposes the view, setting each field to null so that a second call
	 * does nothing.
	 */
	@Override
	public void release() {
		if (scene != null) {
		    scene.destroy();
		    scene = null;
		}
		if (graphicsView != null) {
		    graphicsView.dispose();
		    graphicsView = null;
		}
	}	
}
