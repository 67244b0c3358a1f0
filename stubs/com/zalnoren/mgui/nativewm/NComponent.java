// Stand-in for com.zalnoren.mgui.nativewm.NComponent (maker's mgui GUI toolkit): a component backed by a native
// window, whose handle is given to native programs (video players, the VoIP back end) to draw into.
// Plain: there is no window system; each component gets its own nonzero handle number, kept until it is disposed.
package com.zalnoren.mgui.nativewm;

import com.zalnoren.mgui.PComponent;

import java.util.concurrent.atomic.AtomicInteger;

public class NComponent extends PComponent {

    private static final AtomicInteger HANDLES = new AtomicInteger(0x400000);

    private final int handle = HANDLES.incrementAndGet();

    /** The native window handle; 0 once disposed. */
    public int getHandle() {
        return disposed ? 0 : handle;
    }
}
