/*
 * Task that forwards a touch at fixed x and y coordinates, together with pressTime, to the shell's
 * SPI. All three values are captured at construction and passed on unchanged.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplMouseTouch extends QTRunnable {
    private final KShellImpl shell;
    private final int xpos;
    private final int ypos;
    private final int pressTime;

    KShellImplMouseTouch( final KShellImpl shell, final int xpos,
            final int ypos, final int pressTime ) {
        this.shell = shell;
        this.xpos = xpos;
        this.ypos = ypos;
        this.pressTime = pressTime;
    }

    public void safeRun() {
        shell.shellSPI.mouseTouch( xpos, ypos, pressTime );
    }
}
