package com.inet.report.config.license.ui;

import com.inet.report.config.license.LicenseMessages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Table model for IP filter panel
 * 
 *
 */
public class IpFilterTableModel extends DefaultTableModel
{
    /**
     * Single allowed address.
     */
    static final int TYPE_ALLOW = 0;

    /**
     * Single blocked address.
     */
    static final int TYPE_BLOCK = 1;

    /**
     * Allowed address range.
     */
    static final int TYPE_RANGE = 2;

    /**
     * Rows live here rather than in DefaultTableModel's data vector, since row count, values and
     * edits are all overridden.
     */
    private List<IpFilterEntry> entries = new ArrayList<IpFilterEntry>();

    /**
     * Set entries in the table to the values in the given string
     * 
     * @param value Comma separated list of IP/Ranges
     */
    public void parseEntries( String value )
    {
        clearEntries();

        String[] parts = value.split( "," );
        for( String oneEntry : parts )
        {
            // Skip empty entries
            oneEntry = oneEntry.trim();
            if( oneEntry.length() > 0 )
            {
                if( oneEntry.startsWith( "-" ) )
                {
                    // Single block entry - add a single and set type to block
                    addSingleEntry( TYPE_BLOCK, oneEntry.substring( 1 ) );
                }
                else
                {
                    // See if it's a range
                    String[] rangeVals = oneEntry.split( "\\s*-\\s*" );
                    // Exactly one dash makes a range. Text with more dashes, or a trailing dash,
                    // is kept whole as an allow address.
                    if( rangeVals.length == 2 )
                    {
                        // Range entry
                        addRangeEntry( TYPE_RANGE, rangeVals[0].trim(), rangeVals[1].trim() );
                    }
                    else
                    {
                        // Any other value we presume is a single allow
                        addSingleEntry( TYPE_ALLOW, oneEntry );
                    }
                }
            }
        }
    }

    /**
     * The output is the format parseEntries reads.
     */
    public String toText()
    {
        StringBuilder allValues = new StringBuilder();

        for( IpFilterEntry entry : entries )
        {
            allValues.append( entry.toText() );
            allValues.append( "," );
        }

        // Remove final comma
        if( allValues.length() > 0 )
        {
            // This drops the trailing comma. An empty list gives "".
            allValues.setLength( allValues.length() - 1 );
        }
        return allValues.toString();
    }

    /**
     * Adds a single IP entry to the table
     * 
     * @param type Type of entry (allow/block)
     * @param ip IP String (not check for validity)
     */
    void addSingleEntry( int type, String ip )
    {
        // ip must not be null. Trimming here and normalizing in the setter give the stored form
        // that containsSingle compares with.
        IpFilterEntry entry = new IpFilterEntry( type, ip.trim(), null );

        entries.add( entry );
        fireTableDataChanged();
    }

    /**
     * Update a single entry
     * 
     * @param row Row of table to update
     * @param type Type of entry (allow/block/range)
     * @param newValue New IP address value for this row
     */
    void updateSingleEntry( int row, int type, String newValue )
    {
        IpFilterEntry entry = entries.get( row );
        entry.setEntryType( type );
        entry.setStartAddress( newValue.trim() );

        fireTableDataChanged();
    }

    /**
     * Add a range entry
     * 
     * @param type Type of entry
     * @param startAddress first address of the range
     * @param endAddress last address of the range
     */
    void addRangeEntry( int type, String startAddress, String endAddress )
    {
        // Both range ends are trimmed here and normalized by the setters, and neither may be null.
        IpFilterEntry entry = new IpFilterEntry( type, startAddress.trim(), endAddress.trim() );
        entries.add( entry );
        fireTableDataChanged();
    }

    /**
     * Update the values in a given row
     * 
     * @param row The row to update
     * @param type The type to set the range to
     * @param startAddress New start address value
     * @param endAddress New end address value
     */
    void updateRangeEntry( int row, int type, String startAddress, String endAddress )
    {
        IpFilterEntry entry = entries.get( row );
        entry.setEntryType( type );
        entry.setStartAddress( startAddress.trim() );
        entry.setEndAddress( endAddress.trim() );

        fireTableDataChanged();
    }

    /**
     * Get a single entry in the table
     * 
     * @param row Row to get
     */
    IpFilterEntry getEntry( int row )
    {
        return entries.get( row );
    }

    /**
     * Remove entry from table
     * 
     * @param row Row to remove
     */
    void removeEntry( int row )
    {
        entries.remove( row );
        fireTableDataChanged();
    }

    /**
     * Clears all entries from the table
     */
    void clearEntries()
    {
        entries.clear();
        fireTableDataChanged();
    }

