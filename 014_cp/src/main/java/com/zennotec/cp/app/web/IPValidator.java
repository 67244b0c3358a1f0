package com.zennotec.cp.app.web;

import java.util.StringTokenizer;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * Validates IP values.
 * 
 *
 */
public class IPValidator
	implements Validator
{
	//index 0-1(first), index 2-3(second), index 4-5(third), index 6-7 (last) 
	private int[] allowed;
	
	/**
	 * Creates the validator for range between [0-255].
	 */
	public IPValidator()
	{
		// Default bounds allow 0..255 in every octet.
		allowed = new int[]{0,255,0,255,0,255,0,255};
	}
	
	/**
	 * Creates a validator for given <i>allowedRanges</i>.
	 * Indices to be used:
	 * <ul>
	 *   <li>index 0-1(first)</li>
	 *   <li>index 2-3(second)</li>
	 *   <li>index 4-5(third)</li>
	 *   <li>index 6-7 (last)</li>
	 * </ul> 
	 * @param allowedRanges the allowed ranges.
	 */
  	public IPValidator( int[] allowedRanges )
	{
		// The array must hold 8 entries (min, max per octet) or validate() indexes past its end.
		this.allowed = allowedRanges;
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
	  
		if( input instanceof String )
		{
			String value = (String) input;
			if( value.length() > 15 ) throw new ValidationException("Invalid IP value!");
	
			StringBuffer sb = new StringBuffer();
			// StringTokenizer skips empty tokens, so "1..2.3" yields 3 tokens and is rejected by
			// the count check.
			StringTokenizer st = new StringTokenizer(value, ".");
			if ( st.countTokens() != 4 ) throw new ValidationException("Invalid IP value!");
			int tokens = 0;
			while ( st.hasMoreTokens() ) 
			{
				String ip = st.nextToken();
				if ( ip.length() > 3 ) throw new ValidationException("Invalid IP value!");
	
				try
				{
					int ipvalue = Integer.parseInt(ip);
					if( (ipvalue < allowed[tokens*2]) || (ipvalue > allowed[tokens*2+1])) 
			  			throw new ValidationException("Invalid IP value!");
	
					sb.append(ipvalue);
					if ( ++tokens < 4 ) 
					{
						sb.append(".");
					}
				}
				catch(NumberFormatException nfe)
				{
					throw new ValidationException("Invalid IP value!");
				}
			}
			if (!value.equals(sb.toString()) ) throw new ValidationException("Invalid IP value!");
		}
	}
}
