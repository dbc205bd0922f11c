package com.inet.report.formula;

import com.inet.report.DbField;
import com.inet.report.PropertyFormula;
import com.inet.report.GroupedDataSource;
import com.inet.report.AreaPairRenderer;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportDatabase;
import com.inet.report.SectionContainer;
import com.inet.report.SpecialField;
import com.inet.report.DocumentInfo;
import com.inet.report.formula.functions.FunctionResolver;
import com.inet.report.formula.node.DateTimeFunctions;
import com.inet.report.error.ErrorCode;
import com.inet.servlet.filter.RequestContext;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * {@link FormulaEngine} implementation.
 * 
 */
public class ReportFormulaEngine extends FormulaEngine {

    /**
     * Source of locales, page sizes, the data cursor and the document; only getVariableCount
     * checks it for null.
     */
    private ReportEngine2<?> engine;

    /**
     * Result types of the bound formula's parents, built in setCallFrame; setArgumentTypes
     * replaces the set directly.
     */
    private Set<Integer>            types;

    /**
     * Class constructor.
     * 
     * @param engineHost the engine factory
     * @param engine the report engine to access the report context from.
     * @param dateFunctions the functions given to the engine
     * @param syntax the function resolver used for parsing
     * @param typeDef the object used for default values on parsing errors.
     * @param type the report field returned by {@link #getResult()}
     */
    public ReportFormulaEngine( FormulaEngine3 engineHost, ReportEngine2<?> engine, DateTimeFunctions dateFunctions, FunctionResolver syntax,
            Object typeDef, ReportField type ) {
        super( engineHost, dateFunctions, syntax, typeDef, type );
        this.engine = engine;
    }

    /**
     * Get the proper locale for text-related purposes.
     * 
     * @return the data locale of the report engine.
     */
    @Override
    public Locale getTextLocale() {
        return engine.dataLocale;
    }

    /**
     * Get the proper locale for number-related purposes.
     * 
     * @return the default locale of the report engine.
     */
    @Override
    public Locale getNumberLocale() {
        return engine.defaultLocale;
    }

    /**
     * Get the report creation date.
     * 
     * @return the creation date of the report engine, or the current date if none is set.
     */
    @Override
    public Date getCurrentDate() {
        // A report creation date keeps the value fixed for the run. Without one, each call reads
        // the clock, so two calls may differ.
        return engine.getCreationDate() != null ? engine.getCreationDate() : new Date();
    }

    /**
     * @return the page width value of the report engine.
     */
    @Override
    public int getRowIndex() {
        return engine.pageWidth;
    }

    /**
     * Get the progress of the report engine.
     * 
     * @return the progress ratio of the report engine.
     */
    @Override
    public double getProgressRatio() {
        return engine.getProgressRatio();
    }

    /**
     * Get the data cursor of the report engine.
     * 
     * @return a <code>GroupedDataSource</code> object.
     */
    @Override
    public GroupedDataSource getDataCursor() {
        return engine.getDataCursor();
    }

    /**
     * @return the identifier of the report footer section formula, or null if there is none.
     */
    @Override
    public String getReportFooterIdentifier() {
        PropertyFormula section = engine.getReportFooterSection();
        if( section != null ) {
            return section.getIdentifier();
        }
        return null;
    }

    /**
     * @return the page-of text of the report engine.
     */
    @Override
    public String getPageOfText() {
        return engine.getPageOfText();
    }

    /**
     * @return the page height value of the report engine.
     */
    @Override
    public int getPageOffset() {
        return engine.pageHeight;
    }

    /**
     * @return the identifier of the report header section formula, or null if there is none.
     */
    @Override
    public String getReportHeaderIdentifier() {
        PropertyFormula section = engine.getReportHeaderSection();
        if( section != null ) {
            return section.getIdentifier();
        }
        return null;
    }

