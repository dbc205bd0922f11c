package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.UnitConverter;

import java.util.LinkedList;
import java.util.Set;

/**
 * A single page object. Its resources, annotations and size entries are written only for the parts
 * that were actually used.
 */
public class PdfPage extends PdfBlockObject {

    /**
     * Sentinel meaning setStructParents was never called, so no StructParents entry is written.
     */
    private static final int NO_VALUE = -1;

    private PageTree pageInfo;

    private ContentStream group;

    // The font catalog is created as a direct object.
    private PdfDictionary fontDict;

    private PdfDictionary xObjects;

    private PdfDictionary patterns;

    private PdfResources extGStates;

    private LinkedList<StreamWritable> annotations = new LinkedList<>();

    /**
     * Pattern names are numbered per page, starting with p1.
     */
    private int patternCounter = 1;

    private int pageNumber;

    private boolean hasTransparency;

    /*
     * The structParents entry is the key in the structural parent tree for the content items in this page. It is only
     * written if it has been set.
     */
    private int structParents = NO_VALUE;

    /*
     * This field is set if any tab-characters have been written to the page. If so the Tabs entry will be added to the
     * dictionary.
     */
    private boolean hasTabs;

    private int pageWidth;
    private int pageHeight;

    protected PdfPage(PdfDocumentContext document, PageTree pageInfo) {
        super(document, WriteMode.INDIRECT);
        this.pageInfo = pageInfo;
        if(pageInfo != null) {
            this.pageWidth = pageInfo.getPageWidth();
            this.pageHeight = pageInfo.getPageHeight();
        }
    }

    @Override
    protected final void writeEntries(OutputBuffer buf) {
        buf.write(PdfConstants.PAGE_TYPE);

        // Writes the reference to the page tree. The tree must already have an object number, or
        // its cached bytes are null.
        buf.write(pageInfo.getCachedBytes());

        if (group != null) {
            buf.write(PdfConstants.CONTENTS_KEY);
            buf.write(group.getCachedBytes());
        }

        // fontDict is the whole resources dictionary. The Font, ExtGState, XObject and Pattern
        // sub-dictionaries all hang off it.
        if (fontDict != null) {
            buf.write(PdfConstants.RESOURCES_KEY);
            fontDict.writeTo(buf);
        }

        if (!annotations.isEmpty()) {
            buf.writeString("/Annots [");
            for (StreamWritable annotation : annotations) {
                annotation.writeStream(buf);
            }
            buf.writeString("]\n");
        }
        // The transparency group needs both the setting to allow it and a call to getExtGStates or
        // a soft-masked image.
        if( !getDocument().getSettings().isTransparencyDisabled() && hasTransparency ) {
            buf.writeString("/Group << /Type /Group ");
            buf.writeString(" /S /Transparency ");
            buf.writeString(" /CS /DeviceRGB  >>\n");
        }
        // The page writes its own MediaBox when the setting asks for it or its size differs from
        // the tree's. Here the values are cast to int, whereas the tree writes floats.
        if ( getDocument().getSettings().isMediaBoxPerPage() || pageInfo.sizeDiffers( pageWidth, pageHeight ) ) {
            buf.write(PdfConstants.MEDIA_BOX);
            buf.writeIntAsString((int) UnitConverter.fromTwips(pageWidth));
            buf.write(' ');
            buf.writeIntAsString((int) UnitConverter.fromTwips(pageHeight));
            buf.write(']');
        }

        if (structParents != NO_VALUE) {
            buf.writeString("/StructParents ");
            buf.writeIntAsString(structParents);
        }

        if (hasTabs) {
            buf.writeString("/Tabs/S ");
        }
    }

    public void setGroup(ContentStream group) {
        this.group = group;

    }

    public ContentStream getGroup() {
        return this.group;
    }

    public PdfDictionary getFontDict() {
        ensureFontDict();
        return fontDict;
    }

    /**
     * If the font dictionary was not created earlier, create an empty direct 'Font' object.
     */
    private void ensureFontDict() {
        // Both dictionaries are direct, so they are written inline inside the page dictionary.
        if (fontDict == null) {
            fontDict = getDocument().getResourcePool().newDirectDictionary(true);
            fontDict.putEntry("Font", getDocument().getResourcePool().newDirectDictionary(true));
        }
    }

    /**
     * Returns the extGStates and marks the page as having transparency.
     */
    public PdfResources getExtGStates() {

        if (extGStates == null) {
            getFontDict().putEntry("ExtGState", extGStates = new PdfResources(getDocument()));
        }
        // Every call marks the page as transparent, including calls that only fetch an existing
        // ExtGState dictionary.
        hasTransparency = true;
        return extGStates;
    }

    /**
     * Adds an xObejct to the list of objects for this page.
     *
     * @param pdfImage The PdfImage to add
     */
    public void addXObject(PdfImage pdfImage) {
        if (xObjects == null) {
            getFontDict().putEntry("XObject", xObjects = getDocument().getResourcePool().newDirectDictionary(true));
        }
        xObjects.putEntry(pdfImage.getKey(), pdfImage);
        // an image with a soft mask gives the page a transparency
        hasTransparency |= pdfImage.hasSoftMask();
    }

    /**
     * Add a pattern to a page and return the name field to be added to operators.
     *
     * @param pattern the pattern
     * @return the name field to be used in pdf operations.
     */
    public String addPattern(PdfObject pattern) {
        if (patterns == null) {
            getFontDict().putEntry("Pattern", patterns = new PdfDictionary(getDocument(), PdfObject.WriteMode.DIRECT));
        }
        // Names run p1, p2 and so on. The returned name is the one to use in content stream
        // operators.
        String name = "p" + patternCounter++;
        patterns.putEntry(name, pattern);
        return name;
    }

    /**
     * Adds an annotation to the page's list of annotations.
     *
     * @param annotation The annotation
     */
    public void addAnnotation(StreamWritable annotation) {
        annotations.add(annotation);
    }

    /**
     * Returns the page number.
     *
     * @return int
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Sets the page number.
     *
     * @param pageNumber The page number to set
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public PdfDictionary getXObjects() {
        if (xObjects == null) {
            getFontDict().putEntry("XObject", xObjects = getDocument().getResourcePool().newDirectDictionary(true));
        }
        return xObjects;
    }

    /**
     * Only replaces the field. The new dictionary is not entered into the resources here.
     */
    public void setXObjects(PdfDictionary xObjects) {
        this.xObjects = xObjects;
    }

    @Override
    public void collectReferences(Set<PdfObject> references) {
        super.collectReferences(references);
        addReference(references, group);
        addReference(references, fontDict);
        addReference(references, xObjects);
        addReference(references, patterns);
        addReference(references, extGStates);
        addReferences(references, annotations);
    }

    /**
     * After dispose the page must not be written or have its references collected, because
     * annotations is null.
     */
    public void dispose() {
        group = null;
        fontDict = null;
        xObjects = null;
        patterns = null;
        extGStates = null;
        annotations = null;
    }

    /**
     * Sets the index of this page in the structural parent tree. This is the key, which leads to the content items in this
     * page.
     *
     * @param index the key of the content items
     */
    public void setStructParents(int index) {
        this.structParents = index;
    }

    /**
     * Marks the page has having tab characters.
     */
    public void markHasTabs() {
        this.hasTabs = true;
    }
}
