/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.validator.Validator):
 * checks an input value.
 */
package org.welnetra.services.wgui.validator;

public interface Validator {

  /** Throws ValidationException when the value is not valid. */
  void validate(Object input) throws ValidationException;
}
