/*
 * Scans a ReportEngine once, in the constructor, and records each PropertyFormula it reaches. Its
 * sources are the formula fields, every area with its element tree, the group sort, name and
 * value-range formulas, formula-backed prompt defaults, sort formulas, and the record and group
 * selection formulas. Each hit goes through register, which fills four maps together: key, holder
 * object and location path per formula, plus a reverse index from key to formula. The getters only
 * read these maps afterwards. FieldLocation stores one step of a path and renders a readable label
 * through describe.
 */
package com.inet.report.formula.debug;

import com.inet.report.Area2;
import com.inet.report.CrosstabSection;
import com.inet.report.PropertyFormula;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.AreaPairRenderer;
import com.inet.report.PromptField;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportElement2;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportDatabase;
import com.inet.report.SortField;
import com.inet.report.TextElement;
import com.inet.report.TypedValue;
import com.inet.report.ValueRangeList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class can be used to enumerate all fields in a {@link ReportEngine}.
 *
 */
public class DebugFieldRegistry
{

    /**
     * Key per formula as built by the constructor or registerComponent; a formula reached twice
     * keeps only its last key.
     */
    private Map<PropertyFormula, String> fieldNames = new HashMap<PropertyFormula, String>();

    /**
     * Holder per formula, taken from the last location of its path by register.
     */
    private Map<PropertyFormula, Object> fieldValues = new HashMap<PropertyFormula, Object>();

    /**
     * Path per formula; for element formulas it runs from the area down to the owning element.
     */
    private Map<PropertyFormula, FieldLocation[]> fieldLocations = new HashMap<PropertyFormula, FieldLocation[]>();

    /**
     * Reverse of fieldNames; if two formulas get the same key, the later one wins.
     */
    private Map<String, PropertyFormula> fieldsByName = new HashMap<String, PropertyFormula>();

