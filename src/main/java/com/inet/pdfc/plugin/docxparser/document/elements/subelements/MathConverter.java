/*
 * Converts Office Math content into plain TextElements that can be appended to a paragraph. The
 * CTOMath constructor walks the direct children, turning runs and sub- or superscript structures
 * into styled text elements. pendingCount tracks the children it could not convert, and isComplete
 * reports whether that count reached zero. Script parts reuse convertRun with the structure's
 * control properties as parent style, then set the vertical alignment on the resulting style.
 * Equation paragraphs are only logged and marked incomplete.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMath;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMathArg;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMathPara;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTR;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTRPR;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTSSub;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTSSup;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTText;
import org.openxmlformats.schemas.officeDocument.x2006.math.impl.CTDImpl;
import org.openxmlformats.schemas.officeDocument.x2006.math.impl.CTFImpl;
import org.openxmlformats.schemas.officeDocument.x2006.math.impl.CTNaryImpl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

/**
 * Rudimentary OMath converter
 */
public class MathConverter {

  /** Generated Text-Elements */
  private List<TextElement> parts;

  /**
   * Children not yet converted. It starts at the child count and drops by one for each converted
   * child; it is -1 for an equation paragraph. In both incomplete cases isComplete is false.
   */
  private int pendingCount;

  /**
   * Currently unsupported
   * 
   * @param para
   * @param context
   */
  public MathConverter( CTOMathPara para, DocumentContext context ) {
    // Only logs; parts is not created, and the -1 count keeps isComplete false.
    DocXParserPlugin.LOGGER.error( "Not implemented \"CTOMathPara\" object!" );
    pendingCount = -1;
  }

  /**
   * True if all parts of the expression were converted
   */
  public boolean isComplete() {
    return pendingCount == 0;
  }

  /**
   * Append converted content to the specified paragraph
   * 
   * @param p
   */
  public void appendTo( Paragraph p ) {
    // Adds the elements in conversion order, with base text before its scripted part.
    for( TextElement te : parts ) {
      p.addChild( te );
    }
  }

  /**
   * Convert a expression
   * 
   * @param eq
   * @param context
   */
  public MathConverter( CTOMath eq, DocumentContext context ) {
    parts = new ArrayList<TextElement>();
    XmlCursor c = eq.newCursor();
    // Selects only direct children. For example, an expression of a run, a fraction and a
    // superscript starts at 3. The fraction is skipped, so the count ends at 1.
    c.selectPath( "./*" );
    pendingCount = c.getSelectionCount();
    while( c.toNextSelection() ) {
      XmlObject o = c.getObject();
      // Fractions, n-ary operators and delimiters are skipped without decrementing, so they leave
      // the expression incomplete. Other unknown children are logged and are not counted either.
      if( o instanceof CTFImpl ) {
        // currently not supported
      } else if( o instanceof CTR ) {
        parts.add( convertRun( (CTR)o, context, null ) );
        pendingCount--;
      } else if( o instanceof CTSSup ) {
        parts.addAll( convertSuperscript( (CTSSup)o, context ) );
        pendingCount--;
      } else if( o instanceof CTSSub ) {
        parts.addAll( convertSubscript( (CTSSub)o, context ) );
        pendingCount--;
      } else if( o instanceof CTNaryImpl || o instanceof CTDImpl ) {
        // currently not supported
      } else {
        DocXParserPlugin.LOGGER.error( "OMath unhandled \"" + o.getClass().getName() + "\" object!" );
      }

    }
    c.dispose();

    if( pendingCount != 0 ) {
      DocXParserPlugin.LOGGER.error( "Not implemented \"CTOMath\" objects " + pendingCount + "!" );
    }
  }

  /**
   * Convert subscript
   * 
   * @param supElement
   * @param context
   * @return
   */
  private List<TextElement> convertSubscript( CTSSub supElement, DocumentContext context ) {
    // The subscript structure's control properties become the parent style for both the base runs
    // and the subscript runs.
    RunStyle2 dp = RunStyle2.fromRunProps( supElement.getSSubPr().getCtrlPr().getRPr(), context );
    CTOMathArg arg = supElement.getE();
    List<CTR> runs = arg.getRList();
    List<TextElement> tes = new ArrayList<TextElement>();
    for( CTR run : runs ) {
      tes.add( convertRun( run, context, dp ) );
    }
    // Subscript runs follow the base runs, and their resolved style is set to subscript alignment.
    runs = supElement.getSub().getRList();
    for( CTR run : runs ) {
      TextElement te = convertRun( run, context, dp );
      RunStyle sf = te.getStyle();
      sf.setVerticalAlign( STVerticalAlignRun.SUBSCRIPT );
      tes.add( te );
    }
    return tes;
  }

  /**
   * Convert superscript
   * 
   * @param supElement
   * @param context
   * @return
   */
  private List<TextElement> convertSuperscript( CTSSup supElement, DocumentContext context ) {
    // As in convertSubscript, but the runs of the sup argument get superscript alignment.
    RunStyle2 dp = RunStyle2.fromRunProps( supElement.getSSupPr().getCtrlPr().getRPr(), context );
    CTOMathArg arg = supElement.getE();
    List<CTR> runs = arg.getRList();
    List<TextElement> tes = new ArrayList<TextElement>();
    for( CTR run : runs ) {
      tes.add( convertRun( run, context, dp ) );
    }
    runs = supElement.getSup().getRList();
    for( CTR run : runs ) {
      TextElement te = convertRun( run, context, dp );
      RunStyle sf = te.getStyle();
      sf.setVerticalAlign( STVerticalAlignRun.SUPERSCRIPT );
      tes.add( te );
    }
    return tes;
  }

  /**
   * Convert a run into a text element
   * 
   * @param run
   * @param context
   * @param dp Parent-Style. Wenn Ctr in einen CTOMathArg ist, kann direct Properties haben, die Eltern sein muessen.
   */
  private TextElement convertRun( CTR run, DocumentContext context, RunStyle2 dp ) {

    StringBuilder sb = new StringBuilder();

    XmlCursor c = run.newCursor();
    RunStyle2 directProps = null;
    c.selectPath( "./*" );
    while( c.toNextSelection() ) {
      XmlObject o1 = c.getObject();
      // Math run properties are ignored; only the word-processing run properties add style.
      if( o1 instanceof CTRPR ) {
        // ignored
      } else if( o1 instanceof CTRPr ) {
        directProps = RunStyle2.fromRunProps( (CTRPr)o1, context );
        if( dp != null ) {
          // When the run sits in a script structure, its properties are merged with that
          // structure's parent style.
          directProps = RunStyle2.merge( directProps, dp );
        }
      } else if( o1 instanceof CTText ) {
        CTText text = (CTText)o1;
        String t = text.getStringValue();
        // Equals signs get a space on each side, so "a=b" becomes "a = b".
        if( t.indexOf( '=' ) > -1 ) {
          t = t.replaceAll( "=", " = " );
        }
        sb.append( t );
      } else {
        DocXParserPlugin.LOGGER.error( "OMath ctr unhandled \"" + o1.getClass().getName() + "\" object!" );
      }
    }

    // Style and colors come from the run's own CTRPr child; without one, the parent style or empty
    // properties are used.
    if( directProps == null ) {
      directProps = dp != null ? dp : RunStyle2.fromRunProps( CTRPr.Factory.newInstance(), context );
    }
    // The font style is resolved against the context, while color and highlight are taken straight
    // from the properties.
    RunStyle style = directProps.resolve( context );
    return new TextElement( sb.toString(), style, directProps.getColor(), directProps.getHighlightColor() );
  }

}
