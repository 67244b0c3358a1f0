// Stand-in for com.zalnoren.mbs.services.media.control.SoundPressureControl (maker's media service): peak level of a capture player.
package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

public interface SoundPressureControl extends Control {

    int getLevel();
}
