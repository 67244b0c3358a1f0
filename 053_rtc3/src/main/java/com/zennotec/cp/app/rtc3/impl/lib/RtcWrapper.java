/*
 * Connects Java callers to the native rtcjni library. The static block loads and initializes the
 * library; rtcInit creates a native instance from an RTC_PARAMS_SIZE array and starts it; the
 * datapoint methods pass ids 0 to 47 to that handle. Native code calls back into the static cb*
 * methods: the timer calls go to one shared RtcTimer, while cbDPUpdated and cbExternalRead find
 * the owning wrapper in rtcHandles and call its listener. Each instance guards its handle with
 * synch, and rtcHandles has its own lock.
 */
package com.zennotec.cp.app.rtc3.impl.lib;

import com.zennotec.cp.app.rtc3.impl.DPMap;
import com.zennotec.cp.app.rtc3.impl.Logger;
import com.zennotec.cp.app.rtc3.lib.DPChangedListener;
import com.zennotec.cp.app.rtc3.lib.ExternalReadListener;
import com.zennotec.cp.app.rtc3.lib.RtcLib;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.timer.Timer;

public class RtcWrapper implements RtcLib {
	/**
	 * 0 means not initialized; a nonzero handle is also this wrapper's key in rtcHandles.
	 */
	private long						rtcHandle		= 0;
	private long						nativeParamsPtr	= 0;
	private Object						synch			= new Object();
	private DPChangedListener			dpListener;
	private ExternalReadListener		extReadListener;
	
	/**
	 * Shared by all wrappers and created by the first constructor, so a wrapper must exist before
	 * native code starts or kills timers.
	 */
	private static RtcTimer				rtcTimer		= null;
	
	// handle -> RtcWrapper
	private static HashLongObjNS		rtcHandles		= new HashLongObjNS(11);
	
	public static boolean				DEBUG_INVOKE_TIMER	= false;
	public static boolean				DEBUG_START_TIMER	= false;
	public static boolean				DEBUG_KILL_TIMER	= false;
	public static boolean				DEBUG_DP_UPDATED	= false;
	public static boolean				DEBUG_EXT_READ		= false;
	