    /**
     * Create a new instance for a given engine
     *
     * @param report used to scan for fields
     */
    public DebugFieldRegistry( ReportEngine report )
    {
        // A ReportException2 from any step outside the inner try ends the scan, keeping whatever
        // was registered up to that point.
        try
        {
            int i;
            ReportDatabase fields;
            PropertyFormula formula;

            fields = report.getFields();
            // A failure while reading formula fields skips only the remaining formula fields; the
            // scan still continues with the areas.
            try
            {
                fields = report.getFields();
                for( i = 0; i < fields.getFormulaFieldCount(); i++ )
                {
                    // For example, formula field 2 named total gets the key formulafield2#total.
                    // The null is cast to ReportField to select that constructor, so the location
                    // has no target and its toString falls back to Object.toString.
                    String prefix = "formulafield" + i + "#";
                    formula = fields.getFormulaField( i );
                    register( prefix + formula.getName(), formula, new FieldLocation( (ReportField)null, i ) );
                }
            }
            catch( ReportException2 readOnlyEngines )
            {
            }


            // The areas
            for( i = 0; i < report.getAreaCount(); i++ )
            {
                // Each area starts a fresh path with no parents, and its index is the key root, so
                // formula 2 of element 1 in area 0 gets the key 0,1,2.
                registerComponent( new FieldLocation( report.getArea( i ), i ), new FieldLocation[0], Integer.toString( i ) );
            }

            // The groups
            for( i = 0; i < report.getGroupCount(); i++ )
            {
                // getGroup is called with a 1-based number while the loop and the prefix stay
                // 0-based: i = 0 reads group 1 under the prefix group0#.
                AreaPairRenderer group = report.getGroup( i + 1 );
                String prefix = "group" + i + "#";
                // sort direction
                formula = group.getSortDirectionFormula();
                if( formula != null )
                {
                    // Location indexes are 0 for sort direction and 1 for group name; value ranges
                    // start at 2.
                    register( prefix + formula.getName(), formula, new FieldLocation( group, 0 ) );
                }
                // group name
                formula = group.getGroupNameFormula();
                if( formula != null )
                {
                    register( prefix + formula.getName(), formula, new FieldLocation( group, 1 ) );
                }
                // value ranges
                if( group.getValueRanges() != null )
                {
                    ValueRangeList vrl = group.getValueRanges();
                    for( int j = 0; j < vrl.getCount(); j++ )
                    {
                        // Value-range keys carry the range index instead of a formula name, for
                        // example the third range of the first group gets key group0#2 and
                        // location index 4.
                        register( prefix + j, vrl.getFormula( j ), new FieldLocation( group, 2 + j ) );
                    }
                }
            }

            // prompt
            for( i = 0; i < fields.getPromptFieldCount(); i++ )
            {
                PromptField pf = fields.getPromptField( i );
                for( int j = 0; j < pf.getDefaultValueCount(); j++ )
                {
                    TypedValue tv = pf.getDefaultValue( j );
                    if( tv instanceof FormulaDefaultValue )
                    {
                        formula = ( (FormulaDefaultValue)tv ).getFormula();
                        // Only defaults that are formulas are registered; prompt 1, default 3
                        // gives key prompt1#3, and the location index is the default's index.
                        register( "prompt" + i + "#" + j, formula, new FieldLocation( pf, j ) );
                    }
                }
            }

            // sort fields
            for( i = 0; i < fields.getSortFieldCount(); i++ )
            {
                SortField sf = fields.getSortField( i );
                if( sf.getSortFormula() != null )
                {
                    register( "sort" + i, sf.getSortFormula(), new FieldLocation( sf, 0 ) );
                }
            }

            // record selection formula
            if( report.getRecordSelectionField() != null )
            {
                // The selection field serves as both formula and location target, so getFieldValue
                // returns the field itself.
                register( "rsf#0", report.getRecordSelectionField(), new FieldLocation( report.getRecordSelectionField(), 0 ) );
            }

            // Group Selection formula
            if( report.getGroupSelectionField() != null )
            {
                register( "gsf#0", report.getGroupSelectionField(), new FieldLocation( report.getGroupSelectionField(), 0 ) );
            }
        }
        catch( ReportException2 e )
        {
            // not possible to access fields
        }
    }

    /**
     * All callers pass at least one location, since the holder is read from the last element; the
     * array is stored as given and shared by every formula registered with it.
     */
    private void register( String formulaKey, PropertyFormula formula, FieldLocation... component )
    {
        fieldNames.put( formula, formulaKey );
        fieldsByName.put( formulaKey, formula );
        fieldLocations.put( formula, component );
        fieldValues.put( formula, component[component.length -1].getTarget() );
    }

    /**
     * @return all fields
     */
    public Set<PropertyFormula> getFields()
    {
        // Returns a copy, so changes to the set do not touch the registry.
        return new HashSet<PropertyFormula>( fieldNames.keySet() );
    }

    /**
     * @param formula the field
     * @return the name of the field
     */
    public String getFieldName( PropertyFormula formula )
    {
        return fieldNames.get( formula );
    }

    /**
     * @param formula the field
     * @return the object that holds the field
     */
    public Object getFieldValue( PropertyFormula formula )
    {
        return fieldValues.get( formula );
    }

    /**
     * @param field the field
     * @return the component that has the field
     */
    public FieldLocation[] getFieldLocations( PropertyFormula field )
    {
        // Returns the stored array itself; formulas of the same element share one instance.
        return fieldLocations.get( field );
    }

    /**
     * @param formulaFieldKey the field
     * @return the field for the key or null
     */
    public PropertyFormula getFieldByName( String formulaFieldKey )
    {
        return fieldsByName.get( formulaFieldKey );
    }

