// Stand-in for Qt Jambi 4 com.trolltech.qt.QtJambiInterface (draws nothing).
package com.trolltech.qt;

public interface QtJambiInterface {
    long nativeId();
}
