/*
 * Represents literal values in a formula tree: a scalar such as a number, string, boolean, date or
 * null, or an array whose elements are usually other formula nodes. A constant can be built in
 * three ways: from a numeric kind code, which the second constructor maps to a fixed value and
 * type flag; from an arbitrary value, whose type flags are detected from its Java class; or from
 * an array of child nodes. For arrays, getResultType checks that neighbouring element types are
 * compatible and caches their combined flags in typeFlags, and evaluate later reads that cached
 * value to choose the type each element is evaluated to. The remaining methods pass bind, optimize
 * and evaluation-time queries on to array elements, and render the value as formula text through a
 * SqlDialect.
 */
package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.RangeValue;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator.TypeMismatchKind;
import com.inet.report.formula.numeric.BigNumber;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State lives in value, kind and typeFlags. A typeFlags of -1 means the type is not yet known, and
 * getResultType resolves it later only for array constants whose value is a FormulaNode[].
 */
public class FormulaConstant extends BaseFormulaNode implements Serializable {

    private static final long serialVersionUID = 5583093850479803871L;

    /**
     * The value of a constant. For arrays it is an Object[], usually a FormulaNode[].
     */
    Object value;

    /**
     * the kind of this constant
     */
    int kind;

    /**
     * Type flags of the value
     */
    int typeFlags = -1;

    /**
     * Null constant
     */
    static final FormulaConstant NULL_CONSTANT = new FormulaConstant( null, 0, null );

    /**
     * Kind the value constructor gives to every value that is not an Object[]. copy() checks for
     * it to decide whether the copy may keep the type flags its constructor detected.
     */
    public static final int SCALAR_KIND = -2001;

    public static final int BOOL_FALSE_CODE = 2000;

    public static final int BOOL_TRUE_CODE = 2001;

    public static final int PI_CODE = 2010;

    public static final int ZERO_INT_CODE = 2011;

    public static final int ONE_CODE = 2020;

    public static final int TWO_CODE = 2021;

    public static final int THREE_CODE = 2022;

    public static final int FOUR_CODE = 2023;

    public static final int FIVE_CODE = 2024;

    public static final int SIX_CODE = 2025;

    public static final int SEVEN_CODE = 2026;

    public static final int CODE_2040 = 2040;

    public static final int CODE_2041 = 2041;

    public static final int CODE_2042 = 2042;

    public static final int CODE_2043 = 2043;

    public static final int CODE_2044 = 2044;

    public static final int CODE_2045 = 2045;

    public static final int CODE_2046 = 2046;

    public static final int CODE_2047 = 2047;

    public static final int CODE_2048 = 2048;

    public static final int CODE_2049 = 2049;

    public static final int CODE_2050 = 2050;

    public static final int CODE_2051 = 2051;

    public static final int CODE_2052 = 2052;

    public static final int CODE_2053 = 2053;

    public static final int CODE_2054 = 2054;

    public static final int CODE_2055 = 2055;

    public static final int CODE_2056 = 2056;

    public static final int CODE_2057 = 2057;

    public static final int CODE_2058 = 2058;

    public static final int CODE_2059 = 2059;

    public static final int CODE_2060 = 2060;

    public static final int CODE_2061 = 2061;

    public static final int CODE_2062 = 2062;

    public static final int CODE_2063 = 2063;

    public static final int CODE_2064 = 2064;

    public static final int CODE_2065 = 2065;

    public static final int CODE_2066 = 2066;

    public static final int CODE_2067 = 2067;

    public static final int CODE_2068 = 2068;

    public static final int CODE_2069 = 2069;

    public static final int CODE_2070 = 2070;

    public static final int CODE_2071 = 2071;

    public static final int CODE_2072 = 2072;

    public static final int CODE_2073 = 2073;

    public static final int CODE_2074 = 2074;

    public static final int CODE_2075 = 2075;

    public static final int CODE_2076 = 2076;

    public static final int CODE_2077 = 2077;

    public static final int CODE_2078 = 2078;

    public static final int CODE_2079 = 2079;

    public static final int CODE_2080 = 2080;

    public static final int CODE_2081 = 2081;

    public static final int CODE_2082 = 2082;

    public static final int CODE_2083 = 2083;

    public static final int CODE_2084 = 2084;

    public static final int CODE_2085 = 2085;

    public static final int CODE_2086 = 2086;

    public static final int CODE_2087 = 2087;

    public static final int CODE_2088 = 2088;

    public static final int CODE_2089 = 2089;

    public static final int CODE_2092 = 2092;

    public static final int CODE_2093 = 2093;

    public static final int CODE_2094 = 2094;

    public static final int CODE_2095 = 2095;

    public static final int CODE_2096 = 2096;

    /**
     * The constant for the null value.
     */
    public static final int NULL_VALUE_CODE = 2091;

