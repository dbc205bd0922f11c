package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.util.LocationUtils;
import com.sun.pdfview.CacheAccess;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.PDFRenderer;
import com.sun.pdfview.PDFXref;
import com.sun.pdfview.ParserListener;
import com.sun.pdfview.action.PDFAction;
import com.sun.pdfview.action.UriAction;
import com.sun.pdfview.colorspace.CMYKColorSpace;
import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.error.PDFParseException;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Annotation element built from a PDF annotation dictionary: bounds, color, opacity, appearance
 * page, author, creation date, state, reply link and action.
 */
public class PdfAnnotation extends AnnotationElement
{

    private int referenceId;

    private PDFPage appearancePage;

    private FontInfoCache fontInfoCache;

    /**
     * Matches only the full form with seconds and a signed offset. Shorter dates, or a date ending
     * in "Z", are logged and ignored.
     */
    private static final Pattern PDF_DATE_PATTERN = Pattern.compile("D:(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\+|-)(\\d{2})'(\\d{2})'");

    public PdfAnnotation(final PDFObject annot, final PDFPage page, PDFDecrypter decrypter, CacheAccess cache, ParserListener l,
            FontInfoCache fontInfoCache, ElementID id) throws PDFParseException
    {
        super(page.getPageIndex(), id);
        this.fontInfoCache = fontInfoCache;
        setSubtype(annot.getDictRef("Subtype").getStringValue());

        PDFObject rect = annot.getDictRef("Rect");
        if (rect == null)
        {
            throw new PDFParseException("Rect attribute is missing in annotation object");
        }
        PDFObject[] children = rect.getArray();
        // The parsed Rect is rounded before use, both for the element bounds and for sizing the
        // appearance.
        Rectangle2D bounds = roundOutward(PDFFile.parseRect(rect));

        // Only a four-element Rect sets the element bounds and position; otherwise they stay
        // unset.
        if (children.length == 4)
        {
            // combine the size with the initial transformation /Rotate
            Rectangle2D realBounds = page.getInitialTransform().createTransformedShape(bounds).getBounds2D();
            setBounds(realBounds);
            setX(realBounds.getX());
            setY(realBounds.getY());
        }

        setContents(getStringEntry("Contents", annot));

        // set the color
        PDFObject cObj = annot.getDictRef("C");
        PDFObject caObj = annot.getDictRef("CA");

        // A missing /C gives yellow. An array of 2 or more than 4 entries falls back to yellow
        // too.
        if (cObj == null)
        {
            setColor(Color.YELLOW);
        }
        else
        {
            children = cObj.getArray();
            // Alpha from /CA is normalized like a color component and defaults to opaque.
            float alpha = caObj == null ? 1 : normalizeColorComponent(caObj.getFloatValue());
            switch (children.length)
            {
                // An empty color array means opaque black.
                case 0:
                    setColor(new Color(0, 0, 0, 255));
                    break;
                case 1:
                    float c = normalizeColorComponent(cObj.getAt(0).getFloatValue());
                    setColor(new Color(c, c, c, alpha));
                    break;
                case 3:
                    float r = normalizeColorComponent(cObj.getAt(0).getFloatValue());
                    float gr = normalizeColorComponent(cObj.getAt(1).getFloatValue());
                    float b = normalizeColorComponent(cObj.getAt(2).getFloatValue());
                    setColor(new Color(r, gr, b, alpha));
                    break;
                // Four components are read as CMYK and converted to RGB.
                case 4:
                    r = normalizeColorComponent(cObj.getAt(0).getFloatValue());
                    gr = normalizeColorComponent(cObj.getAt(1).getFloatValue());
                    b = normalizeColorComponent(cObj.getAt(2).getFloatValue());
                    float k = normalizeColorComponent(cObj.getAt(3).getFloatValue());

                    float[] comps = new float[] { r, gr, b, k };
                    float[] rgb = new CMYKColorSpace().toRGB(comps);
                    setColor(new Color(rgb[0], rgb[1], rgb[2], alpha));
                    break;
                default:
                    setColor(Color.YELLOW);
            }

        }

        // now grab the annotation from an appearance stream.
        int rotation = 0;
        PDFObject rotateObj = annot.getDictRef("Rotate");
        if (rotateObj != null)
        {
            rotation = rotateObj.getIntValue();
        }

        // get the AP object. It might be a resources object for the page.
        PDFObject apObj = annot.getDictRef("AP");

        if (apObj != null)
        {
            // only render the "N" appearance currently.
            PDFObject nObj = apObj.getDictRef("N");

            if (nObj != null)
            {
                // it might be either a stream or a dictionary.
                // if it's a dictionary, get the proper stream
                PDFObject streamObj = nObj.getDictRef("1");


                if (streamObj != null)
                {
                    // we have a working stream object
                    nObj = streamObj;
                }

                // get the form xObject
                PDFXref ref = nObj.getRefValue();

                // Opacity comes from /CA of the appearance stream, not of the annotation, and
                // defaults to 1.
                setOpacity(nObj.getDictRef("CA") == null ? 1 : nObj.getDictRef("CA").getDoubleValue());

                // only accept this object if it has a reference
                if (ref != null)
                {
                    referenceId = ref.getID();
                    // now render the form xobject into a new page
                    appearancePage = buildAppearancePage(nObj, decrypter, cache, bounds, rotation, l);
                }
            }
        }
        // Without an appearance page the font cache is dropped, since getAppearance never uses it
        // then.
        if (appearancePage == null)
        {
            this.fontInfoCache = null;
        }
        setAuthor(getStringEntry("T", annot));
        setSubject(getStringEntry("Subj", annot));

        String sDate = getStringEntry("CreationDate", annot);
        if (sDate != null)
        {
            // parse a date of the form D:YYYYMMDDHHmmSS+HH'mm'
            Matcher matcher = PDF_DATE_PATTERN.matcher(sDate);
            if (matcher.matches())
            {
                int year = Integer.parseInt(matcher.group(1));
                // Calendar months count from 0, so "01" becomes 0.
                int month = Integer.parseInt(matcher.group(2)) - 1;
                int day = Integer.parseInt(matcher.group(3));
                int hour = Integer.parseInt(matcher.group(4));
                int min = Integer.parseInt(matcher.group(5));
                int sec = Integer.parseInt(matcher.group(6));
                // The sign, hours and minutes are joined into an ID such as "GMT+0530".
                String timeZone = "GMT" + matcher.group(7) + matcher.group(8) + matcher.group(9);
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
                calendar.set(year, month, day, hour, min, sec);
                calendar.set(Calendar.MILLISECOND, 0);
                setCreationDate(calendar.getTime());
            }
            else
            {
                PDFParser.LOGGER.warn("Could not derive date value from date '" + sDate + "'");
            }
        }
        String sState = getStringEntry("State", annot);
        if (sState != null)
        {
            try
            {
                // The value must match an enum name exactly; an unknown value is logged and the
                // state stays unset.
                setState(STATE.valueOf(sState));
            }
            catch (IllegalArgumentException e)
            {
                PDFParser.LOGGER.warn("Unknown annotation state '" + sState + "'");
            }
        }
        String sStateModel = getStringEntry("StateModel", annot);
        if (sStateModel != null)
        {
            try
            {
                setStateModel(STATE_MODEL.valueOf(sStateModel));
            }
            catch (IllegalArgumentException e)
            {
                PDFParser.LOGGER.warn("Unknown annotation state '" + sStateModel + "'");
            }
        }

        // -1 when the annotation is not an indirect object. The reply target below uses the same
        // convention.
        setReviewID(annot.getRefValue() != null ? annot.getRefValue().getID() : -1);

        PDFObject replyTo = annot.getDictRef("IRT");
        if (replyTo != null && replyTo.getRefValue() != null)
        {
            setReplyToReviewID(replyTo.getRefValue().getID());
        }
        else
        {
            setReplyToReviewID(-1);
        }

        // Parse action if present
        PDFObject actionObj = annot.getDictRef("A");
        if (actionObj != null)
        {
            actionObj = actionObj.dereference();
            PDFAction action = PDFAction.getAction(actionObj, actionObj.getRoot());
            if (action != null)
            {
                setActionType(ACTION_TYPE.valueOf(action.getType()));
                switch (getActionType())
                {
                    // Only URI actions record a target; other action types keep just their type.
                    case URI:
                        UriAction uriAction = ((UriAction)action);
                        setActionTarget(uriAction.getDestination().toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only the maximum edges are raised to the next integer; the minimum edges keep their
     * fractions. For example, x from 10.2 to 20.3 gives x 10.2 and width 10.8.
     */
    public static Rectangle2D roundOutward(Rectangle2D bounds)
    {
        double x1 = LocationUtils.getMinX(bounds);
        double y1 = LocationUtils.getMinY(bounds);
        double x2 = Math.ceil(LocationUtils.getMaxX(bounds));
        double y2 = Math.ceil(LocationUtils.getMaxY(bounds));
        return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Ensure that the color is within the range of 0.0 to 1.0, if the given value allows such normalization.
     * @param component original color component
     * @return normalized color component
     */
    private float normalizeColorComponent(float component)
    {
        // Values in 0..1 pass through, negatives become 0, values up to 255 are read as 8-bit (128
        // becomes about 0.502), and anything larger becomes 1.
        if (0.0f <= component && component <= 1.0f)
        {
            return component;
        }
        else if (component < 0)
        {
            return 0.0f;
        }
        else if (component <= 255)
        {
            return component / 255.0f;
        }
        return 1.0f;
    }

    private String getStringEntry(String field, PDFObject annot) throws PDFParseException
    {
        // A null dictionary, like a missing entry, gives null.
        if (annot == null)
        {
            return null;
        }
        PDFObject fieldObj = annot.getDictRef(field);
        return (fieldObj != null) ? fieldObj.getStringValue() : null;
    }

    /**
     * Returns a new PDFPage containing the form XObject of the given appearance, sized by the bounding box of
     * the annotation.
     *
     * @param nObj the normal appearance object
     * @throws PDFParseException
     */
    private PDFPage buildAppearancePage(PDFObject nObj, PDFDecrypter decrypter, CacheAccess cache, Rectangle2D bounds, int rotation,
            ParserListener l) throws PDFParseException
    {
        // set up the xform matrix
        AffineTransform at;
        PDFObject matrixObj = nObj.getDictRef("Matrix");

        if (matrixObj == null)
        {
            at = new AffineTransform();
        }
        else
        {
            // The six Matrix entries are taken in the order the AffineTransform float array
            // constructor expects.
            float[] elts = new float[6];
            for (int i = 0; i < elts.length; i++)
            {
                elts[i] = matrixObj.getAt(i).getFloatValue();
            }
            at = new AffineTransform(elts);
        }

        // get the bounding box object
        PDFObject bboxObj = nObj.getDictRef("BBox");

        if (bboxObj == null)
        {
            throw new PDFParseException("BBox is missing in XObject");
        }

        Rectangle2D.Float box = PDFFile.parseRect(bboxObj);
        // A zero-width or zero-height BBox is widened to the annotation's width or height.
        if (box.getWidth() == 0)
        {
            box.add(box.getX() + bounds.getWidth(), box.getY());
        }
        if (box.getHeight() == 0)
        {
            box.add(box.getX(), box.getY() + bounds.getHeight());
        }

        // the factors of the xform matrix define the expected bounding box
        // we now have to modify the factors of the XForm so that the resulting
        // bounding box is equivalent to (have the same ratio of width to height)
        // although it should be smaller or the same size as the bounding box.
        double scaleX = Math.sqrt(at.getScaleX() * at.getScaleX() + at.getShearX() * at.getShearX());
        double scaleY = Math.sqrt(at.getScaleY() * at.getScaleY() + at.getShearY() * at.getShearY());
        box.width *= scaleX;
        box.height *= scaleY;
        // use the scaled bounding box as page size and apply only the scale factors
        PDFPage page = new PDFPage(0, box, rotation, decrypter, null, null);

        page.addXform(new AffineTransform(scaleX, 0, 0, scaleY, 0, 0));

        // get the resources
        PDFObject resObj = nObj.getDictRef("Resources");

        // get the stream for the object
        PDFXref nXRef = nObj.getRefValue();

        // create the parser, parse, and render the page
        new PDFParser(page, nObj.getStream(nXRef, decrypter, true), resObj == null ? null : resObj.getDictionary(), cache, nObj.getFontCache()).go(true);

        return page;
    }

    /**
     * Each call builds a new Page from the appearance page. Returns null when no appearance stream
     * with a reference was found.
     */
    public Page getAppearance()
    {
        if (appearancePage != null)
        {
            PDFDocument.ElementCollector contentListener = new PDFDocument.ElementCollector(fontInfoCache, (DocumentFactory.FEATURE[])null);
            contentListener.startPage(appearancePage);
            PDFRenderer renderer = new PDFRenderer(appearancePage);
            renderer.setParserListener(contentListener);
            contentListener.finishPage();
            return contentListener.getPageContext();
        }
        return null;
    }
}
