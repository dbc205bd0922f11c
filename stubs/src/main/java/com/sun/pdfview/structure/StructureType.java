// Stand-in for the PDF library's enum com.sun.pdfview.structure.StructureType; the structure tree is read by Apache PDFBox.
package com.sun.pdfview.structure;

/**
 * The standard structure types of tagged PDF that the parser reports.
 */
public enum StructureType
{
    P, H, H1, H2, H3, H4, H5, H6, Div, Figure, L, Table, TD;

    /**
     * @param name a structure type name of the file
     * @return the type or null if it is not reported
     */
    public static StructureType of( String name )
    {
        for( StructureType type : values() )
        {
            if( type.name().equals( name ) )
            {
                return type;
            }
        }
        return null;
    }
}
