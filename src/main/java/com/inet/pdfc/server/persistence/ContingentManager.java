package com.inet.pdfc.server.persistence;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.server.persistence.impl.file.PersistenceCloudEvent;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * ContingentManager handles the available resources to handle the number of comparisons
 */
@InternalApi
public interface ContingentManager
{
    /**
     * Number of bytes per MB
     */
    public static final int MEGABYTE = 1024 * 1024;

    /**
     * The configuration key for the HDD contingent
     */
    public static final ConfigKey LIMITHDD = new ConfigKey( "quotaHDD", "500", Long.class );

    /**
     * The configuration key for the number of comparisons per user
     */
    public static final ConfigKey LIMITCOMPARISIONPERUSER =
            new ConfigKey( "quotaComparisionPerUser", "10", Integer.class );

    /**
     * The configuration key for the number of allowed pages
     */
    public static final ConfigKey LIMITNUMOFPAGES = new ConfigKey( "quotaPages", "5000", Integer.class );

    /**
     * The configuration value for the HDD contingent
     */
    public static final ConfigValue<Long> CONTIGENT_HDD = new ConfigValue<Long>( LIMITHDD );

    /**
     * The configuration value for the number of comparisons per user
     */
    public static final ConfigValue<Integer> CONTIGENT_COMPARISIONPERUSER =
            new ConfigValue<Integer>( LIMITCOMPARISIONPERUSER );

    /**
     * The configuration value for the number of allowed pages
     */
    public static final ConfigValue<Integer> CONTIGENT_NUMOFPAGES = new ConfigValue<Integer>( LIMITNUMOFPAGES );

    /**
     * The user field to define the HDD quota of a user (in MB)
     */
    public static final UserField<Integer> USER_QUOTA_HDD = new UserField<Integer>( "pdfc.quota.hdd.user", null,
                                                                                    FieldTypeFactory.auto()
                                                                                                    .withoutSearchTag() )
    {
    };

    /**
     * The user field to define the HDD quota of a group (in MB)
     */
    public static final UserGroupField<Integer> GROUP_QUOTA_HDD = new UserGroupField<Integer>( "pdfc.quota.hdd.group",
                                                                                               null, FieldTypeFactory.auto()
                                                                                                                     .withoutSearchTag() )
    {
    };

    /**
     * The user field to define the number of allowed comparisons per user
     */
    public static final UserField<Integer> USER_QUOTA_COMPARISONS =
            new UserField<Integer>( "pdfc.quota.comparisons.user", null, FieldTypeFactory.auto()
                                                                                         .withoutSearchTag() )
            {
            };

    /**
     * The group field to define the number of allowed comparisons per group
     */
    public static final UserGroupField<Integer> GROUP_QUOTA_COMPARISONS =
            new UserGroupField<Integer>( "pdfc.quota.comparisons.group", null, FieldTypeFactory.auto().withoutSearchTag() )
            {
            };

    /**
     * The user field to define the number of allowed pages for a user
     */
    public static final UserField<Integer> USER_QUOTA_PAGES =
            new UserField<Integer>( "pdfc.quota.pages.user", null, FieldTypeFactory.auto().withoutSearchTag() )
            {
            };

    /**
     * The group field to define the number of allowed pages for a group
     */
    public static final UserGroupField<Integer> GROUP_QUOTA_PAGES =
            new UserGroupField<Integer>( "pdfc.quota.pages.group", null, FieldTypeFactory.auto().withoutSearchTag() )
            {
            };

    /**
     * A enum for quota types, the enum values provides functionality like defined user and group quotas and the limit
     * the quota shows
     */
    @InternalApi
    public enum QUOTA_TYPE
    {
        /**
         * Defines a quota for hard disk space
         */
        hdd( USER_QUOTA_HDD, GROUP_QUOTA_HDD, CONTIGENT_HDD, MEGABYTE ),

        /**
         * Defines a quota for allowed pages for a user
         */
        pages( USER_QUOTA_PAGES, GROUP_QUOTA_PAGES, CONTIGENT_NUMOFPAGES, 1 ),

