package com.inet.pdfc.config;

import com.inet.pdfc.config.SliderCombinedPropertyBinder.SliderMember;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;
import com.inet.pdfc.results.ResultModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the features shown in the configuration UI and mirrors their on/off state into two value
 * lists of the DefaultConfiguration. One list belongs to strict mode (NORMALIZERS or MODULES) and
 * one to loose mode (CONTINUOUS_FILTERS or CONTINUOUS_COMPARE_TYPES). Strict mode is the negation
 * of CONTINUOUS_COMPARE.
 */
public class ConfigModel {

    /**
     * The value changes based on the <code>key</code> when the strict mode changes
     */
    public static final String CHANGE_KEY_STRICT_MODE = "strictMode";

    /**
     * The enable state changes
     */
    public static final String CHANGE_KEY_ENABLED = "enabled";

    /**
     * The selection state changes
     */
    public static final String CHANGE_KEY_SELECTED = "selected";

    /**
     * The eye-view gets disabled/enabled
     */
    public static final String CHANGE_KEY_EYE_VISIBLE = "eyeEnabled";

    /**
     * The polarity of an {@link ConfigFeature} regarding {@link ConfigModel#strictMode}.
     */
    public enum Active {
        /**
         * Only strict and loose produce mode-dependent events. fireChangeForMode skips both and
         * none, because their state is the same in either mode.
         */
        strict, // enabled iff app is in strict mode
        loose, // enabled iff app is in loose mode
        both, // the feature is enabled in both modes
        none; // the feature is disabled in both modes
    }

    public enum Category {
        Filter, Feature;
    }

    private DefaultConfiguration configuration;

    /**
     * Overwritten in the constructor from CONTINUOUS_COMPARE before any feature is built.
     */
    private boolean strictMode = false;

    /**
     * Filled once by initFeatures with both categories. The lists keep insertion order, and that
     * order is the order events fire in.
     */
    private Map<Category,List<ConfigFeature>> featuresByCategory = new HashMap<Category, List<ConfigFeature>>();

    /**
     * Listeners are called directly in registration order. Adding the same listener twice delivers
     * every event twice, and there is no removal.
     */
    private List<PropertyChangeListener> changeListeners = new ArrayList<PropertyChangeListener>();

    private ResultModel resultModel;

    /**
     * Create new model from a given {@link DefaultConfiguration}. Strict mode is determined by the value
     * {@link PDFCProperty#CONTINUOUS_COMPARE}.
     * 
     * @param configuration
     *            the underlying {@link DefaultConfiguration}
     * @param resultModel
     */
    public ConfigModel(DefaultConfiguration configuration, ResultModel resultModel) {
        this.configuration = configuration;
        // resultModel and strictMode must both be assigned before initFeatures, because every
        // ConfigFeature constructor calls refreshHighlightState with them.
        this.resultModel = resultModel;
        // CONTINUOUS_COMPARE true means loose mode, so strict mode is its negation.
        this.strictMode = !this.configuration.getBool(PDFCProperty.CONTINUOUS_COMPARE);

        initFeatures();

        for (List<ConfigFeature> features : featuresByCategory.values()) {
            for (ConfigFeature feature : features) {
                feature.refreshHighlightState(resultModel);
                // active was read only from the current mode's list. Writing it back through
                // setActive also adds or removes the value in the other mode's list, so both lists
                // agree. The file is written only for lists that actually change.
                feature.setActive(feature.active);
            }
        }
    }