    /**
     * @param startAddress first address of the range
     * @param endAddress last address of the range
     * @return true if a range entry with these addresses exists
     */
    boolean containsRange( String startAddress, String endAddress )
    {
        for( int i = 0; i < size(); i++ )
        {
            IpFilterEntry entry = getEntry( i );
            if( entry.getEntryType() == IpFilterTableModel.TYPE_RANGE )
            {
                String start = entry.getStartAddress();
                String end = entry.getEndAddress();

                // Stored addresses are normalized, so the arguments are normalized too before
                // comparing. Only range rows are checked.
                if( start != null && start.equals( IpFilterEntry.normalize( startAddress ) ) )
                {
                    if( end != null && end.equals( IpFilterEntry.normalize( endAddress ) ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param single the address to look for
     * @return true if a single (non range) entry with this address exists
     */
    public boolean containsSingle( String single )
    {
        for( int i = 0; i < size(); i++ )
        {
            IpFilterEntry entry = getEntry( i );
            // Allow and block rows are both checked, so an address already allowed also counts as
            // a duplicate block, and vice versa.
            if( entry.getEntryType() != IpFilterTableModel.TYPE_RANGE )
            {
                String start = entry.getStartAddress();

                if( start.equals( IpFilterEntry.normalize( single ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the number of entries in the table
     * 
     * @return the number of entries
     */
    int size()
    {
        // A null list counts as empty. This covers calls that arrive while the superclass
        // constructor runs, before entries is assigned.
        return entries == null ? 0 : entries.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
        return size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return 3;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass( int column )
    {
        // Get class from the value of the first row
        return getValueAt( 0, column ).getClass();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName( int column )
    {
        switch( column )
        {
        case 0:
            return LicenseMessages.getInstance().getMsg( "IPFilterPanel.typeHeader" );
        case 1:
            return LicenseMessages.getInstance().getMsg( "IPFilterPanel.addressHeader" );
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt( int row, int column )
    {
        IpFilterEntry entry = getEntry( row );

        switch( column )
        {
        case 0:
            return Integer.valueOf( entry.getEntryType() );
        case 1:
            // Display range or single address
            if( entry.getEntryType() == TYPE_RANGE )
            {
                // Ranges are shown with spaces around the dash, unlike toText.
                return entry.getStartAddress() + " - " + entry.getEndAddress();
            }
            return entry.getStartAddress();
        case 2:
            // This is a placeholder for the remove column, which the panel draws with its own
            // renderer and editor.
            return "D";
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.DefaultTableModel#setValueAt(java.lang.Object,
     * int, int)
     */
    public void setValueAt( Object value, int row, int column )
    {
        IpFilterEntry entry = getEntry( row );

        switch( column )
        {
        case 0:
            int iType = ( (Integer) value ).intValue();
            // If reverting to single entry mode then always ensure end
            // address is not set
            if( iType != TYPE_RANGE )
            {
                // The end is set before the type because setEntryType also clears it for non-range
                // types.
                entry.setEndAddress( null );
            }
            else if( entry.getEntryType() != TYPE_RANGE )
            {
                // If single entry switched to range then make
                // end address equal to start
                entry.setEndAddress( entry.getStartAddress() );
            }
            entry.setEntryType( iType );
            break;
        case 1:
            // Splitting depends on the current type, so the type must be set first. A range row
            // given text without a dash ends at its start address.
            if( entry.getEntryType() == IpFilterTableModel.TYPE_RANGE )
            {
                // Split at dash point
                String[] parts = ( (String) value ).split( "\\s*-\\s*" );
                entry.setStartAddress( parts[0].trim() );
                entry.setEndAddress( parts.length > 1 ? parts[1].trim() : parts[0].trim() );
            }
            else
            {
                entry.setStartAddress( ( (String) value ).trim() );
            }
            break;
        }
        fireTableDataChanged();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable( int row, int column )
    {
        // Only rows backed by an entry can be edited
        return row < size();
    }

    /***
     * Contains data for a single allow/block entry
     *
     */
    static class IpFilterEntry
    {
        private int entryType;

        private String startAddress;

        private String endAddress;

        public IpFilterEntry( int type, String startAddress, String endAddress )
        {
            this.entryType = type;
            // The constructor goes through the setters so both addresses are normalized on
            // creation.
            setStartAddress( startAddress );
            setEndAddress( endAddress );
        }

        /**
         * Allow gives "a", block gives "-a" and range gives "a-b" with no spaces.
         */
        public String toText()
        {
            switch( getEntryType() )
            {
            case TYPE_ALLOW:
                return getStartAddress();
            case TYPE_BLOCK:
                return "-" + getStartAddress();
            case TYPE_RANGE:
                return getStartAddress() + "-" + getEndAddress();
            }
            // shouldn't happen
            return getStartAddress();
        }

        /**
         * @param type The entryType to set.
         */
        public void setEntryType( int type )
        {
            entryType = type;
            // If switching between single/range modes, ensure end address not
            // set inappropriately
            if( entryType != IpFilterTableModel.TYPE_RANGE )
            {
                // Switching to range leaves the end address as it was.
                setEndAddress( null );
            }
        }

        /**
         * @return Returns the entryType.
         */
        public int getEntryType()
        {
            return entryType;
        }

        /**
         * @param startAddress The startAddress to set.
         */
        public void setStartAddress( String startAddress )
        {
            this.startAddress = normalize( startAddress );
        }

        /**
         * @return Returns the startAddress.
         */
        public String getStartAddress()
        {
            return startAddress;
        }

        /**
         * @param endAddress The endAddress to set.
         */
        public void setEndAddress( String endAddress )
        {
            this.endAddress = normalize( endAddress );
        }

        /**
         * Strips leading zeroes from the groups of IPv6 addresses and shortens
         * a run of zero groups.
         * 
         * @param address the address, may be null
         * @return the normalized address or null
         */
        private static String normalize( String address )
        {
            // Only bother for IPv6 address
            if( address == null )
            {
                return null;
            }
            if( address.contains( ":" ) )
            {
                // Remove leading zeroes of each group
                address = ( ":" + address ).replaceAll( ":(0){1,3}(?!\\:)(?=.)", ":" ).replace( ":0:0:0:0:0:0:0:", ":::" ).substring( 1 );
            }
            return address;
        }

        /**
         * @return Returns the endAddress.
         */
        public String getEndAddress()
        {
            return endAddress;
        }
    }
}
