package com.inet.report.config;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.logging.LogManager;
import com.inet.report.config.license.CategoryRegistry;
import com.inet.report.config.license.LicenseCache;
import com.inet.report.config.license.LicenseCacheEntry;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.model.Section;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.DeletableItem;
import com.inet.report.config.d.b.property.MultiValueProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyException;
import com.inet.report.config.d.b.property.PropertyMarker;
import com.inet.report.config.validation.server.OtherOptionNameValidator;
import com.inet.report.config.validation.server.Validator;
import com.inet.report.config.license.provider.ValueProvider;
import com.inet.report.config.properties.NullSafeStrings;
import com.inet.report.config.properties.PropertyVisitor;
import com.inet.report.error.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

/**
 * This is a loader for config. Use this methods for load or save of configs in {@link ConfigHub} with transform of the result into the
 * model classes.
 */
public class ConfigLoader {

    /**
     * Listeners for entries
     */
    private static Collection<ValueProvider<?>> listeners = new HashSet<>();

    /**
     * Create a full structure with all groups filled.
     *
     * @param scope The scope of the config
     * @param configID The name of the config.
     * @param locale The locale to load the description in
     * @param filter the {@link Property#getVisibility()} to filter for
     * @return A copy of {@link CategoryRegistry} with values from the configID in the scope with the locale local and the categories
     *         are sorted in groups.
     */
    public static List<Section> loadGroups(int scope, String configID, Locale locale, int filter) {
        // Returns only sections that still hold at least one category visible under filter. Labels
        // use locale, or the default locale when it is null.
        CategoryRegistry registry = CategoryRegistry.getInstance();
        List<Section> report = registry.getGroups();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        List<Section> returnValue = new ArrayList<>(report.size());
        for (Section group : report) {
            Section section = group.copy();
            section.setLabel(LicenseMessages.getInstance().getMessage(group.getKey(), locale));
            returnValue.add(section);
            Iterator<Category> cit = section.getCategories().iterator();
            while (cit.hasNext()) {
                Category category = cit.next();
                // Visibility is a bitmask. A category is kept if any bit overlaps filter, so a
                // filter of 0 drops every category.
                if ((category.getVisibility() & filter) > 0) {
                    category.setLabel(LicenseMessages.getInstance().getMessage(category.getKey(), locale));
                    category.setDescription(
                            LicenseMessages.getInstance().getMessage(category.getKey() + ".description", locale));
                } else {
                    cit.remove();
                }
            }
        }
        // Sections are pruned only after their categories were filtered.
        Iterator<Section> it = returnValue.iterator();
        while (it.hasNext()) {
            Section section = it.next();
            if (section.getCategories().isEmpty()) {
                it.remove();
            }
        }

        // prefetch the license of the configured key
        Configuration config = ConfigHub.getInstance().getConfiguration(scope, configID);
        // A missing config skips the prefetch but still returns the groups.
        if (config != null) {
            LicenseCache.getInstance().prefetch(configID, scope, config.get(ConfigProperty.licenseKey.getKey()));
        }
        return returnValue;
    }

    /**
     * Load one category with labels and values.
     *
     * @param scope The scope of the config
     * @param configID The name of the config.
     * @param category The name of the category to load
     * @param locale The locale to load the description in
     * @param filter the {@link Property#getVisibility()} to filter for
     * @return the fully configured {@link Category} with translations and values from the config.
     */
    public static Category loadCategory(int scope, String configID, String category, Locale locale, int filter) {
        // Returns null when either the config or the category is unknown.
        Configuration config = ConfigHub.getInstance().getConfiguration(scope, configID);
        if (config == null) {
            LogManager.getLogger().warn("Config " + configID + " in scope " + scope + " not found.");
            return null;
        }
        CategoryRegistry bean = CategoryRegistry.snapshot();

        Category returnValue = bean.findCategory(category);
        if (returnValue == null) {
            LogManager.getLogger().warn("Category " + category + " not found.");
            return null;
        }
        returnValue.setLabel(LicenseMessages.getInstance().getMessage(category, locale));
        returnValue.setDescription(LicenseMessages.getInstance().getMessage(category + ".description", locale));
        // This category is built from raw config keys. No properties are applied and no license
        // lookup is done.
        if (category.equals("category.other")) {
            return addUnknownProperties(config, returnValue);
        }

        boolean updateLicense = false;

        boolean readonly = !ConfigHub.isWritable(config.getScope());

        List<Section> sections = bean.getGroups();
        for (Section section: sections) {
            for (Category entry : section.getCategories()) {
                // Properties of every category are applied and filtered, but only the requested
                // category's result decides the license update.
                boolean tmp = applyProperties(config, entry.getProperties(), filter, locale);
                if (entry.equals(returnValue)) {
                    updateLicense = tmp;
                }
                entry.setReadonly(readonly);
            }
        }

        // The license is fetched only if the requested category has a required property, a
        // PropertyMarker or a required choice. Visibility of all categories then follows
        // isPlusLicense().
        if (updateLicense) {
            LicenseCacheEntry license =
                    LicenseCache.getInstance().getLicense(configID, scope, config.get(ConfigProperty.licenseKey.getKey()));
            for (Section section: sections) {
                for (Category entry : section.getCategories()) {
                    entry.setVisible(license.isPlusLicense());
                    if (entry.getTooltip() != null) {
                        entry.setHint(LicenseMessages.getInstance().getMessage(entry.getTooltip(), Messages.getLocale()));
                    }
                }
            }

        }
        return returnValue;
    }

