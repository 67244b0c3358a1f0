package com.zennotec.cp.app.babyminder.impl;

/**
 * Holds per-host state for a receiver: its host name, whether it is subscribed, and a counter.
 */
public class ReceiverClient 
{

	/* Constants. */
	public static final boolean DEFAULT_SUBSCRIBED = false;

	
	/* Private member variables. */
	private String name;
	private boolean isSubscribed;
  private int count;
	
	
	/** Create a new BabyMinder receiver. */
	public ReceiverClient(String hostName)
	{
		this.name = hostName;
		// A new receiver always starts unsubscribed.
		this.isSubscribed = DEFAULT_SUBSCRIBED;
    this.count = 0;
	}
	
	/** Return the host name of the receiver. */
	public String getName()
	{
		return name;
	}
	
	/** Returns true if the CP panel is subscribed. */
	public boolean isSubscribed()
	{
		return isSubscribed;
	}
	
	/** Sets the subscribed state of the CP panel. */
	void setSubscribed(boolean isSubscribed)
	{
		// Package-private, so only classes in this package can change the subscription.
		this.isSubscribed = isSubscribed;
	}

  /**
   * @return Returns the count.
   */
  public int getCount()
  {
    return count;
  }

  /**
   * @param count
   *          The count to set.
   */
  public void setCount(int count)
  {
    // No range check is done; the counter is whatever the caller sets.
    this.count = count;
  }

}
