// Stand-in for javax.microedition.media.Control (JSR-135 Mobile Media API): marker of a player control.
package javax.microedition.media;

public interface Control {
}