    /**
     * Removes properties whose visibility bits do not overlap filter straight from the given
     * iterable, so its iterator must support remove. Returns true if any remaining property,
     * searched recursively, needs a license update.
     */
    private static boolean applyProperties(Configuration config, Iterable<Property<?>> properties, int filter, Locale locale) {
        boolean updateLicense = false;
        Iterator<Property<?>> it = properties.iterator();
        while (it.hasNext()) {
            Property<?> property = it.next();
            if ((property.getVisibility() & filter) == 0) {
                it.remove();
                continue;
            }
            // |= always evaluates the call, so every property is applied even after the flag is
            // set.
            updateLicense |= applyProperty(config, property, filter, locale);
        }
        return updateLicense;
    }

    private static boolean applyProperty(Configuration config, Property property, int filter, Locale locale) {
        boolean updateLicense = false;
        if (property.isRequired()) {
            updateLicense = true;
        }
        if (property instanceof PropertyMarker) {
            updateLicense = true;
        }
        if (property instanceof MultiValueProperty) {
            MultiValueProperty multi = (MultiValueProperty) property;
            List<ChoiceItem> choices = multi.getChoices();
            for (ChoiceItem choiceItem : choices) {
                String key;
                if (property.getKey() != null) {
                    // Choice labels are keyed "propertyKey.choiceText", e.g. "x.a" for key "x" and
                    // choice "a".
                    key = property.getKey() + "." + choiceItem.getText();
                } else {
                    key = choiceItem.getText();
                }
                choiceItem.setLabel(LicenseMessages.getInstance().getMessage(key, locale));
                if (choiceItem.isRequired()) {
                    updateLicense = true;
                }
            }
        }

        String key = property.getKey();
        if (key != null) {
            String value = config.get(key);
            if (property instanceof MultiValueProperty) {
                MultiValueProperty multi = (MultiValueProperty) property;
                try {
                    // A parse error is ignored and the property keeps its previous value. A null
                    // value is replaced by computeDefault() below.
                    multi.setValueAsString(value);
                } catch (PropertyException e) {
                    //ignore here
                }
                // The selection is taken from the value parsed just above, before the general
                // setValueAsString below.
                multi.setSelected(multi.getValue());
            }
            try {
                property.setValueAsString(value);
            } catch (PropertyException e) {
                //ignore here
            }
        }
        if (property.getValue() == null) {
            property.setValue(property.computeDefault());
        }

        // labels
        if (key == null) {
            //for options without key (e.g. group labels)
            key = property.getLabel();
        }
        property.setLabel(LicenseMessages.getInstance().getMessage(key, locale));
        String tooltip = LicenseMessages.getInstance().getMessage(key + ".tooltip", locale);
        // A result of the form "$<key>.tooltip$" counts as no tooltip, and the tooltip is left
        // unset.
        if (!("$" + key + ".tooltip$").equals(tooltip)) {
            property.setTooltip(tooltip);
        }
        PropertySet set = property.getGroup();
        if (set != null) {
            // Group texts use Messages.getLocale(), not the locale argument.
            set.setLabel(LicenseMessages.getInstance().getMessage(set.getCode(), Messages.getLocale()));
            if (set.getDescriptionKey() != null && !set.getDescriptionKey().isEmpty()) {
                set.setDescription(
                        LicenseMessages.getInstance().getMessage(set.getDescriptionKey(), Messages.getLocale()));
            }
            // Group members are applied and filtered through here too, recursively.
            updateLicense |= applyProperties(config, set.getPropertyList(), filter, locale);
        }
        // Listeners see the property after its value and labels are set, but before its children
        // are applied.
        notifyListeners(property, config);

        // Non-short-circuit |, so the children are applied even when the flag is already true.
        return updateLicense | applyProperties(config, property.getChildren(), filter, locale);
    }

