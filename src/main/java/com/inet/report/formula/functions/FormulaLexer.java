/*
 * Splits formula source into tokens in one left-to-right pass. A static initializer builds a
 * shared keyword trie and a table of display names per token type. tokenize collects characters of
 * an identifier or keyword while stepping through the trie. A delimiter character then closes that
 * pending word and is itself emitted as a one- or two-character operator, a statement end (59 for
 * line breaks, 58 for ':'), or handed to base-class helpers for strings, datetimes, references and
 * comments. Keyword matching lower-cases each character, so keywords are case-insensitive.
 */
package com.inet.report.formula.functions;

import java.util.Hashtable;
import java.util.List;

/**
 * The lexer splits the formula string into groups of characters that have a meaning to the parser like keywords,
 * identifiers, literals and operators. Whitespace and comments are eliminated. Each token is associated with an
 * identifying number called 'token type'.
 * <p>
 * Keywords are recognized with a trie of {@link TokenTrieNode} nodes in a single pass from left to right. Text case is
 * ignored for keywords.
 *
 */
public class FormulaLexer extends TokenizerBase
{

    /**
     * Display names keyed by token type, read by getTokenName for messages.
     */
    private static final Hashtable<Integer, String> tokenNames = new Hashtable<Integer, String>( 337 );

    /**
     * Trie root shared by all lexer instances; it is filled only in the static initializer.
     */
    private static final TokenTrieNode baseState;

