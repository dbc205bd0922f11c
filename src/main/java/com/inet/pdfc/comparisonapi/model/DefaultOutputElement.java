/*
 * Builds HTML table cells by reflection over the non-static fields declared by the concrete class.
 * htmlHead writes one th per field name and toHTML one td per field value, both with the same
 * filter, so heads and cells stay aligned. Fields inherited from a superclass are not included.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.lib.util.StringFunctions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * An output element whose HTML shows its fields, one column each.
 */
public abstract class DefaultOutputElement implements OutputElement
{
    @Override
    public String htmlHead()
    {
        StringBuilder html = new StringBuilder();
        for( Field field : getClass().getDeclaredFields() )
        {
            if( !Modifier.isStatic( field.getModifiers() ) )
            {
                html.append( "<th>" ).append( field.getName() ).append( "</th>" );
            }
        }
        return html.toString();
    }

    @Override
    public String toHTML()
    {
        StringBuilder html = new StringBuilder();
        for( Field field : getClass().getDeclaredFields() )
        {
            if( !Modifier.isStatic( field.getModifiers() ) )
            {
                try
                {
                    // Needed because subclasses keep their values in private fields.
                    field.setAccessible( true );
                    Object value = field.get( this );
                    // A null value becomes an empty cell.
                    html.append( "<td>" ).append( StringFunctions.encodeHTML( value == null ? "" : value.toString(), false ) ).append( "</td>" );
                }
                catch( IllegalAccessException e )
                {
                    // An unreadable field still gets an empty cell, so the column count matches
                    // htmlHead.
                    html.append( "<td></td>" );
                }
            }
        }
        return html.toString();
    }
}
