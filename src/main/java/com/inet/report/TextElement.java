package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.font.ElementRenderer;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An element that displays the value of a field with paragraph, text
 * interpretation and text orientation properties.
 * <p>
 * For more information about the generic font and format functions see
 * {@link FormatProperties}
 */
public class TextElement extends FormatProperties
		implements
		ValueHolder,
		ParagraphFormat,
		SectionContainer,
		TextInterpretable,
		TextOrientable,
		CellLineFormat
{

	private static final long serialVersionUID = 7892409406899339772L;

	/** the value written last, for the suppression of duplicated values */
	transient Object previousValue;

	// string attributes

	/**
	 * Horizontal glyph orientation.
	 * 
	 * @see #setGlyphOrientation(int)
	 */
	private int glyphOrientation = 0;

	/**
	 * Rotation of text in the element.
	 * 
	 * @see #setTextRotation(int)
	 */
	private int textRotation;

	/**
	 * Formula field to set the glyph orientation dynamically.
	 * 
	 * @see #setGlyphOrientationProperty(PropertyFormula)
	 */
	private PropertyFormula glyphOrientationField = null;

	/**
	 * Formula field to set the text rotation dynamically.
	 * 
	 * @see #setTextRotationProperty(PropertyFormula)
	 */
	private PropertyFormula textRotationField = null;

	/**
	 * Formula field to set the left indentation of this text element.
	 * 
	 * @see #getLeftIndentProperty()
	 */
	private PropertyFormula leftIndentField = null;

	/**
	 * Formula field to set the right indentation of this text element.
	 * 
	 * @see #getRightIndentProperty()
	 */
	private PropertyFormula rightIndentField = null;

	/**
	 * Formula field to set the first line indentation of this text element.
	 * 
	 * @see #getFirstLineIndentProperty()
	 */
	private PropertyFormula firstLineIndentField = null;

	/**
	 * Formula field to set the absolute line spacing of this text element.
	 * 
	 * @see #getLineSpacingTypeProperty()
	 */
	private PropertyFormula lineSpacingAbsoluteField = null;

	/**
	 * Formula field to set the relative line spacing of this text element.
	 * 
	 * @see #getLineSpacingProperty()
	 */
	private PropertyFormula lineSpacingRelativeField = null;

	/**
	 * Formula field to set the base URL
	 */
	private PropertyFormula baseUrlField = null;

	/**
	 * Optional base URL
	 */
	private String baseUrl = null;

	/**
	 * Indent value of all lines except the first line.
	 * 
	 * @see #getLeftIndent()
	 * @see #setLeftIndent(int)
	 * @see #getLeftIndentProperty()
	 * @see #setLeftIndentProperty(PropertyFormula)
	 */
	private int leftIndent;

	/**
	 * Indent value of the first line.
	 * 
	 * @see #getFirstLineIndent()
	 * @see #setFirstLineIndent(int)
	 * @see #getFirstLineIndentProperty()
	 * @see #setFirstLineIndentProperty(PropertyFormula)
	 */
	private int firstLineIndent;

	/**
	 * Indent value of the paragraphs on the right side
	 * 
	 * @see #getRightIndent()
	 * @see #setRightIndent(int)
	 * @see #getRightIndentProperty()
	 * @see #setRightIndentProperty(PropertyFormula)
	 */
	private int rightIndent;

	/**
	 * Absolute line spacing or <code>Integer.MIN_VALUE</code> if the relative
	 * line spacing is used
	 * 
	 * @see #setLineSpacingType(int)
	 * @see #getLineSpacingType()
	 * @see #getLineSpacingTypeProperty()
	 * @see #setLineSpacingTypeProperty(PropertyFormula)
	 */
	private int lineSpacingAbsolute = Integer.MIN_VALUE;

	/**
	 * Relative spacing between two lines. A value of 1.0 is single spacing.
	 *
	 * @see #setLineSpacingType(int)
	 * @see #setLineSpacing(double)
	 * @see #getLineSpacing()
	 * @see #getLineSpacingProperty()
	 * @see #setLineSpacingProperty(PropertyFormula)
	 */
	private double lineSpacingRelative = 1.0;

	// special attributes
	/**
	 * Cached reference to the style renderer.
	 * 
	 * @see #getStyleReference()
	 * @see #setStyleReference(ElementRenderer)
	 */
	private transient ElementRenderer styleReference = null;

	/**
	 * Create a new text element with the specified settings.
	 * 
	 * @param creator
	 *            link to the report engine
	 * @param parent
	 *            the container that will hold the new element
	 */
	TextElement( ReportEngine2<?> creator, ReportContainer parent )
	{
		super( 36, creator, parent );
	}

	@Override
	public int getFirstLineIndent()
	{
		return firstLineIndent;
	}

	@Override
	public void setFirstLineIndent( int indent )
	{
		// No sign check here, unlike the left and right indents, so a negative first-line indent
		// is stored as given.
		this.firstLineIndent = indent;
	}

	@Override
	public int getLeftIndent()
	{
		return leftIndent;
	}

	@Override
	public void setLeftIndent( int indent )
	{
		// The left indent must be zero or positive; a negative value throws before the field
		// changes.
		if ( indent < 0 )
			throw ArgumentExceptions.negativeArgument( "leftIndent", indent, null );
		this.leftIndent = indent;
	}

	@Override
	public int getRightIndent()
	{
		return rightIndent;
	}

	@Override
	public void setRightIndent( int indent )
	{
		if ( indent < 0 )
			throw ArgumentExceptions.negativeArgument( "rightIndent", indent, null );
		this.rightIndent = indent;
	}

	@Override
	public void setLineSpacingType( final int lineSpacing )
	{
		// Integer.MIN_VALUE is the only negative value accepted, and it means the relative spacing
		// is in effect.
		if ( lineSpacing < 0 && lineSpacing != Integer.MIN_VALUE )
			throw ArgumentExceptions.negativeArgument( "lineSpacingAbsolute", lineSpacing, null );
		this.lineSpacingAbsolute = lineSpacing;
		// Absolute and relative spacing exclude each other. For example, setLineSpacingType(300)
		// stores 300 and marks the relative value with -Double.MAX_VALUE.
		// setLineSpacingType(Integer.MIN_VALUE) resets the relative value to 1.0.
		if ( lineSpacing == Integer.MIN_VALUE )
		{
			this.lineSpacingRelative = 1.0d; // singly spaced
		}
		else
		{
			// marks the relative value as unused
			this.lineSpacingRelative = -Double.MAX_VALUE;
		}
	}

	@Override
	public int getLineSpacingType()
	{
		return lineSpacingAbsolute;
	}

	@Override
	public void setLineSpacing( final double lineSpacing )
	{
		// Negative values throw unless they lie within 0.001 of -Double.MAX_VALUE, the marker for
		// an unused relative value. That marker is turned back into single spacing rather than
		// stored.
		if ( lineSpacing < 0 && Math.abs( lineSpacing - -Double.MAX_VALUE ) > 0.001 )
			throw ArgumentExceptions.invalidArgument( Double.toString( lineSpacing ), "lineSpacingRelative", null );
		if ( Math.abs( lineSpacing - -Double.MAX_VALUE ) < 0.001 )
			this.lineSpacingRelative = 1.0d; // singly spaced
		else
			this.lineSpacingRelative = lineSpacing;
		// Any relative setting switches the absolute spacing off, so whichever spacing setter ran
		// last decides the mode.
		this.lineSpacingAbsolute = Integer.MIN_VALUE;
	}

	@Override
	public double getLineSpacing()
	{
		return lineSpacingRelative;
	}

	// special methods
	@Override
	public int getInterpretation()
	{
		// The interpretation is kept in the inherited depth field, so anything else writing depth
		// changes it too.
		return depth;
	}

	@Override
	public void setInterpretation( int interpretive )
	{
		depth = interpretive;
	}

	@Override
	public PropertyFormula getInterpretationFormula()
	{
		return FormulaProperties.withLong( extraFormula, getInterpretation() );
	}

	@Override
	public void setInterpretationFormula( PropertyFormula interpretiveFormula )
	{
		// The old formula is detached before the new one is attached. Selector 1061 has to match
		// the cases in applyExtraProperty and setFormulaByProperty so that saved values read back
		// onto this property.
		PropertyFormula.clearField( extraFormula );
		extraFormula = attachFormula( interpretiveFormula, 1061, "text interpretation" );
	}

	@Override
	public String getBaseUrl()
	{
		return this.baseUrl;
	}

	@Override
	public PropertyFormula getBaseUrlFormula()
	{
		return FormulaProperties.withString( baseUrlField, this.getBaseUrl() );
	}

	@Override
	public void setBaseUrl( String baseUrl )
	{
		this.baseUrl = baseUrl;
	}

	@Override
	public void setBaseUrlFormula( PropertyFormula baseUrlFormula )
	{
		PropertyFormula.clearField( baseUrlField );
		baseUrlField = attachFormula( baseUrlFormula, 121214, "base url" );
	}

	@Override
	public String paramString()
	{
		final StringBuilder buff = new StringBuilder( super.paramString() );
		buff.append( "\n\t" );
		// Both branches print the same message; without a field it shows "null".
		if ( section != null )
			buff.append( Messages.getMsg( "withField", section.paramString() ) );
		else
			buff.append( Messages.getMsg( "withField", String.valueOf( section ) ) );
		return buff.toString();
	}

	/**
	 * Get the cached reference to a style renderer.
	 * 
	 * @return the cached link to the style for this text element
	 * @see #setStyleReference(ElementRenderer)
	 */
	ElementRenderer getStyleReference()
	{
		return styleReference;
	}

	/**
	 * Set the cached reference to a style renderer.
	 * 
	 * @param styleReference
	 *            the new link to the style
	 * @see #getStyleReference()
	 */
	void setStyleReference( ElementRenderer styleReference )
	{
		this.styleReference = styleReference;
	}

	/**
	 * Build a list with all formula fields of the super class and of this
	 * object.
	 * 
	 * @return The formula fields.
	 */
	@Override
	public List<PropertyFormula> getFormulas()
	{
		// The list from the super class is extended in place, so its inherited formulas come
		// first, followed by these in this order.
		final List<PropertyFormula> re = super.getFormulas();
		re.add( getBaseUrlFormula() );
		re.add( getFirstLineIndentProperty() );
		re.add( getGlyphOrientationProperty() );
		re.add( getLeftIndentProperty() );
		re.add( getLineSpacingTypeProperty() );
		re.add( getLineSpacingProperty() );
		re.add( getRightIndentProperty() );
		re.add( getInterpretationFormula() );
		re.add( getTextRotationProperty() );
		return re;
	}

	/**
	 * On exit the field list is notified about the field of this element.
	 */
	@Override
	public void exit()
	{
		super.exit();
		// The field list is notified with code 2. An element without a field only logs a warning
		// instead of failing.
		if ( getSection() != null )
		{
			owner.getReportOptions().fireFieldChanged( getSection(), 2 );
		}
		else
		{
			ReportHelper.warn( "Warning! " + this + " at " + getX() + ", " + getY() + " has a null field!" );
		}
	}

	@Override
	void renameFormulaField( final String oldName, final String nameSpace, Datasource datasource )
			throws ReportException2
	{
		Object[] msgdata;
		// Only an SQL field with an empty old name is rebound. For example, nameSpace "Orders" and
		// field "Total" look up "Orders.Total" among the database fields. A missing match throws
		// FieldReferenced, and the rebinding happens before the inherited renaming runs.
		if ( ( section instanceof SqlField ) && ( oldName.length() == 0 ) )
		{
			final String newName = nameSpace + '.' + section.getName();
			final DbField newField = owner.getDocument().getFields().findDatabaseField( newName );
			if ( newField == null )
			{
				msgdata = new Object[] { section.getName(), nameSpace };
				throw ReportExceptions.create( ErrorCode.FieldReferenced, msgdata );
			}
			setSection( newField );
		}
		super.renameFormulaField( oldName, nameSpace, datasource );
	}

	@Override
	public int getGlyphOrientation()
	{
		return glyphOrientation;
	}

	@Override
	public void setGlyphOrientation( final int glyphOrientation )
	{
		TextPropertyUtil.validateGlyphOrientation( glyphOrientation );
		this.glyphOrientation = glyphOrientation;
	}

	@Override
	public void setGlyphOrientationProperty( PropertyFormula glyphOrientationFormula )
	{
		PropertyFormula.clearField( this.glyphOrientationField );
		this.glyphOrientationField = attachFormula( glyphOrientationFormula, 1110, "glyph orientation" );
	}

	@Override
	public PropertyFormula getGlyphOrientationProperty()
	{
		return FormulaProperties.withLong( glyphOrientationField, getGlyphOrientation() );
	}

	@Override
	public void setTextRotation( final int textRotation )
	{
		TextPropertyUtil.validateTextRotation( textRotation );
		this.textRotation = textRotation;
	}

	@Override
	public int getTextRotation()
	{
		return textRotation;
	}

	@Override
	public PropertyFormula getTextRotationProperty()
	{
		return FormulaProperties.withLong( textRotationField, getTextRotation() );
	}

	@Override
	public void setTextRotationProperty( PropertyFormula textRotationFormula )
	{
		PropertyFormula.clearField( this.textRotationField );
		this.textRotationField = attachFormula( textRotationFormula, 1009, "text rotation" );
	}

	@Override
	public void setSuppressIfDuplicate( final boolean suppressIfDuplicate )
	{
		// This needs a field, because getSection() is dereferenced without a null check. The
		// display mode set below passes the range check in setDisplayMode.
		super.setSuppressIfDuplicate( suppressIfDuplicate );
		// number and currency fields get a 'can grow' limit of 1
		final int valueType = getSection().valueType;
		if ( valueType == 6 || valueType == 7 )
			setDisplayMode( 1 );
	}

	@Override
	public void setDisplayMode( final int mode )
	{
		// number and currency fields only allow a 'can grow' limit of 0 or 1
		final int valueType = getSection().valueType;
		// For other value types any mode is passed on unchecked.
		if ( ( valueType == 6 || valueType == 7 ) && ( mode > 1 || mode < 0 ) )
			throw new IllegalArgumentException( "Number or Currency Fields can only have a 'can grow' limit of 0 or 1" );
		super.setDisplayMode( mode );
	}

	@Override
	void applyExtraProperty( final int selector, final String value )
	{
		// Values arrive as strings, so a non-numeric value throws NumberFormatException. The
		// setters' own checks still apply; for example, a negative left indent throws. Every
		// selector, handled or not, is also passed to the super class.
		switch ( selector )
		{
			case 1061:
				setInterpretation( Integer.parseInt( value ) );
				break;
			case 1062:
				setFirstLineIndent( Integer.parseInt( value ) );
				break;
			case 1063:
				setLeftIndent( Integer.parseInt( value ) );
				break;
			case 1064:
				setRightIndent( Integer.parseInt( value ) );
				break;
			case 121212:
				setLineSpacing( Double.parseDouble( value ) );
				break;
			case 121213:
				setLineSpacingType( Integer.parseInt( value ) );
				break;
			case 121214:
				setBaseUrl( value );
				break;
		}
		super.applyExtraProperty( selector, value );
	}

	@Override
	void applyTextAttribute( String key, String data )
	{
		ReportElement.TextAttribute2 attribute = ReportElement.TextAttribute2.DefaultAttribute;
		try
		{
			// valueOf throws for any name that is not a constant. The default attribute matches no
			// case below, so such keys change nothing.
			attribute = ReportElement.TextAttribute2.valueOf( key );
		}
		catch ( IllegalArgumentException e )
		{
			// unknown keys keep the default attribute
		}
		switch ( attribute )
		{
			case TextInterpretation:
			{
				setInterpretation( Integer.parseInt( data ) );
				break;
			}
			case BaseUrl:
			{
				setBaseUrl( data );
				break;
			}
		}
	}

	@Override
	void buildStringProperties( StringBuilder builder, int indent )
	{
		ParagraphIndents.writeIndents( this, builder, indent );
		TextInterpretationUtil.writeInterpretation( this, builder, indent );
	}

	@Override
	void setFormulaByProperty( final PropertyFormula property )
	{
		// The selector numbers match those the setters pass to attachFormula. Indexes not listed
		// go to the super class.
		switch ( property.propertyIndex )
		{
			case 1061:
				setInterpretationFormula( property );
				break;
			case 1062:
				setFirstLineIndentProperty( property );
				break;
			case 1063:
				setLeftIndentProperty( property );
				break;
			case 1064:
				setRightIndentProperty( property );
				break;
			case 1110:
				setGlyphOrientationProperty( property );
				break;
			case 121212:
				setLineSpacingProperty( property );
				break;
			case 121213:
				setLineSpacingTypeProperty( property );
				break;
			case 1009:
				setTextRotationProperty( property );
				break;
			case 121214:
				setBaseUrlFormula( property );
				break;
			default:
				super.setFormulaByProperty( property );
				break;
		}
	}

	@Override
	public PropertyFormula getFirstLineIndentProperty()
	{
		return FormulaProperties.withLong( firstLineIndentField, getFirstLineIndent() );
	}

	@Override
	public PropertyFormula getLeftIndentProperty()
	{
		return FormulaProperties.withLong( leftIndentField, getLeftIndent() );
	}

	@Override
	public PropertyFormula getLineSpacingTypeProperty()
	{
		return FormulaProperties.withLong( lineSpacingAbsoluteField, getLineSpacingType() );
	}

	@Override
	public PropertyFormula getLineSpacingProperty()
	{
		return FormulaProperties.withDouble( lineSpacingRelativeField, getLineSpacing() );
	}

	@Override
	public PropertyFormula getRightIndentProperty()
	{
		return FormulaProperties.withLong( rightIndentField, getRightIndent() );
	}

	@Override
	public void setFirstLineIndentProperty( PropertyFormula indentField )
	{
		PropertyFormula.clearField( this.firstLineIndentField );
		this.firstLineIndentField = attachFormula( indentField, 1062, "indent first line" );
	}

	@Override
	public void setLeftIndentProperty( PropertyFormula indentField )
	{
		PropertyFormula.clearField( this.leftIndentField );
		this.leftIndentField = attachFormula( indentField, 1063, "left indent" );
	}

	@Override
	public void setLineSpacingTypeProperty( PropertyFormula lineSpacingAbsoluteField )
	{
		PropertyFormula.clearField( this.lineSpacingAbsoluteField );
		this.lineSpacingAbsoluteField = attachFormula( lineSpacingAbsoluteField, 121213, "line spacing absolute" );
	}

	@Override
	public void setLineSpacingProperty( PropertyFormula lineSpacingRelativeField )
	{
		PropertyFormula.clearField( this.lineSpacingRelativeField );
		this.lineSpacingRelativeField = attachFormula( lineSpacingRelativeField, 121212, "line spacing relative" );
	}

	@Override
	public void setRightIndentProperty( PropertyFormula indentField )
	{
		PropertyFormula.clearField( this.rightIndentField );
		this.rightIndentField = attachFormula( indentField, 1064, "right indent" );
		this.rightIndentField = indentField;
	}

	@Override
	public ElementHandler beginElement( final ReportTag inside, final String element, final Attributes attributes,
			final Map<String, Object> helperMap ) throws XmlElementException
	{
		// Inside a property group the namespace decides the handling. Groups not listed fall
		// through to the tag-based handling below.
		if ( inside != null )
		{
			switch ( inside )
			{
				case CommonProperties:
				case BorderProperties:
				case HyperlinkProperties:
				case FontProperties:
				case NumberProperties:
				case DateProperties:
				case TimeProperties:
				case DateTimeProperties:
				case BooleanProperties:
					return super.beginElement( inside, element, attributes, helperMap );
				case TextProperties:
					if ( element.equals( ReportTag.PropertyFormula.name() ) )
						return super.beginElement( inside, element, attributes, helperMap );
					else
					{
						// Text properties other than formulas are applied directly and get no
						// child handler.
						TextPropertyUtil.parseTextProperty( this, element, attributes );
					}
					return null;
				case StringProperties:
					if ( element.equals( ReportTag.PropertyFormula.name() ) )
						return super.beginElement( inside, element, attributes, helperMap );
					else
					{
						final String value = attributes.getValue( "value" );
						// A string property without a value attribute is ignored.
						if ( value == null )
							return null;
						ParagraphIndents.setIndentAttribute( this, element, value );
					}
					return null;
			}
		}

		ReportTag reportTag = ReportTag.ofName( element );
		switch ( reportTag )
		{
			case Field:
				final String type = attributes.getValue( "type" );
				if ( type != null )
				{
					String valueTypeString = attributes.getValue( "valueType" );
					// The value type stays -1 when the attribute is absent; a non-numeric value
					// throws NumberFormatException.
					int valueType = -1;
					if ( valueTypeString != null )
					{
						valueType = Integer.valueOf( valueTypeString );
					}
					// a group name field written inline reads its own definition
					if ( type.equals( "GroupNameField" ) && measured )
					{
						// Marking the field hidden makes writeXml write it inline instead of as a
						// reference. Its format object handles the nested tags, and the group
						// number follows the kind of copySource.
						section.hidden = true;
						section.setValueType( valueType );
						if ( copySource instanceof CrosstabSectionElement )
							section.groupNumber = 1;
						else if ( copySource instanceof CrosstabHeaderElement )
							section.groupNumber = 2;
						return section.getFormat();
					}
				}
				break;
			case Reference:
				if ( !measured )
				{
					// Measured elements keep their field. The old field drops this element as
					// parent before the new one, which may be null, adds it. This keeps each
					// field's parent list in step with the element.
					final ReportField newField = ReportDatabase.readFieldByType( attributes, owner );
					if ( section != null )
					{
						// detach this element from the previous field
						section.removeParent( this );
					}
					section = newField;
					if ( section != null )
						section.addParent( this );
				}
				break;
			case PropertyFormula:
				try
				{
					// Any failure while building the formula yields null, so the tag's content
					// gets no handler.
					final PropertyFormula context = new PropertyFormula( owner );
					context.setFormulaType( 3 );
					context.setTextRaw( "0" );
					attachFormula( context, 3, "" );
					context.setTextRaw( "" );
					return context;
				}
				catch ( Exception e )
				{
					return null;
				}
			default:
				break;
		}
		return null;
	}

	/**
	 * Implements {@link ElementHandler#endElement(ReportTag, String, Map)} and
	 * creates a placeholder field if no field reference was read.
	 * 
	 * @param inside
	 *            the enclosing name space
	 * @param element
	 *            the name of the element
	 * @throws XmlElementException
	 *             object is invalid
	 * @param helperMap
	 *            map for helper objects during parsing process
	 */
	@Override
	public void endElement( final ReportTag inside, final String element, final Map<String, Object> helperMap )
			throws XmlElementException
	{
		// After parsing the field is never null, because a missing reference becomes a
		// placeholder. Later calls such as setDisplayMode dereference it.
		if ( section == null )
			section = new ReportDatabase.UnknownField();
		super.endElement( inside, element, helperMap );
	}

	@Override
	public void handleText( final String data, final Map<String, Object> helperMap )
	{
		// not used
	}

	/**
	 * Write the settings of this text element into the report XML.
	 * <p>
	 * 
	 * @param out
	 *            will contain the field definition in XML format at return.
	 * @param indent
	 *            the indentation value for an optimal visual tree formatting.
	 *            This value is increment when writing a sublevel definition
	 */
	@Override
	void writeXml( final PrintWriter out, int indent )
	{
		// The prefix uses the current level and nested tags are written one level deeper. A
		// measured element's field is marked hidden, so it is written inline below rather than as
		// a reference.
		final String prefix = ReportHelper.getIndent( indent++ );
		// start tag
		out.print( prefix + '<' + "Element" + ReportXmlWriter.buildAttribute( "type", getTypeName() )
				+ getPositionAttributes() + ">\n" );
		// ReportElement tags
		if ( section != null && measured )
			section.hidden = true;
		// the common properties and those of the value type of the field
		writeFormatProperties( out, indent );
		writeBorderProperties( out, indent, defaultProperties );
		// write font
		writeFontProperties( out, indent );
		writeStringProperties( out, indent );
		writeHyperlinkProperties( out, indent );
		TextPropertyUtil.writeTextProperties( this, out, indent );
		// field reference if exists
		if ( section != null && !section.hidden )
		{
			// When a field is present, exactly one of this block and the next one runs, depending
			// on hidden.
			final StringBuilder linePart = new StringBuilder();
			ReportXmlWriter.appendFieldReference( linePart, indent, section, "field" );
			out.print( linePart );
		}
		if ( section != null && section.hidden )
			section.writeField( out, indent );
		// close tag
		out.print( prefix + "</" + "Element" + ">\n" );
	}

	/**
	 * This returns null rather than an empty list, so callers have to allow for that.
	 */
	@Override
	public List<? extends ReportElement2> getChildren2()
	{
		// Text elements have no children
		return null;
	}
}
