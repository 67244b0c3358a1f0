/*
 * Keeps per-message read flags in the activator's custom database, stored under each message id.
 * init marks in-memory messages read when their id is stored and deletes stored ids that have no
 * matching message. setRead stores the flag for one id, and clear issues a delete on the empty
 * path. Each method fetches the database from the activator on every call and returns quietly when
 * it is null, and storage errors are logged and posted as a warning.
 */
package com.zennotec.cp.app.email.impl;

import com.zalnoren.mbs.services.db.DB;

import java.util.Hashtable;

public class EMailDatabase {
   private Activator activator;

   public EMailDatabase(Activator activator) {
      this.activator = activator;
   }

   public void dispose() {
      activator = null;
   }

   public void clear() {
      DB db = activator.getDB();
      if (db == null) {
         return;
      }
      try {
         db.delete(new String[] {});
      } catch (Exception e) {
         Logger.error("Failed to delete", e);
         activator.showErrorDialog("EMail.Message.IO_ERRORS_WHILE_STORING");
      }
   }

   public void init(Hashtable messages) {
      DB db = activator.getDB();
      if (db == null) {
         return;
      }

      try {
         // The listed keys are the ids under which setRead stored flags, so the Hashtable must be
         // keyed by the same ids, for example those from EMailMessage.getMessageId.
         String[] mailIds = db.list(new String[] {}, (byte) 2);
         for(int k = 0; k < mailIds.length; k++) {
            EMailMessage mail = (EMailMessage) messages.get(mailIds[k]);
            if(mail != null) {
               mail.setRead();
            }else{
               // drop stored ids of messages that are no longer present
               db.delete(new String[] {mailIds[k]});
            }
         }
              
      } catch (Exception e) {
         Logger.error(e.getMessage(), e);
         activator.showErrorDialog("EMail.Message.IO_ERRORS_WHILE_STORING");
      }
   }

   public void setRead(String mailId) {
      DB db = activator.getDB();
      if (db == null) {
         return;
      }
      try {
         db.setValue(new String[] { mailId, "read" }, Boolean.TRUE,
               (byte) 10);
      } catch (Exception e) {
         Logger.error(e.getMessage(), e);
         activator.showErrorDialog("EMail.Message.IO_ERRORS_WHILE_STORING");
      }
   }
}
