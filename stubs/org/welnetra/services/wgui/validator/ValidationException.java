/*
 * Stand-in for the maker's web GUI framework
 * (org.welnetra.services.wgui.validator.ValidationException): a value a validator refused.
 */
package org.welnetra.services.wgui.validator;

public class ValidationException extends Exception {

  public ValidationException(String message) {
    super(message);
  }
}
