/*
 * Holds the elements of one report section and answers where the section sits in the report.
 * Element creation and storage go to a SectionElementBuilder delegate, whose PointList is the only
 * element store; getElementList and setElements reach that list by casting to
 * DefaultElementFactory. Area, group level, index and name are found by searching the owner's area
 * fields and groups array by identity, so a section must already be placed in its area for those
 * methods. The layout and count methods rewrite the element list in place. XML is read through
 * beginElement and written through writeXml and writeAttributes, which also carry the two section
 * flags and their formulas.
 */
package com.inet.report;

import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.cache3.PointList;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.layout.element.SectionLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A section of a report that holds report elements.
 */
public class ReportContainer extends SectionFormat implements ElementBuilder
{
    final static int MAX_LEVEL = 100;

    /**
     * Stays -1 until setLevelIndex is called.
     */
    private int levelIndex = -1;

    boolean[] visibleElements;

    /** Default height of a section. */
    public final static int DEFAULT_HEIGHT = 375;

    private final static boolean DEBUG_ENABLED = false;

    /**
     * Backs setBFB and isBFB only; writeAttributes does not write it and copyProperties does not
     * copy it.
     */
    private boolean suppressBlankFlag;

    /**
     * Written to XML only when it differs from the default in defaultSettings; readAttributes and
     * setProperty under code 1087 set it.
     */
    private boolean suppressEmptySection;
    /**
     * Null until setSuppressEmptySectionFormula or copyProperties assigns it; writeAttributes
     * saves it whenever it is not null.
     */
    private PropertyFormula suppressEmptySectionFormula;

    /**
     * Kept under code 1086 with the same rules as suppressEmptySection.
     */
    private boolean underlayFollowingSection;
    /**
     * Null until setUnderlayFollowingSectionFormula or copyProperties assigns it.
     */
    private PropertyFormula underlayFollowingSectionFormula;

    /**
     * Created once in the constructor and never replaced; every element method of this class
     * forwards to it, and getElementList and setElements depend on its class.
     */
    private final ElementBuilder sectionDelegate;

    /**
     * Indexed by column % 26 in toColumnLabel.
     */
    private static final char[] COLUMN_LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z'};

    /**
     * A fresh map serves as the reference for default values in writeAttributes.
     */
    private static final AttributeMap defaultSettings = new AttributeMap();

    /**
     * Create a new section.
     *
     * @param t the type of the section
     * @param engine the report containing the section
     */
    ReportContainer( int t, ReportEngine2 owner )
    {
        // The type and owner given here are what getParent, getSectionLevel and getName later
        // switch on and search through.
        super( t, owner );
        // The delegate holds the element list. All element creation and storage of this section go
        // through it.
        sectionDelegate = new SectionElementBuilder( owner, this );
    }

    /**
     * Returns the area that contains this section.
     *
     * @return the parent area
     * @throws IllegalStateException if the type is unknown or the area is not available
     */
    public Object getParent() throws IllegalStateException
    {
        Area2 area;
        // Page, report and detail sections read their area straight from the owner, while group
        // sections must be searched for because their type does not say which group holds them.
        switch( type )
        {
            case 25: // page header
                area = owner.pageHeaderArea;
                break;
            case 26: // page footer
                area = owner.pageFooterArea;
                break;
            case 28: // report header
                area = owner.reportHeaderArea;
                break;
            case 29: // report footer
                area = owner.reportFooterArea;
                break;
            case 31: // group header
                // false selects the header area of each group.
                area = findOwningArea( false );
                break;
            case 32: // group footer
                area = findOwningArea( true );
                break;
            case 34: // detail
                area = owner.detailArea;
                break;
            // Any other type ends here, so computeIndex also throws for it and paramString shows
            // index -1.
            default:
                throw new IllegalStateException( "Illegal Section type: " + type );
        }
        // An area that is still null, or a group section found in no group, gives
        // IllegalStateException instead of null.
        if( area == null )
        {
            throw new IllegalStateException( "Parent for Section not available. Type: " + type );
        }
        return area;
    }

    /**
     * Finds the {@link Area2} this section belongs to.
     *
     * @param footer true if the footer area of a group is searched, false if the header area is searched.
     * @return the area or null.
     */
    private Area2 findOwningArea( boolean footer )
    {
        AreaPairRenderer group;
        Area2 area;
        // Unlike getLevel, all entries of the groups array are searched from index 0, and null
        // entries are skipped.
        for( int i = 0; i < owner.getGroups().length; i++ )
        {
            group = owner.getGroups()[i];
            if( group == null )
            {
                continue;
            }
            area = null;
            if( footer )
            {
                area = group.footer;
            }
            else
            {
                area = group.header;
            }
            // An area whose sections array is null is skipped like a missing area.
            if( area == null || area.sections == null )
            {
                continue;
            }
            for( int k = 0; k < area.sections.length; k++ )
            {
                // Sections are matched by identity.
                if( area.sections[k] == this )
                {
                    // The first group whose area holds this section wins; later groups are not
                    // checked.
                    return area;
                }
            }
        }
        // section not found
        return null;
    }

    /**
     * Returns the level of the section.
     * <ul>
     * <li>0 : RH, PH, PF, RF and unknown types
     * <li>index in the groups array - 1 : a section of a group header or footer
     * <li>groups.length-2 : a section in the detail area
     * </ul>
     * Note: the groups array starts with the real groups at position 2.
     *
     * @return the level of the section
     */
    int getSectionLevel()
    {
        Area2 area;
        switch( type )
        {
            case 25:
            case 26:
            case 28:
            case 29:
            // Unknown types share level 0 with the page and report sections.
            default:
                return 0;
            case 31:
            case 32:
                // footer picks the area searched in each group, so a group's header and footer
                // sections get the same level.
                boolean footer = type == 32;
                // Entries 0 and 1 of the groups array are skipped. A section of the group at index
                // i gets level i - 1, so the first real group has level 1.
                for( int i = 2; i < owner.getGroups().length; i++ )
                { // 2: start with first real group
                    AreaPairRenderer group = owner.getGroups()[i];
                    area = null;
                    if( footer )
                    {
                        area = group.footer;
                    }
                    else
                    {
                        area = group.header;
                    }
                    // A group without the searched area is skipped.
                    if( area == null )
                    {
                        continue;
                    }
                    for( int k = 0; k < area.sections.length; k++ )
                    {
                        if( area.sections[k] == this )
                        {
                            return i - 1;
                        }
                    }
                }
                // section not found in any group
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "csv export: section " + this + " proceeded with lev 0" );
                }
                // A group section found in no group gets level 0 instead of an error.
                return 0;
            case 34:
                // With a groups array of length 5, the real groups sit at 2 to 4 with levels 1 to
                // 3, and the detail level is 3.
                return owner.getGroups().length - 2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String paramString()
    {
        StringBuilder result = new StringBuilder();
        // The type's name is followed by its number in parentheses and then the index, so a detail
        // section at position 0 ends in "(34) indexOf:0".
        result.append( "Section type:" ).append( getTypeName() ).append( '(' ).append( type ).append( ") indexOf:" );
        int index;
        try
        {
            // computeIndex throws IllegalStateException when the section is in no area, and the
            // catch turns that into -1 so the text can still be built for a detached section.
            index = computeIndex();
        }
        catch( Exception e )
        {
            index = -1;
        }
        result.append( index );
        return result.toString();
    }

    /**
     * Add a element safely.
     *
     * @param sr the element
     */
    void addSectionElement( ReportElement sr )
    {
        // Unlike addElement, this leaves the height of the section unchanged.
        sr.parentContainer = this;
        // The height is not grown, so callers that need the section to fit the element must use
        // addElement instead.
        getElementList().add( sr );
    }

    /**
     * Pastes the given object as element into this section.
     *
     * @param se the object to paste.
     * @return the added element.
     * @throws ReportException2 if the element can not be added
     */
    @Override
    public ReportElement paste( Object se ) throws ReportException2
    {
        // Which element class the object becomes is decided by the delegate alone.
        return sectionDelegate.paste( se );
    }

    /**
     * Adds a ReportElement to the section without updating the visual display. The height of the section is enlarged
     * if needed.
     *
     * @param sr the element to add.
     * @param addToList true if the element is added also to the element list.
     * @throws ReportException2 if the element can not be added
     */
    void addElement( ReportElement sr, boolean addToList ) throws ReportException2
    {
        if( sr instanceof AbstractSection )
        {
            // Only the top y counts for an AbstractSection, whose end point may lie in another
            // section (see getParentRef): a line at y 400 raises a section 375 high to 400,
            // whatever its length.
            if( ( ( AbstractSection )sr ).getY() > height )
            {
                height = ( ( AbstractSection )sr ).getY();
            }
            sr.parentContainer = this;
        }
        else
        {
            // The section grows to the element's bottom edge but never shrinks. An element at y
            // 300 with height 200 raises a section of height 375 to 500.
            if( sr.getHeight() + sr.y > height )
            {
                height = sr.getHeight() + sr.y;
            }
            sr.parentContainer = this;
        }
        // With addToList false, only the parent link and the height change.
        if( addToList )
        {
            getElementList().add( sr );
        }
    }

