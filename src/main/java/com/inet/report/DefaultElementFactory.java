/*
 * Builds report elements of several kinds inside one container and keeps the ones it created, in
 * order, in a PointList. Each create method checks bounds with checkBounds, builds the element
 * against the shared report and parent, sets its bounds and other fields, registers it, then calls
 * the afterCreate hook with the context element and a vertical position. The image overloads end
 * in DecoderFactory.decodeBytes and createEmbeddedImage, which stores the decoded data in the
 * report's symbol table under an "embedding N" key and reuses a key whose stored bytes match.
 * removeElement undoes the registration, drops the image entry once no remaining element of this
 * factory uses it, and removes the subreport tied to a removed element of type 39.
 */
package com.inet.report;

import com.inet.lib.layout2.IoUtils;
import com.inet.report.cache3.PointList;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ErrorImage;
import com.inet.report.image.ImageData;
import com.inet.report.image.RawImageWriter;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The default internal implementation for a report element factory.
 */
class DefaultElementFactory implements ElementFactory, Serializable {

    /**
     * Container assigned as parentContainer to every registered element and passed to each element
     * constructor.
     */
    private ReportContainer parent;
    private ReportEngine2 report;
    /**
     * Element passed unchanged to afterCreate after each creation.
     */
    private ReportElement2 context;
    /**
     * Elements registered by this factory, in creation order; getElement, getElementCount and
     * removeElement all work on this list.
     */
    private PointList elements = new PointList();

    DefaultElementFactory( ReportEngine2 report, ReportContainer parent, ReportElement2 context ) {
        this.parent = parent;
        this.report = report;
        this.context = context;
    }

    /**
     * Appends the element and links it to this factory's container; every create method calls this
     * after setting bounds and before afterCreate.
     */
    void registerElement( ReportElement elem ) {
        elements.add( elem );

        elem.parentContainer = parent;
    }

    PointList getElementList() {
        return elements;
    }

    /**
     * Checks in the order x, y, width, height and throws for the first negative value, so later
     * values are not checked; zero is allowed.
     */
    void checkBounds( final int x, final int y, final int width, final int height ) throws IllegalArgumentException {
        if( x < 0 ) {
            throw ArgumentExceptions.negativeArgument( "x", x, null );
        }
        if( y < 0 ) {
            throw ArgumentExceptions.negativeArgument( "y", y, null );
        }
        if( width < 0 ) {
            throw ArgumentExceptions.negativeArgument( "width", width, null );
        }
        if( height < 0 ) {
            throw ArgumentExceptions.negativeArgument( "height", height, null );
        }
    }

    /**
     * Writes the four fields directly, with no validation of its own; callers run checkBounds
     * first where they need it.
     */
    void setBounds( final ReportElement elem, final int x, final int y, final int width, final int height ) {
        elem.x = x;
        elem.y = y;
        elem.width = width;
        elem.height = height;
    }

    /**
     * can be overwritten to implement more functionality
     * 
     * @param element the context element of this factory
     * @param right the vertical position reached by the new element
     */
    protected void afterCreate( final ReportElement2 element, final int right ) {
    }

    ReportEngine2 getReport() {
        return report;
    }

    ReportElement2 getContext() {
        return context;
    }

    @Override
    public BoxElement createBox( final int x, final int y, final int width, final int height ) {
        checkBounds( x, y, width, height );

        BoxElement be = new BoxElement( report, parent );
        setBounds( be, x, y, width, height );

        // Right and bottom edges are derived from the bounds, e.g. x=100 and width=50 give a right
        // edge of 150.
        be.setRightX( x + width );
        be.setBottomY( y + height );

        registerElement( be );
        afterCreate( context, y );
        return be;
    }

