/*
 * Represents a signature form element in a report. It keeps display options for the signature
 * text, loads localized labels at construction, and reads issuer, subject and validity details
 * from the configured signer's certificate when init is called. The options round-trip through
 * XML. writeXml emits the shared common, border and hyperlink blocks, then a
 * SignatureFormProperties block built by writeFormProperties. beginElement routes each value in
 * that block back through setAttribute into the same fields. The SignatureOptions getters and
 * setters read and write those fields directly, and the text position is forced to 0 or 1.
 */
package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.error.Messages;
import com.inet.report.signing.SignerProvider2;

import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xml.sax.Attributes;

/**
 * Signature field for PDF export.
 * 
 */
public class PdfSignatureField extends ReportElement implements SignatureOptions, CellLineFormat {

    private static final long serialVersionUID = 2368128046417147947L;
    
    static final boolean DEBUG = false;

    /*
     * Language resource keys.
     */
    private static final String SIGNED_BY_KEY = "ExportSignSignedby";
    private static final String REASON_KEY = "ExportSignReason";
    private static final String LOCATION_KEY = "ExportSignLocation";
    private static final String SIGN_DATE_KEY = "ExportSignSignDate";
    
    /**
     * The default for all signature field width
     */
    public static final int DEFAULT_FIELD_WIDTH = 20;
    /**
     * The default for all signature field height
     */
    public static final int DEFAULT_FIELD_HEIGHT = 20;
    /**
     * The default for all signature field margin
     */
    public static final int DEFAULT_FIELD_MARGIN = 40;
    /**
     * The default for all signature field padding
     */
    public static final int DEFAULT_FIELD_PADDING = DEFAULT_FIELD_HEIGHT;

    private String signedByLabel;
    private String reasonLabel;
    private String locationLabel;
    private String signDateLabel;

    // calculated from certificate in init
    private String issuerName;
    /**
     * Holds only the common name value cut out of subjectDN, or an empty string when no common
     * name is found.
     */
    private String subjectName; // CN=
    private String subjectDN;
    private Date notBefore;
    private Date notAfter;

    private String location;
    private String reason;

    // configuration fields
    private boolean divideField;
    /**
     * Each option starts as false, and textPosition as 0, until a setter or XML parsing changes
     * it.
     */
    private boolean showSubjectName;
    private int textPosition; // 0 or 1, see setAlignment2
    private boolean writeCertificateDate;
    private boolean writeDistinguishedName;
    private boolean writeCertificateLabels;
    private boolean writeCertificateLocation;
    private boolean writeCertificateReason;
    private boolean writeCertificateSubjectName;


    /**
     * Constructor.
     * @param engine 
     *        the engine providing the report data
     * @param sectionContainer 
     *        the container of this element
     */
    PdfSignatureField(ReportEngine engine, ReportContainer sectionContainer) {
        // Labels are resolved once here and kept in fields for the life of the element.
        super( 70, engine.getReportData(), sectionContainer );

        // setup localization
        initLabels();
    }
    