    private static <T extends Serializable> void loadValue(Property<T> property, Configuration config) {
        String key = property.getKey();
        String value = config.get(key);
        try {
            property.setValueAsString(value);
        } catch (PropertyException e) {
            //ignore here
        }
        if (property.getValue() == null) {
            property.setValue(property.computeDefault());
        }
        for (Property<?> child : property.getChildren()) {
            loadValue(child, config);
        }
    }

    /**
     * Get a list of messages for the property. Each listener bound to the property will be called. If the listener validate as invalid,
     * the result is returned.
     *
     * @param <T> the value type of the property
     * @param property The property to check.
     * @return A list of messages.
     */
    public static <T extends Serializable> List<String> collectMessages(Property<T> property) {
        // A validator returning null counts as valid. Each non-null result becomes one message.
        List<String> messages = new ArrayList<>();
        for (Validator validator : property.getChangeListeners()) {
            String msg = validator.validate(property);
            if (msg != null) {
                messages.add(msg);
            }
        }
        return messages;
    }

    /**
     * Save the given properties into the config. The values are first applied to the loaded categories and validated; nothing is
     * saved if there are errors.
     *
     * @param scope The scope of the config
     * @param configID The name of the config.
     * @param properties The properties to save.
     * @param filter the {@link Property#getVisibility()} to filter for
     * @return A list of invalid properties, no save is done if this list is not empty.
     */
    public static List<String> saveProperties(int scope, String configID, final List<Property<?>> properties, int filter) {
        // A null configID selects the current config, and the scope argument is then replaced.
        if (configID == null) {
            Configuration config = ConfigHub.getInstance().getCurrent();
            configID = config.getName();
            scope = config.getScope();
        }
        final Configuration config = ConfigHub.getInstance().getConfiguration(scope, configID);
        if (config == null) {
            LogManager.getLogger().warn("Config " + configID + " in scope " + scope + " not found.");
            // Null means the config was not found. An empty list means the properties were saved.
            return null;
        }

        final List<String> messages = new ArrayList<>();

        // This also prefetches the license for the stored key.
        List<Section> groups = loadGroups(scope, configID, Messages.getLocale(), filter);
        final HashMap<String, Category> categories = new HashMap<>();
        // Submitted properties not yet matched by key. A match removes one, so it is applied once
        // and does not fall into the other category. Every submitted property needs a non-null
        // key.
        final ArrayList<Property<?>> remaining = new ArrayList<>(properties);
        CategoryRegistry registry = CategoryRegistry.snapshot();
        boolean updateLicense = false;
        for (Section group : groups) {
            for (Category tmp : group.getCategories()) {
                Category category = registry.findCategory(tmp.getKey());
                if (category == null) {
                    continue;
                }
                category.setLabel(LicenseMessages.getInstance().getMessage(category.getKey(), Messages.getLocale()));
                updateLicense |= applyProperties(config, category.getProperties(), filter, Messages.getLocale());
                categories.put(category.getKey(), category);
                NullSafeStrings.visitAll(category.getProperties(), new PropertyVisitor() {

                    @Override
                    public void visit(Property<?> property) {
                        Iterator<Property<?>> it = remaining.iterator();
                        while (it.hasNext()) {
                            Property<?> newProperty = it.next();
                            if (newProperty.getKey().equals(property.getKey())) {
                                try {
                                    property.setValueAsString(newProperty.getValueAsString());
                                    if (property instanceof DeletableItem && newProperty instanceof DeletableItem) {
                                        ((DeletableItem) property).setDeleted(((DeletableItem) newProperty).isDeleted());
                                    }
                                } catch (PropertyException e) {
                                    // A parse error is reported by its message key. Once any
                                    // message exists, nothing is validated or saved.
                                    messages.add(LicenseMessages.getInstance().getMessage(e.getKey(), Messages.getLocale()));
                                }
                                it.remove();
                            }
                        }
                    }
                });
            }
        }
        if (messages.isEmpty()) {
            // properties without a known category go to the other category
            Category other = categories.get("category.other");
            // Unmatched properties are kept only if the other category passed the filter.
            if (other != null) {
                for (Property<?> property : remaining) {
                    other.addProperty(property);
                }

            }
            if (updateLicense) {
                LicenseCacheEntry license = LicenseCache.getInstance().getLicense(configID, scope,
                        config.get(ConfigProperty.licenseKey.getKey()));
                for (Category category : categories.values()) {
                    category.setVisible(license.isPlusLicense());
                    if (category.getTooltip() != null) {
                        category.setHint(LicenseMessages.getInstance().getMessage(category.getTooltip(), Messages.getLocale()));
                    }
                }
            }
            for (Category category : categories.values()) {
                NullSafeStrings.visitAll(category.getProperties(), new PropertyVisitor() {

                    @Override
                    public void visit(Property<?> property) {
                        // Skips properties under an inactive parent, whose validator check fails,
                        // or that are required in an invisible context.
                        if (!isApplicable(property)) {
                            return;
                        }
                        List<Validator> validators = new ArrayList<>(property.getListeners());
                        if (property instanceof DeletableItem) {
                            // Deleted items are not validated. All others also get an
                            // OtherOptionNameValidator.
                            if (((DeletableItem) property).isDeleted()) {
                                return;
                            }
                            validators.add(new OtherOptionNameValidator());
                        }
                        for (Validator validator : validators) {
                            if (validator.validate(property) != null) {
                                // One message per failing validator, so a property can appear more
                                // than once.
                                messages.add(property.getLabel() + " (" + property.getContext().getLabel() + ")");
                            }
                        }
                    }
                });
            }
        }

        if (messages.isEmpty()) {
            // The submitted objects are stored as given, not the registry copies that were
            // validated.
            for (Property property: properties) {
                String key = property.getKey();
                String value = property.getValueAsString();
                config.put(key, value);
                if (property instanceof MultiValueProperty) {
                    MultiValueProperty tmp = (MultiValueProperty) property;
                    tmp.setSelected(tmp.getValue());
                }
                if (property.getKey().equals(ConfigProperty.licenseKey.getKey())) {
                    // delete old entries (may be wrong)
                    LicenseCache.getInstance().removeEntries(configID, scope);
                    // prefetch the license of the new key
                    LicenseCache.getInstance().prefetch(configID, scope, config.get(ConfigProperty.licenseKey.getKey()));
                }
            }

            try {
                // A flush failure is only logged, so the caller still gets an empty list.
                config.flush();
            } catch (BackingStoreException e) {
                LogManager.getLogger().error(e);
            }
        }
        return messages;
    }

