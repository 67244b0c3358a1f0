/*
 * Stand-in for the maker's progress monitor interface (com.zalnoren.mbs.services.pm): the mail
 * client reports the units of a task through it.
 */
package com.zalnoren.mbs.services.pm;

public interface ProgressMonitor {

  void startTask(String taskName, int maxUnits);

  void changeTaskName(String newTaskName);

  void workPerformed(int workPerformed);

  void done();

  String getTaskName();

  int getWorkPerformed();

  boolean isCanceled();

  void setCanceled(boolean canceled);
}
