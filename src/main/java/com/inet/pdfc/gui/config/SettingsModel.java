package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.IFilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.gui.config.ToleranceSlider.SliderBinding;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Model of the filter and feature option groups that are bound to a profile.
 */
public class SettingsModel {

    /**
     * Defines the possible scopes for the feature.
     */
    public enum ModeScope {
        both, none
    }

    /**
     * The categories of all select options
     */
    public enum Category {
        Filter, Feature
    }

    /**
     * The order of the filter UI panels.
     */
    private static final ArrayList<String> filterOrder = new ArrayList<String>() {
        {
            // Factories named here sort in this order; names not listed follow all listed ones and
            // are sorted by name among themselves.
            add("HEADERFOOTER");
            add("UNICODENORMALIZE");
            add("TEXTTRANSFORM");
            add("MULTICOLUMN");
            add("BASELINETABLE");
            add("INVISIBLEELEMENTS");
            add("HIDEROTATEDTEXT");
            add("OCR");
            add("CMAPPATCH");
            add("REGEXP");
            add("PAGERANGE");
        }
    };

    private DefaultProfile profile;

    private Map<Category, List<OptionGroup>> groups = new HashMap<>();

    /**
     * These receive the events from firePropertyChange and from the setListValue calls made by
     * OptionGroup.setSelected.
     */
    private List<PropertyChangeListener> listeners = new ArrayList<>();

    /**
     * Creates a new model and loads the default values.
     */
    public SettingsModel(DefaultProfile defaultProfile) {
        profile = defaultProfile;
        initCategories();
        for (List<OptionGroup> og : groups.values()) {
            for (OptionGroup g : og) {
                // refresh re-reads the selection from the profile, and setSelected then writes it
                // back. For list-backed groups the entry is already in that state, so setListValue
                // returns without writing or notifying. The merge factor group is not written back,
                // so its stored factor stays.
                g.refresh();
                if (!PDFCProperty.DIFF_MERGE_FACTOR.name().equals(g.getValue())) {
                    g.setSelected(g.selected);
                }
            }
        }
    }

