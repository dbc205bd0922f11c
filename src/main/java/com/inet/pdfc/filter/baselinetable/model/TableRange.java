package com.inet.pdfc.filter.baselinetable.model;

import com.inet.pdfc.filter.baselinetable.TableInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * A range that can contain several independent re-occurring tables
 */
public class TableRange
{

    /**
     * The constructor adds the first table, so a new range always holds one entry.
     */
    private List<TableInformation> tables = new ArrayList<>();

    private int                    start;

    private int                    end;

    public TableRange( TableInformation table, int start, int end )
    {
        tables.add( table );
        this.start = start;
        this.end = end;
    }

    /**
     * Add a table to this range
     * 
     * @param table the table
     * @param end the end of the new range
     */
    public void addTable( TableInformation table, int end )
    {
        tables.add( table );
        // The end is replaced, not widened, and the start stays the same.
        this.end = end;
    }

    /**
     * @param other the other range
     * @return <true> iff the two ranges overlap
     */
    public boolean overlaps( TableRange other )
    {
        // Bounds are inclusive, so ranges that touch also count as overlapping: 2..5 and 5..8
        // overlap, but 2..5 and 6..8 do not.
        return start <= other.end && other.start <= end;
    }

    /**
     * @return the start
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the end
     */
    public int getEnd()
    {
        return end;
    }

    /**
     * @return the tables found for this range
     */
    public List<TableInformation> getTables()
    {
        return tables;
    }

    @Override
    public String toString()
    {
        return tables.size() + " tables, " + start + " -> " + end + " = " + tables.toString();
    }

}
