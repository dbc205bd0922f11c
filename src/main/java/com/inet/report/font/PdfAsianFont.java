package com.inet.report.font;

import com.inet.lib.collections.IntList;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportHelper;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.awt.FontMetrics;

/**
 * This font represents an Asian font in the pdf output.
 */
public final class PdfAsianFont extends BaseFont2 {

	/***
	 * Switch for additional debug output.
	 */
	private static final boolean DEBUG = false;

	/***
	 * The ascent from the AFM files.
	 */
	private static final int[] ASCENT_TABLE = { 723, 752, 752, 752, 880, 880, 880 };

	/***
	 * The descent from the AFM files.
	 */
	private static final int[] DESCENT_TABLE = { -241, -271, -221, -221, -120, -120, -120 };

	/***
	 * The leading from the AFM files.
	 */
	private static final int[] LEADING_TABLE = { 709, 737, 737, 737, 880, 880, 880 };

	/***
	 * The ascent for a font. This value is calculated in the constructor.
	 */
	private final int ascent;

	/***
	 * The descent for a font. This value is calculated in the constructor.
	 */
	private final int descent;

	/***
	 * The leading for a font. This value is calculated in the constructor.
	 */
	private final int leading;

	/***
	 * The metrics of the java font which are used for the char widths.
	 */
	private FontMetrics metrics;

	/***
	 * A list of int values, not used by this font.
	 */
	private IntList widths;

	/***
	 * The postScriptName of the font.
	 */
	private final String postScriptName;

	/***
	 * The bytes of the font name. This is initialized in the constructor.
	 */
	private byte[] nameBytes;

	/***
	 * The index of the font in the different names arrays.
	 */
	private int encodingIndex;

	/***
	 * The available names of the fonts. <br>
	 * Each name corresponds to an entry in the arrays <code>ASCENT_TABLE</code>,
	 * <code>DESCENT_TABLE</code> and <code>LEADING_TABLE</code>.
	 */
	private final static String[] FONT_NAMES = { "Ryumin-Light", "GothicBBB-Medium", "ChinGo-Medium", "MHei-Medium",
			"STSongStd-Light-Acro", "MSungStd-Light-Acro", "HYSMyeongJoStd-Medium-Acro" };

	/***
	 * Description of the different available encoding in the FONT_NAMES array. The way to access
	 * them is by the <code>encodingIndex</code> attribute.
	 */
	private final static String[] ENCODING_DESCRIPTIONS = { " Japan Encoding", // 0
			"", // 1
			"", // 2
			"", // 3
			" Simplified Chinese Encoding", // 4
			" Traditional Chinese Encoding", // 5
			" Korean Encoding", // 6
			" Thai Encoding" // 7
	};

	/***
	 * The names of the charsets, for which the different encodings can be used.
	 */
	private final static String[] CHARSET_NAMES = { "Cp932", "Cp932", "Cp936", "Cp936", "Cp936", "Cp950", "Cp949",
			"Cp874" };

	/***
	 * If not set to -1, this is the encoding which has been detected already.
	 */
	private static int cachedEncoding = -1;

	/***
	 * The index which is used as the default encoding, if none can be detected.
	 */
	private static final int DEFAULT_ENCODING_INDEX = 0;

	/***
	 * Creates a new asian font as a java font.
	 * @param encoding the name of the pdf font
	 * @param javaFont a name of a java font
	 * @param style style
	 * @param size size
	 */
	public PdfAsianFont( String encoding, String javaFont, int style, int size ) {
		super( encoding, style, size );
		// Spaces become hyphens, so a name given as "Ryumin Light" matches the FONT_NAMES entry
		// "Ryumin-Light".
		postScriptName = encoding.replace( ' ', '-' );
		// Must run before the metric lines below, which index all three tables with encodingIndex.
		selectFontEncoding();
		// Table values are per 1000 units of font size, and +500 rounds. For size 12:
		// (723*12+500)/1000 = 9176/1000 = 9.
		ascent = ( ASCENT_TABLE[encodingIndex] * size + 500 ) / 1000;
		leading = ( LEADING_TABLE[encodingIndex] * size + 500 ) / 1000;
		// Descent stays negative. Integer division truncates toward zero, so for size 12
		// (-241*12+500)/1000 = -2392/1000 = -2.
		descent = ( DESCENT_TABLE[encodingIndex] * size + 500 ) / 1000;
		// Char widths come from this Java font, which is always created with style 0. Ascent,
		// descent and leading come from the tables above.
		metrics = FontRegistry.getFontMetrics( FontRegistry.getFont( javaFont, 0, size ) );
	}

