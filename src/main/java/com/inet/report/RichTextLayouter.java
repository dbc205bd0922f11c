package com.inet.report;

import com.inet.report.event.ReportEvent;
import com.inet.report.event.ReportEventListener;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.DummyLineHandler;
import com.inet.report.font.ElementRenderer;
import com.inet.report.font.FontKey;
import com.inet.report.font.FontWrapper;
import com.inet.report.font.LayoutOverflowException;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.LineBreaker;
import com.inet.report.font.LineHandler;
import com.inet.report.font.ObjectBoxLayout;
import com.inet.report.font.ParagraphMetrics;
import com.inet.report.font.RichTextRenderer;
import com.inet.report.font.RtfParser;
import com.inet.report.font.TextLine;
import com.inet.report.html.render.HtmlSection;
import com.inet.report.html.render.SectionRenderer;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.FontAttributes;
import com.inet.report.formula.ValueComparator;
import com.inet.report.permission.AccessCheckedReport;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Measures and writes the content of text elements.
 */
public class RichTextLayouter {

  /**
   * A convenience reference to the report
   */
  protected final ReportEngine2          context;

  /**
   * <code>ReportEventListeners</code> for the current report
   */
  private ArrayList<ReportEventListener>       listeners;

  /**
   * The layouter class for special content
   */
  private SectionRenderer             specialLayouter;

  /**
   * The type of content placed in the element.
   */
  private int                         contentMode;

  /**
   * Measures the lines and the height of the element
   */
  private final ObjectBoxLayout       lineLayouter;

  /**
   * A buffer for the parts of the current textline
   */
  private final ElementCollector      textBuffer;

  /**
   * The line reflow class
   */
  private final LineLayouter          textWriter;

  /**
   * The last created text box. This is used as a cache in some
   * cases to prevent unnecessary object creation.
   */
  private FontKey                     lastBox;

  /**
   * The chain of line handlers
   */
  final LineHandler[]             layouters;

  /**
   * Create a rich text library intern to a report engine
   * @param context the reference to the report engine
   */
  public RichTextLayouter( ReportEngine2 context, ObjectBoxLayout lineLayouter,
                           ElementCollector textBuffer, LineLayouter textWriter, LineHandler[] layouters ) {
    super();
    this.context = context;
    this.lineLayouter = lineLayouter;
    this.textBuffer = textBuffer;
    this.textWriter = textWriter;
    this.layouters = layouters;
  }

  /**
   * Create a rich text library intern to a report engine
   * @param context the reference to the report engine
   */
  static public final RichTextLayouter create( ReportEngine2 context ) {
    // Each instance gets its own LineLayouter, so writers are never shared between layouters.
    return createWithWriter( context, new LineLayouter() );
  }

  /**
   * Create a rich text library intern to a report engine
   * @param context the reference to the report engine
   */
  static public final RichTextLayouter createWithWriter( ReportEngine2 context, LineLayouter textWriter ) {
    ObjectBoxLayout lineLayouter = new ObjectBoxLayout( 1, true, 5 );
    ElementCollector textBuffer = new ElementCollector();
    DummyLineHandler dummyBuffer = new DummyLineHandler();
    // The same chain is handed to the pen on every layoutContent call. lineLayouter supplies the
    // height and line count, and textBuffer records the parts that writeText later replays.
    LineHandler[] layouters = new LineHandler[] { lineLayouter, dummyBuffer, textBuffer };

    return new RichTextLayouter( context, lineLayouter, textBuffer, textWriter, layouters );
  }