    public static final int CODE_2117 = 2117;

    public static final int CODE_2118 = 2118;

    public static final int CODE_2119 = 2119;

    public static final int CODE_2120 = 2120;

    public static final int CODE_2121 = 2121;

    public static final int CODE_2122 = 2122;

    public static final int CODE_2123 = 2123;

    public static final int CODE_2124 = 2124;

    public static final int CODE_2125 = 2125;

    public static final int CODE_2126 = 2126;

    public static final int CODE_2127 = 2127;

    public static final int CODE_2128 = 2128;

    public static final int CODE_2129 = 2129;

    public static final int CODE_2130 = 2130;

    public static final int CODE_2131 = 2131;

    public static final int CODE_2132 = 2132;

    public static final int CODE_2133 = 2133;

    public static final int CODE_2150 = 2150;

    public static final int CODE_2151 = 2151;

    public static final int CODE_2152 = 2152;

    public static final int CODE_2153 = 2153;

    public static final int CODE_2154 = 2154;

    public static final int CODE_2160 = 2160;

    public static final int CODE_2161 = 2161;

    public static final int CODE_2162 = 2162;

    public static final int CODE_2163 = 2163;

    public static final int CODE_2170 = 2170;

    public static final int CODE_2171 = 2171;

    public static final int CODE_2172 = 2172;

    public static final int CODE_2173 = 2173;

    public static final int CODE_2174 = 2174;

    public static final int CODE_2175 = 2175;

    public static final int CODE_2176 = 2176;

    public static final int CODE_2177 = 2177;

    public static final int CODE_2180 = 2180;

    public static final int CODE_2181 = 2181;

    public static final int CODE_2182 = 2182;

    public static final int CODE_2183 = 2183;

    public static final int CODE_2190 = 2190;

    public static final int CODE_2191 = 2191;

    public static final int CODE_2192 = 2192;

    public static final int CODE_2193 = 2193;

    public static final int CODE_2194 = 2194;

    public static final int CODE_2195 = 2195;

    public static final int CODE_2196 = 2196;

    public static final int CODE_2197 = 2197;

    public static final int CODE_2198 = 2198;

    public static final int CODE_2199 = 2199;

    public static final int CODE_2200 = 2200;

    public static final int CODE_2201 = 2201;

    public static final int CODE_2202 = 2202;

    public static final int CODE_2203 = 2203;

    public static final int CODE_2210 = 2210;

    public static final int CODE_2211 = 2211;

    public static final int CODE_2212 = 2212;

    public static final int CODE_2213 = 2213;

    public static final int ROTATE_90_CODE = 2214;

    public static final int ROTATE_180_CODE = 2215;

    public static final int ROTATE_270_CODE = 2216;

    public static final int CODE_2217 = 2217;

    public static final int GLYPH_LEFT = 2218;

    public static final int GLYPH_RIGHT = 2219;

    public static final int GLYPH_DOWN = 2220;

    public static final int GLYPH_UP = 2221;

    public static final int CODE_2222 = 2222;

    public static final int CODE_2223 = 2223;

    public static final int CODE_2224 = 2224;

    public static final int CODE_2225 = 2225;

    public static final int CODE_2226 = 2226;

    public static final int CODE_2227 = 2227;

    public static final int CODE_2228 = 2228;

    public static final int CODE_2229 = 2229;

    public static final int CODE_2230 = 2230;

    public static final int CODE_2231 = 2231;

    public static final int CODE_2232 = 2232;

    public static final int SHORT_FORMAT_CODE = 2233;

    public static final int MEDIUM_FORMAT_CODE = 2234;

    public static final int LONG_FORMAT_CODE = 2235;

    public static final int INTEGER_FORMAT_CODE = 2237;

    public static final int DECIMAL_FORMAT_CODE = 2238;

    public static final int PERCENT_FORMAT_CODE = 2239;

    public static final int SCIENTIFIC_FORMAT_CODE = 2240;

    public static final int ENGINEER_FORMAT_CODE = 2241;

    /**
     * Array of constant
     */
    public static final int CODE_2300 = 2300;

    /**
     * Kind for a null literal. The kind constructor gives it and EMPTY a null value with flag
     * 2048, the same flag the value constructor assigns to null. When tracing at depth 1,
     * getResultType throws for this kind.
     */
    public static final int NULL = 2400;

    public static final int EMPTY = 2500;

    /**
     * Boxed once, so every PI_CODE constant shares the same Double instance.
     */
    private static final Double PI_VALUE = Double.valueOf( Math.PI );

    /**
     * Shared boxed values for kinds CODE_2117 to CODE_2133. Most of them lie outside the -128 to
     * 127 range that Integer autoboxing caches, so without these fields each constant would box
     * its own copy.
     */
    private static final Integer ZERO_BOXED = 0;

