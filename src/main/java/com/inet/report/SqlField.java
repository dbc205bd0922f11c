package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * Represents a field, which the field definition is a sql query.
 */
public class SqlField extends ReportField implements SectionContainer, Stateful
{

    private static final long serialVersionUID = -438932088678535237L;

    /**
     * SQL string text.
     */
    String sqlText;

    private ReferenceCounter listeners2;

    private ValidationResult validity;

    private Datasource datasource;

    /**
     * Creates a new object of this class.
     * 
     * @param reportDef the ReportEngine that owns this SqlField.
     */
    SqlField(ReportEngine2 reportDef)
    {
        // Without an explicit datasource, connection 0 of the cache is used.
        this(reportDef, reportDef.getCache().getConnection(0));
    }

    SqlField(ReportEngine2 reportDef, Datasource datasource)
    {

        sqlText = ""; // $NON-NLS-1$
        listeners2 = new ReferenceCounter(this);

        // A datasource is required, because validate, writeContent and duplicate use it directly.
        if (datasource == null)
        {
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        }
        this.type = 17;
        this.reportDef = reportDef;
        this.datasource = datasource;
    }

    /**
     * Checks that the name is not empty and not already in use.
     * 
     * @throws ReportException2 if the name is already in use.
     */
    @Override
    public void setName(String name) throws ReportException2
    {
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("The name of a sql field cannnot be empty.");
        }
        // An unchanged name returns before the uniqueness check, so setting the current name never
        // fails.
        if (name.equals(this.name))
        {
            return;
        }
        if (reportDef == null)
        {
            return;
        }
        if (ReportDatabase.hasNamedField(reportDef.charts, name))
        {
            throw ArgumentExceptions.nameAlreadyExists("SQLField", name, null);
        }
        // A failed rename surfaces as IllegalArgumentException, which beginElement catches to try
        // suffixed names.
        try
        {
            rename(name);
        } catch (ReportException2 e)
        {
            throw new IllegalArgumentException("Name not allowed", e);
        }
    }

    /**
     * Returns the SQL query string of this field.
     * 
     * @return The string.
     */
    public String getSqlText()
    {
        return sqlText;
    }

    /**
     * Sets the SQL query string of this field.
     * 
     * @param sql the SQL query string.
     * @throws ReportException2 if the change can not be applied.
     */
    public void setSqlText(String sql) throws ReportException2
    {
        // The finally block runs even if validate throws, so listeners, parent formulas and change
        // listeners always see the new text.
        try
        {
            sqlText = sql;
            validate();
        } finally
        {
            // references can change now
            refreshListeners();
            SectionContainer[] parents = getParents();
            for (int i = 0; i < parents.length; i++)
            {
                if (parents[i] instanceof PropertyFormula)
                {
                    final PropertyFormula formula = (PropertyFormula)parents[i];
                    formula.setName2(formula.getIdentifier());
                }
            }
            ReportDatabase.notifyFieldChanged(reportDef, this, 3);
        }
    }

    /**
     * This validates the sql text and determines the field type
     */
    private void validate()
    {
        final String sql = sqlText;
        // Outcomes: blank text gives valueType -1 and ERROR, no connection gives 11 and UNKNOWN, a
        // failed type lookup gives -1 and ERROR, and success gives VALID.
        if (sql == null || sql.trim().isEmpty())
        {
            valueType = -1;
            validity = new ValidationResult(ValidationResult.ValidationState.ERROR, ReportExceptions.create(ErrorCode.EmptySQLField));
        } else
        {
            Connection con = null;
            try
            {
                con = datasource.getConnection();
            } catch (ReportException2 e)
            {
                // ignored, handled as missing connection
            }
            if (con == null)
            {
                valueType = 11;
                validity = new ValidationResult(ValidationResult.ValidationState.UNKNOWN, null);
            } else
            {
                SqlDialect factory = datasource.getAwFactory();
                try
                {
                    valueType = factory.determineValueType(reportDef.getCache(), datasource, sql, con);
                    validity = new ValidationResult(ValidationResult.ValidationState.VALID, null);
                } catch (Throwable e)
                {
                    try
                    {
                        // The connection is closed only when type determination fails; on success
                        // it stays open.
                        con.close();
                    } catch (Throwable t)
                    {
                        // ignored
                    }
                    if (ReportHelper.isWarning())
                    {
                        ReportHelper.warn(e.toString());
                    }
                    valueType = -1;
                    validity = new ValidationResult(ValidationResult.ValidationState.ERROR, e);
                }
            }
        }
    }

    /**
     * Sets the SQL query string of this field.
     * No validation is done. 
     * 
     * @param sql the SQL query string.
     */
    void setSqlTextRaw(String sql)
    {
        sqlText = sql;
    }

    /**
     * Returns the Datasource.
     * 
     * @return Datasource
     */
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * Creates an array of this field type.
     * 
     * @param size the size of the array.
     * @return new array of the given size.
     * @see ReportField#getChildren(int)
     */
    @Override
    ReportField[] getChildren(int size)
    {
        return new SqlField[size];
    }

    /**
     * Replaces all occurrences of the table oldName, followed by a dot, with newName in the SQL text.
     * 
     * @param oldName old table name
     * @param newName new table name
     */
    public void replaceTableName(String oldName, String newName)
    {
        try
        {
            int startIndex = 0;
            int pos = 0;
            String sql = sqlText;
            String tok = null;
            String delims = "\"'{() \n;./}";
            String result = ""; // $NON-NLS-1$
            // Delimiters are returned as tokens, so pos is always the offset of the current token
            // in sql.
            StringTokenizer st = new StringTokenizer(sql, delims, true);

            while (st.hasMoreTokens())
            {
                tok = st.nextToken();
                tok = tok.toUpperCase();
                int tokLength = tok.length();
                if (tok.equals(oldName.toUpperCase()))
                {
                    // Only a match immediately followed by '.' is replaced, case-insensitively:
                    // "SELECT T.A FROM T WHERE x" with T to X gives "SELECT X.A FROM T WHERE x".
                    if (pos + tokLength < sql.length() && sql.charAt(pos + tokLength) == '.')
                    { // it is a field
                        result = sql.substring(0, pos);
                        result += newName;
                        result += sql.substring(pos + tokLength, sql.length());
                        // pos advances by the new name's length so it stays aligned with the
                        // rewritten string.
                        tokLength = newName.length();
                        sql = result;
                    }
                }

                pos += tokLength;
            }
            // sqlText is assigned only after the whole scan, so an exception leaves it unchanged.
            sqlText = sql;
        } catch (Exception e)
        {
            ReportHelper.warn(e);
        }
    }

    /**
     * Writes this field to the xml file.
     * 
     * @param out PrintWriter
     * @param indent indentation depth
     */
    @Override
    protected void writeContent(PrintWriter out, int indent)
    {
        // append children
        String tabs = ReportHelper.getIndent(indent);
        StringBuilder buffer = new StringBuilder();

        // The SQL text is written as CDATA ahead of the datasource element; handleText receives it
        // when the report is read back.
        buffer.append(tabs + ReportXmlWriter.cdataText(sqlText) + '\n');

        // append the datasource name as an element
        ReportXmlWriter.appendValueElement(buffer, indent, ElementKind.Datasource.name(), datasource.getDataSourceName());

        if (buffer.length() > 0)
        {
            out.print(buffer);
        }
    }

    @Override
    public final void addChild(SectionItem child)
    {
        listeners2.addChild(child);
    }

    @Override
    public final SectionItem[] getChildren()
    {
        return listeners2.getChildren();
    }

    @Override
    public final int getLevel()
    {
        return listeners2.getLevel();
    }

    @Override
    public final int getChildCount()
    {
        return listeners2.getChildCount();
    }

    @Override
    public final void removeChild(SectionItem child)
    {
        listeners2.removeChild(child);
    }

    /**
     * Enter this container.
     */
    @Override
    public final void enter()
    {
        // One parent registration is added per occurrence, so a prompt used twice in the text
        // registers this field twice.
        PromptField[] parmFields = reportDef.getFormulaDefinitions();
        if (parmFields != null)
        {
            for (int i = 0; i < parmFields.length; i++)
            {
                String name = parmFields[i].getBracedName();
                int pos = -1;
                while ((pos = sqlText.indexOf(name, pos + 1)) != -1)
                {
                    parmFields[i].addParent(this);
                }
            }
        }
    }

    /**
     * Exit this container.
     */
    @Override
    public final void exit()
    {
        listeners2.exit();
        PromptField[] parmFields = reportDef.getFormulaDefinitions();
        if (parmFields != null)
        {
            for (int i = 0; i < parmFields.length; i++)
            {
                String name = "{?" + parmFields[i].name + '}';
                int pos = -1;
                // Removal is per occurrence as well, matching the counting in enter.
                while ((pos = sqlText.indexOf(name, pos + 1)) != -1)
                {
                    parmFields[i].removeParent(this);
                }
            }
        }
    }

    /**
     * Enter and exit again: this should be done every time when an enclosed SectionField is added or removed.
     */
    private final void refreshListeners()
    {
        // exit runs before enter so registrations are rebuilt from the current text.
        exit();
        enter();
    }

    /**
     * Looks if the SqlField is used in the Report.
     * 
     * @return a <code>boolean</code> value.
     */
    @Override
    public boolean isUsed()
    {
        return super.isUsed();
    }

    private static enum ElementKind
    {
        Name,
        ShortName,
        Datasource;
    }

    @Override
    public ElementHandler beginElement(ReportTag reportTag, String name, Attributes attrs, Map<String, Object> parseTag)
            throws XmlElementException
    {
        try
        {
            String inputString = attrs.getValue("value");
            switch( ElementKind.valueOf( name ) )
            {
                case Name :
                    try
                    {
                        setName(inputString);
                    } catch (IllegalArgumentException e)
                    {
                        ReportHelper.printStackTrace(e);
                        // On a name clash the suffixes " (1)" through " (9999)" are tried, e.g.
                        // "Sql (1)", until one is accepted.
                        int i = 1;
                        while (i < 10000)
                        {
                            try
                            {
                                setName(inputString + " (" + i + ')');
                                break;
                            } catch (IllegalArgumentException e2)
                            {
                                // try again
                            }
                            i++;
                        }
                        // A null name means no suffix was accepted; the nanoTime suffix makes a
                        // clash practically impossible.
                        if (getName() == null)
                        {
                            // never allow that a SQLField has an invalid name
                            setName(inputString + ' ' + System.nanoTime());
                        }
                    }
                    break;
                case Datasource :
                    // An unknown datasource name keeps the current datasource.
                    final Datasource ds = reportDef.getCache().findConnectionByName(inputString);
                    if (ds != null)
                    {
                        datasource = ds;
                    }
                    break;
                default :
                    break;
            }
        } catch (Exception ex)
        {
            // Any failure here, including an unknown element name, is handed to the superclass.
            ReportHelper.printStackTrace(ex);
            return super.beginElement(reportTag, name, attrs, parseTag);
        }
        return null;
    }

    @Override
    public void handleText(String text, Map<String, Object> props)
    {
        try
        {
            // With valueType -1 the text is validated through setSqlText; otherwise it is stored
            // raw, with no database access, and the existing valueType stays.
            if (valueType == -1)
            {
               setSqlText(text);
            } else
            {
                setSqlTextRaw(text);
            }
        } catch (ReportException2 e)
        {
            ReportHelper.printStackTrace(e);
        }
    }

    @Override
    public ReportField duplicate(String newName)
    {
        try
        {
            ReportDatabase options = reportDef.getReportOptions();
            return options.addSqlField(newName, valueType, getSqlText(), datasource);
        } catch (ReportException2 e)
        {
            throw new IllegalArgumentException("could not duplicate SQL field " + newName, e);
        }
    }

    @Override
    public ValidationResult getState()
    {
        // Validity is computed lazily on the first call; raw text set later does not reset it.
        if (validity == null)
        {
            validate();
        }
        return validity;
    }

    @Override
    Object getValue() throws ReportException2
    {
        SortedReportData dc = reportDef.getDataCursor();
        // Without sort info the SQL text is returned in parentheses, e.g. "SELECT 1" becomes
        // "(SELECT 1)".
        if (dc.getSortInfo() == null)
        {
            return '(' + sqlText + ')';
        }
        int fieldInd = getGroupIndex();
        // The column index is resolved once and reused on later calls.
        if (fieldInd < 0)
        {
            setGroupIndex(dc.getDistinctColumnValue(this));
            fieldInd = getGroupIndex();
        }
        return dc.getObject(fieldInd);
    }

}
