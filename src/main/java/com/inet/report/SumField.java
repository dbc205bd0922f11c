package com.inet.report;

/**
 * A {@link SummaryField} that belongs to a {@link SectionContainer}. Such a sum field is always treated as used and its name must
 * not be empty.
 */
public class SumField extends SummaryField {

    /**
     * The section container the sum belongs to.
     */
    private SectionContainer source;

    /**
     * Creates a sum field for the given section container.
     * 
     * @param parent the ReportEngine this summary belongs to.
     * @param sc the section container the sum belongs to.
     */
    SumField( ReportEngine2 parent, SectionContainer sc ) {
        // The reference counter is bound to the same section container that enter() registers as
        // parent.
        super( parent );
        source = sc;
        dependents = new ReferenceCounter( sc );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void enter() {
        if( getParent2() != null ) {
            getParent2().addParent( source );
        }
        if( getFormat() != null ) {
            getFormat().addParent( source );
        }
        // A failure from the change or reset field is only logged, so the reset group and second
        // field still get registered.
        try {
            if( getChangeField() != null ) {
                getChangeField().addParent( source );
            }
            if( getResetField() != null ) {
                getResetField().addParent( source );
            }
        } catch( Exception ex ) {
            ReportHelper.printStackTrace( ex );
        }
        if( resetGroup != null ) {
            resetGroup.addParent( source );
        }
        if( secondField != null ) {
            secondField.addParent( source );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String name ){
    	if( name == null || name.length() == 0 ){
    		throw new IllegalArgumentException("The name of a sum field cannot be empty.");
    	}
    	this.name = name;
    }
}
