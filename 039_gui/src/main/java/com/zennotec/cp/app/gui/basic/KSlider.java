/*
 * Slider component that keeps its value, step size and bounds in a KSliderModel and forwards Qt
 * mouse events to a lazily created KSliderUI. The constructor registers the slider as the model's
 * single change listener. When the model fires, stateChanged compares the new value with
 * lastSendValue and fires rising-edge listeners with action type 4 only on a real change. Mouse
 * input is gated by the access level: when the current level is too low, a press goes through
 * AccessControl and, if granted, is delivered as a full press and release. Appearance setters call
 * repaint, and release detaches the listener and drops the model.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KSliderUI;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGradient;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public class KSlider
    extends KActionComponent
    implements KChangeListener
{
    /**
     * Last value known to listeners. setValue with initialise false stores it without an event,
     * and stateChanged updates it before firing, so a model change that lands within 0.001 of it
     * raises no event.
     */
    private double lastSendValue;
    /** unit szerinti mozgatas erteke */
    private int unitIncrement = 6;
    /** blokkonkenti (nagy utes) mozgatas unit szama */
    private int blockIncrement;
    /** range dobozok szama: -1 == diszitesnek, 0 == folyamatosan, >0 szamu reszre osztva */
    private int separatedPartsCount = -1;
    /** idopont maszkolasi lepesek ms-ben */
    private int stepTime = 10;
    /**
     * Owned model, null after release; toString allows for that.
     */
    protected KSliderModel model;
    /**
     * Shared with subclasses, which install their own UI type here from getComponentUI; null until
     * getComponentUI is first called.
     */
    protected KSliderUI kSliderUI;
    /**  azt jeloli, hogy a slider esetén van-e mozgó elválasztó vonal */
    private boolean isHiddenFunctionLine;
    private boolean activated;
    /** a csúszka elment  kijelölés színe */
    private QBrush filledAreaBrush;

    public KSlider() {
    	// Defaults are value 0, extent 10 and range 0 to 100, so the block increment is 10.
    	this(0, 10, 0, 100);
    }

    public KSlider(double value) {
    	this(value, 10, 0, 100);
    }

    public KSlider(double value, double extent, double min, double max) {
        super(null);
        // A zero extent becomes 0.5 because the model snaps values to multiples of extent by
        // dividing by it.
        if (extent == 0.0) {
            extent = 0.5;
        }
        // Block increment is the whole part of extent, at least 1: extent 0.5 gives 1, and extent
        // 10 gives 10.
        blockIncrement = ((int) extent == 0) ? 1 : (int) extent;
        // The model throws IllegalArgumentException when min is above max, the value lies outside
        // the range or the extent is negative.
        model = new KSliderModel(value, extent, min, max);
        // The model keeps only one listener, so this slider replaces any earlier one.
        model.setChangeListener(this);
    }
    
    protected void release() {
        if (model != null) {
            // The model clears the listener only if it is still this slider.
            model.removeChangeListener(this);
            model = null;
        }
        super.release();
    }
    
    public void setActivated(boolean activated) {
        // Skips the repaint when the state does not change.
        if (this.activated == activated) return;
        this.activated = activated;
        repaint();
    }
    
    public boolean isActivated() {
        return activated;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled sliders are drawn at half opacity.
        setOpacity(enabled ? 1.0 : 0.5);
    }

    public void setSeparatedParts(int separatedParts) {
        this.separatedPartsCount = separatedParts;
        repaint();
    }

    public int getSeparatedParts() {
        return separatedPartsCount;
    }

    public int getStepTime() {
        return stepTime;
    }

    /**
     *
     * @param time ms
     */
    public void setStepTime(int time) {
        this.stepTime = time;
    }

    public void setRange(double min, double max) {
        // Keeps the current value and extent, and the five-argument model call always notifies.
        // The model widens the range if the current value falls outside the new bounds.
        model.setRangeProperties(model.getValue(), model.getExtent(), min, max, false);
        repaint();
    }

    public void setRange(double min, double max, boolean send) {
        // Same as above, but send decides whether the model notifies stateChanged.
        model.setRangeProperties(model.getValue(), model.getExtent(), min, max, false, send);
        repaint();
    }

    public void setExtent(double size){
        model.setExtent(size);
        repaint();
    }
    
    /**
     * Aktualis extent-et adja vissza, ami az ujrahasznalt extent fogas meretet jeloli, 
     * pakolso intervallumban szamolva
     * @return extent
     */
    public double getExtent() {
        return model.getExtent();
    }
    
    /**
     * Aktualis erteket adja meg.
     * @return aktualis ertek
     */
    public double getValue() {
        return model.getValue();
    }
    
    /**
     * @return slider max erteke
     */
    public double getMaximum() {
        return model.getMax();
    }
    
    public double getMinimum() {
        return model.getMin();
    }

    public void setBlockIncrement(int increment){
        blockIncrement=increment;
    }

    public int getBlockIncrement(){
        return blockIncrement;
    }
    
    public int getUnitIncrement(){
        return unitIncrement;
    }

    /*
     * Egy extent-nyit mozgat az erteken, direction jel szerint.
     */
    public void scrollByBlock(int direction, boolean sendEvent) {
        synchronized (this) {
            // Moves by the current extent, not by blockIncrement. With extent 10 and value 30, a
            // positive direction gives 40 and a zero or negative direction gives 20, before the
            // model clamps and snaps.
            double increment = getExtent();
            increment *= ((direction > 0) ? +1 : -1);
            double oldValue = getValue();
            setValue(oldValue + increment, sendEvent);
        }
    }

    /*
     * Csak akkor allitja az erteket, ha send igaz.
     */
    public void setValue(double value, boolean send, boolean initialise) {
        // With send false the call does nothing, whatever initialise is.
        if (send) {
            setValue(value, initialise);
        }
    }

    /**
     *
     * @param value
     * @param initialise  esemeny kuldese
     */
    public void setValue(double value, boolean initialise) {
        // A call made while the UI reports a drag leaves the model unchanged, but lastSendValue is
        // still updated below.
        if (!((KSliderUI) getComponentUI()).isDragging()) {
            model.setValue(value, initialise);
            repaint();
        }
        // initialise false keeps the model silent, so the value is recorded here as already known
        // to listeners.
        if (!initialise) {
            lastSendValue = value;
        }
    }

    public void setValue(double value){
        // Always notifies, because the one-argument model setter passes initialise true.
        model.setValue(value);
        repaint();
    }
    
    public QRectF getThumbBounds(){
        // Null until getComponentUI has created the UI.
        if (kSliderUI != null) {
        	return kSliderUI.getThumbBounds();
        }
        return null;
    }
    
    private void checkAccess(final AccessControlRunnable runner) 
    {
        AccessControl.checkAccess(getAccessLevel(), runner);
    }  
    
    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {        
            final QPointF p = event.pos();
            final int x = (int) p.x();
            final int y = (int) p.y();

            // Access is sufficient when the current level is at least the component's own level.
            boolean authOk = AccessControl.getCurrentLevel() >= getAccessLevel();

            if (!authOk) {
                // With too low a level, AccessControl decides. If safeRun is called, press and
                // release are sent together, so the click completes even though mouseReleaseEvent
                // drops releases at this level.
                checkAccess(new AccessControlRunnable() {
                    public void safeRun() 
                    {
                        if (kSliderUI != null) {
                            KMouseEvent e = createMouseEvent(x, y);
                            kSliderUI.mousePressed(e);
                            kSliderUI.mouseReleased(e);
                        }
                    }
                    

                    // Denied access leaves the slider untouched.
                    public void noAccess() 
                    {
                    }                    
                });
            }
            else {
                if (kSliderUI != null) {
                    // Normal path sends only the press; the release comes through
                    // mouseReleaseEvent.
                    kSliderUI.mousePressed(createMouseEvent(x, y));
                }
            }
        }
        catch(Throwable e) {
            // Exceptions from the UI are logged and not rethrown; the stack trace is printed only
            // in debug mode.
            Logger.error("Exception in mousePressEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }        
    }

    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            // Below the required level releases are ignored; the granted-access path in
            // mousePressEvent already sent its own release.
            if (AccessControl.getCurrentLevel() < getAccessLevel()) {
                return;
            }

            QPointF p = event.pos();
            int x = (int) p.x();
            int y = (int) p.y();
            if (kSliderUI != null) {
                kSliderUI.mouseReleased(createMouseEvent(x, y));
            }        
        }
        catch(Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }        
    }

    public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
        try {
            // Drags are ignored below the required level, the same check as for release.
            if (AccessControl.getCurrentLevel() < getAccessLevel()) {
                return;
            }

            QPointF p = event.pos();
            int x = (int) p.x();
            int y = (int) p.y();
            if (kSliderUI != null) {
                // Every move is forwarded as a drag, whether or not a press was seen.
                kSliderUI.mouseDragged(createMouseEvent(x, y));
            }
        }
        catch(Throwable e) {
            Logger.error("Exception in mouseMoveEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }  
    }

    final KMouseEvent createMouseEvent(int x, int y) {
        return new KMouseEvent(this, x, y);
    }

    // listener

    public void stateChanged(KChangeEvent e) {
        // Called by the model after a notifying change, with a 0.001 tolerance. If lastSendValue
        // is 40, a new value of 40.0005 fires nothing, while 50 fires action type 4.
        double newValue = getValue();
        if(KSliderModel.dif(newValue, lastSendValue)) {
            lastSendValue = newValue;
            fireRisingEdgeListeners(4, null);
        }
    }
    
    // esemenykre felvett listenerek vezerlesehez
    public void fireReleasedShortEvent(){
        // Fires released-short listeners with the same action type 4 that stateChanged uses.
        fireReleasedShortListeners(4);
    }

    /**
     * getter for isHiddenFunctionLine
     * @return a  isHiddenFunctionLine attributum erteket
     */
    public boolean isHiddenFunctionLine() {
        return isHiddenFunctionLine;
    }
    
    /**
     *  setter for isHiddenFunctionLine
     * @param isHiddenFunctionLine  a  isHiddenFunctionLine uj erteke
     */
    public void setHiddenFunctionLine(boolean isHiddenFunctionLine) {
        this.isHiddenFunctionLine = isHiddenFunctionLine;
    }
    
    public void setFilledAreaColor(QColor color){
        this.filledAreaBrush = new QBrush(color);
        repaint();
    }    
    
    public void setFilledAreaGradient(QGradient gradient){
        this.filledAreaBrush = new QBrush(gradient);
        repaint();
    }
    
    public QBrush getFilledAreaBrush(){
        return this.filledAreaBrush;
    }  
    
    public KComponentUI getComponentUI() {
        // Created lazily; subclasses override this to store their own UI type in kSliderUI.
        if (kSliderUI == null) {
            kSliderUI = new KSliderUI();            
        }
        return kSliderUI;
    }
    
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // The model is null after release, so only empty brackets are printed then.
        sb.append(model != null ? "["+ getValue() +"/"+ getMaximum() +"]" : "[]");
        return sb.toString();
    }    
}
