/*
 * Receives one callback, with an action type code, for each user action.
 */
package com.zennotec.cp.app.guimodel;

public interface EventInteractionListener {

  void userActionPerformed(int actionType);
}
