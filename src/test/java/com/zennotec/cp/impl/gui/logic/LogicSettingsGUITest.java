package com.zennotec.cp.impl.gui.logic;

import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.logic.LogicHandler;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.app.logic.impl.LogicTest;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.logic.ui.SchemesList;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The logic settings entry (117) of the settings screen: its dialog lists the schemes the logic
 * handler (045) holds.
 */
public class LogicSettingsGUITest {

  @After
  public void clear() {
    ((CPConfigurable) Panel.service(LogicHandler.class)).setConfig(null);
  }

  @Test
  public void theDialogListsTheSchemesOfTheHandler() throws Exception {
    LogicTest.configure();
    // the entry is there once the update after a configuration import (event id 2, after 1 as the
    // configuration manager sends them) finds it
    Hashtable<String, Object> update = new Hashtable<String, Object>();
    for (int id = 1; id <= 2; id++) {
      // The same table is reused: sendEvent delivers synchronously, so event 1 is handled before
      // its id becomes 2.
      update.put("id", Integer.valueOf(id));
      Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/update", update));
    }
    assertTrue("the settings entry is registered", Gui.waitFor(() -> {
      // getServiceReferences gives null when none is registered, hence the null check.
      ServiceReference[] refs = Panel.context().getServiceReferences(SingleEntry.class.getName(), null);
      for (int i = 0; refs != null && i < refs.length; i++) {
        if (Panel.context().getService(refs[i]) instanceof LogicSettingsEntry) {
          return true;
        }
      }
      return false;
    }));
    Gui.start(); // the skin again, after the shell handled the update
    SchemesList schemes = AlarmClockGUITest.find(Gui.call(() -> new LogicSettingsDialog()), SchemesList.class).get(0);
    boolean found = false;
    for (int i = 0; i < schemes.getElementsCount(); i++) {
      // OR'ed over all rows, so the scheme may be anywhere in the list.
      found |= ((Scheme) schemes.getElement(i)).getName().equals("CP-LOGIC#Heating");
    }
    assertTrue(found);
  }
}
