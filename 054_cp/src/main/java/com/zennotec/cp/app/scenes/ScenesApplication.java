package com.zennotec.cp.app.scenes;

import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;

/**
 * Is used for the communication between the scenes application service and
 * the scenes ui. Methods declared in this class are cumulative - 
 * they are the application models of all scenes providers - for user and 
 * standard scenes.
 * 
 */
public interface ScenesApplication {

	/**
	 * Application type string; sequence ids are matched against it to tell scenes sequences from
	 * others.
	 */
	public static final String TYPE = "CP-SCN";
	
	/**
	 * Providers of user and standard scenes; the index of a provider in this array is what the
	 * index-based methods below take.
	 */
	public ScenesAndSequencesProvider[] getSceneProviders();
	
	public String getSceneProviderName(ScenesAndSequencesProvider provider);
	
	public int getProviderIndex(String providerName);
	
	/**
	 * Subgroup names for the provider at the given index, as returned by getProviderIndex.
	 */
	public String[] getProviderSubgroups(int providerIndex);

	/**
	 * Scenes of one provider and one of its subgroups, both given by index.
	 */
	public Scene[] getScenes(int providerIndex, int subgroupIndex);
	
	/**
	 * Checks if the cur. scene has something to teach in.<br>
	 * It is validated if the scene is init-ed and if the dp function is 
	 * loaded and if the scene has functions to add or remove.
	 * 
	 * @return true if the scene has something to teach-in
	 */
	public boolean hasSomethingToTeachIn();
	
	
	/**
	 * Returns the functions that must be added to the scene.
	 * 
	 * @param sc the scene
	 * @return null if there are no functions to add.
	 */
	public ScenesCommandInfo[] getFunctionsToAdd(Scene sc);
	
	
	/**
	 * Is used for updating the view of the scene's functions. 
	 * Is must reflect the state of the automation commands.
	 * 
	 * @param sc the currently edited scene
	 * @return true if functions loading is performed
	 */
	public boolean areFunctionsLoaded(Scene sc);
	
	/**
	 * Load the functions that are included in the scene.
	 * 
	 * @param sc the currently edited scene
	 */
	public void loadFunctions(Scene sc); 
	
	/**
	 * Must clear all DP functions that has been loaded.
	 * 
	 * @see #loadFunctions(Scene)
	 */
	public void clearLoadedFunctions();
	
}
