/*
 * Stand-in for the maker's web GUI framework
 * (org.welnetra.services.wgui.validator.IntegerMinMaxValidator): an integer between a minimum
 * and a maximum, both included.
 */
package org.welnetra.services.wgui.validator;

public class IntegerMinMaxValidator implements Validator {

  private final int min;
  private final int max;

  public IntegerMinMaxValidator(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public int getMinimum() {
    return min;
  }

  public int getMaximum() {
    return max;
  }

  public void validate(Object input) throws ValidationException {
    if (input == null) {
      throw new ValidationException("The input value is null!");
    }
    int value;
    try {
      value = input instanceof Number ? ((Number) input).intValue() : Integer.parseInt(input.toString().trim());
    } catch (NumberFormatException e) {
      throw new ValidationException("Not an integer: " + input);
    }
    if (value < min || value > max) {
      throw new ValidationException(value + " is not in [" + min + ", " + max + "]");
    }
  }
}
