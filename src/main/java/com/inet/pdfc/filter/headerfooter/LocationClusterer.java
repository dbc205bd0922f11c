package com.inet.pdfc.filter.headerfooter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Class to group elements by their numerical locations.
 * Create the LocationClusterer using a {@link LocationProvider} that is able to read the location to group elements by
 * and call {@link #cluster(List, double)} to sort elements into buckets based on their {@link LocationProvider#getLocation(Object) getLocation()}.
 * <p>
 * Neighboring buckets that are closer than the bucket size are merged repeatedly, nearest first. The location of a
 * merged bucket is the average location of its elements.
 */
public class LocationClusterer<T> {
    private LocationProvider<T> locationProvider;

    public LocationClusterer(LocationProvider<T> locationProvider) {
        this.locationProvider = locationProvider;
    }

    /** Sorts all given elements into discrete buckets by repeatedly merging the nearest neighboring buckets. */
    public List<LocationGroup<T>> cluster(List<T> elements, double bucketSize) {
        if(elements.size() == 0)
            return new ArrayList<>();

        // Sorts the caller's list in place.
        Collections.sort(elements, new LocationComparator());

        // create initial distance-ordered set of merge-possibilities
        TreeSet<MergeBucket> mergeBuckets = new TreeSet<>();
        // Buckets are linked in location order. The first has no predecessor and a gap of
        // Double.MAX_VALUE, so it is never merged into a predecessor.
        MergeBucket lastBucket = null;
        for(T elem : elements) {
            MergeBucket mBucket = new MergeBucket(elem, lastBucket);
            mergeBuckets.add(mBucket);
            lastBucket = mBucket;
        }

        // merge nearest groups
        MergeBucket mBucket;
        // pollFirst yields the smallest gap. Once that exceeds bucketSize no pair can merge, so
        // the bucket is put back.
        while((mBucket = mergeBuckets.pollFirst()) != null) {
            if(mBucket.distanceToPrev() > bucketSize) {
                //done.
                mergeBuckets.add(mBucket);
                break;
            }

            // prev and next are removed before the merge and re-added after it, because the merge
            // changes prev's location and so the gaps both are sorted by. mBucket is not re-added
            // since it was absorbed.
            MergeBucket prev = mBucket.prevBucket;
            mergeBuckets.remove(prev);
            MergeBucket next = mBucket.nextBucket;
            if(next != null)
                mergeBuckets.remove(next);
            mBucket.mergeWithPrev();
            mergeBuckets.add(prev);
            if(next != null)
                mergeBuckets.add(next);
        }

        // create result
        List<LocationGroup<T>> result = new ArrayList<>(mergeBuckets.size());
        // The set iterates by gap, so the result is re-sorted by location.
        for(MergeBucket b : mergeBuckets)
            result.add(b.toGroup());

        Collections.sort(result, LocationGroup.BY_VALUE);

        return result;
    }

    private class LocationComparator implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            // signum keeps fractional differences, where a plain int cast would turn 0.4 into 0.
            return (int) Math.signum(locationProvider.getLocation(o1) - locationProvider.getLocation(o2));
        }
    }

    /**
     * Helper element to store list elements and merge them to their nearest neighbor.
     */
    private class MergeBucket implements Comparable {
        private List<T> elements = new ArrayList<>();
        private double location;
        private MergeBucket prevBucket;
        private MergeBucket nextBucket;

        public MergeBucket(T elem, MergeBucket prevBucket) {
            this.elements.add(elem);
            this.prevBucket = prevBucket;
            if(prevBucket != null)
                prevBucket.nextBucket = this;

            this.location = locationProvider.getLocation(elem);
        }

        @Override
        public String toString() {
            return "Bucket @" + location + ", dist=" + distanceToPrev() + ", elements=" + elements.size() + " = " + elements;
        }

        /** combines prevBucket's elements with this' elements.
         * prevBucket remains while the current instance is removed from the set.
         */
        public void mergeWithPrev() {
            // This is a weighted average. For example, prev at 10 with 2 elements and this at 13
            // with 1 give (13 + 20) / 3 = 11.
            int total = (this.elements.size() + prevBucket.elements.size());
            prevBucket.location = (this.location * this.elements.size() + prevBucket.location * prevBucket.elements.size()) / total;
            prevBucket.elements.addAll(this.elements);
            prevBucket.nextBucket = this.nextBucket;
            if(this.nextBucket != null)
                this.nextBucket.prevBucket = prevBucket;
        }

        /** distance to prevBucket */
        public double distanceToPrev() {
            return this.prevBucket != null ? this.location - this.prevBucket.location : Double.MAX_VALUE;
        }

        /** converts this merge bucket into a result for the this LocationClusterer. */
        public LocationGroup<T> toGroup() {
            return new LocationGroup<>(this.location, this.elements);
        }

        /** sorts merge buckets in a way that allows for merging buckets close to each other first.
         */
        public int compareByGap(MergeBucket other) {
            // Equal gaps are ordered by location.
            double d = this.distanceToPrev() - other.distanceToPrev();
            if(d != 0)
                return (int) Math.signum(d);

            // sort on value
            return (int) Math.signum(this.location - other.location);
        }

        @Override
        public int compareTo(Object o) {
            return this.compareByGap((MergeBucket) o);
        }
    }

    @FunctionalInterface
    public interface LocationProvider<T> {

        double getLocation(T element);
    }
}
