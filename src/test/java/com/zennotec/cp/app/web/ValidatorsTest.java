/*
 * Checks the web input validators against strings they must accept or reject. valid turns a
 * ValidationException into false, so each case reads as one assertion.
 */
package com.zennotec.cp.app.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * The validators of the web pages' inputs.
 */
public class ValidatorsTest {

  private static boolean valid(Validator v, String value) {
    // Any exception other than ValidationException propagates and fails the test instead of
    // counting as invalid.
    try {
      v.validate(value);
      return true;
    } catch (ValidationException e) {
      return false;
    }
  }

  @Test
  public void pinHasUpToFourDigits() {
    // Leading zeros count as digits; five digits, a letter and the empty string are rejected.
    assertTrue(valid(new PinValidator(), "0042"));
    assertFalse(valid(new PinValidator(), "12345"));
    assertFalse(valid(new PinValidator(), "12a4"));
    assertFalse(valid(new PinValidator(), ""));
  }

  @Test
  public void ipHasFourPlainOctets() {
    assertTrue(valid(new IPValidator(), "192.168.1.10"));
    assertFalse(valid(new IPValidator(), "256.1.1.1"));
    assertFalse(valid(new IPValidator(), "1.2.3"));
    // An octet with a leading zero is rejected, as are an octet above 255 and a missing fourth
    // octet.
    assertFalse(valid(new IPValidator(), "01.2.3.4"));
  }

  @Test
  public void timeIsInItsFormatAndBounds() throws Exception {
    assertTrue(valid(new TimeValidator(), "23:59"));
    assertFalse(valid(new TimeValidator(), "24:00"));
    assertFalse(valid(new TimeValidator(), "12:30:00"));
    assertTrue(valid(new TimeValidator(TimeValidator.HHMMSS_TIME_FORMAT), "12:30:00"));
    // The bounds fit seconds: 01:30 is 5400, inside 3600..7200, while 02:01 is 7260, beyond it.
    TimeValidator bounded = new TimeValidator(Integer.valueOf(3600), Integer.valueOf(7200));
    assertTrue(valid(bounded, "01:30"));
    assertFalse(valid(bounded, "02:01"));
  }

  @Test
  public void dateIsARealDayInThePattern() {
    assertTrue(valid(new DateValidator(), "31-12-21"));
    assertFalse(valid(new DateValidator(), "32-12-21"));
    assertTrue(valid(new DateValidator("dd.MM.yyyy"), "01.02.2021"));
    // With "dd.MM.yyyy", a single-digit day and month are rejected.
    assertFalse(valid(new DateValidator("dd.MM.yyyy"), "1.2.2021"));
  }

  @Test
  public void mailHasUserServerAndDomain() {
    assertTrue(valid(new EMailValidator(), "first.last+tag@mail.example.com"));
    assertFalse(valid(new EMailValidator(), "user@example"));
    assertFalse(valid(new EMailValidator(), "@example.com"));
    assertFalse(valid(new EMailValidator(), "user@example.museum"));
  }
}
