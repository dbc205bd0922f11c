package com.inet.report.formula.expander;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Encapsulate the accessing to a function for example a {@link Method}, a {@link Field} or a lambda function invoked by {@link #invoke(Object...)} with {@link Object} parameters.
 *
 */
public interface FunctionInfo {

    /**
     * @return a list of all java parameter types of this function. The parameters appear in the same order as the {@link Method}.
     */
    Class<?>[] getParameterTypes();

    /**
     * @return a list of all parameter types as usable primitive types of the formula engine
     */
    int[] getParameterTypeCodes();

    /**
     * @return a the return types of the function
     */
    Class<?> getReturnType();

    /**
     * @return a the return type as usable type on the formula engine
     */
    int getReturnTypeCode();

    /**
     * @return the name of the function
     */
    String getName();

    /**
     * @param arguments the arguments in the same order as the {@link Method}.
     * @return invoke the function with the given parameters
     * @throws IllegalArgumentException if the arguments does not match the parameter types of {@link #getParameterTypeCodes()}
     * @throws IllegalAccessException if the {@link Method} or {@link Field} is not accessible form the {@link FieldFunction} or {@link MethodFunction}
     * @throws InvocationTargetException if the execution throws an exception
     * @throws InstantiationException when the class could not be instantiated for the {@link MethodFunction}
     */
    Object invoke( Object... arguments ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException;

    /**
     * @return the {@link URL} to the help page of the function
     */
    URL getHelpUrl();

    /**
     * @return true if {@link Method} or {@link Field} is deprecated
     */
    boolean isDeprecated();
}
