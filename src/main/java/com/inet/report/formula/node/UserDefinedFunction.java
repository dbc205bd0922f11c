package com.inet.report.formula.node;

import com.inet.report.RangeValue;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.expander.FunctionInfo;
import com.inet.report.formula.expander.MethodFunction;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.SqlDialect;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base class used for calls to user defined functions. (Methods in java-classes that can be called from formulas)
 * <br>
 * To find a method in a class the math on name *and* the parameters are used. Overloading is possible and the correct method is found
 * by matching the parameters.
 * <br>
 * The following parameters apply for matching:
 * <pre>
 * Parameter (report) <=> Parameter (method)
 * <p>
 * string <=> java.lang.String
 * number <=> java.lang.Number
 * boolean <=> java.lang.Boolean
 * date <=> java.sql.Date
 * date-time <=> java.sql.Timestamp
 * time <=> java.sql.Time
 * String[] <=> String[]
 * Number[] <=> Number[]
 * range <=> com.inet.report.RangeValue
 * array with 0 elements <=> zero length (<=typeless) parameter
 * <p>
 * primitive Number (0-9) <=> java.lang.Number(Integer.class.isPrimitiv=true)
 * null (not assigned) <=> java.lang.Object
 * null (explicit) <=> java.lang.Object
 * </pre>
 * <p>
 * The parameter matching will check explicit null values to best fitting method but uninitialized variables will be matched to the
 * next available method. If no method is found to otherwise compatible then the best match is chosen and null will be passed to that
 * method.
 * <p>
 */
public class UserDefinedFunction extends BaseFormulaNode {
  // Score table for type matching

  private static final int  MATCH_EXACT       = 5; // parameter types are exactly equivalent.
  private static final int  MATCH_WIDENING    = 4; // parameter types are different but widening can be used
                                                   // to map it.
  private static final int  MATCH_CONVERTIBLE = 3; // parameter types are convertible (a time value to a timestamp)
  private static final int  MATCH_LOOSE       = 2; // parameter types are object
  private static final int  MATCH_WEAK        = 1; // matching to null might succeed but is weak.
  private static final int  MATCH_NONE        = 0; // matching is impossible.

  /**
   * All method definitions that match the method name and number of parameters of the given function.
   */
  private ArrayList<FunctionInfo> candidates;

  // Primitive types mapped to their wrapper classes

  private static final Map<Class<?>, Class<?>> primitiveWrappers = new HashMap<Class<?>, Class<?>>() {
    {
      put( byte.class, Byte.class );
      put( short.class, Short.class );
      put( int.class, Integer.class );
      put( long.class, Long.class );
      put( float.class, Float.class );
      put( double.class, Double.class );
      put( boolean.class, Boolean.class );
      put( char.class, Character.class );
    }
  };

  // Argument expressions

  private FormulaNode[]                                      argExprs;
  /**
   * -1 marks an argument slot with no expression.
   */
  private int[]                                              argTypes;                    // Result types of argExprs
  private boolean                                            typesResolved            = false;

  // The selected java method that we call to evaluate itself

  private FunctionInfo                                       selected;                    // The method selected
  private FunctionInfo                                       fallback;                    // The method that is the most specific for the given set of arguments.
  /**
   * -1 means getResultType has not yet chosen a fallback.
   */
  private int                                                fallbackScore            = -1; // The matching score for the fallback method

