/*
 * Deserializes objects by resolving each class first through the standard ObjectInputStream lookup
 * and then, if that fails, through the class loader given at construction.
 */
package com.inet.report.biff;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A serialization stream that uses a specified classloader to find classes.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {

    /**
     * Fallback loader for classes the default lookup cannot resolve; it is used with initialize
     * set to true, so static initializers run on first load.
     */
    private final ClassLoader classLoader;

    /**
     * Create this stream with the given stream and a classloader.
     *
     * @param in the incoming stream.
     * @param classLoader the classloader to use to load the classes used in this stream.
     * @throws IOException if the stream object can not be created.
     */
    public ClassLoaderObjectInputStream( InputStream in, ClassLoader classLoader ) throws IOException {
        super( in );
        this.classLoader = classLoader;
    }

    /** {@inheritDoc} */
    @Override
    protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
        // try the super implementation
        IOException ioException = null;
        ClassNotFoundException classNotFoundException = null;
        try {
            // The default resolution comes first. The given loader is tried only if that throws
            // ClassNotFoundException or IOException, and a failure there replaces the earlier
            // exception.
            return super.resolveClass( desc );
        } catch( IOException e ) {
            ioException = e;
        } catch( ClassNotFoundException e ) {
            classNotFoundException = e;
        }
        if( classNotFoundException == null && ioException == null ) {
            return null;
        }
        // try the given classloader
        return Class.forName( desc.getName(), true, classLoader );
    }

}
