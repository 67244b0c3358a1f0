/*
 * Runs teachIn(true) on the given scene inside its own named thread.
 */
package com.zennotec.cp.app.scenes.impl;

class TeachInThread extends Thread {
	private final SceneImpl sceneImpl;
	TeachInThread(SceneImpl sceneImpl, String tName) {
		super(tName);
		this.sceneImpl= sceneImpl;
	} 
	public void run () {
		sceneImpl.teachIn(true);
	}
}
