package com.zennotec.cp.app.web;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * The PIN validator.
 * <p>The pin value <i>input</i> should be between[0000-9999] inclusively.
 * 
 *
 */
public class PinValidator
	implements Validator
{	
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
		if ( input instanceof String ) 
		{
			String val = ( String ) input;
			// At most 4 characters, so "0000" is accepted (as 0) but "00000" is not.
			if(( val.length() > 4 ) )
			{
				 throw new ValidationException("Wrong pin value!");
			}
			for ( int i = 0; i < val.length(); i++ ) 
			{
				// An empty string passes this loop, but parseInt then throws, so it is still
				// rejected.
				if ( !Character.isDigit( val.charAt( i ) ) )
				{
					throw new ValidationException("Wrong pin value!");
				}
			}
	
			try 
			{
				int pin = Integer.parseInt( val );
				if ( ( pin < 0 ) || ( pin > 9999 ) )
				{
					throw new ValidationException("Wrong pin value!");
				}
			} 
			catch ( NumberFormatException e ) 
			{
				throw new ValidationException("Wrong pin value!");
			}
		}
	}
}