    private static final Integer COLOR_128 = 128;

    private static final Integer COLOR_32768 = 32768;

    private static final Integer COLOR_32896 = 32896;

    private static final Integer COLOR_8388608 = 8388608;

    private static final Integer COLOR_8388736 = 8388736;

    private static final Integer COLOR_8421376 = 8421376;

    private static final Integer COLOR_8421504 = 8421504;

    private static final Integer COLOR_12632256 = 12632256;

    private static final Integer COLOR_255 = 255;

    private static final Integer COLOR_65280 = 65280;

    private static final Integer COLOR_65535 = 65535;

    private static final Integer COLOR_16711680 = 16711680;

    private static final Integer COLOR_16711935 = 16711935;

    private static final Integer COLOR_16776960 = 16776960;

    private static final Integer COLOR_16777215 = 16777215;

    private static final Integer MINUS_ONE_BOXED = Integer.valueOf( -1 );

    /**
     * Set through setFlagged and carried over by copy(). It reaches dialect.formatLiteral only
     * when this constant's own value is a String, because nested nodes and array elements are
     * formatted with false.
     */
    private boolean flagged;

    /**
     * @param location position in the formula for the expression
     */
    public FormulaConstant( FormulaNode[] children, SourceRange location ) {
        super( location );
        // typeFlags is left at -1 so that getResultType derives the array type from the children
        // on its first call.
        kind = CODE_2300;
        value = children;
    }

