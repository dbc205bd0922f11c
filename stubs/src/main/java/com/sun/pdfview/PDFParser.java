// Stand-in for the PDF library's class com.sun.pdfview.PDFParser; the content streams are parsed by Apache PDFBox.
package com.sun.pdfview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import com.inet.cache.image.SerializableImage;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.sun.pdfview.ParserListener.ELEMENT_TYPE;
import com.sun.pdfview.control.ControlData;
import com.sun.pdfview.error.PDFParseException;
import com.sun.pdfview.pattern.PatternType1;
import com.sun.pdfview.structure.StructureType;

/**
 * Parses the content of a page with PDFBox and feeds it to a {@link ParserListener}: text, paths, images, marked
 * structure, annotations and form fields.
 */
public class PDFParser
{
    public static final Logger LOGGER = LogManager.getLogger( "PDFParser" );

    private final PDFPage page;

    /**
     * @param page a page of a file
     */
    PDFParser( PDFPage page )
    {
        this.page = page;
    }

    /**
     * Set a content stream as content of a page of its own.
     *
     * @param page the page, see {@link PDFPage#addXform(AffineTransform)}
     * @param stream the decoded content stream
     * @param resources the resources of the stream, can be null
     * @param cache the caches of the file; the fonts report to the caches of the file
     * @param fontCache the file whose objects the stream uses
     * @throws PDFParseException if the stream cannot be copied
     */
    public PDFParser( PDFPage page, ByteBuffer stream, HashMap<String, PDFObject> resources, CacheAccess cache, PDFFile fontCache )
        throws PDFParseException
    {
        this.page = page;
        COSDictionary res = new COSDictionary();
        if( resources != null )
        {
            resources.forEach( ( k, v ) -> res.setItem( COSName.getPDFName( k ), v.cos() ) );
        }
        COSStream content = new COSStream();
        double[] m = new double[6];
        page.getXform().getMatrix( m );
        try( OutputStream out = content.createOutputStream() )
        {
            out.write( String.format( Locale.ROOT, "%f %f %f %f %f %f cm\n", m[0], m[1], m[2], m[3], m[4], m[5] ).getBytes( StandardCharsets.US_ASCII ) );
            byte[] data = new byte[stream.remaining()];
            stream.duplicate().get( data );
            out.write( data );
        }
        catch( IOException ex )
        {
            throw new PDFParseException( "Cannot copy the content stream", ex );
        }
        Rectangle2D box = page.getBox();
        PDPage pd = new PDPage( new PDRectangle( (float)box.getX(), (float)box.getY(), (float)box.getWidth(), (float)box.getHeight() ) );
        pd.setRotation( page.getRotation() );
        pd.setResources( new PDResources( res ) );
        pd.getCOSObject().setItem( COSName.CONTENTS, content );
        page.setSource( fontCache, pd );
    }

    /**
     * Parse the content and feed it to the listener of the page, if it has one.
     *
     * @param wait not used, the parsing is done at once
     */
    public void go( boolean wait )
    {
        if( page.getListener() != null )
        {
            parse( page.getListener(), false );
        }
    }

    /**
     * Feed the content of the page to a listener. An error is logged and kept in the page.
     *
     * @param listener the listener
     * @param wholePage true: also start the page and add annotations and form fields
     */
    void parse( ParserListener listener, boolean wholePage )
    {
        try
        {
            if( wholePage )
            {
                listener.startPage( page );
            }
            Engine engine = new Engine( page.getSource(), listener );
            engine.processPage( page.getSource() );
            engine.syncStructure( new ArrayList<>() );
            if( wholePage && listener.doRead( ELEMENT_TYPE.annotation ) )
            {
                addAnnotations( listener );
            }
        }
        catch( IOException | RuntimeException ex )
        {
            page.setRecentError( ex );
            LOGGER.warn( "Error in page " + ( page.getPageIndex() + 1 ) + ": " + ex );
        }
    }