    /**
     * Create the lists of features for each category.
     */
    private void initFeatures() {
        List<ConfigFeature> filters = new ArrayList<ConfigFeature>();
        // Filter features pair a NormalizerType for strict mode with a FilterType for loose mode.
        // The FilterType also selects which highlights can be toggled.
        ConfigFeature headerFooter = new ConfigFeature(
                PDFCProperty.NORMALIZERS, NormalizerType.HEADER_FOOTER, // strict mode
                PDFCProperty.CONTINUOUS_FILTERS, FilterType.HEADERFOOTER, // continuous
                                                                          // mode
                Active.both);
        // Sub keys are extra properties shown with a feature. Their Active value decides in which
        // mode isSubKeyActive reports them as active.
        headerFooter.addSubKey(PDFCProperty.FIXED_HEADER_SIZE, Active.both);
        headerFooter.addSubKey(PDFCProperty.FIXED_FOOTER_SIZE, Active.both);
        filters.add(headerFooter);
        filters.add(new ConfigFeature(
                PDFCProperty.NORMALIZERS, NormalizerType.UNICODE_NORMALIZE,
                PDFCProperty.CONTINUOUS_FILTERS, FilterType.UNICODENORMALIZE,
                Active.both));
        filters.add(new ConfigFeature(
                PDFCProperty.NORMALIZERS, NormalizerType.MULTI_COLUMN,
                PDFCProperty.CONTINUOUS_FILTERS, FilterType.MULTICOLUMN,
                Active.both));

        ConfigFeature invisibleFeature=new ConfigFeature(
                PDFCProperty.NORMALIZERS, NormalizerType.INVISIBLE_ELEMENTS,
                PDFCProperty.CONTINUOUS_FILTERS, FilterType.INVISIBLEELEMENTS,
                Active.both);
        invisibleFeature.addSubKey(PDFCProperty.INVISIBLEELEMENTS_HIDE_ROTATION, Active.both);
        filters.add(invisibleFeature);
        ConfigFeature regexpFeature=new ConfigFeature(
                PDFCProperty.NORMALIZERS, NormalizerType.REGEXP,
                PDFCProperty.CONTINUOUS_FILTERS, FilterType.REGEXP,
                Active.both);
        regexpFeature.addSubKey(PDFCProperty.FILTER_PATTERNS, Active.both);
        filters.add(regexpFeature);
        
        
        featuresByCategory.put(Category.Filter, filters);


        // Compare features use Active.none and have no filterType, so hasHighlights is always
        // false for them and no eye-visibility events fire.
        List<ConfigFeature> compares = new ArrayList<ConfigFeature>();
        ConfigFeature textFeature=new ConfigFeature(
                PDFCProperty.MODULES, ModuleType.MODULE_TEXT_WORDORDER, // strict mode
                                                                        // module
                PDFCProperty.CONTINUOUS_COMPARE_TYPES, CompareType.TEXT, // continuous
                                                                         // mode
                Active.none);
        // Slider range 0 to 100 with value bounds 0.00 to 0.40, narrower than the property's own
        // limits of 0.0 to 1.0.
        textFeature.addSliderMember(PDFCProperty.TEXT_ALIGN_RATIO, Active.both, 0, 100, 0.00, 0.40);
        // Default and off value -1 equal the property's lower limit, which its documentation marks
        // as auto-determine. Only active in strict mode.
        textFeature.addSliderMember(PDFCProperty.TOLERANCE_TEXT_LOCATION, Active.strict, 0, 50, 0., 10., -1., -1.);
        compares.add(textFeature);

        ConfigFeature lineFeature=new ConfigFeature(
                PDFCProperty.MODULES, ModuleType.MODULE_LINES, // strict mode
                                                               // module
                PDFCProperty.CONTINUOUS_COMPARE_TYPES, CompareType.LINE, // continuous
                                                                         // mode
                Active.none);
        lineFeature.addSliderMember(PDFCProperty.TOLERANCE_LINE_SIZE, Active.both, 0., 50.);
        // Takes the property's own limits as value bounds, here 0 and 100.
        lineFeature.addDefaultSliderMember(PDFCProperty.TOLERANCE_LINE_POSITION, Active.strict);
        lineFeature.addSliderMember(PDFCProperty.TOLERANCE_LINE_THICKNESS, Active.both, 0., 10.);
        compares.add(lineFeature);

        ConfigFeature imageFeature=new ConfigFeature(
                PDFCProperty.MODULES, ModuleType.MODULE_IMAGE, // strict mode
                                                               // module
                PDFCProperty.CONTINUOUS_COMPARE_TYPES, CompareType.IMAGE, // continuous
                                                                         // mode
                Active.none);
        imageFeature.addDefaultSliderMember(PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, Active.both);
        imageFeature.addDefaultSliderMember(PDFCProperty.TOLERANCE_IMAGE_SIZE, Active.both);
        imageFeature.addDefaultSliderMember(PDFCProperty.TOLERANCE_IMAGE_DISTANCE, Active.strict);
        compares.add(imageFeature);

        featuresByCategory.put(Category.Feature, compares);
    }

