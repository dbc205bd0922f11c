/*
 * Scans stored comparisons to supply the maintenance page with statistics, owner summaries,
 * deletion by range and search results. forEachComparison walks every comparison of every managed
 * user and is shared by computeRanges, getComparisonsPerOwner and removeComparisons.
 * searchComparisons queries the persistence search index instead. computeRanges makes two passes.
 * The first finds the minimum and maximum dates and sizes. Sizes are then rounded to whole MiB,
 * GiB or TiB, both spans are split into 100 ranges, and the second pass fills a 100-by-100 matrix
 * of private and public counts and sizes. Ranges, Range and RangeEntry are the JSON carriers of
 * these results.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.ComparePersistenceMetaData;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugins.maintenance.PDFCMaintenanceServerPlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;

public class ComparisonsUtils {

    /**
     * Result of computeRanges. The minimum fields start at Long.MAX_VALUE and the maximum fields
     * at 0, so the first comparison sets both. With no comparisons they keep these start values.
     * The matrix is indexed [dateIndex][sizeIndex] and holds null where a cell has no comparisons.
     */
    @JsonData
    public static final class Ranges {

        private long minDate = Long.MAX_VALUE;

        private long maxDate = 0;

        private long minSize = Long.MAX_VALUE;

        private long maxSize = 0;

        /**
         * count and size total only the comparisons that fell into a matrix cell, not every
         * comparison scanned.
         */
        private long count = 0;

        private long size = 0;

        private Range[] dates = null;

        private Range[] sizes = null;

        private RangeEntry[][] matrix = null;

        public long getMinDate() {
            return minDate;
        }

        public long getMaxDate() {
            return maxDate;
        }

        public long getMinSize() {
            return minSize;
        }

        public long getMaxSize() {
            return maxSize;
        }

        public Range[] getDates() {
            return dates;
        }

        public Range[] getSizes() {
            return sizes;
        }
    }

    /**
     * A start and end pair. computeRanges, removeComparisons and the second pass treat both ends
     * as inclusive.
     */
    @JsonData
    public static final class Range {
        private long start = 0;

        private long end = 0;

        private Range() {
        }

        public Range(final long start, final long end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return "Start:" + start + ", End:" + end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }
    }

    /**
     * Totals for one matrix cell. prct and prsz are the count and size sum of non-public
     * comparisons; puct and pusz are the same for public ones.
     */
    @JsonData
    public static final class RangeEntry {

        private long prct = 0;

        private long prsz = 0;

        private long puct = 0;

        private long pusz = 0;

        public RangeEntry(final long prct, final long prsz, final long puct, final long pusz) {
            this.prct = prct;
            this.prsz = prsz;
            this.puct = puct;
            this.pusz = pusz;
        }

        @Override
        public String toString() {
            return "PrivatCount:" + prct + ", PrivateSize:" + prsz + ", PublicCount:" + puct + ", PublicSize:" + pusz;
        }
    }

    /**
     * Calls the consumer once for each comparison of each managed user, in the order the
     * persistence returns them. An unchecked exception from the consumer stops the walk.
     */
    private static void forEachComparison(final BiConsumer<GUID, ComparePersistenceMetaData> consumer)
            throws IOException {
        UserPersistenceManager persistence = ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
        List<GUID> users = persistence.getManagedUserIDs();
        if (users.size() > 0) {
            for (GUID user : users) {
                Map<GUID, ComparePersistenceMetaData> comparisons = persistence.getComparisonsForUser(user);
                Set<Entry<GUID, ComparePersistenceMetaData>> entrySet = comparisons.entrySet();
                for (Entry<GUID, ComparePersistenceMetaData> entry : entrySet) {
                    consumer.accept(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public static Ranges computeRanges() throws IOException {
        final Ranges ranges = new Ranges();
        // compute min and max size and last modified values
        ComparisonsUtils.forEachComparison(new BiConsumer<GUID, ComparePersistenceMetaData>() {
            @Override
            public void accept(final GUID guid, final ComparePersistenceMetaData metadata) {
                long docSize = metadata.getSize();
                long docLastModified = metadata.getLastModified();

                // First pass: only the extremes are gathered here. Both the range boundaries and
                // the matrix depend on them, so the matrix cannot be filled in this pass.
                ranges.minDate = Math.min(ranges.getMinDate(), docLastModified);
                ranges.maxDate = Math.max(ranges.getMaxDate(), docLastModified);
                ranges.minSize = Math.min(ranges.getMinSize(), docSize);
                ranges.maxSize = Math.max(ranges.getMaxSize(), docSize);
            }
        });

        // round the min size down and the max size up to whole size units
        ranges.minSize = ComparisonsUtils.roundSize(ranges.getMinSize(), false);
        ranges.maxSize = ComparisonsUtils.roundSize(ranges.getMaxSize(), true);

        // create the matrix and the sub ranges for dates and sizes
        final int rangeCount = 100;
        ranges.matrix = new RangeEntry[rangeCount][rangeCount];
        ranges.dates = new Range[rangeCount];
        ranges.sizes = new Range[rangeCount];

        // calculate steps to divide the ranges into 100 equal parts
        double sizeSteps = (ranges.getMaxSize() - ranges.getMinSize()) / (double) rangeCount;
        double dateSteps = (ranges.getMaxDate() - ranges.getMinDate()) / (double) rangeCount;
        // Starting one below the minimum makes the first range begin exactly at the minimum. Each
        // later range starts one past the previous end, so neighbouring ranges do not overlap. For
        // example, a size span of 0 to 104857600 gives a step of 1048576, so the first range is
        // [0, 1048576] and the second is [1048577, 2097152].
        long sizeStart = ranges.getMinSize() - 1;
        long dateStart = ranges.getMinDate() - 1;
        for (int i = 0; i < rangeCount; ++i) {
            // Each end is computed from the minimum rather than by adding steps, so rounding
            // errors do not build up. At i = 99 the end is min + 100 * step, which is the maximum.
            long sizeEnd = Math.round(ranges.getMinSize() + ((i + 1) * sizeSteps));
            ranges.getSizes()[i] = new Range(sizeStart + 1, sizeEnd);
            sizeStart = sizeEnd;

            long dateEnd = Math.round(ranges.getMinDate() + ((i + 1) * dateSteps));
            ranges.getDates()[i] = new Range(dateStart + 1, dateEnd);
            dateStart = dateEnd;
        }

        // Second pass: it reads the same comparisons again and sorts each one into a cell by the
        // boundaries built above.
        forEachComparison(new BiConsumer<GUID, ComparePersistenceMetaData>() {
            @Override
            public void accept(final GUID guid, final ComparePersistenceMetaData metadata) {
                long docSize = metadata.getSize();
                long docLastModified = metadata.getLastModified();
                boolean isPublic = metadata.isPublic();

                // determine the indices of the ranges
                int sizeIndex = 0;
                // A linear scan picks the first range that contains the value. If no range
                // matches, the loop leaves the index at 100 (rangeCount), which the check below
                // rejects, so that comparison is not counted.
                for (; sizeIndex < rangeCount; ++sizeIndex) {
                    Range sizeRange = ranges.getSizes()[sizeIndex];
                    if (docSize >= sizeRange.getStart() && docSize <= sizeRange.getEnd()) {
                        break;
                    }
                }
                int dateIndex = 0;
                for (; dateIndex < rangeCount; ++dateIndex) {
                    Range dateRange = ranges.getDates()[dateIndex];
                    if (docLastModified >= dateRange.getStart() && docLastModified <= dateRange.getEnd()) {
                        break;
                    }
                }

                if (sizeIndex < rangeCount && dateIndex < rangeCount) {
                    // get matching range entry
                    RangeEntry entry = ranges.matrix[dateIndex][sizeIndex];
                    if (entry == null) {
                        entry = new RangeEntry(0, 0, 0, 0);
                        ranges.matrix[dateIndex][sizeIndex] = entry;
                    }

                    // increase matching public or private count and size (and totals)
                    if (isPublic) {
                        entry.puct++;
                        entry.pusz += docSize;
                    } else {
                        entry.prct++;
                        entry.prsz += docSize;
                    }
                    ranges.count++;
                    ranges.size += docSize;
                }
            }
        });

        return ranges;
    }

    /**
     * Rounds to a whole number of the largest unit (TiB, GiB or MiB) that the value exceeds: down
     * for the minimum, up for the maximum. For example, 1500000 is about 1.43 MiB, which rounds up
     * to 2 MiB (2097152) or down to 1 MiB (1048576). Exactly 1 GiB is not above GIB, so it is
     * handled in MiB and stays 1024 MiB. Values below 1 MiB round down to 0.
     */
    private static long roundSize(final long value, boolean up) {
        double MIB = 1024.0 * 1024.0;
        double GIB = 1024.0 * MIB;
        double TIB = 1024.0 * GIB;
        if (value > TIB) {
            // The unit constants are doubles, so value / TIB is a floating-point division, and the
            // fraction reaches the double overload for ceil or floor.
            return ComparisonsUtils.roundSize(value / TIB, up) * (long)TIB;
        } else if (value > GIB) {
            return ComparisonsUtils.roundSize(value / GIB, up) * (long)GIB;
        }
        return ComparisonsUtils.roundSize(value / MIB, up) * (long)MIB;
    }

    private static long roundSize(final double value, boolean up) {
        if (up) {
            return (long)(Math.ceil(value));
        }
        return (long)(Math.floor(value));
    }

    /**
     * Builds one merged metadata record per owner. An owner's first comparison is stored as it is,
     * and later ones are folded in with mergeMetaData. Comparisons without persistence access are
     * skipped. An error on one comparison is logged, and the walk continues with the rest. The
     * walk runs inside a privileged scope.
     */
    public static HashMap<GUID, ComparePersistenceMetaData> getComparisonsPerOwner() throws IOException {
        final PersistenceFactory persistence =  ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
        final HashMap<GUID, ComparePersistenceMetaData> ownersMap = new HashMap<>();
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            // create hashmap with each user's metadata summarized
            ComparisonsUtils.forEachComparison(new BiConsumer<GUID, ComparePersistenceMetaData>() {
                @Override
                public void accept(GUID guid, ComparePersistenceMetaData comparePersistenceMetaData) {
                    try {
                        ComparePersistence persistenceSystemAccess = persistence.getPersistenceSystemAccess(guid);
                        if (persistenceSystemAccess == null) {
                            return;
                        }
                        GUID owner = persistenceSystemAccess.getOwnerID();
                        if (!ownersMap.containsKey(owner)) {
                            ownersMap.put(owner, comparePersistenceMetaData);
                        } else {
                            ComparePersistenceMetaData metaData = ownersMap.get(owner);
                            ownersMap.replace(owner, ComparisonsUtils.mergeMetaData(metaData, comparePersistenceMetaData));
                        }
                    } catch (Throwable th) {
                        PDFCMaintenanceServerPlugin.LOGGER.error(th);
                    }
                }
            });
        }
        return ownersMap;
    }

    /**
     * For example, (modified 5, size 10, not public, 2 differences) merged with (7, 3, public, 1)
     * gives (7, 13, public, 3).
     */
    public static ComparePersistenceMetaData mergeMetaData(ComparePersistenceMetaData first,
                                                              ComparePersistenceMetaData second) {
        return new ComparePersistenceMetaData(Math.max(first.getLastModified(), second.getLastModified()),
                                                 first.getSize() + second.getSize(), first.isPublic() || second.isPublic(),
                                                 first.getDifferences() + second.getDifferences());
    }

    /**
     * Collects the GUIDs whose modified time and size lie within both inclusive ranges, skipping
     * public ones unless allowPublic is set. The GUIDs are gathered in full before any removal, so
     * nothing is removed while forEachComparison is still iterating. The HashSet drops duplicate
     * GUIDs. Removal stops at the first failure with a ClientMessageException, and comparisons
     * removed before that stay removed.
     */
    public static long removeComparisons(final Range size, final Range date, final boolean allowPublic) throws IOException {
        final PersistenceFactory persistence =  ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);

        // get guids matching the parameters
        final HashSet<GUID> guids = new HashSet<>();
        long deletedComparisons = 0;
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            ComparisonsUtils.forEachComparison(new BiConsumer<GUID, ComparePersistenceMetaData>() {
                @Override
                public void accept(GUID guid, ComparePersistenceMetaData metadata) {
                    long docSize = metadata.getSize();
                    long docLastModified = metadata.getLastModified();

                    if (docLastModified >= date.getStart() && docLastModified <= date.getEnd()
                        && docSize >= size.getStart() && docSize <= size.getEnd()) {
                        if (!allowPublic && metadata.isPublic()) {
                            return;
                        }
                        guids.add(guid);
                    }
                }
            });

            if (guids.size() > 0) {
                for (GUID guid : guids) {
                    try {
                        persistence.remove(guid, true);
                        ++deletedComparisons;
                    } catch (Throwable th) {
                        throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(th));
                    }
                }
            }
        }

        return deletedComparisons;
    }

    /**
     * Looks up the comparisons matching the query and ranges in the search index and builds a
     * Comparison for each hit, with the owner's display name. The result is sorted in ascending
     * order by last modified, then size, owner and GUID. The parameters first and count are not
     * used.
     */
    public static ArrayList<Comparison> searchComparisons(final Range size, final Range date, final boolean allowPublic,
                                                    String searchQuery, int first, int count, UserManager users)
            throws AccessDeniedException, IOException {
        final PersistenceFactory persistence =  ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
        IndexSearchEngine index = persistence.getSearchIndex();
        SearchCommand command = new TextSearchCommandBuilder(index, searchQuery).build();
        AndSearchExpression expression = command.getSearchExpression();
        expression.add(new SearchCondition(PersistenceFactory.TAG.GUID.getTag().getTag(),
                                            SearchTermOperator.StartsWith, ""));
        // the upper date bound is widened by 2500 ms
        expression.add(new SearchCondition(PersistenceFactory.TAG.MODIFIED.getTag().getTag(),
                                            SearchTermOperator.BETWEEN,
                                            Long.toString(date.getStart()),
                                            Long.toString(date.getEnd() + 2500)));

        // Size bounds are widened by one on each side. A size range of [1048577, 2097152] searches
        // between 1048576 and 2097153.
        expression.add(new SearchCondition(PersistenceFactory.TAG.SIZE.getTag().getTag(),
                                            SearchTermOperator.BETWEEN,
                                            Long.toString(size.getStart() - 1),
                                            Long.toString(size.getEnd() + 1)));
        // When public comparisons are not allowed, only PUBLICATION_MODE none passes here. The
        // delete handler's filter instead uses an ordinal below persistent_public.
        if (!allowPublic) {
            expression.add(new SearchCondition(PersistenceFactory.TAG.PUBLIC.getTag().getTag(),
                                                SearchTermOperator.Equals,
                                                ComparePersistence.PUBLICATION_MODE.none.ordinal()));
        }
        List<SearchResultEntry> entries = index.search(command).getEntries();

        ArrayList<Comparison> comparisons = new ArrayList<>();
        for (SearchResultEntry entry : entries) {
            ComparePersistence persistenceSystemAccess = persistence.getPersistenceSystemAccess((GUID) entry.getId());
            // A hit with no persistence access is left out of the result.
            if (persistenceSystemAccess == null) {
                continue;
            }

            GUID owner = persistenceSystemAccess.getOwnerID();
            String username = users.getUserAccount(owner).getDisplayName();
            // If the modified tag is missing, the comparison gets 0 as its last-modified value.
            Long date2 = (Long) persistenceSystemAccess.getTagValue(PersistenceFactory.TAG.MODIFIED);
            Comparison comparison = new Comparison(entry.getId().toString(),
                    (String) persistenceSystemAccess.getTagValue(PersistenceFactory.TAG.NAME),
                    username,
                    (String) persistenceSystemAccess.getTagValue(PersistenceFactory.TAG.DOCUMENT_1),
                    (String) persistenceSystemAccess.getTagValue(PersistenceFactory.TAG.DOCUMENT_2),
                    persistenceSystemAccess.getTotalSize(),
                    date2 != null ? date2 : 0,
                    persistenceSystemAccess.getPublicationMode() != ComparePersistence.PUBLICATION_MODE.none
            );
            comparisons.add(comparison);
        }

        // signum turns the long difference into -1, 0 or 1 before the int cast. For example, 1000
        // against 3500 gives signum(-2500) = -1, so the older entry sorts first.
        Collections.sort(comparisons, (left, right) -> {
            if (left.getLastModified() != right.getLastModified()) {
                return (int) Math.signum(left.getLastModified() - right.getLastModified());
            }
            if (left.getSize() != right.getSize()) {
                return (int) Math.signum(left.getSize() - right.getSize());
            }
            int userCompare = left.getOwner().compareTo(right.getOwner());
            if (userCompare != 0) {
                return userCompare;
            }
            return left.getGuid().compareTo(right.getGuid());
        });

        return comparisons;
    }

}
