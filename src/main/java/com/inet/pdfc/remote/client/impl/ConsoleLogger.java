/*
 * Writes log messages to standard output with a timestamp and level name, and drops any message
 * whose level number is above the current level; lower numbers mean more severe messages.
 */
package com.inet.pdfc.remote.client.impl;

import com.inet.logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public class ConsoleLogger implements Logger {

    /**
     * The default of 1 lets status, fatal and error messages through and suppresses warnings, info
     * and debug.
     */
    private int level = 1;

    /**
     * The index is the level plus one, so status (-1) maps to STATUS and debug (4) maps to DEBUG.
     */
    private static final String[] levels = new String[]{"STATUS", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"};

    @Override
    public void status( Object msg )
    {
        // Status uses -1, so it is printed whenever the level is at least -1, which includes the
        // default.
        print( -1, msg );
    }

    @Override
    public void debug( Object msg )
    {
        print( 4, msg );
    }

    @Override
    public void error( Object msg )
    {
        print( 1, msg );
    }

    @Override
    public void fatal( Object msg )
    {
        print( 0, msg );
    }

    @Override
    public void info( Object msg )
    {
        print( 3, msg );
    }

    @Override
    public void warn( Object msg )
    {
        print( 2, msg );
    }

    @Override
    public void setLogLevel( int level )
    {
        this.level = level;
    }

    @Override
    public int getLogLevel()
    {
        return level;
    }

    @Override
    public boolean isDebug()
    {
        return level >= 4;
    }

    @Override
    public boolean isInfo()
    {
        return level >= 3;
    }

    @Override
    public boolean isWarning()
    {
        return level >= 2;
    }

    @Override
    public boolean isError()
    {
        return level >= 1;
    }

    private void print( int lvl, Object msg )
    {
        if( level >= lvl )
        {
            // Shifts the level into an array index, so error 1 becomes 2, which is "ERROR".
            lvl++;
            if( msg instanceof Throwable )
            {
                // Throwables are printed as their full stack trace rather than as their toString.
                StringWriter w = new StringWriter();
                ((Throwable)msg).printStackTrace( new PrintWriter( w ) );
                System.out.println( "["+Calendar.getInstance().getTime()+"] "+levels[lvl]+": "+w.getBuffer().toString() );
            }
            else
            {
                System.out.println( "["+Calendar.getInstance().getTime()+"] "+levels[lvl]+": "+msg );
            }
        }
    }
}