    /**
     * Get the locale of the report engine.
     * 
     * @return the <code>Locale</code> of the report engine.
     */
    @Override
    public Locale getDateLocale() {
        return engine.locale;
    }

    /**
     * Obtain the special field with the given id.
     * 
     * @param id - the id to be retrieved.
     * @return the <code>SpecialField</code> with the given id.
     */
    @Override
    public SpecialField getSpecialField( int id ) {
        return engine.getReportOptions().getFieldAt( id );
    }

    /**
     * Obtain the variable store of the report engine.
     * 
     * @return the variable store.
     */
    @Override
    public DocumentInfo getDataRow() {
        return engine.getVariableStore();
    }

    /**
     * Whether we have reached the end of the current data stream already.
     * 
     * @return <code>true</code> if the current data stream has been exhausted
     */
    @Override
    public boolean isAtEnd() {
        return engine.isAtEnd();
    }

    /**
     * Returns the value of the given field from the data cursor.
     * 
     * @param nextValue passed to the data cursor
     * @param dbField the field for which you want the value.
     * @return the value as Object (or null).
     * @throws ReportException2 when the value could not be retrieved
     */
    @Override
    public Object getFieldValue( boolean nextValue, ReportField dbField ) throws ReportException2 {
        // Reads through getDataCursor, that is, the engine's current data cursor.
        return getDataCursor().getGroupValue( nextValue, dbField );
    }

    /**
     * Find the field with the given name.
     * 
     * @param checkOnly passed to the report engine.
     * @param param the field name.
     * @param sub not used.
     * @return the found field or null
     * @throws ReportException2 when a field was not found.
     */
    @Override
    public ReportField findField( boolean checkOnly, String param, boolean sub ) throws ReportException2 {
        ReportException2 e = null;
        ReportField field = null;
        try {
            field = engine.findField( checkOnly, param );
        } catch( ReportException2 ex ) {
            // Only FieldNotFound is held back so the alias lookup below can try; any other error
            // code propagates at once.
            if( ex.getErrorCode() != ErrorCode.FieldNotFound.getCode() ) {
                // throw others exception than 'field not found'
                throw ex;
            }
            e = ex;
        }
        // Runs only when the name kind is 14. It compares the alias, a dot and the trimmed column
        // label; for example, alias "o" and label " id " match "o.id". The first matching database
        // field wins, even when a FieldNotFound is held.
        if( field == null && ReportEngine2.getFieldTypeByPrefix( param ) == 14 ) {
            // check alias.column names too
            ReportDatabase fields = engine.getReportOptions();
            for( int i = 0; i < fields.getDatabaseFieldCount(); i++ ) {
                DbField dbField = fields.getDatabaseField( i );
                if( dbField.hasColumnLabel() ) {
                    if( param.equals( dbField.getTable().getAlias() + "." + dbField.getColumnLabel().trim() ) ) {
                        return dbField;
                    }
                }
            }
        }
        // The held error is rethrown only when the fallback also fails. A plain null from
        // findField is returned as null.
        if( field == null && e != null ) {
            throw e;
        }
        return field;
    }

    /**
     * Obtain a field from the report engine.
     * 
     * @param suppress passed to the report engine.
     * @param type the type of the value field.
     * @param expr passed to the report engine.
     * @param table passed to the report engine.
     * @param alias passed to the report engine.
     * @param selectedPortion passed to the report engine.
     * @param skipLength passed to the report engine.
     * @return the field object.
     * @throws ReportException2 when a field was not found.
     */
    @Override
    public ReportField findSummaryField( boolean suppress, int type, String expr, String table, String alias, int selectedPortion, int skipLength )
            throws ReportException2 {
        return engine.findSummaryField( suppress, type, expr, table, alias, selectedPortion, skipLength );
    }

    /**
     * @return the group index of the report engine.
     */
    @Override
    public int getRecordCount() {
        return engine.getGroupIndex();
    }

    /**
     * Get the URL of the report.
     * 
     * @return the report URL
     */
    @Override
    public URL getReportUrl() throws ReportException2 {
        return engine.getDocument().getReportUrl();
    }

