package com.inet.pdfc.plugin.docxparser.view;

import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;

/**
 * Keeps track of relevant page information that needs to be saved for relative
 * position calculations.
 */
public class PageProperties {

    /**
     * Width of a letter size page in twips, used when a document gives no page size.
     */
    public static final int LETTER_WIDTH = 12240;

    /**
     * Height of a letter size page in twips, used when a document gives no page size.
     */
    public static final int LETTER_HEIGHT = 15840;

    private boolean titlePage;
    /**
     * the start page number
     */
    private Integer startPageNumber;
    private int pageWidth;
    private int pageHeight;
    private int topMargin;
    private int leftMargin;
    private int rightMargin;
    private int bottomMargin;
    private int headerMargin;
    private int headerSize; // header height, set via setHeaderSize
    private int footerMargin;
    private int footerSize; // footer height, set via setFooterSize

    private int columnCount = 1; // the default value for number of columns is 1
    private int[] columnWidths;
    private int[] columnSpaces;

    // list with the header references (id, type)
    private List<String[]> headerReferences;
    // list with the footer references (id, type)
    private List<String[]> footerReferences;

    private ElementStyles pageBorders;

    private STNumberFormat.Enum pageNumberFormat;

    /**
     * section mark value
     */
    private STSectionMark.Enum sectionType;

    private PageProperties() {
        // clone helper
    }

    /**
     * Create a new page properties object from some default values (used when
     * parsing through the document the first time).
     * 
     * @param pageWidth as int
     * @param pageHeight as int
     * @param margin as int
     */
    public PageProperties( int pageWidth, int pageHeight, Insets margin ) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.topMargin = margin.top;
        this.bottomMargin = margin.bottom;
        this.leftMargin = margin.left;
        this.rightMargin = margin.right;
        headerReferences = new ArrayList<String[]>();
        footerReferences = new ArrayList<String[]>();

