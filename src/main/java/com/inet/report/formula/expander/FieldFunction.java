/*
 * Presents a static field as a formula function without parameters: its name and return type come
 * from the field, invoking it reads the field's current value, and it counts as deprecated when
 * the field carries @Deprecated.
 */
package com.inet.report.formula.expander;

import com.inet.report.formula.node.UserDefinedFunction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * {@link FunctionInfo} for a {@link Field}.
 *
 */
public class FieldFunction implements FunctionInfo {

    private final Field field;

    private final URL helpUrl;

    /**
     * @param field the {@link Field}
     * @param helpUrl url of the help
     */
    public FieldFunction( Field field, URL helpUrl )
    {
        this.field = field;
        this.helpUrl = helpUrl;
    }

    @Override
    public Class<?>[] getParameterTypes()
    {
        // A field takes no arguments, so null is returned here rather than an empty array; callers
        // must handle null.
        return null;
    }

    @Override
    public int[] getParameterTypeCodes()
    {
        return null;
    }

    @Override
    public Class<?> getReturnType()
    {
        return field.getType();
    }

    @Override
    public int getReturnTypeCode()
    {
        return UserDefinedFunction.typeCodeOf( getReturnType() );
    }

    @Override
    public String getName()
    {
        return field.getName();
    }

    @Override
    public Object invoke( Object... arguments ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        // Arguments are ignored; reading with a null target works only for static fields.
        return field.get( null );
    }

    @Override
    public URL getHelpUrl()
    {
        return helpUrl;
    }

    @Override
    public boolean isDeprecated()
    {
        return field.getAnnotation( Deprecated.class ) != null;
    }
}
