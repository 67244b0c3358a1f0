package com.zennotec.cp.impl.app.scenes;

/**
 * Thread that does the teach in of a specific standard scene.
 * 
 */
class TeachInThread extends Thread {

	/**
     * scene instance.
	 */
	private final SceneImpl scene;
	

	/**
	 * Constructor
	 * 
	 * @param scene scene instance
	 * @param threadName the name of the thread
	 */
	TeachInThread(SceneImpl scene, String threadName) {
		// Constructing only names the thread; the teach-in begins when the caller invokes start(),
		// not here.
		super(threadName);
		this.scene = scene;
	}

	/**
	 * do the teach in
	 */
	public void run() {
		// The boolean true selects the variant run on this background thread; its meaning is
		// defined in SceneImpl.
		scene.teachIn(true);
	}
	
}
