package com.inet.report.formula.functions;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A exception thrown by the Formulas
 */
public class FormulaException extends com.inet.report.formula.FormulaException implements Iterable<ReportException2> {

    /**
     * Formula error carrying an optional error token and a list of nested errors. While a token is
     * set, the position getters report the token's position instead of the inherited one.
     */
    private static final long serialVersionUID = 152643268470758050L;

    /**
     * Creates a reportException for the message
     * 
     * @param message the message
     * @param code the code
     * @param error The error token
     * @param pointError If the exception occurred on a single point
     */
    private FormulaException( String message, int code, final Token error, boolean pointError ) {
        super( message, code );
        this.errorToken = error;
        this.pointError = pointError;
    }

    /**
     * Create a reportException with the message specified by the error code
     * 
     * @param key the error code
     * @param pointError If the exception occurred on a single point
     * @param errorToken the token to generate the position information
     * @param parameters the parameters for the message
     * @return The exception
     */
    public static FormulaException create( ErrorCode key, boolean pointError, final Token errorToken, Object... parameters ) {
        key.name();
        // Appends a 1-based position; a token at row 0, column 4 gives " Line:1 Column:5".
        String message = Messages.getMsg( key.name(), parameters );
        int code = key.getCode();
        if( errorToken != null ) {
            message = message + " Line:" + (errorToken.getRow() + 1) + " Column:" + (errorToken.getColumn() + 1);
        }
        return new FormulaException( message, code, errorToken, pointError );
    }

    /**
     * Wraps the reportException into a formula reportException best it can by copying the properties
     * 
     * @param e The exception to copy
     * @param errorToken The error token
     * @return The formula exception
     */
    public static FormulaException wrap( ReportException2 e, Token errorToken ) {
        // An existing FormulaException is returned as the same instance. It receives the token
        // only if it has none, so the first reported position wins. In that case errorToken must
        // not be null.
        if( e instanceof FormulaException ) {
            FormulaException f = (FormulaException)e;
            //use the error token from first error
            if( f.getErrorToken() == null ) {
                f.message = f.getMessage() + " Line:" + (errorToken.getRow() + 1) + " Column:" + (errorToken.getColumn() + 1);
                f.setErrorToken( errorToken );
            }
            return (FormulaException)e;
        }
        if( e.getErrorCode() == 0 ) {
            return createAt( e.getMessage(), false, errorToken, 0 );
        }
        // Other exceptions become a new range error with their message and code.
        return createAt( e.getMessage(), false, errorToken, e.getErrorCode() );
    }

    /**
     * Creates a reportException with a detailed message about the reportException source
     * 
     * @param message message A detailed message describing the reportException error
     * @param pointError If the exception occurred on a single point
     * @param errorToken The token to specify the postion, error token span ignored in this contxt
     * @param code code The error code
     * @return A reportException object
     */
    public static FormulaException createAt( final String message, boolean pointError, final Token errorToken, int code ) {
        String s = message;

        if( errorToken != null ) {
            // Appends the token text, the raw row and column as stored in the token, and the
            // character index.
            s = s + " Token:" + errorToken.getContent() + " Line:" + errorToken.getRow() + " Col:" + errorToken.getColumn() + " starts at char nr.:" + errorToken.getIndex();
        }

        return new FormulaException( s, code, errorToken, pointError );
    }

    /**
     * @param error1 the other reportException to add
     */
    public void addError( ReportException2 error1 ) {
        // null is ignored, and the list is created on first use.
        if( error1 != null ) {
            if( nestedErrors == null ) {
                nestedErrors = new ArrayList<>();
            }
            nestedErrors.add( error1 );
        }
    }

    /**
     * @param errors an array of error to add to this exception
     */
    public void addErrors( List<ReportException2> errors ) {
        // null or empty lists are ignored, so getErrorCount stays 0.
        if( errors != null && errors.size() > 0 ) {
            if( nestedErrors == null ) {
                nestedErrors = new ArrayList<>();
            }
            nestedErrors.addAll( errors );
        }
    }

    /**
     * @return the size of the error list in this exception
     */
    public int getErrorCount() {
        if( nestedErrors != null ) {
            return nestedErrors.size();
        }
        return 0;
    }

    @Override
    public Iterator<ReportException2> iterator() {
        if( nestedErrors != null ) {
            return nestedErrors.iterator();
        }
        // With no nested errors, iteration is empty rather than null.
        return new ArrayList<ReportException2>().iterator();
    }

    /**
     * @return the errorToken
     */
    public Token getErrorToken() {
        return errorToken;
    }

    /**
     * @param errorToken the errorToken to set
     */
    public void setErrorToken( Token errorToken ) {
        this.errorToken = errorToken;
    }

    // overwrites
    @Override
    public int getRow() {
        if( errorToken != null ) {
            return errorToken.getSpan().getLine();
        }
        return super.getRow();
    }

    // overwrites
    @Override
    public int getColumn() {
        if( errorToken != null ) {
            return errorToken.getSpan().getColumn();
        }
        return super.getColumn();
    }

    // overwrites
    @Override
    public int getEndRow() {
        if( errorToken != null ) {
            // A point error collapses the range to the token's start row and column with length 0.
            if( pointError ) {
                return errorToken.getRow();
            }
            return errorToken.getSpan().getEndLine();
        }
        return super.getEndRow();
    }

    // overwrites
    @Override
    public int getEndColumn() {
        if( errorToken != null ) {
            if( pointError ) {
                return errorToken.getColumn();
            }
            return errorToken.getSpan().getEndColumn();
        }
        return super.getEndColumn();
    }

    // overwrites
    @Override
    public int getStartIndex() {
        if( errorToken != null ) {
            return errorToken.getIndex();
        }
        return super.getStartIndex();
    }

    // overwrites
    @Override
    public int getLength() {
        if( errorToken != null ) {
            if( pointError ) {
                return 0;
            }
            return errorToken.getLength();
        }
        return super.getLength();
    }

    // overwrites
    @Override
    protected void onPositionChanging() {
        // Dropping the token makes every position getter fall back to the inherited values.
        errorToken = null;
    }

    private Token errorToken;

    private boolean pointError = false;

    private ArrayList<ReportException2> nestedErrors;

    /**
     * The message with the position that wrap appended, null for the original message.
     */
    private String message;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
}