  /**
   * Prepares and measures the content of a text element (and all of its paragraphs, lines and parts).
   * @param text the element that gives information and holds the content
   * @param maxHeight the maximum height in device pixels
   * @param rotatable <code>true</code> if the width argument can be swapped; otherwise, <code>false</code>
   * @return the measured height of the element in device pixels
   * @throws ReportException2 if a report-specific error occurs
   */
  public final int layoutElement( ReportElement text, int maxHeight, boolean rotatable ) throws ReportException2 {
    boolean pretend = ElementAttributes.isWrapped( text );

    // Listeners are refreshed only when a document is present; otherwise the list from an earlier
    // call stays in use.
    if( context != null && context.getDocument() != null ) {
      listeners = context.getDocument().getRenderListeners();
    }

    // Type 36 is handled as a plain TextElement and every other type as a TextElement2 with
    // paragraphs. This flag becomes isText in layoutContent.
    boolean measureOnly = (text.type == 36);
    if( measureOnly ) {
      contentMode = TextInterpretationUtil.resolveInterpretation( (TextElement)text, context );
      // Mode 3 bypasses the line chain entirely. writeText reads the same contentMode, so
      // layoutElement must run before writeText for the same element.
      if( contentMode == 3 ) {
        // Created lazily on first use and reused for all later elements.
        if( specialLayouter == null ) {
          specialLayouter = createSpecialLayouter();
        }
        final String txt = evaluateFieldText( (TextElement)text );

        if( txt == null ) {
          // A null text means the element is not printed, so it takes no height.
          return 0;
        }
        return specialLayouter.computeHeight( (TextElement)text, txt, maxHeight, context );
      }
    } else {
      // Rich text elements always use mode 0, so writeText replays the text buffer for them.
      contentMode = 0;
    }

    int height = text.getHeight();
    int width = text.getWidth();
    int layoutWidth = width;

    int specialRotation = TextPropertyUtil.computeTextRotation( (TextOrientable)text );
    // A true result means the content is rotated, so lines run along the element's height.
    if( lineLayouter.fitObject( text, maxHeight, specialRotation, rotatable, text.layoutValid, pretend, text.lineCount ) ) {
      // rotated: the height of the element is the width of the lines
      layoutWidth = height;
      if( width > maxHeight ) {
        int rotatedWidth = width;
      }
    }

    if( !rotatable ) {
      layoutWidth = Integer.MAX_VALUE;
    }

    // Cleared first so that writeText replays only the parts of this element.
    textBuffer.reset();
    boolean nextPage = layoutContent( text, layoutWidth, layouters, measureOnly );
    // layoutContent returns false when text is left over. layoutValid then makes the next call
    // resume from layoutInfo instead of starting at the first paragraph. A completed layout clears
    // the flag, and the next call starts fresh.
    if( !nextPage ) {
      text.layoutValid = true;
      text.lineCount = lineLayouter.getLineCount();
    } else {
      text.layoutValid = false;
      text.lineCount = 0; // 0=unknown line count
    }
    // Content that is not printed reaches this point after layoutContent has called
    // setForcedHeight(0).
    return lineLayouter.getHeight();
  }

  protected SectionRenderer createSpecialLayouter() {
    return new HtmlSection();
  }

  /**
   * Draws the content of a text element that was measured before.
   * @param text the element with the content to draw
   */
  public final void writeText( ReportElement text ) {
    // Relies on contentMode from the preceding layoutElement call.
    if( contentMode == 3 ) {
      specialLayouter.render( text, context );
      return;
    }
    try {
      // The writer must be initialised from the element before the buffered parts are replayed
      // into it.
      textWriter.initFrom( text, context );
      textBuffer.replayTo( textWriter );

    } catch( LayoutOverflowException e ) {
      // ignore
    } catch( OutOfMemoryError e ) {
      // Logged and rethrown so the error is not lost in the layout path.
      ReportHelper.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
      throw e;
    }
  }

  /**
   * The pen, lastBox, contentMode and currentRenderer hold per-call state, so one instance lays
   * out one element at a time.
   */
  private final LineBreaker pen = new LineBreaker( 0, null );

  /**
   * Stored into ElementState.data on overflow, so a resumed layout continues with the same
   * renderer.
   */
  ElementRenderer currentRenderer = null;

