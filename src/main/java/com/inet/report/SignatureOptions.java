package com.inet.report;

/**
 * Interface for flags how the signature information will be shown in PDF.
 */
public interface SignatureOptions {

    /**
     * Text is aligned to the left side
     */
    public final static int LEFT = 0;

    /**
     * Text is aligned to the right side
     */
    public final static int RIGHT = 1;

    /**
     * Show the subject name.
     * 
     * @param show <code>true</code> then show the subject name
     */
    void setShowSubject( boolean show );

    /**
     * Is subject name chosen for displaying?
     * 
     * @return <code>true</code> then the subject name is shown
     * @see #setShowSubject(boolean)
     */
    boolean showSubject();

    /**
     * Show the location of the signature.
     * 
     * @param show <code>true</code> then show the location
     */
    void setShowLocation( boolean show );

    /**
     * Is the location chosen for displaying?
     * 
     * @return <code>true</code> then the location is shown
     * @see #setShowLocation(boolean)
     */
    boolean showLocation();

    /**
     * Show the distinguished name.
     * 
     * @param show <code>true</code> then show the distinguished name
     */
    void setShowDistinguishedName( boolean show );

    /**
     * Is the distinguished name chosen for displaying?
     * 
     * @return <code>true</code> then the distinguished name is shown
     * @see #setShowDistinguishedName(boolean)
     */
    boolean showDistinguishedName();

    /**
     * Show the sign date.
     * 
     * @param show <code>true</code> then show the sign date
     */
    void setShowSignDate( boolean show );

    /**
     * Is the sign date chosen for displaying?
     * 
     * @return <code>true</code> then the sign date is shown
     * @see #setShowSignDate(boolean)
     */
    boolean showSignDate();

    /**
     * Show the reason.
     * 
     * @param show <code>true</code> then show the reason
     */
    void setShowReason( boolean show );

    /**
     * Is the sign reason chosen for displaying?
     * 
     * @return <code>true</code> then the reason is shown
     * @see #setShowReason(boolean)
     */
    boolean showReason();

    /**
     * Show the labels like &quot;Signed by: myAccount&quot; or &quot;Signer: myAccount&quot;
     * 
     * @param show <code>true</code> then show labels
     */
    void setShowLabels( boolean show );

    /**
     * Show the labels like &quot;Signed by: myAccount&quot; or &quot;Signer: myAccount&quot;
     * 
     * @return <code>true</code> then show labels
     * @see #setShowLabels(boolean)
     */
    boolean showLabels();

    /**
     * Show the subject name in a text block of its own.
     * 
     * @param show <code>true</code> then show the subject name
     */
    void setShowSubjectAlone( boolean show );

    /**
     * Is the subject name shown in a text block of its own?
     * 
     * @return <code>true</code> then show the subject name
     * @see #setShowSubjectAlone(boolean)
     */
    boolean showSubjectAlone();

    /**
     * Set the stacked layout of the text blocks.
     * 
     * @param stacked <code>true</code> for the stacked layout
     */
    void setStacked( boolean stacked );

    /**
     * Get the stacked layout of the text blocks.
     * 
     * @return <code>true</code> for the stacked layout
     * @see #setStacked(boolean)
     */
    boolean isStacked();

    /**
     * Set the alignment when a text is shown.
     * 
     * @param alignment {@link #LEFT} or {@link #RIGHT}
     */
    void setAlignment2( int alignment );

    /**
     * Get the alignment when a text is shown.
     * 
     * @return the alignment
     * @see #setAlignment2(int)
     */
    int getAlignment2();
}