    /**
     * @return the source name of the report engine.
     */
    @Override
    public final String getLanguage() {
        return engine.getSourceName();
    }

    /**
     * Get the user name of the data source with the given index.
     * 
     * @param index - the index of the data source.
     * @return the user name, or null if there are no data sources.
     */
    @Override
    public String getDataSourceUserName( int index ) throws ReportException2 {
        // With no data sources the result is null; otherwise the index goes to the data source
        // list without a range check.
        if( engine.getDocument().getDataSources().getConnectionCount() == 0 ) {
            return null;
        }
        return engine.getDocument().getDataSources().getConnection( index ).getUsername();
    }

    /**
     * Whether we have reached the end of the current data stream already.
     * 
     * @return <code>true</code> if the current data stream has been exhausted
     */
    @Override
    public boolean isAfterLast() {
        return engine.isAfterLast();
    }

    /**
     * Get a bundle of resources to be used.
     * 
     * @param name the locale of the bundle.
     * @return the resource bundle.
     */
    @Override
    public ResourceBundle getResourceBundle( Locale name ) {
        return ReportEnvironment.resolveBundle( engine, name );
    }

    /**
     * Get the http server of the report properties.
     * 
     * @return the http server address, or "http://localhost" if not set.
     */
    @Override
    public String getReportTitle() {
        Properties properties = engine.getDocument().getProperties();
        if( properties != null ) {
            // The same default applies when the property is missing and when the document has no
            // properties.
            return properties.getProperty( "http_server", "http://localhost" );
        }
        return "http://localhost";
    }

    /**
     * Set the title of the report.
     * 
     * @param resourceName the new title.
     */
    @Override
    public void setLanguageName( String resourceName ) {
        engine.getDocument().setTitle( resourceName );
    }

    @Override
    public boolean hasNoPages() {
        return ReportEnvironment.hasNoPages( engine.getDocument() );
    }

    @Override
    public Set<Integer> getArgumentTypes() {
        return types;
    }

    /**
     * @param types the types to set
     */
    public void setArgumentTypes( Set<Integer> types ) {
        this.types = types;
    }

    @Override
    public void setCallFrame( FormulaElement element ) {
        super.setCallFrame( element );
        if( getDataContext() != null ) {
            SectionContainer[] parents = getDataContext().getParents();
            // The set is rebuilt only when the bound formula has at least one parent; with none,
            // the previous set stays.
            if( parents != null && parents.length > 0 ) {
                types = new HashSet<>();
                for( SectionContainer sectionContainer : parents ) {
                    if( sectionContainer instanceof ReportField ) {
                        types.add( ((ReportField)sectionContainer).getType() );
                    }
                    // A parent that is both a ReportField and a Group adds both its field type and
                    // 12.
                    if( sectionContainer instanceof AreaPairRenderer ) {
                        types.add( 12 );
                    }
                }
            }
        } else {
            // Runs only while getDataContext() is null. The base class does not clear the data
            // context for a non-Formula element, so once a Formula has been bound this branch is
            // skipped.
            types = null;
        }
    }

    @Override
    public int getVariableCount() {
        return engine != null ? engine.getCache().getConnectionCount() : 0;
    }

    @Override
    public Map<Class<?>, Object> getTypeCache() {
        // A fresh map is built on every call.
        Map<Class<?>, Object> typeCache = new HashMap<>();
        typeCache.put( ReportEngine.class, engine.getDocument() );
        // Catching Throwable also absorbs Errors. If the session is stored but the request lookup
        // fails, the map keeps only the session entry.
        try {
            typeCache.put( HttpSession.class, RequestContext.getSession() );
            typeCache.put( HttpServletRequest.class, RequestContext.getHttpServletRequest() );
        } catch( Throwable e ) {
            // ignored, the entries are left out
        }
        return typeCache;
    }

}
