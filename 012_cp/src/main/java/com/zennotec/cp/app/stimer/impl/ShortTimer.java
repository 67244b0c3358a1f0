package com.zennotec.cp.app.stimer.impl;

/**
 * Timer state kept on the view side. The scene setters also write to the control's database; the
 * init methods change only the local flags.
 */
public class ShortTimer {

    /**
     * The id of the timer.
     */
    private byte id;

    /**
     * The name of the timer.
     */
    private String name;

    /**
     * The time of the timer.
     */
    private long time;

    /**
     * The remaining time of the timer.
     */
    private long remainingTime;

    /**
     * Indicates if the configured time of the timer may be changed.
     */
    private boolean retainCounting;

    /**
     * The information if the timer has been started.
     */
    private boolean isStarted;

    /**
     * The information if the timer has the start scene enabled.
     */
    private boolean startSceneEnabled;

    /**
     * The information if the timer has the end scene enabled.
     */
    private boolean endSceneEnabled;

    /**
     * The control to talk to.
     */
    private STimerControl control;

    /**
     * Constructor.
     */
    public ShortTimer(STimerControl control, byte id, String name, long time) {
        this.control = control;
        this.id = id;
        this.name = name;
        this.time = time;
        // A new timer starts with its full time left and both scenes enabled.
        remainingTime = time;
        startSceneEnabled = true;
        endSceneEnabled = true;
    }

    public void initStartScene(final boolean enabled) {
        this.startSceneEnabled = enabled;
    }

    public void initEndScene(final boolean enabled) {
        this.endSceneEnabled = enabled;
    }

    public byte getTimerId() {
        return id;
    }

    public String getName() {
        return name;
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

    /**
     * Returns the retain-counting flag, which decides whether STimerControl.sceneUpdate stores the
     * time in the configuration.
     */
    public boolean enableRetainCounting() {
        return retainCounting;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setRemainingTime(long time) {
        this.remainingTime = time;
    }

    public void setRetainCounting(boolean retainCounting) {
        this.retainCounting = retainCounting;
    }

    /**
     * Only records the flag; it does not start or stop anything.
     */
    public void start(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public boolean isEndSceneEnabled() {
        return endSceneEnabled;
    }

    public void setEndSceneEnabled(boolean endSceneEnabled) {
        this.endSceneEnabled = endSceneEnabled;
        // The final argument says which scene is meant: false for the end scene, true for the
        // start scene.
        control.db.setScene(id, endSceneEnabled, false);
    }

    public boolean isStartSceneEnabled() {
        return startSceneEnabled;
    }

    public void setStartSceneEnabled(boolean startSceneEnabled) {
        this.startSceneEnabled = startSceneEnabled;
        control.db.setScene(id, startSceneEnabled, true);
    }
}
