// Stand-in for javax.microedition.media.control.VolumeControl (JSR-135 Mobile Media API): level 0..100 and mute.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

    void setMute(boolean mute);

    boolean isMuted();

    int setLevel(int level);

    int getLevel();
}
