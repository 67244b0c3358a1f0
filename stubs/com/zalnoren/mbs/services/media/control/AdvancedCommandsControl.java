// Stand-in for com.zalnoren.mbs.services.media.control.AdvancedCommandsControl (maker's media service): sends a command line to a media engine and returns its answer.
package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

public interface AdvancedCommandsControl extends Control {

    String sendCommand(String command);
}
