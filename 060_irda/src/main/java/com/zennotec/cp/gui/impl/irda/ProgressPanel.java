package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KPropertyAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QFontMetrics;

/**
 * Teach-in countdown panel. Its bar runs from 0 to 5, one step per second, and on reaching 5 it
 * ends learning with learn(-1) and notifies the parent IRRemoteControlMainPanel.
 */
public class ProgressPanel extends KPanel {
    
    /** Used as the units at the end of the progress expected time string. */
    public static final String SECONDS_ENDING = "LABEL.SECONDS";
    
    /** Used for the maximum expected time string. */
    public static final String MAX_TIME = "LABEL.MAXTIME";

    /** Shows a maximum expected time. */
    private KLabel maxTime;
    
    /** Displays the progress. */
    private KProgressBar progressBar;
    
    /** Displays the current number of seconds. */
    private KLabel currentTime;
    
    /** Used to achieve "fade in/out" effect. */
    private KPropertyAnimation animation;

    /** Time out timer - one tick per second. */
    private QTimer timer;
    
    /** Used at the end of the current time string. */
    private String secondsEnding;
    
    /** The current number of seconds. */
    private int currentSeconds;
    
    /**
     * Constructor for ProgressPanel.
     * 
     * @param lctr
     *            the ApplicationLocalizer.
     */
    public ProgressPanel(ApplicationLocalizer lctr) {
        super("ir-teach-progress-panel", false);
        setVisible(false);
        
        // get progress string label
        secondsEnding = lctr.getLocalizedProperty(SECONDS_ENDING);
        
        // The animation drives the "childrenOpacity" property, which corresponds to
        // setChildrenOpacity below. It fades from 0 to 1 over 500 ms in 100 frames.
        animation = new KPropertyAnimation(this, "childrenOpacity",
                QEasingCurve.Type.Linear);
        animation.setStartValue(new Double(0));
        animation.setEndValue(new Double(1));
        animation.setDuration(500);
        animation.setFrames(100);
        
        // position at cell (0, last cell column)
        setPos(GUIConstants.getCellLocation(0, GUIConstants.getLastCellColumn()));
        setSize(GUIConstants.getCellSize(2, 1));
        
        final String maxTimeStr = lctr.getLocalizedProperty(MAX_TIME);
        maxTime = new KLabel(maxTimeStr);
        QFontMetrics fontMetrics = new QFontMetrics(maxTime.getFont());
        maxTime.setSize(fontMetrics.width(maxTimeStr), fontMetrics.height());
        maxTime.setPosition((getWidth() - maxTime.getWidth()) / 2, 0);
        // The children start transparent, so they only appear through the animation.
        maxTime.setOpacity(0);
        
        add(maxTime);
        
        // setup the progress bar
        progressBar = new KProgressBar((byte) 0);
        // With a range of 0 to 5 and one-second ticks, the teach-in times out after five seconds.
        progressBar.setRange(0, 5);
        progressBar.setExtent(1);
        // The vertical gap is 5 px on 9-inch screens and 6 px otherwise. The time label below uses
        // this gap twice.
        progressBar.setBounds(0, maxTime.getHeight() + (KUtils.is9Inch()? 5 : 6), getWidth(),
                20);
        progressBar.setOpacity(0);
        
        add(progressBar);
        
        // setup the current time
       currentTime = new KLabel(((int)progressBar.getMinimum())  + secondsEnding);
        
       fontMetrics = new QFontMetrics(currentTime.getFont());
       // The label is sized from the initial "0" text. Every later value (1 to 5) is also one
       // digit, so the width still fits.
       currentTime.setSize(fontMetrics.width(currentTime.getText()), fontMetrics.height());
       currentTime.setPosition((getWidth() - currentTime.getWidth()) / 2, maxTime.getHeight() +
               progressBar.getHeight() + 2 * (KUtils.is9Inch()? 5 : 6));
       currentTime.setOpacity(0);
       
       add(currentTime);
       
       timer = new QTimer();
       timer.setSingleShot(false);
       timer.setInterval(1000);
       timer.timeout.connect(this, "timeout()");
    }
    
    /**
     * Show the progress panel. This method will also start the animation.
     */
    public void showProgress() {
        setVisible(true);
        
        // re-set progress
        progressBar.setValue(progressBar.getMinimum());
        // Resetting here lets a repeated show restart the count from 0.
        currentSeconds = (int) progressBar.getMinimum();
        
        // reset current time
        currentTime.setText(currentSeconds + secondsEnding);
        
        // start animation
        animation.startForward();
        
        // start our timer
        timer.start();
    }
    
    /**
     * Hides the progress panel.
     */
    public void hideProgress() {
        
        // stop our timer
        timer.stop();
        
        // The timer is stopped first so no tick arrives during the fade out. The panel itself
        // stays visible, with transparent children.
        animation.startBackward();
    }
    
    /**
     * The time out timer has elapsed 1 second.
     */
    protected void timeout() {
        
        // Pre-increment, so the first tick shows 1 and the fifth tick reaches the maximum of 5.
        progressBar.setValue(++currentSeconds);
        currentTime.setText(currentSeconds + secondsEnding);
        
        // This equality matches only once, because the timer is stopped inside the branch.
        if (currentSeconds == progressBar.getMaximum()) {
            
            // we're done
            timer.stop();
            
            // tell the IR remote control that the teach-in has timed out
            Activator.irRemoteControl.learn(-1);
            
            // tell parent panel that we've timed out so show the prompt dialog
            ((IRRemoteControlMainPanel) getParent()).teachInTimeout();
        }
    }

    /**
     * Sets the opacity of the child components.
     * 
     * @param opacity
     *            the opacity as a double from 0.0 to 1.0.
     */
    public void setChildrenOpacity(double opacity) {
        maxTime.setOpacity(opacity);
        progressBar.setOpacity(opacity);
        currentTime.setOpacity(opacity);
    }
    
    /**
     * Stops the time out timer and kills it.
     */
    protected void release() {
        
        // The timer is stopped and disposed before the base release, so timeout() cannot run
        // against released children.
        timer.stop();
        
        timer.dispose();

        super.release();
    }
}
