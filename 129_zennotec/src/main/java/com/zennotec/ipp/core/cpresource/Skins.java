package com.zennotec.ipp.core.cpresource;

/**
 * Types of IPP skins and their information.
 * The skin file name is derived from the entry name, but it can be overridden by the file name given to the entry.
 *
 */
public enum Skins {
	BLUE( 1, null ),
	BLACK( 2, null ),
	/**
	 * BRIGHT is matched through the file name LIGHT, so a "light.*" file maps to it and "bright.*"
	 * does not.
	 */
	BRIGHT( 3, "LIGHT" );

	/** id of skin */
	int id;
	/** file name of skin */
	String fileName;

	Skins( final int id, final String fileName ) {
		this.id = id;
		this.fileName = fileName;
	}

	/**
	 * Get the skin enum entry for the given file name (usually taken from a skin file directory)
	 * 
	 * @param fileName file name of skin 
	 * @return corresponding skin enum entry or null if not matching any
	 */
	public static Skins forString( final String fileName ) {
		Skins res = null;
		// use the file name of the entry if given, otherwise the entry name
		for( final Skins s : Skins.values() ) {
			// The fileName override replaces the constant's name for matching, so the name itself
			// no longer matches.
			final String alias = s.fileName == null ? s.name() : s.fileName;
			// An exact, case-sensitive match; callers upper-case the name first.
			if( fileName.equals( alias ) ) {
				res = s;
				break;
			}
		}
		return res;
	}
}
