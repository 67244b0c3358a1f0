/*
 * Writes a text dump of the component tree shown by a QGraphicsView to a file. The scene's content
 * pane is dumped first through SnapshotHandler.dumpQT, then every parentless scene item other than
 * that pane through dumpKComponent. Progress and any Throwable are reported back through the
 * handler's dumpln and dumperror, and the output stream is closed in every case.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

class SnapshotHandlerDesktopDump extends QTRunnable {

    /**
     * Used only in the progress message; the output is written to file.
     */
    private final String filename;
    private final File file;
    private final QGraphicsView view;
    private final SnapshotHandler handler;

    /**
     * Initializes snapshot task
     *
     * @param filename the name of the file to be output
     */
    SnapshotHandlerDesktopDump(SnapshotHandler handler, String filename, File file, QGraphicsView view) {
        this.handler = handler;
        this.filename = filename;
        this.file = file;
        this.view = view;
    }

    /**
     * Create snapshot by dumping the information contained in the given scene.
     */
    @Override
    public void safeRun() {
        //
        // Dump the tree structure
        //
        handler.dumpln("Saving " + filename);
        PrintStream stream = null;
        try {
            // FileOutputStream replaces any existing content of the file.
            stream = new PrintStream(new FileOutputStream(file));
            // A scene that is not a KScene causes a ClassCastException, which is reported through
            // dumperror.
            KScene scene = (KScene) view.scene();
            KComponent base = scene.getContentPane();
            //
            // Start dumping
            //
            stream.println("Base Component Tree: " + base + " ZValue: " + base.zValue());
            //
            // Base Component
            //
            SnapshotHandler.dumpQT(stream, base, "");
            //
            // Other Components
            //
            List items = view.scene().items();
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                Object item = iter.next();
                if (item instanceof KComponent) {
                    KComponent c = (KComponent) item;
                    // Only top-level items are dumped at this level, and the content pane is
                    // skipped because it was written above.
                    if (c.getParent() == null && c != base) {
                        SnapshotHandler.dumpKComponent(stream, c);
                    }
                } else if (item instanceof QGraphicsItem) {
                    QGraphicsItem i = (QGraphicsItem) item;
                    // Plain graphics items get the same parentless test through parentItem.
                    if (i.parentItem() == null && i != base) {
                        SnapshotHandler.dumpKComponent(stream, i);
                    }
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable means errors are reported as well instead of escaping the
            // runnable.
            handler.dumperror(ex);
        } finally {
            // The stream is closed whether or not dumping succeeded; an exception from close is
            // ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
                stream = null;
            }
        }
    }
}