    /**
     * Feed the annotations and the form field widgets of the page to the listener.
     */
    private void addAnnotations( ParserListener listener )
    {
        PDFFile file = page.getFile();
        COSArray annots = page.getSource().getCOSObject().getCOSArray( COSName.ANNOTS );
        for( int i = 0; annots != null && i < annots.size(); i++ )
        {
            COSBase item = annots.get( i );
            if( !( annots.getObject( i ) instanceof COSDictionary ) )
            {
                continue;
            }
            COSDictionary annot = (COSDictionary)annots.getObject( i );
            String subtype = annot.getNameAsString( COSName.SUBTYPE );
            if( "Widget".equals( subtype ) )
            {
                PDTerminalField field = file.getField( annot );
                if( field != null )
                {
                    listener.addControl( createControl( field, new PDAnnotationWidget( annot ) ) );
                }
            }
            else if( subtype != null && !"Popup".equals( subtype ) )
            {
                listener.addAnnotationElement( new PDFObject( file, item ), page, file.getDecrypter(), file.getCache() );
            }
        }
    }

    /**
     * @return the data of a widget; its y is counted from the bottom of the displayed page
     */
    private ControlData createControl( PDTerminalField field, PDAnnotationWidget widget )
    {
        ControlData.CBSTATE state = ControlData.CBSTATE.undefined;
        if( field instanceof PDButton && widget.getAppearanceState() != null )
        {
            state = COSName.Off.equals( widget.getAppearanceState() ) ? ControlData.CBSTATE.off : ControlData.CBSTATE.on;
        }
        PDRectangle r = widget.getRectangle();
        Rectangle2D b = new Rectangle2D.Float();
        if( r != null )
        {
            b = page.getInitialTransform().createTransformedShape( new Rectangle2D.Float( r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() ) ).getBounds2D();
            b.setRect( b.getX(), page.getHeight() - b.getY() - b.getHeight(), b.getWidth(), b.getHeight() );
        }
        return new ControlData( new PDFObject( page.getFile(), field.getCOSObject() ), field.getFieldType(), field.getFullyQualifiedName(),
                                field.getValueAsString(), field.getFieldFlags(), state, b, page.getPageIndex() );
    }

    /**
     * The PDFBox engine that reads the operators of the content.
     */
    private class Engine extends PDFGraphicsStreamEngine
    {
        private final ParserListener listener;

        private final AffineTransform initial = page.getInitialTransform();

        private final boolean readText, readShapes, readImages, charMapping;

        private GeneralPath path = new GeneralPath();

        private int clipRule = -1;

        // the graphics states whose clip was set by W n
        private final Set<PDGraphicsState> clipped = Collections.newSetFromMap( new IdentityHashMap<>() );

        // the string of the current text operator
        private StringBuilder text;

        private List<Double> widths, kerning;

        private AffineTransform textTransform;

        private PDFont textFont;

        private boolean mapped, kerned;

        private double gap;

        // the parent tree entries of the page and the open structure elements
        private COSArray markedContent;

        private Map<String, Object> roleMap;

        private final List<COSDictionary> openElements = new ArrayList<>();

        private final List<StructureType> openTypes = new ArrayList<>();

        Engine( PDPage pd, ParserListener listener )
        {
            super( pd );
            this.listener = listener;
            readText = listener.doRead( ELEMENT_TYPE.text );
            readShapes = listener.doRead( ELEMENT_TYPE.shape );
            readImages = listener.doRead( ELEMENT_TYPE.image );
            charMapping = listener.doRead( ELEMENT_TYPE.charMapping );
            PDStructureTreeRoot root = page.getFile() == null ? null : page.getFile().getDocument().getDocumentCatalog().getStructureTreeRoot();
            if( root != null && listener.doRead( ELEMENT_TYPE.structure ) && root.getParentTree() != null )
            {
                try
                {
                    Object entry = root.getParentTree().getValue( pd.getStructParents() );
                    COSBase cos = entry instanceof COSObjectable ? ( (COSObjectable)entry ).getCOSObject() : null;
                    markedContent = cos instanceof COSArray ? (COSArray)cos : null;
                    roleMap = root.getRoleMap();
                }
                catch( IOException ex )
                {
                    LOGGER.debug( "No structure for page " + ( page.getPageIndex() + 1 ) + ": " + ex );
                }
            }
        }

        // ---- paths ----

        @Override
        public void appendRectangle( Point2D p0, Point2D p1, Point2D p2, Point2D p3 )
        {
            path.moveTo( p0.getX(), p0.getY() );
            path.lineTo( p1.getX(), p1.getY() );
            path.lineTo( p2.getX(), p2.getY() );
            path.lineTo( p3.getX(), p3.getY() );
            path.closePath();
        }

        @Override
        public void moveTo( float x, float y )
        {
            path.moveTo( x, y );
        }

