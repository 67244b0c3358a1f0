// Stand-in for Qt Jambi 4 com.trolltech.qt.QPair (draws nothing).
package com.trolltech.qt;

public class QPair<T, S> {
    public T first;
    public S second;

    public QPair(T first, S second) {
        this.first = first;
        this.second = second;
    }
}
