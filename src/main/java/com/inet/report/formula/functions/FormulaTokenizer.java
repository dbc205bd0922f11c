/*
 * Splits formula source into tokens in one pass over its characters, using the token list, source
 * and line state inherited from TokenizerBase. Delimiters, operators, quotes, '#' and '{' end any
 * word being collected. Each then either emits itself or hands off to the base readers for
 * strings, datetimes, references and comments. Words are walked case-insensitively through a
 * static keyword trie built once in the static block. A word that spells a whole keyword takes
 * that keyword's type, and any other word is later typed as a number or identifier from its first
 * character.
 */
package com.inet.report.formula.functions;

import java.util.Hashtable;
import java.util.List;

/**
 * A tokenizers for formula expression
 */
public class FormulaTokenizer extends TokenizerBase {
    /**
     * Maps token types to display names; registerKeyword also stores each keyword's own text here.
     */
    private static final Hashtable<Integer, String> tokenNames = new Hashtable<Integer, String>( 337 );
    /**
     * Shared by all instances. Each node's sibling chain holds the alternatives for one position,
     * and its child holds the next character.
     */
    private static final TokenTrieNode keywordRoot = new TokenTrieNode();

    static {
        tokenNames.put( new Integer( 301 ), "<identifier>" );
        tokenNames.put( new Integer( 263 ), "<String>" );
        tokenNames.put( new Integer( 261 ), "<Number>" );
        tokenNames.put( new Integer( 264 ), "<Datetime>" );
        tokenNames.put( new Integer( 300 ), "<Reference>" );
        tokenNames.put( new Integer( 1000 ), "EOF" );

        registerKeyword( "YES", 260, keywordRoot, tokenNames );
        registerKeyword( "NO", 260, keywordRoot, tokenNames );
        registerKeyword( "TRUE", 260, keywordRoot, tokenNames );
        registerKeyword( "FALSE", 260, keywordRoot, tokenNames );
        // Replaces the name FALSE that the last registerKeyword call stored for 260, so all four
        // boolean words share one display name.
        tokenNames.put( new Integer( 260 ), "<Boolean>" );

        registerKeyword( "IF", 400, keywordRoot, tokenNames );
        registerKeyword( "THEN", 401, keywordRoot, tokenNames );
        registerKeyword( "ELSE", 402, keywordRoot, tokenNames );
        registerKeyword( "ELSEIF", 403, keywordRoot, tokenNames );
        registerKeyword( "END", 404, keywordRoot, tokenNames );
        registerKeyword( "SELECT", 410, keywordRoot, tokenNames );
        registerKeyword( "CASE", 411, keywordRoot, tokenNames );
        registerKeyword( "DEFAULT", 412, keywordRoot, tokenNames );
        registerKeyword( "FOR", 420, keywordRoot, tokenNames );
        registerKeyword( "STEP", 421, keywordRoot, tokenNames );
        registerKeyword( "DO", 422, keywordRoot, tokenNames );
        registerKeyword( "EXIT", 423, keywordRoot, tokenNames );
        registerKeyword( "WHILE", 430, keywordRoot, tokenNames );
        registerKeyword( "UNTIL", 431, keywordRoot, tokenNames );
        registerKeyword( "LOOP", 432, keywordRoot, tokenNames );
        registerKeyword( "WEND", 433, keywordRoot, tokenNames );
        registerKeyword( "TO", 500, keywordRoot, tokenNames );
        registerKeyword( "_TO", 501, keywordRoot, tokenNames );
        registerKeyword( "TO_", 502, keywordRoot, tokenNames );
        registerKeyword( "_TO_", 503, keywordRoot, tokenNames );
        registerKeyword( "UPTO", 504, keywordRoot, tokenNames );
        registerKeyword( "UPTO_", 505, keywordRoot, tokenNames );
        registerKeyword( "UPFROM", 506, keywordRoot, tokenNames );
        registerKeyword( "UPFROM_", 507, keywordRoot, tokenNames );
        registerKeyword( "SHARED", 600, keywordRoot, tokenNames );
        registerKeyword( "GLOBAL", 601, keywordRoot, tokenNames );
        registerKeyword( "LOCAL", 602, keywordRoot, tokenNames );
        registerKeyword( "REDIM", 720, keywordRoot, tokenNames );
        registerKeyword( "PRESERVE", 721, keywordRoot, tokenNames );
        registerKeyword( "STRINGVAR", 610, keywordRoot, tokenNames );
        registerKeyword( "NUMBERVAR", 611, keywordRoot, tokenNames );
        registerKeyword( "CURRENCYVAR", 612, keywordRoot, tokenNames );
        registerKeyword( "DATEVAR", 613, keywordRoot, tokenNames );
        registerKeyword( "TIMEVAR", 614, keywordRoot, tokenNames );
        registerKeyword( "DATETIMEVAR", 615, keywordRoot, tokenNames );
        registerKeyword( "BOOLEANVAR", 616, keywordRoot, tokenNames );
        registerKeyword( "RANGE", 620, keywordRoot, tokenNames );
        registerKeyword( "ARRAY", 621, keywordRoot, tokenNames );
        registerKeyword( "STARTSWITH", 700, keywordRoot, tokenNames );
        registerKeyword( "LIKE", 701, keywordRoot, tokenNames );
        registerKeyword( "NOT", 702, keywordRoot, tokenNames );
        registerKeyword( "OR", 704, keywordRoot, tokenNames );
        registerKeyword( "AND", 703, keywordRoot, tokenNames );
        registerKeyword( "XOR", 705, keywordRoot, tokenNames );
        registerKeyword( "EQV", 706, keywordRoot, tokenNames );
        registerKeyword( "IMP", 707, keywordRoot, tokenNames );
        // Shares type 708 with the ':=' operator that tokenize emits.
        registerKeyword( "ASSIGN", 708, keywordRoot, tokenNames );
        registerKeyword( "MOD", 712, keywordRoot, tokenNames );
        registerKeyword( "IS", 713, keywordRoot, tokenNames );
        registerKeyword( "IN", 714, keywordRoot, tokenNames );
        registerKeyword( "OPTION", 730, keywordRoot, tokenNames );

        registerKeyword( "FUNCTION", 350, keywordRoot, tokenNames );
        registerKeyword( "OPTIONAL", 351, keywordRoot, tokenNames );
        registerKeyword( "RECURSION", 352, keywordRoot, tokenNames );
    }

