package com.inet.report.formula.functions;

import com.inet.report.error.ErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The Base Tokenizers for simple parser. It implements also the tolerance.
 */
public abstract class TokenizerBase {

    /**
     * Shared base for the lexers. It collects tokens and tracks row and line start while scanning.
     * None of this state is reset between tokenize calls.
     */
    private List<Token> tokens = new ArrayList<>();

    private int rowCount = 0;

    /**
     * Index of the first character of the current line; column = index - lineStart.
     */
    private int lineStart = 0;

    private String source;

    private final boolean tolerant;

    /**
     * @param tolerant True if errors are tolerated, false otherwise.
     */
    public TokenizerBase( boolean tolerant ) {
        this.tolerant = tolerant;
    }

    /**
     * Create a non tolerant tokenizer for the given syntax.
     * 
     * @param syntax The syntax
     * @return The tokenizer
     */
    public static TokenizerBase forSyntax( int syntax ) {
        // Always non-tolerant, so unterminated literals and comments throw.
        return newLexer( syntax, false );
    }

    /**
     * @param syntax The syntax
     * @param tolerant <code>true</code> if tolerated errors, <code>false</code> otherwise
     * @return The lexer
     */
    public static TokenizerBase newLexer( int syntax, boolean tolerant ) {
        // 1001 is FormulaTokenizer and 1002 is FormulaLexer, the same codes as
        // SyntaxParser.forSyntax. Any other value throws IllegalArgumentException.
        switch( syntax ) {
            case 1001:
                return new com.inet.report.formula.functions.FormulaTokenizer( tolerant );
            case 1002:
                return new com.inet.report.formula.functions.FormulaLexer( tolerant );
            default:
                throw new IllegalArgumentException( "Syntax:" + syntax );
        }
    }

    /**
     * Registers a keyword in the keyword tree and in the token name table.
     * 
     * @param keyword the keyword
     * @param tokenType the token type of the keyword
     * @param root the root node of the keyword tree
     * @param tokenNames the token name table
     */
    protected static void registerKeyword( String keyword, int tokenType, TokenTrieNode root, Hashtable<Integer, String> tokenNames ) {
        // A repeated type overwrites the earlier name. The keyword must not be empty, or c[0]
        // throws.
        tokenNames.put( new Integer( tokenType ), keyword );
        char[] c = keyword.toCharArray();
        // An empty root takes the first keyword's first character, so the root heads the top-level
        // sibling chain.
        if( root.character == '\0' ) {
            root.character = (char)(c[0] | 32);
        }
        TokenTrieNode parent = null;
        TokenTrieNode node = root;
        boolean sibling = true;
        for( int i = 0; i < c.length; i++ ) {
            char ch = (char)(c[i] | 32);
            // searches down through a set of siblings for a token
            while( node != null && node.character != ch ) {
                parent = node;
                node = node.sibling;
                sibling = true;
            }
            if( node == null ) {
                // the node isn't present as a sibling
                TokenTrieNode n = new TokenTrieNode();
                n.character = ch;
                if( sibling ) {
                    // add sibling to the sibling list
                    parent.sibling = n;
                } else {
                    // add the child as first child to the parent
                    parent.child = n;
                }
                // After a new node, node is null, so every remaining character creates a fresh
                // child chain.
                sibling = false;
                parent = n;
                node = null;
            } else {
                // node is already present
                parent = node;
                node = node.child;
                sibling = false;
            }
        }
        // The value sits on the node of the last character. Prefixes keep their own values; for
        // example, ELSE (402) ends on the node whose child path leads to ELSEIF (403).
        parent.value = tokenType;
    }

    /**
     * @param tokentype the token
     * @return the name of the given token type
     */
    public abstract String getTokenName( int tokentype );

    /**
     * Tokenize the formula string for later parsing
     * 
     * @param code the formula source code
     * @return a list of tokens
     * @throws FormulaException if the source code contains syntax errors
     */
    public abstract List<Token> tokenize( final String code ) throws FormulaException;

    /**
     * Indicator from the subclass of a new line
     * 
     * @param index The index position in the string to store
     */
    protected final void newLine( int index ) {
        rowCount++;
        lineStart = index + 1;
    }

    /**
     * This method returns the column of the given character
     * 
     * @param c The position in the string
     * @return The column
     */
    protected int getColumn( int c ) {
        // 0-based; for example, lineStart 10 and index 13 give column 3.
        return c - lineStart;
    }