    /**
     * @param kind of constant
     * @param location position in the formula for the expression
     */
    public FormulaConstant( int kind, SourceRange location ) {
        super( location );
        this.kind = kind;
        // Most kinds map to boxed Integers. The exceptions are PI_CODE (a Double), the two boolean
        // codes, the format codes (Strings), and NULL, EMPTY and NULL_VALUE_CODE (null). Several
        // kinds share a value, for example CODE_2041, CODE_2043 and CODE_2047 all give 1, so only
        // the kind field tells them apart, and getKind exposes it.
        switch( kind ) {
            case NULL:
            case EMPTY:
                value = null;
                // 2048 is the same flag the value constructor assigns to a null value.
                typeFlags = 2048;
                break;
            case PI_CODE:
                value = PI_VALUE;
                break;
            case BOOL_FALSE_CODE:
                value = Boolean.FALSE;
                // 8 is the flag the value constructor detects for Boolean values.
                typeFlags = 8;
                break;
            case BOOL_TRUE_CODE:
                value = Boolean.TRUE;
                typeFlags = 8;
                break;
            case ZERO_INT_CODE:
                value = 0;
                break;
            case ONE_CODE:
                value = 1;
                break;
            case TWO_CODE:
                value = 2;
                break;
            case THREE_CODE:
                value = 3;
                break;
            case FOUR_CODE:
                value = 4;
                break;
            case FIVE_CODE:
                value = 5;
                break;
            case SIX_CODE:
                value = 6;
                break;
            case SEVEN_CODE:
                value = 7;
                break;
            case CODE_2040:
                value = 0;
                break;
            case CODE_2041:
                value = 1;
                break;
            case CODE_2042:
                value = 2;
                break;
            case CODE_2043:
                value = 1;
                break;
            case CODE_2044:
                value = 2;
                break;
            case CODE_2045:
                value = 3;
                break;
            case CODE_2046:
                value = 0;
                break;
            case CODE_2047:
                value = 1;
                break;
            case CODE_2048:
                value = 2;
                break;
            case CODE_2049:
                value = 0;
                break;
            case CODE_2050:
                value = 1;
                break;
            case CODE_2051:
                value = 2;
                break;
            case CODE_2052:
                value = 3;
                break;
            case CODE_2053:
                value = 4;
                break;
            case CODE_2054:
                value = 0;
                break;
            case CODE_2055:
                value = 1;
                break;
            case CODE_2056:
                value = 2;
                break;
            case CODE_2057:
                value = 0;
                break;
            case CODE_2058:
                value = 1;
                break;
            case CODE_2059:
                value = 2;
                break;
            case CODE_2060:
                value = 0;
                break;
            case CODE_2061:
                value = 1;
                break;
            case CODE_2062:
                value = 2;
                break;
            case CODE_2063:
                value = 0;
                break;
            case CODE_2064:
                value = 1;
                break;
            case CODE_2065:
                value = 2;
                break;
            case CODE_2066:
                value = 0;
                break;
            case CODE_2067:
                value = 1;
                break;
            case CODE_2068:
                value = 2;
                break;
            case CODE_2069:
                value = 3;
                break;
            case CODE_2070:
                value = 4;
                break;
            case CODE_2071:
                value = 0;
                break;
            case CODE_2072:
                value = 1;
                break;
            case CODE_2073:
                value = 0;
                break;
            case CODE_2074:
                value = 1;
                break;
            case CODE_2075:
                value = 0;
                break;
            case CODE_2076:
                value = 1;
                break;
            case CODE_2077:
                value = 2;
                break;
            case CODE_2078:
                value = 1;
                break;
            case CODE_2079:
                value = 0;
                break;
            case CODE_2080:
                value = 2;
                break;
            case CODE_2081:
                value = 1;
                break;
            case CODE_2082:
                value = 0;
                break;
            case CODE_2083:
                value = 2;
                break;
            case CODE_2084:
                value = 1;
                break;
            case CODE_2085:
                value = 0;
                break;
            case CODE_2086:
                value = 0;
                break;
            case CODE_2087:
                value = 1;
                break;
            case CODE_2088:
                value = 2;
                break;
            case CODE_2089:
                value = 3;
                break;
            // Unlike NULL and EMPTY, this case sets no type flag, and the fallback after the
            // switch skips null values, so this kind keeps typeFlags at -1.
            case NULL_VALUE_CODE:
                value = null;
                break;
            case CODE_2092:
                value = 0;
                break;
            case CODE_2093:
                value = 1;
                break;
            case CODE_2094:
                value = 2;
                break;
            case CODE_2095:
                value = 3;
                break;
            case CODE_2096:
                value = 4;
                break;
            case CODE_2117:
                value = ZERO_BOXED;
                break;
            case CODE_2118:
                value = COLOR_128;
                break;
            case CODE_2119:
                value = COLOR_32768;
                break;
            case CODE_2120:
                value = COLOR_32896;
                break;
            case CODE_2121:
                value = COLOR_8388608;
                break;
            case CODE_2122:
                value = COLOR_8388736;
                break;
            case CODE_2123:
                value = COLOR_8421376;
                break;
            case CODE_2124:
                value = COLOR_8421504;
                break;
            case CODE_2125:
                value = COLOR_12632256;
                break;
            case CODE_2126:
                value = COLOR_255;
                break;
            case CODE_2127:
                value = COLOR_65280;
                break;
            case CODE_2128:
                value = COLOR_65535;
                break;
            case CODE_2129:
                value = COLOR_16711680;
                break;
            case CODE_2130:
                value = COLOR_16711935;
                break;
            case CODE_2131:
                value = COLOR_16776960;
                break;
            case CODE_2132:
                value = COLOR_16777215;
                break;
            case CODE_2133:
                value = MINUS_ONE_BOXED;
                break;
            case CODE_2150:
                value = 0;
                break;
            case CODE_2151:
                value = 1;
                break;
            case CODE_2152:
                value = 2;
                break;
            case CODE_2153:
                value = 3;
                break;
            case CODE_2154:
                value = 4;
                break;
            case CODE_2160:
                value = 0;
                break;
            case CODE_2161:
                value = 1;
                break;
            case CODE_2162:
                value = 2;
                break;
            case CODE_2163:
                value = 3;
                break;
            case CODE_2170:
                value = 0;
                break;
            case CODE_2171:
                value = 1;
                break;
            case CODE_2172:
                value = 2;
                break;
            case CODE_2173:
                value = 3;
                break;
            case CODE_2174:
                value = 4;
                break;
            case CODE_2175:
                value = 1;
                break;
            case CODE_2176:
                value = 2;
                break;
            case CODE_2177:
                value = 3;
                break;
            case CODE_2180:
                value = 0;
                break;
            case CODE_2181:
                value = 1;
                break;
            case CODE_2182:
                value = 2;
                break;
            case CODE_2183:
                value = 3;
                break;
            case CODE_2190:
                value = 0;
                break;
            case CODE_2191:
                value = 1;
                break;
            case CODE_2192:
                value = 2;
                break;
            case CODE_2193:
                value = 1;
                break;
            case CODE_2194:
                value = 0;
                break;
            case CODE_2195:
                value = 3;
                break;
            case CODE_2196:
                value = 2;
                break;
            case CODE_2197:
                value = 0;
                break;
            case CODE_2198:
                value = 1;
                break;
            case CODE_2199:
                value = 2;
                break;
            case CODE_2200:
                value = 3;
                break;
            case CODE_2201:
                value = 0;
                break;
            case CODE_2202:
                value = 1;
                break;
            case CODE_2203:
                value = 2;
                break;
            case CODE_2210:
                value = 0;
                break;
            case CODE_2211:
                value = 1;
                break;
            case CODE_2212:
                value = 2;
                break;
            case CODE_2213:
                value = 0;
                break;
            case ROTATE_90_CODE:
                value = 90;
                break;
            case ROTATE_180_CODE:
                value = 180;
                break;
            case ROTATE_270_CODE:
                value = 270;
                break;
            case CODE_2217:
                value = 0;
                break;
            case GLYPH_LEFT:
                value = 2;
                break;
            case GLYPH_RIGHT:
                value = 1;
                break;
            case GLYPH_DOWN:
                value = 3;
                break;
            case GLYPH_UP:
                value = 4;
                break;
            case CODE_2222:
                value = 0;
                break;
            case CODE_2223:
                value = 3;
                break;
            case CODE_2224:
                value = 1;
                break;
            case CODE_2225:
                value = 0;
                break;
            case CODE_2226:
                value = 3;
                break;
            case CODE_2227:
                value = 1;
                break;
            case CODE_2228:
                value = 2;
                break;
            case CODE_2229:
                value = 3;
                break;
            case CODE_2230:
                value = 4;
                break;
            case CODE_2231:
                value = 5;
                break;
            case CODE_2232:
                value = 6;
                break;
            case SHORT_FORMAT_CODE:
                value = "short";
                // 11 is the flag the value constructor detects for String values.
                typeFlags = 11;
                break;
            case MEDIUM_FORMAT_CODE:
                value = "medium";
                typeFlags = 11;
                break;
            case LONG_FORMAT_CODE:
                value = "long";
                typeFlags = 11;
                break;
            case INTEGER_FORMAT_CODE:
                value = "integer";
                typeFlags = 11;
                break;
            case DECIMAL_FORMAT_CODE:
                value = "decimal";
                typeFlags = 11;
                break;
            case PERCENT_FORMAT_CODE:
                value = "percent";
                typeFlags = 11;
                break;
            case SCIENTIFIC_FORMAT_CODE:
                value = "scientific";
                typeFlags = 11;
                break;
            case ENGINEER_FORMAT_CODE:
                value = "engineer";
                typeFlags = 11;
                break;
            // An unknown kind keeps a null value and typeFlags -1.
            default:
                break;
        }
        // The non-null values still untyped at this point are the boxed Integers and PI's Double.
        // They receive 6, the flag the value constructor gives a Number that BigNumber.isDecimal
        // does not accept.
        if( typeFlags == -1 && value != null ) {
            typeFlags = 6;
        }
    }