        this.columnWidths = new int[] { pageWidth - leftMargin - rightMargin };
        this.columnSpaces = new int[] { 0 };
    }

    /**
     * Create a new page properties object based on the current section
     * properties object.
     * 
     * @param sectPr as {@link CTSectPr}
     * @param documentContext as {@link DocumentContext}
     */
    public PageProperties( CTSectPr sectPr, DocumentContext documentContext ) {

        // get the section mark
        CTSectType sectionTypeRef = sectPr.getType();
        if( sectionTypeRef != null ) {
            sectionType = sectionTypeRef.getVal();
        }

        if( sectPr.isSetTitlePg() && DocxConversionUtils.isOn( sectPr.getTitlePg() ) ) {
            titlePage = true;
        }

        startPageNumber = documentContext.getPageNumberStart();
        // set the defaults
        CTPageNumber pgNumType = sectPr.getPgNumType();
        if( pgNumType != null ) {
            if( pgNumType.getStart() != null ) {
                startPageNumber = pgNumType.getStart().intValue();
            }
            pageNumberFormat = pgNumType.getFmt();
        }

        List<CTHdrFtrRef> headerReferenceListRef = sectPr.getHeaderReferenceList();
        headerReferences = new ArrayList<String[]>();
        for( int i = 0; i < headerReferenceListRef.size(); i++ ) {
            String[] ref = new String[2];
            CTHdrFtrRef hdrRef = headerReferenceListRef.get( i );
            ref[0] = hdrRef.getId();
            STHdrFtr.Enum type = hdrRef.getType();
            ref[1] = type != null ? type.toString() : "default";
            headerReferences.add( ref );
        }

        List<CTHdrFtrRef> footerReferenceList = sectPr.getFooterReferenceList();
        footerReferences = new ArrayList<String[]>();
        for( int i = 0; i < footerReferenceList.size(); i++ ) {
            String[] ref = new String[2];
            CTHdrFtrRef ftrRef = footerReferenceList.get( i );
            ref[0] = ftrRef.getId();
            STHdrFtr.Enum type = ftrRef.getType();
            ref[1] = type != null ? type.toString() : "default";
            footerReferences.add( ref );
        }

        CTPageSz pgSz = sectPr.getPgSz();
        // Without a page size, the letter size of a document without section properties is used.
        pageWidth = pgSz != null ? DocxConversionUtils.getIntAttribute( pgSz, "w" ) : LETTER_WIDTH;
        pageHeight = pgSz != null ? DocxConversionUtils.getIntAttribute( pgSz, "h" ) : LETTER_HEIGHT;

        if( pgSz != null ) {
            pgSz.getOrient();
        }

        CTPageMar pageMar = sectPr.getPgMar();
        topMargin = DocxConversionUtils.getIntAttribute( pageMar, "top" );
        leftMargin = DocxConversionUtils.getIntAttribute( pageMar, "left" );
        rightMargin = DocxConversionUtils.getIntAttribute( pageMar, "right" );
        bottomMargin = DocxConversionUtils.getIntAttribute( pageMar, "bottom" );
        headerMargin = DocxConversionUtils.getIntAttribute( pageMar, "header" );
        footerMargin = DocxConversionUtils.getIntAttribute( pageMar, "footer" );

        CTColumns colums = sectPr.getCols();
        if( colums != null ) {
            this.columnCount = DocxConversionUtils.valueOrDefault( colums.getNum(), 1 );
            int space = DocxConversionUtils.getIntAttribute( colums, "space" );
            if( this.columnCount >= 1 ) {
                List<CTColumn> colList = colums.getColList();
                this.columnWidths = new int[this.columnCount];
                this.columnSpaces = new int[this.columnCount];
                if( colList == null || colList.size() < this.columnCount ) {
                    // calculate the columns
                    int colSize = ( pageWidth - rightMargin - leftMargin - ( ( columnCount - 1 ) * space ) ) / columnCount;
                    for( int i = 0; i < this.columnCount; i++ ) {
                        this.columnWidths[i] = colSize;
                        this.columnSpaces[i] = space;
                    }
                } else {
                    for( int i = 0; i < this.columnCount; i++ ) {
                        this.columnWidths[i] = DocxConversionUtils.getIntAttribute( colList.get( i ), "w" );
                        this.columnSpaces[i] = colList.get( i ).isSetSpace() ? DocxConversionUtils.getIntAttribute( colList.get( i ), "space" ) : space;
                    }

                }
            }
        }
        // make sure, we have the properties set
        if( this.columnWidths == null ) {
            this.columnWidths = new int[] { pageWidth - rightMargin - leftMargin };
            this.columnSpaces = new int[] { 0 };
        }

        // check for page borders
        CTPageBorders pgBorders = sectPr.getPgBorders();
        if( pgBorders != null ) {
            pageBorders = new ElementStyles();
            pageBorders.setLeft( DocxConversionUtils.createBorder( pgBorders.getLeft(), documentContext.getThemeColors() ) );
            pageBorders.setTop( DocxConversionUtils.createBorder( pgBorders.getTop(), documentContext.getThemeColors() ) );
            pageBorders.setRight( DocxConversionUtils.createBorder( pgBorders.getRight(), documentContext.getThemeColors() ) );
            pageBorders.setBottom( DocxConversionUtils.createBorder( pgBorders.getBottom(), documentContext.getThemeColors() ) );
        }

    }

    /**
     * Gets the section type
     * 
     * @return the section type
     */
    public STSectionMark.Enum getSectionType() {
        return sectionType;
    }

    /**
     * Gets the page number format
     * 
     * @return the page number format
     */
    public STNumberFormat.Enum getPageNumberFormat() {
        return pageNumberFormat;
    }

    /**
     * return true if titlePg is set
     * 
     * @return whether this page has the titlePage flag set
     */
    protected boolean isTitlePage() {
        return titlePage;
    }

    /**
     * Merges the header and footer references of this instance into the given
     * page properties instance, skipping types that are already present there.
     * 
     * @param reference as {@link PageProperties}
     */
    public void mergeReferences( PageProperties reference ) {
        mergeReferenceList( headerReferences, reference.headerReferences );
        mergeReferenceList( footerReferences, reference.footerReferences );
    }

    private void mergeReferenceList( List<String[]> references, List<String[]> referencesToMerge ) {
        for( String[] reference : references ) {
            boolean addedReference = false;

            for( String[] existing : referencesToMerge ) {
                if( reference[1].equals( existing[1] ) ) {
                    addedReference = true;
                    break;
                }
            }

            if( !addedReference ) {
                referencesToMerge.add( reference );
            }

        }
    }

    public void drawBorders( DrawableLayers layers, RenderContext context ) {
        if( pageBorders == null ) {
            return;
        }

        double topBorder = pageBorders.getTop() == null ? 0 : pageBorders.getTop().getSize();
        double leftBorder = pageBorders.getLeft() == null ? 0 : pageBorders.getLeft().getSize();
        topBorder = DocxConversionUtils.twipsToPoints( topBorder );
        leftBorder = DocxConversionUtils.twipsToPoints( leftBorder );
        double height = DocxConversionUtils.twipsToPoints( pageHeight - ( pageBorders.getBottom() == null ? 0 : pageBorders.getBottom().getSize() ) ) - topBorder;
        double width = DocxConversionUtils.twipsToPoints( pageWidth - ( pageBorders.getRight() == null ? 0 : pageBorders.getRight().getSize() ) ) - leftBorder;

        Rectangle2D.Double borderRectangle = new Rectangle2D.Double( leftBorder, topBorder, width, height );
        BorderDrawer.rectangleElementFromEdges( pageBorders, borderRectangle ).paint( layers, new AffineTransform(), context, 0L );
    }

    public List<String[]> getFooterReferences() {
        return footerReferences;
    }

    public List<String[]> getHeaderReferences() {
        return headerReferences;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * @return the top margin of the page.
     *         If the document has a header, the top margin will be the smallest
     *         distance for the full header size + margin
     */
    public int getTopMargin() {
        return headerSize > 0 ? Math.max( topMargin, headerSize + headerMargin ) : topMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    /**
     * @return the bottom margin of the page.
     *         If the document has a footer, the bottom margin will be the
     *         smallest
     *         distance for the full footer size + margin
     */
    public int getBottomMargin() {
        return footerSize != 0 ? Math.max( bottomMargin, footerMargin + footerSize ) : bottomMargin;
    }

    public int getHeaderMargin() {
        return headerMargin;
    }

    public int getFooterMargin() {
        return footerMargin;
    }

    /**
     * @return the width between the left and the right margin
     */
    public int getContentWidth() {
        return pageWidth - leftMargin - rightMargin;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getColumnWidth( int column ) {
        return columnWidths[column];
    }

    public Integer getStartPageNumber() {
        return startPageNumber;
    }

    public int getColumnStart( int columnIndex ) {
        int columnStart = getLeftMargin();
        for( int i = 0; i < columnIndex; i++ ) {
            columnStart += getColumnWidth( i ) + columnSpaces[i];
        }
        return columnStart;
    }

    @Override
    public String toString() {
        return "PageProperties{" +
                "pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                ", marginTop=" + topMargin +
                ", marginLeft=" + leftMargin +
                ", marginRight=" + rightMargin +
                ", marginBottom=" + bottomMargin +
                ", headerSize=" + headerSize +
                ", footerSize=" + footerSize +
                ", columnCount=" + columnCount +
                ", columnWidths=" + Arrays.toString( columnWidths ) +
                ", columnSpaces=" + Arrays.toString( columnSpaces ) +
                ", sectionType=" + sectionType +
                '}';
    }

    /**
     * Set the header height (top margin).
     *
     * @param headerHeight of the header block
     */
    public void setHeaderSize( int headerHeight ) {
        this.headerSize = headerHeight;
    }

    /**
     * Set the footer height (bottom margin).
     *
     * @param footerSize of the footer block
     */
    public void setFooterSize( int footerSize ) {
        this.footerSize = footerSize;
    }

    /**
     * Create a shallow copy of this page properties object.
     *
     * @return new page properties objects with the same settings
     */
    public PageProperties copy() {
        PageProperties newProperties = new PageProperties();
        newProperties.startPageNumber = this.startPageNumber;
        newProperties.pageWidth = this.pageWidth;
        newProperties.pageHeight = this.pageHeight;
        newProperties.topMargin = this.topMargin;
        newProperties.leftMargin = this.leftMargin;
        newProperties.rightMargin = this.rightMargin;
        newProperties.bottomMargin = this.bottomMargin;
        newProperties.headerMargin = this.headerMargin;
        newProperties.footerMargin = this.footerMargin;
        newProperties.columnCount = this.columnCount;
        newProperties.columnWidths = this.columnWidths;
        newProperties.columnSpaces = this.columnSpaces;
        newProperties.headerReferences = this.headerReferences;
        newProperties.footerReferences = this.footerReferences;
        newProperties.pageBorders = this.pageBorders;
        newProperties.titlePage = this.titlePage;
        newProperties.pageNumberFormat = this.pageNumberFormat;
        newProperties.sectionType = this.sectionType;
        newProperties.headerSize = this.headerSize;
        newProperties.footerSize = this.footerSize;

        return newProperties;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
