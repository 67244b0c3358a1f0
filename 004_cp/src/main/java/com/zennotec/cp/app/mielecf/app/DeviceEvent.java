/*
 * Carries one appliance update to its control as a pooled Runnable. getDeviceEvent takes an
 * instance from the Recycler pool, or makes a new one, and fills in the control and device. run
 * passes the device to the control, then returns the event to the pool, where recycle clears both
 * fields.
 */
package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zalnoren.mgui.Recyclable;
import com.zalnoren.mgui.Recycler;

/**
 * Sets the device in the UI.
 */
public class DeviceEvent implements Recyclable, Runnable {
  private MieleApplianceCF control;
  private HomebusDevice device;
  
  static Class deviceEventClass;
    
  static {
	  // The pool keeps at most 5 instances of this class.
	  Recycler.setClassCapacity((deviceEventClass == null)
			  ? (deviceEventClass = loadClass("com.zennotec.cp.app.mielecf.app.DeviceEvent"))
					  : deviceEventClass, 5);
  }
  
  private DeviceEvent() {
    super();
  }
  public static DeviceEvent getDeviceEvent(MieleApplianceCF control, HomebusDevice device) {
    DeviceEvent event = (com.zennotec.cp.app.mielecf.app.DeviceEvent) Recycler.getRecycled((deviceEventClass == null)
            ? (deviceEventClass = loadClass("com.zennotec.cp.app.mielecf.app.DeviceEvent"))
                : deviceEventClass);
    // The pool returns null when it is empty, so a new event is made.
    event = event == null ? new DeviceEvent() : event;
    event.control = control;
    event.device = device;
    return event;
  }
  /**
   * @see com.zalnoren.mgui.Recyclable#initCycle()
   */
  public void initCycle() {
    // NON
  }

  /**
   * @see com.zalnoren.mgui.Recyclable#recycle()
   */
  public void recycle() {
    control = null;
    device = null;
  }

  /**
   * @see com.zalnoren.mgui.Recyclable#disableRecycle()
   */
  public boolean disableRecycle() {
    return false;
  }

  /**
   * @see java.lang.Runnable#run()
   */
  public void run() {
    try {
      control.setHomebusDevice(device);
    } finally {
      // Runs even if setHomebusDevice throws, so the event goes back to the pool either way and
      // must not be used after run.
      Recycler.recycle(this);
    }
  }
  static Class loadClass(String className){
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrows as an Error so callers such as the static initializer need not handle a checked
      // exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
