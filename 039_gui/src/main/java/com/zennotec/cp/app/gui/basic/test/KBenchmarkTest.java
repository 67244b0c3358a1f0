/*
 * Relabels registered push buttons with their frame count once per second. Components raise their
 * own counter through countFrames, and a timer on a lazily created singleton reads, shows and
 * clears every counter. start has to be called for any relabelling to happen.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KPushButton;
import com.trolltech.qt.core.QBasicTimer;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QTimerEvent;

import java.util.ArrayList;
import java.util.List;

public final class KBenchmarkTest extends QObject {

    /**
     * Created on the first get call and reused after that.
     */
    private static KBenchmarkTest test;
    
    /**
     * Raw list that timerEvent casts element by element to KPushButton.
     */
    private final List attachedKComponents = new ArrayList();
    private final QBasicTimer benchmarkTimer = new QBasicTimer();
    
    private KBenchmarkTest() {
        super();
    }
    
    /**
     * Example: a counter of 45 shows "45 frs"; a counter of 1 is shown as "0 frs"; a counter of 0
     * leaves the text as it was. Every counter is then reset to 0.
     */
    protected void timerEvent(QTimerEvent event) {
       try {
         for (int i = 0, size = attachedKComponents.size(); i < size; i++) {
            // A non-KPushButton element throws here, and the catch below skips the rest of that
            // tick.
            KPushButton component = (KPushButton) attachedKComponents.get(i);
            if(component.benchMarkField != 0) {
               if(component.benchMarkField <= 1) {
                  component.benchMarkField = 0;
               }
               component.setText(component.benchMarkField + " frs");
            }
            component.benchMarkField = 0;
            
         }
       } catch (Throwable t) {
          t.printStackTrace();
       }
    }
    
    private static KBenchmarkTest get() {
        if(test == null) {
            test = new KBenchmarkTest();
        }
        return test;
    }
    
    /**
     * Clears the counter so counts from before registration are not reported.
     */
    private void addComponents2(KPushButton kComponent) {
        kComponent.benchMarkField = 0;
        attachedKComponents.add(kComponent);
    }
    
    /**
     * Each call adds one to the component's counter, whether or not the component is registered.
     */
    public static void countFrames(KPushButton kComponent) {
        kComponent.benchMarkField ++;        
    }
    
    /**
     * get runs before the field is read, so the timer target is never null; the 1000 ms
     * QBasicTimer fires timerEvent on this object.
     */
    public static void start() {
        get().benchmarkTimer.start(1000, test );
    }

    public static void addComponents(KPushButton component) {
       get().addComponents2(component);
    }

}
