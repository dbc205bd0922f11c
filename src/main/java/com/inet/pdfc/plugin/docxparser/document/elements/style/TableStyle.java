package com.inet.pdfc.plugin.docxparser.document.elements.style;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableBorders;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblStylePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;

/**
 * TableStyle holds the formatting of a table: - table formatting (border, shading, margins) - formatting for certain
 * sections or bands of a table - the text formatting of the cells
 */
public class TableStyle implements StyleContainer
{

    /**
     * Every role including defaultCell. The constructor puts an entry for each of them, so resolve
     * never looks up a missing role.
     */
    private static final TableCellRole[] CELL_TYPES = new TableCellRole[] { TableCellRole.band1Horz,
            TableCellRole.band2Horz, TableCellRole.band1Vert, TableCellRole.band2Vert, TableCellRole.firstCol,
            TableCellRole.firstRow, TableCellRole.lastCol, TableCellRole.lastRow, TableCellRole.neCell,
            TableCellRole.nwCell, TableCellRole.seCell, TableCellRole.swCell, TableCellRole.defaultCell };

    // the cell types used when no other cell type applies
    public static final List<TableCellRole> ALL_CELL_TYPES = defaultCellList();

    /**
     * Holds an entry for every role in CELL_TYPES once the constructor has finished.
     */
    Map<TableCellRole, ElementStyle> cellStyles = new HashMap<TableCellRole, ElementStyle>();

    private ResolvedStyle textFormat;

    private ResolvedStyle parentFormat;

    private TableStyle parentTable;

    private Insets margins;

    private TableBorders borders;

    private Color shading;

    private CellBorders cellBorders;

    /**
     * StyleId of the WordStyle
     */
    private String styleId;

    private static List<TableCellRole> defaultCellList()
    {
        List<TableCellRole> cellTpes = new ArrayList<TableCellRole>();
        cellTpes.add( TableCellRole.defaultCell );
        return cellTpes;
    }