        @Override
        public void lineTo( float x, float y )
        {
            path.lineTo( x, y );
        }

        @Override
        public void curveTo( float x1, float y1, float x2, float y2, float x3, float y3 )
        {
            path.curveTo( x1, y1, x2, y2, x3, y3 );
        }

        @Override
        public Point2D getCurrentPoint()
        {
            return path.getCurrentPoint();
        }

        @Override
        public void closePath()
        {
            path.closePath();
        }

        @Override
        public void clip( int windingRule )
        {
            clipRule = windingRule;
        }

        @Override
        public void endPath()
        {
            if( clipRule >= 0 )
            {
                path.setWindingRule( clipRule );
                getGraphicsState().intersectClippingPath( path );
                clipped.add( getGraphicsState() );
                addClip( path );
                clipRule = -1;
            }
            path = new GeneralPath();
        }

        /**
         * Report a clip to the listener.
         *
         * @param clip the clip in the space of the paths, the default space of the page
         */
        private void addClip( Shape clip )
        {
            if( readShapes )
            {
                Shape s = initial.createTransformedShape( clip );
                Rectangle2D b = s.getBounds2D();
                listener.addShapeElement( true, page.getPageIndex(), new Point2D.Double( b.getX(), b.getY() ), s, null, null, null );
            }
        }

        @Override
        public void restoreGraphicsState()
        {
            boolean clip = clipped.remove( getGraphicsState() );
            super.restoreGraphicsState();
            // the clip in force again is reported, as one set by W n
            if( clip )
            {
                addClip( getGraphicsState().getCurrentClippingPath() );
            }
        }

        @Override
        public void strokePath()
        {
            addShape( true, false, GeneralPath.WIND_NON_ZERO );
        }

        @Override
        public void fillPath( int windingRule )
        {
            addShape( false, true, windingRule );
        }

        @Override
        public void fillAndStrokePath( int windingRule )
        {
            addShape( true, true, windingRule );
        }

        private void addShape( boolean stroke, boolean fill, int windingRule )
        {
            if( readShapes )
            {
                path.setWindingRule( windingRule );
                Shape s = initial.createTransformedShape( path );
                Rectangle2D b = s.getBounds2D();
                PDGraphicsState gs = getGraphicsState();
                listener.addShapeElement( false, page.getPageIndex(), new Point2D.Double( b.getX(), b.getY() ), s, stroke ? createStroke() : null,
                                          stroke ? toPaint( gs.getStrokingColor(), gs.getAlphaConstant() ) : null,
                                          fill ? toPaint( gs.getNonStrokingColor(), gs.getNonStrokeAlphaConstant() ) : null );
            }
            endPath();
        }

        @Override
        public void shadingFill( COSName shadingName ) throws IOException
        {
            PDShading shading = getResources().getShading( shadingName );
            if( readShapes && shading != null )
            {
                Shape s = initial.createTransformedShape( getGraphicsState().getCurrentClippingPath() );
                Rectangle2D b = s.getBounds2D();
                listener.addShapeElement( false, page.getPageIndex(), new Point2D.Double( b.getX(), b.getY() ), s, null, null,
                                          toPaint( shading, getGraphicsState().getNonStrokeAlphaConstant() ) );
            }
        }

        /**
         * @return the stroke with line width and dashes on the page
         */
        private BasicStroke createStroke()
        {
            PDGraphicsState gs = getGraphicsState();
            float scale = transformWidth( 1 );
            PDLineDashPattern dash = gs.getLineDashPattern();
            float[] dashes = dash == null ? null : dash.getDashArray().clone();
            boolean visible = false;
            for( int i = 0; dashes != null && i < dashes.length; i++ )
            {
                dashes[i] = Math.max( 0, dashes[i] * scale );
                visible |= dashes[i] > 0;
            }
            return new BasicStroke( gs.getLineWidth() * scale, Math.min( 2, Math.max( 0, gs.getLineCap() ) ), Math.min( 2, Math.max( 0, gs.getLineJoin() ) ),
                                    Math.max( 1, gs.getMiterLimit() ), visible ? dashes : null, visible ? dash.getPhase() * scale : 0 );
        }