	static {
		// A failure is logged, not rethrown, so the class still loads; a later native call then
		// throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("rtcjni");
			int res = RtcWrapper.nInitialize();
			if (res != 0) {
				Logger.error(3, "Failed to initialize rtcjni lib : " + res);
			}
		} catch (Throwable t) {
			Logger.error(3, "Failed to initialize rtcjni lib!", t);
		}
	}
	
	public RtcWrapper(Timer timer) {
		
		Timer tm = timer != null ? timer : new TimerImpl();
		
		if (Logger.isDebugOn(3)) {
			Logger.debug(3, "RtcWrapper created, using timer impl: " + tm);
		}
		
		// Only the first wrapper's timer is used for scheduling; timers passed to later
		// constructors are ignored.
		if (rtcTimer == null) {
			rtcTimer = new RtcTimer(null, tm);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void rtcInit(int[] params) {
		
		// Example: a 88-element array fails with "... : 88", and null reports -1.
		if (params == null || params.length != RtcParams.RTC_PARAMS_SIZE) {
			throw new IllegalArgumentException("raw parameters" + " array length is invalid : "
					+ (params == null ? -1 : params.length));
		}
		
		synchronized (synch) {
			// A previous handle is deinitialized before a new one replaces it.
			if (rtcHandle != 0) {
				rtcDeinit();
			}
			rtcHandle = nRtcInit(params);
			
			// On a zero handle the field stays 0, so this wrapper remains uninitialized.
			if (rtcHandle == 0) {
				throw new IllegalArgumentException("nRtcInit() failed!");
			}
			
			// The wrapper is registered before nRtcRun starts the instance, so callbacks from the
			// running native code can already find it.
			synchronized (rtcHandles) {
				rtcHandles.put(rtcHandle, this);
				if (Logger.isDebugOn(3)) {
					Logger.debug(3, "[rtcInit] rtcHandles.put(" + this + ")");
				}
			}
			
			nRtcRun(rtcHandle);
		}
	}
	
	public void rtcDeinit() {
		synchronized (synch) {
			if (rtcHandle == 0) {
				throw new IllegalStateException("RTCLib not initialized!");
			}
			
			if (Logger.isDebugOn(3)) {
				Logger.debug(3, "[rtcDeinit] deinitializing " + this + ", hParams:0x"
						+ Long.toHexString(nativeParamsPtr));
			}
			
			// The handle is copied because the field is cleared before the map entry is removed.
			// Until then, callbacks that arrive during nRtcDeinit still find this wrapper.
			long _handle = rtcHandle;
			nRtcDeinit(rtcHandle, nativeParamsPtr);
			
			rtcHandle = 0;
			nativeParamsPtr = 0;
			
			synchronized (rtcHandles) {
				Object old = rtcHandles.remove(_handle);
				if (Logger.isDebugOn(3)) {
					Logger.debug(3, "[rtcDeinit] rtcHandles.remove(" + old + ")");
				}
			}
		}
	}
	
	public int rtcReadDP(int dpId) {
		
		// Valid ids are 0 to 47; this same check guards each datapoint method.
		if (dpId < 0 || dpId >= 48) {
			throw new IllegalArgumentException("Datapoint Id is out" + " of range : " + dpId);
		}
		
		synchronized (synch) {
			if (rtcHandle == 0) {
				
				throw new IllegalStateException("RTCLib not initialized!");
			}
			
			return nRtcReadDP(rtcHandle, dpId);
		}
	}
	
	public void rtcWriteDP(int dpId, int dpValue, byte senderId) {
		
		// The log comes before the range check, so even a rejected id is printed.
		if (Logger.log_console) {
			System.out.println("LIB Receievd DP dpInd: " + DPMap.getDPName(dpId) + " senderId: " + senderId + " value: " + dpValue);
		}
			
		if (dpId < 0 || dpId >= 48) {
			throw new IllegalArgumentException("Datapoint Id is out" + " of range : " + dpId);
		}
		
		synchronized (synch) {
			if (rtcHandle == 0) {
				throw new IllegalStateException("RTCLib not initialized!");
			}
			
			int res = nRtcWriteDP(rtcHandle, dpId, dpValue, senderId);
			
			// A nonzero native status becomes a RuntimeException.
			if (res != 0) {
				throw new RuntimeException("nRtcWriteDP failed with: " + res);
			}
		}
	}
	
	public int rtcGetDPType(int dpId) {
		
		if (dpId < 0 || dpId >= 48) {
			throw new IllegalArgumentException("Datapoint Id is out" + " of range : " + dpId);
		}
		
		synchronized (synch) {
			if (rtcHandle == 0) {
				throw new IllegalStateException("RTCLib not initialized!");
			}
			
			return nRtcGetDPType(rtcHandle, dpId);
		}
	}
	
	public boolean rtcGetDPLogicInverted(int dpId) {
		
		if (dpId < 0 || dpId >= 48) {
			throw new IllegalArgumentException("Datapoint Id is out" + " of range : " + dpId);
		}
		
		synchronized (synch) {
			if (rtcHandle == 0) {
				throw new IllegalStateException("RTCLib not initialized!");
			}
			
			int res = nRtcGetDPLogic(rtcHandle, dpId);
			// Only a native result of 1 means inverted; any other value gives false.
			return res == 1;
		}
	}
	
	public void addDPChangedListener(DPChangedListener listener) {
		// Set under rtcHandles because the cb* methods read the listeners under that lock; null
		// turns notifications off.
		synchronized (rtcHandles) {
			this.dpListener = listener;
		}
	}
	
	public void addDPExtReadListener(ExternalReadListener listener) {
		synchronized (rtcHandles) {
			this.extReadListener = listener;
		}
	}
	
	/**
	 * Called from within RtcTimer. Looks up the wrapper for the callback's
	 * rtcHandle first!
	 */
	protected static void notifyTimer(RtcTimerCallback cb) {
		
		// The callback's data pointer is used as the key of the owning handle.
		long rtcHandle = cb.ptrData;
		
		if (RtcWrapper.DEBUG_INVOKE_TIMER) {
			System.out.println("[notifyTimer] " + ">>> nCallTimerProc(" + cb + ") from " + Thread.currentThread().getName());
		}
		
		RtcWrapper rtObj = null;
		
		// The map lock is released before notifyTimer0 takes synch, so the order used by rtcInit
		// and rtcDeinit, synch then rtcHandles, is never reversed. A handle that is no longer in
		// the map drops the timer without any output.
		synchronized (rtcHandles) {
			rtObj = (RtcWrapper) rtcHandles.get(rtcHandle);
			
			if (Logger.isDebugOn(3)) {
				Logger.debug(3, "[notifyTimer] rtcHandles.get() -> " + rtObj);
			}
		}
		
		if (rtObj != null) {
			rtObj.notifyTimer0(cb);
		}
	}
	
	private void notifyTimer0(RtcTimerCallback cb) {
		synchronized (synch) {
			
			// A wrapper deinitialized after the lookup throws here instead of passing a zero
			// handle to native code.
			if (rtcHandle == 0) {
				throw new IllegalStateException("RtcWrapper not initialized!");
			}
			
			if (!cb.notified) {
				nCallTimerProc((short) cb.timerId, cb.ptrCallback, cb.ptrData);
				cb.invoked();
			}
		}
		if (RtcWrapper.DEBUG_INVOKE_TIMER) {
			System.out.println(">>> nCallTimerProc(" + cb + ") executed on " + this);
		}
	}
	
	public String toString() {
		return "RtcWrapper@" + hashCode() + "[hRTC:0x" + Long.toHexString(rtcHandle) + "]";
	}
	
	private static native int nInitialize();
	
	private native long nRtcInit(int[] params);
	
	private native int nRtcRun(long handle);
	
	private native int nRtcDeinit(long handle, long paramsPtr);
	
	private native int nRtcWriteDP(long handle, int dpId, int dpValue, byte senderId);
	
	private native int nRtcReadDP(long handle, int dpId);
	
	private native int nRtcGetDPType(long handle, int dpId);
	
	private native int nRtcGetDPLogic(long handle, int dpId);
	
	private native int nCallTimerProc(short timerId, long ptrCallback, long ptrData);
			
	// rtc calls this to invoke the timer mechanism
	@SuppressWarnings("unused")
	private static short cbStartTimer(short oldId, int timeout, long timerCallback, long pData) throws Exception {
		
		if (DEBUG_START_TIMER) {
			System.out.println(">>> cbStartTimer(" + timeout + ", 0x" + Long.toHexString(timerCallback) + ", 0x"
					+ Long.toHexString(pData) + ") " + "from " + Thread.currentThread().getName());
		}
		
		int id = rtcTimer.startTimer(oldId, timeout, timerCallback, pData);
		
		if (DEBUG_START_TIMER) {
			System.out.println("<<< cbStartTimer() -> allocated timerID " + id);
		}
		
		return (short) id;
	}
	
	@SuppressWarnings("unused")
	private static void cbKillTimer(short timerId) {
		if (DEBUG_KILL_TIMER) {
			System.out.println(">>> cbKillTimer(" + timerId + ") from " + Thread.currentThread().getName());
		}
		
		// Masking turns the signed short back into the unsigned id used in callbacks.
		rtcTimer.killTimer(timerId & 0xffff);
		
		if (DEBUG_KILL_TIMER) {
			System.out.println("<<< cbKillTimer(" + timerId + ") returning in native.");
		}
	}
	
	@SuppressWarnings("unused")
	private static void cbDPUpdated(long rtcHandle, int dpInd, byte senderId, boolean condition, long pTag) {
		if (DEBUG_DP_UPDATED) {
			System.out.println(">>> cbDPUpdated(h:0x" + Long.toHexString(rtcHandle) + ", dp:" + dpInd + ", sender:" + senderId + ", cond:"
					+ condition + ", tag:" + pTag + ") " + "from " + Thread.currentThread().getName());
		}
		
		// Listener exceptions are caught and logged so none reach the native caller; an unknown
		// handle or a missing listener drops the update.
		synchronized (rtcHandles) {
			RtcWrapper rtObj = (RtcWrapper) rtcHandles.get(rtcHandle);
			
			if (Logger.isDebugOn(3)) {
				Logger.debug(3, "[cbDPUpdated] rtcHandles.get() -> " + rtObj);
			}
			
			if (rtObj != null && rtObj.dpListener != null) {
				try {
					rtObj.dpListener.DPUpdated(dpInd, senderId, condition, pTag);
				} catch (Exception ex) {
					Logger.error(3, "dpListener caused an exception!", ex);
				}
			}
		}
		
		if (DEBUG_DP_UPDATED) {
			System.out.println("<<< cbDPUpdated(dp:" + dpInd + ") returning in native.");
		}
	}
	
	@SuppressWarnings("unused")
	private static void cbExternalRead(long rtcHandle, int dpInd) {
		if (DEBUG_EXT_READ) {
			System.out.println(">>> cbExternalRead(h:0x" + Long.toHexString(rtcHandle) + ", dp:" + dpInd + ") " + "from "
					+ Thread.currentThread().getName());
		}
		
		// Like cbDPUpdated: unknown handles and listener exceptions stop here.
		synchronized (rtcHandles) {
			RtcWrapper rtObj = (RtcWrapper) rtcHandles.get(rtcHandle);
			
			if (Logger.isDebugOn(3)) {
				Logger.debug(3, "[cbExternalRead] rtcHandles.get() -> " + rtObj);
			}
			
			if (rtObj != null && rtObj.extReadListener != null) {
				try {
					rtObj.extReadListener.onExternalRead(dpInd);
				} catch (Exception ex) {
					Logger.error(3, "extReadListener caused an exception!", ex);
				}
			}
		}
		
		if (DEBUG_EXT_READ) {
			System.out.println("<<< cbExternalRead(dp:" + dpInd + ") returning in native.");
		}
	}
	
	/**
	 * Stress run: builds 500 wrappers, each initialized with RtcParams, then for c from 0 to 99
	 * reinitializes wrappers c, c+1 and c+2 and later deinitializes them, with long pauses. The
	 * modulo never wraps, since c+2 is at most 101.
	 */
	public static void main(String[] args) throws Exception {
		RtcParams params = new RtcParams();
		
		RtcWrapper[] rtc = new RtcWrapper[500];
		
		for (int i = 0; i < rtc.length; i++) {
			rtc[i] = new RtcWrapper(null);
			rtc[i].rtcInit(params.getConfig());
		}
		
		for (int c = 0; c < 100; c++) {
			// rtcInit on an initialized wrapper first deinitializes its old handle.
			rtc[(c + 0) % rtc.length].rtcInit(params.getConfig());
			Thread.sleep(1000);
			rtc[(c + 1) % rtc.length].rtcInit(params.getConfig());
			Thread.sleep(1000);
			rtc[(c + 2) % rtc.length].rtcInit(params.getConfig());
			Thread.sleep(1000000);
			rtc[(c + 0) % rtc.length].rtcDeinit();
			Thread.sleep(1000);
			rtc[(c + 1) % rtc.length].rtcDeinit();
			Thread.sleep(1000);
			rtc[(c + 2) % rtc.length].rtcDeinit();
			Thread.sleep(1000);
		}
	}
}