  /**
   * @param paragraph the element to lay out
   * @param width the width for the lines
   * @param layouters the layouter chain
   * @param isText <code>true</code> for a simple text element, <code>false</code> for a rich text element
   * @return <code>true</code> if the element could be computed completely (without overflow)
   * @throws ReportException2 if a report-specific error occurs
   */
  private final boolean layoutContent(final ReportElement paragraph, int width, LineHandler[] layouters,
                                      boolean isText) throws ReportException2 {

    // Stays true when layout starts from the beginning. It becomes false when a pending line from
    // an earlier overflow is resumed.
    boolean fullWrite = true;

    pen.init( width, layouters );

    // Check if we are in overflow handling mode
    int currentParagraph;
    int currentPart;
    String currentPartText = null;
    // Resume path: layoutInfo holds the incomplete line, the paragraph and part indices, and the
    // unwritten rest of a split part.
    if( paragraph.layoutValid && paragraph.layoutInfo != null ) {
      ElementState state = paragraph.layoutInfo;

      try {
        currentRenderer = state.data;

        if( state.style != null ) {
          state.style.complete();
          // For rich text an empty pending line is dropped instead of producing a blank line.
          if( isText || !state.style.isEmpty() ) {
            pen.addLine( state.style );
          }
          // The pending line alone filled the space, so the element counts as finished without
          // touching any further content.
          if( pen.pauseCondition ) {
            resetLayoutState( paragraph );
            pen.pauseCondition = false;
            notifyListeners( paragraph, pen.getLines(), currentRenderer );
            return true;
          }
          fullWrite = false;

          // The remaining text of the part that was split by the overflow.
          currentPartText = state.label;
        }

      } catch( LayoutOverflowException e ) {
        // An overflow while re-adding the pending line ends the element as complete.
        return true;
      }
      // startIndex is the paragraph index and endIndex the part index, matching how the overflow
      // handler stores them.
      currentParagraph = state.startIndex;
      currentPart = state.endIndex;
    } else {
      currentPart = 0;
      currentParagraph = 0;
    }

    BaseFontElement[] partArray = null;
    try {
      if( isText ) {
        // layout a text element
        final TextElement r = (TextElement)paragraph;
        pen.setParagraphMetrics( ParagraphMetrics.readFrom( r ) );
        int horizontalAlign = ElementAttributes.getAlignment( r );
        if( fullWrite ) {
          currentPartText = evaluateFieldText( r );
          // Layout continues so that caches are still updated; the empty-text checks below then
          // return.
          if( currentPartText == null ) {
            // not to be printed
            lineLayouter.setForcedHeight( 0 );
          }
          final ReportField field = r.getSection();
          final int fieldversion = field.getValueType();
          // Alignment 0 is resolved only on a fresh layout. Value types 6 and 7 map to 3 unless
          // the field type is 12; everything else maps to 1.
          if( horizontalAlign == 0 && ( fieldversion == 6 || fieldversion == 7 )
              && field.type != 12 ) {
            horizontalAlign = 3;
          } else if( horizontalAlign == 0 ) {
            horizontalAlign = 1;
          }
        }
        ElementRenderer d = r.getStyleReference();
        // A renderer tied to an interpretation formula is rebuilt on every fresh layout, because
        // the formula value can differ per record.
        boolean freshData = d != null && r.getInterpretationFormula() != null
            && fullWrite;
        if( freshData ) {
          // recreate the renderer for a new value of the formula
          d = null;
        }
        if( d == null ) {
          // Returns null for mode 0, which sends the text down the plain box path below.
          d = createPartForType( contentMode );
          r.setStyleReference( d );
        }
        currentRenderer = d;
        if( d != null ) {
          if( fullWrite ) {
            if( currentPartText == null || currentPartText.length() == 0 ) {
              if( fullWrite ) {
                lineLayouter.setForcedHeight( 0 );
              }
              // not to be printed
              return true;
            }
            pen.setStyle( createBox( r, horizontalAlign, context, currentPartText,
                                     TextPropertyUtil.computeGlyphOrientation( r ) ) );
            pen.setAlignment( horizontalAlign );
            d.writeText( currentPartText, FontAttributes.getFontName( r ), FontAttributes.getFontHeight( r ),
                         r.getEffectiveFlags( context ), r.getEffectiveFontColor( context ), horizontalAlign );
          } else if( currentPartText != null && currentPartText.length() > 0 ) {
            // continue with the rest of the text
            d.writeElementTitled( pen, context, currentPartText );
          }
          // Runs for both fresh and resumed layouts; the resumed text was handed over just above.
          d.writeElement( pen, context );
        } else {
          // issue the text as box
          if( currentPartText == null || currentPartText.length() == 0 ) {
            if( fullWrite ) {
              lineLayouter.setForcedHeight( 0 );
            }

            return true;
          }
          final int glyphOrientation = TextPropertyUtil.computeGlyphOrientation( (TextOrientable)paragraph );

          final FontKey box = createBox( r, horizontalAlign, context, currentPartText, glyphOrientation );
          pen.setStyle( box );
          pen.setAlignment( horizontalAlign );
          pen.setStringField( isStringField( r ) );
          pen.setTextFormat( context.getTextFormat( r ) );
          pen.setFieldMode( true );
          pen.write( currentPartText );

        }
        // Layout ends early on this flag. The flag is cleared so the shared pen starts clean on
        // the next call, and the renderer is closed and flushed.
        if( pen.pauseCondition ) {
          resetLayoutState( paragraph );
          pen.pauseCondition = false;
          notifyListeners( paragraph, pen.getLines(), currentRenderer );
          if( d != null ) {
            d.close2();
            d.flush();
          }
          return true;
        }
        pen.flush();
      } else {
        // layout a rich text element
        final Paragraph[] paragraphs = ( (TextElement2)paragraph ).paragraphs;
        // With a default formula, the element's alignment overrides each paragraph's own
        // alignment.
        final boolean autoHyph = paragraph.getDefaultFormula() != null;
        int hSegmentAlignment = -1;
        if( autoHyph ) {
          hSegmentAlignment = ElementAttributes.getAlignment( paragraph );
        }
        // set after an overflow of a suppressed element: the rest of the text is not written
        boolean discard = false;
        // Stays true only while every text and field part equals the value from the previous
        // layout.
        boolean singleNoData = true;
        // Counts consecutive empty paragraphs; they are emitted as lines only once a non-empty
        // paragraph follows.
        int emptyLineCount = 0;
        int newLineAlign = -1;
        // Font size of the last emitted line, used to decide whether a trailing empty part keeps
        // its height.
        int lastHeight = -1;

        for( ; currentParagraph < paragraphs.length; currentParagraph++ ) {
          boolean rememberLines = true;
          final Paragraph p = paragraphs[currentParagraph];
          pen.setParagraphMetrics( ParagraphMetrics.readFrom( p ) );
          int oldLinesSize = pen.getLines().size();
          // Cached lines exist only for paragraphs without formula or field parts, because
          // rememberLines is cleared for those.
          if( p.getLines() != null && p.getLines().size() > 0 ) {
            // reuse the lines of a previous layout
            for( TextLine line : (ArrayList<TextLine>)p.getLines() ) {
              FontKey style = line.getStyle();
              if( style != null ) {
                lastHeight = style.getFont().getSize();
              }
              pen.addLine( line );
            }
            if( pen.isFull() ) {
              break;
            }
            emptyLineCount = 0;
          } else {
            partArray = p.parts;

            // We remove the trailing "" element here to avoid the
            // additional empty line, unless its height differs from the last height.
            // In this case set the text in the part to " " to bring back the height.
            if( partArray.length > 0
                && partArray[partArray.length - 1].text != null
                && partArray[partArray.length - 1].text.equals( "" ) ) {
              // A part height of 0, or the same height as the last line, drops the part.
              if( partArray[partArray.length - 1].getHeight() != 0
                  && partArray[partArray.length - 1].getHeight() != lastHeight ) {
                // This changes the part stored in the paragraph, so later layouts see " " and no
                // longer match this rule.
                partArray[partArray.length - 1].text = " ";
                lastHeight = partArray[partArray.length - 1].fontSize;

              } else {
                // Trims a copy only; p.parts keeps its trailing empty part.
                BaseFontElement tmpArray[] = new BaseFontElement[partArray.length - 1];
                System.arraycopy( partArray, 0, tmpArray, 0, partArray.length - 1 );
                partArray = tmpArray;
              }
            }

            final int segmentAlign;
            if( hSegmentAlignment > -1 ) {
              segmentAlign = hSegmentAlignment;
            } else {
              segmentAlign = p.horizontalAlign;
            }

            // A paragraph is empty when it has no parts, or one part whose text is "", "\r", "\n"
            // or "\r\n". A single part with null text counts as non-empty.
            if( partArray.length != 0
                && ( partArray.length != 1 || partArray[0].text == null
                     || partArray[0].text.length() != 0 && !partArray[0].text.equals( "\r" )
                        && !partArray[0].text.equals( "\n" ) && !partArray[0].text.equals( "\r\n" ) ) ) {
              if( emptyLineCount >= 1 ) {
                // empty paragraphs before this one
                pen.setAlignment( segmentAlign );
                LineBreakChunk chunk = pen.newLine();
                // A break emitted before any line exists is marked as an empty line.
                if( pen.getLines().size() == 0 ) {
                  chunk.setEmptyLine( true );
                }
                if( pen.pauseCondition ) {
                  resetLayoutState( paragraph );
                  pen.pauseCondition = false;
                  notifyListeners( paragraph, pen.getLines(), currentRenderer );
                  return true;
                }
              } else if( segmentAlign != newLineAlign && currentParagraph != 0 && fullWrite ) {
                // align switch forces new line
                pen.setAlignment( segmentAlign );
                // Only on a fresh layout and after the first paragraph. A change of alignment
                // pushes a space-only break so the new alignment starts on its own line.
                LineBreakChunk chunk = pen.newLine();
                if( pen.pauseCondition ) {
                  resetLayoutState( paragraph );
                  pen.pauseCondition = false;
                  notifyListeners( paragraph, pen.getLines(), currentRenderer );
                  return true;
                }
                chunk.setSpaceOnly( true );
                chunk.setForcePushed( true );
              }
              // one more line for each further empty paragraph
              for( ; emptyLineCount > 1; emptyLineCount-- ) {
                // With three pending empty paragraphs, one break comes from the block above and
                // two from this loop.
                LineBreakChunk chunk = pen.newLine();
                if( pen.pauseCondition ) {
                  resetLayoutState( paragraph );
                  pen.pauseCondition = false;
                  notifyListeners( paragraph, pen.getLines(), currentRenderer );
                  return true;
                }
                chunk.setForcePushed( true );
              }
              emptyLineCount = 0;
            } else {
              emptyLineCount++;
            }
            // Recorded for empty paragraphs as well, so the alignment switch compares with the
            // last paragraph seen.
            newLineAlign = segmentAlign;

            // --- handle segments ---
            for( ; currentPart < partArray.length; currentPart++ ) {
              BaseFontElement text = partArray[currentPart];
              if( text.hasFormulas() ) {
                rememberLines = false;
              }
              // Only the first part after a resume takes this branch. Characters up to ' ',
              // including CR and LF, are skipped so the continued line does not start blank.
              if( !fullWrite && currentPartText != null ) {
                // Remove heading space / enter chars of the split part
                int spacePos = 0;
                for( ; spacePos < currentPartText.length(); spacePos++ ) {
                  if( currentPartText.charAt( spacePos ) > ' ' ) {
                    break;
                  }
                }
                currentPartText = currentPartText.substring( spacePos );
                fullWrite = true;
              } else {
                fullWrite = true;

                // Type 59 parts carry their text directly, and type 60 parts read a field value.
                // Any other type is printed as "Error".
                switch( text.type ) {
                  case 59:
                    currentPartText = text.text;
                    if( currentPartText == null ) {
                      ReportHelper.warn( "text part #" + currentPart + " was null!" );
                      continue;
                    }
                    int cridx = -1;
                    // Removes every CR and drops a final CR. For example, "a\rb\r" becomes "ab".
                    while( ( cridx = currentPartText.indexOf( "\r" ) ) != -1 ) {
                      if( cridx == currentPartText.length() - 1 ) {
                        currentPartText = currentPartText.substring( 0, cridx ); // ignore CR at end of content
                        break;
                      }
                      currentPartText = currentPartText.substring( 0, cridx ) + currentPartText.substring( cridx + 1,
                                                                                                          currentPartText.length() );
                    }

                    try {
                      // The single & always runs the comparison. A NullPointerException from the
                      // comparator falls back to ValueComparator, so null is never treated as
                      // equal to a value.
                      if( singleNoData & context.getFormulaEngine().getSymbolTable().compare( text.layoutCache,
                                                                                              currentPartText ) != 0 ) {
                        singleNoData = false;
                      }
                    } catch( NullPointerException npe ) {
                      if( singleNoData & ValueComparator.compareValues( text.layoutCache, currentPartText ) != 0 ) {
                        singleNoData = false;
                      }
                    }
                    // paintCache keeps the previous value and layoutCache the new one; this order
                    // must stay.
                    text.paintCache = text.layoutCache;
                    text.layoutCache = currentPartText;
                    break;

                  case 60:
                    // Field values change per record, so their lines are never cached.
                    rememberLines = false;
                    if( text.getSection() == null ) {
                      throw new IllegalStateException( "text.field==null" );
                    }
                    try {
                      final Object value = context.getDataCursor().getGroupValue( false, text.getSection() );
                      // null must not be assumed to be equal to any value (we catch the NullPointerException to achieve this).
                      try {
                        if( singleNoData
                            & context.getFormulaEngine().getSymbolTable().compare( text.layoutCache, value ) != 0 ) {
                          singleNoData = false;
                        }
                      } catch( NullPointerException npe ) {
                        if( singleNoData & ValueComparator.compareValues( text.layoutCache, value ) != 0 ) {
                          singleNoData = false;
                        }
                      }
                      text.paintCache = text.layoutCache;
                      text.layoutCache = value;

                      // Discarded parts still update the caches and singleNoData but are not
                      // formatted.
                      if( !discard ) {
                        currentPartText = ( (ElementCopy)text ).formatValue( context, value );
                      }
                    } catch( TotalPageCountException pe ) {
                      pe.setElement( paragraph );
                      Object result = context.evaluateElement( paragraph, pe );
                      // Without a result the renderer writes the element later, when the total page count is
                      // known: it takes no height now.
                      if( result == null ) {
                        lineLayouter.setForcedHeight( 0 );
                        return true;
                      }
                      currentPartText = result.toString();
                    } catch( ReportException2 pe ) {
                      // The error message is printed in place of the value.
                      currentPartText = pe.getMessage();
                    }
                    break;
                  default:
                    // Error, should not happen
                    currentPartText = "Error";
                    break;
                }
              }

              // The box takes the paragraph's own alignment, while the pen uses segmentAlign.
              FontKey box = createBox( text, ElementAttributes.getAlignment( paragraphs[currentParagraph] ), context,
                                       currentPartText,
                                       TextPropertyUtil.computeGlyphOrientation( (TextOrientable)paragraph ) );
              pen.setStyle( box );
              pen.setAlignment( segmentAlign );

              if( !discard ) {
                try {
                  // Literal parts consisting only of a line break are not written; field parts are
                  // written even then.
                  if( currentPartText.length() > 0
                      && ( text.type == 60 || !( currentPartText.equals( "\r" ) || currentPartText.equals( "\n" )
                                                 || currentPartText.equals( "\r\n" ) ) ) ) {
                    pen.write( currentPartText );
                  }
                  if( pen.pauseCondition ) {
                    resetLayoutState( paragraph );
                    pen.pauseCondition = false;
                    notifyListeners( paragraph, pen.getLines(), currentRenderer );
                    return true;
                  }
                } catch( LayoutOverflowException e ) {
                  // The overflow propagates unless the element is suppressed and not wrapped. In
                  // that case the rest of the text is skipped but still evaluated.
                  if( !ElementAttributes.isSuppressed( paragraph ) || ElementAttributes.isWrapped( paragraph ) ) {
                    throw e;
                  }
                  // discard the rest of the text
                  discard = true;
                }
              }
            }
            // -----------------------

            //save lines into element if requested
            pen.flush();
            if( rememberLines ) {
              // The sublist is a view of the pen's growing list, so it is copied before being
              // stored.
              p.setLines( new ArrayList<TextLine>( pen.getLines().subList( oldLinesSize, pen.getLines().size() ) ) );
            }

            if( pen.pauseCondition ) {
              resetLayoutState( paragraph );
              pen.pauseCondition = false;
              notifyListeners( paragraph, pen.getLines(), currentRenderer );
              return true;
            }
            // Only the first paragraph after a resume starts at a stored part index.
            currentPart = 0;

            ArrayList<TextLine> ll = pen.getLines();
            if( ll.size() > 0 ) {
              FontKey style = ll.get( ll.size() - 1 ).getStyle();
              if( style != null ) {
                lastHeight = style.getFont().getSize();
              }
            }
          }
        }
        // suppressed element whose values did not change
        if( singleNoData && fullWrite && ElementAttributes.isSuppressed( paragraph ) ) {
          lineLayouter.setForcedHeight( 0 );
          return true;
        }
      }
      // Normal end: indices and lineCount are cleared so the next layout starts from the
      // beginning.
      resetLayoutState( paragraph );
      pen.pauseCondition = false;
      notifyListeners( paragraph, pen.getLines(), currentRenderer );
      return true;
    } catch( LayoutOverflowException e ) {
      // Measured elements keep no continuation state after an overflow.
      if( paragraph.measured ) {
        resetLayoutState( paragraph );
        notifyListeners( paragraph, pen.getLines(), currentRenderer );
        return true;
      }

      ElementState li = paragraph.layoutInfo;
      if( li == null ) {
        li = new ElementState();
        paragraph.layoutInfo = li;
      }
      li.data = currentRenderer;

      // A keep-together, wrapped element on its first attempt is moved as a whole. layoutCache is
      // restored from paintCache so the suppression comparison on the retry sees the same previous
      // value.
      if( paragraph.evalKeepTogether( context )
          && ElementAttributes.isWrapped( paragraph )
          && !paragraph.layoutValid
          && context.currentBand.getType() != 0
          && context.getYPosition() > context.renderPass ) {
        li.style = null;
        li.startIndex = 0;
        li.endIndex = 0;
        li.label = "";
        lineLayouter.setForcedHeight( 0 );
        paragraph.layoutCache = paragraph.paintCache;
        lineLayouter.resetLineCount();
        if( currentRenderer != null ) {
          currentRenderer.flush();
          currentRenderer.close2();
        }
        return false; // force moving to next column or page
      } else {
        // The incomplete line is replayed first on the next call.
        li.style = e.getPendingLine();
        //remember that we have an incomplete line for this element
        li.style.setIncomplete( true );
      }
      // prepare overflow management info
      String label = pen.getPendingText();
      if( !isText ) {
        // All parts of the current paragraph were consumed, so the next call starts at the
        // following paragraph.
        if( partArray != null && currentPart >= partArray.length ) {
          currentPart = 0;
          currentParagraph++;
          label = null;
        } else if( label.length() == 0 ) {
          label = null;
        }
        li.endIndex = currentPart;
        li.startIndex = currentParagraph;
      }
      // For a text element only the label is used on resume, as the remaining text.
      li.label = label;
      return false;
    }
  }