    /**
     * Builds the option groups for the filters and the compare features.
     */
    private void initCategories() {
        List<OptionGroup> filter = new ArrayList<>();
        List<ISortFilterFactory> filterFactories = PluginManager.get(ISortFilterFactory.class);
        // Example: OCR (index 7), HEADERFOOTER (0) and an unlisted XYZ sort as HEADERFOOTER, OCR,
        // XYZ. Indexes are equal only for two unlisted names or the same name, so those fall back
        // to name order.
        Collections.sort(filterFactories, (o1, o2) -> {
            int index1 = filterOrder.indexOf(o1.getExtensionName());
            int index2 = filterOrder.indexOf(o2.getExtensionName());
            if (index1 == index2)
                return o1.getExtensionName().compareTo(o2.getExtensionName());

            if (index1 == -1) {
                return 1;
            }
            if (index2 == -1) {
                return -1;
            }
            return index1 - index2;
        });

        // This is always the first filter group. Its value is a property name, not a filter key;
        // reloadSelected and setSelected test for it and store an integer factor instead of a list
        // entry.
        filter.add(new OptionGroup(PDFCProperty.FILTERS, PDFCProperty.DIFF_MERGE_FACTOR.name()));

        for (ISortFilterFactory fact : filterFactories) {
            if (fact.hasFlag(IFilterFactory.FLAG.internal))
                continue;
            String factoryName = fact.getExtensionName();
            // HEADERFOOTER takes no fields from its factory, only the fixed header and footer
            // sizes as scoped settings.
            if (factoryName.equals("HEADERFOOTER")) {
                OptionGroup group = new OptionGroup(PDFCProperty.FILTERS, factoryName);
                group.setScope(PDFCProperty.FIXED_HEADER_SIZE, ModeScope.both);
                group.setScope(PDFCProperty.FIXED_FOOTER_SIZE, ModeScope.both);
                filter.add(group);
            } else if (factoryName.equals("REGEXP")) {
                OptionGroup group = new OptionGroup(PDFCProperty.FILTERS, factoryName);
                // These fields carry no placeholder; the three-argument addField stores an empty
                // one.
                for (PDFCProperty<?> property : fact.getFilterProperties()) {
                    group.addField(property, fact.getPropertyName(property), fact.getPropertyTooltip(property));
                }
                group.setScope(PDFCProperty.FILTER_PATTERNS, ModeScope.both);
                filter.add(group);
            } else {
                OptionGroup group = new OptionGroup(PDFCProperty.FILTERS, factoryName);
                for (PDFCProperty<?> property : fact.getFilterProperties()) {
                    group.addField(property, fact.getPropertyName(property), fact.getPropertyTooltip(property),
                            fact.getPlaceholderForProperty(property));
                }
                filter.add(group);
            }
        }
        groups.put(Category.Filter, filter);

        List<OptionGroup> feature = new ArrayList<>();
        {
            // Text compare
            OptionGroup textGroup = new OptionGroup(PDFCProperty.COMPARE_TYPES, CompareType.TEXT);
            // Slider positions 0..100 map linearly to a ratio of 0..0.4, so position 50 gives 0.2.
            textGroup.addSlider(PDFCProperty.TEXT_ALIGN_RATIO, ModeScope.both, 0, 100, 0, 0.4);
            // Positions 0..50 map to 0..10, so 25 gives 5. Above 50 the value is -1, which the
            // slider tooltip shows as the "all values" message.
            textGroup.addSlider(PDFCProperty.TOLERANCE_TEXT_LOCATION, ModeScope.both, 0, 50, 0, 10, -1, -1);
            // A language choice is offered only when more than one language is available.
            if (PDFCProperty.DOCUMENT_LANGUAGE.getAvailableValues().size() > 1) {
                textGroup.setScope(PDFCProperty.DOCUMENT_LANGUAGE, ModeScope.both);
            }
            textGroup.setScope(PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE, ModeScope.both);
            textGroup.setScope(PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE, ModeScope.both);

            // The property is looked up by name and null-checked, so the transform toggles are
            // added only when it exists.
            PDFCProperty<?> transformProperty = PDFCProperty.valueOf("TRANSFORM_OPERATIONS");
            if (transformProperty != null) {
                // Each key becomes its own toggle. Both share the transform list property and the
                // TEXTTRANSFORM filter.
                for (String transformKey : new String[] { "REPLACE_IDENTICAL", "REPLACE_CONFUSABLES"}) {
                    textGroup.addToggle(new ToggleRule() {

                        @Override
                        public void apply(boolean selected, IProfile profile) {
                            // The key is changed first, so the emptiness check below sees the list
                            // without it.
                            EnumParser.modifyListProperty(transformProperty, transformKey, selected, profile);
                            // Selecting always turns on the TEXTTRANSFORM filter. Deselecting
                            // turns it off only when no transform entry remains, so the other key
                            // stays effective.
                            if (selected) {
                                EnumParser.modifyListProperty(PDFCProperty.FILTERS, "TEXTTRANSFORM",
                                        true, profile);
                            } else {
                                String file = profile.getString(transformProperty);
                                if (file == null || file.trim().length() == 0) {
                                    EnumParser.modifyListProperty(PDFCProperty.FILTERS, "TEXTTRANSFORM",
                                            false, profile);
                                }
                            }
                        }

                        @Override
                        public boolean isActive(IProfile profile) {
                            // The toggle reads as on only when both the filter and its own key are
                            // present.
                            return EnumParser.isInList("TEXTTRANSFORM",
                                    profile.getString(PDFCProperty.FILTERS))
                                    && EnumParser.isInList(transformKey, profile.getString(transformProperty));
                        }

                        @Override
                        public String getKey() {
                            return transformKey;
                        }

                        @Override
                        public boolean affects(PDFCProperty<?> property) {
                            // Callers re-evaluate this toggle only when one of the two properties
                            // it writes changes.
                            return property == transformProperty || property == PDFCProperty.FILTERS;
                        }
                    });
                }
            }
            // This toggle is offered only when the plugin providing that filter is loaded.
            if (ServerPluginManager.getInstance().isPluginLoaded("filter.hiderotation")) {
                textGroup.addToggle(new ToggleRule() {

                    @Override
                    public void apply(boolean selected, IProfile profile) {
                        EnumParser.modifyListProperty(PDFCProperty.FILTERS, "HIDEROTATEDTEXT", selected,
                                profile);
                    }

                    @Override
                    public boolean isActive(IProfile profile) {
                        return EnumParser.isInList("HIDEROTATEDTEXT",
                                profile.getString(PDFCProperty.FILTERS));
                    }

                    @Override
                    public String getKey() {
                        return "HIDEROTATEDTEXT";
                    }

                    @Override
                    public boolean affects(PDFCProperty<?> property) {
                        return property == PDFCProperty.FILTERS;
                    }
                });
            }

            textGroup.setScope(PDFCProperty.COMPARE_TEXT_STYLES, ModeScope.both);

            feature.add(textGroup);

            // Line compare
            OptionGroup lineGroup = new OptionGroup(PDFCProperty.COMPARE_TYPES, CompareType.LINE);
            // This overload spans slider positions 0..100 for values 0..50, so position 50 gives
            // 25.
            lineGroup.addSlider(PDFCProperty.TOLERANCE_LINE_SIZE, ModeScope.both, 0, 50);
            // The value range comes from the property's own limits, spread over positions 0..100.
            lineGroup.addDefaultSlider(PDFCProperty.TOLERANCE_LINE_POSITION, ModeScope.both);
            // Positions 0..100 map to 0..10, so position 50 gives 5.
            lineGroup.addSlider(PDFCProperty.TOLERANCE_LINE_THICKNESS, ModeScope.both, 0, 10);
            feature.add(lineGroup);
            // Image Compare
            OptionGroup imageGroup = new OptionGroup(PDFCProperty.COMPARE_TYPES, CompareType.IMAGE);
            imageGroup.addDefaultSlider(PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, ModeScope.both);
            imageGroup.addDefaultSlider(PDFCProperty.TOLERANCE_IMAGE_SIZE, ModeScope.both);
            imageGroup.addDefaultSlider(PDFCProperty.TOLERANCE_IMAGE_DISTANCE, ModeScope.both);
            imageGroup.setScope(PDFCProperty.IMAGE_CHANGE_AREA, ModeScope.both);
            feature.add(imageGroup);

            // Annotation Compare
            OptionGroup annotationGroup = new OptionGroup(PDFCProperty.COMPARE_TYPES, CompareType.ANNOTATION);
            annotationGroup.setScope(PDFCProperty.COMPARE_ANNOTATIONS_DETAILED, ModeScope.both);
            feature.add(annotationGroup);
        }
        groups.put(Category.Feature, feature);
    }

