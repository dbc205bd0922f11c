package com.inet.report;

import java.io.Serializable;

/**
 * The database configuration defines how the driver supports the following config keywords, and whether they need to be locked.
 */
public class DatabaseConfiguration implements Serializable, Cloneable {
    private static final long serialVersionUID = 1240970555557107271L;

    /** escapeEverything */
    private boolean useEscapeEverything = false;

    /** escapeEverythingLock - Need to lock ? */
    private boolean escapeEverythingLock = false;

    /** aliasToken */
    private String aliasToken = " ";

    /** aliasTokenLock - Need to lock ?*/
    private boolean aliasTokenLock = false;

    /** identifierQuoteString */
    private String identifierQuoteString;

    /** identifierQuoteStringLock- Need to lock ?*/
    private boolean identifierQuoteStringLock;

    private boolean useSQL92syntax;

    /**
     * Lock for both useSQL92syntax and sql92Extra; setUseSQL92syntax checks it.
     */
    private boolean sql92Guard;

    /** Controls the SQL92syntax */
    private boolean sql92Extra;

    private boolean useParenthesiseForJoin;

    /** parenthesiseForJoinLock - Need to lock ? */
    private boolean parenthesiseForJoinLock;

    private boolean useWhereClause;

    /** whereClauseLock */
    private boolean whereClauseLock;

    private boolean useOrderBy;

    /** orderByLock */
    private boolean orderByLock;

    private boolean useQuoteLowerCase;

    /** Whether names may contain a catalog. */
    private boolean catalogSupport = true;

    /** catalogSupportLock - Need to lock ? */
    private boolean catalogSupportLock;

    /** Whether names may contain a schema. */
    private boolean schemaSupport = true;

    /** schemaSupportLock - Need to lock ? */
    private boolean schemaSupportLock;

    /** quoteLowerCaseLock */
    private boolean quoteLowerCaseLock;

    /**
     * When true, the setters write no debug output.
     */
    private boolean quiet = false;

    /** Whether the database tells identifiers apart by their case. */
    private boolean caseSensitive;

    /**
     * Creates the default configuration.
     *
     * @return DatabaseConfiguration
     */
    public static DatabaseConfiguration createDefault() {
        // All locks stay false and identifierQuoteString stays null, so every default can still be
        // overridden.
        DatabaseConfiguration configuration = new DatabaseConfiguration();

        // set the default feature capabilities
        configuration.useSQL92syntax = true;
        configuration.useParenthesiseForJoin = true;
        configuration.useEscapeEverything = false;
        configuration.useWhereClause = true;
        configuration.useOrderBy = true;
        configuration.useQuoteLowerCase = false;
        configuration.aliasToken = " ";
        return configuration;
    }

    /**
     * Compares capability flags, alias token and quote string only. Locks, sql92Extra and quiet
     * are ignored. A null alias token makes the result false, even when comparing with itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DatabaseConfiguration)) {
            return false;
        }
        DatabaseConfiguration other = (DatabaseConfiguration) obj;
        return useSQL92syntax == other.useSQL92syntax &&
                useParenthesiseForJoin == other.useParenthesiseForJoin &&
                useEscapeEverything == other.useEscapeEverything &&
                useWhereClause == other.useWhereClause &&
                useOrderBy == other.useOrderBy &&
                useQuoteLowerCase == other.useQuoteLowerCase &&
                aliasToken != null &&
                aliasToken.equals(other.aliasToken) &&
                (identifierQuoteString == null && other.identifierQuoteString == null || identifierQuoteString != null && identifierQuoteString
                                                                                                                                      .equals(other.identifierQuoteString));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("supportsSQL92syntax = ").append(useSQL92syntax).append('\n');
        sb.append("supportsParenthesiseInJoin = ").append(useParenthesiseForJoin).append('\n');
        sb.append("supportsWhere = ").append(useWhereClause).append('\n');
        sb.append("supportsOrderBy = ").append(useOrderBy).append('\n');
        sb.append("supportsParenthesiseInJoin = ").append(useParenthesiseForJoin).append('\n');
        sb.append("quoteLowerCase = ").append(useQuoteLowerCase).append('\n');
        sb.append("alias = ").append(aliasToken).append('\n');
        sb.append("identifierQuoteString = ").append(identifierQuoteString).append('\n');
        return sb.toString();
    }

    /**
     * Whether a locked value must not be changed.
     *
     * @param lockValueSet boolean - the current lock
     * @param lockValue boolean - the requested lock
     * @return true if the update has to be skipped
     */
    private static boolean shouldSkipUpdate(boolean lockValueSet, boolean lockValue) {
        if (!lockValue && lockValueSet) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the database tells identifiers apart by their case, so names may not be matched ignoring case.
     *
     * @return true for case sensitive identifiers
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Sets whether the database tells identifiers apart by their case.
     *
     * @param caseSensitive true for case sensitive identifiers
     */
    public void setCaseSensitive( boolean caseSensitive ) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Gets the flag 'escapeEverything'.
     * @return boolean if escapeEverything true
     */
    public boolean isUseEscapeEverything() {
        return useEscapeEverything;
    }

    /**
     * @param useEscapeEverything boolean the new value for 'escapeEverything'
     * @param escapeEverythingLock boolean true, the value can no longer be changed
     */
    public void setUseEscapeEverything(boolean useEscapeEverything, boolean escapeEverythingLock) {
        // A skipped update returns silently, without debug output.
        if (shouldSkipUpdate(this.escapeEverythingLock, escapeEverythingLock)) {
            return;
        }
        this.useEscapeEverything = useEscapeEverything;
        this.escapeEverythingLock = escapeEverythingLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper
                    .debug("[DatabaseConfiguration]setUseEscapeEverything " + useEscapeEverything + " " + escapeEverythingLock);
        }
    }

