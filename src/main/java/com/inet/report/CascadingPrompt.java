package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.formula.node.FormulaConstant;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is a cascading prompt. You need a parent field
 * and a parent FieldValueProvider, this can again be a cascading prompt.
 * The query for this prompt is the value query with respect to the parent prompt
 */
public class CascadingPrompt extends ValuesSortField
{

    /**
     * The prompt which is the parent
     */
    private PromptField parentField;

    /**
     * The values provider from the parent
     */
    private FieldValueProvider parentProvider;

    /**
     * The constructor for this cascading prompt, first is the parent prompt, the cascading parent, 
     * second is a FieldValueProvider. All other parameters are directly passed to the super constructor
     *
     * @param parentField the parent prompt
     * @param parentProvider the value provider of the parent
     * @param valuesField the values field
     * @param descriptionField the description field
     * @param type the type
     */
    public CascadingPrompt( PromptField parentField, 
                            FieldValueProvider parentProvider, 
                            DbField valuesField, 
                            DbField descriptionField, 
                            int type )
    {
        // The setters reject a null parent or provider before the table check runs. The check
        // compares table references, so both fields must share the same table object.
        super( valuesField, descriptionField, type );
        setParentField( parentField );
        setParentProvider( parentProvider );
        if( parentProvider instanceof ValuesSortField && 
            ( (ValuesSortField)parentProvider ).getValuesField().table != valuesField.table)
        {
            throw new IllegalArgumentException( "cannot have a parent based on a field from a different table source!" );
        }
    }
    
    /**
     * A deserialization constructor
     */
    CascadingPrompt()
    {
        
    }

    /**
     * Return the parent prompt field
     *
     * @return The prompt field
     */
    public PromptField getParentField()
    {
        return parentField;
    }

    /**
     * Sets the parent for this cascading prompt
     *
     * @param parent The new parent prompt
     */
    public void setParentField( PromptField parent )
    {
        if( parent == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent." );
        }
        this.parentField = parent;
    }

     /**
     * @see com.inet.report.ValuesSortField#getFields()
     */
    @Override
    public TypedValue[] getFields()
    {
        return super.getFields();
    }

    /**
     * returns the sql query for this prompt
     *
     * @return The sql query to execute to get the prompt data
     */
    @Override
    public String getQuery()
    {
        try
        {
            //get the sql handler to this prompt
            SqlDialect dialect = getValuesField().table.getSource().getAwFactory();
            StringBuilder whereClause = new StringBuilder( "" );
            // Conditions are collected for the direct parent first and then for every further
            // ancestor in the chain.
            appendWhereClause( dialect, whereClause, parentProvider.getProviderValue(), parentField );
            return buildQuery( whereClause.toString() );
        }
        catch( ReportException2 e )
        {
            ReportHelper.printStackTrace( e ); 
        }
        // On failure the query is an empty string, not null.
        return "";
    }

    /**
     * This method is to generate the where clause for the sql query, all parent prompts are included.
     *
     * @param dialect the SQL dialect
     * @param whereClause the buffer the clause is appended to
     * @param value the expression of the parent provider
     * @param field the parent prompt
     * @throws ReportException2 if formatting a value fails
     */
    private void appendWhereClause( SqlDialect dialect, 
                                    StringBuilder whereClause, 
                                    String value, 
                                    PromptField field ) throws ReportException2
    {
        // A null provider value adds no condition for this level, but the recursion still walks up
        // the chain.
        if( value != null )
        {
            Object f = field.getValue();

            // An empty selection in a parent matches no rows, so "1=0" is appended.
            if( f instanceof Object[] && ( (Object[]) f ).length == 0 )
            {
                if( whereClause.length() == 0 ) 
                {
                    whereClause.append( "WHERE 1=0 " );
                } 
                else 
                {
                    whereClause.append( "AND 1=0 " );
                }
            }
            else
            {
                // Only the first condition starts with WHERE and later ones with AND. This relies
                // on the builder starting empty.
                if( whereClause.length() == 0 )
                {
                    // no parent prompt in chain so far
                    whereClause.append( "WHERE " + value );
                }
                else
                {
                    whereClause.append( "AND " + value );
                }
                
                // A null parent value becomes IS NULL. An array is appended as formatted; a single
                // value is put in parentheses.
                if( f == null )
                {
                    whereClause.append( " IS NULL " );
                }
                else
                {
                    whereClause.append( " IN " );
                    String objectsAsList = 
                        FormulaConstant.formatValue( f, null, dialect );
                    if( f instanceof Object[] )
                    {
                    	whereClause.append( objectsAsList );
                    }
                    else
                    {
                        whereClause.append( '(' );
                        whereClause.append( objectsAsList );
                        whereClause.append( ") " );
                    }
                }
            }
        }
        //recursive call for all other prompts on the chain
        FieldProvider fp = field.getValueProvider();
        if( fp instanceof CascadingPrompt )
        {
            appendWhereClause( dialect, 
                               whereClause, 
                               ((CascadingPrompt)fp).getParentProvider().getProviderValue(), 
                               ((CascadingPrompt)fp).getParentField() );
        }
    }

    /**
     * Sets the value provider for this cascading prompt
     *
     * @param parent The new provider
     */
    public void setParentProvider( FieldValueProvider parent )
    {
        if( parent == null )
        {
            throw new IllegalArgumentException( 
                "A cascading prompt must have a parent source, " +
                "e.g. a FieldValueProvider."
                );
        }
        this.parentProvider = parent;
    }

    /**
     * Returns the value provider parent
     *
     * @return The provider
     */
    public FieldValueProvider getParentProvider()
    {
        return parentProvider;
    }

    /**
     * This overrides the value provider, there is also a parent prompt
     * @see com.inet.report.ValuesSortField#beginElement(
     * com.inet.report.export.ReportTag, 
     * java.lang.String, 
     * Attributes, 
     * java.util.Map)
     */
 	@Override
 	public ElementHandler beginElement( ReportTag parent, 
                                        String qName, 
                                        Attributes attributes, 
                                        Map<String, Object> parseState )
 		throws XmlElementException
 	{
        // Reads the engine from the parse state to look up the parent field by name.
        final ReportEngine engine = 
            (ReportEngine)parseState.get( PromptField.ParseKey.CurrentEngine.name() );
        
        try
        {
	 		if( qName.equals( "Reference" ) )
	 		{
		 		String attributeName = attributes.getValue( "name" );
		 		String attributeValue = attributes.getValue( "value" );
		 		// A "cascading parent" reference sets the parent field. The provider is replaced
		 		// only when that field's provider is a FieldValueProvider. Returning null ends
		 		// handling here.
		 		if( "cascading parent".equals( attributeName ) )
		 		{
			 		Object o = engine.getReportData().findField(
			 			false, attributeValue );
			 		PromptField pf = (PromptField)o;
			 		setParentField(pf);
                    FieldProvider fp = pf.getValueProvider();
                    if(fp instanceof FieldValueProvider) {
                        setParentProvider((FieldValueProvider)fp);   
                    }
		 			return null;
		 		}
	 		}
 		}
 		catch (ReportException2 ex)
 		{
 		    //do nothing, make it silent
 		}
        
        // Other tags, and references that failed with a ReportException2, go to the superclass.
        return super.beginElement( parent, qName, attributes, parseState );
 	}
}
