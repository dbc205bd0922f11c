package com.inet.report.postscript;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BidiUtils;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.ChunkLocation;
import com.inet.report.font.FontKey;
import com.inet.report.font.FontWrapper;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.ReportConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * Helper of the PostScript renderer. It writes text elements, list bullets and the
 * underline and strike through lines of text runs to the PostScript stream.
 */
class PostScriptRenderer2
{

    private static final double SHEAR_ANGLE = 0.2617993877991494; // PI/12 = 15 degrees

    private AffineTransform shearTransform = null;

    private PsDocumentWriter context;

    /**
     * The PostScript level.
     */
    private int level;

    /**
     * The PostScirpt renderer gives access to the current metrics of the page.
     */
    private PostScriptRenderer pageMetrics;

    /**
     * The PostScript renderer gives access to the current fonts of the page.
     */
    private PsFontManager textState;

    /**
     * The pdf color state to handle the colors of the draw element operations
     */
    private PdfColorState graphicsState;

    /**
     * The current font for the text element methods
     */
    private BaseFont2 currentFont = null;

    /**
     * The text element color buffer is kept to avoid double output of the same color setting.
     */
    private final OutputBuffer colorOps = new OutputBuffer();

    /**
     * The current text color value is kept to identify color changes
     */
    private int currentColor = -1;

    /**
     * The text element buffer is kept outside to avoid time expensive
     * instantiation of objects in the text hot spot operation.
     */
    private final OutputBuffer textOps = new OutputBuffer();

    /**
     * The list of bullets which have to be drawn. It will only instantiated if
     * something has to be stored.
     */
    private ArrayList drawings = null;

    /**
     * Last output prefix. Needed to write the line ListItemBegin header to the
     * report and store it to be able to write the same data for the following
     * lines
     */
    private String lastPrefix = "";

    /**
     * Name prefix, to be written for the complete list item
     */
    private String namePrefix = "";

    /**
     * These are set from each text chunk in drawTextElement and open and close the underline and
     * strike through records. drawString leaves them as they were.
     */
    private boolean startOfRun = false;
    private boolean endOfRun = false;
    /**
     * The fields are used to collect information required for the rendering of underlined runs.
     * There should be only one underline per run.
     * minX=-1 and minY=-1 indicates not initialized, i.e. no underline is needed.
     */
    private transient int underlineMinX = -1, underlineMinY = -1, underlineMaxX = -1, underlineMaxY = -1;
    /**
     * Font of the last part added to the underline record. Only its size is compared, to detect a
     * size change.
     */
    private BaseFont2 underlineFont = null;
    /**
     * The fields are used to collect information required for the rendering of struck through runs.
     * There should be only one strike through per run.
     * minX=-1 and minY=-1 indicates not initialized, i.e. no strike through is needed.
     */
    private transient int strikeMinX = -1, strikeMinY = -1, strikeMaxX = -1, strikeMaxY = -1;
    private BaseFont2 strikeFont = null;

    /**
     * Creates the helper for the given document writer.
     */
    PostScriptRenderer2( PsDocumentWriter context )
    {
        // With a null context no references are set, and the helper is left without a stream,
        // fonts or page metrics.
        if( context == null )
        {
            return;
        }
        this.context = context;
        this.level = context.getLevel();
        // references
        this.textState = context.getFontStore();
        this.graphicsState = context.getEncoderPipe();
        // The renderer of the context must be a PostScriptRenderer. It supplies the base, cursor
        // and alt offsets added to every position.
        this.pageMetrics = (PostScriptRenderer)context.getRenderer();
    }

    /**
     * Renders the text and writes it to the PostScript stream.
     *
     * @param chunk the chunk to render
     * @param x x start position
     * @param y y start position
     * @param align the alignment
     * @param rotation the rotation of the text
     * @param tag tag element
     * @param ps PostScript buffer to write the output
     */
    void drawTextElement( Chunk2 chunk, int x, int y, int align, int rotation, int tag,
            OutputBuffer ps ){
        TextChunk chunk2 = (TextChunk)chunk;

        applyColor( chunk2.getFontKey().getSize() );
        short rot = (short)rotation;
        startOfRun = chunk2.isFirst();
        endOfRun = chunk2.isLast();
        // write font
        textState.writeFontSwitch( chunk, align, takeTextBuffer() );
        FontKey key = chunk2.getFontKey();
        int style = key.getStyle();

        currentFont = key.getFont();
        // Metrics in writeTextLines come from currentFont, so a wrapper is replaced by the font it
        // wraps.
        if( currentFont instanceof FontWrapper )
        {
            currentFont = ((FontWrapper)currentFont).getWrappedFont();
        }
        String text = chunk2.getText();
        // Right-to-left text is reordered because show places characters in the order given.
        if( BidiUtils.containsHebrewOrArabic( text ) )
        {
            text = BidiUtils.reorderText( text );
        }
        String nameFont = chunk2.getFont().getName();
        // Level 3 lookups use the name returned by PsFontManager.mapFamily.
        if( level >= 3 )
        {
            nameFont = PsFontManager.mapFamily( nameFont );
        }
        drawTextAt( text, x, y, (byte)align, tag, rot, nameFont, style, ps );
    }