    protected final void addToken( int tokentype, int start, int end ) {

        // Type 0 means "not a keyword": a leading digit or '.' makes a number (261), anything else
        // an identifier (301).
        if( tokentype == 0 ) {
            char firstChar = source.charAt( start );
            if( (firstChar >= '0' && firstChar <= '9') || firstChar == '.' ) {
                // tokentype words is a number
                tokentype = 261;
            } else {
                // tokentype is a identifier
                tokentype = 301;
            }
        }

        // compute the length of it
        int len = end - start;
        int col = getColumn( start );
        // A negative column is stored as 0.
        tokens.add( new Token( tokentype, start, len, source, rowCount, col < 0 ? 0 : col ) );
    }

    /**
     * @param tokentype the token type, 0 to detect it from the first character
     * @param start index of the first character (inclusive)
     * @param end index of the first character not included (exclusive)
     */
    protected final void addTrailingToken( int tokentype, int start, int end ) {

        if( tokentype == 0 ) {
            char firstChar = source.charAt( start );
            if( (firstChar >= '0' && firstChar <= '9') || firstChar == '.' ) {
                // tokentype words is a number
                tokentype = 261;
            } else {
                // tokentype is a identifier
                tokentype = 301;
            }
        }

        // compute the length of it
        int len = end - start;
        int col = getColumn( start );
        tokens.add( new Token( tokentype, start, len, source, rowCount, col < 0 ? 0 : col ) );
    }

    protected final void addEndToken() {
        Token t = null;
        if( tokens.size() > 0 ) {
            Token lastToken = tokens.get( tokens.size() - 1 );
            // Placed right after the last token with length 0, using that token's row rather than
            // rowCount. A last token at index 5 with length 3 puts EOF at index 8.
            t = new Token( 1000, lastToken.getIndex() + lastToken.getLength(), 0, source, lastToken.getRow(), lastToken.getColumn() + lastToken.getLength() );
        } else {
            t = new Token( 1000, 0, 0, source, 0, 0 );
        }
        tokens.add( t );
    }

    protected final void addTokenWithText( int tokentype, int start, int end, String text ) {
        int len = end - start;
        int col = getColumn( start );
        tokens.add( new Token( tokentype, start, len, source, rowCount, col, text ) );
    }

    /**
     * Called after the start was discovered
     * 
     * @param chars all characters
     * @param start The index position in the string to store
     * @return The end index, where to continue
     * @throws FormulaException if the string is terminated not well
     */
    protected final int readString( final char[] chars, int start ) throws FormulaException {
        // strings
        char startDelimitter = chars[start]; // ' or "
        StringBuilder sb = new StringBuilder();
        int i = start + 1;
        for( ; i < chars.length; i++ ) {
            char c = chars[i];
            // A doubled delimiter adds one delimiter to the text, so 'it''s' reads as it's.
            if( startDelimitter == c ) {
                if( i + 1 < chars.length && chars[i + 1] == startDelimitter ) {
                    i++; // double quotes contain one quote only
                } else {
                    // The token spans both quotes, while its text holds the decoded content.
                    // Returns the index of the closing quote.
                    addTokenWithText( 263, start, i + 1, sb.toString() );
                    return i;
                }
            }
            if( c == '\n' ) {
                newLine( i );
            }
            sb.append( c );
        }
        // error: open string until EOF
        if( tolerant ) {
            // Tolerant mode keeps the open string up to the end, and returning chars.length ends
            // the caller's loop.
            addTokenWithText( 263, start, chars.length, sb.toString() );
            return chars.length;
        }
        // The token is created only to carry the position into the exception, then removed so it
        // is not kept in the list.
        addToken( 1, start, chars.length );
        Token info = tokens.remove( tokens.size() - 1 );
        throw FormulaException.create( ErrorCode.OpenString, false, info );
    }