    /**
     * Creates a new TableStyle
     * 
     * @param parent the parent style, if any, may be null.
     * @param parentFormat the default/startFormat that should be used as fall-back level
     * @param colors the colors available in this document (theme + myColors)
     * @param source the table style definition
     * @param context the DocumentContext
     * @param name the name of the style
     */
    public TableStyle( TableStyle parent, ResolvedStyle parentFormat, HashMap<String, Color> colors, CTStyle source, DocumentContext context, String name )
    {
        this.parentTable = parent;
        this.parentFormat = parentFormat;
        this.styleId = name;
        if( parent == null )
        {
            // A root style starts with an empty run style based on the document's normal style.
            textFormat = new ResolvedStyle( RunStyle2.empty(), context.getNormalStyle() );
            textFormat.setStyleId( name );
        }
        else
        {
            // make a copy
            textFormat = parent.textFormat.copy();
            // There are two possible types of inheritance. Inheritance by path and inheritance per style. So we save our
            // inheritance per style in the id with the prefix parent-id. Needed if someone uses single inheritance from
            // a two times inherited style.
            textFormat.setStyleId( textFormat.getStyleId() + "-" + name );
        }

        // first look at the ParagraphProperties
        CTPPrGeneral pPr = source.getPPr();
        ParagraphSpacing localSpacing = null;
        if( pPr != null )
        {
            // see if paragraph properties contain spacing
            if( pPr.isSetSpacing() )
            {
                // Read without a parent: values it leaves out come from the parent format through
                // the merge below.
                localSpacing = new ParagraphSpacing( pPr.getSpacing(), null );
            }
            if( pPr.isSetJc() )
            {
                textFormat.setAlignment( pPr.getJc().getVal() );
            }
        }
        // Without local spacing, merge returns the parent format's spacing instance itself.
        ParagraphSpacing mergedSpacing = ParagraphSpacing.merge( localSpacing, parentFormat.getParagraphSpacing( true ) );
        textFormat.setSpacing( mergedSpacing );

        // Run properties are applied after spacing and alignment, and the returned definition
        // replaces textFormat.
        textFormat = ResolvedStyle.create( source.getRPr(), context, this.textFormat, "rpr" );

        // determine/extract properties specific to this table (without consideration of parentTable)
        CTTblPrBase ctTblPrBase = source.getTblPr();
        if( ctTblPrBase != null && ctTblPrBase.isSetTblCellMar() )
        {
            CTTblCellMar cellMar = ctTblPrBase.getTblCellMar();
            margins = new Insets( DocxConversionUtils.getTableWidth( cellMar.getTop() ), DocxConversionUtils.getTableWidth( cellMar.getLeft() ), DocxConversionUtils.getTableWidth( cellMar.getBottom() ), DocxConversionUtils.getTableWidth( cellMar.getRight() ) );
        }
        // Inherited table borders are the base, and this style's own border definition is laid
        // over them.
        if( parent != null && parent.borders != null )
        {
            borders = parent.borders;
        }
        if( ctTblPrBase != null && ctTblPrBase.isSetTblBorders() )
        {
            if( borders == null )
            {
                borders = new TableBorders( ctTblPrBase.getTblBorders(), colors );
            }
            else
            {
                borders = borders.overlay( ctTblPrBase.getTblBorders(), colors );
            }
        }
        if( parent != null )
        {

            // we create a local copy of all cellStyles and then modify it according to the definitions of this table
            CellBorders tableCellBorders = null;
            if( borders != null )
            {
                tableCellBorders = new CellBorders( borders );
            }

            // inherit formatting from parent
            for( TableCellRole cellRole : CELL_TYPES )
            {
                // Each role starts from the parent's fully resolved style, including the parent's
                // parent format, and is then combined with this table's text format.
                ElementStyle entry = parent.resolve( cellRole ).copy();
                ResolvedStyle cellStyle = ResolvedStyle.merge( textFormat, entry.getRunStyle() );
                entry.setRunStyle( cellStyle );
                entry.setParent( this );
                cellStyles.put( cellRole, entry );
            }

            if( tableCellBorders != null )
            {
                // now overwrite the empty borders of all cellStyles
                for( TableCellRole cellRole : CELL_TYPES )
                {
                    // Identity check: only entries holding the shared EMPTY instance receive this
                    // table's borders. Roles with their own borders keep them.
                    if( this.resolve( cellRole ).getBorders() == CellBorders.EMPTY )
                    {
                        resolve( cellRole ).setBorders( tableCellBorders );
                    }
                }
            }

            // margins not defined by this table are inherited
            if( this.margins == null )
            {
                this.margins = parent.margins;
            }

        }
        else
        {
            // For a single role, resolve hands back the stored entry itself. Setters on the
            // result, here and for the conditional formats below, change cellStyles directly.
            ElementStyle resolved = new ElementStyle( textFormat, this );
            cellStyles.put( TableCellRole.defaultCell, resolved );

            // Without borders the table gets the default borders but the cells get EMPTY. A
            // derived table with borders can then fill them in.
            if( borders == null )
            {
                this.borders = TableBorders.createDefault();
                resolved.setBorders( CellBorders.EMPTY );
            }
            else
            {
                resolved.setBorders( new CellBorders( borders ) );
            }

            // Every other role gets its own copy of the default entry, so a conditional format can
            // change one role alone.
            for( TableCellRole cellType : CELL_TYPES )
            {
                if( cellType != TableCellRole.defaultCell )
                {
                    ElementStyle copy = resolved.copy();
                    cellStyles.put( cellType, copy );
                }
            }
        }

        // Now apply local overrides
        CTTcPr tableCellProps = source.getTcPr();
        if( tableCellProps != null )
        {
            if( tableCellProps.isSetTcBorders() )
            {
                // Stored apart from cellStyles. getCellBorders walks up the parent tables when
                // this style has none.
                cellBorders = new CellBorders( tableCellProps.getTcBorders(), colors );
            }
            if( tableCellProps.isSetShd() )
            {
                CTShd cellShading = tableCellProps.getShd();
                Object shadeColor = cellShading.getFill();
                shading = DocxConversionUtils.resolveShadingColor( cellShading.getVal(), shadeColor, shadeColor, cellShading.getThemeFill(), colors );
            }
        }

        List<CTTblStylePr> subStyles = source.getTblStylePrList();
        if( subStyles.size() > 0 )
        {

            for( CTTblStylePr tblStylePr : subStyles )
            {
                // The type is matched by enum constant name. An unknown type is logged and its
                // formatting lands on the default cell.
                String currentStyle = tblStylePr.getType().toString();
                ElementStyle resolvedStyle = resolve( toCellType( currentStyle ) );
                CTTcPr stylePrTcPr = tblStylePr.getTcPr();
                if( stylePrTcPr != null )
                {
                    if( stylePrTcPr.isSetTcBorders() )
                    {
                        resolvedStyle.setBorders( new CellBorders( stylePrTcPr.getTcBorders(), colors ) );
                    }

                    if( stylePrTcPr.isSetShd() )
                    {
                        CTShd cellShading = stylePrTcPr.getShd();
                        Object shadeColor = cellShading.getFill();
                        Color color = DocxConversionUtils.resolveShadingColor( cellShading.getVal(), shadeColor, shadeColor, cellShading.getThemeFill(), colors );
                        // A shading that resolves to no color leaves the role's current color in
                        // place.
                        if( color != null )
                        {
                            resolvedStyle.setColor( color );
                        }
                    }
                }
                // Built from the table's text format plus these run properties. It replaces the
                // run style the role had, including what it took from the parent table.
                ResolvedStyle rpr = ResolvedStyle.create( tblStylePr.getRPr(), context, this.textFormat, currentStyle );
                CTPPrGeneral pPr2 = tblStylePr.getPPr();
                if( pPr2 != null && pPr2.isSetJc() )
                {
                    rpr.setAlignment( pPr2.getJc().getVal() );
                }
                resolvedStyle.setRunStyle( rpr );
            }

        }

    }

