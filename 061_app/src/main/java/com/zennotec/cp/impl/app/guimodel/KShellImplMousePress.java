/*
 * Task that forwards a press at fixed x and y coordinates to the shell SPI's mousePress. The
 * values are captured at construction and passed on unchanged.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplMousePress extends QTRunnable {
    private final KShellImpl shell;
    private final int xpos;
    private final int ypos;

    KShellImplMousePress( final KShellImpl shell, final int xpos,
            final int ypos ) {
        this.shell = shell;
        this.xpos = xpos;
        this.ypos = ypos;
    }

    public void safeRun() {
        shell.shellSPI.mousePress( xpos, ypos );
    }
}
