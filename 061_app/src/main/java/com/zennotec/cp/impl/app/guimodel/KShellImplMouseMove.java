/*
 * Task that forwards a pointer move from (xpos1, ypos1) to (xpos2, ypos2) at the given speed to
 * the shell's SPI.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplMouseMove extends QTRunnable {
    private final KShellImpl shell;
    private final int xpos1;
    private final int ypos1;
    private final int xpos2;
    private final int ypos2;
    /**
     * Speed is passed through as is, so its unit and range are set by the SPI's mouseMove.
     */
    private final int speed;

    KShellImplMouseMove( final KShellImpl shell, final int xpos1,
            final int ypos1, final int xpos2, final int ypos2,
            final int speed ) {
        this.shell = shell;
        this.xpos1 = xpos1;
        this.ypos1 = ypos1;
        this.xpos2 = xpos2;
        this.ypos2 = ypos2;
        this.speed = speed;
    }

    public void safeRun() {
        shell.shellSPI.mouseMove( xpos1, ypos1, xpos2, ypos2, speed );
    }
}
