/*
 * Declares the contract for a scene backed by an automation sequence, plus shared constants:
 * configuration path names, property keys, state codes and scene type codes.
 * ScenesWrapperAutomation walks SCENES_PATH one child at a time from its configuration root to
 * reach the sequences node. It reads the $RELEASED key from sequence info and refuses a direct
 * data point start when a scene's "$TYPE" property equals TYPE_SUBSCENE. The getState result is
 * compared against the STATE_ codes to decide how an incoming request acts.
 */
package com.zennotec.cp.app.scenes.impl;

public interface Scene {

	public static final String CP_AUTOMATION = "CP-AUTOMATION";
	public static final String CP_SEQUENCES = "SEQUENCES";

	/**
	 * ScenesWrapperAutomation treats an automation sequence id that ends in this prefix followed
	 * by getSequenceId() as the scene's own sequence.
	 */
	public static final String CP_SEQUENCE_PREFIX = "SEQUENCE";
	public static final String CP_COMMANDS_PREFIX = "COMMANDS";
	public static final String CP_DP_COMMANDS_PREFIX = "DP_COMMANDS";

	public static final String CP_DP = "DATA_POINTS";
	
	public static final String[] SCENES_PATH = {CP_AUTOMATION, CP_SEQUENCES};
	public static final String[] DP_COMMANDS_PATH = {CP_AUTOMATION, CP_COMMANDS_PREFIX, CP_DP_COMMANDS_PREFIX};	
	
	public final static String SCENE_PROPERTY_KEY = "$SCENE"; 
	public static final String STEP_PROPERTY_PREFIX = "$STEP";
	public static final String DELAY_PROPERTY_PREFIX = "$DELAY"; 
	public static final String RELEASED_PROPERTY = "$RELEASED";
	
	/**
	 * In handleRequest, an execute request starts a STOPPED or SAVE scene and restarts a STARTED
	 * one unless behavior is 2. It resumes a PAUSED scene and only logs any other state.
	 */
	public static final int STATE_INVALID = -1;
	public static final int STATE_EMPTY = 0;
	public static final int STATE_STOPPED = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_SAVE = 4;

    public static final int TYPE_ENABLED = 1;
    public static final int TYPE_WRITEPROTECTED = 2;
    public static final int TYPE_SUBSCENE = 3;

    public static final int STORE_ALLOWED = 1;
    public static final int STORE_IGNORE = 2;

	public String getApplicationType();
	public int getAppInstanceId();
	public int getSequenceId();
	public boolean isSameFullId(String ganId);
	public void saveScene(ScenesCommandInfo[] sci) throws CycleException;
	public String getDisplayName();
	public ScenesCommandInfo[] getCommands();
	public void start();
	public void start(boolean notify);
	public void stop();
	public void pause();
	public void resume();
	public boolean isStandard();
	public long getRemainingTime();
	public long getTotalTime();
	public int getState();
	public boolean isActive();
	public void setActive(boolean active);
	public Object getProperty(String key);
	public void teachIn();
	public void setOldState(int state);
	public int getOldState();
	public void setOldRemainingTime(String rem);
	public String getOldRemainingTime();
	public boolean isReleased();
}
