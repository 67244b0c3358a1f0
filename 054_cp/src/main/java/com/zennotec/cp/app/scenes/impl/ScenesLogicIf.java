/*
 * Operations the scene list GUI uses: list providers, their subgroups and their scenes by index,
 * collect commands that can be added, and check for or wait on function loading.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.scenes.impl.gui.ListScenesGUI;

public interface ScenesLogicIf {

	public String[] getSceneProviders();
	public int getProviderIndex(String providerType);
	public String[] getProviderSubgroups(int providerIndex);
	public Scene[] getScenes (int providerIndex, int subgroupIndex);

	public ScenesCommandInfo[] getFunctionsToAdd(Scene scene);
	
	public boolean hasSomethingToTeachIn();

	public boolean isFunctionsLoaded (Scene scene);
	public void showWaitDialog (ListScenesGUI scenesGUI);
}