    /**
     * Returns the {see OptionGroup}s for the given category.
     * 
     * @param category
     *            the category for which the associated {see OptionGroup}s should be returned
     * @return the {see OptionGroup}s for the given category
     */
    public List<OptionGroup> getGroups(Category category) {
        return groups.get(category);
    }

    public void addChangeListener(PropertyChangeListener l) {
        listeners.add(l);
    }

    /**
     * The old value is the negation of the new one, so listeners always see a change.
     */
    private void firePropertyChange(Object source, String key, boolean value) {
        PropertyChangeEvent pce = new PropertyChangeEvent(source, key, !value, value);
        for (PropertyChangeListener pcl : listeners) {
            pcl.propertyChange(pce);
        }
    }

    public boolean isStrictMode() {
        // Any value other than STRICT in any letter case, including null, counts as not strict.
        return "STRICT".equalsIgnoreCase(profile.getString(PDFCProperty.CONTINUOUS_COMPARE));
    }

    public void setStrictMode(boolean strict) {
        // Nothing is written and no event is sent when the mode is already as requested.
        if (isStrictMode() != strict) {
            // The profile is updated before listeners and groups run, so they read the new mode.
            profile.putValue(PDFCProperty.CONTINUOUS_COMPARE, strict ? "STRICT" : "CONTINUOUS");
            firePropertyChange(this, "strictMode", strict);
            for (List<OptionGroup> panels : groups.values()) {
                updateGroups(panels);
            }
        }
    }

    private void updateGroups(List<OptionGroup> panels) {
        for (OptionGroup group : panels) {
            // A selected event goes out only when refresh changed the selection; enabled is sent
            // for every group.
            if (group.refresh()) {
                firePropertyChange(group, "selected", group.isSelected());
            }
            firePropertyChange(group, "enabled", group.isEnabled());
        }
    }

    /**
     * Checks if the selected profile contains a value
     *
     * @param property
     *            A property of the selected profile
     * @param value
     *            A value to look for
     * @return true if the profile contains the given value, else false
     */
    private boolean containsValue(PDFCProperty<?> property, Object value) {
        // A group without a property never counts as selected.
        if (property == null) {
            return false;
        }
        String values = profile.getString(property);
        if (values == null || values.length() == 0)
            return false;
        String search = value.toString();
        // Entries may be separated by commas or semicolons with surrounding whitespace: "TEXT ;
        // LINE,IMAGE" yields TEXT, LINE and IMAGE. The value is matched through toString.
        for (String s : values.split("\\s*[,;]\\s*")) {
            if (s.trim().equals(search))
                return true;
        }
        return false;
    }

