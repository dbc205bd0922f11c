package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A generic PDF dictionary providing key-value pairs. Entries that are PDF
 * objects are collected as references.
 */
public class PdfDictionary extends PdfBlockObject {

    /**
     * A HashMap, so entries are written in hash order rather than insertion order.
     */
    private Map<String, ContentWriter> namedEntries = new HashMap<String, ContentWriter>();

    protected PdfDictionary( PdfDocumentContext resourcePool, WriteMode usage ) {
        super( resourcePool, usage );
    }

    /**
     * Retrieve an entry of this dictionary.
     *
     * @param entryKey
     *            the name for the entry
     * @return the entry with the specified name, or null if none exists
     */
    public ContentWriter getEntry( @Nonnull String entryKey ) {
        return namedEntries.get( entryKey );
    }

    /**
     * Store an entry under a name, replacing any existing entry with that name.
     *
     * @param entryKey
     *            the name for the entry
     * @param entryObj
     *            value for the entry
     */
    public void putEntry( @Nonnull String entryKey, @Nonnull ContentWriter entryObj ) {
        namedEntries.put( entryKey, entryObj );
    }

    /**
     * Returns a live view, so removing an entry from it also removes it from the dictionary.
     */
    public Set<Map.Entry<String, ContentWriter>> getEntries() {
        return namedEntries.entrySet();
    }

    /**
     * Entries with a null key or value are skipped, and each written entry is followed by a space.
     */
    @Override
    protected void writeEntries( OutputBuffer out ) {
        Iterator<Map.Entry<String, ContentWriter>> iter = namedEntries.entrySet().iterator();
        String key;
        Object entry;
        Map.Entry<String, ContentWriter> next;
        while( iter.hasNext() ) {
            next = iter.next();
            key = next.getKey();
            entry = next.getValue();
            if( key != null && entry != null ) {
                out.write( FontUtils.getBytes( "/" + key ) ); // $NON-NLS-1$
                out.write( ' ' );
                next.getValue().writeTo( out );
                out.write( ' ' );
            }
        }
    }

    /**
     * Only values that are PdfObjects become references; other values are written inline only.
     */
    @Override
    public void collectReferences( Set<PdfObject> references ) {
        super.collectReferences( references );
        Iterator<Map.Entry<String, ContentWriter>> iter = namedEntries.entrySet().iterator();
        Map.Entry<String, ContentWriter> next;
        Object entry;
        while( iter.hasNext() ) {
            next = iter.next();
            entry = next.getValue();
            if( entry instanceof PdfObject ) {
                addReference( references, (PdfObject)entry );
            }
        }
    }

}
