package com.zennotec.cp.impl.app.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties whose files are read as UTF-8 text.
 */
public class UTF8Properties extends Properties {

    /**
     * Overrides the byte-stream load, which Properties decodes as ISO-8859-1, so byte input is
     * read as UTF-8 instead.
     */
    public synchronized void load(InputStream in) throws IOException {
        load(new InputStreamReader(in, "UTF-8"));
    }
}