  /**
   * Constructs a function formula node from a given set of method signatures. Method signatures includes reference to the method itself
   * and the argument types.
   * 
   * @param functions The list of alternative methods.
   * @param argExprs The functions arguments
   * @param loc The location of the functions identifier.
   * @throws ReportException2 if no method has a matching number of parameters
   */
  public UserDefinedFunction( List<FunctionInfo> functions, FormulaNode[] argExprs, SourceRange loc ) throws ReportException2 {
    super( loc );
    candidates = new ArrayList<FunctionInfo>();
    // A null argument array is treated as a call with no arguments.
    if( argExprs == null ) {
      this.argExprs = new FormulaNode[0];
      argTypes = new int[0];
    } else {
      this.argExprs = argExprs;
      this.argTypes = new int[argExprs.length];
    }
    if( functions.size() > 0 ) {
      // Accept only the definitions with the same number of parameters
      for( FunctionInfo f : functions ) {
        // A null list of type codes counts as a method with no parameters.
        int ct = (f.getParameterTypeCodes() != null) ? f.getParameterTypeCodes().length : 0;
        if( ct == this.argExprs.length ) //Same amount of arguments
        {
          candidates.add( f );
        }
      }
      // The error names the first supplied function, because no candidate exists to name.
      if( candidates.size() == 0 ) { // No method with a matching number of parameters
        throw com.inet.report.formula.functions.FormulaException.create( ErrorCode.IncorrectNumberOfParameters, false, null, new Object[]{ functions.get( 0 ).getName() } );
      }
    } else {
      // The error is reported but not thrown, so the node is built with no candidates.
      ReportHelper.error( new ReportException2( "No Methods provided for user defined function" + loc, 40 ) );
    }
  }

  /**
   * Used only by copy, which fills every field itself.
   */
  private UserDefinedFunction() {
  }

  /*
     * Methods from FormulaNode
     */

