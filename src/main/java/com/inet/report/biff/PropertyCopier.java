package com.inet.report.biff;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportHelper;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * This is a convenient class to copy the matching property of one object to another by
 * using java reflection.
 *
 */
public class PropertyCopier extends FormatFactory
{

    private final static String GET_PREFIX = "get", SET_PREFIX = "set", IS_PREFIX = "is";

    /**
     * Util for copy of one object in matching another.
     *
     * @param source The source object
     * @param target The target object
     */
    public static void copyProperties( Object source, ReportElement target )
    {
        // This uses the shared default skip set.
        copyProperties( source, target, FormatFactory.SKIPPED_METHODS );
    }

    /**
     * Util for copy of one object in matching another.
     *
     * @param source The source object
     * @param target The target object
     * @param skippedMethods <code>HashSet</code> with the names of the skipped (not called) methods. If <code>null</code>
     *            all target property setters are called.
     */
    public static void copyProperties( Object source, ReportElement target, HashSet<String> skippedMethods )
    {
        // getMethods also lists inherited public methods, so Object's getClass appears too; it is
        // in the skip set.
        Method[] methods = source.getClass().getMethods();
        Class<?> targetClass = target.getClass();
        for( int i = 0; i < methods.length; i++ )
        {
            Method curMethod = methods[i];
            String methodName = curMethod.getName();
            String name = null;
            // Only get and is methods count as getters. For example, isVisible maps to the setter
            // setVisible.
            if( methodName.startsWith( GET_PREFIX ) )
            {
                name = methodName.substring( GET_PREFIX.length() );
            }
            else if( methodName.startsWith( IS_PREFIX ) )
            {
                name = methodName.substring( IS_PREFIX.length() );
            }
            else
            {
                continue;
            }

            try
            {
                if( !isExcluded( source, curMethod, skippedMethods ) )
                {
                    // The setter must take exactly the getter's return type. If it does not, the
                    // lookup throws and the property is left out.
                    Method method = targetClass //
                        .getMethod( SET_PREFIX + name, curMethod.getReturnType() );

                    Object value = curMethod.invoke( source );
                    // Formulas are recreated in the target's engine. If creation fails, null is
                    // passed to the setter.
                    if( value instanceof PropertyFormula )
                    {
                        // target and source are in different fields => create an equal formula in the destionation
                        value = createFormula( (PropertyFormula)value, target.getReportContext() );
                    }
                    // Any exception from the lookup, getter or setter skips only that property,
                    // and the copy goes on.
                    method.invoke( target, value );
                }
            }
            catch( Exception e )
            {
                // ignore exception
            }
        }
    }

    /**
     * Util for copy of two objects.
     *
     * @param source The source object
     * @param target The target object
     * @param superClass parent class of the source object
     * @param skippedMethodNames <code>HashSet</code> with the method names of the skipped (not called) methods.
     */
    public static void copyProperties( Object source, ReportElement target, Class superClass,
                                       HashSet<String> skippedMethodNames )
    {
        // The getters come from superClass but are invoked on source. A source that is not a
        // superClass instance makes every invoke fail, so nothing is copied.
        Method[] methods = superClass.getMethods();
        Class<?> targetClass = target.getClass();
        for( int i = 0; i < methods.length; i++ )
        {
            Method curMethod = methods[i];
            String methodName = curMethod.getName();
            String name = null;
            if( methodName.startsWith( GET_PREFIX ) )
            {
                name = methodName.substring( GET_PREFIX.length() );
            }
            else if( methodName.startsWith( IS_PREFIX ) )
            {
                name = methodName.substring( IS_PREFIX.length() );
            }
            else
            {
                continue;
            }

            try
            {
                // The default set is copied before the extra names are added, so SKIPPED_METHODS
                // itself stays unchanged.
                HashSet<String> skippedMethods = new HashSet<String>( FormatFactory.SKIPPED_METHODS );
                if( skippedMethodNames != null && !skippedMethodNames.isEmpty() )
                {
                    skippedMethods.addAll( skippedMethodNames );
                }

                if( !isExcluded( source, curMethod, skippedMethods ) )
                {
                    Method method = targetClass //
                        .getMethod( SET_PREFIX + name, curMethod.getReturnType() );
                    Object value = curMethod.invoke( source );
                    if( value instanceof PropertyFormula )
                    {
                        // target and source are in different fields => create an equal formula in the destionation
                        value = createFormula( (PropertyFormula)value, target.getReportContext() );
                    }
                    method.invoke( target, value );
                }
            }
            catch( Exception e )
            {
                // ignore exception
            }
        }
    }

    /**
     * Returns null when the formula cannot be created in the target engine.
     */
    private static Object createFormula( PropertyFormula value, ReportEngine engine )
    {
        PropertyFormula result = null;
        try
        {
            result = engine.getFields().createPropertyFormula( value.getName(), value.getIdentifier(), value.getFormulaType() );
        }
        catch( Exception e )
        {
            ReportHelper.error( "Error by creating formula" + value.getName() );
            ReportHelper.printStackTrace( e );
        }
        return result;
    }

    private static boolean isExcluded( Object source, Method method, HashSet<String> skippedMethods )
    {
        final String methodName = method.getName();
        if( skippedMethods != null && skippedMethods.contains( methodName ) )
        {
            return true;
        }

        // -Double.MAX_VALUE marks an unset relative line spacing, which is not copied. If the
        // value cannot be read, the property is not excluded.
        if( methodName.equals( "getLineSpacingRelative" ) )
        {
            try
            {
                double dval = ((Double)method.invoke( source )).doubleValue();
                if( dval != -Double.MAX_VALUE )
                {
                    return false;
                }
                return true;
            }
            catch( Exception e )
            {
                return false;
            }
        }
        else if( methodName.equals( "getLineSpacingAbsolute" ) )
        {
            try
            {
                // Integer.MIN_VALUE marks an unset absolute line spacing, which is not copied.
                int ival = ((Integer)method.invoke( source )).intValue();
                if( ival != Integer.MIN_VALUE )
                {
                    return false;
                }
                return true;
            }
            catch( Exception e )
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
