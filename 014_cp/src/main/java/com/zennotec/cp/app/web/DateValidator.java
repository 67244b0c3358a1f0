package com.zennotec.cp.app.web;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * Validates date values.
 * <p>Possible date pattern can be <i>dd-MM-yy</i>,
 * <i>dd-MM-yyyy</i>, <i>dd.MM.yy</i> and <i>dd.MM.yyyy</i>.
 * 
 *
 */
public class DateValidator
	implements Validator
{
	private static final String DEFAULT_PATTERN = "dd-MM-yy";
	
	private String pattern = null;
	
	private SimpleDateFormat dateFormatter = null;

	/**
	 * Creates the Validator with default date pattern.
	 */
	public DateValidator()
	{
		setPattern(DEFAULT_PATTERN);
	}

	/**
	 * Creates the validator.
	 * @param pattern the date pattern.
	 */
	public DateValidator(String pattern)
	{
		// A null pattern leaves dateFormatter null; validate() then fails inside its try and
		// always reports an invalid date.
		this.pattern = pattern;
		if( pattern != null )
		{
			dateFormatter = new SimpleDateFormat(pattern);
		}
	}

	/**
	 * Sets the date pattern.
	 * @param pattern the date pattern.
	 */	
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
		dateFormatter = new SimpleDateFormat(this.pattern);
	}

	/**
	 * Validates the <i>input</i> value. If the value 
	 * is not valid {@link ValidationException} is thrown.
	 * @param input the input value.
	 * @exception ValidationException if the input value is not
	 * valid.
	 * @see org.welnetra.services.wgui.validator.Validator#validate(java.lang.Object)
	 */
	public void validate(Object input) 
   		throws ValidationException
	{
		if( input == null ) throw new ValidationException("The input value is null! ");
		
		// Non-String inputs are accepted without checks.
		if( input instanceof String )
		{
			String date = (String)input;
			try
			{
				// Parsing then reformatting and comparing rejects values that lenient parsing
				// would roll over. For example, "42-12-12" parses to a January date and reformats
				// differently. It also requires zero padding, so "1-2-03" fails against
				// "01-02-03".
				Date d = dateFormatter.parse(date);
				String formated = dateFormatter.format(d);//lenient parsing accepts e.g. 42-12-12
				if(!formated.equals(date) )
				{
					throw new Exception("NO VALID");
				}
			}
			catch(Exception e)
			{
				throw new ValidationException("Invalid date value!");
			}
		}
	}
}