  /**
   * Evaluates the function and calls the internal java method defined for this function.
   */
  @Override
  public Object evaluate( EvalContext context ) throws ReportException2 {
    try {
      // The resolved type codes only refine the scoring of null arguments, so a failure is
      // ignored.
      resolveArgTypes( context );
    } catch( ReportException2 e ) {
      // ignored, the argument types are only used to improve the method matching
    } finally {
      // Set in finally so that a failed resolution is never retried. Slots that were not reached
      // keep type code 0.
      typesResolved = true;
    }
    // Prepare evaluated function arguments
    Object[] args = new Object[argExprs.length];
    for( int i = 0; i < argExprs.length; i++ ) {
      if( argExprs[i] == null ) {
        continue;
      }
      Object ev = argExprs[i].evaluate( context );
      if( ev == null ) {
        // Do nothing when null returns - to help the matching the hierarchy
      } else if( ev instanceof FormulaNode ) {
        // Any other FormulaNode result that is not a RangeValue also leaves args[i] as null.
        if( ( ev instanceof FormulaConstant ) && ( ( (FormulaConstant)ev ).typeFlags == 2400 ) ) {
          // Pass NULL when an empty constant array gets returned. This is
          // the case when NULL is passed as method parameter.
          args[i] = null;
        } else if( ev instanceof RangeValue ) {
          args[i] = ev;
        }
      } else {
        // If it is an array clone it to prevent overwriting of the parameters
        if( ( ev.getClass().isArray() ) && Array.getLength( ev ) > 0 ) {
          // The copy's component type comes from the runtime class of the first element. For
          // example, an Object[] holding Doubles becomes a Double[], and that class is what the
          // scoring below compares. Empty arrays are passed on uncopied.
          Object first = Array.get( ev, 0 );
          Class<?> compType = ev.getClass().getComponentType();
          Object newArray = Array.newInstance( ( first != null && !compType.isPrimitive() ) ? first.getClass() : compType, Array.getLength( ev ) );
          System.arraycopy( ev, 0, newArray, 0, Array.getLength( ev ) );
          ev = newArray;
        }
        args[i] = ev;
      }
    }

    // Select appropriate function
    FunctionInfo fi = selected;
    Map<Class<?>, Object> env = null;
    if( fi == null ) {
      // The starting choice is the method picked by getResultType, if it has run. This method is
      // also the one named in error messages when no candidate matches.
      fi = (fallback != null) ? fallback : candidates.get( 0 );
      int bestScore = fallbackScore;
      int bestEnvScore = 0;
      int faulty = 0;
      boolean matched = (bestScore == argTypes.length);
      boolean hasNullArg = false;
      boolean needEnv = false;
      for( FunctionInfo candidate : candidates ) {
        int score = MATCH_EXACT;
        Class<?>[] declaredParams = candidate.getParameterTypes();
        int paramCount = (declaredParams != null) ? declaredParams.length : 0;
        // Zero-argument methods have nothing to score, so only the availability of their
        // environment decides between them.
        if( paramCount == 0 && args.length == 0 ) { //The declared method has no arguments
          // Check if environment instances are stored to fill in method
          // arguments automatically.
          if( env == null ) {
            env = context.getTypeCache();
          }
          int envScore = envScore( candidate, env );
          if( envScore < 0 ) {
            // missing environment instance
            if( bestScore < 0 ) {// Only consider as a match problem
              // in case we haven't found a match.
              needEnv = true;
            }
            continue;
          }
          // Among zero-argument methods, the one needing more injected environment types wins.
          // Because the test is >=, a later candidate with an equal count replaces an earlier one.
          if( envScore >= bestEnvScore ) {
            bestScore = score;
            bestEnvScore = envScore;
            fi = candidate;
          }
          needEnv = false;
          matched = true;
          continue;
        }
        if( declaredParams == null ) {
          continue; //This can continue without problem because the number of arguments is not equal 0
        }
        // Best matching method
        for( int i = 0; i < paramCount; i++ ) {
          // Arguments arrive boxed, so primitive parameters are compared through their wrapper
          // class.
          Class<?> paramType = getPrimitiveWrapper( declaredParams[i] );
          if( args[i] != null ) {
            // Match against java type
            Class<?> valType = args[i].getClass();
            // An identical class keeps the score at MATCH_EXACT without computing a match score.
            if( valType != paramType ) {
              score = Math.min( score, matchScore( valType, paramType ) );
            }
          } else {
            // Match null argument to method definition
            score = Math.min( score, matchScore( argTypes[i] == -1 ? Object.class : classForTypeCode( argTypes[i] ), paramType ) );
            hasNullArg = true;
          }
          if( score == MATCH_NONE ) { // no need to check more arguments
            // bestScore is still -1 only if nothing has been scored yet, so the first failing
            // candidate and its zero-based parameter index are kept for the error message.
            if( score > bestScore && !matched ) {
              bestScore = score;
              fi = candidate;
              faulty = i;
              needEnv = false;
            }
            break;
          }
          // This is the last parameter, so the candidate has been fully scored. Injected
          // environment types are checked only after every parameter is compatible.
          if( i == args.length - 1 ) { //Are there enough parameters available
            if( env == null ) {
              env = context.getTypeCache();
            }
            int envScore = envScore( candidate, env );
            if( envScore < 0 ) {
              // missing environment instance.
              // a) higher score found none matching.
              // b) no match found so far
              if( score > bestScore || !matched ) {
                needEnv = true;
              }
              break;
            }
            // The candidate score is the lowest score over all parameters. A higher score wins. On
            // a tie, the candidate with an equal or larger environment score wins, so a later
            // candidate replaces an earlier one. Until something has matched, any fully scored
            // candidate is taken.
            if( score > bestScore || (score == bestScore && envScore >= bestEnvScore) || !matched ) {
              bestScore = score;
              bestEnvScore = envScore;
              fi = candidate;
            }
            needEnv = false;
            matched = true;
          }
        }
      }
      if( !matched ) {
        // When no candidate matched, null arguments fall back to the getResultType choice. A
        // missing environment instance is reported before a type mismatch.
        if( ( fallback != null ) && hasNullArg ) {
          fi = fallback;
        } else if( needEnv ) {
          throw new ReportException2( "One or more environment instances required by method '" + fi.getName()
              + "' are not available in the current context, at position " + getLocation(), 42 );
        } else {
          throw new ReportException2( "Incorrect parameter type for parameter number " + faulty + " in function '" + fi.getName()
              + "', at position " + getLocation(), 41 );
        }
      } else if( !hasNullArg ) {
        // Arguments are fully typed - the selection is cached. With null
        // arguments the selection is repeated each time this node is executed.
        selected = fi;
      }
    }
    // Perform casts from java.lang.Object to primitive types
    // NOTE: Null arguments do not get cast
    if( args.length > 0 ) {
      Class<?>[] typeDef = fi.getParameterTypes();
      if( typeDef != null ) {
        for( int i = 0; i < args.length; i++ ) {
          if( args[i] == null ) {
            continue;
          }
          args[i] = cast( args[i], typeDef[i] );
        }
      }
    }

    try {
      if( fi instanceof MethodFunction ) {
        MethodFunction d = (MethodFunction)fi;
        // The environment may not have been fetched during scoring, for example when the selection
        // was cached. It is fetched only if the method declares injected types, so setContext can
        // receive null.
        if( d.getInjectedTypes() != null && env == null ) {
          // Initialize environment instances for current context.
          env = context.getTypeCache();
        }

        d.setContext( env );
      }
      return fi.invoke( args );
    } catch( IllegalArgumentException e ) {
      // Every reflective failure is logged, then reported as error 41 naming the function and its
      // position.
      ReportHelper.error( e );
      throw new ReportException2( "Incorrect parameter type in parameters of function '" + fi.getName() + "' at position " + getLocation(),
          41 );
    } catch( IllegalAccessException e ) {
      ReportHelper.error( e );
      throw new ReportException2( "Unable to excute the user defined function '" + fi.getName() + "' at position " + getLocation(), 41 );
    } catch( InvocationTargetException e ) {
      ReportHelper.error( e );
      throw new ReportException2( "Unable to excute the user defined function '" + fi.getName() + "', the method has thrown an exception, at position " + getLocation(), 41 );
    } catch( InstantiationException e ) {
      ReportHelper.error( e );
      throw new ReportException2( "Unable to excute the user defined function '" + fi.getName() + "', the definining class has no default constructor, at position " + getLocation(), 41 );
    }
  }