	/***
	 * This method returns the asian char width for a char.
	 * 
	 * @param c char to get the width for
	 * @return Returns the width of a <code>char</code>.
	 */
	@Override
	public final int charWidth( char c ) {
		return metrics.charWidth( c );
	}

	/***
	 * Returns the ascent from the AFM files.
	 * @return the ascent scaled to the font size
	 */
	@Override
	public final int getAscent() {
		return ascent;
	}

	/***
	 * Returns the descent from the AFM files.
	 * @return the descent scaled to the font size
	 */
	@Override
	public final int getDescent() {
		return descent;
	}

	/***
	 * Returns the leading from the AFM files.
	 * @return the leading scaled to the font size
	 */
	@Override
	public final int getLeading() {
		return leading;
	}

	/***
	 * Tries to select the best encoding for the used font.
	 */
	private final void selectFontEncoding() {
		// search the font name in the known names
		int index = 0;
		// Exact, case-sensitive match against the known names. The resulting index selects the row
		// used in all three metric tables.
		while( index < FONT_NAMES.length && !postScriptName.equals( FONT_NAMES[index] ) ) {
			index++;
		}

		// not found: use the configured encoding or the default
		if( index == FONT_NAMES.length ) {
			// An unknown name falls back to the configured encoding, which is cached after the
			// first lookup.
			index = detectAsianEncoding();
			if( index == FONT_NAMES.length ) {
				index = DEFAULT_ENCODING_INDEX;
			}
		}

		encodingIndex = index;
		// nameBytes always holds one of the FONT_NAMES entries, so an unknown font carries the
		// fallback name.
		nameBytes = ReportHelper.getBytes( FONT_NAMES[index] );
	}

	/***
	 * This method detects the best encoding for a not available font.
	 * @return an index of {@link #FONT_NAMES}.
	 */
	private final static int detectAsianEncoding() {
		// The result is kept in a static field shared by all instances, and the shown code never
		// resets it. The configuration is read only until a value is cached. Missing or unparsable
		// values are cached too.
		if( cachedEncoding != -1 ) {
			return cachedEncoding;
		}
		String encodingText = ReportEnvironment.config.get( ConfigProperty.pdfAsianFontEncoding.getKey() );
		if( encodingText == null ) {
			ReportHelper.info( "PdfAsianFontEncoding has not been set in the Acme Server configuration;"
					+ ENCODING_DESCRIPTIONS[DEFAULT_ENCODING_INDEX] + " will be used as a default" );
			cachedEncoding = DEFAULT_ENCODING_INDEX;
			return cachedEncoding;
		}
		int encoding;
		try {
			// Any failure to parse falls back to index 0, and that index is cached like a valid
			// result.
			encoding = Integer.parseInt( encodingText );
		} catch( Throwable ex ) {
			ReportHelper.error( "cannot parse property " + encodingText + " as integer."
					+ ENCODING_DESCRIPTIONS[DEFAULT_ENCODING_INDEX] + " will be used as a default" );
			cachedEncoding = DEFAULT_ENCODING_INDEX;
			return cachedEncoding;
		}

		// now detect the encoding
		switch( encoding ) {
			case 932: {
				cachedEncoding = 0;
				break;
			}
			case 936: {
				cachedEncoding = 4;
				break;
			}
			case 949:
			case 1361: {
				cachedEncoding = 6;
				break;
			}
			case 950: {
				cachedEncoding = 5;
				break;
			}
			default: {
				cachedEncoding = DEFAULT_ENCODING_INDEX;
				// With the default index 0, this logs Cp932.
				ReportHelper.info( "PdfAsianFontEncoding " + encoding + " not supported - default ("
						+ CHARSET_NAMES[cachedEncoding] + ") will be used" );
				break;
			}
		}

		// logging
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "Encoding for asia not embedded fonts:" + ENCODING_DESCRIPTIONS[cachedEncoding] );
		}
		return cachedEncoding;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int measureComplex( String s ) {
		return 0;
	}
}
