/*
 * Serves exactly one GuiComparePersistence under a GUID that is generated once when the class
 * loads. getPersistence, getPersistenceSystemAccess and createPersistence return it for that GUID.
 * For any other GUID they return null, or in the case of createPersistence throw
 * IllegalArgumentException. remove puts a fresh persistence in place under the same GUID, so
 * callers still holding the old instance keep its state. closeAllSessions cancels its comparison,
 * and no search index or global observers are provided.
 */
package com.inet.pdfc.gui.persistence;

import com.inet.id.GUID;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.permissions.AccessDeniedException;
import com.inet.search.index.IndexSearchEngine;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * {@link PersistenceFactory} for the GUI
 */
public class GuiPersistenceFactory implements PersistenceFactory
{

    /**
     * The ID of the comparison used for the GUI
     */
    public static final GUID comparisonID = GUID.generateNew();

    /**
     * Returned for the whole life of the factory until remove replaces it.
     */
    private ComparePersistence persistence = new GuiComparePersistence( comparisonID );

    @Override
    public String getExtensionName()
    {
        return "guipersistence";
    }

    @Override
    public ComparePersistence getPersistence( GUID uuid ) throws AccessDeniedException, IOException
    {
        return comparisonID.equals( uuid ) ? persistence : null;
    }

    @Override
    public ComparePersistence getPersistenceSystemAccess( GUID uuid ) throws IOException
    {
        return comparisonID.equals( uuid ) ? persistence : null;
    }

    @Override
    public void forEachGUID( Consumer<GUID> consumer ) throws IOException
    {
        // Always reports exactly the one GUID, even right after remove.
        consumer.accept( comparisonID );
    }

    @Override
    public boolean hasComparison( GUID uuid )
    {
        return comparisonID.equals( uuid );
    }

    @Override
    public void remove( GUID uuid, boolean whatIsThis ) throws AccessDeniedException, IOException
    {
        // Unknown GUIDs are ignored. The replacement starts with no documents, passwords,
        // observers or result model.
        if( comparisonID.equals( uuid ) )
        {
            persistence = new GuiComparePersistence( comparisonID );
        }
    }

    @Override
    public ComparePersistence createPersistence( GUID uuid, UserSession userSession, String name, boolean register ) throws IllegalArgumentException, IOException, QuotaExceededException
    {
        if( comparisonID.equals( uuid ) )
        {
            return persistence;
        }
        throw new IllegalArgumentException( "The GUI can only handle a single comparison. Creating a second one in parallel is not supported." );
    }

    @Override
    public void closeAllSessions()
    {
        // Cancels the current persistence's comparison without interrupting it.
        persistence.cancel( null, true );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchIndex()
    {
        // not implemented for GUI info
        return null;
    }

    @Override
    public void addGlobalObserver( GlobalPersistenceObsever globalPersistenceObsever )
    {
        // not implemented for GUI info
    }

    @Override
    public void removeGlobalObserver( GlobalPersistenceObsever globalPersistenceObsever )
    {
        // not implemented for GUI info
    }

    @Override
    public GUID getOwner( GUID uuid )
    {
        // Reports the current GUI user for any GUID, including unknown ones.
        return GUIUtils.getUser().getID();
    }

}
