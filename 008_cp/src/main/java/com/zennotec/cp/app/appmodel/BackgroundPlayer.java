/*
 * Control surface of a playing background item: its type and instance id, plus stop, pause and
 * resume.
 */
package com.zennotec.cp.app.appmodel;

public interface BackgroundPlayer
{
	public String getType();
	public int getInstanceId();
	public void stop();
	public void pause();
	public void resume();
}