    public Color getShading()
    {
        // Walks up the parent tables and returns null when none defines a shading.
        if( shading == null && parentTable != null )
        {
            return parentTable.getShading();
        }
        return shading;
    }

    public CellBorders getCellBorders()
    {
        if( cellBorders == null && parentTable != null )
        {
            return parentTable.getCellBorders();
        }
        return cellBorders;
    }

    /**
     * @return the margins or null if the document defaultCellMargins should be used
     */
    public Insets getMargins()
    {
        if( margins != null )
        {
            return margins;
        }
        return parentTable == null ? null : parentTable.getMargins();
    }

    /**
     * @return the parentTable
     */
    public TableStyle getParentTable()
    {
        return parentTable;
    }

    /**
     * @param cellTypeString the cell type flag as String
     * @return the format of a cell with the given cell types
     */
    public ResolvedStyle getCellFormat( String cellTypeString )
    {
        List<TableCellRole> cellTypes = parseCellTypes( cellTypeString );
        ElementStyle resolved = resolve( cellTypes );
        return resolved.getRunStyle();
    }

    /**
     * @return the borders
     */
    public TableBorders getBorders()
    {
        return borders;
    }

    /**
     * Translates a 12-digit flag into a List of table cell types. A '1' at a position sets the type: 0: first row, 1:
     * last row, 2: first column, 3: last column, 4: vertical band 1, 5: vertical band 2, 6: horizontal band 1, 7:
     * horizontal band 2, 8: nw cell, 9: ne cell, 10: sw cell, 11: se cell. If no type is set, the default cell type is
     * returned.
     * 
     * @param typeList the flag as String
     * @return a List of types that can be resolved
     */
    public List<TableCellRole> parseCellTypes( String typeList )
    {
        // The string must hold at least 12 characters, otherwise charAt throws. For example,
        // "100000000001" yields seCell and firstRow. The order of adding does not matter because
        // resolve sorts.
        if( typeList != null )
        {
            ArrayList<TableCellRole> result = new ArrayList<TableCellRole>();
            if( typeList.charAt( 11 ) == '1' )
                result.add( TableCellRole.seCell );
            if( typeList.charAt( 10 ) == '1' )
                result.add( TableCellRole.swCell );
            if( typeList.charAt( 9 ) == '1' )
                result.add( TableCellRole.neCell );
            if( typeList.charAt( 8 ) == '1' )
                result.add( TableCellRole.nwCell );

            if( typeList.charAt( 7 ) == '1' )
                result.add( TableCellRole.band2Horz );
            if( typeList.charAt( 6 ) == '1' )
                result.add( TableCellRole.band1Horz );
            if( typeList.charAt( 5 ) == '1' )
                result.add( TableCellRole.band2Vert );
            if( typeList.charAt( 4 ) == '1' )
                result.add( TableCellRole.band1Vert );

            if( typeList.charAt( 3 ) == '1' )
                result.add( TableCellRole.lastCol );
            if( typeList.charAt( 2 ) == '1' )
                result.add( TableCellRole.firstCol );
            if( typeList.charAt( 1 ) == '1' )
                result.add( TableCellRole.lastRow );
            if( typeList.charAt( 0 ) == '1' )
                result.add( TableCellRole.firstRow );

            if( result.size() > 0 )
            {
                return result;
            }
        }

        // A fresh list, because resolve sorts its argument in place and the constant must stay
        // untouched.
        return new ArrayList<TableCellRole>( ALL_CELL_TYPES );
    }