    /**
     * Adds a ReportElement to the section and to the element list. Logs any exception that may occur.
     *
     * @param sr the element to add.
     */
    void addElementQuietly( ReportElement sr )
    {
        try
        {
            // addToList true both grows the height and lists the element; any exception is caught
            // below, so callers never see a failure.
            addElement( sr, true );
        }
        catch( Exception e )
        {
            // Failures are logged and not rethrown.
            ReportHelper.info( e.getMessage() );
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Moves an element to another existing section.
     *
     * @param sr the element
     * @param into the target section.
     * @throws ReportException2 if the element can not be moved
     */
    public void copyElementTo( ReportElement sr, ReportContainer into ) throws ReportException2
    {
        // Both sections' delegates take part in the move, so into must be a non-null
        // ReportContainer.
        sectionDelegate.moveElement( sr, into.sectionDelegate );
    }

    /**
     * Gets a Vector containing all elements
     *
     * @return the Vector containing all elements
     */
    @Override
    public Vector getElementVector()
    {
        return sectionDelegate.getElementVector();
    }

    /**
     * Returns all elements as array.
     *
     * @return all elements as array.
     */
    @Override
    public ReportElement[] getElements()
    {
        return sectionDelegate.getElements();
    }

    /**
     * Reset all element states (layout finished)
     *
     * @param report the report
     * @param layout the renderer to use
     */
    void resetElementStates( ReportBase report, SectionLayout layout )
    {
        // The section layout is marked as neither rendered nor continued before each cell is
        // reset, so it can be laid out again from the start.
        layout.setReset( false );
        layout.setExpanded( false );
        // The count is read once; the loop assumes the layout's cells do not change while they are
        // reset.
        int cnt = layout.getElementCount();
        // reset the layout state of each element
        for( int i = 0; i < cnt; i++ )
        {
            BaseCell sre = layout.getElement( i );
            // Each cell is reset before its element's flags and cache are touched.
            sre.reset();
            ReportElement e = sre.getCell();
            e.layoutValid = false;
            // The layout cache of each element falls back to its paint cache.
            e.layoutCache = e.paintCache;
        }
        // Subreports are handled even when the layout has no cells.
        if( report.subReports != null )
        {
            for( int i = 0; i < report.subReports.size(); i++ )
            {
                ReportEngine2 sub = report.subReports.get( i );
                // The list is raw, and the cast to ReportContainer below throws ClassCastException
                // for any entry of another class.
                ArrayList subLayouts = sub.getReportElements();
                if( subLayouts.size() > 0 )
                {
                    for( int j = 0; j < subLayouts.size(); j++ )
                    {
                        // Every entry of a subreport's report elements is treated as a
                        // SectionContainer, and only its direct elements are invalidated.
                        ReportContainer subSection = ( ReportContainer )subLayouts.get( j );
                        ReportElement[] elements = subSection.getElements();
                        for( int k = 0, len = elements.length; k < len; k++ )
                        {
                            elements[k].layoutValid = false;
                        }
                    }
                }
                // Only subreports that have started and not yet finished are stopped.
                if( sub.isFinished() || !sub.isStarted() )
                {
                    continue;
                }
                // The elements of every subreport are invalidated above, whether or not it is
                // stopped here.
                sub.stopRendering();
            }
        }
    }

    /**
     * Add a field element for a field.
     *
     * @param field the field.
     * @param x the location of the element.
     * @param y the location of the element.
     * @param w the width of the element.
     * @param h the height of the element.
     * @return the element
     * @throws ReportException2 if the field has binary values
     */
    @Override
    public TextElement createDataField( ReportField field, int x, int y, int w, int h ) throws ReportException2
    {
        if( field == null )
        {
            // field is checked before getValueType is read, so null gives IllegalArgumentException
            // instead of NullPointerException.
            throw new IllegalArgumentException( "Parameter 'field' is null." );
        }
        // Fields of value type 14 are refused with NoBinaryFieldElement before the delegate sees
        // them.
        if( field.getValueType() == 14 )
        {
            throw ReportExceptions.create( ErrorCode.NoBinaryFieldElement, new Object[0] );
        }
        return sectionDelegate.createDataField( field, x, y, w, h );
    }

    /**
     * Creates a {@link FieldElement} for the given field.
     *
     * @param field the field for which the element will be created
     * @param x the x coordinate of the created element
     * @param y the y coordinate of the created element
     * @param width the width of the created element
     * @param height the height of the created element
     * @return the created element
     */
    private FieldElement createFieldElement( ReportField field, int x, int y, int width, int height )
    {
        // Unlike the public factories, this builds the FieldElement here instead of asking the
        // delegate; beginElement uses it for FieldElement tags.
        FieldElement tf = new FieldElement( owner, this );
        tf.setField( field );
        // The bounds go straight into the fields without checks, so addElementQuietly already sees
        // them when it grows the height to y + height.
        tf.x = x;
        tf.y = y;
        tf.width = width;
        tf.height = height;
        // The element is listed and the height grown before initialize runs. While reading XML,
        // this is called with a null field.
        addElementQuietly( tf );
        tf.ensureLoaded();
        return tf;
    }

    /**
     * Add a blob field element. Set location and size. Exceptions are logged and result in null.
     *
     * @param sre the field
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the element or null
     */
    @Override
    public SubreportRef createFieldBox( ReportField sre, int spec_x, int spec_y, int width, int height )
    {
        SubreportRef tf;
        try
        {
            // Every exception from the delegate, runtime ones included, is caught; beginElement
            // then gets null for a BlobField tag.
            tf = sectionDelegate.createFieldBox( sre, spec_x, spec_y, width, height );
        }
        catch( Exception e )
        {
            tf = null;
            ReportHelper.printStackTrace( e );
        }
        return tf;
    }

    /**
     * Add a box element. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the element
     */
    @Override
    public BoxElement createBox( int spec_x, int spec_y, int width, int height )
    {
        // Forwarded without the argument checks that createDataField makes in this class.
        return sectionDelegate.createBox( spec_x, spec_y, width, height );
    }

    /**
     * Add a box element. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param style the style value
     * @param section the referenced section
     * @return the element
     */
    @Override
    public BoxElement addLine( int spec_x, int spec_y, int width, int height, int style, SectionContainer section )
    {
        // style and section pass through unchanged; createLineOrBox calls this with a null
        // section.
        return sectionDelegate.addLine( spec_x, spec_y, width, height, style, section );
    }

    /**
     * Add a cross-tab object. Set location.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param ct the cross-tab object to add
     * @return the cross-tab object added
     */
    @Override
    public CrossTab addCrosstab( int spec_x, int spec_y, SummaryField ct )
    {
        return sectionDelegate.addCrosstab( spec_x, spec_y, ct );
    }

    /**
     * Add a chart element. Set location and size.
     *
     * @param mr_old the chart style
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the element
     */
    @Override
    public JFreeChartElement addPicture( ChartStyle mr_old, int spec_x, int spec_y, int width, int height )
    {
        return sectionDelegate.addPicture( mr_old, spec_x, spec_y, width, height );
    }

    /**
     * Add a horizontal line. Set location and size.
     *
     * @param spec_x the location of the first point of the line.
     * @param spec_y the location of the first point of the line.
     * @param spec_width the width (length) of the line element.
     * @return the created line.
     */
    @Override
    public LineElement createHorizontalLine( int spec_x, int spec_y, int spec_width )
    {
        // createLineOrBox uses this for a Line tag that has a positive width.
        return sectionDelegate.createHorizontalLine( spec_x, spec_y, spec_width );
    }

    /**
     * Add a java bean, identified by its class name.
     *
     * @param classname The name of the java bean.
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the created java bean.
     * @throws ReportException2 if the bean can not be created
     */
    @Override
    public JavaBeanElement createBean( String classname, int spec_x, int spec_y, int width, int height ) throws ReportException2
    {
        // A ReportException2 from the delegate reaches the caller; createJavaBean catches it and
        // creates an ErrorJavaBean instead.
        return sectionDelegate.createBean( classname, spec_x, spec_y, width, height );
    }

    /**
     * Add a vertical line. Set location and size.
     *
     * @param spec_x the location of the first point of the line.
     * @param spec_y the location of the first point of the line.
     * @param spec_height the height (length) of the line element.
     * @return the created line.
     */
    @Override
    public LineElement createVerticalLine( int spec_x, int spec_y, int spec_height )
    {
        return sectionDelegate.createVerticalLine( spec_x, spec_y, spec_height );
    }

    /**
     * Add a line that references another section. Set location and size.
     *
     * @param spec_x the location of the first point of the line.
     * @param spec_y the location of the first point of the line.
     * @param spec_w the width (length) of the line element.
     * @param sr reference to the section
     * @return the created line.
     */
    @Override
    public LineElement addGroup( int spec_x, int spec_y, int spec_w, SectionContainer sr )
    {
        return sectionDelegate.addGroup( spec_x, spec_y, spec_w, sr );
    }

    /**
     * Add a image element. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param fileName filename of the image.
     * @return the element
     * @throws ReportException2 if the image can not be loaded
     */
    @Override
    public EmbeddedPictureElement createImage( int spec_x, int spec_y, int width, int height, String fileName ) throws ReportException2
    {
        // The five createImage overloads differ only in the image source, and all forward to the
        // delegate.
        return sectionDelegate.createImage( spec_x, spec_y, width, height, fileName );
    }

    /**
     * Add a image element loaded from a file. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param image the image file.
     * @return the element
     * @throws ReportException2 if the image can not be loaded
     */
    @Override
    public EmbeddedPictureElement createImage( int spec_x, int spec_y, int width, int height, File image ) throws ReportException2
    {
        return sectionDelegate.createImage( spec_x, spec_y, width, height, image );
    }

    /**
     * Add a image element from rgb data. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param rgbData the image data as rgb data.
     * @return the element
     * @throws ReportException2 if the image can not be created
     */
    @Override
    public EmbeddedPictureElement createImage( int spec_x, int spec_y, int width, int height, int[] rgbData ) throws ReportException2
    {
        return sectionDelegate.createImage( spec_x, spec_y, width, height, rgbData );
    }

    /**
     * Add a image element. Set location and size. Creates an embedded image out of the imageData.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param imageData the raw image data bytes.
     * @return the element
     * @throws ReportException2 if the image can not be created
     */
    @Override
    public EmbeddedPictureElement createImage( int spec_x, int spec_y, int width, int height, byte[] imageData ) throws ReportException2
    {
        return sectionDelegate.createImage( spec_x, spec_y, width, height, imageData );
    }

    /**
     * Creates a new image element at the given coordinates.
     *
     * @param x x coordinate of the element
     * @param y y coordinate of the element
     * @param width width of the element
     * @param height height of the element
     * @param image the image that should be embedded into the report template
     * @return the created image element
     * @throws ReportException2 if an exception occurs
     */
    @Override
    public EmbeddedPictureElement createImage( int x, int y, int width, int height, BufferedImage image ) throws ReportException2
    {
        return sectionDelegate.createImage( x, y, width, height, image );
    }

    /**
     * Creates the next unique index for embedded image objects.
     *
     * @param host the report that will later contain the new embedded object.
     * @return the next index
     */
    final static int nextEmbeddingIndex( ReportEngine2 host )
    {
        int maxIndex = 0;
        // Symbol table keys of the form "embedding N" hold embedded images, and the result is one
        // more than the highest N. With "embedding 1" and "embedding 4" present the result is 5;
        // with none it is 1. Numbers freed below the maximum are not reused.
        for( String key : host.getSymbolTable().keySet() )
        {
            // startsWith is case sensitive and needs the space, so keys like "embedding5" or
            // "Embedding 5" are not counted.
            if( key.startsWith( "embedding " ) )
            {
                // A key with this prefix but a non-numeric rest throws NumberFormatException.
                int index = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( index > maxIndex )
                {
                    maxIndex = index;
                }
            }
        }
        // The number is not reserved: calls keep returning the same value until a key "embedding
        // N" with that N is put into the symbol table.
        maxIndex++;
        return maxIndex;
    }

    /**
     * Append all elements of the source section to this section.
     *
     * @param sContainer the section to copy all elements from (appended to existing elements).
     */
    public void appendElements( ReportContainer sContainer )
    {
        // sContainer must not be null, since its delegate field is read here.
        sectionDelegate.appendSection( sContainer.sectionDelegate );
    }

    /**
     * Add a Subreport element loaded from a file. Set location and size.
     *
     * @param spec_left the location of the new element.
     * @param spec_top the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param absoluteFilename the filename of the file to load the report from.
     * @return The created element.
     * @throws ReportException2 if an exception occurs
     * @throws FileNotFoundException if the file does not exist
     * @throws MalformedURLException if the filename is not valid
     */
    @Override
    public ChartGroup addSubReportFromFile( int spec_left, int spec_top, int width, int height, String absoluteFilename ) throws ReportException2, MalformedURLException, FileNotFoundException
    {
        // The three declared exceptions come from the delegate and pass through unchanged.
        return sectionDelegate.addSubReportFromFile( spec_left, spec_top, width, height, absoluteFilename );
    }

    /**
     * Add an empty Subreport element. Set location and size.
     *
     * @param spec_left the location of the new element.
     * @param spec_top the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return The created element.
     */
    @Override
    public ChartGroup addSubReport( int spec_left, int spec_top, int width, int height )
    {
        return sectionDelegate.addSubReport( spec_left, spec_top, width, height );
    }

    /**
     * Add a text element. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the element
     */
    @Override
    public TextElement2 createSignatureBlock( int spec_x, int spec_y, int width, int height )
    {
        return sectionDelegate.createSignatureBlock( spec_x, spec_y, width, height );
    }

    /**
     * Add a form field element. Set location and size.
     *
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the element
     */
    @Override
    public FormField addShape( int spec_x, int spec_y, int width, int height )
    {
        return sectionDelegate.addShape( spec_x, spec_y, width, height );
    }

    /**
     * Add an interactive sorting element for a field. Set location and size.
     *
     * @param refChartParam the field of the element.
     * @param spec_x the location of the new element.
     * @param spec_y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the created element.
     */
    @Override
    public ReferenceElement addChart( ReportField refChartParam, int spec_x, int spec_y, int width, int height )
    {
        return sectionDelegate.addChart( refChartParam, spec_x, spec_y, width, height );
    }

    /**
     * Remove the element from the element list. The symbol of an embedded image is removed if no other picture of
     * this section uses it, a subreport is removed from the list of subreports.
     *
     * @param elem the element to be removed
     */
    @Override
    public void removeElement( ReportElement elem )
    {
        if( elem == null )
        {
            // Checked before the debug output, which calls paramString on the element.
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( Messages.getMsg( "removing", elem.paramString() ) );
        }
        // The element is taken out first, so the scan below sees only the remaining elements and
        // never finds the removed picture itself. An element not in this section throws before any
        // cleanup below.
        if( getElementList().removePoint( elem ) == null )
        {
            throw new IllegalArgumentException( "Element not found" );
        }
        // The image symbol survives while another picture in this section has the same
        // embeddingIndex.
        if( elem.type == 46 )
        {
            // The cast assumes that only EmbeddedPictureElement uses type 46.
            EmbeddedPictureElement rf = ( EmbeddedPictureElement )elem;
            // For example, removing one of two pictures with embeddingIndex 3 keeps "embedding 3",
            // and removing the last such picture then removes it.
            int index = rf.embeddingIndex;
            // clean becomes true as soon as a remaining picture has the same index, which also
            // ends the loop; it therefore means the image is still in use.
            boolean clean = false;
            // look if another picture still uses the same embedded image
            for( int i = 0; !clean && i < getElementList().size(); i++ )
            {
                ReportElement e = getElementList().get( i );
                if( e.type != 46 )
                {
                    continue;
                }
                EmbeddedPictureElement pic = ( EmbeddedPictureElement )e;
                if( pic.embeddingIndex == index )
                {
                    clean = true;
                }
            }
            if( !clean )
            {
                // nobody uses the image, so remove this symbol
                String name = "embedding " + index;
                owner.getSymbolTable().remove( name );
            }
        }
        else if( elem.type == 39 )
        {
            // Only the first subreport with a matching id is removed from the engine.
            int id = ( ( ChartGroup )elem ).subreportId;
            // Subreports are matched by id, not by identity with the element.
            for( int i = 0; i < owner.subReports.size(); i++ )
            {
                if( owner.subReports.get( i ).id == id )
                {
                    owner.subReports.remove( i );
                    break;
                }
            }
        }
        // The parent link is cleared before exit and the listener notification run, so the element
        // is already detached when they see it.
        elem.parentContainer = null;
        elem.exit();
        elem.notifyListeners();
        // Report listeners are notified once the element is fully detached.
        ReportDatabase.notifyFieldChanged( owner, null, 3 );
    }

    /**
     * Converts an index to a lowercase letter label: 0 = a, 25 = z, 26 = aa, ...
     *
     * @param column the index
     * @return the label
     * @throws ReportException2 if the index is negative
     */
    public String toColumnLabel( int column ) throws ReportException2
    {
        int next = 0;
        String th = "";
        int cdwChar = 0;
        int j = 0;
        // Negative indexes are rejected before the division, because Java's % would give a
        // negative remainder and index outside COLUMN_LETTERS.
        if( column < 0 )
        {
            throw ReportExceptions.create( ErrorCode.outOfRange, new Object[0] );
        }
        // Indexes 0 to 25 map straight to one letter. Every further block of 26 adds a letter in
        // front: 27 gives next 1 and rest 1, so the label is "ab".
        next = column / 26;
        cdwChar = column % 26;
        if( next != 0 )
        {
            // The recursion uses next - 1 because these labels have no zero digit. For 26, next is
            // 1 and the rest is 0, so the prefix is toColumnLabel(0) = "a" and the label is "aa";
            // passing next unchanged would give "ba". Likewise 701 gives "zz" and 702 gives "aaa".
            th = th + toColumnLabel( next - 1 );
        }
        // The last letter goes after the prefix, so letters read from most to least significant:
        // 28 gives prefix "a" plus "c", that is "ac".
        th = th + COLUMN_LETTERS[cdwChar];
        return th;
    }

    /**
     * get Name of element for predefined elements like PH, PHa, PHb, ..., PF, RH ... The lowercase letter indexing is
     * calculated by the method toColumnLabel()
     *
     * @return name of element
     * @throws ReportException2 if the label can not be created
     */
    public String getName() throws ReportException2
    {
        int index = 0;
        // single becomes true only in the group cases, when the section is the only one in its
        // area.
        boolean single = false;
        AreaPairRenderer group = null;
        int i = 0;
        int j = 0;
        Area2 area = null;
        switch( type )
        {
            // Page Header
            case 25:
                // Page header and footer names exist only in the base report (id 0); subreport
                // sections get an empty name.
                if( owner.id != 0 )
                {
                    return ""; // section not base report
                }
                // These names depend on the section's current position, so inserting or removing a
                // section renames the sections that follow it in the area.
                index = owner.pageHeaderArea.indexOfSection( this );
                j = owner.pageHeaderArea.getSectionCount();
                // Index 0 with a count of 1 means the section is alone in its area and gets the
                // bare prefix. With several sections each gets a letter, e.g. "PHa", "PHb", "PHc".
                if( index == 0 && index == j - 1 )
                {
                    return "PH";
                }
                return "PH" + toColumnLabel( index );
            // Page Footer
            case 26:
                // Same rule as the page header, so page footers of a subreport are unnamed too.
                if( owner.id != 0 )
                {
                    return ""; // section not base report
                }
                index = owner.pageFooterArea.indexOfSection( this );
                j = owner.pageFooterArea.getSectionCount();
                if( index == 0 && index == j - 1 )
                {
                    return "PF";
                }
                return "PF" + toColumnLabel( index );
            // Report Header
            case 28:
                // Report header and footer have no owner.id check, so sections of a subreport also
                // get RH and RF names.
                index = owner.reportHeaderArea.indexOfSection( this );
                j = owner.reportHeaderArea.getSectionCount();
                if( index == 0 && index == j - 1 )
                {
                    return "RH";
                }
                return "RH" + toColumnLabel( index );
            // Report Footer
            case 29:
                index = owner.reportFooterArea.indexOfSection( this );
                j = owner.reportFooterArea.getSectionCount();
                if( index == 0 && index == j - 1 )
                {
                    return "RF";
                }
                return "RF" + toColumnLabel( index );
            // Group Header
            case 31:
                // The search starts at index 2, where the real groups begin.
                groupSearch:
                for( int i2 = 2; i2 < owner.getGroups().length; i2++ )
                {
                    group = owner.getGroups()[i2];
                    area = group.header;
                    for( int j2 = 0; j2 < area.getSectionCount(); j2++ )
                    {
                        if( area.getSection( j2 ) == this )
                        {
                            // indexOfSection gives the same position the loop already found in j2.
                            index = area.indexOfSection( this );
                            // Index 0 together with j2 being the last index means the area has
                            // exactly this one section.
                            if( index == 0 && j2 == area.getSectionCount() - 1 )
                            {
                                single = true;
                            }
                            // The labelled break leaves both loops, so group keeps the group where
                            // the section was found.
                            break groupSearch;
                        }
                    }
                }
                if( single )
                {
                    // group.getIndex() is zero based, so the first group is named "GH1", or "GH1a"
                    // and "GH1b" when it has two sections.
                    return "GH" + ( group.getIndex() + 1 );
                }
                return "GH" + ( group.getIndex() + 1 ) + toColumnLabel( index );
            // Group Footer
            case 32:
                groupSearch:
                for( int i2 = 2; i2 < owner.getGroups().length; i2++ )
                {
                    group = owner.getGroups()[i2];
                    area = group.footer;
                    // A group may have no footer area; such a group is skipped.
                    if( area != null )
                    {
                        for( int j2 = 0; j2 < area.getSectionCount(); j2++ )
                        {
                            if( area.getSection( j2 ) == this )
                            {
                                index = area.indexOfSection( this );
                                if( index == 0 && j2 == area.getSectionCount() - 1 )
                                {
                                    single = true;
                                }
                                break groupSearch;
                            }
                        }
                    }
                }
                if( single )
                {
                    return "GF" + ( group.getIndex() + 1 );
                }
                return "GF" + ( group.getIndex() + 1 ) + toColumnLabel( index );
            // Detail
            case 34:
                // Detail names follow the same rule: "D" alone, otherwise "Da", "Db" and so on.
                index = owner.detailArea.indexOfSection( this );
                if( index == 0 && index == owner.detailArea.getSectionCount() - 1 )
                {
                    return "D";
                }
                return "D" + toColumnLabel( index );
            default:
                // Types without a case get an empty name, like the page sections of a subreport.
                return "";
        }
    }

    /**
     * Activate the 'suppress empty section' state of this section.
     *
     * @param supp the new state: 'suppress empty section' active/inactive for this section.
     */
    public void setSuppressEmptySection( boolean supp )
    {
        this.suppressEmptySection = supp;
    }

    /**
     * Check if the 'suppress empty section' state is active in this section.
     *
     * @return True if the 'suppress empty section' state is active in this section.
     */
    public boolean isSuppressEmptySection()
    {
        return suppressEmptySection;
    }

    /**
     * A null formula still clears the previous one; attachFormula gets the property code and the
     * name that writeAttributes also uses when saving.
     */
    public void setSuppressEmptySectionFormula( PropertyFormula formula )
    {
        // The previous formula is released before the new one is registered under code 1087.
        // setFormulaProperty and writeAttributes use the same code for this property.
        PropertyFormula.clearField( suppressEmptySectionFormula );
        suppressEmptySectionFormula = attachFormula( formula, 1087, "suppress empty section" );
    }

    /**
     * The result is not the field alone: FormulaProperties.withBoolean receives both the formula
     * and the plain flag, and getFormulas lists whatever it returns.
     */
    public PropertyFormula getSuppressEmptySectionFormula()
    {
        return FormulaProperties.withBoolean( suppressEmptySectionFormula, suppressEmptySection );
    }

    /**
     * Sets only the plain flag; an attached formula is kept.
     */
    public void setUnderlayFollowingSection( boolean supp )
    {
        this.underlayFollowingSection = supp;
    }

    public boolean isUnderlayFollowingSection()
    {
        return underlayFollowingSection;
    }

    public void setUnderlayFollowingSectionFormula( PropertyFormula formula )
    {
        // The previous formula is released before the new one is registered under code 1086.
        PropertyFormula.clearField( underlayFollowingSectionFormula );
        underlayFollowingSectionFormula = attachFormula( formula, 1086, "underlay following section" );
    }

    /**
     * Built the same way as getSuppressEmptySectionFormula, from the formula and the plain flag.
     */
    public PropertyFormula getUnderlayFollowingSectionFormula()
    {
        return FormulaProperties.withBoolean( underlayFollowingSectionFormula, underlayFollowingSection );
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // //
    // // Elements methods
    // //
    // ///////////////////////////////////////////////////////////////////////////////

    /**
     * Get the number of elements in this section.
     *
     * @return number of elements in this section.
     */
    @Override
    public int getElementCount()
    {
        return sectionDelegate.getElementCount();
    }

    /**
     * Get the element with the given index
     *
     * @param i the index (0..getElementCount()-1)
     * @return the element with the given index
     */
    @Override
    public ReportElement getElement( int i )
    {
        return sectionDelegate.getElement( i );
    }

    /**
     * Writes the section with its properties and elements to the XML stream
     *
     * @param pw the writer
     * @param amount indent for the current section
     */
    void writeXml( PrintWriter pw, int amount )
    {
        // Each nesting level is indented one step further by ReportHelper.getIndent.
        String str = ReportHelper.getIndent( amount );
        // The width attribute is the stored field, not the computed getWidth(). Properties and
        // elements are nested one indent deeper.
        pw.print( str + '<' + "Section" + ReportXmlWriter.buildAttribute( "type", getTypeName() )
                + ReportXmlWriter.buildAttribute( "width", ReportXmlWriter.intToString( this.width ) )
                + ReportXmlWriter.buildAttribute( "height", ReportXmlWriter.intToString( this.height ) ) + ">\n" );
        // Properties are written before the elements, so a reader sees the section settings before
        // any element tag.
        writeSectionProperties( pw, amount + 1 );
        for( int i = 0; i < getElementList().size(); i++ )
        {
            // Elements are written in list order, which is the order the layout and sort methods
            // leave them in.
            getElementList().get( i ).writeXml( pw, amount + 1 );
        }
        pw.print( str + "<" + "/" + "Section" + ">\n" );
    }

    /**
     * Writes the section properties in a report xml.
     *
     * @param pw the writer.
     * @param indentSize the number of tabs to indent.
     */
    void writeSectionProperties( PrintWriter pw, int indentSize )
    {
        String str = ReportHelper.getIndent( indentSize );
        // The attributes are nested one level below the wrapper tag.
        indentSize++;
        StringBuilder sb = new StringBuilder();
        // Attributes are collected into a buffer first, so the wrapper below can depend on whether
        // anything was written.
        writeAttributes( sb, indentSize );
        // The wrapper is written only when some attribute differs from its default or a formula is
        // set.
        if( sb.length() > 0 )
        {
            pw.print( str + "<" + "SectionProperties" + ">\n" );
            pw.print( sb.toString() );
            pw.print( str + "<" + "/" + "SectionProperties" + ">\n" );
        }
    }

    /**
     * Layout the elements in the section by rows. Elements with nearly the same y position (within the grid unit) are
     * moved to the same row.
     *
     * @param gridH the grid unit (in 1/1440 inch)
     * @param onlydb true if subreport elements are included, false if they are left out.
     * @param returnElements True if the elements should be returned, false otherwise.
     * @return the list of the layouted elements in this section, or null
     */
    public PointList layoutElements( int gridH, boolean onlydb, boolean returnElements )
    {
        // list is built as an insertion sort, by row and then by x, and at the end replaces the
        // section's element list.
        PointList list = new PointList();
        PointList removed = null;
        if( returnElements )
        {
            removed = new PointList();
        }
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ReportElement sre = getElementList().get( i );
            // Elements with a negative x are left out of the result.
            if( sre.x < 0 )
            {
                continue;
            }
            // Both flags are reset for each element and only lines set them, so add is false for
            // every other type when snapping below.
            boolean isLS = false;
            boolean add = false;
            ReportEngine2 re;
            switch( sre.type )
            {
                case 35:
                case 36:
                    // A suppressed field without a suppress formula is dropped unless its field is
                    // of type 13. A field element with no field is kept.
                    if( sre.isAutoSize() && sre.getSortFormula() == null && sre.getSection() != null && sre.getSection().type != 13 )
                    {
                        continue;
                    }
                    break;
                case 37:
                    // lines
                    LineElement ln = ( LineElement )sre;
                    // isLS is true when start and end share the same x. add is true when start and
                    // end share the same y and the line refers to its own section.
                    isLS = ln.x == ln.getRightX();
                    add = ln.y == ln.getBottomY() && ln.getParentRef() == ln.parentContainer;
                    // A line that is both horizontal and vertical has zero length and is dropped.
                    // Otherwise the ends are swapped so that x is the left end.
                    if( add )
                    { // horizontal line: order the x coordinates
                        if( isLS )
                        {
                            continue;
                        }
                        // For example, a line from x 900 to right x 100 becomes x 100 to right x
                        // 900.
                        if( ln.x > ln.getRightX() )
                        {
                            int temp = ln.getRightX();
                            ln.setRightX( ln.x );
                            ln.x = temp;
                        }
                    }
                    else if( isLS && this == ln.getParentRef() && ln.y > ln.getBottomY() )
                    {
                        // A vertical line of this section whose start lies below its end is turned
                        // so that y is the top.
                        int temp = ln.getBottomY();
                        ln.setBottomY( ln.y );
                        ln.y = temp;
                    }
                    break;
                // These types are kept as they are, with no further checks.
                case 38:
                case 42:
                case 46:
                case 48:
                case 49:
                case 68:
                    break;
                case 39:
                    // Subreport elements are kept only when onlydb is true and a subreport with
                    // the same id is registered in the engine.
                    if( !onlydb )
                    {
                        continue;
                    }
                    re = null;
                    // The engine found here is used only to decide whether the element stays.
                    for( int j = 0; j < owner.subReports.size(); j++ )
                    {
                        if( owner.subReports.get( j ).id == ( ( ChartGroup )sre ).subreportId )
                        {
                            re = owner.subReports.get( j );
                            break;
                        }
                    }
                    // A subreport element whose id has no registered engine is dropped from the
                    // section, not only from the result.
                    if( re == null )
                    {
                        continue;
                    }
                    break;
                // Every other element type is dropped.
                default:
                    continue;
            }

            // add given element sorted to the list
            int j = list.size() - 1;
            // The walk goes back from the last sorted entry until sre belongs after one. With
            // gridH 60 and entries A (y 100, x 0) and B (y 100, x 800), an element at y 120, x 400
            // snaps to y 100. It then passes B, since 400 is at least a grid unit left of 800, and
            // lands between A and B.
            for( ; j >= 0; j-- )
            {
                ReportElement jck = list.get( j );
                // sre is at least a grid unit above this entry's row, so it belongs earlier in the
                // list.
                if( sre.y <= jck.y - gridH )
                {
                    continue;
                }
                // Within one grid unit on either side counts as the same row: with gridH 60, y 130
                // joins a row at y 100, but y 161 does not.
                if( sre.y <= jck.y + gridH )
                {
                    // The snap overwrites the element's stored y, not only its place in the list,
                    // so this method changes the layout of the section.
                    sre.y = jck.y;
                    // Only a horizontal line has add set. Moving its bottom together with its y
                    // keeps the line horizontal after snapping.
                    if( add )
                    {
                        ( ( AbstractSection )sre ).setBottomY( sre.y );
                    }
                    // In the same row, sre goes before jck only when it is at least a grid unit
                    // further left; x values closer than that keep the newer element after.
                    if( sre.x <= jck.x - gridH )
                    {
                        continue;
                    }
                }
                // Adding at the end and inserting after j are the same place; add is used when j
                // is the last entry.
                if( j == list.size() - 1 )
                {
                    list.add( sre );
                }
                else
                {
                    list.insert( sre, j + 1 );
                }
                break;
            }
            // No entry stopped the walk, so the element goes before everything already sorted.
            if( j == -1 )
            {
                list.insert( sre, 0 );
            }
            // The returned list holds the kept elements in the order they were visited, not in
            // sorted order. It is null when returnElements is false.
            if( returnElements )
            {
                removed.add( sre );
            }
        }

        // The sorted list replaces the element list. Every element skipped above by continue is no
        // longer part of this section: negative x, unlisted types, suppressed fields, zero-length
        // lines and unresolved subreports.
        setElements( list );
        return removed;
    }

    /**
     * Layout the elements of type 35 and 36 in the section by rows. All other elements except those of type 37 and 38
     * are appended at the end, if any element was sorted; otherwise the section has no elements afterwards.
     *
     * @param gridH the grid unit (in 1/1440 inch)
     */
    void layoutElementsByRow( int gridH )
    {
        // Elements of types other than 35 to 38 are gathered here and appended after the sorted
        // fields in their original order.
        List rest = new ArrayList();
        // Same insertion sort as layoutElements, without any line handling.
        PointList list = new PointList();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ReportElement sre = getElementList().get( i );
            // Elements with a negative x are dropped and are not even gathered into rest.
            if( sre.x < 0 )
            {
                continue;
            }
            switch( sre.type )
            {
                case 35:
                case 36:
                    // Unlike layoutElements, a suppressed element without a field is dropped as
                    // well.
                    if( sre.isAutoSize() && sre.getSortFormula() == null && ( sre.getSection() == null || sre.getSection().type != 13 ) )
                    {
                        continue;
                    }
                    break;
                // Lines and type 38 elements are dropped from the section.
                case 37:
                case 38:
                    continue;
                default:
                    // add later at the end
                    rest.add( sre );
                    continue;
            }
            // add given element sorted to the list
            int j = list.size() - 1;
            // See layoutElements for how the walk chooses the place; no bottom y is moved here,
            // since lines never reach this loop.
            for( ; j >= 0; j-- )
            {
                ReportElement jck = list.get( j );
                if( sre.y <= jck.y - gridH )
                {
                    continue;
                }
                if( sre.y <= jck.y + gridH )
                {
                    // As in layoutElements, the element's y is overwritten with the row's y.
                    sre.y = jck.y;
                    if( sre.x <= jck.x - gridH )
                    {
                        continue;
                    }
                }
                if( j == list.size() - 1 )
                {
                    list.add( sre );
                }
                else
                {
                    list.insert( sre, j + 1 );
                }
                break;
            }
            if( j == -1 )
            {
                list.insert( sre, 0 );
            }
        }
        // add leftout elements to the end of the list
        if( list.size() != 0 )
        {
            // This runs only when at least one field was sorted. Otherwise setElements below
            // leaves the section empty, and the gathered elements are discarded too.
            for( int i = 0; i < rest.size(); i++ )
            {
                // The cast is needed because rest is a raw List.
                list.add( ( ReportElement )rest.get( i ) );
            }
        }
        setElements( list );
    }

    /**
     * Returns the index of the section in the parent area.
     *
     * @return the index.
     * @throws IllegalStateException Parent not found
     */
    @Override
    public int computeIndex()
    {
        // getParent already throws IllegalStateException for an unknown type or a missing area, so
        // callers can get that exception from either place.
        Area2 parent = ( ( Area2 )getParent() );
        if( parent == null )
        {
            throw new IllegalStateException( "Parent area of section not found." );
        }
        // This is an identity search. A section missing from the area its type points to throws
        // IllegalStateException.
        for( int i = 0; i < parent.getSectionCount(); i++ )
        {
            if( parent.sections[i] == this )
            {
                return i;
            }
        }
        throw new IllegalStateException( "Section not found in parent area." );
    }

    /**
     * Sorts the elements in this section by their types. Sequence: elements of type 38, lines, all other elements.
     */
    void sortElementsByType()
    {
        // The size is read once; the loop only reads the list and does not change it.
        int len = getElementList().size();
        PointList ct = new PointList();
        // Each bucket keeps the original relative order of its elements.
        PointList line = new PointList();
        PointList other = new PointList();
        PointList subreports = new PointList();
        for( int i = 0; i < len; i++ )
        {
            ReportElement e = getElementList().get( i );
            switch( e.type )
            {
                case 37:
                    line.add( e );
                    break;
                case 38:
                    ct.add( e );
                    break;
                case 39:
                    other.add( e );
                    break;
                default:
                    other.add( e );
                    break;
            }
        }
        // The list is emptied and refilled, keeping the original order within each group. The
        // result is type 38 elements first, then lines, then everything else, subreports (type 39)
        // included.
        getElementList().setSize( 0 );
        getElementList().addAll( ct );
        getElementList().addAll( line );
        getElementList().addAll( other );
        getElementList().addAll( subreports );
    }

    /**
     * Moves the given element of this section to the given position. An element of a cross tab is moved within the
     * section of the cross tab.
     *
     * @param sre the element
     * @param index the index to insert the element at
     */
    void insertElementAt( ReportElement sre, int index )
    {
        // The direct-child case is tried first, so a null element reaches the check below only
        // when containsPoint reports false for it.
        if( getElementList().containsPoint( sre ) )
        {
            // The element is removed before it is inserted, so index counts positions in the list
            // without it. Moving the first of three elements to index 2 makes it the last.
            getElementList().removePoint( sre );
            getElementList().insert( sre, index );
        }
        else if( sre == null )
        {
            throw new IllegalArgumentException( "Element is null." );
        }
        else
        {
            // An element that is not a direct child but was copied from a cross tab is moved
            // inside that cross tab's inner section instead.
            if( sre.copySource instanceof CrossTab )
            {
                ( ( CrossTab )sre.copySource ).getSection2().moveElement( sre, index );
            }
            else
            {
                // An element that is neither a child nor a cross tab copy is refused, and the list
                // is left unchanged.
                throw new IllegalStateException( "Parent section does not contain this element." );
            }
        }
    }

    /**
     * Sets the suppress all flag. The second parameter is not used by sections.
     *
     * @param suppressAll the new value
     * @param suppressBlank not used
     */
    @Override
    void setSuppressDefault( boolean suppressAll, boolean suppressBlank )
    {
        // Only suppressAll is stored.
        this.suppress = suppressAll;
    }

    /**
     * replace all occurrences and references to old Name by newName
     *
     * @throws ReportException2 if renaming fails
     */
    @Override
    void renameFormulaField( String oldName, String newName, Datasource cursor ) throws ReportException2
    {
        // The section's own formulas are renamed before those of its elements.
        super.renameFormulaField( oldName, newName, cursor );
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( ( ReportElement )getElementList().getElement( i ) ).renameFormulaField( oldName, newName, cursor );
        }
    }

