// Stand-in for com.zalnoren.mgui.event.KeyEvent (maker's mgui GUI toolkit): one key press or release.
package com.zalnoren.mgui.event;

public class KeyEvent {

    private final int keyCode;
    private final char keyChar;
    private final int modifiers;

    public KeyEvent(int keyCode, char keyChar, int modifiers) {
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.modifiers = modifiers;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public char getKeyChar() {
        return keyChar;
    }

    public int getModifiers() {
        return modifiers;
    }
}
