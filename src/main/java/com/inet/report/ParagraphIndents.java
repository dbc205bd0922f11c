/*
 * Static helpers for a paragraph format's indents and line spacing. The check methods validate
 * values, the getters resolve each value through its property formula against the element's
 * section, setIndentAttribute parses rpt XML values onto a ParagraphFormat, and writeIndents
 * writes them back. Absolute and relative line spacing each accept one negative sentinel,
 * Integer.MIN_VALUE and -Double.MAX_VALUE, and the checks, the parser and the writer all recognize
 * it.
 */
package com.inet.report;

import com.inet.report.error.ErrorCode;

public final class ParagraphIndents extends FormulaValueHelper
{

  public static void checkFirstLineIndent( int firstLineIndent )
  {
    // indent can be negative
  }

  public static void checkLeftIndent( int leftIndent )
  {
    if( leftIndent < 0 )
    {
      throw ArgumentExceptions.negativeArgument( "leftIndent", leftIndent, null );
    }
  }

  public static void checkRightIndent( int rightIndent )
  {
    if( rightIndent < 0 )
    {
      throw ArgumentExceptions.negativeArgument( "rightIndent", rightIndent, null );
    }
  }

  /**
   * Negative values are rejected except Integer.MIN_VALUE, the marker for no absolute spacing.
   */
  public static void checkLineSpacingAbsolute( int lineSpacingAbsolute )
  {
    if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE )
    {
      throw ArgumentExceptions.negativeArgument( "lineSpacingAbsolute", lineSpacingAbsolute, null );
    }
  }

  /**
   * Negative values are rejected unless they are within 0.001 of -Double.MAX_VALUE; for example,
   * -1.5 throws while -Double.MAX_VALUE passes.
   */
  public static void checkLineSpacingRelative( double lineSpacingRelative )
  {
    if( lineSpacingRelative < 0 && Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) > 0.001 )
    {
      throw ArgumentExceptions.invalidArgument( Double.toString( lineSpacingRelative ), "lineSpacingRelative", (ErrorCode)null );
    }
  }

  /**
   * Each getter casts fmt to ReportElement to reach its section, so fmt must be a ReportElement.
   * The property formula, the static value and that section go to the inherited resolver.
   */
  public static int getFirstLineIndent( ParagraphFormat fmt )
  {
    return getFormInteger( fmt.getFirstLineIndentProperty(), fmt.getFirstLineIndent(), ( (ReportElement)fmt ).getSection() );
  }

  public static int getLeftIndent( ParagraphFormat fmt )
  {
    return getFormInteger( fmt.getLeftIndentProperty(), fmt.getLeftIndent(), ( (ReportElement)fmt ).getSection() );
  }

  public static int getRightIndent( ParagraphFormat fmt )
  {
    return getFormInteger( fmt.getRightIndentProperty(), fmt.getRightIndent(), ( (ReportElement)fmt ).getSection() );
  }

  public static int getLineSpacingAbsolute( ParagraphFormat fmt )
  {
    // The absolute spacing is read from the line spacing type value and its property formula.
    return getFormInteger( fmt.getLineSpacingTypeProperty(), fmt.getLineSpacingType(), ( (ReportElement)fmt ).getSection() );
  }

  public static double getLineSpacingRelative( ParagraphFormat fmt )
  {
    return getFormDouble( fmt.getLineSpacingProperty(), fmt.getLineSpacing(), ( (ReportElement)fmt ).getSection() );
  }

  public static enum IndentAttribute
  {
    DefaultAttribute, IndentFirstLine, LeftIndent, RightIndent, LineSpacingRelative, LineSpacingAbsolute;
  }

  public static void setIndentAttribute( ParagraphFormat obj, String attName, String attVal )
  {
    if( attVal == null )
    {
      // A missing value leaves obj unchanged.
      return;
    }

    // A name that is not a constant falls back to DefaultAttribute and is passed on as a text
    // attribute when obj is a ReportElement.
    IndentAttribute att = IndentAttribute.DefaultAttribute;
    try
    {
      att = IndentAttribute.valueOf( attName );
    }
    catch( IllegalArgumentException ignore )
    {
      //nothing
    }

    switch( att )
    {
      case DefaultAttribute:
        if( obj instanceof ReportElement )
        {
          ( (ReportElement)obj ).applyTextAttribute( attName, attVal );
        }
        break;
      case IndentFirstLine:
        // Values are parsed with Integer.parseInt or Double.parseDouble, so malformed text throws
        // NumberFormatException to the caller.
        obj.setFirstLineIndent( Integer.parseInt( attVal ) );
        break;
      case LeftIndent:
      {
        int indent = Integer.parseInt( attVal );
        // Unlike checkLeftIndent, this skips a negative value silently instead of throwing.
        if( indent >= 0 )
        {
          obj.setLeftIndent( indent );
        }
        break;
      }
      case RightIndent:
      {
        int indent = Integer.parseInt( attVal );
        if( indent >= 0 )
        {
          obj.setRightIndent( indent );
        }
        break;
      }
      case LineSpacingRelative:
      {
        double spacing = Double.parseDouble( attVal );
        // Accepts zero, positive values and exactly -Double.MAX_VALUE; other negative values are
        // skipped.
        if( ( spacing < 0 && spacing != -Double.MAX_VALUE ) == false )
        {
          obj.setLineSpacing( Double.parseDouble( attVal ) );
        }
        break;
      }
      case LineSpacingAbsolute:
      {
        int spacing = Integer.parseInt( attVal );
        if( spacing < 0 && spacing != Integer.MIN_VALUE )
        {
          // negative values other than the unset marker are ignored
        }
        else
        {
          obj.setLineSpacingType( spacing );
        }
        break;
      }
    }
  }

  public static void writeIndents( ParagraphFormat format, StringBuilder dst, int indent )
  {
    // Each indent is written only when it differs from the default that borderDefaults holds under
    // its key.
    if( !ReportElement.borderDefaults.equalsInt( 1062, format.getFirstLineIndent() ) )
    {
      ReportXmlWriter.appendValueElement( dst, indent, IndentAttribute.IndentFirstLine.name(), ReportXmlWriter.intToString( format.getFirstLineIndent() ) );
    }
    if( !ReportElement.borderDefaults.equalsInt( 1063, format.getLeftIndent() ) )
    {
      ReportXmlWriter.appendValueElement( dst, indent, IndentAttribute.LeftIndent.name(), ReportXmlWriter.intToString( format.getLeftIndent() ) );
    }
    if( !ReportElement.borderDefaults.equalsInt( 1064, format.getRightIndent() ) )
    {
      ReportXmlWriter.appendValueElement( dst, indent, IndentAttribute.RightIndent.name(), ReportXmlWriter.intToString( format.getRightIndent() ) );
    }

    if( !ReportElement.borderDefaults.equalsDouble( 121212, format.getLineSpacing() ) && format.getLineSpacingType() == Integer.MIN_VALUE )
    {
      //only write the relative line spacing when no absolute line spacing is set
      ReportXmlWriter.appendValueElement( dst, indent, IndentAttribute.LineSpacingRelative.name(), ReportXmlWriter.printDouble( format.getLineSpacing() ) );
    }

    // The absolute spacing is written only when it differs from its default and the relative
    // spacing is within 0.01 of its -Double.MAX_VALUE marker.
    if( !ReportElement.borderDefaults.equalsInt( 121213, format.getLineSpacingType() ) && Math.abs( format.getLineSpacing() - -Double.MAX_VALUE ) < 0.01 )
    {
      ReportXmlWriter.appendValueElement( dst, indent, IndentAttribute.LineSpacingAbsolute.name(), ReportXmlWriter.intToString( format.getLineSpacingType() ) );
    }

    //propertyFormulas
    if( ( format.getFirstLineIndentProperty() ) != null )
    {
      // Property formulas are saved after the plain values, each under its own label and only when
      // one is set.
      format.getFirstLineIndentProperty().savePropertyFormula( dst, indent, "indent first line" );
    }
    if( ( format.getLeftIndentProperty() ) != null )
    {
      format.getLeftIndentProperty().savePropertyFormula( dst, indent, "left indent" );
    }
    if( ( format.getRightIndentProperty() ) != null )
    {
      format.getRightIndentProperty().savePropertyFormula( dst, indent, "right indent" );
    }
    if( ( format.getLineSpacingTypeProperty() ) != null )
    {
      format.getLineSpacingTypeProperty().savePropertyFormula( dst, indent, "line spacing absolute" );
    }
    if( ( format.getLineSpacingProperty() ) != null )
    {
      format.getLineSpacingProperty().savePropertyFormula( dst, indent, "line spacing relative" );
    }
  }
}
