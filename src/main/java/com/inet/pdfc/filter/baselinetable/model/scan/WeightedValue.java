/*
 * Keeps a running weighted mean of added values together with their total weight and the smallest
 * and largest value seen, plus two independent boolean flags. Instances are ordered by mean only.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

public class WeightedValue implements Comparable<WeightedValue>
{
    private double mean;

    private double weight;

    private double min;

    private double max;

    private boolean flagged = false;

    private boolean marked = false;

    public WeightedValue( double value, double weight, boolean flagged )
    {
        this.mean = value;
        this.weight = weight;
        this.min = value;
        this.max = value;
        this.flagged = flagged;
    }

    public WeightedValue( double value, double weight )
    {
        this( value, weight, false );
    }

    public void add( double value, double weight )
    {
        // Combines the old and new means by their weights. For example, mean 10 with weight 1 plus
        // value 13 with weight 2 gives (26 + 10) / 3 = 12 with weight 3.
        mean = ( value * weight + getMean() * this.weight ) / ( weight + this.weight );
        this.weight = weight + this.weight;
        min = Math.min( value, min );
        max = Math.max( value, max );
    }

    /**
     * Unlike the constructor, reset leaves the flagged and marked states unchanged.
     */
    public void reset( double value, double weight )
    {
        mean = value;
        this.weight = weight;
        this.min = value;
        this.max = value;
    }

    /**
     * Spread between the smallest and largest value added since construction or the last reset; it
     * is zero for a single value.
     */
    public double getRange()
    {
        return max - min;
    }

    public double getMean()
    {
        return mean;
    }

    public double getWeight()
    {
        return weight;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public void setFlagged( boolean flagged )
    {
        this.flagged = flagged;
    }

    public void setMarked( boolean marked )
    {
        this.marked = marked;
    }

    public boolean isMarked()
    {
        return marked;
    }

    public int compareByMean( WeightedValue other )
    {
        return Double.compare( getMean(), other.getMean() );
    }

    /**
     * Ordering ignores weight, range and flags, so two values with equal means compare as equal.
     */
    @Override
    public int compareTo( WeightedValue obj )
    {
        return compareByMean( obj );
    }

}
