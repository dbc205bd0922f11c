package com.inet.report;

import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;
import com.inet.report.layout.element.TableElement;
import com.inet.report.pdf.objects.SignatureDictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class for the layout of the signature texts.
 */
public class SignatureLayout {

    /**
     * the default margin for the box
     */
    private static final int MARGIN = 20;

    // only static methods since this class is only a helper class
    private SignatureLayout() {
        // nothing
    }

    /**
     * Create a list of elements for the offered signature field.
     * 
     * @param sf the signature configuration
     * @param engine the parent engine
     * @return the list of table elements containing the text blocks
     */
    public static List<TableElement> createSignatureBlocks( PdfSignatureField sf, ReportEngine2<?> engine ) {
        // Call init() before any option is read. Labels are put before values only when
        // showLabels() is true; isDraft holds that flag.
        sf.init();
        List<TableElement> result = new ArrayList<TableElement>();

        // the two text blocks of the field
        TextElement2 leftBlock = null;
        TextElement2 rightBlock = null;

        ReportContainer parent = (ReportContainer)sf.getParent();

        boolean isDraft = sf.showLabels();

        if( sf.showSubjectAlone() ) {
            String subjectName = sf.getSubjectName();

            // A subject made only of whitespace counts as absent. No left block is created, so the
            // right block may take the full width.
            if( subjectName != null && subjectName.trim().length() == 0 ) {
                subjectName = null;
            }
            if( subjectName != null ) {
                leftBlock = new TextElement2( engine, parent );
                addTextLine( leftBlock, subjectName, "", isDraft );
            }

            rightBlock = new TextElement2( engine, parent );
            // Emptied so the check after the date line counts only the lines added here. This
            // branch always creates the right block, even without a subject.
            rightBlock.paragraphs = new Paragraph[0];

            // With showSubjectAlone and showSubject both set, the subject appears twice: alone in
            // the left block and as a "signed by" line on the right.
            if( sf.showSubject() ) {
                addTextLine( rightBlock, sf.getSubjectName(), sf.getSignedByLabel() + " ", isDraft );
            }
            if( sf.showDistinguishedName() ) {
                addTextLine( rightBlock, sf.getSubjectDN(), "DN: ", isDraft );
            }

        } else {
            leftBlock = null;
            // all information goes to the right text block
            rightBlock = new TextElement2( engine, parent );
            // reset block
            rightBlock.paragraphs = new Paragraph[0];
            if( sf.showSubject() ) {
                addTextLine( rightBlock, sf.getSubjectName(), sf.getSignedByLabel() + " ", isDraft );
            }
            if( sf.showDistinguishedName() ) {
                addTextLine( rightBlock, sf.getSubjectDN(), "DN: ", isDraft );
            }
        }
        if( sf.showReason() ) {
            addTextLine( rightBlock, sf.getReason(), sf.getReasonLabel(), isDraft );
        }
        if( sf.showLocation() ) {
            addTextLine( rightBlock, sf.getLocation(), sf.getLocationLabel(), isDraft );
        }
        if( sf.showSignDate() ) {
            String signDateStr;
            try {
                // If the document cannot give its sign date, the current time is shown instead.
                signDateStr = SignatureDictionary.formatPdfDate( engine.getDocument().getSignDate(), true );
            } catch( ReportException2 e ) {
                // fall back to the current time
                signDateStr = SignatureDictionary.formatPdfDate( new Date(), true );
            }
            addTextLine( rightBlock, signDateStr, sf.getSignDateLabel(), isDraft );
        }
        // A right block without lines is dropped, so a lone left block can take the full width.
        if( rightBlock.paragraphs.length == 0 ) {
            rightBlock = null;
        }

        // calculate the bounds
        int width = sf.getWidth() - 2 * MARGIN;

        // Example in twips for a 4000 x 1000 field: width 3960, offset 1960, height 920, y 40,
        // leftX 20, rightX 2020. The columns are 20..1980 and 2020..3980. Fields lower than 80
        // twips give a negative height.
        int offset = sf.getWidth() / 2 - 2 * MARGIN;
        int height = sf.getHeight() - 4 * MARGIN;

        int y = 2 * MARGIN;
        int leftX = MARGIN;
        int rightX = sf.getWidth() / 2 + MARGIN;
        // by default the two text blocks are left aligned.
        //           --------------
        //           | Left | Right |
        //           --------------

        if( rightBlock != null ) {
            // a block can grow in its height to the size limits of the container
            rightBlock.y = y;
            rightBlock.height = height;
            // A block gets the full width only when it is the sole block and the layout is not
            // stacked. Otherwise it gets half.
            if( leftBlock == null && !sf.isStacked() ) {
                rightBlock.width = width;
            } else {
                rightBlock.width = offset;
            }
            // A block without a positive width is left out of the result and only logged. The left
            // block below also needs a positive height.
            if( rightBlock.getWidth() > 0 ) {
                TableElement table = new TableElement( null, rightBlock );

                result.add( table );
            } else {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "pdf signature: certificate details can not be shown because the size is too small: "
                        + rightBlock.getWidth() + " x " + rightBlock.getHeight() + " twips" );
                }
            }
        }
        if( leftBlock != null ) {
            leftBlock.y = y;
            leftBlock.height = height;
            if( rightBlock == null && !sf.isStacked() ) {
                leftBlock.width = width;
            } else {
                leftBlock.width = offset;
            }
            if( leftBlock.getWidth() > 0 && leftBlock.getHeight() > 0 ) {
                TableElement table = new TableElement( null, leftBlock );

                result.add( table );
            } else {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "pdf signature: subject name can not be shown because the size is too small: "
                        + leftBlock.getWidth() + " x " + leftBlock.getHeight() + " twips" );
                }
            }
        }
        // LEFT puts the subject block left and the details right. Otherwise the two swap, except
        // that a lone, unstacked subject block starts at leftX.
        if( leftBlock != null ) {
            if( sf.getAlignment2() == SignatureOptions.LEFT ) {
                // move left block to the left side
                leftBlock.x = leftX;
                if( rightBlock != null ) {
                    rightBlock.x = rightX;
                }
            } else {
                if( rightBlock == null && !sf.isStacked() ) {
                    leftBlock.x = leftX;
                } else {
                    // move left block to the right side
                    leftBlock.x = rightX;
                    if( rightBlock != null ) {
                        rightBlock.x = leftX;
                    }
                }
            }
        } else {
            if( rightBlock != null ) {
                // With only the details block, stacked plus LEFT puts it in the right half. Every
                // other case starts it at leftX.
                if( sf.isStacked() && sf.getAlignment2() == SignatureOptions.LEFT ) {
                    rightBlock.x = rightX;
                } else {
                    rightBlock.x = leftX;
                }
            }
        }
        return result;
    }

    /**
     * Null or blank values add no paragraph, so an option that is turned on but empty leaves no
     * empty line. The label must carry its own separator, as "DN: " does. Every line uses
     * SansSerif with style 0.
     */
    private static void addTextLine( TextElement2 block, String value, String label, boolean isDraft ) {
        if( value == null || value.trim().length() == 0 ) {
            return;
        }
        TextContent line = block.addParagraph().addText( isDraft ? label + value : value );
        line.setFontName( "SansSerif" );
        line.setFontStyle( 0 );
    }

    /**
     * Sets the font size of all text parts of a signature text element to the calculated size, rounded down to full
     * points.
     * 
     * @param element the element to modify
     * @param engine the report engine
     * @throws ReportException2 on failure
     */
    public static void layoutText( ReportElement element, ReportEngine2<?> engine ) throws ReportException2 {
        // rounded down to a multiple of 20 twips
        int fontSizeTwp = new FontScaler( engine, element, 0 ).calculateFontSize( element ) / 20 * 20;
        // Example: a calculated 237 twips becomes 220, which is 11 pt at 20 twips per point. Only
        // element type 35 is changed; every other type keeps its fonts.
        switch( element.getType() ) {
            case 35:
                // text element
                TextElement2 textElement2 = (TextElement2)element;
                // The element is narrowed by another 20 twips on each call.
                textElement2.setWidth( textElement2.getWidth() - 20 );
                Paragraph[] paragraphs = textElement2.paragraphs;
                for( int p = 0; p < paragraphs.length; p++ ) {
                    BaseFontElement[] parts = paragraphs[p].parts;
                    for( int q = 0; q < parts.length; q++ ) {
                        BaseFontElement element3 = parts[q];
                        if( element3 == null ) {
                            continue;
                        }
                        element3.setFontSizeFormula( (PropertyFormula)null );
                        element3.setFontSizeTwips( fontSizeTwp );
                        String text = element3.text;
                        int start = 0;
                        int length = 0;
                        // The cache font uses the same name, style and size that addTextLine and
                        // the loop above set.
                        BaseFont2 font = engine.createField( "SansSerif", 0, fontSizeTwp, text );
                        element3.setLayoutCache( new FontKey( font, start, length ) );
                    }
                }
                break;
            default:
                break;
        }
    }

}