  /**
   * Group number fields are resolved to the group's name field or name formula, depending on the
   * customize mode. Only value type STRING (11) counts as a string field.
   */
  private static boolean isStringField( TextElement r ) {
    ReportField rf = r.getSection();
    if( rf instanceof GroupNumberField ) {
      GroupNumberField gf = (GroupNumberField)rf;
      switch( gf.getFormat().getCustomizeNameMode() ) {
        case 1:
          rf = gf.getFormat().getGroupNameField();
          break;
        case 2:
          rf = gf.getFormat().getGroupNameFormula();
          break;
        default:
          break;
      }
    }
    return rf != null && rf.getValueType() == ReportField.STRING;
  }

  /**
   * Evaluates the text of the specified {@link TextElement}.
   * 
   * For suppressed elements the value in {@link ReportElement#layoutCache} is compared with the new value.
   * Equality means that the element is not printed.
   * 
   * @param te the text element
   * @return the resulting text, or <code>null</code> if the element is not printed
   * @throws ReportException2 if a report-specific error occurs
   */
  String evaluateFieldText( TextElement te ) throws ReportException2 {
    String text;
    Object value = null;
    try {
      value = context.getDataCursor().getRecordValue( te.getSection() );
      Object displayValue = FormulaValueHelper.getFormObjectIfEnabled( te.getManualFormatFormula(), value, te.getSection() );

      // --- convert value into string ---
      if( displayValue instanceof String ) {
        text = (String)displayValue;
      } else {
        if( displayValue != null ) {
          text = te.formatValue( context, displayValue );
        } else {
          // A null value suppresses the element; a null formatted result prints as "No Data".
          return null; // empty element suppressed!
        }
      }
      if( text == null ) {
        text = "No Data";
      }
    } catch( TotalPageCountException pe ) {
      pe.setElement( te );
      Object result = context.evaluateElement( te, pe );
      if( result != null ) {
        text = result.toString();
      } else {
        // the renderer writes the element later, when the total page count is known
        lineLayouter.setForcedHeight( 0 );
        return null;
      }
    } catch( AccessCheckedReport m ) {
      // Caught ahead of the general ReportException2 handler so it propagates rather than being
      // printed as text.
      throw m;
    } catch( ReportException2 pe ) {
      text = pe.getMessage();
    }
    // --- evaluate suppression ---
    if( ElementAttributes.isSuppressed( te ) ) {
      // check whether the value has changed since the last layout
      try {
        // The raw value is compared, not the formatted text. An equal value returns before the
        // caches are updated, so layoutCache keeps the earlier value.
        if( 0 == context.getFormulaEngine().getSymbolTable().compare( te.layoutCache,
                                                                      value ) ) {
          return null;
        }
      } catch( NullPointerException npe ) {
        if( 0 == ValueComparator.compareValues( te.layoutCache, value ) ) {
          return null;
        }
      }
    }

    te.paintCache = te.layoutCache;
    te.layoutCache = value;
    return text;
  }