    /**
     * Draws the text at the given location. The position is relative to the left upper
     * corner of the current page.
     *
     * @param s the text to draw
     * @param x the x location
     * @param y the y location
     * @param bAbsolutePosition true if position should be absolute not moved by current printer position
     */
    protected void drawString( String s, float x, float y, boolean bAbsolutePosition )
    {
        if( !bAbsolutePosition )
        {
            // Relative positions add margin, base and cursor offsets. Unlike drawTextAt, the alt
            // offsets are not added.
            x += context.getLeftMargin() + pageMetrics.getBaseX() + pageMetrics.getCursorX();
            y += context.getTopMargin() + pageMetrics.getBaseY() + pageMetrics.getCursorY();
        }

        Font _font = textState.getFont();
        String font = _font.getName(); // needs to be name, not family
        String fontKey;

        if( level >= 3 )
        {
            // STYLE_SUFFIXES is indexed by the java.awt.Font style, 0 to 3.
            String keyWithStyle = font + PsFontManager.STYLE_SUFFIXES[_font.getStyle()];
            if( textState.getFontNames2() != null && textState.getFontKeys().contains( keyWithStyle ) )
            {
                PsFontManager.cleanFontName( keyWithStyle );
            }
            fontKey = PsFontManager.cleanFontName( keyWithStyle );
        }
        else
        {
            fontKey = PsFontManager.cleanFontName( font );
        }
        OutputBuffer fe = takeTextBuffer();
        PsFontManager.writeFontSelect( fe, fontKey, _font.getSize() );

        int color = ColorUtils.toPackedColor( graphicsState.getColor() );
        applyColor( color );

        // Written with align 1, tag 0 and rotation 0 into the color stream.
        drawTextInner( s, x, y, (byte)1, (short)0, _font.getName(), _font.getStyle(), context
                .getColorStream(), bAbsolutePosition );
    }

    /**
     * Writes the text (with often required formattings etc.)
     */
    private void drawTextAt( String s, int x, int y, byte align, int tag, short rotation, String facename, int style,
            OutputBuffer ps ){
        // Positions get margin, base, cursor and alt offsets here, yet are passed as not absolute,
        // so the output opens a q.
        writePSDrawText( s, x + (context.getLeftMargin() + pageMetrics.getBaseX() + pageMetrics.getCursorX() + pageMetrics.getAltX()),
                y + (context.getTopMargin() + pageMetrics.getBaseY() + pageMetrics.getCursorY() + pageMetrics.getAltY()), align, tag,
                rotation, facename, style, ps, false );
    }

    /**
     * Draws the text at the given location. The position is relative to the left upper
     * corner of the current page.
     *
     * @param s the text to draw
     * @param x the x location
     * @param y the y location
     * @param rotation the rotation to be applied
     * @param facename the name of the font to be set as active
     * @param style value for the style (BaseFont styles)
     * @param ps PostScript buffer to write the output
     * @param bAbsolutePosition true if position should be absolute not moved by current printer position
     */
    private void drawTextInner( String s, float x, float y, byte align, short rotation, String facename, int style,
            OutputBuffer ps, boolean bAbsolutePosition ){
        writePSDrawText( s, x, y, align, 0, rotation, facename, style, ps, bAbsolutePosition );
    }

    /**
     * Writes the text (with often required formattings etc.)
     */
    private void writePSDrawText( String s, float x, float y, byte align, int tag, short rotation,
            String facename, int style, OutputBuffer ps, boolean bAbsolutePosition ){
        // The low two style bits pick the STYLE_SUFFIXES entry for the font lookup. Bits 4
        // (underline) and 8 (strike through) are passed on separately as style & 0xc.
        int flag = style & 3;
        // Tag 0 is treated as tag 4, the horizontal single-show layout. drawString and numbered
        // list prefixes always pass 0.
        if( tag == 0 )
        {
            tag = 4;
        }

        String lookUpFontName = facename + PsFontManager.STYLE_SUFFIXES[flag];
        // The escaping only runs when no glyph table exists for this face and style. A PostScript
        // literal string needs '(', ')' and '\\' escaped and holds single bytes, so characters
        // above 255 become NUL. The euro sign is above 255 and must be mapped to 'E' before that
        // check. Text sent as hex glyph codes is left as it is.
        if( textState.getFontNames2() == null || textState.getFontNames2() != null
                && !textState.getFontKeys().contains( lookUpFontName ) )
        {
            // Invalid characters in running text.
            StringBuilder newS = new StringBuilder();
            for( int i = 0; i < s.length(); i++ )
            {
                char c = s.charAt( i );
                if( c == '\u20ac' || c == '\u20ac' )
                    c = 'E';
                if( c > 255 )
                    c = '\000';
                // mask brackets in textelements like ()
                if( c == ')' || c == '(' || c == '\\' )
                {
                    newS.append( "\\" );
                }
                newS.append( c );
            }
            s = newS.toString();
        }
        // Tags 1 to 3, and horizontal text with align 4, go through writeTextLines. Only align 4
        // collects underline and strike through extents over the whole run.
        if( tag != 4 )
        {
            writeTextLines( s, x, y, align, tag, rotation, lookUpFontName, style & 0xc, ps );
            // Exiting method
            return;
        }

        if( tag == 4 && align == 4 )
        {
            writeTextLines( s, x, y, align, tag, rotation, lookUpFontName, style & 0xc, ps );
            // Exiting method
            return;
        }

        if( !bAbsolutePosition )
        {
            ps.writeString( "q " );
        }

        int glyphIndex = -1;
        // Level 3 uses hex glyph codes when the face has a glyph table. Otherwise, and always
        // below level 3, it uses a literal string.
        if( level < 3 )
        {
            ps.writeString( " (" + s + ") " );
        }
        else
        {
            // Font keys, glyph codes, glyph names and synthetic bold flags are parallel lists that
            // share one index per face and style.
            if( textState.getFontKeys() != null && textState.getFontKeys().contains( lookUpFontName ) )
            {

                glyphIndex = textState.getFontKeys().indexOf( lookUpFontName );
                ArrayList glyphCodeList = (ArrayList)textState.getGlyphCodes().get( glyphIndex );
                ArrayList glyphNameList = (ArrayList)textState.getGlyphNames().get( glyphIndex );

                String code = "";
                char[] chars = s.toCharArray();
                for( int i = 0; i < chars.length; i++ )
                {
                    String text = PsFontManager.encodeGlyph( chars[i], glyphCodeList, glyphNameList );
                    // A character without a glyph mapping is written as 0000, so every character
                    // still adds one code to the hex string.
                    if( text == null )
                    {
                        text = "0000";
                    }
                    code += text;
                }
                ps.writeString( " < " + code + " > " );
            }
            else
            {
                ps.writeString( " (" + s + ") " );
            }
        }
        // This is the font selection filled earlier through takeTextBuffer. Another takeTextBuffer
        // call before this point would empty it. It comes first, so stringwidth measures this font.
        this.textOps.writeTo( ps );
        //
        // ACHTUNG: Ab hier wird die forstgesetzte Zeichenposition verschoben
        //
        switch( align )
        {
            case 1:
            case 4:
            {
                PostScriptOps.writeDoublePair( ps, x, y, " m " );
                break;
            }
            case 2:
                ps.writeString( "dup stringwidth pop 2 div " + x + " ex sub " + y + " m " );
                break;
            case 3:
                ps.writeString( "dup stringwidth pop " + x + " ex sub " + y + " m " );
                break;
            default:
            {
                PostScriptOps.writeDoublePair( ps, x, y, " m " );
                break;
            }
        }
        this.colorOps.writeTo( ps );
        // Scaling by 1 -1 after the moveto keeps the current point but turns the y axis up, as
        // positions here grow downward from the upper left corner. The rotation in degrees then
        // applies to the glyphs only, and the second 1 -1 scale before show turns the y axis down
        // again for the font matrix of F, which is flipped for the downward page.
        ps.writeString( " 1 -1 scale " );
        ps.writeIntAsString( rotation );
        ps.writeString( " rotate " );
        // Shear if needed.
        if( level >= 3 )
        {
            // The text is slanted only when the flag list exists and holds TRUE at this face's
            // index. A null entry means no slant.
            if( glyphIndex > -1 && textState.getSyntheticBoldFlags() != null
                    && textState.getSyntheticBoldFlags().get( glyphIndex ) != null
                    && textState.getSyntheticBoldFlags().get( glyphIndex ).booleanValue() )
            {
                applyShear( ps );
            }
        }
        ps.writeString( " 1 -1 scale show Q\n" );
    }

