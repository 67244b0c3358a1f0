package com.zennotec.cp.impl.sys.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.astro.AstroHandler;

import java.util.TimeZone;

import org.junit.Test;

public class AstroHandlerTest {

  private static final int MINUTES = 60;

  /** Sunrise and sunset in Munich on 21 June (day 172): 05:12 and 21:17 summer time. */
  @Test
  public void sunriseAndSunsetForAPlaceAndDay() {
    AstroHandler astro = Panel.service(AstroHandler.class);
    astro.setAstroConfiguration(48.137, 11.575, TimeZone.getTimeZone("Europe/Berlin"));
    assertEquals(5 * 3600 + 12 * 60, astro.getSunriseTime(172), 10 * MINUTES);
    assertEquals(21 * 3600 + 17 * 60, astro.getSunsetTime(172), 10 * MINUTES);
  }

  /** A winter day in standard time: 1 January (day 1) in Munich, 08:04 and 16:28. */
  @Test
  public void winterDayInStandardTime() {
    AstroHandler astro = Panel.service(AstroHandler.class);
    astro.setAstroConfiguration(48.137, 11.575, TimeZone.getTimeZone("Europe/Berlin"));
    assertEquals(8 * 3600 + 4 * 60, astro.getSunriseTime(1), 10 * MINUTES);
    assertEquals(16 * 3600 + 28 * 60, astro.getSunsetTime(1), 10 * MINUTES);
  }

  /** A morning time follows the sunrise from one day to another, an evening time the sunset. */
  @Test
  public void targetTimeFollowsSunriseOrSunset() {
    AstroHandler astro = Panel.service(AstroHandler.class);
    astro.setAstroConfiguration(48.137, 11.575, TimeZone.getTimeZone("Europe/Berlin"));
    int morning = 7 * 3600;
    assertEquals(morning + astro.getSunriseTime(153) - astro.getSunriseTime(122),
        astro.getTargetTime(122, morning, 153));
    int evening = 19 * 3600;
    assertEquals(evening + astro.getSunsetTime(336) - astro.getSunsetTime(306),
        astro.getTargetTime(306, evening, 336));
  }

  @Test
  public void refusesToCalculateWithoutAPlace() {
    try {
      new AstroHandlerImpl().getSunriseTime(1);
      fail("no place configured");
    } catch (RuntimeException expected) {
    }
  }
}