  /**
   * Mode 1 uses RtfParser and modes 2 and 3 use RichTextRenderer. Any other mode returns null,
   * which means plain text.
   */
  static ElementRenderer createPartForType( int mode ) {
    switch( mode ) {
      case 1:
        return new RtfParser();
      case 2:
      case 3:
        return new RichTextRenderer();
    }
    return null;
  }

  /** Call the report event listeners that should be notified */
  private void notifyListeners( ReportElement paragraph, ArrayList<TextLine> ll, ElementRenderer currentRenderer ) {
    // An event fires only when text is still pending or the renderer is unfinished. It carries the
    // full original text and the lines laid out so far.
    if( listeners != null ) {
      String fullOriginal;
      StringBuilder sb = new StringBuilder();
      if( paragraph.type != 36 ) {
        Paragraph[] paragraphs = ( (TextElement2)paragraph ).paragraphs;
        for( int i = 0; i < paragraphs.length; i++ ) {
          BaseFontElement[] partArray = paragraphs[i].parts;
          for( int i1 = 0; i1 < partArray.length; i1++ ) {
            try {
              if( partArray[i1].type == 59 ) {
                sb.append( partArray[i1].text );
              } else if( partArray[i1].type == 60 ) {
                sb.append( ( (ElementCopy)partArray[i1] ).formatValue( context,
                                                                         context.getDataCursor().getGroupValue( false,
                                                                                                     partArray[i1].getSection() ) ) );
              }
            } catch( ReportException2 pe ) {
              sb.append( " ERROR " );
            }
          }
        }
        fullOriginal = sb.toString();
      } else {
        try {
          TextElement te = (TextElement)paragraph;
          fullOriginal = te.formatValue( context, context.getDataCursor().getGroupValue( false, te.getSection() ) );
        } catch( ReportException2 pe ) {
          fullOriginal = " ERROR ";
        }
      }
      String current = "";
      for( int i = 0; i < ll.size(); i++ ) {
        current += ll.get( i ).getText();
      }
      if( !pen.getPendingText().equals( "" ) || currentRenderer != null && !currentRenderer.isFinished() ) {
        ReportEvent event = new ReportEvent( paragraph, fullOriginal, current );

        Iterator<ReportEventListener> listenerList = listeners.iterator();
        while( listenerList.hasNext() ) {
          ( listenerList.next() ).handleEvent( event );
        }
      }
    }

  }

