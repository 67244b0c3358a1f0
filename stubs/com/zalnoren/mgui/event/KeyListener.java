// Stand-in for com.zalnoren.mgui.event.KeyListener (maker's mgui GUI toolkit): receives key events.
package com.zalnoren.mgui.event;

public interface KeyListener {

    void keyPressed(KeyEvent e);

    void keyReleased(KeyEvent e);

    void keyTyped(KeyEvent e);
}
