package com.inet.report.font;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;

/**
 * @exclude
 */
public class RtfGroupState {
	/**
	 * Group is not defined yet.
	 */
	static final int GROUP_TYPE_NOT_A_GROUP = -2;

	/**
	 * Group type is unknown yet
	 */
	static final int GROUP_TYPE_UNKNOWN = -1;

	/**
	 * Skip entries until end of group
	 */
	static final int GROUP_TYPE_SKIP = 0;

	/**
	 * This is the document, the group is the self tag
	 */
	static final int GROUP_TYPE_DOCUMENT = 1;

	/**
	 * A position.
	 */
	static final int GROUP_TYPE_POSITION = 3;

	/**
	 * In the fonttable, it is the group holding all fonts
	 */
	static final int GROUP_TYPE_FONTS = 4;

	/**
	 * The group of a font entry in the font table
	 */
	static final int GROUP_TYPE_FONT = 5;

	/**
	 * Defines the colors
	 */
	static final int GROUP_TYPE_COLORS = 6;

	/**
	 * defines the style entries
	 */
	static final int GROUP_TYPE_STYLES = 8;

	/**
	 * Checks if we have a not implemented: no picture
	 */
	static final int GROUP_TYPE_CHECK_IMPL = 10;

	/**
	 * Defines the available lists
	 */
	static final int GROUP_TYPE_LISTTABLE = 13;

	/**
	 * Defines a List
	 */
	static final int GROUP_TYPE_LIST = 14;

	/**
	 * The group of a level definition for a list.
	 */
	static final int GROUP_TYPE_LISTLEVEL = 15;

	/**
	 * The group of a list with a text level.
	 */
	static final int GROUP_TYPE_LEVELTEXT = 16;

	/**
	 * The group with numbers of a level. 
	 */
	static final int GROUP_TYPE_LEVELNUMBERS = 17;

	/**
	 * The text to print for an element of a list.
	 */
	static final int GROUP_TYPE_LISTTEXT = 20;

	/**
	 * A list item written by wordpad.
	 */
	static final int GROUP_TYPE_WORDPAD_LISTITEM = 22;

	/**
	 * The group for the list override part.
	 */
	static final int GROUP_TYPE_LISTOVERRIDE_TABLE = 24;

	/**
	 * A positioning override of a list.
	 */
	static final int GROUP_TYPE_LISTOVERRIDE = 25;

	/**
	 * Drawn shape
	 */
	static final int GROUP_TYPE_SHAPE = 55;

	/**
	 * Shape instance
	 */
	static final int GROUP_TYPE_SHAPE_INSTANCE = 56;

	/**
	 * Result of a drawn shape
	 */
	static final int GROUP_TYPE_SHAPE_RESULT = 57;

	/**
	 * Text inside a drawn shape
	 */
	static final int GROUP_TYPE_SHAPE_TEXT = 58;

	/**
	 * Picture Header
	 */
	static final int GROUP_TYPE_PICTURE = 60;

	/**
	 * Nested Picture
	 */
	static final int GROUP_TYPE_PICTURE_NESTED = 61;

	/**
	 * Picture Data
	 */
	static final int GROUP_TYPE_PICTURE_DATA = 62;

	/**
	 * Shape picture
	 */
	static final int GROUP_TYPE_SHAPE_PICTURE = 64;

	/**
	 * Data of a shape picture
	 */
	static final int GROUP_TYPE_SHAPE_PICTURE_DATA = 65;

	/**
	 * The default font name.
	 */
	static final String DEFAULT_FONT_NAME = "Times New Roman";

	/**
	 * The default alignment.
	 */
	static final int DEFAULT_ALIGNMENT = 0;

	/**
	 * The default fontSize.
	 */
	static final int DEFAULT_FONT_SIZE = 240;

	/**
	 * The border line.
	 */
	static final int BORDER_NONE = 0;

	/**
	 * The next border line.
	 */
	static final int BORDER_SINGLE = 1;

	/**
	 * the default indent
	 */
	static final int DEFAULT_INDENT = 0;

	/**
	 * Mask of the blue part of a color.
	 */
	private static final int BLUE_MASK = 0x00FF0000;

	/**
	 * Mask of the green part of a color.
	 */
	private static final int GREEN_MASK = 0x0000FF00;

	/**
	 * Mask of the red part of a color.
	 */
	private static final int RED_MASK = 0x000000FF;