  /**
   * Allocate a new text box with the specified content and font parameters.
   * @param text the element that gives the font parameters and caches the box
   * @param horizontalAlign the horizontal alignment
   * @param context the report engine
   * @param s the string content
   * @param glyphOrientation the orientation of the glyphs
   * @return the cached existing box or a new box with the parameters
   * @throws ReportException2 if a report-specific error occurs
   */
  private final FontKey createBox( BaseFontElement text, int horizontalAlign,
                                                   ReportEngine2 context, String s, int glyphOrientation ) throws ReportException2 {
    FontKey box = text.getLayoutCache();
    // The cached box is reused unchanged whenever shouldSkipSubreport accepts it for this string.
    if( box != null && context.shouldSkipSubreport( s, box ) ) {
      lastBox = box;
      return box;
    }
    int flags = text.getEffectiveFlags( context );
    BaseFont2 font = context.createField( FontAttributes.getFontName( text ), flags,
                                          FontAttributes.getFontHeight( text ), s );

    // rotated glyphs
    if( glyphOrientation == 2 ||
        glyphOrientation == 1 ||
        glyphOrientation == 3 ) {
      font = new FontWrapper(font, glyphOrientation);
    }
    int color = text.getEffectiveFontColor( context );

    // lastBox is shared across elements and replaced only when font, color, alignment or flags
    // differ.
    if( lastBox == null || !lastBox.matches( font, color, horizontalAlign, flags ) ) {
      lastBox = new FontKey(font, color, flags);
    }
    text.setLayoutCache( lastBox );
    return lastBox;
  }