    @Override
    public SubreportRef createFieldBox( final ReportField field, final int x, final int y, final int width,
            final int height ) {
        checkBounds( x, y, width, height );

        SubreportRef sre = new SubreportRef( report, parent );
        setBounds( sre, x, y, width, height );
        sre.setSection( field );

        registerElement( sre );
        afterCreate( context, y + height );
        // register sub report
        if( field != null ) {
            // Only runs when a field was given, so a reference created with a null field is
            // registered but causes no field notification.
            ReportDatabase.notifyFieldChanged( report, sre.getSection(), 2 );
        }
        return sre;
    }

    @Override
    public TextElement createDataField( final ReportField field, final int x, final int y, final int width,
            final int height ) throws ReportException2 {
        // Checked before the bounds, so a null field gives NullPointerException even when the
        // bounds are also negative.
        if( field == null ) {
            throw new NullPointerException( "field is null" );
        }

        checkBounds( x, y, width, height );

        // Fields with value type 14 are rejected with NoBinaryFieldElement before any element is
        // built or registered.
        if( field.getValueType() == 14 ) {
            throw ReportExceptions.create( ErrorCode.NoBinaryFieldElement, new Object[]{ } );
        }

        final TextElement elem = new TextElement( report, parent );
        setBounds( elem, x, y, width, height );
        elem.setField( field );

        registerElement( elem );
        afterCreate( context, y + height );
        // Runs after registration, once parentContainer has been set.
        elem.ensureLoaded();
        // register used field in a section
        ReportDatabase.notifyFieldChanged( report, field, 2 );
        return elem;
    }

    @Override
    public LineElement createHorizontalLine( final int x, final int y, final int width ) {
        // Height is passed as 0, so only x, y and width can fail the check.
        checkBounds( x, y, width, 0 );

        LineElement elem = new LineElement( report, parent );
        setBounds( elem, x, y, width, 0 );

        elem.setRightX( x + width );
        elem.setBottomY( y );

        // A horizontal line sets the top border flag and clears the left one; createVerticalLine
        // sets them the other way round.
        elem.leftBorder = 0;
        elem.topBorder = 1;

        registerElement( elem );
        afterCreate( context, y );
        return elem;
    }

    @Override
    public LineElement createVerticalLine( final int x, final int y, final int height ) {
        checkBounds( x, y, 0, height );

        LineElement elem = new LineElement( report, parent );
        setBounds( elem, x, y, 0, height );

        elem.setRightX( x );
        elem.setBottomY( y + height );

        elem.leftBorder = 1;
        elem.topBorder = 0;

        registerElement( elem );
        afterCreate( context, y );
        return elem;
    }

    @Override
    public JavaBeanElement createBean( final String className, final int x, final int y, final int width,
            final int height ) throws ReportException2 {
        checkBounds( x, y, width, height );

        JavaBeanElement bean = new JavaBeanElement( report, parent );
        bean.setBeanClassName( className );
        setBounds( bean, x, y, width, height );

        registerElement( bean );
        afterCreate( context, y + height );
        return bean;
    }

