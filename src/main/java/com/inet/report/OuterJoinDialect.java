/*
 * Writes join conditions into the WHERE text, for databases that take outer joins as conditions
 * marked with (+) instead of SQL-92 JOIN syntax. The constructor turns SQL-92 syntax off, which is
 * what lets appendJoinConditions run. That method builds one "and"-joined condition for each link
 * of each join and puts it before whatever where text the caller has already placed in the
 * builder. Identifiers are limited to 32 characters.
 */
package com.inet.report;

import com.inet.report.cache3.ElementList2;
import com.inet.report.error.ErrorCode;

/**
 * A special {@link SqlDialect} to handle outer joins. <br>
 */
public class OuterJoinDialect extends SqlDialect
{

    /**
     * Serial version.
     */
    private static final long serialVersionUID = -4235680421910613162L;

    /**
     * Creates a new instance of <code>OuterJoinDialect</code>.
     */
    public OuterJoinDialect()
    {
        // With SQL-92 syntax off, appendJoinConditions writes the conditions; if a caller turns it
        // back on, that method returns without touching the builder.
        getCapabilities().setUseSQL92syntax( false, false,
                  false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxIdentifierLength()
    {
        return 32;
    }

    /**
     * adds the join conditions with an special outer join syntax. {@inheritDoc}
     * @throws ReportException2 in case of FullOuterJoin
     */
    @Override
    protected void appendJoinConditions( StringBuilder sql,
                              ElementList2 joins,
                              DatabaseTables tables ) throws ReportException2
    {
        // With SQL-92 syntax on, the builder is left exactly as the caller passed it in.
        if( getCapabilities().isUseSQL92syntax() )
        {
            return;
        }

        // Capacity is an estimate of about 40 characters for each join on top of the existing
        // text.
        StringBuilder buffer = new StringBuilder( sql.length() + joins.size() * 40 );

        for( int j = 0; j < joins.size(); j++ )
        {
            // The buffer is non-empty only once an earlier join has written a condition, so a join
            // with no links adds no stray " and ".
            if( buffer.length() != 0 )
            {
                buffer.append( " and " );
            }
            Join join = joins.getElement( j );
            int joinType = join.getJoinType();
            // Checked before any link of this join is written, so no half-built condition stays in
            // the buffer; the caller's builder is not changed either, because it is only written
            // at the end.
            if( joinType == 24 )
            {
                // full outer joins are not supported by this syntax
                throw ReportExceptions.create( ErrorCode.DisabledFOJ );
            }
            for( int k = 0; k < join.getLinkCount(); k++ )
            {
                if( k != 0 )
                {
                    buffer.append( " and " );
                }
                buffer.append( join.getSourceAlias() );
                buffer.append( '.' );

                buffer.append( quoteColumnName( tables,
                                         join.getSourceColumn( k ),
                                         false ) );
                // The link type chooses the comparison. Only '=' under join type 22 gets the (+)
                // marker on the source side; for example, aliases A and B with columns x and y
                // give A.x(+)=B.y.
                switch( join.getLinkType( k ) )
                {
                    case 1 :
                        if( join.getJoinType() == 22 )
                        {
                            buffer.append( '(' ).append( '+' ).append( ')' );
                        }
                        buffer.append( '=' );
                        break;
                    case 2 :
                        buffer.append( '>' );
                        break;
                    case 3 :
                        buffer.append( ">=" );
                        break;
                    case 4 :
                        buffer.append( '<' );
                        break;
                    case 5 :
                        buffer.append( "<=" );
                        break;
                    case 6 :
                        buffer.append( "<>" );
                        break;
                    default :
                    {
                        // The error reports the join type and both aliases.
                        Object[] params = { String.valueOf( joinType ), join.getSourceAlias(), join.getTargetAlias() };
                        throw ReportExceptions.create( ErrorCode.UnknownJoin, params );
                    }
                }
                buffer.append( join.getTargetAlias() );
                buffer.append( '.' );
                buffer.append( quoteColumnName( tables,
                                         join.getTargetColumn( k ),
                                         false ) );
                // Join type 23 marks the target side after every link, whatever the operator,
                // giving for example A.x=B.y(+).
                switch( joinType )
                {
                    case 23 :
                        buffer.append( "(+)" );
                        break;
                    default :
                        break;
                }
            }
        }

        // append the existing where expression
        if( sql.length() > 0 && buffer.length() > 0 )
        {
            // The join conditions come first and the old where text follows, e.g. "A.x=B.y(+) and
            // " followed by the caller's condition.
            buffer.append( " and " );
        }
        buffer.append( sql );

        // copy all to the original buffer
        sql.setLength( 0 );
        // The builder is an in/out parameter, so the combined text replaces its old content.
        sql.append( buffer );
    }
}