    /**
     * Returns a ResolvedStyle that merges the styles of the given cell roles. The list is sorted in place by the sort
     * order of the roles and the styles are merged in that order.
     * 
     * The parent format will also be incorporated into the ResolvedStyle.
     * 
     * @param partialStyles a set of CellTypes to be considered for the resulting style (can't be empty)
     * @return the ResolvedStyle with all relevant information save in it
     */
    public ElementStyle resolve( List<TableCellRole> partialStyles )
    {
        // Ascending sort order: corner cells 1 to 4, rows 5 and 6, columns 7 and 8, bands 9 to 12,
        // default 20. An empty list fails at get(0).
        partialStyles.sort( Comparator.comparingInt( TableCellRole::getSortOrder ) );

        // With a single role, the returned object is the stored entry. Its run style is replaced
        // by the merge with the parent format on every call.
        ElementStyle resolved = cellStyles.get( partialStyles.get( 0 ) );
        for( int i = 1; i < partialStyles.size(); i++ )
        {
            ElementStyle other = cellStyles.get( partialStyles.get( i ) );
            resolved = ElementStyle.merge( resolved, other );
        }

        // combine with the parent format
        ResolvedStyle aggregatedDef = ResolvedStyle.merge( resolved.getRunStyle(), parentFormat );
        resolved.setRunStyle( aggregatedDef );
        return resolved;
    }

    /**
     * Resolves the style of a single table cell role
     * 
     * @param cwStyle the table cell role
     * @return the resolved style of the role
     */
    public ElementStyle resolve( TableCellRole cwStyle )
    {
        List<TableCellRole> singleRole = new ArrayList<TableCellRole>();
        singleRole.add( cwStyle );

        return resolve( singleRole );
    }

    /**
     * Creates a TableCellRole instance from the String. Unknown values are logged and resolved to the default cell.
     */
    private static TableCellRole toCellType( String value )
    {
        try
        {
            return TableCellRole.valueOf( value );
        }
        catch( Exception ex )
        {
            // Any failure of the lookup, including a null value, is logged with its cause instead
            // of being thrown.
            IllegalArgumentException e = new IllegalArgumentException( "Unknown cell type '" + value + "'" );
            e.initCause( ex );
            DocXParserPlugin.LOGGER.error( e );
            return TableCellRole.defaultCell;
        }
    }

    @Override
    public StyleContainer getParent()
    {
        return getParentTable();
    }

    public enum TableCellRole
    {
        /**
         * Lower numbers sort first in resolve, so corner cells are merged first and the default
         * cell last.
         */
        band1Horz( 9 ), band2Horz( 11 ), band1Vert( 10 ), band2Vert( 12 ), firstCol( 7 ), firstRow( 5 ), lastCol( 8 ), lastRow( 6 ), neCell( 2 ), nwCell( 1 ), seCell( 4 ), swCell( 3 ), defaultCell( 20 );

        private int sortOrder;

        TableCellRole( int sortOrder )
        {
            this.sortOrder = sortOrder;
        }

        /**
         * Private, but still reachable from TableStyle because the enum is nested in it.
         */
        private int getSortOrder()
        {
            return this.sortOrder;
        }

    }
}
