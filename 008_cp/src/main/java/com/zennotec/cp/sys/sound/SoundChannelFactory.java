/*
 * Gives out sound channels by name and tracks which one is active.
 */
package com.zennotec.cp.sys.sound;

public interface SoundChannelFactory {

    public SoundChannel getChannelInstance(String instanceName);

    public SoundChannel getActive();

    public void setActive(String channelId, String requester);
}
