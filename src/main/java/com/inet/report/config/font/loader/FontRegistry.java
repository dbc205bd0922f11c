/*
 * Keeps the registered font descriptors as a list of family entries, each the head of a chain
 * linked through next. register merges a descriptor into the entry it equals or appends it,
 * counting changes. resolveFamilies then flattens the chains once per batch of changes, and
 * getFamilies hands out a copy. refresh must run before register, since the list is null until
 * then.
 */
package com.inet.report.config.font.loader;

import com.inet.report.config.font.FontDescriptor;
import com.inet.report.ReportHelper;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class FontRegistry
{

    private static ArrayList<FontDescriptor> families;

    private static int changeCount;

    public static void refresh()
    {
        families = new ArrayList<>();
    }

    // merges the font into an existing entry of the same family or adds it as a new entry
    public static void register( FontDescriptor font )
    {
        changeCount++;
        for( int i = 0; i < families.size(); i++ )
        {
            FontDescriptor oldFont = families.get( i );
            if( oldFont.equals( font ) )
            {
                // A plain descriptor becomes the head: it replaces a plain head and keeps that
                // head's chain, or it goes in front of a styled head.
                if( font.isPlain() )
                {
                    if( oldFont.isPlain() )
                    {
                        font.setNext( oldFont.getNext() );
                    }
                    else
                    {
                        font.setNext( oldFont );
                    }
                    families.set( i, font );
                }
                else
                {
                    // A styled descriptor replaces a styled head of the same style and keeps the
                    // chain; otherwise it is inserted as a variant.
                    if( oldFont.isPlain() )
                    {
                        oldFont.insertVariant( font );
                    }
                    else
                    {
                        if( font.getStyle() == oldFont.getStyle() )
                        {
                            font.setNext( oldFont.getNext() );
                            families.set( i, font );
                        }
                        else
                        {
                            oldFont.insertVariant( font );
                        }

                    }
                }
                return;
            }
        }
        families.add( font );
    }

    public static void resolveFamilies()
    {
        if( changeCount == 0 )
        {
            return;
        }

        List<FontDescriptor> newEntries = null;
        for( FontDescriptor family : families )
        {
            if( family.isPlain() )
            {
                // Non-embedded plain entries are only logged here; their chain is cleared by the
                // last loop.
                if( !family.isEmbedded() )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "Not embedded font family object found: " + family.getName() );
                    }
                    continue;
                }

                // Variants chained under an embedded plain head are dropped, not added as entries.
                family.setNext( null );
            }
            else
            {
                // A styled head with variants is split: the head and each variant switch to their
                // face name, and the variants become entries of their own.
                FontDescriptor variant = family.getNext();
                if( variant != null )
                {
                    family.useFaceName();
                    if( newEntries == null )
                    {
                        newEntries = new ArrayList<>();
                    }
                    do
                    {
                        variant.useFaceName();
                        newEntries.add( variant );
                    }
                    while( ( variant = variant.getNext() ) != null );
                }
                else
                {
                    // A lone styled head reuses its plain font; e.g. family Arial with style 1
                    // gets key arial1 aliased to arial0, both here and in the font2 registry.
                    String name = FontNames.getFontKey( family.getName(), family.getStyle() );
                    String srcName = FontNames.getFontKey( family.getName(), Font.PLAIN );
                    FontAliases.copyAlias( name, srcName );
                    com.inet.report.config.font2.FontRegistry.aliasFont( name, srcName );
                }
            }
        }

        // Added after the loop, because adding inside the for-each would throw
        // ConcurrentModificationException.
        if( newEntries != null )
        {
            families.addAll( newEntries );
        }

        for( FontDescriptor family : families )
        {
            family.setNext( null );
        }

        changeCount = 0;
    }

    public static List<FontDescriptor> getFamilies()
    {
        // A shallow copy: callers can change the list freely but share the descriptors.
        return (List<FontDescriptor>)families.clone();
    }

}
