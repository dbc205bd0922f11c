package com.inet.pdf.encryption;

import java.util.Hashtable;

import com.inet.viewer.messages.Messages;

/**
 * Helper functions needed to prepare passwords for password encryption.
 */

public class PdfEncryptionText {

	/**
	 * Only this exact string selects the one-byte mapping in sanitizeText; any other value, null
	 * included, goes to removeInvalidChars.
	 */
	public static final String AES128_ALGORITHM = "aes-128";//$NON-NLS-1$
	public static final String AES256_ALGORITHM = "aes-256";//$NON-NLS-1$

	// SPACE
	private static final char[] spaceChars = new char[] { '\u00a0', '\u1680', '\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005', '\u2006', '\u2007', '\u2008', '\u2009', '\u200a', '\u200b', '\u202f', '\u205f', '\u3000' };
	// Ignorable
	private static final char[] ignorableChars = new char[] { '\u00ad', '\u034f', '\u1806', '\u180b', '\u180c', '\u180d', '\u200b', '\u200c', '\u200d', '\u2060', '\ufe00', '\ufe01', '\ufe02', '\ufe03', '\ufe04', '\ufe05', '\ufe06', '\ufe07', '\ufe08', '\ufe09', '\ufe0a', '\ufe0b', '\ufe0c', '\ufe0d', '\ufe0e', '\ufe0f', '\ufeff' };
	// modifier spacing chars, numbers 24 to 31
	private static char[] modifierChars = new char[] { '\u02D8', '\u02C7', '\u02C6', '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC' };
	// numbers 128 to 160
	private static char[] cp1252Chars = new char[] {
			'\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044', '\u2039', '\u203A', '\u2212', '\u2030', '\u201E', '\u201C', '\u201D', '\u2018', '\u2019', '\u201A', '\u2122', '\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160', '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161', '\u017E', 0, '\u20AC' };

	/**
	 * Filled on the first toLatin1Text call. Each key is the character a byte 0..255 shows, and
	 * its value is that byte as a char.
	 */
	private static Hashtable<Character, Character> charMap;

	/**
	 * Removes all invalid chars from the passed text.
	 * 
	 * For AES-128 the text is converted to Latin1 comparable
	 * 
	 * @param text
	 * @param algorithm the encryption algorithm (one of {@link #AES128_ALGORITHM} or {@link #AES256_ALGORITHM})
	 * @return the sanitized string
	 * @throws IllegalArgumentException if the string contains invalid chars (depending on the algorithm)
	 */
	public static String sanitizeText( String text, String algorithm ) {
		// The constant is the receiver of equals, so a null algorithm is accepted and takes the
		// removeInvalidChars path.
		if( AES128_ALGORITHM.equals( algorithm ) ) {
			return toLatin1Text( text );
		}
		return removeInvalidChars( text );
	}

	/**
	 * Make a string Latin1 compatible with correct byte indices.
	 * 
	 * @param text text UTF-16
	 * @return the converted string
	 * @throws IllegalArgumentException when chars are invalid
	 */
	public static String toLatin1Text( String text ) throws IllegalArgumentException {
		if( charMap == null ) {
			charMap = new Hashtable<>();
			for( int i = 0; i <= 0xff; i++ ) {
				// The character that the latin1 byte represents as key
				Character key = new Character( toPdfChar( (char)i ) );
				Character value = new Character( (char)i );
				// The resulting value has now the latin1 byte index
				charMap.put( key, value );
			}
		}

		// Built from map values, not input chars, so the result holds byte indices. On success its
		// length equals the input length.
		StringBuffer result = new StringBuffer();
		StringBuffer errorChars = null;
		boolean moreChars = false;

		// Works per UTF-16 unit. Each half of a surrogate pair has no entry, so a pair reports two
		// positions.
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			Character newValue = charMap.get( new Character( c ) );
			if( newValue == null ) {
				// The first bad position goes in without a comma. Each later one adds a comma and
				// sets moreChars, which selects the plural message.
				if( errorChars == null ) {
					errorChars = new StringBuffer();
				} else {
					errorChars.append( ',' );
					moreChars = true;
				}
				// Positions are 1-based. Bad chars at indices 2 and 5 give "3,6".
				errorChars.append( i + 1 );
			} else {
				result.append( newValue.charValue() );
			}
		}

		//if a character has no Latin1 byte here then the character is an invalid one
		if( errorChars != null ) {
			// The error is raised only after the whole text is scanned, so the message lists every
			// bad position.
			throwInvalidCharError( errorChars, moreChars );
		}

