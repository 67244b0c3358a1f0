/*
 * Checked exception that carries only a message, with no chained cause.
 */
package com.zennotec.cp.app.gui.image.decoder;

public class BadIcoResException extends Exception {
  public BadIcoResException(String msg) {
    super(msg);
  }
}