    static
    {
        baseState = new TokenTrieNode();

        // names of the generic token types
        tokenNames.put( 301, "<identifier>" );
        // Generic types have no fixed spelling, so their names are written in angle brackets.
        tokenNames.put( 263, "<String>" );
        tokenNames.put( 261, "<Number>" );
        tokenNames.put( 264, "<Datetime>" );
        tokenNames.put( 300, "<Reference>" );
        tokenNames.put( 1000, "EOF" );

        //Insert token into tree
        
        // boolean constants
        registerKeyword( "YES", 260, baseState, tokenNames );
        registerKeyword( "NO", 260, baseState, tokenNames );
        registerKeyword( "TRUE", 260, baseState, tokenNames );
        registerKeyword( "FALSE", 260, baseState, tokenNames );
        // Four words share type 260; this put runs after their registration, so 260 is named
        // <Boolean> whatever registerKeyword may have stored.
        tokenNames.put( 260, "<Boolean>" );

        // if-then-else constructs
        registerKeyword( "IF", 400, baseState, tokenNames );
        registerKeyword( "THEN", 401, baseState, tokenNames );
        registerKeyword( "ELSE", 402, baseState, tokenNames );
        registerKeyword( "ELSEIF", 403, baseState, tokenNames );
        registerKeyword( "END", 404, baseState, tokenNames );
        // select case construct
        registerKeyword( "SELECT", 410, baseState, tokenNames );
        registerKeyword( "CASE", 411, baseState, tokenNames );
        registerKeyword( "DEFAULT", 412, baseState, tokenNames );
        // for loop
        registerKeyword( "FOR", 420, baseState, tokenNames );
        registerKeyword( "STEP", 421, baseState, tokenNames );
        registerKeyword( "DO", 422, baseState, tokenNames );
        registerKeyword( "EXIT", 423, baseState, tokenNames );
        registerKeyword( "NEXT", 424, baseState, tokenNames );
        // while loop
        registerKeyword( "WHILE", 430, baseState, tokenNames );
        registerKeyword( "UNTIL", 431, baseState, tokenNames );
        registerKeyword( "LOOP", 432, baseState, tokenNames );
        registerKeyword( "WEND", 433, baseState, tokenNames );

        //ranges
        registerKeyword( "TO", 500, baseState, tokenNames );
        registerKeyword( "_TO", 501, baseState, tokenNames );
        registerKeyword( "TO_", 502, baseState, tokenNames );
        registerKeyword( "_TO_", 503, baseState, tokenNames );
        registerKeyword( "UPTO", 504, baseState, tokenNames );
        registerKeyword( "UPTO_", 505, baseState, tokenNames );
        registerKeyword( "UPFROM", 506, baseState, tokenNames );
        registerKeyword( "UPFROM_", 507, baseState, tokenNames );

        // variable declarations
        registerKeyword( "SHARED", 600, baseState, tokenNames );
        registerKeyword( "GLOBAL", 601, baseState, tokenNames );
        registerKeyword( "LOCAL", 602, baseState, tokenNames );
        registerKeyword( "DIM", 603, baseState, tokenNames );
        registerKeyword( "REDIM", 720, baseState, tokenNames );
        registerKeyword( "PRESERVE", 721, baseState, tokenNames );
        registerKeyword( "STRING", 610, baseState, tokenNames );
        registerKeyword( "NUMBER", 611, baseState, tokenNames );
        // NUMBER and DOUBLE map to the same type 611, so the parser cannot tell them apart.
        registerKeyword( "DOUBLE", 611, baseState, tokenNames );
        registerKeyword( "CURRENCY", 612, baseState, tokenNames );
        registerKeyword( "DATE", 613, baseState, tokenNames );
        registerKeyword( "TIME", 614, baseState, tokenNames );
        registerKeyword( "DATETIME", 615, baseState, tokenNames );
        registerKeyword( "BOOLEAN", 616, baseState, tokenNames );
        registerKeyword( "RANGE", 620, baseState, tokenNames );
        registerKeyword( "AS", 604, baseState, tokenNames );

        // operators
        registerKeyword( "STARTSWITH", 700, baseState, tokenNames );
        registerKeyword( "LIKE", 701, baseState, tokenNames );
        registerKeyword( "NOT", 702, baseState, tokenNames );
        registerKeyword( "OR", 704, baseState, tokenNames );
        registerKeyword( "AND", 703, baseState, tokenNames );
        registerKeyword( "XOR", 705, baseState, tokenNames );
        registerKeyword( "EQV", 706, baseState, tokenNames );
        registerKeyword( "IMP", 707, baseState, tokenNames );
        registerKeyword( "ASSIGN", 708, baseState, tokenNames );
        registerKeyword( "MOD", 712, baseState, tokenNames );
        registerKeyword( "IS", 713, baseState, tokenNames );
        registerKeyword( "IN", 714, baseState, tokenNames );
        registerKeyword( "LET", 715, baseState, tokenNames );

        // option statement
        registerKeyword( "OPTION", 730, baseState, tokenNames );

        // function declaration
        registerKeyword( "FUNCTION", 350, baseState, tokenNames );
        registerKeyword( "OPTIONAL", 351, baseState, tokenNames );
        registerKeyword( "RECURSION", 352, baseState, tokenNames );

    }
    
    /**
     * @param listener passed to the base tokenizer
     */
    public FormulaLexer( boolean listener )
    {
        super( listener );
    }
    
    /**
     * Unknown types below 255 are shown as the character itself, for example 43 becomes +; larger
     * unknown types become Token- plus the number.
     */
    @Override
    public String getTokenName( int token )
    {
        String result = tokenNames.get( new Integer( token ) );
        if( result == null )
        {
            if( token < 255 )
            {
                return "" + (char)token;
            }
            return "Token-" + token;
        }
        return result;
    }
    