	/**
	 * flags used by the picture reader.
	 */
	private boolean pictureEnabled = false;

	/**
	 * Indicates the RTF group type.
	 */
	int groupType = GROUP_TYPE_DOCUMENT; //document itself is the first group

	/**
	 * Used for a font number inside a font group.
	 */
	int fontNumber = -1;

	/**
	 * True, if the group type has been set.
	 */
	private boolean typeSet = false;

	/**
	 * The parent group.
	 */
	RtfGroupState parent;

	/**
	 * The depth of the group in the parsing tree.
	 */
	int depth;

	/**
	 * Groups read and write this parser's state directly, such as its text buffer, font table,
	 * colour table and current numeration.
	 */
	private RtfParser parser;

	/**
	 * The picture state of the parser set by this group.
	 */
	int pictureState = 0;

	/**
	 * The font index.
	 */
	int fontIndex;

	/**
	 * The font name.
	 */
	String fontName;

	/**
	 * True if the font is bold.
	 */
	boolean bold;

	/**
	 * True if the font is italic.
	 */
	boolean italic;

	/**
	 * True if the font is underlined.
	 */
	boolean underline;

	/**
	 * True if the font is strike Through.
	 */
	boolean strikeThrough;

	/**
	 * The font size.
	 */
	int fontSize;

	/**
	 * The font character set
	 */
	int charset;

	/**
	 * The alignment of the text, a number.
	 */
	int alignment;

	/**
	 * Index into the parser colour table (parser.paramList). The components below hold the colour
	 * itself.
	 */
	private int colorIndex;

	/**
	 * Each colour component is expected in 0..255. getColor packs them without masking, so a
	 * larger value would spill into the next component.
	 */
	private int red;

	private int green;

	private int blue;

	/**
	 * True if list is defined.
	 */
	boolean listPresent = false;

	/**
	 * The Indent.
	 */
	int firstLineIndent;

	/**
	 * The Indent.
	 */
	int leftIndent;

	/**
	 * The TAB position.
	 */
	int tabPosition;

	/**
	 * The copy of a list item.
	 */
	RtfListInfo list;

	/**
	 * The id of a list item.
	 */
	int listId;

	/**
	 * The override id of a list item.
	 */
	int listOverrideId;

	/**
	 * set if list is set to 0,not found or not supported
	 */
	boolean listSuppressed = false;

	/**
	 * The number of characters written instead an uncoded character.
	 */
	int unicodeSkipCount = 1;

	/**
	 * The number of characters to skip after a unicode character.
	 */
	int unicodeCharCount;

	/**
	 * Constructor for a rtf group.
	 * @param parser the parser context of the group
	 * @param parentState the parent group
	 * @param depth the depth in the parsing tree
	 */
	RtfGroupState( RtfParser parser, RtfGroupState parentState, int depth ) {
		this.parser = parser;
		parent = parentState;
		this.depth = depth;
		// Runs last, because init reads parent and, for the root group, the parser defaults.
		init();
	}

	/**
	 * To initalize a group.
	 */
	private void init() {
		// The root group starts from the parser defaults. Every other group copies its parent's
		// character, colour and list state, so changes in a child reach the parent only through
		// the explicit parent.listPresent writes. tabPosition, unicodeSkipCount, fontNumber and
		// pictureState are not copied; for example, the skip count is 1 again in each new group.
		if( parent == null ) {
			resetToDefaults();
			resetParagraphState();
		} else {
			fontIndex = parent.fontIndex;
			fontName = parent.fontName;
			bold = parent.bold;
			italic = parent.italic;
			underline = parent.underline;
			strikeThrough = parent.strikeThrough;
			fontSize = parent.fontSize;
			charset = parent.charset;

			red = parent.red;
			green = parent.green;
			blue = parent.blue;
			colorIndex = parent.colorIndex;

			alignment = parent.alignment;

			listPresent = parent.listPresent;
			firstLineIndent = parent.firstLineIndent;
			leftIndent = parent.leftIndent;
			list = parent.list;
			listId = parent.listId;
			listOverrideId = parent.listOverrideId;
			listSuppressed = parent.listSuppressed;
			unicodeCharCount = parent.unicodeCharCount;
		}
	}

