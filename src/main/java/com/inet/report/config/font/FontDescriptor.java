package com.inet.report.config.font;

import com.inet.annotations.Serialized;

/**
 * This class belongs to a font entry in the font list.
 *
 */
@Serialized
public class FontDescriptor {

    private String localizedName;
    private String name;
    private boolean bundled;
    private boolean embedded;
    private boolean substituted;
    private String fontPath;
    private UnicodeBlocks coverage;
    private int fontRank;
    /**
     * 0 is the plain style; see isPlain.
     */
    private int fontStyle = 0;
    private String faceName;
    // Private pointer to allow storing the variants with the basic font
    private FontDescriptor next;

    private FontDescriptor(){

    }
    
    /**
     * @param localizedName The name that is visible for the user
     * @param name The name used to identify the resource
     */
    public FontDescriptor(String localizedName, String name) {
        this.localizedName = localizedName;
        this.name = name;
        // A blank localized name, or one equal to the name (case-sensitive), is dropped.
        // hasLocalizedName then gives false and getLocalizedName falls back to name.
        if(localizedName != null && (localizedName.trim().length() == 0 || localizedName.equals(this.name))){
            this.localizedName = null;
        }
    }

    /**
     * @return the unique id
     */
    public String getName() {
        return name;
    }

    /**
     * Get the localized name. The localized name is the name to show to the use.
     * 
     * @return the localized name.If no localized name exists the name is returned
     */
    public String getLocalizedName() {
        return localizedName != null ? localizedName : name;
    }

    /**
     * Get the string to show in an option box
     */
    public String toString(){
        return getLocalizedName();
    }
   
    /**
     * If this true the {@link #getName()} is not equal to the name that should be shown to the user.
     * 
     * @return false if the {@link #getName()} name should be shown to the user, true otherwise
     */
    public boolean hasLocalizedName(){
        return localizedName != null;
    }
    
    @Override
    public boolean equals( Object obj )
    {
        // Only equal if both the name and the localized name are equal, ignoring case.
        if( obj instanceof FontDescriptor )
        {
            FontDescriptor other = (FontDescriptor)obj;
            // Needs a non-null name, because getName() is dereferenced here and in hashCode.
            return getName().equalsIgnoreCase( other.getName() ) && getLocalizedName().equalsIgnoreCase( other.getLocalizedName() );
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Built from lower-cased names so it agrees with the case-insensitive equals. << binds
        // tighter than |, so only the localized hash is shifted.
        return getName().toLowerCase().hashCode() | getLocalizedName().toLowerCase().hashCode() << 8;
    }
    
    /**
     * @return true if the font resource is marked as bundled
     */
    public boolean isBundled() {
        return bundled;
    }

    /**
     * Mark this resource as a bundled resource.
     */
    public void markBundled(){
        this.bundled = true;
    }

    /**
     * Setting the embedded status
     * @param embedded the embedded status
     */
    public void setEmbedded( boolean embedded)
    {
        this.embedded = embedded;
    }

    /**
     * If true this font resource is a embedded resource
     * 
     * @return false if the no embedded flag was set, true otherwise
     */
    public boolean isEmbedded(){
        return this.embedded;
    }
    
    /**
     * Gets the current substitution flag
     * 
     * @return The current substitution flag
     */
    public boolean isSubstituted() {
        return substituted;
    }
    
    /**
     * Mark as a substituted font
     */
    public void markSubstituted() {
        this.substituted = true;
    }

    /**
     * Set the full path to the font if known
     * 
     * @param fontPath The path to the font file
     */
    public void setFontPath( String fontPath )
    {
        this.fontPath = fontPath;
    }

    /**
     * The path to the font file
     * 
     * @return Font File path
     */
    public String getFontPath() {
        return fontPath;
    }
    
    /**
     * Stores the unicode blocks of this font
     * 
     * @param bits The encoded information
     */
    public void setCoverage( UnicodeBlocks bits )
    {
        this.coverage = bits;        
    }

    /**
     * Gets the coverage information
     * 
     * @return The {@link UnicodeBlocks} class encoding this information.
     */
    public UnicodeBlocks getCoverage() {
        return coverage;
    }
    
    /**
     * Sets the rank for this font.
     * 
     * @param rank The value to set for this font
     */
    public void setFontRank( int rank )
    {
        this.fontRank = rank;        
    }
    
    /**
     * Gets the rank of this font within a font family
     * 
     * @return The current rank of this font
     */
    public int getFontRank(){
        return fontRank;
    }

    public void setStyle( int style )
    {
        this.fontStyle = style;
    }
    
    public void setFaceName( String name )
    {
        this.faceName = name;
    }

    public boolean isPlain() {
       return fontStyle == 0; 
    }

    
    public int getStyle() {
        return fontStyle;
    }

    
    public FontDescriptor getNext() {
        return next;
    }

    
    public void setNext( FontDescriptor next )
    {
        this.next = next;
    }

    /**
     * Replaces the name ({@link #name}) with the face name.
     *
     * @throws IllegalStateException If face name is not known for bold/italic fonts
     */
    public void useFaceName() throws IllegalStateException {
        // Throws whenever no face name was set, plain or not; name is then left unchanged.
        if(faceName == null) {
            throw new IllegalStateException("face name must be set for not plain font " + name); 
        }
        name = faceName;
    }

    /**
     * Stores a font variant in this Font descriptor
     * 
     * @param other the descriptor handled as a new style variant, if a font with the same style is in the list it is replaced
     */
    public void insertVariant( FontDescriptor other ){
        // Walks from this node. A variant with the same style is replaced in place, and otherwise
        // the new one goes at the end. Example: A(0)->B(1)->C(2) plus D(1) gives A->D->C. The
        // style of this head node is never compared.
        FontDescriptor insertPoint = this;
        for( FontDescriptor next = insertPoint.next; next != null; next = insertPoint.next )
        {
            if( next.getStyle() == other.getStyle() )
            {
                other.next = next.next;
                break;
            }
            insertPoint = next;
        }
        insertPoint.next = other;
    }
}