    /**
     * Returns the live internal list. Every Category constant has one after construction.
     */
    public List<ConfigFeature> getCategory(Category cat) {
        return featuresByCategory.get(cat);
    }

    /**
     * Register change listeners inside the model
     * 
     * @param pcl
     *            the listener
     */
    public void addChangeListener(PropertyChangeListener pcl) {
        changeListeners.add(pcl);
    }

    /**
     * Sends true when mode matches the current mode and false otherwise. For example, in loose
     * mode Active.strict sends false.
     */
    private void fireChangeForMode(Object changed, String key, Active mode) {
        if (mode == Active.both || mode == Active.none) {
            // don't fire because state is equal in both modes.
            return;
        }
        fireChange(changed, key, strictMode ? (mode == Active.strict) : (mode == Active.loose));
    }

    /**
     * Fire a change on all listeners
     * @param changed
     *            the changed value
     * @param key
     *            the semantical key of the value
     * @param newValue
     *            the new value
     */
    private void fireChange(Object changed, String key, boolean newValue) {
        // The old value is always the negation of the new one. Listeners are called directly, so
        // the event arrives even if the state did not really change.
        PropertyChangeEvent event = new PropertyChangeEvent(changed, key, !newValue, newValue);
        for (PropertyChangeListener listener : changeListeners) {
            listener.propertyChange(event);
        }
    }

    /**
     * Is the model working in strict mode.
     */
    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Set the models style: strict or loose.
     * 
     * @param strict
     *            <code>true</code> to work in strict mode.
     */
    public void setStrictMode(boolean strict) {
        // Leaving early on an unchanged mode avoids rewriting the configuration file and resending
        // every feature event.
        if (this.strictMode == strict) {
            return;
        }
        this.strictMode = strict;
        // Stored as the string "true" or "false", inverted because the property means loose mode.
        configuration.putObject(PDFCProperty.CONTINUOUS_COMPARE, Boolean.toString(!strictMode));
        fireChange(this, ConfigModel.CHANGE_KEY_STRICT_MODE, this.strictMode);
        Repository.storeConfigurationToFile(configuration);
        // strictMode is already updated here, so every feature recomputes its state against the
        // new mode's list.
        for (List<ConfigFeature> list : featuresByCategory.values()) {
            refreshFeatureStates(list);
        }
        ComparePanel comparePanel = Repository.get(ComparePanel.class);
        // Called last, after the configuration is saved and all feature events have been sent.
        // Repository must hold a ComparePanel.
        comparePanel.resumeIfRestart();
    }

    private void refreshFeatureStates(List<ConfigFeature> featuresToRefresh) {
        for (ConfigFeature feature : featuresToRefresh) {
            boolean changed = feature.refreshHighlightState(resultModel);
            if (changed) {
                // SELECTED fires only when the active state flipped. ENABLED and the
                // mode-dependent events fire on every refresh.
                fireChange(feature, ConfigModel.CHANGE_KEY_SELECTED, feature.isActive());
            }
            fireChange(feature, ConfigModel.CHANGE_KEY_ENABLED, feature.isEnabled());
            fireChangeForMode(feature, ConfigModel.CHANGE_KEY_EYE_VISIBLE, feature.activeMode);
            for (Map.Entry<PDFCProperty, Active> subKey : feature.subKeys.entrySet()) {
                // Sub-key events carry the PDFCProperty itself as source, not the feature.
                fireChangeForMode(subKey.getKey(), ConfigModel.CHANGE_KEY_ENABLED, subKey.getValue());
            }
        }
    }

