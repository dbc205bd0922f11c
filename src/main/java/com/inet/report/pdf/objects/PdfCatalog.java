/*
 * Builds the document root dictionary. It holds references to the page tree, outlines, form,
 * output intents, metadata and structure tree, which other objects register through setters before
 * writing. getDocumentInfo lists the referenced objects that are present, other than the page
 * tree, and writeEntries emits each one that is present.
 */
package com.inet.report.pdf.objects;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.tagging.tree.StructTreeRoot;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The PDF catalog.
 */
public class PdfCatalog extends PdfBlockObject {

    private PdfObject pageTree;
    private PdfObject acroForm;
    private PdfObject outlines;
    private PdfObject outputIntents;
    private String pageMode;
    private XmpMetadata metadata;
    private StructTreeRoot structTreeRoot;
    private String language;

    protected PdfCatalog( PdfDocumentContext resourcePool ) {
        super( resourcePool, WriteMode.INDIRECT_FOOT );
    }

    public void setPageTree( PdfObject pageTree ) {
        this.pageTree = pageTree;
    }

    public void setOutlines( PdfObject outlines ) {
        this.outlines = outlines;
    }

    @Nullable
    public PdfObject getOutlines() {
        return outlines;
    }

    public void setOutputIntents( PdfObject outputIntents ) {
        this.outputIntents = outputIntents;
    }

    public void setPageMode( String pageMode ) {
        this.pageMode = pageMode;
    }

    public void setAcroForm( PdfObject acroForm ) {
        this.acroForm = acroForm;
    }

    /**
     * Stores into the same field as setAcroForm, so whichever is called last wins.
     */
    public void setAcroFormRef( PdfObject acroForm ) {
        this.acroForm = acroForm;
    }

    public void setMetadata( XmpMetadata metaData ) {
        this.metadata = metaData;
    }

    public void setStructTreeRoot( StructTreeRoot strucTreeRoot ) {
        this.structTreeRoot = strucTreeRoot;
    }

    public void setLanguage( String language ) {
        this.language = language;
    }

    /**
     * @return the objects besides the page tree that the catalog refers to
     */
    public List<PdfObject> getDocumentInfo() {
        List<PdfObject> list = new ArrayList<>();
        // The order is fixed: outlines, form, output intents, metadata, structure tree. Nulls are
        // dropped, so a catalog with none of them yields an empty list.
        for( PdfObject obj : new PdfObject[] { outlines, acroForm, outputIntents, metadata, structTreeRoot } ) {
            if( obj != null ) {
                list.add( obj );
            }
        }
        return list;
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        out.write( PdfConstants.CATALOG_TYPE );

        // The page tree has no null check, so setPageTree must be called before writing or this
        // line throws a NullPointerException.
        out.write( pageTree.getCachedBytes() );

        if( outlines != null ) {
            out.write( PdfConstants.OUTLINES_KEY );
            out.write( outlines.getCachedBytes() );
        }

        if( outputIntents != null ) {
            out.writeString( "/OutputIntents [" );
            outputIntents.writeTo( out );
            out.write( ']' );
            out.write( '\n' );
        }

        if( pageMode != null ) {
            // Only the values "bookmarks" and "pages" select a page mode; any other string, like
            // null, writes no page mode entry.
            if( "bookmarks".equals( pageMode ) ) {
                out.write( PdfConstants.USE_OUTLINES );
            } else if( "pages".equals( pageMode ) ) {
                out.write( PdfConstants.USE_THUMBS );
            }
        }
        if ( metadata != null ) {
            out.writeString( "/Metadata " );
            metadata.writeTo( out );
            out.write( '\n' );
        }

        if ( acroForm != null ) {
            out.writeString( "/AcroForm " );
            acroForm.writeTo( out );
            out.write( '\n' );
        }

        // Mark info, language and viewer preferences are written only when a structure tree is
        // set, so untagged output carries none of them.
        if( structTreeRoot != null ) {
            out.writeString( "/StructTreeRoot " );
            structTreeRoot.writeTo( out );
            out.writeString( "/MarkInfo<</Marked true>>" );
            out.writeString( "/Lang " );

            // with an encryptor the language is written as an encoded string
            if( getDocument().getContentSource() != null ) {
                PdfSyntax.writeEncodedString( ReportHelper.getBytes( language ), out, getObjectNumber(), getDocument() );
            } else {
                out.writeString( '(' + language + ')' );
            }

            out.writeString( "/ViewerPreferences<</DisplayDocTitle true>>" );
            out.write( '\n' );
        }
    }

}
