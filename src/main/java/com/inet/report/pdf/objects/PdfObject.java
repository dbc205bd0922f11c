/*
 * Base of the PDF objects in this package: each subclass writes its body via writeObject, and this
 * class decides whether the body or a reference is written. The write mode chosen at construction
 * registers indirect objects with the document's resource pool. setObjectNumber stores the number
 * and a cached reference string. Once that cache exists, writeTo emits only the reference and
 * writeIndirect emits the full numbered definition; objects without the cache are written inline.
 * collectReferences and the static helpers walk the object graph to gather its indirect objects.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

public abstract class PdfObject implements ContentWriter {

    /**
     * DIRECT objects are not registered. INDIRECT and INDIRECT_FOOT register with the pool as
     * indirect or footer objects respectively, and isIndirect treats both as indirect.
     */
    public enum WriteMode {
                           DIRECT,
                           INDIRECT_FOOT,
                           INDIRECT
    }

    private PdfDocumentContext document;

    private int objectNumber;

    /**
     * Holds the bytes of the object number followed by REF_SUFFIX and is set only by
     * setObjectNumber; null means no number has been assigned.
     */
    private byte[] cachedBytes;

    private WriteMode writeMode;

    protected PdfObject(PdfDocumentContext document, WriteMode writeMode) {
        this.document = document;
        this.writeMode = writeMode;
        switch (writeMode) {
            case INDIRECT:
                document.getResourcePool().addIndirect(this);
                break;
            case INDIRECT_FOOT:
                document.getResourcePool().addFooter(this);
                break;
            default:
                break;
        }
    }

    public boolean isIndirect() {
        return writeMode != WriteMode.DIRECT;
    }

    public PdfDocumentContext getDocument() {
        return document;
    }

    /**
     * Writes the object to the given buffer and adds the object number and <code>obj</code> end marker.
     *
     * @param buf The buffer to write to.
     * @return Returns the number of bytes added to the buffer.
     */
    public final int writeIndirect(OutputBuffer buf) {
        // Without a cached reference the object has no number, so it cannot be written as a
        // numbered definition.
        if (cachedBytes == null) {
            throw new IllegalStateException("Object of type " + this.getClass().getName()
                    + " cannot be written indirectly because it is a direct object!");
        }
        int numBytes = buf.getLength();
        buf.writeIntAsString(objectNumber);
        buf.write(PdfConstants.OBJ_START);
        writeObject(buf);
        buf.write(PdfConstants.OBJ_END);
        // Example: if the buffer held 100 bytes and 60 were appended, 60 is returned.
        return buf.getLength() - numBytes;
    }

    @Override
    public void writeTo(OutputBuffer buf) {
        if (cachedBytes == null) {
            writeObject(buf);
        } else {
            buf.write(cachedBytes);
        }
    }

    /**
     * Unlike writeTo, an unnumbered object throws here instead of being written inline.
     */
    public void writeStream(OutputBuffer buf) {
        if (cachedBytes == null) {
            throw new IllegalStateException("Not an indirect object");
        }
        buf.write(cachedBytes);
    }

    protected abstract void writeObject(OutputBuffer buf);

    public final byte[] getCachedBytes() {
        return cachedBytes;
    }

    public final int getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(int objectNumber) {
        this.objectNumber = objectNumber;
        OutputBuffer local = new OutputBuffer(15);
        local.writeIntAsString(objectNumber);
        local.write(PdfConstants.REF_SUFFIX);
        cachedBytes = local.toByteArray();
    }

    public void collectReferences(Set<PdfObject> objects) {

    }

    public static void addReference(Set<PdfObject> references, @Nullable PdfObject pdfObject) {
        // Objects already in the set are skipped. Direct objects are not added but are still
        // walked, so indirect objects nested inside them are found.
        if (pdfObject != null && !references.contains(pdfObject)) {
            if (pdfObject.isIndirect()) {
                references.add(pdfObject);
            }
            pdfObject.collectReferences(references);
        }
    }

    public static void addReferences(Set<PdfObject> references, @Nullable Collection<?> collection) {
        if (collection == null) {
            return;
        }
        for (Object obj : collection) {
            if (obj instanceof PdfObject && !references.contains(obj)) {
                PdfObject pdfObject = (PdfObject)obj;
                if (pdfObject.isIndirect()) {
                    references.add((PdfObject)obj);
                }
                ((PdfObject)obj).collectReferences(references);
            }
        }
    }

    public void onPageSizeChanged(int pageWidth, int pageHeight) {
    }
}