    /**
     * @param tolerant {@code true} if errors are tolerated, {@code false} otherwise.
     */
    public FormulaTokenizer( boolean tolerant ) {
        // A tolerant base keeps unterminated strings, references, datetimes and comments as tokens
        // instead of throwing, and keeps comments as type 2000 tokens.
        super( tolerant );
    }

    @Override
    public String getTokenName( int tokentype ) {
        // Unregistered types below 255 are single-character tokens typed by their char code, so 40
        // prints as "(". An unregistered 709 from '<>' prints as "Token-709", while 708 prints as
        // "ASSIGN".
        String name = tokenNames.get( new Integer( tokentype ) );
        if( name == null ) {
            if( tokentype < 255 ) {
                return "" + (char)tokentype;
            }
            return "Token-" + tokentype;
        }
        return name;
    }

    /**
     * Tokenize the formula string for later parsing
     *
     * @param code the formula source code
     * @return a list of tokens
     * @throws FormulaException if the source code contains syntax errors
     */
    @Override
    public List<Token> tokenize( final String code ) throws FormulaException {
        int tokentype;
        // iterates through all characters
        //
        // tokentype holds the type of the characters collected but not written yet,
        // start marks the begin of that token, and
        // inTok is false while a token is being collected
        TokenTrieNode tnode = getKeywordRoot();
        // Must come before any addToken, which reads a token's first character from this source to
        // tell numbers from identifiers.
        setSource( code );
        char[] chars = code.toCharArray();
        int start = 0;
        tokentype = 0;
        boolean inTok = true;
        for( int i = 0; i < chars.length; i++ ) {
            char c = chars[i];
            switch( c ) {
                // a sign ends the current token unless it belongs to a number
                case '+':
                case '-':
                    if( !inTok ) {
                        // The collected token runs from start to i-1. A sign right after e or E in
                        // a token beginning with a digit or dot stays inside the number, so 2.5E-3
                        // is one token while x-1 splits into x, '-' and 1.
                        char token1 = chars[start];
                        char token2 = chars[i - 1];
                        boolean isExponent = (token2 == 'e' || token2 == 'E');
                        boolean isDigitOrDot = ((token1 >= '0' && token1 <= '9') || token1 == '.');
                        if( (isDigitOrDot && isExponent) || (token1 == '$' && start + 1 == i) ) {
                            // exponent sign of a number or sign directly after a leading '$'
                            break;
                        }
                    }
                // FALL THROUGH
                // matches a special character which ends the current token.
                // whitespace is ignored
                case '\r':
                case '\n':
                case '\t':
                case ' ': // intentional fall through
                case '[': // intentional fall through
                case ']': // intentional fall through
                case '{': // intentional fall through
                case '(': // intentional fall through
                case ')': // intentional fall through
                case ';': // intentional fall through
                case ',': // intentional fall through
                case '*': // intentional fall through
                case '/': // intentional fall through
                case '=': // intentional fall through
                case '\\': // intentional fall through
                case '^': // intentional fall through
                case '%': // intentional fall through
                case '>': // intentional fall through
                case '<': // intentional fall through
                case '"': // intentional fall through
                case '\'': // intentional fall through
                case ':': // intentional fall through
                case '#': // intentional fall through
                case '&': // intentional fall through
                case '$':
                    if( !inTok ) {
                        // write the collected token
                        addToken( tokentype, start, i );
                        tokentype = 0;
                    }
                    switch( c ) {
                        case '\n':
                            // Moves the line start so that columns of later tokens count from the
                            // character after this break.
                            newLine( i );
                            // falls through
                        case '\r':
                        case '\t':
                        case ' ':
                            break; // ignore white space
                        case '"':
                        case '\'':
                            // Each reader returns the index of its closing delimiter, and start =
                            // i + 1 below then resumes after it.
                            i = readString( chars, i );
                            break;
                        case '#':
                            i = readDatetime( chars, i );
                            break;
                        case '{':
                            i = readReference( chars, i );
                            break;
                        case ':':
                            if( i + 1 < chars.length && chars[i + 1] == '=' ) {
                                // Both characters form one token; i++ skips the second.
                                addToken( 708, i, i + 2 );
                                i++;
                                break;
                            }
                            // FALL THROUGH
                        case '<':
                            // '<>' gives 709 and '<=' gives 710, and below '>=' gives 711. A
                            // character with no matching partner falls on to the comment checks
                            // and then to the single-character default.
                            if( i + 1 < chars.length && chars[i + 1] == '>' ) {
                                addToken( 709, i, i + 2 );
                                i++;
                                break;
                            }
                            if( i + 1 < chars.length && chars[i + 1] == '=' ) {
                                addToken( 710, i, i + 2 );
                                i++;
                                break;
                            }
                            // FALL THROUGH
                        case '>':
                            if( i + 1 < chars.length && chars[i + 1] == '=' ) {
                                addToken( 711, i, i + 2 );
                                i++;
                                break;
                            }
                            // FALL THROUGH
                        case '/':
                            if( i + 1 < chars.length ) {
                                if( chars[i + 1] == '*' ) {
                                    // Returns the index of the closing '/'. The continue bypasses
                                    // the start update below, so start is set here instead.
                                    i = skipBlockComment( chars, i );
                                    inTok = true;
                                    start = i + 1;
                                    continue;
                                } else if( chars[i + 1] == '/' ) {
                                    // Returns the index before the line break, so the next
                                    // iteration reaches the break and the '\n' case still counts
                                    // the line.
                                    i = skipLineComment( chars, i );
                                    inTok = true;
                                    start = i + 1;
                                    continue;
                                }
                            }
                            // FALL THROUGH
                        default:
                            // One-character token typed by its char code, e.g. '(' as 40.
                            addToken( c, i, i + 1 );
                    }
                    // Only a delimiter sets start. The first character of a word relies on this,
                    // since the default case never sets start.
                    start = i + 1;
                    inTok = true;
                    break;
                case '.':
                    // a dot is only valid as part of a number
                    int t = start;
                    // start differs from i only when characters before the dot belong to the
                    // current token, and these must then be digits or '-'.
                    if( t != i ) {
                        // token is t...i-1 (inclusive)
                        for( ; t < i; t++ ) {
                            char currentChar = chars[t];
                            if( (currentChar != '-') && (currentChar < '0' || currentChar > '9') ) {
                                break;
                            }
                        }
                        if( t < i ) {
                            // 1.2.3 fails at its second dot because the first dot already lies in
                            // the token, and a.b fails at its dot.
                            throw invalidCharError( i );
                        }
                    } else {
                        // a leading dot must be followed by a digit
                        if( chars.length <= t + 1 || (chars[t + 1] < '0' || chars[t + 1] > '9') ) {
                            // A dot with no digit after it, as in .x or at the end of input, is
                            // rejected, while .5 passes.
                            throw invalidCharError( i );
                        }
                    }
                    // Leaves inTok and tokentype unchanged, so the dot becomes part of the token
                    // collected around it.
                    break;
                case '}':
                    // readReference consumes references up to their '}', so a '}' reached here has
                    // no opening brace.
                    throw invalidCharError( i );
                default:
                    // characters below '0' are invalid
                    if( c < '0' ) {
                        // Covers characters below '0' that no case above handles, such as '!'.
                        throw invalidCharError( i );
                    }
                    // start of a word
                    if( inTok ) {
                        // first character
                        tnode = getKeywordRoot();
                    } else if( tnode == null ) {
                        // not a keyword
                        tokentype = 0;
                        // The word has already left every keyword path, so it keeps type 0 to its
                        // end.
                        inTok = false;
                        break;
                    }
                    // find a matching keyword
                    char code2 = (char)(c | 32);
                    while( tnode != null && tnode.character != code2 ) {
                        tnode = tnode.sibling;
                    }
                    if( tnode != null ) {
                        // The value is nonzero only where a registered keyword ends: END reads 0,
                        // 0 and then 404, and ENDX drops back to 0 at X.
                        tokentype = tnode.value;
                        tnode = tnode.child;
                    } else {
                        tokentype = 0;
                    }
                    inTok = false;
                    break;
            }
        }

        if( !inTok ) {
            // A word still being collected at the end of input has no delimiter to emit it.
            addTrailingToken( tokentype, start, chars.length );
        }
        // The type 1000 token sits right after the last token. For empty input it sits at 0 and is
        // the only token.
        addEndToken();
        // This inherited list, row count and line start are never reset, so each instance serves
        // one tokenize call.
        return getTokens();
    }

    /**
     * @return the keyword root node
     */
    protected static TokenTrieNode getKeywordRoot() {
        // The root node takes the first keyword's first character when the static block registers
        // it.
        return keywordRoot;
    }
}
