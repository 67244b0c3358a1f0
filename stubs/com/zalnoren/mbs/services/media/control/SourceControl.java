// Stand-in for com.zalnoren.mbs.services.media.control.SourceControl (maker's media service): swaps the media a player plays.
package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

public interface SourceControl extends Control {

    void setSource(String locator);
}
