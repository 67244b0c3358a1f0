/*
 * Adapts a Java InputStream to a Qt QIODevice so Qt can read skin image data from it; reads go
 * straight to the stream, the device reports itself sequential, and closing it also closes the
 * wrapped stream.
 */
package com.zennotec.cp.app.gui.skin.image;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.core.QIODevice;

import java.io.IOException;
import java.io.InputStream;

public class KImageStream extends QIODevice {

    private InputStream in;

    public KImageStream(InputStream in, String objectName) {
        super();
        this.setObjectName(objectName);
        this.in = in;
    }

    protected int readData(byte[] data) {
        try {
            return in.read(data);
        } catch (IOException e) {
            Logger.error("Cannot load image", e);
        }
        // An IOException is logged and turned into -1, which Qt treats as a read error.
        return -1;
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // Ignore exceptions here
        }
        super.close();
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    protected int writeData(byte[] arg0) {
        return 0;
    }
}