  /**
   * Returns the java class used for matching a value of the given type code, or <code>null</code> for type code 2048.
   * 
   * @throws ReportException2 if the type code is unknown
   */
  private static Class<?> classForTypeCode( int typeCode ) throws ReportException2 {
    Class<?> cl;
    // The mask removes the array bit 0x100 and the range bit 0x80 before the switch, and both are
    // applied afterwards. For example, 6|0x100 = 262 gives Number[].class and 6|0x80 = 134 gives
    // RangeValue.class.
    switch( typeCode & 0xc1f ) {
      case 6:
        cl = Number.class;
        break;
      case 7:
        cl = Currency.class;
        break;
      case 8:
        cl = Boolean.class;
        break;
      case 9:
        cl = Date.class;
        break;
      case 10:
        cl = Time.class;
        break;
      case 11:
        cl = String.class;
        break;
      case 14:
        cl = byte[].class;
        break;
      case 15:
        cl = Timestamp.class;
        break;
      case 1024:
        cl = Object.class;
        break;
      case 2048:
        return null;
      default:
        throw new ReportException2( "Unknown value type: " + typeCode, 190 );
    }
    if( (typeCode & 0x100) != 0 ) { // array flag
      cl = Array.newInstance( cl, 1 ).getClass();
    }
    // The range flag is checked after the array flag, so a range array still returns
    // RangeValue.class.
    if( (typeCode & 0x80) != 0 ) { // range flag
      return RangeValue.class;
    }
    return cl;
  }

  /**
   * Returns 0 when nothing is injected, and -1 when any injected type is missing from the
   * environment. Otherwise it returns the number of injected types, so a method that uses more of
   * the environment scores higher.
   */
  private int envScore( FunctionInfo candidate, Map<Class<?>, Object> env ) {
    if( !( candidate instanceof MethodFunction ) ) {
      return 0;
    }

    Class<?>[] methodEnv = ( (MethodFunction)candidate ).getInjectedTypes();
    if( methodEnv == null ) {
      // no injected types defined
      return 0;
    }

    if( env == null ) {
      // no environment configured at all.
      return -1;
    }

    for( Class<?> cls : methodEnv ) {
      if( !env.containsKey( cls ) ) {
        // default injected environment instance not configured.
        return -1;
      }
    }

    return methodEnv.length;
  }

