/*
 * Grabs the rendered contents of a QGraphicsView as a pixmap and saves it as a PNG file, first
 * deleting any existing file of that name and reporting the save through the handler's dumpln.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPixmap;

import java.io.File;

class SnapshotHandlerDesktopScreenshot extends QTRunnable {

    private final File snapshotFile;
    private final QGraphicsView view;
    private final SnapshotHandler handler;

    SnapshotHandlerDesktopScreenshot(SnapshotHandler handler, File snapshotFile, QGraphicsView view) {
        this.handler = handler;
        this.snapshotFile = snapshotFile;
        this.view = view;
    }

    @Override
    public void safeRun() {
        if (snapshotFile.exists()) {
            // The old file is removed before the new image is written.
            snapshotFile.delete();
        }
        QPixmap image = QPixmap.grabWidget(view);
        handler.dumpln("Saving " + snapshotFile.getName());
        // The format is given explicitly as PNG rather than taken from the file suffix.
        image.save(snapshotFile.getAbsolutePath(), "PNG");
        // Explicitly dispose the pixmap
        image.dispose();
    }
}