        /**
         * @return a color, the paint of a tiling pattern, or the middle color of a shading; null if it cannot be read
         */
        private Paint toPaint( PDColor color, double alpha )
        {
            try
            {
                if( color.getColorSpace() instanceof PDPattern )
                {
                    PDAbstractPattern pattern = ( (PDPattern)color.getColorSpace() ).getPattern( color );
                    if( pattern instanceof PDTilingPattern )
                    {
                        AffineTransform at = new AffineTransform( initial );
                        at.concatenate( pattern.getMatrix().createAffineTransform() );
                        return new PatternType1.TilingPatternPaint.AWTPaint( (PDTilingPattern)pattern, at );
                    }
                    return pattern instanceof PDShadingPattern ? toPaint( ( (PDShadingPattern)pattern ).getShading(), alpha ) : null;
                }
                return withAlpha( new Color( color.toRGB() ), alpha );
            }
            catch( IOException | RuntimeException ex )
            {
                LOGGER.debug( "Cannot read color " + color + ": " + ex );
                return null;
            }
        }

        private Paint toPaint( PDShading shading, double alpha ) throws IOException
        {
            float[] rgb = shading.getColorSpace().toRGB( shading.evalFunction( 0.5f ) );
            return withAlpha( new Color( Math.min( 1, rgb[0] ), Math.min( 1, rgb[1] ), Math.min( 1, rgb[2] ) ), alpha );
        }

        private Color withAlpha( Color c, double alpha )
        {
            return alpha >= 1 ? c : new Color( c.getRed(), c.getGreen(), c.getBlue(), (int)Math.round( Math.max( 0, alpha ) * 255 ) );
        }

        // ---- images ----

        @Override
        public void drawImage( PDImage image ) throws IOException
        {
            if( !readImages )
            {
                return;
            }
            PDGraphicsState gs = getGraphicsState();
            AffineTransform at = new AffineTransform( initial );
            at.concatenate( gs.getCurrentTransformationMatrix().createAffineTransform() );
            BufferedImage img;
            if( image.isStencil() )
            {
                Paint paint = toPaint( gs.getNonStrokingColor(), gs.getNonStrokeAlphaConstant() );
                img = image.getStencilImage( paint instanceof Color ? paint : Color.BLACK );
            }
            else
            {
                // with down scaling: at most two pixels for each point on the page
                int sub = 1;
                if( page.getFile() == null || page.getFile().isDownScaling() )
                {
                    double w = Math.hypot( at.getScaleX(), at.getShearY() ), h = Math.hypot( at.getShearX(), at.getScaleY() );
                    sub = (int)Math.max( 1, Math.min( image.getWidth() / ( 2 * w ), image.getHeight() / ( 2 * h ) ) );
                }
                img = sub > 1 ? image.getImage( null, sub ) : image.getImage();
            }
            listener.addImageElement( new SerializableImage( img, null ), at, initial.createTransformedShape( gs.getCurrentClippingPath() ),
                                      page.getPageIndex(), false );
        }

        // ---- text ----

        @Override
        public void showTextString( byte[] string ) throws IOException
        {
            beginText( readText );
            super.showTextString( string );
            endTextString();
        }

        @Override
        public void showTextStrings( COSArray array ) throws IOException
        {
            beginText( readText );
            super.showTextStrings( array );
            endTextString();
        }

        private void beginText( boolean read )
        {
            text = read ? new StringBuilder() : null;
            widths = new ArrayList<>();
            kerning = new ArrayList<>();
            textFont = null;
            mapped = charMapping;
            kerned = false;
            gap = 0;
        }

        @Override
        protected void applyTextAdjustment( float tx, float ty )
        {
            super.applyTextAdjustment( tx, ty );
            if( text != null && textFont != null )
            {
                gap += tx;
                kerned = true;
            }
        }

        @Override
        protected void showGlyph( Matrix trm, PDFont font, int code, Vector displacement ) throws IOException
        {
            if( text == null )
            {
                return;
            }
            PDTextState ts = getGraphicsState().getTextState();
            if( textFont == null )
            {
                // the text starts here: the matrix of the text space without the font size
                textFont = font;
                textTransform = new AffineTransform( initial );
                textTransform.concatenate( getGraphicsState().getCurrentTransformationMatrix().createAffineTransform() );
                textTransform.concatenate( getTextMatrix().createAffineTransform() );
                textTransform.translate( 0, ts.getRise() );
            }
            double th = ts.getHorizontalScaling() / 100;
            double width = ( displacement.getX() * ts.getFontSize() + ts.getCharacterSpacing()
                            + ( code == 32 && !( font instanceof PDType0Font ) ? ts.getWordSpacing() : 0 ) ) * th;
            String unicode = toUnicode( font, code );
            if( unicode == null || unicode.isEmpty() )
            {
                unicode = String.valueOf( (char)code );
                mapped = false;
            }
            for( int i = 0; i < unicode.length(); i++ )
            {
                text.append( unicode.charAt( i ) );
                widths.add( ( i == 0 ? gap : 0 ) + width / unicode.length() );
                kerning.add( i == 0 ? gap : 0 );
            }
            gap = 0;
        }