  /**
   * Return the formula parser TypeCode-value relating to the given java class. The type code will be combined with the array
   * flag (256) if the given java class represents an array of some sort.
   */
  public static int typeCodeOf( Class<?> cl ) {
    int typeCode = 0;
    if( cl == null ) {
      return 2048;
    }
    if( cl == Void.TYPE ) {
      return typeCode;
    }
    // byte[] keeps its own code, 14, without the array flag. Other arrays add 256 to the code of
    // their component type, for example String[] gives 267 and Integer[] gives 262.
    if( cl.isArray() ) {
      if( cl.equals( byte[].class ) ) {
        return 14;
      }
      typeCode = 256; // array flag
      // Lineralize given class
      cl = cl.getComponentType();
    }
    if( RangeValue.class.isAssignableFrom( cl ) ) {
      typeCode += 128;
    } else if( Number.class.isAssignableFrom( cl ) || ( cl == Color.class ) //Color-Constants can be used if the parameter is a number-array
        || ( cl == Integer.TYPE ) || ( cl == Float.TYPE ) || ( cl == Double.TYPE ) || ( cl == Byte.TYPE ) || ( cl == Short.TYPE )
        || ( cl == Long.TYPE ) ) {
      typeCode += 6;
    } else if( Boolean.class.isAssignableFrom( cl ) || ( cl == Boolean.TYPE ) ) {
      typeCode += 8;
    } else if( Date.class.isAssignableFrom( cl ) ) {
      typeCode += 9;
    } else if( Time.class.isAssignableFrom( cl ) ) {
      typeCode += 10;
    } else if( Timestamp.class.isAssignableFrom( cl ) ) {
      typeCode += 15;
    } else if( String.class.isAssignableFrom( cl ) ) {
      typeCode += 11;
    } else if( byte[].class.isAssignableFrom( cl ) ) {
      typeCode += 14;
    } else if( java.util.Date.class.isAssignableFrom( cl ) ) {
      typeCode += 9;
    } else if( Object.class.isAssignableFrom( cl ) ) {
      typeCode += 1024;
    } else {
      return -1; // Failed mapping
    }
    return typeCode;
  }

  /**
   * Tries to cast a given result item to a geven java type.
   * 
   * @throws ReportException2 if the type cannot be matched.
   */
  public static Object cast( Object arg, Class<?> type ) throws ReportException2 {
    // Arrays are rebuilt element by element with the declared component type. An array value with
    // a non-array parameter, or the reverse, throws 192 or 193.
    if( (arg.getClass()).isArray() && type.isArray() ) {
      Class<?> compType = type.getComponentType();
      int length = Array.getLength( arg );
      Object result = Array.newInstance( compType, length );
      for( int i = 0; i < length; i++ ) {
        Array.set( result, i, convertValue( Array.get( arg, i ), compType ) );
      }
      return result;
    }
    if( arg.getClass().isArray() ) {
      throw new ReportException2( "Unable to cast an Array to non-array", 192 );
    }
    if( type.isArray() ) {
      throw new ReportException2( "Unable to cast a non-array to an array", 193 );
    }
    return convertValue( arg, type );
  }

  /**
   * Convert an object to the type requested. The conversion is done only for the exact target type, widening is not supported.
   * <p>
   * If the object type and the target are not equal then numbers and date/time values are converted where possible.
   * </p>
   * 
   * @param arg the object to convert
   * @param type the requested target type
   * @return the object with the target type
   */
  private static Object convertValue( Object arg, Class<?> type ) {
    if( (arg.getClass() == type) || type == Object.class ) {
      //NOP Object or already the type
    } else if( arg instanceof Number ) {
      Number value = (Number)arg;
      // Numbers are narrowed by the Number accessors, so precision can be lost. For example,
      // Double 3.9 to Integer gives 3, and Long 300 to Byte gives 44.
      if( type == Integer.class || type == Integer.TYPE ) {
        return new Integer( value.intValue() );
      } else if( type == Byte.class || type == Byte.TYPE ) {
        return new Byte( value.byteValue() );
      } else if( type == Long.class || type == Long.TYPE ) {
        return new Long( value.longValue() );
      } else if( type == Short.class || type == Short.TYPE ) {
        return new Short( value.shortValue() );
      } else if( type == Double.class || type == Double.TYPE ) {
        return new Double( value.doubleValue() );
      } else if( type == Float.class || type == Float.TYPE ) {
        return new Float( value.floatValue() );
      } else if( BigNumber.class.isAssignableFrom( type ) ) {
        return BigNumber.fromNumber( value, true );
      }
    } else if( ( arg instanceof Timestamp ) ) {
      // Timestamp conversions keep the millisecond value. Time is tested before Date.
      if( Time.class.isAssignableFrom( type ) ) {
        return new Time( ( (Timestamp)arg ).getTime() );
      } else if( Date.class.isAssignableFrom( type ) ) {
        return new Date( ( (Timestamp)arg ).getTime() );
      }
    } else if( ( arg instanceof Time ) && Timestamp.class.isAssignableFrom( type ) ) {
      return new Timestamp( ( (Time)arg ).getTime() );
    } else if( ( arg instanceof Date ) && Timestamp.class.isAssignableFrom( type ) ) {
      return new Timestamp( ( (Date)arg ).getTime() );
    }
    // Pairs that are not handled are returned unchanged, so any remaining mismatch shows up when
    // the method is invoked.
    return arg;
  }