    /**
     * Enters this section and all its elements.
     */
    @Override
    public void enter()
    {
        // The section is entered before its elements.
        super.enter();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( ( ReportElement )getElementList().getElement( i ) ).enter();
        }
    }

    /**
     * Exits this section and all its elements.
     */
    @Override
    public void exit()
    {
        // The section is exited before its elements.
        super.exit();
        for( int i = 0; i < getElementCount(); i++ )
        {
            ReportElement re = getElement( i );
            re.exit();
        }
    }

    /**
     * The section's two formulas follow whatever the superclass collects, in the order 1087 then
     * 1086, and callers that read the list by position depend on this order.
     */
    @Override
    public List<PropertyFormula> getFormulas()
    {
        List<PropertyFormula> list = super.getFormulas();
        // The two section formulas are appended after the inherited ones in this fixed order.
        list.add( getSuppressEmptySectionFormula() ); // 1087
        list.add( getUnderlayFollowingSectionFormula() ); // 1086
        return list;
    }

    /**
     * Check if a element is a direct child of this section container.
     *
     * @param elem The element to verify.
     * @return True if element is a child of this section, false otherwise.
     */
    boolean containsElement( ReportElement elem )
    {
        // Only direct children count, so an element held in a cross tab's inner section is not
        // found here.
        return getElementList().indexOfPoint( elem ) != -1;
    }

    /**
     * Activate/Deactivate the BFB state of the section.
     *
     * @param choosedState true: activate <br>
     *            false: deactivate
     */
    public void setBFB( boolean choosedState )
    {
        suppressBlankFlag = choosedState;
    }

    /**
     * Determines if the BFB state is active or not <br>
     *
     * @return <code>true</code> if it is active
     */
    public boolean isBFB()
    {
        return suppressBlankFlag;
    }

    /**
     * Returns the width of this section. It is the printable page width, or for a subreport that does not use the page
     * width the width of the subreport element.
     *
     * @return the width of the section.
     */
    @Override
    public int getWidth()
    {
        // Only ReportException2 is caught; any other exception from these lookups reaches the
        // caller.
        try
        {
            // For the base report (id 0) the width is the printable page width. For example, a page
            // width of 12240 with margins of 1440 on each side gives 9360. Otherwise it is the width
            // of the subreport element.
            if( owner.id == 0 )
            {
                ReportSettings pf = owner.getDocument().getPageFormat();
                return pf.getPageWidth() - pf.getMarginLeft() - pf.getMarginRight();
            }
            // A subreport section takes the width of the element that links the subreport,
            // whatever the page format says.
            return owner.getDocument().findSubreportLink().getWidth();
        }
        catch( ReportException2 e )
        {
            // use the default width
        }
        // This is reached only when the document or link lookup throws ReportException2.
        return super.getWidth();
    }

    /**
     * Removes all elements of this section and all elements of the report that are referencing this section.
     *
     * @throws ReportException2 if the areas can not be requested
     */
    void removeElementsReferencingThis() throws ReportException2
    {
        // Every area of the document is scanned, not only this section's area, because elements in
        // any section may refer to this one.
        ReportEngine doc = owner.getDocument();
        int len2 = doc.getAreaCount();
        for( int j = 0; j < len2; j++ )
        {
            Area2 area = doc.getArea( j );
            // Null areas are skipped.
            if( area == null )
            {
                continue;
            }
            int len3 = area.getSectionCount();
            for( int k = 0; k < len3; k++ )
            {
                // Each section of each area is checked, this one included.
                ReportContainer section = area.getSection( k );
                Vector elements = section.getElementVector();
                for( ReportElement e : ( Vector<ReportElement> )elements )
                {
                    // All elements of this section are removed. In other sections only
                    // AbstractSection elements whose parent reference is this section are removed.
                    if( section == this )
                    {
                        // Removal goes through removeElement, so embedded image symbols and
                        // subreport entries are cleaned up too.
                        removeElement( e );
                    }
                    else if( e instanceof AbstractSection && ( ( AbstractSection )e ).getParentRef() == this )
                    {
                        // The removal runs on the section that holds the element, since
                        // removeElement throws for an element its own section does not list.
                        section.removeElement( e );
                    }
                }
            }
        }
    }

    /**
     * Called for each XML tag inside a Section: property tags change this section and give no
     * handler, while Element tags create an element and return it as the handler for that
     * element's nested tags.
     */
    @Override
    public ElementHandler beginElement( ReportTag parent, String name, Attributes attributes, Map<String, Object> data ) throws XmlElementException
    {
        ElementHandler handler = null;
        // Tag names map to AreaAttribute values, and names not handled below go to readAttributes.
        Area2.AreaAttribute attribute = Area2.AreaAttribute.fromName( name );
        switch( attribute )
        {
            // The SectionProperties tag itself yields no handler.
            case SectionProperties:
                break;
            case PropertyFormula:
                // PropertyFormula tags are handled by the superclass.
                return super.beginElement( parent, name, attributes, data );
            case Element:
                String value = attributes.getValue( "type" );
                // An Element tag without a type attribute is ignored and yields no handler.
                if( value != null )
                {
                    ReportElement.ElementType2 elementType;
                    try
                    {
                        // valueOf needs the exact constant name, case included.
                        elementType = ReportElement.ElementType2.valueOf( value );
                    }
                    catch( IllegalArgumentException e )
                    {
                        // An unknown type name is recorded as an error on the engine instead of
                        // aborting the read.
                        owner.recordError( e );
                        return null;
                    }
                    switch( elementType )
                    {
                        case Line:
                        case Box:
                            // Lines and boxes are built from their own position attributes,
                            // including the end point, instead of the four bounds.
                            handler = createLineOrBox( elementType, attributes );
                            break;
                        default:
                            // The four bounds are x, y, width and height, and they are used in
                            // that order below.
                            int[] bounds = ReportXmlUtil.parseBounds( attributes );
                            // If any bound is negative, the element is skipped silently and no
                            // handler is returned.
                            if( ReportXmlUtil.allNonNegative( bounds ) )
                            {
                                switch( elementType )
                                {
                                    case BlobField:
                                        // The field argument is null for every element created
                                        // here from XML.
                                        handler = createFieldBox( null, bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case FieldElement:
                                        handler = createFieldElement( null, bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case InteractiveSorting:
                                        handler = addChart( null, bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case JavaBean:
                                        // createJavaBean checks the bounds once more and puts an
                                        // error bean in place when the class cannot be used.
                                        handler = createJavaBean( attributes, bounds );
                                        break;
                                    case SignatureForm:
                                        // SignatureForm tags become pdf signature fields through
                                        // addGraphic.
                                        handler = addGraphic( bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case Crosstab:
                                        // Cross tabs and pictures are constructed directly and
                                        // added with addSectionElement, so the section height does
                                        // not grow for them.
                                        CrossTab crossTab = new CrossTab( owner, this );
                                        crossTab.x = bounds[0];
                                        crossTab.y = bounds[1];
                                        crossTab.width = bounds[2];
                                        crossTab.height = bounds[3];
                                        // Cross tabs read from XML start with the grid shown.
                                        crossTab.getSettings().setShowGrid( true );
                                        addSectionElement( crossTab );
                                        handler = crossTab;
                                        break;
                                    case FormFieldElement:
                                        // FormFieldElement tags go through addShape, which creates
                                        // the form field element.
                                        handler = addShape( bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case Picture:
                                        EmbeddedPictureElement pictureElement = new EmbeddedPictureElement( owner, this );
                                        pictureElement.x = bounds[0];
                                        pictureElement.y = bounds[1];
                                        pictureElement.width = bounds[2];
                                        pictureElement.height = bounds[3];
                                        addSectionElement( pictureElement );
                                        handler = pictureElement;
                                        break;
                                    case Subreport:
                                        // addSubReport creates an empty subreport element with
                                        // only its bounds set.
                                        handler = addSubReport( bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case Diagram:
                                        // Diagrams start with JFreeChartElement.defaultStyle.
                                        handler = addPicture( JFreeChartElement.defaultStyle, bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    case Text:
                                        // Text tags are created through createSignatureBlock,
                                        // which adds a text element.
                                        handler = createSignatureBlock( bounds[0], bounds[1], bounds[2], bounds[3] );
                                        break;
                                    default:
                                        // Element types without a case here are recorded as errors
                                        // and yield no handler.
                                        owner.recordError( new RuntimeException( "Not implemented element type: " + elementType ) );
                                        break;
                                }
                            }
                            break;
                    }
                }
                break;
            default:
                // All other tag names are section properties, and readAttributes reads their value
                // attribute.
                readAttributes( attribute, attributes );
                break;
        }
        // null for property tags, skipped elements and failed creation.
        return handler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( ReportTag parent, String name, Map<String, Object> data ) throws XmlElementException
    {
        // do nothing
    }

    /**
     * Text between section tags is ignored.
     */
    @Override
    public void handleText( String text, Map<String, Object> data )
    {
        // do nothing
    }

    /**
     * Creates a line or box element from the position attributes.
     *
     * @param type the element type, Line or Box
     * @param attributes the attributes of the element
     * @return the created element, or null for other types
     */
    private ElementHandler createLineOrBox( ReportElement.ElementType2 type, Attributes attributes )
    {
        ElementHandler handler = null;
        // An attribute that is missing leaves its value at 0.
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0, h = 0, w = 0;
        // Parsing stops at the first attribute that is not an int, since NumberFormatException is
        // an IllegalArgumentException. Values read before it are kept, and the rest stay 0.
        try
        {
            // Attributes are read in the fixed order x, y, width, height, x2, y2, so a bad value
            // stops the reading of every attribute after it.
            String tmp = attributes.getValue( ReportXmlUtil.LayoutAttribute.x_position.name() );
            if( tmp != null )
            {
                x1 = Integer.parseInt( tmp );
            }
            tmp = attributes.getValue( ReportXmlUtil.LayoutAttribute.y_position.name() );
            if( tmp != null )
            {
                y1 = Integer.parseInt( tmp );
            }
            tmp = attributes.getValue( ReportXmlUtil.LayoutAttribute.width.name() );
            if( tmp != null )
            {
                w = Integer.parseInt( tmp );
            }
            tmp = attributes.getValue( ReportXmlUtil.LayoutAttribute.height.name() );
            if( tmp != null )
            {
                h = Integer.parseInt( tmp );
            }
            tmp = attributes.getValue( ReportXmlUtil.LayoutAttribute.x2_position.name() );
            if( tmp != null )
            {
                x2 = Integer.parseInt( tmp );
            }
            tmp = attributes.getValue( ReportXmlUtil.LayoutAttribute.y2_position.name() );
            if( tmp != null )
            {
                y2 = Integer.parseInt( tmp );
            }
        }
        catch( IllegalArgumentException e )
        {
            // keep the values read so far
        }
        // options stays null when getReportOptions throws anything.
        ReportDatabase options = null;
        try
        {
            // Without report options, only the linkedFieldList registration is skipped.
            options = owner.getReportOptions();
        }
        catch( Exception e )
        {
            // no options available
        }
        switch( type )
        {
            case Line:
                AbstractSection line = null;
                // A positive width means a horizontal line; otherwise the line runs from x1/y1 to
                // x2/y2 as given.
                if( w > 0 )
                {
                    // x2 and y2 are not used in this case; the line is made only from x1, y1 and
                    // the width.
                    line = createHorizontalLine( x1, y1, w );
                }
                else
                {
                    // Built directly instead of through the delegate, so that both end points can
                    // be set.
                    line = new LineElement( owner, this );
                    line.x = x1;
                    line.y = y1;
                    ( ( LineElement )line ).setRightX( x2 );
                    ( ( LineElement )line ).setBottomY( y2 );
                    ( ( LineElement )line ).leftBorder = 0;
                    ( ( LineElement )line ).topBorder = 0;
                    // As an AbstractSection, the line grows the section only to y1.
                    addElementQuietly( ( ReportElement )line );
                }
                if( options != null )
                {
                    // When present, linkedFieldList receives every line and box created while
                    // reading.
                    if( options.linkedFieldList != null )
                    {
                        // The cast holds in both branches above, since createHorizontalLine
                        // returns a LineElement and the other branch builds one.
                        options.linkedFieldList.add( ( LineElement )line );
                    }
                }
                handler = line;
                break;
            // For the box, the height comes from the height attribute, the y2 value is passed as
            // addLine's style argument, and no section is referenced.
            case Box:
                // The box width is x2 - x1, so x 100 to x2 1100 gives 1000.
                BoxElement box = addLine( x1, y1, x2 - x1, h, y2, null );
                if( options != null )
                {
                    if( options.linkedFieldList != null )
                    {
                        options.linkedFieldList.add( box );
                    }
                }
                handler = box;
                break;
        }
        return handler;
    }

    /**
     * Creates a {@link JavaBeanElement}. If the bean class can not be used an error bean is created instead.
     *
     * @param attributes attributes of this element
     * @param bounds boundary of the created element
     * @return the created element
     */
    private ElementHandler createJavaBean( Attributes attributes, int[] bounds )
    {
        JavaBeanElement javaBeanElement = null;
        // With a negative bound nothing is created and null is returned.
        if( ReportXmlUtil.allNonNegative( bounds ) )
        {
            // A missing classname attribute becomes an empty class name.
            String className = "";
            String tmp = attributes.getValue( "classname" );
            if( tmp != null )
            {
                className = tmp;
            }
            try
            {
                javaBeanElement = createBean( className, bounds[0], bounds[1], bounds[2], bounds[3] );
            }
            catch( ReportException2 e )
            {
                // If the bean cannot be created, the error is recorded and an ErrorJavaBean takes
                // its place. The ErrorJavaBean keeps the requested class name in its properties.
                owner.recordError( e );
                try
                {
                    // ErrorJavaBean
                    javaBeanElement = createBean( ErrorJavaBean.CLASS_NAME, bounds[0], bounds[1], bounds[2], bounds[3] );
                    Properties prop = new Properties();
                    prop.put( "ErrorJavaBean.originalClassName", className );
                    // The properties go in as one Properties object under the name "properties".
                    javaBeanElement.setProperty( "properties", prop );
                }
                catch( ReportException2 e1 )
                {
                    // If the error bean cannot be made either, the error is logged and
                    // javaBeanElement stays null.
                    ReportHelper.error( e1 );
                }
            }
            tmp = attributes.getValue( "paintToImage" );
            if( tmp != null )
            {
                // Boolean.valueOf is true only for "true" in any case, and any other text turns
                // paintToImage off.
                javaBeanElement.setPaintToImage( Boolean.valueOf( tmp ).booleanValue() );
            }
        }
        return javaBeanElement;
    }

    /**
     * Add a pdf signature element. Set location and size.
     *
     * @param x the location of the new element.
     * @param y the location of the new element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @return the element.
     */
    @Override
    public PdfSignatureField addGraphic( int x, int y, int width, int height )
    {
        return sectionDelegate.addGraphic( x, y, width, height );
    }

    /**
     * Copies various properties from a section to this section.
     *
     * @param source section with settings that should be copied to this section.
     */
    public void copyProperties( ReportContainer source )
    {
        // The inherited copy runs first, and then each flag below is set again through its setter,
        // followed by its formula.
        super.copyFrom( source );
        setDrillDown( source.isDrillDown() );
        setDrillDownFormula( source.getDrillDownFormula() );
        setPrintAtBottomOfPage( source.isPrintAtBottomOfPage() );
        setPrintAtBottomOfPageFormula( source.getPrintAtBottomOfPageFormula() );
        setNewPageBefore( source.isNewPageBefore() );
        setNewPageBeforeFormula( source.getNewPageBeforeFormula() );
        setNewPageAfter( source.isNewPageAfter() );
        setNewPageAfterFormula( source.getNewPageAfterFormula() );
        setResetPageNumberAfter( source.isResetPageNumberAfter() );
        setResetPageNumberAfterFormula( source.getResetPageNumberAfterFormula() );
        // The two formulas are assigned directly, without the release and register steps of their
        // setters, so both sections refer to the same formula objects.
        suppressEmptySection = source.suppressEmptySection;
        suppressEmptySectionFormula = source.suppressEmptySectionFormula;
        underlayFollowingSection = source.underlayFollowingSection;
        underlayFollowingSectionFormula = source.underlayFollowingSectionFormula;
    }

    /**
     * Sets the point list of elements of this section.
     * @param list point list of elements.
     */
    void setElements( PointList list )
    {
        ( ( DefaultElementFactory )sectionDelegate ).setElements( list );
    }

    /**
     * Gets the PointList containing all elements
     *
     * @return the PointList containing all elements
     */
    PointList getElementList()
    {
        // This relies on the delegate created in the constructor being a DefaultElementFactory;
        // otherwise the cast throws ClassCastException.
        return ( ( DefaultElementFactory )sectionDelegate ).getElementList();
    }

    /**
     * ElementFactory calls are forwarded unchanged to the delegate, as moveElement below is.
     */
    @Override
    public void appendSection( ElementFactory factory )
    {
        sectionDelegate.appendSection( factory );
    }

    @Override
    public void moveElement( ReportElement sre, ElementFactory into ) throws ReportException2
    {
        sectionDelegate.moveElement( sre, into );
    }

    /**
     * Keeps only the visible elements of type 36 in this section; all other elements are removed. Elements of a
     * formula field with the operations 7, 9 or 17 are removed, too.
     *
     * @return the number of elements left in this section.
     */
    public int countVisibleElements()
    {
        // newList replaces the element list at the end, so every element not inserted into it
        // leaves the section.
        PointList newList = new PointList();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            // visible starts true, which is also the result when the formula is not evaluated or
            // gives no Boolean.
            boolean visible = true;
            ReportElement re = getElementList().get( i );
            // Only type 36 elements can be kept. The switch has no other case, so every other type
            // is dropped.
            switch( re.getType() )
            {
                case 36:
                    PropertyFormula printcond = re.getSortFormula();
                    if( printcond == null )
                    {
                        // Without a formula, the element counts as visible unless isAutoSize is
                        // true.
                        visible = !re.isAutoSize();
                    }
                    else
                    {
                        // Only fields of type 10 are cast to SpecialField, so the operation check
                        // never runs for other field types.
                        ReportField field = re.getSection();
                        if( field != null && field.getType() == 10 )
                        {
                            // Formula fields with operation 7, 9 or 17 are dropped by continue
                            // before any evaluation.
                            switch( ( ( SpecialField )field ).operation )
                            {
                                case 7:
                                case 9:
                                case 17:
                                    continue;
                            }
                        }
                        try
                        {
                            // Only formulas with evaluate time 0 are evaluated here; for all
                            // others visible stays true.
                            if( printcond.getEvaluateTime() == 0 )
                            {
                                // The value from getGroupValue is used only when it is a Boolean.
                                Object cond = owner.getDataCursor().getGroupValue( false, printcond );
                                if( cond instanceof Boolean )
                                {
                                    // The formula is a suppress condition, so true means hidden.
                                    visible = !( ( Boolean )cond ).booleanValue();
                                }
                                else
                                {
                                    // If the data cursor gives no Boolean, the formula is
                                    // evaluated once more without a field or value.
                                    cond = printcond.evaluate( ( ReportField )null, ( Object )null );
                                    if( cond instanceof Boolean )
                                    {
                                        visible = !( ( Boolean )cond ).booleanValue();
                                    }
                                }
                            }
                        }
                        catch( ReportException2 e )
                        {
                            // An evaluation error is logged, and the element counts as visible.
                            ReportHelper.error( e );
                        }
                    }
                    // A field of type 13 is kept even when it is not visible.
                    if( visible || re.getSection() != null && re.getSection().type == 13 )
                    {
                        // The operation check is repeated because the first one runs only when a
                        // formula is set; without a formula, fields with operation 7, 9 or 17 are
                        // dropped here.
                        ReportField field = re.getSection();
                        if( field != null && field.getType() == 10 )
                        {
                            switch( ( ( SpecialField )field ).operation )
                            {
                                case 7:
                                case 9:
                                case 17:
                                    continue;
                            }
                        }
                        // insertSorted places the element by the PointList's own ordering, not by
                        // its position in the old list.
                        newList.insertSorted( re );
                    }
                    break;
            }
        }
        setElements( newList );
        // The count is taken after the list has been replaced.
        return getElementList().size();
    }

    /**
     * Writes section specific attributes
     *
     * @param sb the buffer to write to
     * @param indentSize tab indent
     */
    @Override
    void writeAttributes( StringBuilder sb, int indentSize )
    {
        // Inherited attributes are written first, so the section's own values follow them inside
        // SectionProperties.
        super.writeAttributes( sb, indentSize );
        // only store if different from default
        if( !defaultSettings.equalsBoolean( 1087, suppressEmptySection ) )
        {
            // The tag name comes from Area2.AreaAttribute, the same enum that readAttributes
            // switches on, so writing and reading use the same names.
            ReportXmlWriter.appendValueElement( sb, indentSize, Area2.AreaAttribute.SuppressEmptySection.name(), ReportXmlWriter.printBoolean( suppressEmptySection ) );
        }
        // only store if different from default
        if( !defaultSettings.equalsBoolean( 1086, underlayFollowingSection ) )
        {
            ReportXmlWriter.appendValueElement( sb, indentSize, Area2.AreaAttribute.UnderlayFollowingSection.name(), ReportXmlWriter.printBoolean( underlayFollowingSection ) );
        }
        // Formulas are written whenever they are set, whatever the boolean value.
        if( suppressEmptySectionFormula != null )
        {
            suppressEmptySectionFormula.savePropertyFormula( sb, indentSize, "suppress empty section" );
        }
        if( underlayFollowingSectionFormula != null )
        {
            underlayFollowingSectionFormula.savePropertyFormula( sb, indentSize, "underlay following section" );
        }
    }

    /**
     * Reads section specific attributes
     *
     * @param name tag name
     * @param a attributes
     */
    @Override
    void readAttributes( Area2.AreaAttribute name, Attributes a )
    {
        String val = a.getValue( "value" );
        // A tag without a value attribute is ignored entirely, the inherited attributes included.
        if( val != null )
        {
            // The superclass reads the same tag first, and the switch then picks up the two
            // section properties.
            super.readAttributes( name, a );
            switch( name )
            {
                case SuppressEmptySection:
                    // Boolean.valueOf gives true only for "true", ignoring case; any other text
                    // gives false.
                    suppressEmptySection = Boolean.valueOf( val ).booleanValue();
                    break;
                case UnderlayFollowingSection:
                    underlayFollowingSection = Boolean.valueOf( val ).booleanValue();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set a property value.
     *
     * @param code The property code
     * @param value The new value of the property.
     */
    @Override
    void setProperty( int code, String value )
    {
        // Codes 1086 and 1087 are the same codes used for the formulas in setFormulaProperty and
        // for the defaults in writeAttributes.
        switch( code )
        {
            case 1086: // underlay following section
                // Parsed as in readAttributes, so null also gives false.
                underlayFollowingSection = Boolean.valueOf( value ).booleanValue();
                break;
            case 1087: // suppress empty section
                suppressEmptySection = Boolean.valueOf( value ).booleanValue();
                break;
            default:
                super.setProperty( code, value );
                break;
        }
    }

    /**
     * Set a property value by a formula.
     *
     * @param code the property code
     * @param formula the formula to use
     */
    @Override
    void setFormulaProperty( int code, PropertyFormula formula )
    {
        switch( code )
        {
            case 1086: // underlay following section
                // Routed through the setters so that the previous formula is released.
                setUnderlayFollowingSectionFormula( formula );
                break;
            case 1087: // suppress empty section
                setSuppressEmptySectionFormula( formula );
                break;
            default:
                super.setFormulaProperty( code, formula );
                break;
        }
    }

    /**
     * @return levelIndex
     */
    int getLevelIndex()
    {
        return levelIndex;
    }

    /**
     * @param levelIndex the levelIndex to set
     */
    void setLevelIndex( int levelIndex )
    {
        // No range check is made; any int is stored.
        this.levelIndex = levelIndex;
    }

    /**
     * Unlike LineElement, which returns null, a section always gives a list, empty when it has no
     * elements.
     */
    @Override
    public List<ReportElement> getChildren2()
    {
        // Arrays.asList gives a fixed-size list: add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList( sectionDelegate.getElements() );
    }

}