    /**
     * Adds every key of the config that has no known property as an editable entry to the category.
     *
     * @param config The config to read from.
     * @param category The category to add the entries to
     * @return The category
     */
    private static Category addUnknownProperties(Configuration config, Category category) {
        // Each config key that ConfigProperty does not know becomes a deletable entry, labelled
        // with its raw key.
        for (Object key : config.getProperties().keySet()) {
            String sKey = key.toString();
            if (ConfigProperty.findByKey(sKey) == null) {
                // unknown property, add it for the current config
                DeletableItem newProperty = new DeletableItem(new ConfigProperty(sKey));
                newProperty.setValue(config.get(sKey));
                newProperty.setLabel(sKey);
                newProperty.getListeners().add(new OtherOptionNameValidator());
                category.addProperty(newProperty);
            }
        }
        category.setReadonly(!ConfigHub.isWritable(config.getScope()));
        return category;
    }

    /**
     * Notify all listeners
     *
     * @param property the property to notify to
     * @param config the configuration containing the property
     */
    @SuppressWarnings("unchecked")
    public static void notifyListeners(Property<?> property, Configuration config) {
        // Providers run while holding the listeners lock, so addListener waits until a
        // notification finishes.
        synchronized (listeners) {
            for (ValueProvider<?> valueProvider : listeners) {
                // Only providers whose type is the property's class or one of its supertypes are
                // called.
                if (valueProvider.getType().isAssignableFrom(property.getClass())) {
                    @SuppressWarnings("rawtypes")
                    ValueProvider tmp = valueProvider;
                    //noinspection unchecked
                    tmp.populate(property, config);
                }
            }
        }
    }

    /**
     * Add a new listener
     *
     * @param listener the new listener for the property
     */
    public static void addListener(ValueProvider<?> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Check if this property is active and has to be validated.
     *
     * @param property the property to check
     * @return true, if the property and its parents are active
     */
    private static boolean isApplicable(Property<?> property) {
        // Recursive up the parent chain. An inactive ancestor makes every descendant inapplicable.
        if (property.getParent() != null && !isApplicable(property.getParent())) {
            return false;
        }
        if (property.getValidator() != null && !property.getValidator().check()) {
            return false;
        }
        // required properties in a context that is not visible are skipped
        return !(property.isRequired() && !property.getContext().isVisible());
    }

}