    /**
     * Check if the given property contains the given value.<br>
     * The property key can be a list of values, separated by semicolon or comma.
     * 
     * @param property
     *            the {@link PDFCProperty}
     * @param value
     *            the value to search for in the content of <code>property</code>.
     * @return true if the given value was found
     */
    private boolean isValueListed(PDFCProperty property, Object value) {
        if (property == null) {
            return false;
        }
        String str = configuration.getString(property);
        if (str == null || str.length() == 0) {
            return false;
        }
        String str2 = value.toString();
        // Splits on comma or semicolon with surrounding blanks, so "A ; B,C" yields A, B and C.
        // The match is exact and case-sensitive.
        String[] list = str.split("\\s*[,;]\\s*");
        for (String str3 : list) {
            if (str3.trim().equals(str2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the given value to or remove it from the value list of the given property and store the configuration.<br>
     * 
     * @param configuration
     *            the {@link DefaultConfiguration} with the property
     * @param property
     *            the {@link PDFCProperty}
     * @param value
     *            the value to activate or deactivate for
     *            <code>property</code>.
     * @param active
     *            the new value to set: present (true) or absent (false)
     */
    public static void setActive(DefaultConfiguration configuration, PDFCProperty property, Object value, boolean active) {
        String str = configuration.getString(property);

        boolean isActive = false;

        String str2 = value.toString();
        List<String> list = new ArrayList<String>();
        // Every occurrence is compared, so duplicates of the value all count as present.
        for (String string : str.split("\\s*[,;]\\s*")) {
            list.add(string.trim());
            if (string.trim().equals(str2)) {
                isActive = true;
            }
        }
        // Nothing is written, and the file is not stored, when the list already has the requested
        // state.
        if (isActive == active) {
            return;
        }
        if (active) {
            // Appended after the raw existing text, which keeps its original separators.
            configuration.putObject(property, str + "," + str2);
        } else {
            // Rebuilt joined by ',' so semicolons become commas, and every copy of the value is
            // dropped. Removing "B" from "A;B , C" gives "A,C".
            StringBuilder sb = new StringBuilder();
            for (String string : list) {
                if (!string.trim().equals(str2)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(string);
                }
            }
            configuration.putObject(property, sb.toString());
        }
        Repository.storeConfigurationToFile(configuration);
    }

    /**
     * enabledKey and enabledValue are the strict-mode pair. selectedKey and selectedValue are the
     * loose-mode pair.
     */
    public class ConfigFeature {

        private final PDFCProperty enabledKey;

        private final Object enabledValue;

        private final PDFCProperty selectedKey;

        private final Object selectedValue;
        /**
         * Set only by the FilterType constructor. It stays null for compare features.
         */
        private final FilterType filterType;

        /**
         * whether this feature is switched on or off at the moment. This value
         * depends on the state of the underlying config and the applications
         * {@link ConfigModel#strictMode}.
         */
        private boolean active;

        /**
         * LinkedHashMap keeps insertion order for getSubKeys and for the order of sub-key events.
         */
        private Map<PDFCProperty, Active> subKeys = new LinkedHashMap<PDFCProperty, ConfigModel.Active>();

        private List<SliderMember> sliderMembers = new ArrayList<SliderCombinedPropertyBinder.SliderMember>();

        private final Active activeMode;

        private boolean highlightActive;

        /**
         * Create a Feature that is associated with several keys in the internal configuration.
         * The first key is relevant among these whose mode has the same type as the
         * applications current mode (strict or loose)
         * 
         * @param strictKey
         *            the first key for strict mode
         * @param strictValue
         *            the corresponding value of the strict key
         * @param looseKey
         *            the first key for loose mode
         * @param looseValue
         *            the corresponding value of the loose key
         * @param activeMode
         *            the active polarity of the feature.
         */
        public ConfigFeature(PDFCProperty strictKey, NormalizerType strictValue, PDFCProperty looseKey,
                FilterType looseValue, Active activeMode) {
            this.enabledKey = strictKey;
            this.enabledValue = strictValue;
            this.selectedKey = looseKey;
            this.selectedValue = looseValue;
            this.filterType = looseValue;
            this.activeMode = activeMode;
            // Reads the outer strictMode and resultModel, so those must be set before features are
            // created.
            refreshHighlightState(resultModel);
         }

        /**
         * Create a Feature that is associated with several keys in the internal configuration.
         * The first key is relevant among these whose mode has the same type as the
         * applications current mode (strict or loose)
         * 
         * @param strictKey
         *            the first key for strict mode
         * @param strictValue
         *            the corresponding value of the strict key
         * @param looseKey
         *            the first key for loose mode
         * @param looseValue
         *            the corresponding value of the loose key
         * @param activeMode
         *            the active polarity of the feature.
         */
        public ConfigFeature(PDFCProperty strictKey, ModuleType strictValue, PDFCProperty looseKey,
                CompareType looseValue, Active activeMode) {
            this.enabledKey = strictKey;
            this.enabledValue = strictValue;
            this.selectedKey = looseKey;
            this.selectedValue = looseValue;
            this.activeMode = activeMode;
            this.filterType = null;
            refreshHighlightState(resultModel);
        }
        
        /**
         * Same polarity rule as isSubKeyActive, but always false without a filterType.
         */
        public boolean hasHighlights() {
            if (filterType == null) {
                return false;
            }
            if (activeMode == null || activeMode == Active.none) {
                return false;
            }
            if (activeMode == Active.both) {
                return true;
            }
            return (strictMode ? activeMode == Active.strict : activeMode == Active.loose);
        }

        public boolean isHighlightActive() {
            return hasHighlights() & highlightActive;
        }
        
        /**
         * Stores the flag in the GUI properties under the value's string, for both values when
         * both exist, and writes the GUI configuration to file. It uses the model shown by
         * ComparisonView, not this model's resultModel.
         */
        public void setHighlightActive(boolean active) {
            highlightActive = active;
            
            ComparisonView comparisonView = Repository.get(ComparisonView.class);
            ResultModel model = comparisonView.getModel();
            if (selectedValue != null) {
                Repository.get(Repository.guiPropsKey).setProperty(selectedValue.toString(), Boolean.toString(active));
                model.setHighlightVisibile(filterType, active);
            }
            if (enabledValue != null) {
                Repository.get(Repository.guiPropsKey).setProperty(enabledValue.toString(), Boolean.toString(active));
                model.setHighlightVisibile(filterType, active);
            }
            Repository.storeGUIConfigurationToFile();
            comparisonView.repaint();
         }

        /**
         * @return the properties of the sub keys of this feature
         */
        public List<PDFCProperty> getSubKeys() {
            // A copy in insertion order, so changes to it do not affect the feature.
            return new ArrayList<PDFCProperty>(subKeys.keySet());
        }

        /**
         * Get the displayed name of this feature. The name is the more specific value
         * of both modes.
         * 
         * @return name to show for the feature
         */
        public Object getMessageKey() {
            // Prefers the loose-mode value whenever it is present.
            return (selectedValue != null) ? selectedValue : enabledValue;
        }

        /**
         * Get the key that corresponds with the mode
         * 
         * @param lostrictModeose
         *            <code>true</code> if the key of the strict mode is requested, or <code>false</code>
         *            if the key of the loose mode is requested.
         * @return the key selected according to <code>lostrictModeose</code>.
         */
        public PDFCProperty getKey(boolean lostrictModeose) {
            // true selects the strict-mode key and false the loose-mode key.
            return lostrictModeose ? enabledKey : selectedKey;
        }

        public boolean isSubKeyActive(PDFCProperty key) {
            Active mode = subKeys.get(key);
            if (mode == null || mode == Active.none) {
                return false;
            }
            if (mode == Active.both) {
                return true;
            }
            return (strictMode ? mode == Active.strict : mode == Active.loose);
        }

        private void addSubKey(PDFCProperty key, Active mode) {
            subKeys.put(key, mode);
        }
        
        private void addSliderMember(PDFCProperty key, Active mode, int min, int max, double minVal, double maxVal,
                double defaultVal, double offVal) {
            sliderMembers.add(new SliderMember(key, mode, min, max, minVal, maxVal, defaultVal, offVal));
        }

        private void addSliderMember(PDFCProperty key, Active mode, int min, int max, double minVal, double maxVal) {
            sliderMembers.add(new SliderMember(key, mode, min, max, minVal, maxVal));
        }

        /**
         * Always uses slider range 0 to 100.
         */
        private void addSliderMember(PDFCProperty key, Active mode, double minVal, double maxVal) {
            sliderMembers.add(new SliderMember(key, mode, 0, 100, minVal, maxVal));
        }

        /**
         * key must be an Integer or Double property, because getLimits returns null for every
         * other type.
         */
        private void addDefaultSliderMember(PDFCProperty key, Active mode) {
            addSliderMember(key, mode, 0, 100, ((Number) key.getLimits().get(true)).doubleValue(),
                    ((Number) key.getLimits().get(false)).doubleValue());
        }

        /**
         * Returns the internal list, not a copy.
         */
        public List<SliderMember> getCombinedSettings() {
            return sliderMembers;
        }

        /**
         * Recomputes active from the current mode's list and reports whether it flipped. The
         * highlight is visible by default when the GUI properties hold no entry for the value.
         */
        private boolean refreshHighlightState(ResultModel resultModel) {
            boolean wasActive = active;
            active = isValueListed(strictMode ? enabledKey : selectedKey,
                    strictMode ? enabledValue : selectedValue);
            
            // Reset first so a false stored entry leaves it off.
            highlightActive = false;
            Properties guiProperties = Repository.get(Repository.guiPropsKey);
            if (strictMode) {
                if (enabledValue != null) {
                    if (!guiProperties.containsKey(enabledValue.toString())) {
                        highlightActive = true;
                    } else if (Boolean.parseBoolean(guiProperties.getProperty(enabledValue.toString()))) {
                        highlightActive = true;
                    }
                    
                    resultModel.setHighlightVisibile(filterType, highlightActive);
                }
            } else {
                if (selectedValue != null) {
                    if (!guiProperties.containsKey(selectedValue.toString())) {
                        highlightActive = true;
                    } else if (Boolean.parseBoolean(guiProperties.getProperty(selectedValue.toString()))) {
                        highlightActive = true;
                    }
                    
                    resultModel.setHighlightVisibile(filterType, highlightActive);
                }
            }
            
            
            return wasActive != active;
        }

        /**
         * Re-Check whether this feature is active. Active means, the key is present, whose type
         * corresponds to the current mode.
         */
        public void updateActiveState() {
            // Same computation as refreshHighlightState, without touching highlights or reporting
            // a change.
            active = isValueListed(strictMode ? enabledKey : selectedKey,
                    strictMode ? enabledValue : selectedValue);
        }

        /**
         * true if this feature has a key for the current mode: the strict key in
         * {@link ConfigModel#strictMode strict} mode or the loose key if <code>strictMode==false</code>.
         * 
         * @return state of the feature regarding the current mode.
         */
        public boolean isEnabled() {
            return strictMode ? enabledKey != null : selectedKey != null;
        }

        /**
         * Return whether this feature is active. This value
         * depends on the state of the underlying config and the applications
         * {@link ConfigModel#strictMode}.
         */
        public boolean isActive() {
            return active;
        }

        /**
         * Set this feature to active. The corresponding key and value is added to the internal configuration.
         * 
         * @param active
         *            <code>true</code> to enable this feature. The changes
         *            is persisted in the underlying config.
         */
        public void setActive(boolean active) {
            // Both mode lists are updated regardless of the current mode, and each list stores the
            // file only if it changes.
            boolean wasActive = this.active;
            this.active = active;
            if (enabledKey != null) {
                ConfigModel.setActive(configuration, enabledKey, enabledValue, active);
            }
            if (selectedKey != null) {
                ConfigModel.setActive(configuration, selectedKey, selectedValue, active);
            }
            if (active != wasActive) {
                ComparePanel comparePanel = Repository.get(ComparePanel.class);
                comparePanel.resumeIfRestart();
            }
        }

    }
}
