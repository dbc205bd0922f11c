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
 * Manager service to manage (client specific) records(i.e. data) to HDD
 *
 */
@InternalApi
public interface ContingentManager {

    /**
     * Megabyte constant
     */
    int MEGABYTE = 1024 * 1024;

    /**
     * User / Group Contingent persisted in Config.
     */
    ConfigKey LIMITHDD = new ConfigKey("quotaHDD", "500", Long.class);
    /**
     * The migrator copies the older keys onto these key names. The defaults are strings parsed as
     * the given class.
     */
    ConfigKey LIMITCOMPARISIONPERUSER = new ConfigKey("quotaComparisionPerUser", "10", Integer.class);
    ConfigKey LIMITNUMOFPAGES = new ConfigKey("quotaPages", "5000", Integer.class);

    /**
     * CONTIGENT_HDD is Long while the other two are Integer, matching the classes of their
     * ConfigKeys.
     */
    ConfigValue<Long> CONTIGENT_HDD = new ConfigValue<>(LIMITHDD);
    ConfigValue<Integer> CONTIGENT_COMPARISIONPERUSER = new ConfigValue<>(LIMITCOMPARISIONPERUSER);
    ConfigValue<Integer> CONTIGENT_NUMOFPAGES = new ConfigValue<>(LIMITNUMOFPAGES);

    /**
     * Config entries assigned to user
     */
    UserField<Integer> USER_QUOTA_HDD = new UserField<Integer>("pdfc.quota.hdd.user", null, FieldTypeFactory.auto()
            .withoutSearchTag()) {
    };

    /**
     * Config entries assigned to groups
     */
    UserGroupField<Integer> GROUP_QUOTA_HDD = new UserGroupField<Integer>("pdfc.quota.hdd.group", null, FieldTypeFactory.auto()
            .withoutSearchTag()) {
    };

    /**
     * Config entries assigned to user
     */
    UserField<Integer> USER_QUOTA_COMPARISONS = new UserField<Integer>("pdfc.quota.comparisons.user", null, FieldTypeFactory.auto()
            .withoutSearchTag()) {
    };

    /**
     * Config entries assigned to groups
     */
    UserGroupField<Integer> GROUP_QUOTA_COMPARISONS = new UserGroupField<Integer>("pdfc.quota.comparisons.group", null, FieldTypeFactory.auto()
            .withoutSearchTag()) {
    };

    /**
     * Config entries assigned to user
     */
    UserField<Integer> USER_QUOTA_PAGES = new UserField<Integer>("pdfc.quota.pages.user", null, FieldTypeFactory.auto()
            .withoutSearchTag()) {
    };

    /**
     * Config entries assigned to groups
     */
    UserGroupField<Integer> GROUP_QUOTA_PAGES = new UserGroupField<Integer>("pdfc.quota.pages.group", null, FieldTypeFactory.auto()
            .withoutSearchTag()) {
    };

    /**
     * Check if the user has free HDD space
     *
     * @param user
     * @return boolean
     */
    boolean hasFreeHDDSpace(GUID user);

    /**
     * Check if the user is allowed to compere files
     *
     * @param user
     * @return boolean
     */
    boolean isAllowedComparing(GUID user);

    /**
     * holds quota for the user
     */
    @InternalApi
    enum QUOTA_TYPE {
        /**
         * Each quota ties a per-user field, a per-group field, the global config value and a unit
         * multiplier. hdd is configured in megabytes, so the default 500 scales to 500 x 1,048,576
         * = 524,288,000. Pages and comparisons are plain counts, so their multiplier is 1.
         */
        hdd(USER_QUOTA_HDD, GROUP_QUOTA_HDD, CONTIGENT_HDD, MEGABYTE),
        pages(USER_QUOTA_PAGES, GROUP_QUOTA_PAGES, CONTIGENT_NUMOFPAGES, 1),
        comparisons(USER_QUOTA_COMPARISONS, GROUP_QUOTA_COMPARISONS, CONTIGENT_COMPARISIONPERUSER, 1);

        private UserField<Integer> userField;

        private UserGroupField<Integer> groupField;

        /**
         * The wildcard allows both the Long HDD value and the Integer values.
         */
        private ConfigValue<? extends Number> configValue;

        /**
         * Kept as long so the scaled value is computed in long. For example, 4096 x 1,048,576 =
         * 4,294,967,296, which is beyond the int range.
         */
        private long unitMultiplier;

        /**
         * The arguments come in the order user field, group field, config value, multiplier,
         * matching the constants above.
         */
        QUOTA_TYPE(UserField<Integer> userField,
                   UserGroupField<Integer> goupField,
                   ConfigValue<? extends Number> configValue,
                   long unitMultiplier) {
            this.userField = userField;
            this.groupField = goupField;
            this.configValue = configValue;
            this.unitMultiplier = unitMultiplier;
        }

        public UserField<Integer> getUserField() {
            return userField;
        }

        public UserGroupField<Integer> getGroupField() {
            return groupField;
        }

        public ConfigValue<? extends Number> getConfigValue() {
            return configValue;
        }

        public long getUnitMultiplier() {
            return unitMultiplier;
        }
    }

    /**
     * Get the Contingent Limit for the user
     *
     * @param user
     * @return UserContingent
     */
    UserContingent getUserContingent(GUID user);

    /**
     * Clean up the Contingent for the user ID
     *
     * @param userID
     * @param cleaningReason
     */
    void cleanUpContingent(GUID userID, String cleaningReason);

    /**
     * Reserve Space
     *
     * @param persistence
     * @param size
     * @return whether a reservation was made
     */
    boolean reserveSpace(ComparePersistence persistence, long size);

    /**
     * Remove the reserved Space on HDD for a CompareRecord of the user ID
     *
     * @param persistence
     */
    void removeReserveSpace(ComparePersistence persistence);

    /**
     * Add a CompareRecord to the local cache
     *
     * @param persistence
     */
    void monitorComparison(ComparePersistence persistence);

    /**
     * Notify changes of PDFC on cloud.
     *
     * @param event describing the changes
     * @param local if the changes are coming from local or remote
     */
    void notifyChangeInBackground(PersistenceCloudEvent event, boolean local);

    /**
     * Get the value of the specific quota.
     *
     * @param quotaType the quota type to get
     * @param user      the user to check the quota for.
     * @return unit dependent on the quota type
     */
    long getQuotaValue(QUOTA_TYPE quotaType, GUID user);

    /**
     * Notification that a comparison timed out
     *
     * @param persistence
     */
    void notifyComparisonTimeout(ComparePersistence persistence);
}