    @Override
    public List<Token> tokenize( String source ) throws FormulaException
    {
        TokenTrieNode current = getInitialState();
        setSource( source );

        // Scanning works on the char array with index arithmetic, and the helpers return the index
        // where the loop resumes.
        char[] names = source.toCharArray();
        List<Token> result = getTokens();

        // tokenType is the keyword type of the pending word (0 for a plain identifier), offset is
        // where that word starts, and atStart is true while no word is pending.
        int tokenType = 0;
        int offset = 0;
        boolean atStart = true;
        for( int i = 0; i < names.length; ++i )
        {
            char name = names[i];
            switch( name )
            {
                case '+':
                case '-':
                    // a sign after the exponent of a number or directly after a leading '$' stays in the current token
                    if( atStart == false )
                    {
                        // For example, in 1.5e-3 the pending word starts with 1 and the previous
                        // character is e, so the - stays in the number; in a-3 it ends the word.
                        char first = names[offset];
                        char previous = names[i - 1];
                        if( ( first >= '0' && first <= '9' || first == '.' ) && ( previous == 'e' || previous == 'E' )
                            || first == '$' && offset + 1 == i )
                        {
                            break;
                        }
                    }
                    // fall through
                case '\r':
                case '\t':
                case ')':
                case '(':
                case '<':
                case '>':
                case '=':
                case ',':
                case '\n':
                case ':':
                case ' ':
                case '*':
                case '/':
                case '^':
                case '\'':
                case '"':
                case '#':
                case '$':
                case '%':
                case '\\':
                case '&':
                case '{':
                    // these characters terminate the current token
                    
                    // save old segment in any case
                    if( atStart == false )
                    {
                        // previous token is a line end (59) or ':' (58)
                        if( i - offset == 3 && ( result.size() == 0 || //
                            result.get( result.size() - 1 ).getType() == 59 || //
                            result.get( result.size() - 1 ).getType() == 58 )
                            && ( names[offset] | 0x20 ) == 'r' && ( names[offset + 1] | 0x20 ) == 'e'
                            && ( names[offset + 2] | 0x20 ) == 'm' )
                        {
                            // skip rem comments
                            i = skipLineComment( names, i );
                            // REM starts a comment only as a whole three-letter word at the start
                            // of a statement (no tokens yet, or after 59 or 58): Rem total on a
                            // new line is skipped to the line end, while x = rem emits an
                            // identifier.
                            atStart = true;
                            offset = i + 1;
                            break;
                        }
                        // The pending word gets the type left by the trie walk, so a full keyword
                        // keeps its type and anything else gets 0.
                        addToken( tokenType, offset, i );
                        tokenType = 0;
                    }

                    // Now the delimiter itself is handled; every branch resets atStart and offset
                    // so the next word starts after it.
                    switch( name )
                    {
                        case '\'':
                            // Each helper consumes its whole construct, and scanning resumes right
                            // after the index it returns.
                            i = skipLineComment( names, i );
                            atStart = true;
                            offset = i + 1;
                            break;
                        case '"':
                            i = readString( names, i );
                            atStart = true;
                            offset = i + 1;
                            break;
                        case '#':
                            i = readDatetime( names, i );
                            atStart = true;
                            offset = i + 1;
                            break;
                        case '{':
                            i = readReference( names, i );
                            atStart = true;
                            offset = i + 1;
                            break;
                        case '\n':
                            // A line break becomes a statement separator with text ;, and newLine
                            // records the break for line positions.
                            addTokenWithText( 59, i, i + 1, ";" );
                            newLine( i );
                            atStart = true;
                            offset = i + 1;
                            break;
                        case ':':
                            addTokenWithText( 58, i, i + 1, ";" );
                            atStart = true;
                            offset = i + 1;
                            break;
                        case '<':
                            // Two-character operators are checked with a bounds test before
                            // looking ahead; i++ consumes the second character: <> is 709 and <=
                            // is 710.
                            if( i + 1 < names.length && names[i + 1] == '>' )
                            {
                                addToken( 709, i, i + 2 );
                                i++;
                            }
                            else if( i + 1 < names.length && names[i + 1] == '=' )
                            {
                                addToken( 710, i, i + 2 );
                                i++;
                            }
                            else
                            {
                                addToken( name, i, i + 1 );
                            }
                            atStart = true;
                            offset = i + 1;
                            break;
                        case '>':
                            if( i + 1 < names.length && names[i + 1] == '=' )
                            {
                                addToken( 711, i, i + 2 );
                                i++;
                            }
                            else
                            {
                                addToken( name, i, i + 1 );
                            }
                            atStart = true;
                            offset = i + 1;
                            break;
                        case ' ':
                            // Line continuation needs a space before the underscore: in a + _
                            // followed by a line break, no 59 token is emitted, but the line count
                            // still advances.
                            if( i + 2 < names.length && names[i + 1] == '_' && names[i + 2] == '\n' )
                            {
                                // line continuation, it does not emit an EOL
                                i += 2; // ignore ' ', '_' and '\n'
                                atStart = true;
                                offset = i + 1;
                                newLine( i );
                            }
                            else if( i + 3 < names.length && names[i + 1] == '_' && names[i + 2] == '\r' && names[i + 3] == '\n' )
                            {
                                // line continuation, it does not emit an EOL
                                i += 3; // ignore ' ', '_' and '\r\n'
                                atStart = true;
                                offset = i + 1;
                                newLine( i );
                            }
                            else
                            {
                                // skip whitespaces
                                atStart = true;
                                offset = i + 1;
                            }
                            break;
                        // A \r is skipped as whitespace, since the following \n already emits the
                        // line end.
                        case '\t':
                        case '\r':
                            atStart = true;
                            offset = i + 1;
                            break;
                        default:
                            // Remaining delimiters such as ( ) = , * / ^ $ % \ & and unmerged
                            // signs are emitted with their character code as type, for example *
                            // as 42.
                            addToken( name, i, i + 1 );
                            // We are done with this operator, so start with a new state
                            atStart = true;
                            offset = i + 1;
                            break;
                    }
                    break;
                
                // The '.' is not fed into the trie and does not end the word: after a pending word
                // it is allowed only if all prior characters are digits or -, so 12.5 passes and
                // ab.c fails.
                case '.':
                    if( offset != i )
                    {
                        int pos = offset;
                        while( pos < i && ( names[pos] >= '0' && names[pos] <= '9' || names[pos] == '-' ) )
                        {
                            pos++;
                        }
                        if( pos < i )
                        {
                            throw invalidCharError( i );
                        }
                    }
                    else if( names.length <= offset + 1 || names[offset + 1] < '0' || names[offset + 1] > '9' )
                    {
                        // The '.' must not start an identifier
                        throw invalidCharError( i );
                    }
                    break;
                
                case '}':
                    // A lone } is invalid, because complete references are consumed by
                    // readReference at {.
                    throw invalidCharError( i );
                
                default:
                    // characters of identifiers and keywords
                    if( name < '0' )
                    {
                        throw invalidCharError( i );
                    }
                    if( atStart )
                    {
                        atStart = false;
                        // The first character of a new word starts matching at the trie root.
                        current = getInitialState();
                    }
                    else if( current == null )
                    {
                        // If the state is already invalid, skip comparison
                        tokenType = 0;
                        // Once no keyword prefix matches, the rest of the word stays an identifier
                        // of type 0 without further trie lookups.
                        break;
                    }
                    
                    // Setting bit 0x20 turns A-Z into a-z and leaves digits unchanged.
                    name = (char)( name | 0x20 );
                    // Siblings form the list of characters possible at this depth.
                    while( ( current != null ) && ( current.character != name ) )
                    {
                        current = current.sibling;
                    }
                    if( current != null )
                    {
                        // current character matches token series
                        tokenType = current.value;
                        // step to next state
                        current = current.child;
                    }
                    else
                    {
                        // no keyword match. Use token type zero for generic identifiers
                        tokenType = 0;
                    }
                    break;
            }
        }
        
        if( !atStart )
        {
            // A word running to the end of input has no delimiter after it, so it is flushed here.
            addTrailingToken( tokenType, offset, names.length );
        }

        // The end token is appended after any trailing word, so the list always ends with it.
        addEndToken();

        return result;
    }

    /**
     * @return the root of the keyword trie
     */
    protected static TokenTrieNode getInitialState()
    {
        return baseState;
    }
}