    /**
     * Gets the flag 'orderBy'.
     * @return boolean if orderBy true
     */
    public boolean isUseOrderBy() {
        return useOrderBy;
    }

    /**
     * @param useorderBy boolean
     * @param orderByLock boolean true, the value can no longer be changed
     */
    public void setUseOrderBy(boolean useorderBy, boolean orderByLock) {
        if (shouldSkipUpdate(this.orderByLock, orderByLock)) {
            return;
        }
        this.useOrderBy = useorderBy;
        this.orderByLock = orderByLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setUseOrderBy " + useorderBy + " " + orderByLock);
        }
    }

    /**
     * Gets the flag 'parenthesiseForJoin'.
     * @return boolean if parenthesiseForJoin true
     */
    public boolean isUseParenthesiseForJoin() {
        return useParenthesiseForJoin;
    }

    /**
     * @param useparenthesiseForJoin boolean
     * @param parenthesiseForJoinLock boolean true, the value can no longer be changed
     */
    public void setUseParenthesiseForJoin(boolean useparenthesiseForJoin, boolean parenthesiseForJoinLock) {
        if (shouldSkipUpdate(this.parenthesiseForJoinLock, parenthesiseForJoinLock)) {
            return;
        }
        this.useParenthesiseForJoin = useparenthesiseForJoin;
        this.parenthesiseForJoinLock = parenthesiseForJoinLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setUseParenthesiseForJoin " + useparenthesiseForJoin + " "
                    + parenthesiseForJoinLock);
        }
    }

    /**
     * Gets the flag 'quoteLowerCase'.
     * @return boolean if quoteLowerCase true
     */
    public boolean isUseQuoteLowerCase() {
        return useQuoteLowerCase;
    }

    /**
     * @param usequoteLowerCase boolean
     * @param quoteLowerCaseLock boolean true, the value can no longer be changed
     */
    public void setUseQuoteLowerCase(boolean usequoteLowerCase, boolean quoteLowerCaseLock) {
        if (shouldSkipUpdate(this.quoteLowerCaseLock, quoteLowerCaseLock)) {
            return;
        }
        this.useQuoteLowerCase = usequoteLowerCase;
        this.quoteLowerCaseLock = quoteLowerCaseLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setUseQuoteLowerCase " + usequoteLowerCase + " " + quoteLowerCaseLock);
        }
    }

    /**
     * Gets the flag 'SQL92syntax'.
     * @return boolean if SQL92syntax true
     */
    public boolean isUseSQL92syntax() {
        return useSQL92syntax;
    }

    /**
     * Use this method to set the value of the SQL92syntax flag
     * @param useSQL92syntax boolean
     * @param _sql92Extra boolean the additional SQL92 flag
     * @param sql92Guard boolean true, the value can no longer be changed
     */
    public void setUseSQL92syntax(boolean useSQL92syntax, boolean _sql92Extra, boolean sql92Guard) {
        // Both the SQL92 flag and the extra flag are guarded by the single sql92Guard lock.
        if (shouldSkipUpdate(this.sql92Guard, sql92Guard)) {
            return;
        }
        this.useSQL92syntax = useSQL92syntax;
        sql92Extra = _sql92Extra;
        this.sql92Guard = sql92Guard;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setUseSQL92syntax " + useSQL92syntax + " " + sql92Extra + " " + sql92Guard);
        }
    }

    /**
     * Gets the additional SQL92 flag.
     * @return boolean if the flag is true
     */
    public boolean isSql92Extra() {
        return sql92Extra;
    }

    /**
     * Gets the flag 'whereClause'.
     * @return boolean if whereClause true
     */
    public boolean isUseWhereClause() {
        return useWhereClause;
    }

    /**
     * @param usewhereClause boolean
     * @param whereClauseLock boolean true, the value can no longer be changed
     */
    public void setUseWhereClause(boolean usewhereClause, boolean whereClauseLock) {
        if (shouldSkipUpdate(this.whereClauseLock, whereClauseLock)) {
            return;
        }
        this.useWhereClause = usewhereClause;
        this.whereClauseLock = whereClauseLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setUseWhereClause " + usewhereClause + " " + whereClauseLock);
        }
    }

    /**
     * @return String
     */
    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    /**
     * @param _identifierQuoteString String
     * @param identifierQuoteStringLock boolean - true, the value can no longer be changed
     */
    public void setIdentifierQuoteString(String _identifierQuoteString, boolean identifierQuoteStringLock) {
        if (shouldSkipUpdate(this.identifierQuoteStringLock, identifierQuoteStringLock)) {
            return;
        }
        this.identifierQuoteString = _identifierQuoteString;
        this.identifierQuoteStringLock = identifierQuoteStringLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setIdentifierQuoteString " + _identifierQuoteString + " "
                    + identifierQuoteStringLock);
        }
    }

    /**
     * Gets the aliasToken.
     * @return the alias token
     */
    public String getAliasToken() {
        return aliasToken;
    }

    /**
     * @param alias String
     * @param aliasTokenLock boolean true, the value can no longer be changed
     */
    public void setAliasToken(String alias, boolean aliasTokenLock) {
        if (shouldSkipUpdate(this.aliasTokenLock, aliasTokenLock)) {
            return;
        }
        this.aliasToken = alias;
        this.aliasTokenLock = aliasTokenLock;
        if (!quiet && ReportHelper.isDebug()) {
            ReportHelper.debug("[DatabaseConfiguration]setAliasToken " + alias + " " + aliasTokenLock);
        }
    }

    public boolean isSql92Guard() {
        return sql92Guard;
    }

    /**
     * A shallow copy is enough because all fields are primitives or Strings. The catch is
     * unreachable since the class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return this;
        }
    }

    /**
     * @param quiet set true to deactivate debug output
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * @return whether names may contain a catalog
     */
    public boolean isCatalogSupport() {
        return catalogSupport;
    }

    /**
     * @param catalogSupport whether names may contain a catalog
     * @param catalogSupportLock boolean true, the value can no longer be changed
     */
    public void setCatalogSupport(boolean catalogSupport, boolean catalogSupportLock) {
        if (shouldSkipUpdate(this.catalogSupportLock, catalogSupportLock)) {
            return;
        }
        this.catalogSupport = catalogSupport;
        this.catalogSupportLock = catalogSupportLock;
    }

    /**
     * @return whether names may contain a schema
     */
    public boolean isSchemaSupport() {
        return schemaSupport;
    }

    /**
     * @param schemaSupport whether names may contain a schema
     * @param schemaSupportLock boolean true, the value can no longer be changed
     */
    public void setSchemaSupport(boolean schemaSupport, boolean schemaSupportLock) {
        if (shouldSkipUpdate(this.schemaSupportLock, schemaSupportLock)) {
            return;
        }
        this.schemaSupport = schemaSupport;
        this.schemaSupportLock = schemaSupportLock;
    }

    /**
     * @return whether names keep their catalog or schema qualifier
     */
    public boolean keepsQualifiedNames() {
        return catalogSupport || schemaSupport;
    }
}
