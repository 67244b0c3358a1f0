/*
 * Stand-in for the maker's web GUI framework
 * (org.welnetra.services.wgui.validator.LongMinMaxValidator): a long integer between a minimum
 * and a maximum, both included.
 */
package org.welnetra.services.wgui.validator;

public class LongMinMaxValidator implements Validator {

  private final long min;
  private final long max;

  public LongMinMaxValidator(long min, long max) {
    this.min = min;
    this.max = max;
  }

  public void validate(Object input) throws ValidationException {
    if (input == null) {
      throw new ValidationException("The input value is null!");
    }
    long value;
    try {
      value = input instanceof Number ? ((Number) input).longValue() : Long.parseLong(input.toString().trim());
    } catch (NumberFormatException e) {
      throw new ValidationException("Not an integer: " + input);
    }
    if (value < min || value > max) {
      throw new ValidationException(value + " is not in [" + min + ", " + max + "]");
    }
  }
}
