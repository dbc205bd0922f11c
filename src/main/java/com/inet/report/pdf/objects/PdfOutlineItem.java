/*
 * One bookmark in the document outline, linked into a tree by PdfOutlines.addItem through parent
 * and child references. At write time it finds its nearest previous and next siblings of the same
 * level and counts its children. It then writes the title, parent, sibling, destination and
 * first/last child references. Level-1 items take their siblings from the PdfOutlines item list,
 * and deeper items take them from the parent's child list.
 */
package com.inet.report.pdf.objects;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.pdf.image.PdfSyntax;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

/**
 * One or more PDF outline items.
 */
public class PdfOutlineItem extends PdfBlockObject {

    /**
     * Narrowed to a byte in the constructor and in setLevel, so values outside -128..127 wrap.
     */
    private byte level;
    private String name;
    private PdfObject parent;
    private ArrayList<PdfOutlineItem> children;
    private PdfObject prevSibling;
    private PdfObject nextSibling;
    /**
     * Vertical position written after /XYZ 0 in the destination; the constructor overwrites the -1
     * default.
     */
    private int y = -1;
    /**
     * Filled from the child list during writeEntries, so it stays 0 until the first write.
     */
    private int childCount;

    private PdfPage pageRef;

    PdfOutlineItem( PdfDocumentContext resourcePool, int level, PdfPage pageRef,
                    int y, String name ) {
        super( resourcePool, WriteMode.INDIRECT_FOOT );
        this.level = (byte)level;
        this.name = name;
        this.pageRef = pageRef;
        this.y = y;
    }

    public void setParent( PdfObject parent ) {
        this.parent = parent;
    }

    public PdfObject getParent() {
        return parent;
    }

    public void addChild( PdfOutlineItem child ) {
        if( children == null ) {
            children = new ArrayList<PdfOutlineItem>();
        }
        children.add( child );
    }

    void setLevel( int level ) {
        this.level = (byte)level;
    }

    public byte getLevel() {
        return level;
    }

    public void setY( int y ) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setName( String title ) {
        this.name = title;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        // Items below level 1, or without a parent, write no entries at all, leaving an empty
        // dictionary.
        if( level < 1 || parent == null ) {
            return;
        }
        if( level == 1 ) {
            // The cast relies on addItem giving level-1 items the PdfOutlines root as their
            // parent.
            ArrayList<PdfOutlineItem> siblings = ((PdfOutlines)parent).getItems();
            if( siblings == null || siblings.isEmpty() ) {
                return;
            }
            linkSiblings( siblings );
        } else {
            if( parent == null ) {
                return;
            }
            ArrayList<PdfOutlineItem> siblings = ((PdfOutlineItem)parent).children;
            if( siblings == null || siblings.isEmpty() ) {
                return;
            }
            linkSiblings( siblings );
        }
        if( children != null ) {
            childCount = children.size();
        }
        if( childCount > 0 ) {
            out.write( PdfConstants.COUNT_KEY );
            // A negative count marks the item as closed in PDF, so its children stay hidden until
            // opened; for example, 3 children write /Count -3.
            out.writeIntAsString( -childCount );
        }
        writeDestination( out );
    }

    /**
     * Scans outward from this item's own index for the nearest entry of the same level in each
     * direction, skipping entries of other levels. For example, in the root list with levels
     * [1,2,2,1], the item at index 3 gets index 0 as its previous sibling and has no next sibling.
     */
    private void linkSiblings( ArrayList<PdfOutlineItem> siblings ) {
        int index = siblings.indexOf( this );
        for( int i = index - 1; i >= 0; i-- ) {
            if( siblings.get( i ).getLevel() == level ) {
                prevSibling = siblings.get( i );
                break;
            }
        }
        for( int i = index + 1; i < siblings.size(); i++ ) {
            if( siblings.get( i ).getLevel() == level ) {
                nextSibling = siblings.get( i );
                break;
            }
        }
    }

    private void writeDestination( OutputBuffer out ) {
        if( parent != null ) {
            out.write( PdfConstants.TITLE_KEY );
            byte[] bytes = null;
            String s = name;
            // Starts true, so UTF-16BE encoding is tried first; the FontUtils bytes are used only
            // if that charset is reported unsupported.
            boolean utf16done = true;
            if( utf16done ) {
                try {
                    bytes = s.getBytes( "UTF-16BE" );// $NON-NLS-1$
                    OutputBuffer o = new OutputBuffer();
                    // The FE FF byte order mark marks the title as a UTF-16BE PDF text string; for
                    // example, "A" becomes FE FF 00 41.
                    o.write( 0xFE );
                    o.write( 0xFF );
                    for( int j = 0; j < bytes.length; j++ ) {
                        o.write( bytes[j] );
                    }
                    bytes = o.toByteArray();
                } catch( UnsupportedEncodingException e ) {
                    utf16done = false;
                }
            }
            if( !utf16done ) {
                bytes = FontUtils.getBytes( s );
            }
            PdfSyntax.writeEncodedString( bytes, out, getObjectNumber(), getDocument() );

            out.write( PdfConstants.PARENT_KEY );
            out.write( parent.getCachedBytes() );

            if( prevSibling != null ) {
                out.write( PdfConstants.PREV_KEY );
                out.write( prevSibling.getCachedBytes() );
            }
            if( nextSibling != null ) {
                out.write( PdfConstants.NEXT_KEY );
                out.write( nextSibling.getCachedBytes() );
            }

            out.write( PdfConstants.DEST_START );

            // The page writes itself here, followed by /XYZ with left 0 and top y, so the viewer
            // jumps to that vertical position.
            pageRef.writeStream( out );

            out.write( FontUtils.getBytes( " /XYZ 0 " ) );
            out.writeIntAsString( y );

            out.write( PdfConstants.DEST_END );
        }
        // First and last child references are written whether or not a parent is set; a child
        // without cached bytes is logged instead of written.
        if( children != null && children.size() > 0 ) {
            PdfOutlineItem firstChild = children.get( 0 );
            PdfOutlineItem lastChild = children.get( children.size() - 1 );
            if( firstChild != null && firstChild.getCachedBytes() != null ) {
                out.write( PdfConstants.FIRST_KEY );
                out.write( firstChild.getCachedBytes() );
            } else {
                ReportHelper.info( "PDF Export first elem = "+firstChild+" obj ID=null"  );
            }
            if( lastChild != null && lastChild.getCachedBytes() != null ) {
                out.write( PdfConstants.LAST_KEY );
                out.write( lastChild.getCachedBytes() );
            } else {
                ReportHelper.info( "PDF Export last elem = "+lastChild+" obj ID=null" );
            }
        }
    }

    @Override
    public void collectReferences( Set<PdfObject> references ) {
        super.collectReferences( references );
        addReferences( references, children );
    }

}