  /**
   * Returns the matching score for passing a value of the java class clA to a method parameter of the java class clB. The matching
   * rules are described in the class definition.
   * 
   * @param clA java class of a function parameter
   * @param clB java class of a method parameter
   * @return The matching score
   */
  public static int matchScore( Class<?> clA, Class<?> clB ) {
    return matchTypeCodes( typeCodeOf( clA ), typeCodeOf( clB ), clA, clB );
  }

  /**
   * Return a match value for passing a value with the type code typeCodeA to a method parameter with the type code typeCodeB.
   * 
   * @param typeCodeA type code of a function parameter
   * @param typeCodeB type code of a method parameter
   * @param clA java class of a function parameter, <code>null</code> if not known
   * @param clB java class of a method parameter, <code>null</code> if not known
   * @return The score from the scoring table (see description in class definition)
   */
  public static int matchTypeCodes( int typeCodeA, int typeCodeB, Class<?> clA, Class<?> clB ) {
    boolean isArrResult = (typeCodeA & 0x100) > 0;
    boolean isRanResult = (typeCodeA & 0x80) > 0;
    boolean isArrParam = (typeCodeB & 0x100) > 0;
    boolean isRanParam = (typeCodeB & 0x80) > 0;
    // The mask drops the array and range bits, which were compared separately above.
    int tcResult = typeCodeA & 0xc5f;
    int tcParam = typeCodeB & 0xc5f;
    if( (isArrResult != isArrParam) || (isRanResult != isRanParam) ) {
      return MATCH_NONE;
    }
    // Two ranges match exactly whatever their element type.
    if( isRanResult && isRanParam ) {
      return MATCH_EXACT;
    }
    if( tcResult == tcParam ) {
      if( tcResult == 6 ) { // number
        // In getResultType both classes are null, so number codes score MATCH_EXACT there. At
        // evaluation time, Integer to Number scores MATCH_WIDENING, Integer to Long scores
        // MATCH_CONVERTIBLE, and Double to Integer scores MATCH_WEAK.
        if( clA == clB ) {
          return MATCH_EXACT;
        }
        if( ( clA != null ) && Number.class.isAssignableFrom( clA ) && ( clB == java.lang.Number.class ) ) {
          return MATCH_WIDENING;
        } else if( isPrimitiveWidening(clA, clB ) ) {
          return MATCH_CONVERTIBLE;
        }
        return MATCH_WEAK;
      }
      // When only type codes are known (classes null), equal codes score MATCH_WIDENING rather
      // than MATCH_EXACT.
      return ( ( clA != clB ) || clA == null ) ? MATCH_WIDENING : MATCH_EXACT; // If not same - we assume that widening will handle
                                                                               // this
    }
    if( tcResult == 2048 ) {
      return MATCH_EXACT;
    }
    if( tcParam == 1024 ) { // java.lang.Object
      return MATCH_LOOSE;
    }
    // Times - they just need to be converted
    if( ( ( tcResult == 10 ) || ( tcResult == 15 ) ) && ( tcParam == 9 ) ) {
      return MATCH_CONVERTIBLE;
    }
    // Numbers - currency need to be converted
    else if( tcResult == 6 && tcParam == 7 ) {
      return MATCH_CONVERTIBLE;
    }
    return MATCH_NONE;
  }

