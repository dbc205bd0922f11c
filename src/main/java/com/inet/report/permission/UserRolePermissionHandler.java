/*
 * Reads user and role elements of a permission XML document through SAX callbacks and records
 * permission flags in the inherited store. A user or role element sets the current principal, and
 * each later permission element is filed under it, so permission elements must follow their
 * principal.
 */
package com.inet.report.permission;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserRolePermissionHandler extends PermissionHandler
{
    /**
     * Holds the principal from the last user or role element until the next one replaces it.
     */
    private Principal2 currentPrincipal;

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        String name = attributes.getValue("name");
        switch (localName)
        {
            case "user":
                currentPrincipal = new Principal2( name, Principal2.PrincipalType.USER );
                break;
            case "role":
                currentPrincipal = new Principal2( name, Principal2.PrincipalType.ROLE );
                break;
            case "permission":
                try
                {
                    // Only names this call rejects are recorded here; known keys leave the store
                    // unchanged.
                    Permission.forKey( name );
                }
                catch( IllegalArgumentException e )
                {
                    // unknown permission key: store as a custom permission flag
                    PermissionFlags flags = store.getFlags( currentPrincipal );
                    if( flags == null )
                    {
                        flags = new PermissionFlags();
                        store.putFlags( currentPrincipal, flags );
                    }
                    // Boolean.valueOf gives true only for "true" in any case, so a missing or
                    // other value stores false.
                    flags.set( new Permission( name ), Boolean.valueOf( attributes.getValue( "value" ) ) );
                }
                break;
            default:
                break;
        }
    }
}