    /**
     * Called after the start was discovered. Read the reference to a parameter field
     * 
     * @param chars all characters
     * @param start The index position in the string to store
     * @return The end index, where to continue
     * @throws FormulaException if the string is terminated not well
     */
    protected final int readReference( final char[] chars, int start ) throws FormulaException {
        // reference
        int i = start + 1;
        for( ; i < chars.length; i++ ) {
            switch( chars[i] ) {
                case '\n':
                    newLine( start );
                    break;
                case '}':
                    // Text between the braces, trimmed, without the braces themselves.
                    String text = (new String( chars, start + 1, i - start - 1 )).trim();
                    addTokenWithText( 300, start, i + 1, text );
                    return i;
                default:
                    break;
            }
        }
        // error: open reference until EOF
        if( tolerant ) {
            String text = (new String( chars )).trim();
            addTokenWithText( 300, start, chars.length, text );
            return chars.length;
        }
        addToken( 1, start, chars.length );
        Token info = tokens.remove( tokens.size() - 1 );
        throw FormulaException.create( ErrorCode.ReferenceOpen, false, info );
    }

    /**
     * Called after the start was discovered. Read date constant
     * 
     * @param chars all characters
     * @param start The index position in the string to store
     * @return The end index, where to continue
     * @throws FormulaException if the string is terminated not well
     */
    protected final int readDatetime( final char[] chars, int start ) throws FormulaException {
        // datetime
        int i = start + 1;
        for( ; i < chars.length; i++ ) {
            switch( chars[i] ) {
                case '#':
                    // Text between the two '#', trimmed.
                    String text = (new String( chars, start + 1, i - start - 1 )).trim();
                    addTokenWithText( 264, start, i + 1, text );
                    return i;
                default:
                    break;
            }
        }
        // error: open datetime until EOF
        if( tolerant ) {
            String text = (new String( chars )).trim();
            addTokenWithText( 264, start, chars.length, text );
            return chars.length;
        }
        addToken( 1, start, chars.length );
        Token info = tokens.remove( tokens.size() - 1 );
        throw FormulaException.create( ErrorCode.DatetimeOpen, false, info );
    }

    /**
     * Called after the start was discovered
     * 
     * @param chars all characters
     * @param start start position
     * @return new position to continue from
     */
    protected final int skipLineComment( final char[] chars, final int start ) {
        int i = start;
        // line comment
        for( ; i < chars.length; i++ ) {
            final char c = chars[i];
            if( (c == '\n') || (c == '\r') ) {
                // store the comment if needed
                if( tolerant ) {
                    addToken( 2000, start, i );
                }
                // Returns one before the line break so the caller still processes that break.
                return i - 1;
            }
        }
        // comment open till EOF
        if( tolerant ) {
            addToken( 2000, start, i );
        }
        return i;
    }

    /**
     * Called after the start was discovered
     * 
     * @param chars all characters
     * @param start start position
     * @return new position to continue from
     * @throws FormulaException on open comments
     */
    protected final int skipBlockComment( final char[] chars, final int start ) throws FormulaException {
        int i = start;
        // block comment
        char lastChar = 0;
        for( ; i < chars.length; i++ ) {
            final char c = chars[i];
            switch( c ) {
                case '\n':
                    newLine( i );
                    break;
                case '/':
                    if( lastChar == '*' ) {
                        // store the comment if needed
                        if( tolerant ) {
                            addToken( 2000, start, i + 1 );
                        }
                        // Returns the index of the closing '/'.
                        return i;
                    }
                    break;
            }
            lastChar = c;
        }
        // error: comment open till EOF
        if( tolerant ) {
            addToken( 2000, start, i );
            return chars.length;
        }
        addToken( 0, start, i );
        Token info = tokens.remove( tokens.size() - 1 );
        throw FormulaException.create( ErrorCode.OpenComment, false, info );
    }

    /**
     * Builds the exception without throwing it; callers throw. The one-character token only
     * supplies the position and is removed again.
     */
    protected FormulaException invalidCharError( final int i ) {
        addToken( 1, i, i + 1 );
        Token info = tokens.remove( tokens.size() - 1 );
        return FormulaException.create( ErrorCode.InvalidChar, false, info );
    }

    /**
     * @return All tokens
     */
    public List<Token> getTokens() {
        // Returns the live list, not a copy.
        return tokens;
    }

    /**
     * @param source The source to tokenize
     */
    protected void setSource( String source ) {
        this.source = source;
    }

    /**
     * First-child/next-sibling trie node. character is stored folded with | 32, and value 0 means
     * no keyword ends here.
     */
    static class TokenTrieNode {
        int value;

        char character;

        TokenTrieNode child;

        TokenTrieNode sibling;
    }
}