    @Override
    public EmbeddedPictureElement createImage( final int x, final int y, final int width, final int height,
            final BufferedImage image ) throws ReportException2 {
        try {
            // The color model's pixel size in bits is handed to RawImageWriter along with the
            // image; any exception from either step, or from the byte[] overload it calls, is
            // wrapped as a ReportException2.
            int bpp = image.getColorModel().getPixelSize();

            RawImageWriter converter = new RawImageWriter();
            return createImage( x, y, width, height, converter.toRawBytes( image, bpp ) );
        } catch( Exception ex ) {
            throw ReportExceptions.wrap( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmbeddedPictureElement createImage( final int x, final int y, final int width, final int height,
            final String image ) throws ReportException2 {
        // Turns the name into a File, which is read fully into bytes before decoding.
        return createImage( x, y, width, height, new File( image ) );
    }

    @Override
    public EmbeddedPictureElement createImage( final int x, final int y, final int width, final int height,
            final byte[] image ) throws ReportException2 {
        // Decodes the whole array, from offset 0 to its length.
        return createEmbeddedImage( x, y, width, height, DecoderFactory.decodeBytes( image, 0, image.length ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmbeddedPictureElement createImage( final int x, final int y, final int width, final int height, final File file )
            throws ReportException2 {
        byte[] buf;
        try {
            // An IOException is reported with the RptNotFound code and the file as its argument.
            buf = IoUtils.readFileBytes( file );
        } catch( IOException ex ) {
            throw ReportExceptions.wrapWith( ex, ErrorCode.RptNotFound, file );
        }
        return createImage( x, y, width, height, buf );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmbeddedPictureElement createImage( final int x, final int y, final int width, final int height, final int[] image )
            throws ReportException2 {
        // each int gives four bytes, high byte first
        byte[] buf = new byte[image.length*4];
        // Writes each int as four bytes, highest first, e.g. 0x11223344 becomes 0x11, 0x22, 0x33,
        // 0x44; the buffer is then decoded like image file data.
        for( int i=0; i<image.length; i++ ) {
            int pos = i*4;
            int px = image[i];
            buf[pos] = (byte)(px >> 24);
            buf[pos + 1] = (byte)(px >> 16);
            buf[pos + 2] = (byte)(px >> 8);
            buf[pos + 3] = (byte)(px);
        }
        return createImage( x, y, width, height, buf );
    }

    @Override
    public TextElement2 createSignatureBlock( int x, int y, int width, int height ) throws IllegalArgumentException {
        checkBounds( x, y, width, height );

        TextElement2 elem = new TextElement2( report, parent );
        // reset block
        elem.paragraphs = new Paragraph[0];

        setBounds( elem, x, y, width, height );

        registerElement( elem );

        afterCreate( context, y + height );
        return elem;
    }

    @Override
    public Vector getElementVector() {
        return elements.toVector();
    }

    @Override
    public ReportElement[] getElements() {
        return elements.toNewArray();
    }

    @Override
    public ReportElement getElement( int pos ) {
        return elements.get( pos );
    }

    @Override
    public int getElementCount() {
        return elements.size();
    }

    @Override
    public void removeElement( ReportElement elem ) {
        if( elem == null ) {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }
        if( ReportHelper.isDebug() ) {
            ReportHelper.debug( Messages.getMsg( "removing", elem.paramString() ) );
        }
        // Removal comes before the scan below, so that scan cannot find the removed element
        // itself.
        if( elements.removePoint( elem ) == null ) {
            throw new IllegalArgumentException( "Element not found" );
        }

        // An element of type 46 is handled as an EmbeddedPictureElement; its "embedding N" symbol
        // is removed only when no remaining element of this factory has the same index.
        if( elem.type == 46 ) {
            int embeddingIndex = ((EmbeddedPictureElement)elem).embeddingIndex;
            boolean canDel = true;
            for( int i = 0; i < elements.size(); i++ ) {
                ReportElement e2 = elements.get( i );
                if( e2.type == 46 ) {
                    if( ((EmbeddedPictureElement)e2).embeddingIndex == embeddingIndex ) {
                        canDel = false;
                        break;
                    }
                }
            }
            if( canDel ) {
                String nameToRemove = "embedding " + embeddingIndex;
                report.getSymbolTable().remove( nameToRemove );
            }
        } else if( elem.type == 39 ) {
            // remove the subreport of this element
            int id = ((ChartGroup)elem).subreportId;
            // Removes only the first subreport whose id matches.
            for( int idx = 0; idx < report.subReports.size(); idx++ ) {
                if( report.subReports.get( idx ).id == id ) {
                    report.subReports.remove( idx );
                    break;
                }
            }
        }

        // The parent link is cleared before exit and the listeners run.
        elem.parentContainer = null;
        // notify about parent change
        elem.exit();
        elem.notifyListeners();
        ReportDatabase.notifyFieldChanged( report, null, 3 );
    }

    /**
     * Replaces the list of elements.
     * 
     * @param elements2 new elements
     */
    void setElements( PointList elements2 ) {
        // The new list is used as given; this does not set parentContainer on its elements.
        elements = elements2;
    }

    /**
     * Creates a new <code>ImageElement</code> and sets its properties to the given value.
     * 
     * @param  x  the horizontal position of the image
     * @param  y  the vertical position of the image
     * @param  width  width of the image in twips. If negative, the original size will be used.
     * @param  height  height of the image in twips. If negative, the original size will be used.
     * @param img image content
     * @return the new image element
     * @throws IllegalArgumentException if <code>x</code> or <code>y</code> negative
     * @throws ReportException2 if <code>img</code> is an error image
     */
    private EmbeddedPictureElement createEmbeddedImage( final int x, final int y, int width, int height, final ImageData img )
            throws ReportException2 {
        // Only the position is checked here, because a negative width or height means "use the
        // image size".
        checkBounds( x, y, 0, 0 );

        if( img instanceof ErrorImage ) {
            throw ((ErrorImage)img).toException();
        }

        double reso_w = 1;
        double reso_h = 1;
        if( img != null ) {
            reso_w = img.getResolutionScaleX();
            reso_h = img.getResolutionScaleY();
        }
        // If either size is negative, both are replaced with the image size scaled by its
        // resolution, e.g. 200 x 100 pixels at scales 1.5 and 1 give 300 x 100, truncated to int.
        if( width < 0 || height < 0 ) {
            width = (int)(img.getWidth() * reso_w);
            height = (int)(img.getHeight() * reso_h);
        }

        int index = -1;
        Map symbols = report.getSymbolTable();
        // The search for matching bytes runs only when the table has between 1 and 99 entries;
        // otherwise a new index is always taken.
        if( !symbols.isEmpty() && symbols.size() < 100 ) {
            byte[] buf = img.getBuffer();
            for( Map.Entry entry : (Set<Map.Entry>)symbols.entrySet() ) {
                String key = (String)entry.getKey();

                ImageData imgData = (ImageData)entry.getValue();
                // reuse an already embedded image with the same data
                if( imgData != null && Arrays.equals( buf, imgData.getBuffer() ) ) {
                    try {
                        // Takes the number after "embedding "; a key that is too short or has a
                        // non-numeric suffix throws a RuntimeException, which is caught so the
                        // search goes on.
                        index = Integer.parseInt( key.substring( "embedding ".length() ) );
                        break;
                    } catch( RuntimeException e ) {
                        // not an embedding key, continue searching
                    }
                }

            }
        }

        // No matching bytes were found, so the data is stored under a new key one above the
        // highest index in use.
        if( index == -1 ) {
            index = nextEmbeddingId(report);
            String nameToSet = "embedding " + index;
            report.getSymbolTable().put( nameToSet, img );
        }

        EmbeddedPictureElement ime = new EmbeddedPictureElement( report, parent );
        setBounds( ime, x, y, width, height );

        // Links the element to the symbol table entry; removeElement uses this index to decide
        // whether the entry can be dropped.
        ime.embeddingIndex = index;

        registerElement( ime );
        afterCreate( context, y + height );
        return ime;
    }

    /**
     * to avoid collisions in generation of a new index.
     * @param engine the report engine with the symbol table
     * @return a not used embedding index
     */
    final static int nextEmbeddingId(ReportEngine2 engine) {
        // Returns one more than the largest numeric suffix among keys starting with "embedding ",
        // e.g. keys "embedding 3" and "embedding 7" give 8, and a table with no such keys gives 1.
        int moduleCount = 0;
        Set<String> keys = engine.getSymbolTable().keySet();
        for( String key : keys ) {
            if( key.startsWith( "embedding " ) ) {
                int id = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( id > moduleCount ) {
                    moduleCount = id;
                }
            }
        }
        moduleCount++;
        return moduleCount;
    }
}
