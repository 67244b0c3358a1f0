/*
 * Callbacks for refreshing the mail list, marking a message read, attaching a full-screen view and
 * switching sound.
 */
package com.zennotec.cp.app.email.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;

/**
 * E-mail listener.
 * 
 */
public interface EMailListener {
   public void updateEMailList();

   public void setRead(EMailMessage message);

   public void setView(KFullScreenApplication view);

   public void changeSoundLevel(boolean audioOn);
}
