/*
 * Counts paint events seen through an event filter and prints an average frame rate about every
 * 2.5 seconds, then starts a new counting window.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QTime;

public class FpsTracker extends QObject {
    private QTime m_time = new QTime();
    /**
     * Paint events counted since the timer was last restarted.
     */
    private int m_frames = 0;

    public FpsTracker(QObject parent) {
        super(parent);
        m_time.start();
    }

    @Override
    public boolean eventFilter(QObject obj, QEvent e) {
        if (e.type() == QEvent.Type.Paint) {
            ++m_frames;
            // Example: 150 paints with 2600 ms elapsed prints 150*1000/2600 ≈ 57.7 FPS.
            if (m_time.elapsed() > 2500) {
                // Setting the system property nofps to true stops the printout, but counting and
                // window resets still happen.
                if(!Boolean.getBoolean("nofps")) {
                    System.out.println("### [SHELL.View] FPS: " + (double)(m_frames * 1000) / m_time.elapsed() + ", (" + m_frames + " frames in " + m_time.elapsed() + " ms.)");
                }
                m_time.start();
                m_frames = 0;
            }
        }
        // Delegating to QObject keeps every event, paint included, flowing to its target.
        return super.eventFilter(obj, e);
    }
}