    /**
     * Helper method for adding or removing boolean flags that are identified by unique values in a list based string
     * property.
     *
     * @param profile
     *            the profile to modify
     * @param property
     *            a list based string property
     * @param value
     *            the value to select/deselect
     * @param select
     *            true is the value should be added
     * @param listeners
     *            an optional list of listeners that should be informed
     */
    public static void setListValue(DefaultProfile profile, PDFCProperty<?> property, Object value, boolean select,
            List<PropertyChangeListener> listeners) {
        // The property must hold a non-null string, because it is split without a null check.
        String list = profile.getString(property);
        boolean contains = false;
        String strValue = value.toString();

        List<String> entries = new ArrayList<>();
        for (String s : list.split("\\s*[,;]\\s*")) {
            entries.add(s.trim());
            if (s.trim().equals(strValue))
                contains = true;
        }
        // If the entry is already in the requested state, nothing is written and no event is sent.
        if (contains == select) {
            return;
        }
        // Captured before the write so the event can carry the previous value.
        Object old = profile.getObject(property);
        if (select) {
            // The entry is appended to the unchanged string, keeping its separators: "TEXT;LINE"
            // plus IMAGE gives "TEXT;LINE,IMAGE".
            profile.putValue(property, list + "," + strValue);
        } else {
            // Removal rebuilds the list with commas only: removing LINE from "TEXT; LINE;IMAGE"
            // gives "TEXT,IMAGE".
            StringBuilder buf = new StringBuilder();
            for (String s : entries) {
                if (!s.trim().equals(strValue)) {
                    if (buf.length() > 0) {
                        buf.append(',');
                    }
                    buf.append(s);
                }
            }
            profile.putValue(property, buf.toString());
        }
        if (listeners != null) {
            // The new value is the toggled entry, not the resulting list; the old value is the
            // whole previous property value.
            PropertyChangeEvent evt = new PropertyChangeEvent(profile, property.name(), old, value);
            for (PropertyChangeListener listener : listeners) {
                listener.propertyChange(evt);
            }
        }
    }

    /**
     * This is an inner class, so groups read and write the enclosing model's profile and notify
     * its listeners.
     */
    public class OptionGroup { // no public fields

        /** The property that represents the selectable content */
        private final PDFCProperty<?> property;

        /** The value of the selectable content */
        private final Object value;

        private boolean selected;

        /**
         * Insertion order is kept, so getScopedProperties returns properties in the order they
         * were scoped.
         */
        private Map<PDFCProperty<?>, ModeScope> scopes = new LinkedHashMap<>();

        private List<SliderBinding> sliderBindings = new ArrayList<>();

        private List<ToggleRule> toggles = new ArrayList<>();

        /** The fields for the configuration options. */
        private List<FilterOption> fields = new ArrayList<>();

        /** Indicates whether the panel is visible based on the GUI settings */
        private boolean visible;

        /**
         * Creates a new group with a property. This sets a string property, where a certain value will be enabled.
         * 
         * @param inProperty
         *            Selectable property
         * @param inValue
         *            the compare type to enable
         */
        public OptionGroup(PDFCProperty<?> inProperty, CompareType inValue) {
            property = inProperty;
            value = inValue;
            refresh();
        }

        /**
         * Creates a new group with a property. This sets a string property, where a certain value will be enabled.
         * 
         * @param inProperty
         *            Selectable property
         * @param inValue
         *            the value to enable
         */
        public OptionGroup(PDFCProperty<?> inProperty, String inValue) {
            property = inProperty;
            value = inValue;
            refresh();
        }

        public List<PDFCProperty<?>> getScopedProperties() {
            return new ArrayList<>(scopes.keySet());
        }

        /**
         * @return the value
         */
        public Object getValue() {
            return value;
        }

        /**
         * @return the property
         */
        public PDFCProperty<?> getProperty() {
            return property;
        }

        /**
         * Returns true for a feature that is visible in both modes.
         *
         * @return true for a feature that is visible in both modes.
         */
        public boolean isBothScope(PDFCProperty<?> prop) {
            ModeScope scope = scopes.get(prop);
            return scope != null && scope != ModeScope.none && scope == ModeScope.both;
        }

        private void setScope(PDFCProperty<?> prop, ModeScope scope) {
            scopes.put(prop, scope);
        }

        private void addSlider(PDFCProperty<?> pcrProperty, ModeScope scope, int sliderMin, int sliderMax,
                double valueMin, double valueMax, double valueEpsilon, double valueExceed) {
            sliderBindings.add(new SliderBinding(pcrProperty, scope, sliderMin, sliderMax, valueMin, valueMax,
                    valueEpsilon, valueExceed));
        }

        private void addSlider(PDFCProperty<?> pcrProperty, ModeScope scope, int sliderMin, int sliderMax,
                double valueMin, double valueMax) {
            sliderBindings.add(new SliderBinding(pcrProperty, scope, sliderMin, sliderMax, valueMin, valueMax));
        }