  /**
   * Checks whether a number of the first java class can be widened to the second java class.
   * 
   * @param clA The java class of the parameter with more weight
   * @param clB The java class of the parameter with less weight.
   * @return true if the type of the second parameter would widen the type of the first, otherwise false.
   */
  private static boolean isPrimitiveWidening( Class<?> clA, Class<?> clB ) {
    // This is an ordered ladder Byte, Short, Integer, Long, then Float to Double. For example,
    // Integer to Long is true, Long to Integer is false, Long to Float is true, and Double to
    // Float is false.
    if( clA == clB ) {
      return true;
    } else if( clA == Byte.class ) {
      return true;
    } else if( clB == Byte.class ) {
      return false;
    } else if( clA == Short.class ) {
      return true;
    } else if( clB == Short.class ) {
      return false;
    } else if( clA == Integer.class ) {
      return true;
    } else if( clB == Integer.class ) {
      return false;
    } else if( clA == Long.class ) {
      return true;
    } else if( clA == Float.class && clB == Double.class ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Convert a java primitive parameter to wrapper class. If not primitive - leave unchanged.
   * 
   * @param cl the java class
   * @return the java primitive object wrapper.
   */
  private Class<?> getPrimitiveWrapper( Class<?> cl ) {
    if( cl.isPrimitive() ) {
      Class<?> wrapper = primitiveWrappers.get( cl );
      // All eight primitives are in the map, so only void is returned unchanged.
      return ( wrapper != null ) ? wrapper : cl;
    }
    return cl;
  }

  /**
   * Create the argument type list in typeCodes.
   * 
   * @throws ReportException2 if a result type cannot be resolved
   */
  private void resolveArgTypes( EvalContext context ) throws ReportException2 {
    // Type codes are computed only once per node. A null expression gets -1, meaning unassigned.
    if( typesResolved ) {
      return;
    }
    for( int i = 0; i < argExprs.length; i++ ) {
      if( argExprs[i] != null ) {
        argTypes[i] = argExprs[i].getResultType( context );
      } else {
        argTypes[i] = -1;
      }
    }
    typesResolved = true;
  }

  /**
   * Get the result type for the given function
   */
  @Override
  public int getResultType( EvalContext context ) throws ReportException2 {
    FunctionInfo fi = candidates.get( 0 );
    int paramMatch = MATCH_NONE;
    int faulty = 0;
    boolean matched = false;
    resolveArgTypes( context );
    for( FunctionInfo candidate : candidates ) {
      int score = MATCH_NONE;
      int[] declaredParams = candidate.getParameterTypeCodes();
      int paramCount = (declaredParams != null) ? declaredParams.length : 0;
      if( paramCount != argExprs.length ) {
        continue;
      }
      if( paramCount == 0 && argExprs.length == 0 ) { //The declared method has no arguments
        // A zero-argument candidate ends the search and replaces any earlier choice.
        fi = candidate; // This overrides all alternatives found
        matched = true;
        break;
      }
      if( declaredParams == null ) {
        continue; //This can continue without problem because the number of arguments is not qual 0
      }
      // Best matching method
      for( int i = 0; i < argExprs.length; i++ ) {
        // Match argument type with declared parameter type
        if( argTypes[i] != -1 ) {
          score = matchTypeCodes( argTypes[i], declaredParams[i], null, null );
        } else {
          //We can not find a best matching for not assigned values
          score = MATCH_CONVERTIBLE;
        }
        if( score == MATCH_NONE ) { // no need to check more arguments
          if( score > paramMatch && !matched ) {
            faulty = i;
            paramMatch = score;
            fi = candidate;
          }
          break;
        }
        if( i == argExprs.length - 1 ) { //Enough parameters to need to check
          if( score > paramMatch || !matched ) {
            paramMatch = score;
            fi = candidate;
          }
          matched = true;
        }
      }
    }
    // The choice and its score are kept for evaluate, which starts from them when selecting the
    // method to call.
    this.fallback = fi;
    this.fallbackScore = paramMatch;
    if( matched ) {
      return fi.getReturnTypeCode();
    }
    // The reported parameter number is one-based here.
    throw new FormulaException( "Incorrect parameter type for parameter number " + (faulty + 1) + " in function '" + fi.getName() + "' "
        + getLocation(), 41, getLocation() );
  }

  /**
   * Set the desired time of evaluation for the given function results.
   * <i>has no meaning</i> for user defined functions.
   */
  @Override
  public void setEvalTime( EvalContext context, int evalTime ) throws ReportException2 {
  }

  /**
   * Get desired time of the argument evaluation.
   */
  @Override
  public int getEvalTime( EvalContext context ) throws ReportException2 {
    // This is the latest evaluation time among the arguments, or 0 when there are none.
    int evalTime = 0;
    if( argExprs != null && argExprs.length > 0 ) {
      for( int i = 0; i < argExprs.length; i++ ) {
        if( argExprs[i] != null ) {
          int n = argExprs[i].getEvalTime( context );
          if( n > evalTime ) {
            evalTime = n;
          }
        }
      }
    }
    return evalTime;
  }

  /**
   * Initiate optimization of formula. See FormulaNode.optimize
   * 
   * @see FormulaNode#optimize
   */
  @Override
  FormulaNode optimize2( EvalContext context ) throws ReportException2 {
    resolveArgTypes( context );
    if( argExprs != null && argExprs.length > 0 ) {
      for( int i = 0; i < argExprs.length; i++ ) {
        if( argExprs[i] != null ) {
          argExprs[i] = argExprs[i].optimize( context );
        }
      }
    }
    return this;
  }

  /**
   * Return a copy of this node.
   */
  @Override
  BaseFormulaNode copy() {
    // The arrays are copied but share their FunctionInfo and child node references. A cached
    // selection carries over to the copy.
    UserDefinedFunction udf = new UserDefinedFunction();
    udf.setLocation( getLocation() );
    udf.selected = selected;
    udf.fallback = fallback;
    udf.fallbackScore = fallbackScore;
    udf.candidates = candidates != null ? new ArrayList<FunctionInfo>( candidates ) : null;
    udf.argExprs = argExprs != null ? Arrays.copyOf( argExprs, argExprs.length ) : null;
    udf.argTypes = argTypes != null ? Arrays.copyOf( argTypes, argTypes.length ) : null;
    udf.typesResolved = typesResolved;
    return udf;
  }

  /**
   * Return a formula string for this node.
   * 
   * @throws ReportException2 always, a user defined function cannot be converted to sql
   */
  @Override
  public String toFormulaString( EvalContext container, SqlDialect converter, boolean allowFormulaFields, boolean showFieldBraces )
      throws ReportException2 {
    throw new ReportException2( "The user defined function '" + candidates.get( 0 ).getName()
        + "' cannot be converted to sql. " + getLocation(), 42 );
  }

  /**
   * Bind fields to the correct instances. This method passes the call to the children of this node.
   * 
   * @see com.inet.report.formula.FormulaNode#bind(com.inet.report.formula.EvalContext)
   * @throws ReportException2 if binding of a child fails
   */
  @Override
  public void bind( EvalContext context ) throws ReportException2 {
    if( argExprs != null && argExprs.length > 0 ) {
      for( int i = 0; i < argExprs.length; i++ ) {
        if( argExprs[i] != null ) {
          argExprs[i].bind( context );
        }
      }
    }
  }

  /**
   * Returns the string representation of this formula node
   * 
   * @return the function name with its arguments
   */
  @Override
  public String toString() {
    // Arrays.toString gives "[a, b]", and stripping the brackets yields "name(a, b)". With no
    // arguments this gives "name()".
    String pms = Arrays.toString( argExprs );
    return candidates.get( 0 ).getName() + "(" + pms.substring( 1, pms.length() - 1 ) + ")";
  }

  /**
   * Returns the child elements of this node. This are all children nodes in the nodes tree. If there are no children it will be null.
   * 
   * @return the list of children
   */
  @Override
  public FormulaTreeNode[] getChildren() {
    List<FormulaTreeNode> list = new ArrayList<FormulaTreeNode>();
    addChildren( argExprs, list );
    if( list.size() > 0 ) {
      return list.toArray( new FormulaTreeNode[list.size()] );
    } else {
      return null;
    }
  }

}