	/**
	 * Apply a control word which starts a group. The code of such a control word is the group type
	 * which is set for this group.
	 * @param code the internal code of the control word
	 * @param extraValue The extra valued attribute, if it is valid
	 * @param isParameterDefined a boolean telling if the extra valued attribute is valid
	 * @return True, if the control word is supported.
	 */
	boolean applyControlWord( int code, int extraValue, boolean isParameterDefined ) {
		// Every group-opening word resets the parser state; only the picture case sets it to 3
		// again.
		parser.state = 0;
		switch( code ) {
			case GROUP_TYPE_SKIP: {
				parser.skipGroup = true;
				break;
			}
			case GROUP_TYPE_DOCUMENT: {
				//ignore
				break;
			}
			case GROUP_TYPE_FONTS: {
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_FONT: {
				// the ParentGroup is the font table?
				if( parent != null && parent.groupType == GROUP_TYPE_FONTS ) {
					setFontNumber( extraValue, isParameterDefined );
					parser.textBuffer.setLength( 0 );
				} else {
					if( ReportHelper.isDebugEnabled() ) {
						ReportHelper.logDebug( "super group not defined" );
					}
					return false;
				}
				break;
			}
			case GROUP_TYPE_COLORS: {
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_LISTTABLE: {
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_LIST: {
				parser.newNumeration();
				break;
			}
			case GROUP_TYPE_SHAPE: {
				parser.beginBlock();
				break;
			}
			case GROUP_TYPE_LISTLEVEL: {
				parser.currentNumeration.currentLevel++;
				break;
			}
			case GROUP_TYPE_LEVELTEXT: {
				break;
			}
			case GROUP_TYPE_LEVELNUMBERS: {
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE_TABLE: {
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE: {
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_LISTTEXT: {
				listPresent = true;
				parser.listItem = new RtfListInfo();
				parser.listItem.listOverrideId = listOverrideId;
				parser.listItem.listId = listId;
				// Also marks the enclosing group, so the list flag is visible outside this group.
				// A parent group must exist here.
				parent.listPresent = true;
				break;
			}
			case GROUP_TYPE_PICTURE: {
				// A picture directly inside a nested-picture group is read with picture handling
				// disabled. finish() applies the same test.
				pictureEnabled = parent == null || parent.groupType != GROUP_TYPE_PICTURE_NESTED;
				parser.beginPicture( pictureEnabled );
				pictureState = 3;
				parser.state = 3;
				break;
			}
			case GROUP_TYPE_PICTURE_NESTED: {
				break;
			}
			case GROUP_TYPE_PICTURE_DATA: {
				break;
			}
			case GROUP_TYPE_SHAPE_INSTANCE: {
				break;
			}
			case GROUP_TYPE_SHAPE_RESULT: {
				break;
			}
			case GROUP_TYPE_WORDPAD_LISTITEM: {
				listPresent = true;
				parser.listItem = new RtfListInfo();
				parser.listItem.listOverrideId = listOverrideId;
				parser.listItem.listId = listId;
				parent.listPresent = true;
				break;
			}
			case GROUP_TYPE_SHAPE_PICTURE:
			case GROUP_TYPE_SHAPE_PICTURE_DATA: {
				//ignore
				break;
			}
			default: {
				return false;
			}
		}

		// Reached only for the codes listed above. An unsupported code returns false and leaves
		// groupType and typeSet unchanged.
		setGroupType( code );
		return true;
	}

	/**
	 * Each font has a number in a font table.
	 * @param extraValue the number of the font
	 * @param definedFontNumber flag, if the extra valued attribute is valid.
	 */
	private void setFontNumber( int extraValue, boolean definedFontNumber ) {
		//save an unflushed font number
		if( fontNumber != -1 ) {
			// A pending font number whose name is already known is registered before being
			// replaced, so no completed entry is lost.
			flushFont();
		}
		if( definedFontNumber ) {
			fontNumber = extraValue;
		} else {
			ReportHelper.error( "rtf parser: font number not defined" );
			// A missing number is logged and treated as font 0.
			fontNumber = 0;
		}
	}

	/**
	 * Flush a font - add it to the font table.
	 */
	private void flushFont() {
		// Only a font with both a number and a non-empty name is registered; for example, number 2
		// gives the key "f2". Otherwise fontNumber is kept, so a later call can still register it.
		if( fontNumber != -1 && fontName != null && fontName.length() > 0 ) {
			String key = "f" + fontNumber;
			FontEntry fontItem = new FontEntry( fontName, charset );
			parser.getFontTable().put( key, fontItem );
			fontNumber = -1; //keys may not multiple!
		}
	}

	/**
	 * Get the flag, if the group type has been set.
	 * @return the flag
	 */
	boolean isTypeSet() {
		return typeSet;
	}

	/**
	 * Set the group type.
	 * @param newType the new group type
	 */
	void setGroupType( int newType ) {
		groupType = newType;
		typeSet = true;
	}

	/**
	 * Call, if the text of a group ends.
	 */
	void endText() {
		switch( groupType ) {
			case GROUP_TYPE_FONTS:
			case GROUP_TYPE_FONT: {
				//commit the text as font name
				parser.flushBytes();
				// flushBytes runs first so that bytes still pending in the parser become part of
				// the name. trim drops surrounding whitespace.
				fontName = parser.textBuffer.toString().trim();
				parser.textBuffer.setLength( 0 );
				//register the font number
				flushFont();
				break;
			}
			case GROUP_TYPE_COLORS: {
				// Each colour entry is packed and appended to the colour table. The components are
				// then zeroed, so an entry that sets none of them is stored as 0.
				int color = getColor();
				parser.addParam( color );
				red = green = blue = 0;
				break;
			}
		}
	}

	/**
	 * Call, if a group is finished.
	 */
	void finish() {
		switch( groupType ) {
			case GROUP_TYPE_UNKNOWN: {
				// The first untyped child of a picture group starts the picture data.
				if( parent != null && parent.groupType == GROUP_TYPE_PICTURE ) {
					parser.startPictureData();
				}

				if( hasFormattingChanged() ) {
					parser.setParagraphFlag( true );
				}
				break;
			}
			case GROUP_TYPE_FONTS: {
				parser.updateFontName();
				break;
			}
			case GROUP_TYPE_LEVELTEXT: {
				// The buffer must start with a count char followed by at least that many chars.
				// Only counts 1 to 9 are stored; anything else is discarded with the buffer.
				int level = parser.textBuffer.charAt( 0 );
				if( level > 0 && level < 10 ) {
					parser.currentNumeration.levelTexts[parser.currentNumeration.currentLevel] = new int[level];
					for( int index = 0; index < level; index++ ) {
						parser.currentNumeration.levelTexts[parser.currentNumeration.currentLevel][index] = parser.textBuffer
								.charAt( index + 1 );
					}
					if( parser.currentNumeration.levelTypes[parser.currentNumeration.currentLevel] == -1 && level > 0
							&& ((char)parser.currentNumeration.levelTexts[parser.currentNumeration.currentLevel][0]) == 'o' ) {
						parser.currentNumeration.levelTypes[parser.currentNumeration.currentLevel] = 2;
					}
				}
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_LEVELNUMBERS: {
				// the level numbers end at the first whitespace or ';'
				int index = 0;
				while( index < parser.textBuffer.length() ) {
					char c = parser.textBuffer.charAt( index );
					if( Character.isWhitespace( c ) || c == ';' ) {
						break;
					}
					index++;
				}
				if( index > 0 ) {
					parser.currentNumeration.levelNumbers[parser.currentNumeration.currentLevel] = new int[index];
					for( int i = 0; i < index; i++ ) {
						char value = parser.textBuffer.charAt( i );
						// Each char value is stored minus one; for example, chars with values 1
						// and 3 become 0 and 2.
						parser.currentNumeration.levelNumbers[parser.currentNumeration.currentLevel][i] = value - 1;
					}
				}
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_COLORS: {
				// After the colour table, slot 0 holds parser.extraValue, the same value
				// resetToDefaults uses as its colour, so index 0 stands for the default colour.
				if( parser.paramList.size() > 0 ) {
					parser.paramList.setElementAt( parser.extraValue, 0 );
				} else {
					parser.paramList.addElement( parser.extraValue );
				}
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE: {
				parser.updateListIds();
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE_TABLE: {
				parser.currentNumeration = null;
				break;
			}
			case GROUP_TYPE_LISTTEXT: {
				parser.textBuffer.setLength( 0 );
				break;
			}
			case GROUP_TYPE_SHAPE: {
				parser.endBlock();
				break;
			}
			case GROUP_TYPE_PICTURE: {
				boolean parentNotPicture = false;
				// Same test as when the picture group started, so begin and finish agree.
				if( parent == null || parent.groupType != GROUP_TYPE_PICTURE_NESTED ) {
					parentNotPicture = true;
				}
				parser.finishPicture( parentNotPicture );
				break;
			}
			default: {
				if( hasFormattingChanged() ) {
					parser.setParagraphFlag( true );
				}
				break;
			}
		}
	}

	/**
	 * Checks, if one formatting property has been changed to the parent group.
	 * @return the result, see above
	 */
	private boolean hasFormattingChanged() {
		boolean changed = false;
		// The root group never reports a change. Only font, style, size, colour and alignment
		// count; list and indent changes do not. fontName must not be null here.
		if( parent != null ) {
			changed = fontIndex != parent.fontIndex || !fontName.equals( parent.fontName ) || bold != parent.bold
					|| italic != parent.italic || underline != parent.underline
					|| strikeThrough != parent.strikeThrough || fontSize != parent.fontSize || green != parent.green
					|| blue != parent.blue || red != parent.red || colorIndex != parent.colorIndex
					|| alignment != parent.alignment;
		}
		return changed;
	}

	/**
	 * Apply a control word depending on the type of this group.
	 * @param command The command
	 * @param extraValued An optional parameter with type defined by the control word
	 * @param isParameterDefined True if the control has a parameter
	 * @throws LayoutOverflowException
	 * @throws ReportException2 
	 */
	void applyKeyword( String command, int extraValued, boolean isParameterDefined ) throws LayoutOverflowException,
			ReportException2 {
		// Each keyword is looked up once and dispatched by group type. Group types without a case
		// here ignore all keywords.
		int code = RtfKeywords.getCode( command );
		switch( groupType ) {
			case GROUP_TYPE_UNKNOWN:
			case GROUP_TYPE_DOCUMENT: {
				applyGroupParameter( extraValued, isParameterDefined, code );
				break;
			}
			case GROUP_TYPE_FONTS:
			case GROUP_TYPE_FONT: {
				applyFontControl( extraValued, isParameterDefined, code );
				break;
			}
			case GROUP_TYPE_COLORS: {
				applyColorParameter( extraValued, isParameterDefined, code );
				break;
			}
			case GROUP_TYPE_LISTLEVEL: {
				parser.setListLevelProperty( code, extraValued );
				break;
			}
			case GROUP_TYPE_LEVELTEXT: {
				parser.handleUnicodeSymbol( code, extraValued );
				break;
			}
			case GROUP_TYPE_LIST: {
				parser.setListId( code, extraValued );
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE: {
				parser.setListField( code, extraValued );
				break;
			}
			case RtfGroupState.GROUP_TYPE_PICTURE: {
				parser.setPictureProperty( code, extraValued );
				break;
			}
		}
	}

	/**
	 * Apply a control word of the document or of a group with an unknown type.
	 * @param extraValue The extravalue of a command.
	 * @param isParameterDefined A flag, if the extravalue is defined.
	 * @param code The control code for the command.
	 * @throws LayoutOverflowException
	 * @throws ReportException2
	 */
	private void applyGroupParameter( int extraValue, boolean isParameterDefined, int code )
			throws LayoutOverflowException, ReportException2 {
		// Formatting words set the paragraph flag only when a value actually changes.
		switch( code ) {
			case 3:
			case 33: {
				leftIndent = extraValue;
				break;
			}
			case 5: {
				firstLineIndent = extraValue;
				break;
			}
			// paragraph alignments
			case 20: {
				alignment = 1;
				parser.setParagraphFlag( true );
				break;
			}
			case 21: {
				alignment = 2;
				parser.setParagraphFlag( true );
				break;
			}
			case 22: {
				alignment = 3;
				parser.setParagraphFlag( true );
				break;
			}
			case 23: {
				alignment = 4;
				parser.setParagraphFlag( true );
				break;
			}
			case 30: {
				parser.flushParagraph();
				break;
			}
			case 31: {
				resetParagraphState();
				parser.setParagraphFlag( true );
				break;
			}
			case 32: {
				parser.flushParagraphOnce();
				break;
			}
			case 34: {
				tabPosition = extraValue;
				break;
			}
			case 40: {
				parser.appendSpaces();
				break;
			}
			case 100: {
				if( !isParameterDefined ) {
					throw new RuntimeException( "default font not defined" );
				}
				parser.fontId = extraValue;
				break;
			}
			// font number: an index in the font table
			case 114: {
				if( !isParameterDefined ) {
					throw new RuntimeException( "font size not defined" );
				}
				if( extraValue != fontIndex ) {
					// An index below zero, or one without an "f" entry in the font table, resets
					// to font 0 and keeps the current name and charset. The lookup is by key.
					FontEntry fontItem = extraValue < 0 ? null : parser.getFontTable().get( "f" + extraValue );
					if( fontItem == null ) {
						fontIndex = 0;
					} else {
						fontIndex = extraValue;
						charset = fontItem.getCharset();
						fontName = fontItem.getFontName();
					}
					parser.setParagraphFlag( true );
				}
				break;
			}
			case 115: {
				if( !isParameterDefined ) {
					throw new RuntimeException( "font size not defined" );
				}
				// The parameter is scaled by 10; for example, 12 becomes 120.
				int newFontSize = extraValue * 10;
				if( newFontSize != fontSize ) {
					fontSize = newFontSize;
					parser.setParagraphFlag( true );
				}
				break;
			}
			// font color: an index in the color table
			case 116: {
				if( !isParameterDefined ) {
					throw new RuntimeException( "font size not defined" );
				}
				// An index outside the colour table sets colour 0 and index 0 without setting the
				// paragraph flag.
				if( extraValue >= 0 && parser.paramList != null && parser.paramList.size() > extraValue ) {
					int newColor = parser.paramList.elementAt( extraValue );
					// Packed colours are compared, so choosing a different index that holds the
					// same colour changes nothing.
					if( newColor != getColor() ) {
						colorIndex = extraValue;
						setColor( newColor );
						parser.setParagraphFlag( true );
					}
				} else {
					colorIndex = 0; //no color found
					setColor( 0 );
				}
				break;
			}
			case 117: {
				boolean newValue = parseFlag( isParameterDefined, extraValue );
				if( newValue != bold ) {
					bold = newValue;
					parser.setParagraphFlag( true );
				}
				break;
			}
			case 118: {
				boolean newValue = parseFlag( isParameterDefined, extraValue );
				if( newValue != italic ) {
					italic = newValue;
					parser.setParagraphFlag( true );
				}
				break;
			}
			case 119: {
				boolean newValue = parseFlag( isParameterDefined, extraValue );
				if( newValue != underline ) {
					underline = newValue;
					parser.setParagraphFlag( true );
				}
				break;
			}
			case 120: {
				// This word always clears underline, whatever its parameter.
				boolean newValue = false;
				if( newValue != underline ) {
					underline = newValue;
					parser.setParagraphFlag( true );
				}
				break;
			}
			case 122: {
				boolean newValue = parseFlag( isParameterDefined, extraValue );
				if( newValue != strikeThrough ) {
					strikeThrough = newValue;
					parser.setParagraphFlag( true );
				}
				break;
			}
			case 125: {
				// Restores the parser's character defaults. Paragraph state is untouched, unlike
				// code 31.
				resetToDefaults();
				parser.setParagraphFlag( true );
				break;
			}
			case 201: {
				listPresent = true;
				// parser.listItem must already exist, since it is written without a check; the
				// same holds for code 212.
				parser.listItem.listOverrideId = extraValue;
				listOverrideId = extraValue;
				parser.selectNumeration( extraValue );
				break;
			}
			case 212: {
				listPresent = true;
				parser.listItem.listId = extraValue;
				listId = extraValue;
				break;
			}
			case 213: {
				listPresent = true;
				break;
			}
			// unicode character
			case 300: {
				// The cast keeps the low 16 bits, so a negative parameter maps into the upper
				// range; for example, -10 becomes U+FFF6. The skip count is 1 unless code 301 set
				// it in this group.
				parser.appendChar( (char)extraValue );
				unicodeCharCount = unicodeSkipCount;
				break;
			}
			case 301: {
				unicodeSkipCount = extraValue; //that many characters are written instead of a unicode character
				break;
			}
			case 302: {
				parser.codePage = extraValue;
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Apply a tag for the font definition in a font group.
	 * @param extraValue Optional parameter with type defined by the control word
	 * @param booleanFlag True if the control has a parameter.
	 * @param code The internal code of the tag, it acts as a key for the tag name.
	 */
	private void applyFontControl( int extraValue, boolean booleanFlag, int code ) {
		switch( code ) {
			case 114: {
				setFontNumber( extraValue, booleanFlag );
				break;
			}
			case 110: {
		    	// Stored for the font entry flushed later. Only the three charsets below switch
		    	// the parser to font table mode; other charsets leave the mode as it is.
		    	this.charset = extraValue;
		    	switch( charset ) {
		    		case 128: //JIS
		    		case 134: //GBK - (simplfied chinese)
		    		case 136: //big five
		    			parser.setFontTableMode(true);
		    			break;
					}
			}
			default: {
				//ignore
				break;
			}
		}
	}

	/**
	 * Determine the initial values of the font , the styles and the state of this group.
	 */
	private void resetToDefaults() {
		// All character defaults come from the parser, including the colour, which is taken from
		// parser.extraValue.
		fontIndex = parser.fontId;
		fontName = parser.currentFontName;
		bold = parser.initBold;
		italic = parser.initItalic;
		underline = parser.initUnderline;
		strikeThrough = parser.initStrike;
		fontSize = parser.baseFontSize;
		setColor( parser.extraValue );
	}

	/**
	 * Determine the initial values of the paragraph state.
	 */
	private void resetParagraphState() {
		// Alignment restarts from parser.initStyle. The list ids return to 0, but the list item in
		// list is kept.
		alignment = parser.initStyle;
		listPresent = false;
		firstLineIndent = RtfGroupState.DEFAULT_INDENT;
		leftIndent = RtfGroupState.DEFAULT_INDENT;
		tabPosition = RtfGroupState.DEFAULT_INDENT;
		listOverrideId = 0;
		listId = 0;
	}

	/**
	 * Apply a color for the color group.
	 * @param extraValue the color property
	 * @param isParameterDefined the color property
	 * @param code the color property
	 */
	private void applyColorParameter( int extraValue, boolean isParameterDefined, int code ) {
		// Every keyword in a colour group must carry a parameter, even one not handled below.
		// Otherwise a RuntimeException stops the parse.
		if( !isParameterDefined ) {
			throw new RuntimeException( "color not defined" );
		}
		switch( code ) {
			case 51: {
				red = extraValue;
				break;
			}
			case 52: {
				green = extraValue;
				break;
			}
			case 53: {
				blue = extraValue;
				break;
			}
		}
	}

	/**
	 * Parse a flag control word.
	 * @param hasParam True if the next tag has a parameter.
	 * @param param The parameter of the next tag.
	 * @return the parsed boolean value
	 */
	private boolean parseFlag( boolean hasParam, int param ) {
		// No parameter means on, 0 means off and 1 means on; any other value throws.
		boolean newValue = true;
		if( hasParam ) {
			if( param == 0 ) {
				newValue = false;
			} else if( param != 1 ) {
				throw new RuntimeException( "font param not valid: " + param );
			}
		}
		return newValue;
	}

	/**
	 * Returns what text alignment to use to align the text.
	 * @return Returns the alignment.
	 */
	int getAlignment() {
		return alignment;
	}

	/**
	 * Set the color
	 * @param color the color value
	 */
	private void setColor( int color ) {
		// Inverse of getColor: red is in the low byte, green in the next, blue in bits 16 to 23.
		// The top byte is ignored.
		red = color & RED_MASK;
		green = ( color & GREEN_MASK ) >> 8;
		blue = ( color & BLUE_MASK ) >> 16;
	}

	/**
	 * Get the color
	 * @return the color value
	 */
	private int getColor() {
		// Example: red 255, green 128 and blue 0 give 0x0080FF.
		int color = ( blue << 16 ) | ( green << 8 ) | red;
		return color;
	}

	/**
	 * Determine the color index of the properties.
	 * @return the color index in the color table
	 */
	int getColorIndex() {
		int color = getColor();
		// The first match wins, so duplicate colours resolve to the lowest index. An unknown
		// colour is logged and mapped to 0.
		int index = parser.paramList.indexOf( color );
		if( index < 0 ) {
			ReportHelper.error( "font color not found" );
			index = 0;
		}
		return index;
	}

	/**
	 * Checks the indents of a list item and logs a warning for unexpected values.
	 * @return true if indent is correct.
	 */
	private boolean checkIndents() {
		// Expects a hanging indent: a negative first line indent, a non-negative left indent, and
		// the tab stop at the left indent. Only warnings are logged; no value is changed.
		boolean checkOk = true;
		if( firstLineIndent >= 0 ) {
			ReportHelper.logWarn( "rtf parser: first line indent " + firstLineIndent );
			checkOk = false;
		}
		if( leftIndent < 0 ) {
			ReportHelper.logWarn( "rtf parser: left indent " + leftIndent );
			checkOk = false;
		}
		if( tabPosition != leftIndent ) {
			ReportHelper.logWarn( "rtf parser: left indent " + leftIndent + " <> tab=" + tabPosition );
			checkOk = false;
		}
		return checkOk;
	}

	/**
	 * Copies the font and list properties of this group to the current list item of the parser.
	 */
	void finishList() {
		// Without a current list item, nothing is copied.
		if( parser.listItem == null ) {
			if( ReportHelper.isInfoEnabled() ) {
				ReportHelper.info( "rtf reader: null list found" );
			}
			return;
		}
		checkIndents();
		parser.listItem.fontSize = fontSize;
		parser.listItem.fontName = fontName;
		parser.listItem.listId = listId;
		parser.listItem.listOverrideId = listOverrideId;
	}

	/**
	 * @return Descrition String for the group Type
	 */
	@Override
	public String toString() {
		// Group types without a case below, such as GROUP_TYPE_PICTURE_DATA, give "TYPE NOT
		// FOUND". This initial value is never returned.
		String groupTypeName = "NOT FOUND";
		switch( groupType ) {
			case GROUP_TYPE_NOT_A_GROUP: {
				groupTypeName = "NOT_A_GROUP";
				break;
			}
			case GROUP_TYPE_UNKNOWN: {
				groupTypeName = "GROUP_TYPE_UNKNOWN";
				break;
			}
			case GROUP_TYPE_SKIP: {
				groupTypeName = "GROUP_TYPE_SKIP";
				break;
			}
			case GROUP_TYPE_DOCUMENT: {
				groupTypeName = "GROUP_TYPE_DOCUMENT";
				break;
			}
			case GROUP_TYPE_POSITION: {
				groupTypeName = "GROUP_TYPE_POSITION";
				break;
			}
			case GROUP_TYPE_FONTS: {
				groupTypeName = "GROUP_TYPE_FONTS";
				break;
			}
			case GROUP_TYPE_FONT: {
				groupTypeName = "GROUP_TYPE_FONT";
				break;
			}
			case GROUP_TYPE_COLORS: {
				groupTypeName = "GROUP_TYPE_COLORS";
				break;
			}
			case GROUP_TYPE_STYLES: {
				groupTypeName = "GROUP_TYPE_STYLES";
				break;
			}
			case GROUP_TYPE_CHECK_IMPL: {
				groupTypeName = "GROUP_TYPE_CHECK_IMPL";
				break;
			}
			case GROUP_TYPE_LISTTABLE: {

				groupTypeName = "GROUP_TYPE_LISTTABLE";
				break;
			}
			case GROUP_TYPE_LIST: {
				groupTypeName = "GROUP_TYPE_LIST";
				break;
			}
			case GROUP_TYPE_LISTLEVEL: {
				groupTypeName = "GROUP_TYPE_LISTLEVEL";
				break;
			}
			case GROUP_TYPE_LEVELTEXT: {
				groupTypeName = "GROUP_TYPE_LEVELTEXT";
				break;
			}
			case GROUP_TYPE_LEVELNUMBERS: {
				groupTypeName = "GROUP_TYPE_LEVELNUMBERS";
				break;
			}
			case GROUP_TYPE_LISTTEXT: {
				groupTypeName = "GROUP_TYPE_LISTTEXT";
				break;
			}
			case GROUP_TYPE_WORDPAD_LISTITEM: {
				groupTypeName = "GROUP_TYPE_WORDPAD_LISTITEM";
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE_TABLE: {
				groupTypeName = "GROUP_TYPE_LISTOVERRIDE_TABLE";
				break;
			}
			case GROUP_TYPE_LISTOVERRIDE: {
				groupTypeName = "GROUP_TYPE_LISTOVERRIDE";
				break;
			}
			case GROUP_TYPE_SHAPE: {
				groupTypeName = "GROUP_TYPE_SHAPE";
				break;
			}
			case GROUP_TYPE_SHAPE_INSTANCE: {
				groupTypeName = "GROUP_TYPE_SHAPE_INSTANCE";
				break;
			}
			case GROUP_TYPE_SHAPE_RESULT: {
				groupTypeName = "GROUP_TYPE_SHAPE_RESULT";
				break;
			}
			case GROUP_TYPE_PICTURE: {
				groupTypeName = "GROUP_TYPE_PICTURE";
				break;
			}
			default: {
				groupTypeName = "TYPE NOT FOUND";
				break;
			}
		}
		return groupTypeName;
	}
}
