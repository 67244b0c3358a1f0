/*
 * Stand-in for the maker's web GUI channel service
 * (org.welnetra.services.wgui.channel.ChannelDispatcher), registered by the wgui Activator:
 * toChannel() tells that component states changed. Here it counts the changes (getVersion); the
 * pages show the new states when they are next drawn.
 */
package org.welnetra.services.wgui.channel;

public class ChannelDispatcher {

  private volatile long version;

  public synchronized void toChannel() {
    version++;
  }

  /** The number of toChannel() calls so far. */
  public long getVersion() {
    return version;
  }
}
