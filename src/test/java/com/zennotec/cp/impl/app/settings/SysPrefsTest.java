package com.zennotec.cp.impl.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.settings.SystemSettings;

import org.junit.Test;

/**
 * The system preferences service (CP-SYS-PREFS) as the launcher starts it.
 */
public class SysPrefsTest {

  static CPSysPrefsService service() throws InterruptedException {
    // Up to 300 × 100 ms = 30 s for CP-SYS-PREFS to register; null if it never does.
    for (int i = 0; i < 300; i++) {
      SystemSettings settings = Panel.service(SystemSettings.class);
      if (settings != null) {
        return (CPSysPrefsService) settings;
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** A place and time zone applied as the settings screen applies them: Vienna, sunrise 04:53 on 21 June. */
  @Test
  public void appliedPlaceAndTimeZoneReachTheAstroHandlerAndAreStored() throws Exception {
    CPSysPrefsService prefs = service();
    assertNotNull("CP-SYS-PREFS registers the system settings", prefs);
    ConfigNode config = prefs.getConfig();
    config.setProperty("ASTRO_LATITUDE", Double.valueOf(48.208));
    config.setProperty("ASTRO_LONGITUDE", Double.valueOf(16.373));
    config.setProperty("TIMEZONE", "Europe/Vienna");
    // the panel's own clock, no time server
    config.setProperty("SOURCE_SYNC_TIME", Byte.valueOf((byte) 1));
    prefs.applySystemPreferences(config);
    assertEquals("Europe/Vienna", prefs.getTimeZone().getID());
    assertEquals(48.208, prefs.getLatitude(), 0.0001);
    // 04:53 is 17580 s after midnight; day 172, counting 1 January as 1, is 21 June in a non-leap
    // year; 600 s allows 10 minutes either way.
    assertEquals(4 * 3600 + 53 * 60, Panel.service(AstroHandler.class).getSunriseTime(172), 600);
    // what was applied is stored: a reload from the database brings it back
    prefs.getConfig().setProperty("ASTRO_LATITUDE", Double.valueOf(0));
    prefs.reload();
    assertEquals(48.208, prefs.getLatitude(), 0.0001);
  }
}
