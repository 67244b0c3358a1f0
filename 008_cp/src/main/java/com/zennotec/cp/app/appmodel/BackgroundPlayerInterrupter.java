package com.zennotec.cp.app.appmodel;

/**
 * Something identified by type and instance id that interrupts a background player.
 */
public interface BackgroundPlayerInterrupter
{
	public String getType();
	/*
	 * The instance ID of the program to
	 * be played in the background.
	 */
	public int getInstanceId();
}