    /**
     * @param value null, a FormulaNode, an Integer or Double or String or Boolean, BigDecimal, BigInteger, an array of
     *            FormulaNode
     * @param type the type flags, -1 or 0 to detect them from the value
     * @param location position in the formula for the expression
     */
    public FormulaConstant( Object value, int type, SourceRange location ) {
        super( location );
        // Only the array test decides the kind. Type detection below has no array case, so an
        // Object[] passed with type -1 or 0 gets 1024, and getResultType returns that as is
        // instead of deriving it from the elements.
        if( value instanceof Object[] ) {
            kind = CODE_2300;
        } else {
            kind = SCALAR_KIND;
        }
        typeFlags = type;
        this.value = value;
        // -1 and 0 both request detection, and any other type is stored without checking. The
        // tests run in order: Boolean, non-decimal Number, java.sql.Date, Time, Timestamp,
        // decimal, String, other object, null. A Number that BigNumber.isDecimal accepts therefore
        // skips the second branch and gets 7 from the sixth. For example, a String gives 11 and
        // null gives 2048.
        if( type == -1 || type == 0 ) {
            if( value instanceof Boolean ) {
                typeFlags = 8;
            } else if( value instanceof Number && !BigNumber.isDecimal( value ) ) {
                typeFlags = 6;
            } else if( value instanceof Date ) {
                typeFlags = 9;
            } else if( value instanceof Time ) {
                typeFlags = 10;
            } else if( value instanceof Timestamp ) {
                typeFlags = 15;
            } else if( BigNumber.isDecimal( value ) ) {
                typeFlags = 7;
            } else if( value instanceof String ) {
                typeFlags = 11;
            } else if( value != null ) {
                typeFlags = 1024; // any other object
            } else {
                typeFlags = 2048;
            }
        }
    }