        /**
         * Defines a quota for comparisons for a user
         */
        comparisons( USER_QUOTA_COMPARISONS, GROUP_QUOTA_COMPARISONS, CONTIGENT_COMPARISIONPERUSER, 1 );

        /**
         * Per-user override, in the same unit as the config value (MB for hdd).
         */
        private UserField<Integer> userField;

        private UserGroupField<Integer> groupField;

        /**
         * Typed as Number because hdd reads a Long setting (default "500"), while pages and
         * comparisons read Integer settings (defaults 5000 and 10).
         */
        private ConfigValue<? extends Number> configValue;

        /**
         * Factor from the configured unit to the counted unit. For hdd, 500 MB × MEGABYTE =
         * 524,288,000 bytes. Pages and comparisons use 1.
         */
        private long unitMultiplier;

        private QUOTA_TYPE( UserField<Integer> userField, UserGroupField<Integer> groupField,
                            ConfigValue<? extends Number> configValue, long unitMultiplier )
        {
            this.userField = userField;
            this.groupField = groupField;
            this.configValue = configValue;
            // Held as long. 4096 MB × 1,048,576 = 4,294,967,296 is beyond int range, so the
            // product must be formed with this long value, not with the int MEGABYTE.
            this.unitMultiplier = unitMultiplier;
        }

        /**
         * @return the userField
         */
        public UserField<Integer> getUserField()
        {
            return userField;
        }

        /**
         * @return the groupField
         */
        public UserGroupField<Integer> getGroupField()
        {
            return groupField;
        }

        /**
         * @return the configValue
         */
        public ConfigValue<? extends Number> getConfigValue()
        {
            // The ConfigKey name string identifies the stored setting. Keep it exactly as written,
            // spelling included, or a different setting is read.
            return configValue;
        }

        /**
         * @return the unitMultiplier
         */
        public long getUnitMultiplier()
        {
            return unitMultiplier;
        }
    };

    /**
     * Checks if free space for persistence is available.
     *
     * @param userID the user ID needs to check the free space
     * @return {@code true} if enough space is left and {@code false} otherwise.
     */
    public boolean hasFreeHDDSpace( GUID userID );

    /**
     * Checks if this user is allowed to create a new comparison
     *
     * @param userID the user id need for the check
     * @return {@code true} if this user is allowed to create a new comparison or {@code false} otherwise
     */
    public boolean isAllowedComparing( GUID userID );

    /**
     * Get the calculated quota for a user
     * 
     * @param userID the user id needed for the calculation
     * @return the data container with the available contingent
     */
    public UserContingent getUserContingent( GUID userID );

    /**
     * Removes the persistence entry
     *
     * @param persistenceId the persistence entry which should be removed
     * @param reason the reason. Used in log files
     */
    public void cleanUpContingent( GUID persistenceId, String reason );

    /**
     * Reserves space for a specific {@link ComparePersistence class}
     *
     * @param persistence which owns the free space
     * @param freeSpace the space the persistence needs
     * @return true if the space was reserved otherwise false
     */
    public boolean reserveSpace( ComparePersistence persistence, long freeSpace );

    /**
     * Removes the reserved compare persistence from the manager for the quota handling
     *
     * @param persistence which should be removed
     */
    public void removeReserveSpace( ComparePersistence persistence );

    /**
     * Adds a new compare persistence to check for the changes of hdd space and state
     *
     * @param persistence which should be changed
     */
    public void monitorComparison( ComparePersistence persistence );

    /**
     * Informs the manager that a change of the persistence has occurred
     *
     * @param persistence the general persistence object which defines this change
     * @param removed true if the persistence is completely removed, otherwise false is only a content change
     */
    public void notifyChangeInBackground( PersistenceCloudEvent persistence, boolean removed );

    /**
     * Returns the disk space and comparison per user quota, in the unit MB
     *
     * @param type the quota type
     * @param userId the configuration should be returned for this user id
     * @return the disk space in MB
     */
    public long getQuotaValue( QUOTA_TYPE type, GUID userId );

    /**
     * Notify about a comparison timeout
     * 
     * @param comparePersistence the compare persistence
     */
    public void notifyComparisonTimeout( ComparePersistence comparePersistence );
}