    /**
     * Reads the certificate of the signer for this report's context. The certificate-derived
     * fields stay null until this runs. Throws IllegalStateException when ReportFactory.getContext
     * yields no signer.
     */
    void init() {
        SignerProvider2 signer = ReportFactory.getContext();
        if( signer == null ) {
            throw new IllegalStateException( "signature parameters are not defined: please define ceritifate info factory" );
        }
        // The signer is looked up with this report's context, and its certificate drives every
        // value set below.
        final Certificate certificate = signer.getSigner( getReportContext() ).getCertificate();

        // For a certificate that is not X.509, all certificate-derived fields are left as they
        // were.
        if( certificate instanceof X509Certificate ) {
            X509Certificate x509Certificate = (X509Certificate)certificate;
            X500Principal subjectX509Principal = x509Certificate.getSubjectX500Principal();
            X500Principal issuerX509Principal = x509Certificate.getIssuerX500Principal();

            // Validity dates and both principal names are copied straight from the certificate;
            // issuerName keeps the full issuer DN.
            this.notBefore = x509Certificate.getNotBefore();
            this.notAfter = x509Certificate.getNotAfter();
            this.issuerName = issuerX509Principal.getName();
            this.subjectDN = subjectX509Principal.getName();

            if( subjectDN != null ) {
                // Looks for an upper-case CN= first and only then for a lower-case cn=. For
                // example, "CN=Signer,O=Org" gives cnIndex 0, endIndex 9 and subjectName "Signer".
                int cnIndex = subjectDN.indexOf( "CN=" );
                if( cnIndex == -1 ) {
                    cnIndex = subjectDN.indexOf( "cn=" );
                    // The length check runs only for the lower-case match, so a trailing cn= with
                    // nothing after it counts as no common name.
                    if( cnIndex == -1 || cnIndex + "CN=".length() >= subjectDN.length() ) {
                        if( ReportHelper.isWarning() ) {
                            ReportHelper.warn( "pdf signature: common name is not defined in the certificate" );
                        }
                        // Ends init with an empty subjectName; the issuer, the DN and the dates
                        // are already set at this point.
                        subjectName = "";
                        return;
                    }
                }
                // The common name runs up to the next comma after it, or to the end of the DN when
                // there is no further comma.
                int endIndex = subjectDN.indexOf( ',', cnIndex );
                if( endIndex == -1 ) {
                    endIndex = subjectDN.length();
                }
                // Skipping three characters fits both CN= and cn=. An upper-case CN= at the very
                // end, as in "O=Org,CN=", yields an empty subjectName.
                this.subjectName = subjectDN.substring( cnIndex + "CN=".length(), endIndex );
            } else {
                subjectName = "";
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.ReportElement#writeXml(java.io.PrintWriter, int)
     */
    @Override
    void writeXml( PrintWriter pw, int level ) {
        String indent = ReportHelper.getIndent( level );
        // Child blocks are written one level deeper than the Element tag itself.
        level++;

        // The element is tagged with the SignatureForm type name and its position attributes.
        pw.print( indent + "<" + "Element" + ReportXmlWriter.buildAttribute( "type",
                ReportElement.ElementType2.SignatureForm.name() )
                + getPositionAttributes() + ">\n" );
        writeCommonProperties( pw, level, defaultProperties );
        writeBorderProperties( pw, level, defaultProperties );
        writeHyperlinkProperties( pw, level );
        writeFormProperties( pw, level );
        pw.print( indent + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * @param pw the writer
     * @param indentLevel the indent level
     */
    final void writeFormProperties( PrintWriter pw, int indentLevel ) {
        String indent = ReportHelper.getIndent( indentLevel );
        indentLevel++;
        // Options are collected in a buffer first, and the wrapping tag is written only when the
        // buffer is not empty. Each option is written under the SignatureAttribute name that
        // setAttribute reads back, so these names must stay in step with the enum.
        StringBuilder sb = new StringBuilder();
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.DivideField.name(),
                ReportXmlWriter.printBoolean( isStacked() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.ShowSubjectName.name(),
                ReportXmlWriter.printBoolean( showSubjectAlone() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.WriteCertificateLabels.name(),
                ReportXmlWriter.printBoolean( showLabels() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.WriteCertificateSubjectName.name(),
                ReportXmlWriter.printBoolean( showSubject() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.WriteDistinguishedName.name(),
                ReportXmlWriter.printBoolean( showDistinguishedName() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.WriteCertificateLocation.name(),
                ReportXmlWriter.printBoolean( showLocation() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.WriteCertificateReason.name(),
                ReportXmlWriter.printBoolean( showReason() ) );
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.WriteCertificateDate.name(),
                ReportXmlWriter.printBoolean( showSignDate() ) );
        // Written as an integer, which setAlignment2 keeps at 0 or 1.
        ReportXmlWriter.appendValueElement( sb, indentLevel, SignatureAttribute.TextPosition.name(),
                ReportXmlWriter.intToString( getAlignment2() ) );
        if( sb.length() > 0 ) {
            pw.print( indent + "<" + ReportTag.SignatureFormProperties.name() + ">\n" );
            pw.print( sb.toString() );
            pw.print( indent + "<" + "/" + ReportTag.SignatureFormProperties.name() + ">\n" );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.ReportElement#beginElement(com.inet.report.export.ReportTag, java.lang.String,
     *      org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public ElementHandler beginElement( ReportTag parent, String tag, Attributes attr, Map<String, Object> map )
            throws XmlElementException {
        // Children of the common, border and hyperlink blocks go to the base class. Each child of
        // SignatureFormProperties sets one option and gets no handler of its own.
        if( parent != null ) {
            switch( parent ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.beginElement( parent, tag, attr, map );
                case SignatureFormProperties:
                    String value = attr.getValue( "value" );
                    if( value == null ) {
                        return null;
                    }
                    try {
                        // Errors from setAttribute, such as a non-numeric TextPosition, are
                        // swallowed and leave that option unchanged.
                        setAttribute( tag, value );
                    } catch( Exception e ) {
                        // invalid values are ignored
                    }
                    return null;
                default:
                    break;
            }
        } else {
            // For top-level tags every case falls through to break, so null is returned for any
            // tag.
            switch( ReportTag.ofName( tag ) ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case SignatureFormProperties:
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Names of the stored options, matched exactly by setAttribute through valueOf.
     * DefaultAttribute stands for any unknown name and changes nothing.
     */
    public enum SignatureAttribute {
        DefaultAttribute,
        DivideField,
        WriteCertificateLabels,
        ShowSubjectName,
        WriteCertificateSubjectName,
        WriteDistinguishedName,
        WriteCertificateLocation,
        WriteCertificateReason,
        WriteCertificateDate,
        TextPosition,
    }

    private void setAttribute( String key, String value ) {
        SignatureAttribute attr = SignatureAttribute.DefaultAttribute;
        try {
            attr = SignatureAttribute.valueOf( key );
        } catch( IllegalArgumentException e ) {
            // unknown keys fall back to the default attribute
        }

        switch( attr ) {
            case DivideField:
                // Boolean.valueOf ignores case and yields false for anything but true, so a value
                // such as "yes" turns the option off.
                divideField = Boolean.valueOf( value );
                break;
            case ShowSubjectName:
                showSubjectName = Boolean.valueOf( value );
                break;
            case WriteCertificateSubjectName:
                writeCertificateSubjectName = Boolean.valueOf( value );
                break;
            case WriteDistinguishedName:
                writeDistinguishedName = Boolean.valueOf( value );
                break;
            case WriteCertificateLocation:
                writeCertificateLocation = Boolean.valueOf( value );
                break;
            case WriteCertificateReason:
                writeCertificateReason = Boolean.valueOf( value );
                break;
            case WriteCertificateLabels:
                writeCertificateLabels = Boolean.valueOf( value );
                break;
            case WriteCertificateDate:
                writeCertificateDate = Boolean.valueOf( value );
                break;
            case TextPosition:
                // Integer.parseInt throws on non-numeric text; the caller in beginElement swallows
                // that exception.
                setAlignment2( Integer.parseInt( value ) );
                break;
            default:
                // nothing to do
                break;
        }
    }


    /* ------------------------- SignatureOption interface ------------------------------ */

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStacked() {
        // The XML name and the interface name of each option differ, so divideField is reported as
        // isStacked.
        return divideField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showSubjectAlone() {
        return showSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAlignment2() {
        return textPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showSignDate() {
        return writeCertificateDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showDistinguishedName() {
        return writeDistinguishedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showLabels() {
        return writeCertificateLabels;
    }

    @Override
    /** {@inheritDoc} */
    public boolean showLocation() {
        return writeCertificateLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showReason() {
        return writeCertificateReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showSubject() {
        return writeCertificateSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStacked( boolean divideField ) {
        this.divideField = divideField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowSubjectAlone( boolean showSubjectAlone ) {
        this.showSubjectName = showSubjectAlone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlignment2( int alignment2 ) {
        // Any value other than 0 is stored as 1: 0 keeps 0, while 2 or -1 both become 1.
        this.textPosition = 1;
        if( alignment2 == 0 ) {
            this.textPosition = alignment2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowSignDate( boolean showCertificateDate ) {
        this.writeCertificateDate = showCertificateDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowDistinguishedName( boolean writeDistinguishedName ) {
        this.writeDistinguishedName = writeDistinguishedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowLabels( boolean writeCertificateLabels ) {
        this.writeCertificateLabels = writeCertificateLabels;
    }

    @Override
    /** {@inheritDoc} */
    public void setShowLocation( boolean writeCertificateLocation ) {
        this.writeCertificateLocation = writeCertificateLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowReason( boolean writeCertificateReason ) {
        this.writeCertificateReason = writeCertificateReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowSubject( boolean writeCertificateSubjectName ) {
        this.writeCertificateSubjectName = writeCertificateSubjectName;
    }

    // =================================================

    /**
     * Add formatted text to the signature field
     * 
     * @param textElement
     *        the parent object
     * @param text
     *        the text to paragraph
     * @param label
     *        the label to prepend text with
     */
    private void addTextParagraph( TextElement2 textElement, String text, String label ) {
        // Null or blank text adds no paragraph. Otherwise the label is put in front only when
        // labels are enabled, for example reasonLabel followed by the text. The paragraph is set
        // to the SansSerif font with style 0.
        if( text != null && text.trim().length() != 0 ) {
            TextContent textContent = textElement.addParagraph().addText( writeCertificateLabels ? label + text : text );
            textContent.setFontName( "SansSerif" );
            textContent.setFontStyle( 0 );
        }
    }

    /**
     * Setup labels with localized strings
     */
    private void initLabels() {
        signedByLabel = Messages.getMsg( SIGNED_BY_KEY );
        // The trailing space separates the label from the value appended after it in
        // addTextParagraph; the signed-by label gets no space.
        reasonLabel = Messages.getMsg( REASON_KEY ) + " ";
        locationLabel = Messages.getMsg( LOCATION_KEY ) + " ";
        signDateLabel = Messages.getMsg( SIGN_DATE_KEY ) + " ";
    }


    /* ----------------------------- getter/setter for testing--- */
    String getIssuerName() {
        return issuerName;
    }

    String getSubjectName() {
        return subjectName;
    }

    String getSubjectDN() {
        return subjectDN;
    }

    String getLocation() {
        return location;
    }

    String getReason() {
        return reason;
    }

    String getSignedByLabel() {
        return signedByLabel;
    }

    String getReasonLabel() {
        return reasonLabel;
    }

    String getLocationLabel() {
        return locationLabel;
    }

    String getSignDateLabel() {
        return signDateLabel;
    }

    @Override
    public List<? extends ReportElement2> getChildren2() {
        // Reports no child elements by returning null rather than an empty list, so callers must
        // handle null.
        return null;
    }

}