    @Override
    public int getResultType( EvalContext context ) throws ReportException2 {
        // Only array constants holding a FormulaNode[] with type still -1 are resolved here. The
        // result is stored in typeFlags, so later calls skip the check and return the cached
        // value.
        if( kind == CODE_2300 && typeFlags == -1 && value instanceof FormulaNode[] ) {
            // An empty array returns 256, the bit added to every computed array type below, and
            // does not cache it.
            if( ((FormulaNode[])value).length == 0 ) {
                return 256;
            }
            // Each neighbouring pair must share a type, differ by exactly 128 in either direction,
            // or include 2048; otherwise a mismatch naming element x + 1 is thrown. For example,
            // types 6 and 134 pass, while 6 and 11 fail at index 1. Each inner element's type is
            // queried twice, once as the left and once as the right of a pair.
            for( int x = 0; x < ((FormulaNode[])value).length - 1; x++ ) {
                int type = ((FormulaNode[])value)[x].getResultType( context );
                int nextType = ((FormulaNode[])value)[x + 1].getResultType( context );
                if( type != nextType && type - 128 != nextType //
                    && type != nextType - 128 //
                    && type != 2048 && nextType != 2048 ) {
                    throw DateTimeFunctions.typeMismatch( x + 1, new int[] { type }, nextType, getLocation(), this,
                        TypeMismatchKind.array );
                }
            }
            // ORs all element types together and adds 256. Children of types 6 and 6 give 262; 6
            // and 134 give 134 | 256 = 390, because 134 already contains the bits of 6.
            int type = 0;
            FormulaNode[] array = (FormulaNode[])value;
            for( int i = 0; i < array.length; i++ ) {
                int childType = array[i].getResultType( context );
                type |= childType;
            }
            typeFlags = type | 256;
            return typeFlags;
        } else if( kind == NULL && context != null && context.isTracing() ) {
            if( context.getDepth() == 1 ) {
                throw FormulaException.create( ErrorCode.NoDefaultAvailable, getLocation(),
                    FormulaEngine2.describeType( typeFlags ) );
            }
        }
        return typeFlags;
    }

    @Override
    public Object evaluate( EvalContext context ) throws ReportException2 {
        // Only array kinds do work per call; every scalar falls through and returns the stored
        // value unchanged.
        if( kind == CODE_2300 ) {
            // An Object[] that is not a FormulaNode[] is returned as the same array, and its
            // elements are not evaluated.
            Object[] array = (Object[])value;
            if( value instanceof FormulaNode[] ) {
                Object[] result = new Object[array.length];
                // Removes the 256 bit to get the element type cached by getResultType. If
                // getResultType has not run, typeFlags is still -1, and -1 & ~256 = -257 fails the
                // range test below.
                final int type = typeFlags & ~256;
                FormulaNode[] children = (FormulaNode[])value;
                // context must not be null here. The cached type is used directly at depth 0
                // outside debug mode, or whenever it lies strictly between 0 and 256; otherwise a
                // majority type is computed.
                int depth = context.getDepth();
                if( ((depth == 0 && !context.isDebug()))
                    || (type < 256 && type > 0) ) {
                    // do nothing all is fine because the type is known
                } else {
                    // determine the most frequent element type to convert all elements to
                    Map<Integer, Integer> typeRatings = new HashMap<>();
                    // Counts how many non-null elements report each type from 1 to 255. For
                    // example, element types 6, 6, 11 give {6=2, 11=1}; an element reporting 2048
                    // or a type with the 256 bit is not counted.
                    for( int i = 0; i < result.length; i++ ) {
                        if( children[i] != null ) {
                            int childType = children[i].getResultType( context );
                            if( childType < 256 && childType > 0 ) {
                                Integer intType = Integer.valueOf( childType );
                                Integer rate = typeRatings.get( intType );
                                if( rate != null ) {
                                    typeRatings.put( intType, Integer.valueOf( rate.intValue() + 1 ) );
                                } else {
                                    typeRatings.put( intType, Integer.valueOf( 1 ) );
                                }
                            }
                        }
                    }
                    int mostFrequentType = -1;
                    int counter = -1;
                    Set<Map.Entry<Integer, Integer>> entries = typeRatings.entrySet();
                    // Picks the type with the highest count. Only a strictly greater count
                    // replaces the current pick, so on a tie the winner depends on HashMap
                    // iteration order.
                    for( Map.Entry<Integer, Integer> entry : entries ) {
                        if( entry.getValue().intValue() > counter ) {
                            mostFrequentType = entry.getKey().intValue();
                            counter = entry.getValue().intValue();
                        }
                    }
                    int found = mostFrequentType;
                    // No element had a type in range, for example every child reported 2048. The
                    // loop after this block then evaluates with the stripped cached type instead.
                    if( found >= 256 || found < 0 ) {
                        // no real type so there is no chance to use it for conversions, so ignore it
                    } else {
                        final int search = found;
                        for( int i = 0; i < result.length; i++ ) {
                            // Every element is evaluated with the majority type as its target, so
                            // with types 6, 6, 11 the third element is also evaluated for type 6.
                            result[i] = DateTimeFunctions.evaluate( children[i], getLocation(), search, context );
                        }
                        return result;
                    }
                }
                // Reached when the cached type was accepted above, or when no majority type was
                // found.
                for( int i = 0; i < result.length; i++ ) {
                    result[i] = DateTimeFunctions.evaluate( children[i], getLocation(), type, context );
                }
                return result;
            } else {
                return array;
            }
        }

        return value;
    }

    @Override
    public void setEvalTime( EvalContext context, int seconds ) {
        // nothing to do for a constant
    }

