package com.inet.lib.layout2;

public class JavaVersionInfo {

    private static double javaVersion;
    static {
        try {
            String javaver = System.getProperty( "java.version" );
            // Keeps the first three characters: "1.8.0_292" gives 1.8 and "11.0.2" gives 11.0. A
            // shorter string such as "17" is taken whole and gives 17.0.
            String jver = javaver.substring( 0, Math.min( 3, javaver.length() ) );
            javaVersion = Double.parseDouble( jver );
        } catch( Throwable e ) {
            e.printStackTrace();
        }
    }

    /**
     * @return double value of the java version
     */
    public static double getJavaVersion() {
        return javaVersion;
    }
    public static boolean equals( Object o1, Object o2 ) {
        if( o1 == o2 ) {
            return true;
        }
        if( o1 == null || o2 == null ) {
            return false;
        }
        return o1.equals( o2 );
    }
}
