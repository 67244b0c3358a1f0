/*
 * Holds the state of one short timer: configured and remaining time, running flag, retain flag and
 * whether its start and end sequences run. The name is read from the localized configuration on
 * every call, so setName has no effect. The scene flag setters persist the choice through the
 * owning STimerControl's STimerDatabase, while initStartScene and initEndScene only set the flag,
 * for use when the database is read.
 */
package com.zennotec.cp.impl.app.stimer;

import com.zennotec.cp.app.stimer.ShortTimer;

public class ShortTimerImpl implements ShortTimer {
	private byte id;
	private long time, remainingTime;
	private boolean retainCounting, isStarted;
	private boolean startSceneEnabled, endSceneEnabled;
	private STimerControl control;
	
	/**
	 * Remaining time starts equal to the full time, and both scenes start enabled until
	 * STimerDatabase.init clears the ones stored as disabled.
	 */
	public ShortTimerImpl(STimerControl control, byte id, String name, long time) {
		this.control = control;
		this.id = id;
		this.time = time;
		this.remainingTime = time;
		startSceneEnabled = true;
		endSceneEnabled = true;
	}
	public void initStartScene(boolean enabled) {
		this.startSceneEnabled = enabled;
	}
	public void initEndScene(boolean enabled) {
		this.endSceneEnabled = enabled;
	}
	
	public byte getTimerId() {
		return id;
	}

	public String getName() {
		return control.getLocalizer().getLocalizedConfigProperty("TIMER"+(id+1)+".NAME", new Byte[]{new Byte((byte)(id+1))}, "<Timer "+(id+1)+">");
	}
	
	public long getRemainingTime() {
		return remainingTime;
	}
	public long getTime() {
		return time;
	}
	public boolean isStarted() {
		return isStarted;
	}
	public boolean enableRetainCounting() {
		return retainCounting;
	}
	
	public void setName(String name) {
		// no-op, the name is always taken from the localized configuration
	}
	/**
	 * The time changes whether retain counting is on or off; retain counting only decides whether
	 * STimerControl.sceneUpdate stores it in the configuration.
	 */
	public void setTime(long time) {
		this.time = time;
	}
	public void setRemainingTime(long time) {
		this.remainingTime = time;
	}
	public void setRetainCounting(boolean retainCounting) {
		this.retainCounting = retainCounting;
	}
	public void start(boolean isStarted) {
		this.isStarted = isStarted;
	}
	public boolean isEndSceneEnabled() {
		return endSceneEnabled;
	}
	public void setEndSceneEnabled(boolean endSceneEnabled) {
		this.endSceneEnabled = endSceneEnabled;
		// The database keeps only disabled scenes, the end scene under id*2+1; enabling deletes
		// that entry.
		control.db.setScene(id, endSceneEnabled, false);
	}
	public boolean isStartSceneEnabled() {
		return startSceneEnabled;
	}
	public void setStartSceneEnabled(boolean startSceneEnabled) {
		this.startSceneEnabled = startSceneEnabled;
		// The start scene is stored under id*2.
		control.db.setScene(id, startSceneEnabled, true);
	}
	public String toString() {
		return "ShortTimerImpl [id=" + id + ", " + (getName() != null ? "name=" + getName() + ", " : "") + "time="
				+ time + ", remainingTime=" + remainingTime + ", retainCounting=" + retainCounting + ", isStarted="
				+ isStarted + ", startSceneEnabled=" + startSceneEnabled + ", endSceneEnabled=" + endSceneEnabled + "]";
	}
}