    @SuppressWarnings( "unchecked" )
    private void writeTextLines( String s, float x, float y, byte align, int tag, short rotation,
            String facename, int style, OutputBuffer ps )
    {
        short rot = rotation;
        char[] chars = s.toCharArray();
        int ascent = currentFont.getAscent();
        int descent = currentFont.getDescent();
        int stringWidth = currentFont.stringWidth( s );
        int h = ascent + descent;
        int yOffset = h - descent;
        // orientationLength is the extent of all stacked characters but the last. Example: ascent
        // 80, descent 20 and five characters give h = 100 and orientationLength = 400, so tag 1 at
        // rotation 0 gets width = -(400 + 100) = -500. An empty string gives -h, which makes
        // orientationLength + h zero.
        int orientationLength = h * (chars.length - 1);
        int dx = 0;
        int dy = 0;
        int width = 0;
        int height = 0;
        int strikeDx = 0, strikeDy = 0;
        int underlineDx = 0, underlineDy = 0;

        // Color and font are written once before the per-character output. The single show for tag
        // 4 relies on them as well.
        this.colorOps.writeTo( ps );
        this.textOps.writeTo( ps );
        ps.write( 10 );
        // Adjust the position properly whether alignment is vertical or not
        switch( tag )
        {
            // Tags 1 and 2 stack characters one line height apart, tag 3 advances by character
            // width, and tag 4 shows the string in one piece. Rotation is read as 0, 90 or 180,
            // and every other value takes the 270 branch.
            case 1:
            {
                if( rotation == 180 )
                {
                    // At rotation 180 the stack starts one line height to the left.
                    x -= h;
                }
                // For rotation 270 this gives 180, the same as rotation - 90.
                if( rotation == 270 )
                {
                    rot = 180;
                }
                else
                {
                    rot = (short)(rotation - 90);
                }
                if( rotation == 0 )
                {
                    width -= orientationLength + h;
                    strikeDy -= yOffset / 2;
                }
                else if( rotation == 90 )
                {
                    height = orientationLength + h;
                    strikeDx -= yOffset / 2;
                }
                else if( rotation == 180 )
                {
                    underlineDx = h;
                    width = orientationLength + h;
                    strikeDy = (yOffset / 2);
                }
                else
                {
                    height -= orientationLength + h;
                    strikeDx = (yOffset / 2);
                }
                break;
            }
            case 2:
            {
                if( rotation == 0 )
                {
                    // At rotation 0 the start moves left by the descent.
                    x -= descent;
                }
                if( rotation == 180 )
                {
                    x -= h;
                }
                // Rotation 270 gives 0, the same angle as 270 + 90.
                if( rotation == 270 )
                {
                    rot = 0;
                }
                else
                {
                    rot = (short)(rotation + 90);
                }
                if( rotation == 0 )
                {
                    width -= orientationLength + h;
                    strikeDy -= yOffset / 2 + descent / 2;
                }
                else if( rotation == 90 )
                {
                    height = orientationLength + h;
                    strikeDx -= yOffset / 2 + descent / 2;
                }
                else if( rotation == 180 )
                {
                    underlineDx = h;
                    width = orientationLength + h;
                    strikeDy = yOffset / 2 + descent / 2;
                }
                else
                {
                    height -= orientationLength + h;
                    underlineDx = yOffset + descent;// rot 270 -> under = char + descent
                    strikeDx = yOffset / 2 + descent / 2 - underlineDx;// rot 270 -> strike = (char /2 + descent/2) -
                                                                       // under
                }
                break;
            }
            case 3:
            {
                // Rotation 270 gives 450, the same angle as 90.
                if( rotation == 270 )
                {
                    rot = (short)(rotation + 180);
                }
                else
                {
                    rot = (short)(rotation + 180);
                }
                if( rotation == 0 )
                {
                    width -= orientationLength + h;
                    underlineDy -= ascent - descent;
                    strikeDy = h / 2 + descent;
                }
                else if( rotation == 90 )
                {
                    height = orientationLength + h;
                    underlineDx -= ascent - descent;
                    strikeDx = h / 2 + descent;
                }
                else if( rotation == 180 )
                {
                    width = orientationLength + h + h;
                    underlineDy = ascent - descent;
                    strikeDy -= h / 2 + descent;
                }
                else
                {
                    height -= orientationLength + h;
                    underlineDx = ascent - descent;
                    strikeDx -= h / 2;
                }
                break;
            }
            case 4:
            {
                if( rotation == 270 )
                {
                    // At rotation 270 the text moves down by half the descent.
                    y += descent / 2;
                }
                // Only one of width and height is set for tag 4, so the recorded underline and
                // strike through are straight horizontal or vertical lines as long as the string.
                if( rotation == 0 )
                {
                    width = stringWidth;
                    underlineDy = descent / 2;
                    strikeDy -= h / 2 - descent;
                }
                else if( rotation == 90 )
                {
                    height = stringWidth;
                    underlineDx = descent / 2;
                    underlineDy -= stringWidth;
                    strikeDx -= h / 2 - descent / 2;
                }
                else if( rotation == 180 )
                {
                    width = stringWidth;
                    underlineDx -= stringWidth;
                    underlineDy -= descent / 2;
                    strikeDy = h / 2 - descent;
                }
                else
                {
                    height = stringWidth;
                    underlineDx -= descent / 2;
                    strikeDx = h / 2 - descent / 2;
                }
                break;
            }
            default:
                break;
        }
        // Reached only with align 4, as writePSDrawText sends tag 4 here for no other alignment.
        // dx and dy are still 0 at this point.
        if( tag == 4 )
        {
            ps.writeString( "q " );
            //
            // output either as simple string or as a (large?) collection of glyph indices
            //
            int glyphIndex = -1;
            if( level < 3 )
            {
                ps.writeString( " (" + s + ") " );
            }
            else
            {
                if( textState.getFontKeys() != null && textState.getFontKeys().contains( facename ) )
                {
                    glyphIndex = textState.getFontKeys().indexOf( facename );
                    ArrayList glyphCodeList = (ArrayList)textState.getGlyphCodes().get( glyphIndex );
                    ArrayList glyphNameList = (ArrayList)textState.getGlyphNames().get( glyphIndex );
                    String code = "";
                    for( int i = 0; i < chars.length; i++ )
                    {
                        String text = PsFontManager.encodeGlyph( chars[i], glyphCodeList, glyphNameList );
                        if( text == null )
                        {
                            text = "0000";
                        }
                        code += text;
                    }
                    ps.writeString( " < " + code + " > " );
                }
                else
                {
                    ps.writeString( " (" + s + ") " );
                }
            }
            //
            // position the text at the current location
            //
            ps.writeString( x + dx + " " + (y + dy) + " m " );
            //
            // output remaining portion of Postscript show command
            //
            ps.writeString( " 1 -1 scale " );
            ps.writeIntAsString( rot );
            ps.writeString( " rotate " );
            // Shear if needed and if Postscript level 3 is in use.
            if( level >= 3 )
            {
                if( glyphIndex > -1 && textState.getSyntheticBoldFlags() != null
                        && textState.getSyntheticBoldFlags().get( glyphIndex ) != null
                        && textState.getSyntheticBoldFlags().get( glyphIndex ).booleanValue() )
                {
                    applyShear( ps );
                    // For slanted text with strike through (style bit 8), the strike through moves
                    // by half the descent: plus at rotation 90, minus at 270.
                    if( (style & 8) > 0 )
                    {
                        if( rotation == 90 )
                        {
                            strikeDx += descent / 2;
                        }
                        else if( rotation == 270 )
                        {
                            strikeDx -= descent / 2;
                        }
                    }
                }
            }
            ps.writeString( " 1 -1 scale show Q\n" );
            // there should be only one underline per incoming text run and the call of this method
            // might be only a part of the complete run because of e.g. tab characters.
            // therefor it should only write a string beginning and ending of the complete run or
            // a change in size of remain size of the current glyph by a new line definition.
            addUnderlineRun( style, align, x + underlineDx, y + underlineDy, width, height, ps );
            addStrikeRun( style, align, x + underlineDx + strikeDx, y + underlineDy + strikeDy, width, height, ps );
            return;
        }
        // PostScript textlines have to be written character by character.
        for( int i = 0; i < chars.length; i++ )
        {
            // dx and dy are offsets within the current character cell and restart at 0 for every
            // character.
            dx = 0;
            dy = 0;
            ps.writeString( "q " );
            //
            // output either as simple string or as a (large?) collection of glyph indices
            //
            if( textState.getFontKeys() != null && textState.getFontKeys().contains( facename ) )
            {
                int index = textState.getFontKeys().indexOf( facename );
                ArrayList glyphCodeList = (ArrayList)textState.getGlyphCodes().get( index );
                ArrayList glyphNameList = (ArrayList)textState.getGlyphNames().get( index );
                String code = "";
                String text = PsFontManager.encodeGlyph( chars[i], glyphCodeList, glyphNameList );
                if( text == null )
                {
                    text = "0000";
                }
                code += text;
                ps.writeString( " < " + code + " > " );
            }
            else
            {
                ps.writeString( " (" + chars[i] + ") " );
            }
            //
            // move one character distance from x,y
            //
            switch( tag )
            {
                case 1:
                {
                    if( rotation == 0 )
                    {
                        dx = (descent);
                        dy -= currentFont.charWidth( chars[i] ) / 2 + ascent / 2;
                    }
                    else if( rotation == 90 )
                    {
                        dy -= descent;
                        if( chars.length > 0 )
                        {
                            dx -= currentFont.charWidth( chars[i] ) / 2 + ascent / 2;
                        }
                    }
                    else if( rotation == 180 )
                    {
                        dx = +h - (descent);
                        if( chars.length > 0 )
                        {
                            dy = currentFont.charWidth( chars[i] ) / 2 + ascent / 2;
                        }
                    }
                    else
                    {
                        dy = (descent);
                        if( chars.length > 0 )
                        {
                            dx = currentFont.charWidth( chars[i] ) / 2 + ascent / 2;
                        }
                    }
                    break;
                }
                case 2:
                {
                    if( rotation == 0 )
                    {
                        dx += h;
                        if( chars.length > 0 )
                        {
                            dy = currentFont.charWidth( chars[i] ) / 2 - h / 2;
                        }
                    }
                    else if( rotation == 90 )
                    {
                        dy -= h - descent; // baseline
                        if( chars.length > 0 )
                        {
                            dx = currentFont.charWidth( chars[i] ) / 2 - h / 2;
                        }
                    }
                    else if( rotation == 180 )
                    {
                        dx = (descent);
                        if( chars.length > 0 )
                        {
                            dy -= currentFont.charWidth( chars[i] ) / 2 - h / 2;
                        }
                    }
                    else
                    {
                        dy = h - descent; // baseline
                        if( chars.length > 0 )
                        {
                            dx -= currentFont.charWidth( chars[i] ) / 2 - h / 2;
                        }
                    }
                    break;
                }
                case 3:
                {
                    if( rotation == 0 )
                    {
                        dy -= h / 2;// baseline
                        if( chars.length > 0 )
                        {
                            dx = currentFont.charWidth( chars[i] );
                        }
                    }
                    else if( rotation == 90 )
                    {
                        dx -= h / 2; // baseline
                        if( chars.length > 0 )
                        {
                            dy -= currentFont.charWidth( chars[i] );
                        }
                    }
                    else if( rotation == 180 )
                    {
                        dx = (0);
                        dy = h / 2; // baseline
                        if( chars.length > 0 )
                        {
                            dx -= currentFont.charWidth( chars[i] );
                        }
                    }
                    else
                    {
                        dx = h / 2; // baseline
                        dy = (0);
                        if( chars.length > 0 )
                        {
                            dy = currentFont.charWidth( chars[i] );
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // end Ab hier wird die forstgesetzte Zeichenposition verschoben

            ps.writeString( x + dx + " " + (y + dy) + " m " );
            ps.writeString( " 1 -1 scale " );
            ps.writeIntAsString( rot );
            ps.writeString( " rotate  1 -1 scale show Q" );
            ps.write( 10 );
            // This moves to the next cell. Tags 1 and 2 advance by one line height, tag 3 by the
            // character width, along +x at 0, -y at 90, -x at 180 and +y at 270.
            switch( tag )
            {
                case 1:
                case 2:
                {
                    if( rotation == 0 )
                    {
                        x += h;
                    }
                    else if( rotation == 90 )
                    {
                        y -= h;
                    }
                    else if( rotation == 180 )
                    {
                        x -= h;
                    }
                    else
                    {
                        y += h;
                    }
                    break;
                }
                case 3:
                {
                    if( rotation == 0 )
                    {
                        x += currentFont.charWidth( chars[i] );
                    }
                    else if( rotation == 90 )
                    {
                        y -= currentFont.charWidth( chars[i] );
                    }
                    else if( rotation == 180 )
                    {
                        x -= currentFont.charWidth( chars[i] );
                    }
                    else
                    {// 270
                        y += currentFont.charWidth( chars[i] );
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // there should be only one underline per incoming text run and the call of this method
        // might be only a part of the complete run because of e.g. tab characters.
        // therefor it should only write a string beginning and ending of the complete run or
        // a change in size of remain size of the current glyph by a new line definition.
        if( align == 4 )
        {
            addUnderlineRun( style, align, x + underlineDx, y + underlineDy, width, height, ps );
            addStrikeRun( style, align, x + underlineDx + strikeDx, y + underlineDy + strikeDy, width, height, ps );
        }
        else
        {
            if( (style & 0xc) > 0 )
            {
                writeLine( style, x + underlineDx, y + underlineDy, strikeDx, strikeDy, width, height, ps );
            }
        }
    }

    /**
     * Takes the attributes of the NAME tag and evaluates the included text as
     * needed.
     *
     * @param o the list item begin object holding the meta data of one text
     *            element
     */
    void trimNamePrefix( ListChunk o )
    {

        if( o == null )
        {
            return;
        }

        // A following chunk drops the last number from the prefix. Example: "1.2.3." becomes
        // "1.2.", and "1." becomes "" because no second dot is found.
        if( !o.isBeginning() )
        {
            // cut the prefix after the second last dot
            int lastDot = -1;
            int i;
            for( i = namePrefix.length() - 1; i >= 0; i-- )
            {
                if( namePrefix.charAt( i ) == '.' )
                {
                    if( lastDot > -1 )
                    {
                        namePrefix = namePrefix.substring( 0, i + 1 );
                        break;
                    }
                    lastDot = i;
                }
            }
            if( i <= 0 )
                namePrefix = "";
            return;
        }
        // store the the last output prefix (needed in case of more than one line
        // in this list item)
        namePrefix = lastPrefix;
    }

    /**
     * Take the ListItemObject and created apropriate graphic elements as needed.
     * If the list item needs text it will be output directly into the given stream.
     * Otherwise graphic elements, like rectangle or circle, are stored in a
     * separate buffer to be added as late as possible to the PostScript stream.
     */
    void drawElement( BulletChunk _o, int x, int y, int textMapMode )
    {
        // Falls back to the scratch stream when getBodyStream returns null.
        OutputBuffer ps = this.context.getBodyStream();
        if( ps == null )
        {
            ps = this.context.getScratchStream();
        }
        // Levels 5 to 9 are numbered bullets, written as text 100 units left of x. Other levels
        // are graphic bullets queued in drawings and drawn by flushDrawings.
        switch( _o.getLevel() )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            {
                FontKey fontKey = _o.getFont();
                int fontStyle = 0;
                String fontName = "SansSerif";
                // lastPrefix is kept so trimNamePrefix can restore it for further lines of the
                // same list item.
                String prefix = ListChunk.formatNumber( _o.getValue(), _o.getLevel() ) + "." ;
                this.lastPrefix = prefix;
                String text = prefix + " ";

                if( fontKey != null ){
                    fontName = fontKey.getFont().getName();
                    if( level >= 3 )
                    {
                        fontName = PsFontManager.mapFamily( fontName );
                    }
                    fontStyle = fontKey.getStyle();
                    // write font
                    textState.writeFontSwitch( _o, textMapMode, takeTextBuffer() );
                    applyColor( fontKey.getSize() );
                }
                else
                {
                    // Without a font key no font switch is written, and the color value 0 is
                    // applied.
                    applyColor( 0 );
                }
                drawTextAt( text, x - 100, y, (byte)textMapMode, 0, (short)0, fontName, fontStyle, ps );
                break;
            }
            default:
            {
                addDrawing( _o, x, y, _o.getLevel() );
            }
        }
    }

    /**
     * Adds a bullet drawing to the drawing list.
     */
    private void addDrawing( BulletChunk o, int x, int y, int index )
    {
        if( drawings == null )
        {
            drawings = new ArrayList<>();
        }
        drawings.add( new ChunkLocation( o, x, y, index ) );
    }

    /**
     * Gets the list of drawings.. Can be NULL. see {@link #drawings}
     */
    ArrayList getDrawings()
    {
        return drawings;
    }

    /**
     * Flush all stored drawings to the PostScript stream.
     */
    void flushDrawings()
    {
        // after all, write list item icon drawings
        if( drawings != null )
        {
            // Bullets are drawn in DEFAULT_COLOR, and the previous color is restored after the
            // loop.
            Color oldColor = this.graphicsState.getColor();
            this.graphicsState.setColor( ReportConstants.DEFAULT_COLOR );
            for( ChunkLocation l : (ArrayList<ChunkLocation>)drawings )
            {
                int sx = l.getX();
                // Bullets sit 15 units plus the bullet size above the stored y.
                int sy = l.getY() - 15;

                BulletChunk o = l.getChunk();

                // Index 1 is a filled 75 square, index 2 a stroked 90 circle, and any other index
                // a filled 90 circle.
                switch( l.getIndex() )
                {
                    case 1:
                    {
                        fillRectangle( sx , sy  - o.getBulletSize(), 75, 75 );
                        break;
                    }
                    case 2:
                    {
                        strokeCircle( sx , sy - o.getBulletSize(), 90, 90 );
                        break;
                    }
                    default:
                    {
                        fillCircle( sx , sy - o.getBulletSize(), 90, 90 );
                        break;
                    }
                }
            }
            drawings.clear();
            // Setting the list to null makes getDrawings return null until the next addDrawing
            // creates a new list.
            drawings = null;
            this.graphicsState.setColor( oldColor );
        }
    }

    private void strokeCircle( int x, int y, int w, int h )
    {
        drawArc( x, y, w, h, 0, 360 );
    }

    private void fillCircle( int x, int y, int w, int h )
    {
        fillArc( x, y, w, h, 0, 360 );
    }

    private void drawArc( int ax, int ay, int awidth, int aheight, int anglestart, int angleExtent )
    {

        int x = ax + context.getLeftMargin() + pageMetrics.getBaseX() + pageMetrics.getCursorX() + pageMetrics.getAltX();
        int y = ay + context.getTopMargin() + pageMetrics.getBaseY() + pageMetrics.getCursorY() + pageMetrics.getAltY();
        double rh = (aheight / 2.0);
        double rw = (awidth / 2.0);
        double cx = x + rw;
        double cy = y + rh;

        this.context.getBodyStream();
        OutputBuffer out = this.context.getColorStream();

        PostScriptOps.writeLineWidth( 15.0, out );

        // Angles reach the ellipse call as 360 - extent and 360 - start, so a full circle runs
        // from 0 to 360. Example: a 90 bullet has rw = rh = 45 and its center at x + 45, y + 45. A
        // radius up to 45 adds an arc starting at 90, a radius up to 130 adds one starting at 45,
        // and larger circles get only the main arc.
        if( angleExtent == 360 )
        {
            // small full circles get an additional arc
            if( rw <= 45 )
            {

                out.writeString( "n " + cx + " " + cy + " " + rw + " " + rh + " " + 90.0 + " " + (360.0 - angleExtent)
                        + " ellipse S" + "\n" );
            }
            else if( rw <= 130 )
            {

                out.writeString( "n " + cx + " " + cy + " " + rw + " " + rh + " " + 45.0 + " " + (360.0 - angleExtent)
                        + " ellipse S" + "\n" );
            }
        }
        out.writeString( "n " + cx + " " + cy + " " + rw + " " + rh + " " + (360.0 - angleExtent) + " "
                + (360.0 - anglestart) + " ellipse S" + "\n" );
    }

    private void fillArc( int ax, int ay, int awidth, int aheight, int anglestart, int angleExtent )
    {

        int x = ax + context.getLeftMargin() + pageMetrics.getBaseX() + pageMetrics.getCursorX() + pageMetrics.getAltX();
        int y = ay + context.getTopMargin() + pageMetrics.getBaseY() + pageMetrics.getCursorY() + pageMetrics.getAltY();
        double ry = (aheight / 2.0);
        double rx = (awidth / 2.0);

        OutputBuffer out = this.context.getColorStream();
        out.writeString( "n " + (x + rx) + " " + (y + ry) + " " + rx + " " + ry + " " + (360.0 - angleExtent) + " "
                + (360.0 - anglestart) + " ellipse f" + "\n" );
    }

   private void fillRectangle( int _x, int _y, int width, int height ) {
        int color = ColorUtils.toPackedColor( ReportConstants.DEFAULT_COLOR );
        int x = _x + context.getLeftMargin() + pageMetrics.getBaseX() + pageMetrics.getCursorX() + pageMetrics.getAltX();
        int y = _y + context.getTopMargin() + pageMetrics.getBaseY() + pageMetrics.getCursorY() + pageMetrics.getAltY();

        // Width and height shrink by 15, the line width used for bullets and lines here, so a 75
        // square fills 60 by 60.
        width -= 15;
        height -= 15;
        PathSegmentList pathSegements = PathSegment.createRectangle( x, y, width, height );
        PathSegment.writeColoredFill( context.getColorStream(), pathSegements, 1, color );
    }

    /**
     * Sets the color to draw the text. The color is only written into the
     * command stream if the color differs to the last one.
     *
     * @param color the color to write
     */
    private void applyColor( int color )
    {
        // currentColor starts at -1, so the first color that differs from it is always written.
        // Repeated colors leave colorOps unchanged.
        if( color != this.currentColor )
        {
            this.currentColor = color;
            this.colorOps.reset();
            PdfColorState.writeRgbColor( this.colorOps, color );
        }
    }

    /**
     * Resets the text op element buffer and returns the buffer to be used for
     * the PostScript stream fill in operation.
     *
     * @return the internal buffer
     */
    private OutputBuffer takeTextBuffer()
    {
        // The buffer is shared, and resetting it drops the font switch of the previous text. A
        // caller must take it before writing the font, and draw before taking it again.
        this.textOps.reset();
        return (this.textOps);
    }

    /**
     * Writes a shear transformation to slant the following text.
     *
     * @param buf PostScript buffer the shear will be applied to
     */
    private void applyShear( OutputBuffer buf )
    {
        // Builds a new shear on each call, and the field only holds the last one.
        shearTransform = AffineTransform.getShearInstance( SHEAR_ANGLE, 0.0 );
        double shearMatrix[] = new double[6];
        shearMatrix[0] = 1.0;
        shearMatrix[1] = 0.0;
        shearMatrix[2] = 1.0;
        shearMatrix[3] = 0.0;
        shearMatrix[4] = 0.0;
        shearMatrix[5] = 0.0;
        // getMatrix overwrites all six entries in the order m00 m10 m01 m11 m02 m12. That is the
        // order of a PostScript [a b c d tx ty] matrix, so the preset values never reach the
        // output. SHEAR_ANGLE is used as the x shear factor, so each unit of y moves x by about
        // 0.26.
        shearTransform.getMatrix( shearMatrix );
        PostScriptOps.writeConcatMatrix( buf, shearMatrix );
    }

    /**
     * Note: Currently implemented in a way that only one underline command is created
     * per incoming text run. A text run contains all custom evaluations, like tab,
     * format,...
     * If different fontsizes are used within one run, each different size will result
     * in a draw underline operation to flush all data collected for the last size.
     * The use of different font names without change in font height will result in one
     * underline command only.
     */
    private void addUnderlineRun( int style, byte align, float sx, float y, int width, int height, OutputBuffer buf )
    {
        // Only align 4 runs are collected here. Other alignments draw their lines in
        // writeTextLines.
        if( align != 4 )
        {
            return;
        }
        boolean writeOut = false;
        // An open record is flushed when the font size differs from the font of the last part, or
        // when this part is not underlined.
        if( ((4 & style) > 0) && (underlineFont != null)
                && (underlineFont.getSize() != currentFont.getSize()) && (underlineMinX != -1 && underlineMinY != -1) )
        {
            // Draw current underline
            writeOut = true;
        }
        if( ((4 & style) == 0) && (underlineMinX != -1 && underlineMinY != -1) )
        {
            writeOut = true;
        }
        if( writeOut )
        {
            // The line starts at the smaller corner and spans the absolute extents, so the
            // direction in which the record grew does not matter.
            writeLine( 4, Math.min( underlineMinX, underlineMaxX ), Math.min( underlineMinY, underlineMaxY ), 0, 0, Math.abs( underlineMaxX - underlineMinX ), Math.abs( underlineMaxY - underlineMinY ), buf );
            // reset collected values
            underlineFont = null;
            underlineMinX = -1;
            underlineMinY = -1;
            writeOut = false;
        }
        // A new record starts at the start of a run or when none is open. Parts without underline
        // then leave it closed.
        if( (startOfRun) || ((underlineMinX == -1) && (underlineMinY == -1)) )
        {
            if( (4 & style) == 0 )
            {
                return;
            }
            // This is the first element, initialize the "record"
            underlineMinX = (int)sx;
            underlineMaxX = (int)sx + width;
            underlineMinY = (int)y;
            underlineMaxY = (int)y + height;
        }
        // use the biggest to have a spread over the complete element
        underlineMinX = (int)Math.min( underlineMinX, Math.min( underlineMaxX, sx ) );
        underlineMaxX = (int)Math.max( underlineMaxX, Math.max( sx + width, sx ) );
        underlineMinY = (int)Math.min( underlineMinY, Math.min( underlineMaxY, y ) );
        underlineMaxY = (int)Math.max( underlineMaxY, Math.max( y + height, y ) );
        // just remember the last used font
        underlineFont = currentFont;
        // The end of a run always writes the record, so one line covers the whole run.
        if( (endOfRun) && (underlineMinX != -1 && underlineMinY != -1) )
        {
            writeOut = true;
        }
        if( writeOut )
        {
            writeLine( 4, Math.min( underlineMinX, underlineMaxX ), Math.min( underlineMinY, underlineMaxY ), 0, 0, Math.abs( underlineMaxX - underlineMinX ), Math.abs( underlineMaxY - underlineMinY ), buf );
            // reset collected values and flags
            underlineMinX = -1;
            underlineMinY = -1;
            underlineFont = null;
            writeOut = false;
        }
    }

    /**
     * Note: Currently implemented in a way that only one strike through command is created
     * per incoming text run. A text run contains all custom evaluations, like tab,
     * format,...
     * If different fontsizes are used within one run, each different size will result
     * in a draw strike through operation to flush all data collected for the last size.
     * The use of different font names without change in font height will result in one
     * strike through command only.
     */
    private void addStrikeRun( int style, byte align, float sx, float sy, int width, int height, OutputBuffer buf )
    {
        if( align != 4 )
        {
            return;
        }
        boolean writeOut = false;
        // Same flush rules as addUnderlineRun, with bit 8 and strikeFont.
        if( ((8 & style) > 0) && (strikeFont != null)
                && (strikeFont.getSize() != currentFont.getSize()) && (strikeMinX != -1 && strikeMinY != -1) )
        {
            // Draw current strike through
            writeOut = true;
        }
        if( ((8 & style) == 0) && (strikeMinX != -1 && strikeMinY != -1) )
        {
            writeOut = true;
        }
        if( writeOut )
        {
            writeLine( 8, Math.min( strikeMinX, strikeMaxX ), Math.min( strikeMinY, strikeMaxY ), 0, 0, Math.abs( strikeMaxX - strikeMinX ), Math.abs( strikeMaxY - strikeMinY ), buf );
            // reset collected values
            strikeFont = null;
            strikeMinX = -1;
            strikeMinY = -1;
            writeOut = false;
        }
        if( (startOfRun) || ((strikeMinX == -1) && (strikeMinY == -1)) )
        {
            if( (8 & style) == 0 )
            {
                return;
            }
            // This is the first element, initialize the "record"
            strikeMinX = (int)sx;
            strikeMaxX = (int)sx + width;
            strikeMinY = (int)sy;
            strikeMaxY = (int)sy + height;
        }
        // use the biggest to have a spread over the complete element
        strikeMinX = (int)Math.min( strikeMinX, Math.min( strikeMaxX, sx ) );
        strikeMaxX = (int)Math.max( strikeMaxX, Math.max( sx + width, sx ) );
        strikeMinY = (int)Math.min( strikeMinY, Math.min( strikeMaxY, sy ) );
        strikeMaxY = (int)Math.max( strikeMaxY, Math.max( sy + height, sy ) );
        // just remember the last used font
        strikeFont = currentFont;
        if( (endOfRun) && (strikeMinX != -1 && strikeMinY != -1) )
        {
            writeOut = true;
        }
        if( writeOut )
        {
            writeLine( 8, Math.min( strikeMinX, strikeMaxX ), Math.min( strikeMinY, strikeMaxY ), 0, 0, Math.abs( strikeMaxX - strikeMinX ), Math.abs( strikeMaxY - strikeMinY ), buf );
            // reset collected values and flags
            strikeMinX = -1;
            strikeMinY = -1;
            strikeFont = null;
            writeOut = false;
        }
    }

    /**
     * Bit 4 draws the underline at x, y. Bit 8 draws the strike through shifted by dxUnder and
     * dyUnder, which are 0 when called from the run records because their positions already hold
     * the offsets. Both reset the dash pattern and use line width 15.
     */
    private void writeLine( int style, float x, float y, int dxUnder, int dyUnder, int width, int height,
            OutputBuffer ps )
    {
        // 4 = underline, 8 = strike through
        if( (4 & style) > 0 )
        {
            ps.writeString( " [ ] 0 d 15 w newpath " + (x) + " " + y + " moveto " + (width) + " "
                    + height + " rlineto stroke\n" );
        }
        if( (8 & style) > 0 )
        {
            ps.writeString( " [ ] 0 d 15 w newpath " + (x + dxUnder) + " " + (y + dyUnder)
                    + " moveto " + (width) + " " + height + " rlineto stroke\n" );
        }
    }

}
