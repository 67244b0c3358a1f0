/*
 * Builds a standalone Qt window that shows one blind switch, prints each press event it fires, and
 * drives the switch's animation from those events. main lists the cp.* system properties, starts
 * QApplication, fills the shared static scene through createKTest, shows graphicsView and then
 * blocks in the Qt event loop. When TEST_FPS is set, it also adds a frame-rate tracker. The
 * anonymous listener turns action types into startAnimation and stopAnimation calls on the
 * captured switch.
 */
package com.zennotec.cp.app.gui.bubbles.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.test.FpsTracker;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.bubbles.KBlindSwitch;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QGraphicsScene;

import java.util.Iterator;
import java.util.Map;

public class KBlindBubbleTest extends KTest {
	
	static final byte BLINDS_TYPE_2_BUTTONS_EDGE = 2;
	static final byte BLINDS_TYPE_3_BUTTONS = 3;
	
	/**
	 * Kept in static fields so that the timer and tracker created inside the invokeLater Runnable
	 * stay referenced after run() returns.
	 */
	static QTimer viewUpdateTimer;
	static FpsTracker appViewTracker;
	
    @Override
    protected void createKTest(QGraphicsScene scene) {
    	
    	KLabel label = new KLabel(KTest.getQPixmap("livingroom.png"));
    	label.setBounds(35, 45, 200, 200);
		
    	// Only printed by releasedShort; it does not change how the switch behaves.
    	final int frameType = BLINDS_TYPE_3_BUTTONS;

    	final KBlindSwitch blindSwitch = new KBlindSwitch(0, 100, 1, false, true, 
    			KSkinManager.getImage("05", "021"));
    	blindSwitch.setLocation(70, 180);
    	blindSwitch.setRTL(false);
    	blindSwitch.setValue(0);
    	blindSwitch.setManualMode(true);
    	blindSwitch.setValueTimerInterval(2000);
    	
   	 	// Long presses start movement and releases stop it: longPress maps type 0 to direction -1
   	 	// and type 1 to +1. A short release stops types 0, 1 and 20, but starts movement for type
   	 	// 2 (+1, printed as up) and type 3 (-1, printed as down).
   	 	blindSwitch.addKActionListener(new KActionListener() {
      		
   	 		public void risingEdge(KAction action) {
          		System.out.println("risingEdge: " + action);

          		action.getActionType();
          	}
   	 		
   	 		public void releasedShort(KAction action) {
   	 			System.out.println("releasedShort: " + action);

   	 			System.out.println("frameType: " + frameType);
   	 			fallingEdge(action);

   	 			int actionType = action.getActionType();

   	 			if (actionType == 20){
   	 				blindSwitch.stopAnimation(0);
   	 			} else if (actionType == 2) {
   	 				System.out.println("Start moving up....");
   	 				blindSwitch.startAnimation(1);
   	 			} else if (actionType == 3) {
   	 				System.out.println("Start moving down....");

   	 				blindSwitch.startAnimation(-1);
   	 			} else if (actionType == 0) {
   	 				blindSwitch.stopAnimation(0);
   	 			} else if (actionType == 1) {
   	 				blindSwitch.stopAnimation(0);
   	 			}
   	 		}
   	 		
   	 		public void releasedLong(KAction action) {
   	 			System.out.println("releasedLong: " + action);
   	 			fallingEdge(action);
   	 		}
   	 		
   	 		// Shared by both release handlers, and only action type 20 stops the animation here,
   	 		// so a long release of any other type leaves a running animation going.
   	 		private void fallingEdge(KAction action) {
   	 			int actionType = action.getActionType();

   	 			if (actionType == 20){
   	 				blindSwitch.stopAnimation(0);
   	 			}
   	 		}
   	 		
              public void longPress(KAction action) {
            	  System.out.println("longPress: " + action);

            	  int actionType = action.getActionType();

            	  if(actionType == 0) {
            		  blindSwitch.startAnimation(-1);
            	  } else if (actionType == 1){
            		  blindSwitch.startAnimation(1);
            	  }
                }
   	 	});
    	
    	scene.addItem(blindSwitch);
    }
    
    public static void main(String[] args) {
        // Echoes only the system properties whose keys start with cp., between two dashed lines.
        Iterator sysPropsIter = System.getProperties().entrySet().iterator();
        System.out.println("----------------------------");
        
        while (sysPropsIter.hasNext()) {
            Map.Entry en = (Map.Entry)sysPropsIter.next();
            String key = (String)en.getKey();
            if (key.startsWith("cp.")) {
                System.out.println(key + "=" + en.getValue());
            }
        }
        System.out.println("----------------------------");

		// Must run before createKTest and the skin calls below, because Qt pixmaps need an
		// existing QApplication. The options pick the raster paint system, an 800x480 window at
		// the top-left corner and the windows style.
		QApplication.initialize(new String[] {
				"-graphicssystem", "raster",
				"-geometry", "800x480+0+0",
				"-style", "windows"});
       
        final KBlindBubbleTest ktest = new KBlindBubbleTest();
        
        graphicsView.setBackgroundBrush(new KBrush(
        		KSkinManager.getGradientImage("ControlFrame", "Background", 1, 480)));
        
        ktest.createKTest(scene);
        graphicsView.show();
        
        if (TEST_FPS) {
			// invokeLater queues the Runnable, so it runs only once exec() below has started the
			// event loop, after the view has been shown.
			QCoreApplication.invokeLater(new Runnable() {

				@Override
				public void run() {
					appViewTracker = new FpsTracker(graphicsView);
					graphicsView.viewport().installEventFilter(appViewTracker);
					System.out.println("[TEST] Installed fps tracker on " + graphicsView);

					// Repaint the viewport continuously to measure the frame rate
					viewUpdateTimer = new com.trolltech.qt.core.QTimer();
					System.out.println("[TEST] Forced Measuring TEST FPS...");
					viewUpdateTimer.timeout.connect(graphicsView.viewport(),
							"update()");
					// An interval of 0 makes the timer fire on every pass of the event loop, so
					// update() is requested as often as the loop allows.
					viewUpdateTimer.start(0);
				}
			});
        }
        
        /*
         * Run the Qt event loop
         */
        System.out.println("QApplication.exec()");
        // Blocks until the application quits; res is the exit code, printed afterwards.
        int res = QApplication.exec(); 
        System.out.println("QApplication.exec() -> "+res);
    }
}