        private void addSlider(PDFCProperty<?> price, ModeScope scope, double valueMin, double valueMax) {
            sliderBindings.add(new SliderBinding(price, scope, 0, 100, valueMin, valueMax));
        }

        private void addDefaultSlider(PDFCProperty<?> inProperty, ModeScope inScope) {
            // The pair holds the minimum under true and the maximum under false; both must be
            // Numbers.
            Pair limits = inProperty.getLimits();
            addSlider(inProperty, inScope, 0, 100, ((Number)limits.get(true)).doubleValue(), ((Number)limits.get(false)).doubleValue());
        }

        /**
         * Adds a toggle rule to this group.
         * 
         * @param check
         *            the rule to add
         */
        public void addToggle(ToggleRule check) {
            toggles.add(check);
        }

        /**
         * @return a list of toggle rules, never null
         */
        @Nonnull
        public List<ToggleRule> getToggles() {
            return toggles;
        }

        /**
         * Add a field for filter configurations.
         * 
         * @param fieldName
         *            The property of the corresponding configuration.
         * @param label
         *            The shown label for the configuration.
         * @param tooltip
         *            The tool tip text for the configuration.
         */
        public void addField(PDFCProperty<?> fieldName, String label, String tooltip) {
            fields.add(new FilterOption(fieldName, label, tooltip, ""));
        }

        public void addField(PDFCProperty<?> fieldName, String label, String tooltip, String placeholder) {
            fields.add(new FilterOption(fieldName, label, tooltip, placeholder));
        }

        /**
         * @return the fields
         */
        public List<FilterOption> getFields() {
            return fields;
        }

        /**
         * @return the sliders
         */
        public List<SliderBinding> getSliderBindings() {
            return sliderBindings;
        }

        /**
         * Returns true only when the selection differs from the cached one; updateGroups uses this
         * to decide on a selected event.
         */
        private boolean refresh() {
            boolean wasSelected = selected;
            reloadSelected();
            visible = false;
            // A group is hidden only when the GUI settings map its value to something other than
            // "true" in any case. An absent key or "TRUE" shows it; "false" or "yes" hides it.
            Properties guiProps = ProfileManager.getSettings();
            if (!guiProps.containsKey(value.toString())
                    || Boolean.parseBoolean(guiProps.getProperty(value.toString()))) {
                visible = true;
            }
            return wasSelected != selected;
        }

        public void reloadSelected() {
            // Only the merge factor group has this String value; a CompareType value never equals
            // it.
            if (PDFCProperty.DIFF_MERGE_FACTOR.name().equals(value)) {
                // Any factor above 0 counts as selected, so a stored 5 reads as selected.
                selected = profile.getInt(PDFCProperty.DIFF_MERGE_FACTOR) > 0;
            } else {
                selected = containsValue(property, value);
            }
        }

        public boolean isEnabled() {
            return property != null;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selection) {
            selected = selection;
            if (PDFCProperty.DIFF_MERGE_FACTOR.name().equals(value)) {
                // Selecting writes 10, replacing any other positive factor, and deselecting writes
                // 0. This path sends no event.
                String strValue = selection ? "10" : "0";
                profile.putValue(PDFCProperty.DIFF_MERGE_FACTOR, strValue);
            } else {
                setListValue(profile, property, value, selection, listeners);
            }
        }
    } // End of inner class OptionGroup

    /**
     * Couples a checkbox to profile values: apply writes them, isActive reads them back, and
     * affects names the properties whose changes require re-reading.
     */
    public interface ToggleRule {

        String getKey();

        boolean isActive(IProfile profile);

        void apply(boolean selected, IProfile profile);

        boolean affects(PDFCProperty<?> property);

    }

    /**
     * A configurable filter option.
     */
    public class FilterOption {

        /** The selected property to configure. */
        private PDFCProperty<?> property;

        /** The name key of the fields. */
        private String key;

        /** The tool tip text to show. */
        private String label;

        /** The placeholder for the text field. */
        private String placeholder;

        /**
         * getKey returns the second argument and getLabel the third; addField passes the label and
         * the tooltip in those places.
         */
        public FilterOption(PDFCProperty<?> fieldKey, String label, String labelKey, String placeholder) {
            this.property = fieldKey;
            this.key = label;
            this.label = labelKey;
            this.placeholder = placeholder;
        }

        /**
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * @return the property
         */
        public PDFCProperty<?> getProperty() {
            return property;
        }

        /**
         * @return the placeholder
         */
        public String getPlaceholder() {
            return placeholder;
        }
    }

}