		return result.toString();
	}

	/**
	 * Returns the character that is represented by the passed Latin1 byte value. When the byte value is not
	 * supported then zero is returned.
	 *
	 * @param pdfChar Latin1 byte value
	 * @return the represented character, zero if the byte value is not supported.
	 */
	private static char toPdfChar( char pdfChar ) {
		// Bytes 0x18..0x1F index modifierChars 0..7 (0x1F - 24 = 7, 8 entries). Bytes 128..160
		// index cp1252Chars 0..32 (33 entries).
		if( pdfChar < 0x18 ) {
			return pdfChar;
		}
		if( pdfChar < 0x20 ) {
			return modifierChars[pdfChar - 24];
		}
		if( pdfChar < 128 ) {
			return pdfChar;
		}
		if( pdfChar <= 160 ) {
			return cp1252Chars[pdfChar - 128];
		} else if( pdfChar > 160 && pdfChar <= 255 ) {
			return pdfChar;
		}
		// Only reached above 255, which the charMap loop never passes in.
		return 0;
	}

	/**
	 * Removes all invalid chars from the passed text.
	 * 
	 * @param text
	 * @return the sanitized string
	 * @throws IllegalArgumentException if the string contains invalid chars
	 */
	public static String removeInvalidChars( String text ) throws IllegalArgumentException {
		StringBuffer result = new StringBuffer();
		StringBuffer errorChars = null;
		boolean moreChars = false;

		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if( isControlChar( c ) //
					|| isIgnorableChar( c ) || Character.getType( c ) == Character.PRIVATE_USE //
					|| isNoncharacter( c ) //
					|| Character.getType( c ) == Character.SURROGATE //
					|| isInterlinearChar( c ) || isIdeographicDescriptionChar( c ) //
					|| isBidiControlChar( c ) || isTagChar( c ) ) {
				if( errorChars == null ) {
					errorChars = new StringBuffer();
				} else {
					moreChars = true;
					errorChars.append( ',' );
				}
				// Positions refer to the original text even when earlier chars were dropped,
				// because i indexes text, not result.
				errorChars.append( i + 1 );
			} else if( containsChar( c, spaceChars ) ) {
				result.append( ' ' );
			} else if( !containsChar( c, ignorableChars ) ) {
				result.append( c );
			}
		}

		// If a character is invalid then don't return the string
		if( errorChars != null ) {
			throwInvalidCharError( errorChars, moreChars );
		}

		// If the string contains left to right and right to left characters then don't return the string
		if( checkBidiDirection( result ) != 0 ) {
			throwCombinationError();
		}

		return result.toString();
	}

	/**
	 * Checks the string for right to left and left to right characters.
	 * 
	 * @return 0 when direction is valid, 1 when a right to left character exists but the first character is not right
	 *         to left, 2 when left to right and right to left characters exist, 3 when right to left characters exist
	 *         but the last character is not right to left
	 */
	private static int checkBidiDirection( StringBuffer result ) {
		// Returns at the first violation. An empty string, or one with only neutral chars such as
		// digits and spaces, returns 0.
		boolean firstIsRightToLeft = false;
		boolean lastIsRightToLeft = false;
		boolean rtl = false;
		boolean ltr = false;
		for( int i = 0; i < result.length(); i++ ) {
			char c = result.charAt( i );
			if( Character.getDirectionality( c ) == Character.DIRECTIONALITY_RIGHT_TO_LEFT //
					|| Character.getDirectionality( c ) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ) {
				// A right-to-left char that is not first returns 1 before the mixed check, even if
				// left-to-right chars are also present.
				if( i == 0 ) {
					// when the first character is right to left then the last one must be right to left as well
					firstIsRightToLeft = true;
				} else if( !firstIsRightToLeft ) {
					return 1;
				}
				if( i == result.length() - 1 ) {
					lastIsRightToLeft = true;
				}
				rtl = true;
			} else if( Character.getDirectionality( c ) == Character.DIRECTIONALITY_LEFT_TO_RIGHT ) {
				ltr = true;
			}

			// when the text has right to left and left to right characters then don't use the text
			if( rtl && ltr ) {
				// Right-to-left first, then a left-to-right letter returns here. A left-to-right
				// letter first, then right-to-left returns 1 instead.
				return 2;
			}
		}

		if( rtl && !lastIsRightToLeft ) {
			// For example, a right-to-left letter followed by a digit ends here, since the digit
			// is neutral.
			return 3;
		}

		return 0;
	}

	/**
	 * @return true if character is a unicode "C" category code.
	 */
	private static boolean isControlChar( char c ) {
		// Rejects codes 0..31 and 127.
		return c >= 0 && c <= 31 || c == 127;
	}

	/**
	 * @return true when the character is unicode "Cf" category code and not a space
	 */
	private static boolean isIgnorableChar( char c ) {
		// 0x206a..0x206f also match isBidiControlChar, and 0xfff9..0xfffc also match
		// isInterlinearChar. Either test alone makes them invalid.
		return c >= 128 && c <= 159 || c == 0x06dd || c == 0x070f || c == 0x180e || c == 0x200c || c == 0x200d || c == 0x2028 || c == 0x2029 || c == 0x2060 || c == 0x2061 || c == 0x2062 || c == 0x2063 || c >= 0x206a && c <= 0x206f || c == 0xfeff || c >= 0xfff9 && c <= 0xfffc;
	}

	/**
	 * @return true when a unicode noncharacter is found.
	 */
	private static boolean isNoncharacter( char c ) {
		return c >= 0xfdd0 && c <= 0xfdef || c >= 0xfffe && c <= 0xffff || c >= 0x1fffe && c <= 0x1ffff || c >= 0x2fffe && c <= 0x2ffff || c >= 0x3fffe && c <= 0x3ffff || c >= 0x4fffe && c <= 0x4ffff || c >= 0x5fffe && c <= 0x5ffff || c >= 0x6fffe && c <= 0x6ffff || c >= 0x7fffe && c <= 0x7ffff || c >= 0x8fffe && c <= 0x8ffff || c >= 0x9fffe && c <= 0x9ffff || c >= 0xafffe && c <= 0xaffff || c >= 0xbfffe && c <= 0xbffff || c >= 0xcfffe && c <= 0xcffff || c >= 0xdfffe && c <= 0xdffff || c >= 0xefffe && c <= 0xeffff || c >= 0xffffe && c <= 0xfffff || c >= 0x10fffe && c <= 0x10ffff;
	}

	/**
	 * @return true if the unicode category is Interlinear
	 */
	private static boolean isInterlinearChar( char c ) {
		// Unlike isIgnorableChar, this also rejects 0xfffd.
		return c == 0xfff9 || c == 0xfffa || c == 0xfffb || c == 0xfffc || c == 0xfffd;
	}

	/**
	 * @return true if the unicode category is Ideographic_Description_Characters
	 */
	private static boolean isIdeographicDescriptionChar( char c ) {
		return c >= 0x2ff0 && c <= 0x2ffb;
	}

	/**
	 * @return true when the bidi control char group is found.
	 */
	private static boolean isBidiControlChar( char c ) {
		return c == 0x0340 || c == 0x0341 || c == 0x200e || c == 0x200f || c == 0x202a || c == 0x202b || c == 0x202c || c == 0x202d || c == 0x202e || c == 0x206a || c == 0x206b || c == 0x206c || c == 0x206d || c == 0x206e || c == 0x206f;
	}

	/**
	 * @return true if the char c is found in the char array
	 */
	private static boolean containsChar( char c, char[] chars ) {
		// Linear scan. The lists hold under 30 entries.
		for( int i = 0; i < chars.length; i++ ) {
			if( c == chars[i] ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the unicode range of language tag chars 0xE0000 to 0xE007F is found.
	 */
	private static boolean isTagChar( char c ) {
		return c == 0xE0001 || c >= 0xE0020 && c <= 0xE007F;
	}

	/**
	 * Message argument {0} is the comma-separated 1-based position list and {1} the help text.
	 * moreChars picks the plural key.
	 */
	private static void throwInvalidCharError( StringBuffer errorChars, boolean moreChars ) {
		String helpLink = Messages.getMsg( "export.pdfEncryption.linkToHelp" ); //$NON-NLS-1$
		Object[] params = new Object[] { errorChars.toString(), helpLink };
		String exceptionMessage;
		if( moreChars ) {
			exceptionMessage = Messages.formatMessage( "export.pdfEncryption.errorChars", params ); //$NON-NLS-1$
		} else {
			exceptionMessage = Messages.formatMessage( "export.pdfEncryption.errorChar", params ); //$NON-NLS-1$
		}
		throw new IllegalArgumentException( exceptionMessage );
	}

	private static void throwCombinationError() {
		String helpLink = Messages.getMsg( "export.pdfEncryption.linkToHelp" ); //$NON-NLS-1$
		String exceptionMessage = Messages.formatMessageWithArg( "export.pdfEncryption.errorCharCombination", helpLink ); //$NON-NLS-1$
		throw new IllegalArgumentException( exceptionMessage );
	}
}
