/*
 * Generates a PNG avatar for a user name and serves it as static content. serveUserImage takes the
 * edge length from the "size" parameter, falling back to 128 when it is missing, empty or not an
 * integer. It encodes the AvatarGenerator image into memory and hands it to AngularContentService
 * with the current time as modification time. invoke casts its input and delegates.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.webgui.server.AvatarGenerator;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * {@link ServiceMethod} for access to the user images.
 *
 */
public class UserImageHandler extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "userimage";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * reads the parameter and served an image for the successfully.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param dummy not used
     */
    public Void serveUserImage( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Void dummy )
            throws IOException {
        String userName = httpRequest.getParameter( "username" );

        int size = 128; // default
        try {
            String sizeString = httpRequest.getParameter( "size" );
            if (sizeString != null && !sizeString.isEmpty()) {
                // For example, "64" gives 64 and "abc" keeps 128; any parsed integer is used as
                // is.
                size = Integer.parseInt( sizeString );
            }
        } catch( NumberFormatException e ) {
            // ignore, default will be used
        }

        // The image is encoded into a byte buffer first because serveStaticContent takes an
        // InputStream rather than an image.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write( AvatarGenerator.createAvatar( userName, size ), "PNG", image );
        ByteArrayInputStream in = new ByteArrayInputStream( image.toByteArray() );
        // Passing System.currentTimeMillis() means each response reports a fresh modification
        // time.
        AngularContentService.serveStaticContent( httpRequest, httpResponse, in, System.currentTimeMillis(), "image/png", true );

        return null;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException {
        return serveUserImage( request, response, (Void)input );
    }

}
