/*
 * Stand-in for the maker's web GUI framework
 * (org.welnetra.services.wgui.validator.DoubleMinMaxValidator): a number between a minimum and
 * a maximum, both included.
 */
package org.welnetra.services.wgui.validator;

public class DoubleMinMaxValidator implements Validator {

  private final double min;
  private final double max;

  public DoubleMinMaxValidator(double min, double max) {
    this.min = min;
    this.max = max;
  }

  public double getMinimum() {
    return min;
  }

  public double getMaximum() {
    return max;
  }

  public void validate(Object input) throws ValidationException {
    if (input == null) {
      throw new ValidationException("The input value is null!");
    }
    double value;
    try {
      value = input instanceof Number ? ((Number) input).doubleValue() : Double.parseDouble(input.toString().trim());
    } catch (NumberFormatException e) {
      throw new ValidationException("Not a number: " + input);
    }
    if (Double.isNaN(value) || value < min || value > max) {
      throw new ValidationException(value + " is not in [" + min + ", " + max + "]");
    }
  }
}
