package com.zennotec.cp.app.web;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * Validates email addresses.
 * 
 *
 */
public class EMailValidator
	implements Validator
{
	/**
	 * Characters a user name may hold besides letters and digits.
	 */
	private static final char[] allowedUserNameChars = // user-name = [A-Za-z0-9\-_.+%]+
	{
		'\\','.','_','%','+','-',
	};

	/**
	 * Characters the server part before the last dot may hold besides letters and digits.
	 */
	private static final char[] allowedMailServerChars = // string = [A-Za-z0-9\-.]+
	{
		'\\','.','-',
	};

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
			String mail = (String)input;
			int at = mail.indexOf( "@" );
			if ( at == -1 ) throw new ValidationException("Invalid mail");
			// An '@' as last character leaves no server part. Because the split uses the first
			// '@', any later '@' lands in the server part and fails its character check.
			if ( at == ( mail.length() - 1 ) ) throw new ValidationException("Invalid mail");
	
			String username = mail.substring( 0, at );
			if ( !validateUsername( username ) ) throw new ValidationException("Invalid mail");
	
			String mailServer = mail.substring( at + 1, mail.length() );
			if ( !validateMailServer( mailServer ) ) throw new ValidationException("Invalid mail");
		}
	}	
			
	private boolean validateUsername( String username )
	{
		if ( username.length() == 0 )
		{
			return ( false );
		};
		return ( validateChars( username, allowedUserNameChars ) );
	}
	// [A-Za-z0-9\-.]+\.[A-Za-z]{2,4}

	private boolean validateMailServer( String mailServer )
	{
		if ( mailServer.length() == 0 )
		{
			return ( false );
		};

		int dot = mailServer.lastIndexOf( "." );
		if ( dot == -1 )
		{
			return ( false );
		};
		if ( dot == ( mailServer.length() - 1 ) )
		{
			return ( false );
		};
		
		String server = mailServer.substring( 0, dot );
		if ( !validateChars( server, allowedMailServerChars ) )
		{
			return ( false );
		};
		String domain = mailServer.substring( dot + 1, mailServer.length() );
		if ( !validateDomain( domain ) )
		{
			return ( false );
		};
		return ( true );
	}

	private boolean validateDomain( String domain )
	{
		int lenght = domain.length();

		// The top-level part must have 2 to 4 characters, all letters: "de" and "info" pass,
		// "museum" and "c0m" fail.
		if ( ( lenght < 2 ) || ( lenght > 4 ) )
		{
			return ( false );
		};
		if ( domain.charAt( 0 ) == '.' )
		{
			return ( false );
		};
		int i;

		for ( i = 0; i < lenght; i++ )
		{
			if ( !Character.isLetter( domain.charAt( i ) ) )
			{
				return ( false );
			}
		};
		return ( true );
	}
	// Check to make sure characters are letters or digits,
	// or are in the list of allowed characters

	private boolean validateChars( String token, char[] allowed_chars )
	{
		for ( int i = 0; i < token.length(); i++ )
		{
			char ch = token.charAt( i );
			// Character.isLetterOrDigit also admits non-ASCII letters and digits, so this check
			// accepts more than A-Z and 0-9.
			if ( Character.isLetterOrDigit( ch ) )
			{
				continue;
			};
			boolean found = false;

			if ( allowed_chars != null )
			{
				for ( int j = 0; j < allowed_chars.length; j++ )
				{
					if ( ch == allowed_chars[j] )
					{
						found = true;
						break;
					}
				};
			};
			if ( !found )
			{
				return ( false );
			}
		};
		return ( true );
	}
}