  /**
   * Only indices and lineCount are cleared. The pending line and label remain, but they are
   * ignored because layoutValid is cleared after a completed layout.
   */
  private final void resetLayoutState( ReportElement text ) {
    if( text.layoutInfo == null ) {
      text.layoutInfo = new ElementState();
    }
    text.lineCount = 0; // 0=unknown line count
    text.layoutInfo.startIndex = 0;
    text.layoutInfo.endIndex = 0;
  }

  //---- Property access routines ----------------------------------------------

  /**
   * Return the cached layout descriptor of a report element.
   * 
   * @param element the element to access
   * @return the stored layout descriptor or null
   */
  public final static ElementState getLayoutState( ReportElement element ) {
    return element.layoutInfo;
  }

  /**
   * Replace the element's layout descriptor.
   * 
   * @param element the element which layout must be changed
   * @param state the descriptor to store
   */
  public final static void setLayoutState( ReportElement element, ElementState state ) {
    element.layoutInfo = state;
  }

  /**
   * Return the layout flag of the element.
   * 
   * @param element the element to test
   * @return the layout flag
   */
  public final static boolean isLayoutDirty( ReportElement element ) {
    // Returns layoutValid: true means an overflow left a continuation pending.
    return element.layoutValid;
  }

  /**
   * Set the layout flag of the element.
   * 
   * @param element the element to change
   * @param dirty the value to set
   */
  public final static void setLayoutDirty( ReportElement element, boolean dirty ) {
    element.layoutValid = dirty;
  }
}
