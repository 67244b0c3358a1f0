package com.zennotec.cp.app.scenes;

/**
 * Represents scene that is passed to scenes browser UI.
 */
public interface Scene {

	/**
	 * Automation's head context for the sequences.
	 */
	String CP_AUTOMATION		= "CP-AUTOMATION";
	/**
	 * Automation sub category for the sequences.
	 */
	String CP_SEQUENCES			= "SEQUENCES";
	/**
	 * Prefix used to create an id for the automation sequence. See 
	 * {@link #getSequenceId()}
	 */
	String CP_SEQUENCE_PREFIX	= "SEQUENCE";
	/**
	 * Automation sub category.
	 */
	String CP_COMMANDS_PREFIX	= "COMMANDS";
	/**
	 * Automation sub category.
	 */
	String CP_DP_COMMANDS_PREFIX= "DP_COMMANDS";
	/**
	 * Partial name of the DP context path in the automation.
	 */
	String CP_DP				= "DATA_POINTS"; 
			
	/**
	 * Array of automation keys representing complete path to the exact 
	 * sequences.
	 */
	String[] SCENES_PATH =
			new String[]{CP_AUTOMATION, CP_SEQUENCES};
	
	/**
	 * Array of automation keys representing complete path to the 
	 * DP commands.
	 */
	String[] DP_COMMANDS_PATH =
			new String[]{CP_AUTOMATION, CP_COMMANDS_PREFIX, CP_DP_COMMANDS_PREFIX};
 
	/**
	 * Prefix constant for all Scenes properties.
	 */
	String SCENE_PROPERTY_KEY	= "$SCENE";
	
	/**
	 * Prefix of property that will store steps count.
	 */
	String STEP_PROPERTY_PREFIX	= "$STEP";
	
	/**
	 * Prefix of property that will store step's delay.
	 */
	String DELAY_PROPERTY_PREFIX= "$DELAY";
	
	/**
	 * Property that will store/retrieve the information if the scene is 
	 * released or not. Is stored for some specific scenes, like
	 * standard scenes.
	 */
	String RELEASED_PROPERTY	= "$RELEASED";
	
	/**
	 * State - invalid - set when automation manager fails.  
	 */
	int STATE_INVALID= -1; 
	/**
	 * State - empty scene.  
	 */
	int STATE_EMPTY = 0;
	
	/**
	 * State - stopped.  
	 */
	int STATE_STOPPED = 1;
	
	/**
	 * State - running/active.  
	 */
	int STATE_STARTED = 2;
	
	/**
	 * State - used when only delays are active/the scene is paused.  
	 */
	int STATE_PAUSED = 3;
	
	/**
	 * State - saving into DataPoints values.  
	 */
	int STATE_SAVE = 4;
	
	
	/**
	 * Type - the scene is enabled. It is used by
	 * scene providers to manage the usage of a scene in the UI. 
	 */
	int TYPE_ENABLED = 0x01;
	
	/**
	 * Type - the scene is not allowed to be changed.
	 */
	int TYPE_WRITEPROTECTED = 0x02;
	
	/**
	 * Type - the scene is subscene of currently edited scene. It won't be 
	 * allowed to open.
	 */
	int TYPE_SUBSCENE = 0x03;
	
	
	/**
	 * Indicates that {@link Scene#saveScene(ScenesCommandInfo[])} succeeded
	 */
	int STORE_ALLOWED = 0x01;
	/**
	 * Indicates that {@link Scene#saveScene(ScenesCommandInfo[])} succeeded,
	 * but automation ignored the save operation
	 */
	int STORE_IGNORE = 0x02;
	
	/**
	 * Returns the identifier of the scene this is belonging to.
	 * 
	 * @return the identifier of the scene this is belonging to.
	 */
	int getAppInstanceId();
	
	/**
	 * @return automation application type
	 */
	String getApplicationType();
	
	/**
	 * Returns the scene number representing the scene in the automation.
	 * 
	 * @return the automation/"desktop" identifier of the scene.
	 */
	int getSequenceId();
	
	/**
	 * Returns true if the given fullId is the full id of this scene.
	 * 
	 * @param fullId the id to check.
	 * @return true if the passed id is same as this scenes, false otherwise
	 */
	boolean isSameFullId(String fullId);
	
	/**
	 * Saves the information about the scene in the automation.
	 * <p>
	 * <b>Note:</b>this method must be not invoked from the automation thread.
	 * For example it must be not invoked from 
	 * com.zalnoren.mbs.service.automation.command.Function#execute(CommandEvent).
	 * The reason is that to prevent automation to get out of memory.
	 * </p>
	 * 
	 * @param scenseCommands array with scene's commands
	 * @throws CycleException if cycle has been found
	 */
	void saveScene(ScenesCommandInfo[] scenseCommands) throws CycleException;
	
	
	/**
	 * @return scene name 
	 */
	String getDisplayName();
	
	
	/**
	 * @return array with scene's commands
	 */
	ScenesCommandInfo[] getCommands();

	
	/**
	 * starts scene 
	 */
	void start();
	
	/**
	 * starts scene 
	 * 
	 * @param restart if true and scene is running stops it first and then starts 
	 */
	void start(boolean restart);
	
	/**
	 * stops scene 
	 */
	void stop();
	
	/**
	 * pauses scene 
	 */
	void pause();

	
	/**
	 * resumes scene 
	 */
	void resume();
	
	/**
	 * it is used for standard scenes
	 * 
	 * @return the scene is standard
	 */
	boolean isStandard();
	
	
	/**
	 * @return remaining time
	 */
	long getRemainingTime();
	
	
	/**
	 * @return total time
	 */
	long getTotalTime();
	
	/**
	 * @return the scene's state
	 */
	int getState();
	
	
	/**
	 * Checks if a scene running or paused.
	 * 
	 * @return true if the scene is is started or paused.
	 * @see #getState()
	 */
	boolean isActive();
	
	/**
	 * Returns true if the scene is released.
	 * The scene is released if it is standard and its release value is true 
	 * or if it is not standard and its scene is released too.  
	 * 
	 * @return true if the scene is released.
	 */
	boolean isReleased();
	
	/**
     * Sets whether the scene is active or not.
     * <p>
     * Note: this method must be invoked from methor automationStateChanged of
	 * the specific automation manager implementation for the scene type.
     * 
	 * @param active the active state of the scene.
     */
	void setActive(boolean active);
	
	/**
	 * Returns the value of the named scene property or null if no such 
	 * property is set.
	 * 
	 * @param name the name of the property.
	 * @return the property value or null if not found.
	 */
	Object getProperty(String name);
	
	/**
	 * teach-in automation commands 
	 * the method is used only for standard scenes
	 */
	void teachIn();
	
	/**
	 * Sets old state of the scene. 
	 * 
	 * @param oldState the state.
	 * @see #getOldState()
	 */
	void setOldState(int oldState);

	/**
	 * Returns the old state if the scene is standard. 
	 * Is used in the process of teach in.
	 * 
	 * @see #setOldState(int)
	 * @return the old state of the scene. 
	 */
	int getOldState();

	/**
	 * Sets old remaining time of the scene. 
	 * 
	 * @param oldRemTime the remaining time.
	 */
	void setOldRemainingTime(String oldRemTime);

	/**
	 * Returns the old remaining time of the scene. 
	 * 
	 * @return the old remaining time of the scene. 
	 */
	String getOldRemainingTime();
	
}
