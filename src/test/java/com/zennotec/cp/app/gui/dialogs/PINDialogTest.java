package com.zennotec.cp.app.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;

import org.junit.Test;

/**
 * The PIN dialog's keypad builds the PIN from the touched digits: four digits enable OK and lock
 * the keypad, delete takes the last digit back.
 */
public class PINDialogTest {

  @Test
  public void keypadBuildsPin() {
    Gui.start();
    final PINDialog dialog = Gui.call(() -> {
      PINDialog pin = new PINDialog(null, null);
      pin.setLevel(1);
      return pin;
    });
    // the keypad's first children are the digit buttons 1..9, then 0
    touchDigit(dialog, 2);
    touchDigit(dialog, 0);
    touchDigit(dialog, 4);
    assertFalse(dialog.button2.isEnabled());
    touchDigit(dialog, 7);
    // The touched digits 2, 0, 4, 7 read as the number 2047, and OK is enabled only once the
    // fourth digit is in.
    assertEquals(2047, dialog.getEnteredPin());
    assertTrue(dialog.button2.isEnabled());
    // With four digits entered, the digit buttons are disabled, so no fifth digit can be added.
    assertFalse(digit(dialog, 5).isEnabled());

    Gui.touch(dialog.delete, 1, 1);
    // Delete drops the last digit, 2047 to 204, which disables OK and frees the keypad again.
    assertEquals(204, dialog.getEnteredPin());
    assertFalse(dialog.button2.isEnabled());
    assertTrue(digit(dialog, 5).isEnabled());
  }

  private static KComponent digit(PINDialog dialog, int digit) {
    // Digits 1 .. 9 are children 0 .. 8 and digit 0 is child 9, for example digit 4 maps to child
    // 3.
    return (KComponent) dialog.numpad.getChildren().get(digit == 0 ? 9 : digit - 1);
  }

  private static void touchDigit(PINDialog dialog, int digit) {
    Gui.touch(digit(dialog, digit), 1, 1);
  }
}
