// Stand-in for javax.microedition.media.control.RecordControl (JSR-135 Mobile Media API): records what a capture player takes in.
package javax.microedition.media.control;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Unlike the JSR-135 RecordControl, this stub has no setRecordStream, getContentType or
 * setRecordSizeLimit.
 */
public interface RecordControl extends Control {

    void setRecordLocation(String locator) throws IOException, MediaException;

    void startRecord();

    void stopRecord();

    /** Ends the recording and writes what was taken in to the record location. */
    void commit() throws IOException;

    /** Drops what was taken in so far. */
    void reset() throws IOException;
}
