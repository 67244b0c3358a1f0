// Stand-in for javax.microedition.media.MediaException (JSR-135 Mobile Media API): the checked media error.
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException() {
        super();
    }

    public MediaException(String reason) {
        super(reason);
    }
}