    /**
     * Returns the maxValue of the depended arguments
     * 
     * @see com.inet.report.formula.FormulaNode#getEvalTime(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2 {
        // Scalars, including null values, return 0.
        if( value != null && kind == CODE_2300 ) {
            int max = 0;
            int len = ((Object[])value).length;
            for( int i = 0; i < len; i++ ) {
                // Elements that are not FormulaNodes add nothing, so an array with no node
                // elements also returns 0.
                Object obj = ((Object[])value)[i];
                if( obj instanceof FormulaNode ) {
                    int evalTime = ((FormulaNode)obj).getEvalTime( context );
                    if( evalTime > max ) {
                        max = evalTime;
                    }
                }
            }
            return max;
        }
        return 0;
    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        // Arrays print in brackets with String.valueOf of each element, comma-separated, e.g.
        // [1,2]; a null array prints []. Scalars print String.valueOf(value), so a null value
        // prints null. This differs from formatObject, which uses parentheses for arrays.
        String result = "";
        if( kind == CODE_2300 ) {
            Object[] array = (Object[])value;
            result += "[";
            if( array != null ) {
                for( int i = 0; i < array.length; i++ ) {
                    result += String.valueOf( array[i] );
                    if( i != array.length - 1 ) {
                        result += ",";
                    }
                }
            }
            result += "]";
        } else {
            result = String.valueOf( value );
        }

        return result;
    }

    /**
     * @see com.inet.report.formula.FormulaNode#toFormulaString(com.inet.report.formula.EvalContext,
     *      com.inet.report.h.dialect.SqlDialect, boolean, boolean)
     */
    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean nonJavaEscapedString,
            boolean noDate ) throws ReportException2 {
        // A null value whose flags carry the 256 bit that getResultType adds for arrays, or the
        // 128 bit, is refused as a conversion error instead of being written as null.
        if( value == null && ((typeFlags & 0x100) != 0 || (typeFlags & 0x80) != 0) ) {
            throw DateTimeFunctions.conversionErrorAt( getLocation() );
        }
        try {
            // The node's own flag is passed here. It affects only a top-level String value, since
            // nested nodes are formatted with false.
            return formatObject( value, context, dialect, isFlagged() );
        } catch( FormulaException e ) {
            // Errors from nested formatting are re-anchored to this node's location. Other
            // ReportException2 types propagate unchanged.
            e.setPosition( getLocation() );
            throw e;
        }
    }

    /**
     * Formats a object, used by the toFormulaString
     * 
     * @param object the evaluated object
     * @param context the current evaluation context
     * @param dialect the sql dialect
     * @return a string which is correct formula code
     * @throws ReportException2 thrown if something goes wrong
     */
    public static String formatValue( Object object, EvalContext context, SqlDialect dialect )
            throws ReportException2 {
        // Starts with the flag false, so dialect.formatLiteral receives false for any String
        // reached through this entry point.
        return formatObject( object, context, dialect, false );
    }

    private static String formatObject( Object object, EvalContext context, SqlDialect dialect, boolean nonJavaEscapedString )
            throws ReportException2 {
        StringBuilder str = null;
        // Branch order matters. java.sql.Date, Time and Timestamp all extend java.util.Date, so
        // they must be tested before the generic java.util.Date branch, and java.sql.Date comes
        // first of the three.
        if( object == null ) {
            str = new StringBuilder( "null" );
        } else if( object instanceof FormulaNode ) {
            // Only RangeValue and FormulaConstant nodes can be embedded directly, and any other
            // node type raises a conversion error. Elements inside an Object[] are handled
            // separately below by their own toFormulaString.
            if( object instanceof RangeValue ) {
                str = new StringBuilder( ((FormulaNode)object).toFormulaString( context, dialect, false, false ) );
            } else if( object instanceof FormulaConstant ) {
                str =
                    new StringBuilder( ((FormulaConstant)object).toFormulaString( context, dialect, false, false ) );
            } else {
                throw DateTimeFunctions.conversionError();
            }
        } else if( object instanceof String ) {
            // Quoting and escaping of strings are left to the dialect.
            str = new StringBuilder( dialect.formatLiteral( (String)object, nonJavaEscapedString ) );
        } else if( object instanceof java.sql.Date ) {
            // Dates and timestamps use the JDBC escape forms {d '...'} and {ts '...'}, with the
            // value's own toString inside the quotes.
            str = new StringBuilder( "{d '" + object + "'}" );
        } else if( object instanceof Time ) { // keep in mind Time is sub class of java.util.Date
            // Time uses a convert call rather than a JDBC escape.
            str = new StringBuilder( "convert(datetime, '" + object + "')" );
        } else if( object instanceof Timestamp ) {
            str = new StringBuilder( "{ts '" + object + "'}" );
        } else if( object instanceof java.util.Date ) {
            // A plain java.util.Date is wrapped in a Timestamp of the same millisecond value, so
            // it prints in the timestamp escape form.
            str = new StringBuilder( "{ts '" + new Timestamp( ((java.util.Date)object).getTime() ) + "'}" );
        } else if( object instanceof Boolean ) {
            // The dialect supplies the boolean literal text.
            str = new StringBuilder( dialect.booleanLiteral( ((Boolean)object).booleanValue() ) );
        } else if( object instanceof Object[] ) {
            // Arrays render as a parenthesised, comma-separated list. For example, two Integer
            // elements 1 and 2 give (1,2). Non-node elements recurse through formatValue, so
            // nested arrays get their own parentheses.
            str = new StringBuilder( "(" );
            for( int i = 0; i < ((Object[])object).length; i++ ) {
                if( i > 0 ) {
                    str.append( ',' );
                }
                Object sub = ((Object[])object)[i];
                if( sub instanceof FormulaNode ) {
                    str.append( ((FormulaNode)sub).toFormulaString( context, dialect, false, false ) );
                } else {
                    str.append( formatValue( sub, context, dialect ) );
                }
            }
            str.append( ')' );
        } else {
            // Numbers and any other object use toString; for example, Integer 5 gives 5.
            str = new StringBuilder( object.toString() );
        }
        return str.toString();
    }

    /**
     * Copies this node
     */
    @Override
    BaseFormulaNode copy() {
        // The constructor re-detects flags only when typeFlags is -1 or 0. For every kind other
        // than SCALAR_KIND, the original flags are restored afterwards, so a NULL_VALUE_CODE
        // constant keeps -1 instead of becoming 2048, and an unresolved array keeps -1 instead of
        // 1024.
        FormulaConstant copy = new FormulaConstant( this.value, typeFlags, getLocation() );
        if( kind != SCALAR_KIND ) {
            copy.typeFlags = this.typeFlags;
        }
        copy.flagged = this.flagged;
        // The constructor chose the kind from the value alone, so the original kind is written
        // back, which keeps codes such as BOOL_TRUE_CODE.
        copy.kind = kind;
        if( this.value instanceof Object[] ) {
            Object[] array = (Object[])this.value;
            // Shallow copy: the array is new, so optimize2 on the copy replaces elements without
            // touching the original, but the element nodes themselves are shared.
            copy.value = Arrays.copyOf( array, array.length );
        }
        return copy;
    }

    /**
     * @see com.inet.report.formula.FormulaNode#optimize(com.inet.report.formula.EvalContext)
     */
    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2 {
        // Replaces each node element in place with its optimized form and returns this same node;
        // the constant itself is never replaced by another node.
        if( this.value instanceof Object[] ) {
            Object[] array = (Object[])this.value;
            for( int i = 0; i < array.length; i++ ) {
                if( array[i] instanceof FormulaNode ) {
                    array[i] = ((FormulaNode)array[i]).optimize( context );
                }
            }
        }
        return this;
    }

    /**
     * @see com.inet.report.formula.FormulaNode#bind(com.inet.report.formula.EvalContext)
     */
    @Override
    public void bind( EvalContext context ) throws ReportException2 {
        // Binds each node element so that array members are bound together with the constant.
        // Scalars and a null array have nothing to bind.
        if( kind == CODE_2300 && this.value != null ) {
            Object[] array = (Object[])this.value;
            for( int i = 0; i < array.length; i++ ) {
                if( array[i] instanceof FormulaNode ) {
                    ((FormulaNode)array[i]).bind( context );
                }
            }
        }
    }

    /**
     * Sets the flag that is passed to the dialect when string literals of this constant are formatted.
     * 
     * @param flagged the new flag value
     */
    public void setFlagged( boolean flagged ) {
        this.flagged = flagged;
    }

    /**
     * Returns the flag that is passed to the dialect when string literals of this constant are formatted.
     * 
     * @return the flag value
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Returns true if this formula is an array
     * 
     * @return true for an array of formula
     */
    public boolean isArray() {
        // Also true for an array constant whose value is null, as when the array constructor
        // receives null children.
        return kind == CODE_2300;
    }

    @Override
    public FormulaTreeNode[] getChildren() {
        // Returns null, not an empty array, for scalars and when addChildren collects nothing from
        // the elements.
        if( value instanceof Object[] ) {
            List<Object> list = new ArrayList<>();
            addChildren( (Object[])value, list );
            if( list.size() > 0 ) {
                return list.toArray( new FormulaTreeNode[list.size()] );
            }
        }
        return null;
    }

    /**
     * Returns the kind of this constant
     * 
     * @return the kind of value
     */
    public int getKind() {
        return kind;
    }
}
