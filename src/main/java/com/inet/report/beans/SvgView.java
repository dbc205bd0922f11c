package com.inet.report.beans;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.biff.RtfControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Component that renders an SVG through svgSalamander, which is loaded by reflection so the
 * library stays optional. Without it, a message and a red cross are painted instead.
 */
public class SvgView extends Component {

    private boolean originalSize = false;
    private boolean keepRatio = true;
    /**  Drawing antialiased picture. */
    private boolean drawAntialiased = true;
    /**  Path or URL to the SVG. */
    private String pathOrUrl;
    /**
     * Converts the path to the SVG into an URL.
     * 
     * @return the URL to the SVG
     */
    private URL getUrl() {
        // Tries pathOrUrl as a URL first, then as a file path. Returns null only if both attempts
        // fail.
        URL u = null;
        try {
            u = new URL( pathOrUrl );
        } catch( MalformedURLException mue1 ) {
        }
        if( u == null ) {
            try {
                u = new File( pathOrUrl ).toURI().toURL();
            } catch( MalformedURLException mue2 ) {
            }
        }
        return u;
    }


    /**
     * Draws the SVG on the Graphics
     * 
     * @param g  Graphics to draw to.
     */
    @Override
    public void paint( Graphics g ) {

        Graphics2D g2 = (Graphics2D)g;
        Class<?> svgUniverse = null;
        Class<?> svgDiagram = null;

        try {
            svgUniverse = ClassLoaderManager.classForName( "com.kitfox.svg.SVGUniverse" );
            svgDiagram = ClassLoaderManager.classForName( "com.kitfox.svg.SVGDiagram" );
        } catch( ClassNotFoundException e ) {
            g2.setColor( Color.BLACK );
            String msg = "svgSalamander-tiny.jar not found.";
            // Centers the message assuming about 6 pixels per character, so the 33-character text
            // takes roughly 198 pixels.
            g.drawString( msg, (getWidth() - msg.length() * 6) / 2, 20 );
            g2.setColor( Color.RED );
            g2.drawLine( getX(), getY(), getX() + getWidth(), getY() + getHeight() );
            g2.drawLine( getX(), getY() + getHeight(), getX() + getWidth(), getY() );
            return;
        }

        // Nothing is painted when no source is set, the component has no width, or the source
        // cannot be turned into a URL.
        if( pathOrUrl == null || getWidth() <= 0 || pathOrUrl.equals( "" ) || getUrl() == null ) {
        } else {
            try {
                // Any exception here ends painting with the red cross before the renderer is
                // touched.
                RtfControl.getFileType( getUrl() );
            } catch( Exception e ) {
                g2.setColor( Color.RED );
                g2.drawLine( getX(), getY(), getX() + getWidth(), getY() + getHeight() );
                g2.drawLine( getX(), getY() + getHeight(), getX() + getWidth(), getY() );
                return;
            }

            if( drawAntialiased ) {
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            }
            try {
                Object universe = svgUniverse.newInstance();
                Object svgDoc = svgUniverse.getMethod( "loadSVG", URL.class ).invoke( universe, getUrl() );
                Object diagram = svgUniverse.getMethod( "getDiagram", URI.class ).invoke( universe, svgDoc );
                svgDiagram.getMethod( "setIgnoringClipHeuristic", boolean.class ).invoke( diagram, Boolean.TRUE );
                double svgWidth = ((Number)svgDiagram.getMethod( "getWidth" ).invoke( diagram )).doubleValue();
                double svgHeight = ((Number)svgDiagram.getMethod( "getHeight" ).invoke( diagram )).doubleValue();

                // With originalSize set, keepRatio has no effect and the SVG is drawn unscaled.
                if( !originalSize ) {
                    if( keepRatio ) {
                        // Uses the smaller of the two ratios so the whole image fits. Example: a
                        // 200x100 component and a 100x100 SVG give 2.0 >= 1.0, so both axes scale
                        // by 1.0.
                        if( getWidth() / svgWidth >= getHeight() / svgHeight ) {
                            g2.scale( getHeight() / svgHeight, getHeight() / svgHeight );
                        } else {
                            g2.scale( getWidth() / svgWidth, getWidth() / svgWidth );
                        }
                    } else {
                        // Stretches each axis separately; the same example scales by 2.0 and 1.0.
                        g2.scale( getWidth() / svgWidth, getHeight() / svgHeight );
                    }
                }
                // The clip is set after scaling, so it is in SVG units and covers the scaled
                // image. Sizes are truncated to int.
                g2.setClip( 0, 0, (int)svgWidth, (int)svgHeight );

                svgDiagram.getMethod( "render", Graphics2D.class ).invoke( diagram, g2 );
            } catch( InvocationTargetException e ) {
                // re-throw runtime exceptions from the SVG renderer
                if( e.getTargetException() instanceof RuntimeException ) {
                    // Errors and checked exceptions from the renderer also arrive wrapped and are
                    // swallowed, which can leave a partly drawn component.
                    throw (RuntimeException)e.getTargetException();
                }
                // else: ignore all exceptions
            } catch( Throwable th ) {
                // ignore all exceptions
            }
        }
    }
    /**
     * @return pathOrURL
     */
    public String getPathOrUrl() {
        return pathOrUrl;
    }
    /**
     * Sets the pathOrUrl which is the url to the SVG. An empty string is stored as null.
     * 
     * @param pathOrUrl pathOrUrl
     */
    public void setPathOrUrl( String pathOrUrl ) {
        if( "".equals( pathOrUrl ) )
            this.pathOrUrl = null;
        else
            this.pathOrUrl = pathOrUrl;
    }
    /**
     * @return drawAntialiased
     */
    public boolean getDrawAntialiased() {
        return drawAntialiased;
    }
    /**
     * Sets the drawAntialiased - if true its drawn antialiased.
     * 
     * @param drawAntialiased -
     */
    public void setDrawAntialiased( boolean drawAntialiased ) {
        this.drawAntialiased = drawAntialiased;
    }

    /**
     * @return originalSize
     */
    public boolean getOriginalSize() {
        return originalSize;
    }

    /**
     * Sets the originalSize if true the original SVG size is used
     * 
     * @param originalSize sets the originalSize
     */
    public void setOriginalSize( boolean originalSize ) {
        this.originalSize = originalSize;
    }

    /**
     * @return keepRatio
     */
    public boolean getKeepRatio() {
        return keepRatio;
    }

    /**
     * @param keepRatio keepRatio
     */
    public void setKeepRatio( boolean keepRatio ) {
        this.keepRatio = keepRatio;
    }
}