    /**
     * Walks an element tree depth-first, registering each element's formulas and then recursing
     * into its children under the key extended by the child index.
     */
    private void registerComponent( FieldLocation location, FieldLocation[] parents, String key )
    {
        ReportElement2 component = location.getComponent();
        // A missing component skips the whole subtree under it.
        if( component == null )
        {
            return;
        }
        // The path includes this element, so its own formulas point to it as their holder.
        FieldLocation[] path = appendLocation( parents, location );
        List<?> formulas = component.getFormulas();
        if( formulas != null )
        {
            for( int i = 0; i < formulas.size(); i++ )
            {
                register( key + "," + i, (PropertyFormula)formulas.get( i ), path );
            }
        }
        List<ReportElement2> kids = component.getChildren2();
        if( kids != null )
        {
            for( int i = 0; i < kids.size(); i++ )
            {
                String kidKey = key + "," + i;
                ReportElement2 kid = kids.get( i );
                // Each child gets this element's path as parents; appendLocation copies it, so
                // siblings never overwrite each other's paths.
                registerComponent( new FieldLocation( kid, i ), path, kidKey );
            }
        }
    }

    /**
     * Always builds a new array one longer than parents; with no parents the result holds only the
     * child.
     */
    private FieldLocation[] appendLocation( FieldLocation[] parents, FieldLocation child )
    {
        if( parents.length > 0 )
        {
            FieldLocation[] result = new FieldLocation[parents.length + 1];
            System.arraycopy( parents, 0, result, 0, parents.length );
            result[parents.length] = child;
            return result;
        }
        return new FieldLocation[]{ child };
    }

    /**
     * Builds a display label; checks run in this order and the first match wins, and nr is shown
     * 1-based, so nr 0 gives #1.
     */
    private static String describe( ReportElement2 component, int nr )
    {
        String index = " #" + (nr + 1);
        if( component instanceof ReportContainer )
        {
            return "Section" + index;
        }
        if( component instanceof Area2 )
        {
            // Area labels use only the type name, without an index.
            return ( (Area2)component ).getTypeName() + " Area";
        }
        if( component instanceof TextElement )
        {
            TextElement te = (TextElement)component;
            if( te.getSection() != null )
            {
                // A text element bound to a section is labelled by that section's qualified name
                // instead of its position.
                return te.getTypeName() + " {" + ( (TextElement)component ).getSection().getQualifiedName() + "}";
            }
            return te.getTypeName() + index;
        }
        if( component instanceof ReportElement )
        {
            ReportElement e = (ReportElement)component;
            return e.getTypeName() + index;
        }
        if( component instanceof CrosstabSection )
        {
            return "Crosstab Description";
        }
        return "Component " + index;
    }

    /**
     * Represents a location of a field inside the report engine
     *
     */
    public static class FieldLocation
    {

        /**
         * Each constructor sets only one of component, group and formulaField; a null argument
         * leaves all three unset.
         */
        private ReportElement2 component;

        private AreaPairRenderer group;

        private ReportField formulaField;

        /**
         * Position of the formula within its owner; its meaning depends on the caller, for example
         * 0 for sort direction in a group.
         */
        private int index;

        private FieldLocation( ReportElement2 component2, int index )
        {
            this.component = component2;
            this.index = index;
        }

        private FieldLocation( AreaPairRenderer group, int index )
        {
            this.group = group;
            this.index = index;
        }

        private FieldLocation( ReportField formulaField, int index )
        {
            this.formulaField = formulaField;
            this.index = index;
        }

        /**
         * @return the {@link ReportElement2} that is used inside this {@link FieldLocation}
         */
        public ReportElement2 getComponent()
        {
            return component;
        }

        /**
         * Returns the first non-null owner in the order component, group, field.
         */
        private Object getTarget()
        {
            if( component != null )
            {
                return component;
            }
            if( group != null )
            {
                return group;
            }
            return formulaField;
        }

        @Override
        public String toString()
        {
            if( component != null )
            {
                return describe( component, index );
            }
            if( formulaField != null )
            {
                return formulaField.getQualifiedName();
            }
            if( group != null )
            {
                return group.getGroupName().getQualifiedName();
            }
            // Reached when no owner is set, as for formula-field locations built with null.
            return super.toString();
        }

    }
}
