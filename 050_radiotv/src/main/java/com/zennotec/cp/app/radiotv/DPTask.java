package com.zennotec.cp.app.radiotv;

/**
 * <p>
 * Structure to hold information for DataProvider tasks
 * </p>
 * 
 */
public class DPTask {
  /**
   * id of DataProvider
   */
	int dpId;
	/**
	 * sent data
	 */
	Object data;

	/**
	 * if the tasks are from the same DataProvider and
	 * have same data
	 */
  public boolean equals(Object obj) {
		if (!(obj instanceof DPTask))
			return false;

		DPTask task = (DPTask)obj;

		// Throws NullPointerException when this task's data is null. Because hashCode is not
		// overridden, equal tasks may hash differently.
		return (dpId == task.dpId) && data.equals(task.data);
	}

	DPTask(int dpId, Object data) {
		this.dpId = dpId;
		this.data = data;
	}
}