        /**
         * @return the characters of a code; without char mapping the ToUnicode map of the font is not used
         */
        private String toUnicode( PDFont font, int code )
        {
            if( charMapping )
            {
                return font.toUnicode( code );
            }
            if( font instanceof PDSimpleFont && ( (PDSimpleFont)font ).getEncoding() != null )
            {
                String name = ( (PDSimpleFont)font ).getEncoding().getName( code );
                return name == null ? null : GlyphList.getAdobeGlyphList().toUnicode( name );
            }
            return null;
        }

        private void endTextString()
        {
            if( text != null && text.length() > 0 )
            {
                PDGraphicsState gs = getGraphicsState();
                RenderingMode mode = gs.getTextState().getRenderingMode();
                listener.addTextElement( page.getFile().getFont( textFont ), gs.getTextState().getFontSize(), textTransform, text.toString(),
                                         mode.isFill() ? toPaint( gs.getNonStrokingColor(), gs.getNonStrokeAlphaConstant() ) : null,
                                         mode.isStroke() ? toPaint( gs.getStrokingColor(), gs.getAlphaConstant() ) : null,
                                         widths.stream().mapToDouble( Double::doubleValue ).toArray(),
                                         kerned ? kerning.stream().mapToDouble( Double::doubleValue ).toArray() : null, false, mapped );
            }
            text = null;
        }

        // ---- structure ----

        @Override
        protected void processOperator( Operator operator, List<COSBase> operands ) throws IOException
        {
            // properties given by name are looked up in the resources
            if( "BDC".equals( operator.getName() ) && operands.size() == 2 && operands.get( 1 ) instanceof COSName && getResources() != null )
            {
                PDPropertyList properties = getResources().getProperties( (COSName)operands.get( 1 ) );
                if( properties != null )
                {
                    operands = Arrays.asList( operands.get( 0 ), properties.getCOSObject() );
                }
            }
            super.processOperator( operator, operands );
        }

        @Override
        public void beginMarkedContentSequence( COSName tag, COSDictionary properties )
        {
            super.beginMarkedContentSequence( tag, properties );
            int mcid = properties == null ? -1 : properties.getInt( COSName.MCID, -1 );
            if( markedContent != null && mcid >= 0 && mcid < markedContent.size() && markedContent.getObject( mcid ) instanceof COSDictionary )
            {
                List<COSDictionary> chain = new ArrayList<>();
                for( COSDictionary e = (COSDictionary)markedContent.getObject( mcid ); e != null && !COSName.getPDFName( "StructTreeRoot" ).equals( e.getCOSName( COSName.TYPE ) )
                                && chain.size() < 100; e = e.getCOSDictionary( COSName.P ) )
                {
                    chain.add( 0, e );
                }
                syncStructure( chain );
            }
        }

        /**
         * End the open structure elements that are not in the chain and start the new ones of the chain.
         *
         * @param chain the structure elements from the outermost
         */
        void syncStructure( List<COSDictionary> chain )
        {
            int same = 0;
            while( same < chain.size() && same < openElements.size() && chain.get( same ) == openElements.get( same ) )
            {
                same++;
            }
            while( openElements.size() > same )
            {
                openElements.remove( openElements.size() - 1 );
                StructureType type = openTypes.remove( openTypes.size() - 1 );
                if( type != null )
                {
                    listener.endStructureElement( type );
                }
            }
            for( COSDictionary e : chain.subList( same, chain.size() ) )
            {
                String name = e.getNameAsString( COSName.S );
                for( int i = 0; i < 10 && StructureType.of( name ) == null && roleMap != null && roleMap.get( name ) instanceof String; i++ )
                {
                    name = (String)roleMap.get( name );
                }
                StructureType type = StructureType.of( name );
                openElements.add( e );
                openTypes.add( type );
                if( type != null )
                {
                    listener.startStructureElement( type );
                }
            }
        }
    }
}
