/*
 * Maps a single log level choice onto a map of logger and module names to levels, which is encoded
 * with the codec shared through ItemGroup, so that codec must be set before these methods run.
 * getValueAsString writes the map for a level, and setValueAsString decodes a map and tests it
 * against each preset pattern in turn through matchLevelPair and matchLevels. A map that fits none
 * of the presets reads as CUSTOM.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.defaults.ModuleNames;
import com.inet.report.config.item.codec.ItemGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogLevelItem extends IntegerProperty {

    public static final Integer LEVEL_STATUS = 0;

    public static final Integer LEVEL_ERROR = 1;

    public static final Integer LEVEL_WARN = 2;

    public static final Integer LEVEL_INFO = 3;

    public static final Integer LEVEL_DEBUG = 4;

    public static final Integer LEVEL_CUSTOM = 5;

    /**
     * Starts empty, and getValueAsString writes an entry only for the names added to this list
     * through getLoggers.
     */
    private ArrayList<String> loggers = new ArrayList<String>();

    public LogLevelItem() {
        super(ConfigProperty.logLevels);
        addChoice(new ChoiceItem<Number>("log.level.STATUS", LEVEL_STATUS));
        addChoice(new ChoiceItem<Number>("log.level.ERROR", LEVEL_ERROR));
        addChoice(new ChoiceItem<Number>("log.level.WARN", LEVEL_WARN));
        addChoice(new ChoiceItem<Number>("log.level.INFO", LEVEL_INFO));
        addChoice(new ChoiceItem<Number>("log.level.DEBUG", LEVEL_DEBUG));
        addChoice(new ChoiceItem<Number>("log.level.CUSTOM", LEVEL_CUSTOM));
    }

    @Override
    public void setValueAsString(String value) throws PropertyException {
        // A null string falls back to ERROR, the same level as getDefaultNumber.
        if (value == null) {
            setValue(LEVEL_ERROR);
        } else {
            // The first matching branch wins, so ERROR is tested before WARN, INFO and DEBUG. Each
            // of those expects the module names at that level and every other key at ERROR.
            HashMap<String, Serializable> map = ItemGroup.getCodec().decode(value);
            // An empty decoded map is what CUSTOM encodes to, so it reads as CUSTOM. With only the
            // trailing level given, every entry must be STATUS (0).
            if (map.isEmpty()) {
                setValue(LEVEL_CUSTOM);
            } else if (matchLevels(map, LEVEL_STATUS)) {
                setValue(LEVEL_STATUS);
            } else if (matchLevelPair(map, LEVEL_ERROR, LEVEL_ERROR)) {
                setValue(LEVEL_ERROR);
            } else if (matchLevelPair(map, LEVEL_WARN, LEVEL_ERROR)) {
                setValue(LEVEL_WARN);
            } else if (matchLevelPair(map, LEVEL_INFO, LEVEL_ERROR)) {
                setValue(LEVEL_INFO);
            } else if (matchLevelPair(map, LEVEL_DEBUG, LEVEL_ERROR)) {
                setValue(LEVEL_DEBUG);
            } else {
                // For example, module names set to different levels match no preset and land here.
                setValue(LEVEL_CUSTOM);
            }
        }
    }

    @Override
    public String getValueAsString()

    {
        Number value = (Number)getValue();
        HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        // CUSTOM leaves the map empty, which is why an empty decoded map reads back as CUSTOM.
        if (value.intValue() != LEVEL_CUSTOM.intValue()) {
            // Loggers are capped at ERROR. For WARN (2), the loggers get 1 and the module names
            // get 2, and matchLevelPair(map, WARN, ERROR) reads this back as WARN.
            putLevel(map, value.intValue() > LEVEL_ERROR.intValue() ? LEVEL_ERROR : value);
            String[] moduleNames = ModuleNames.moduleNames;
            // Module names are written after the loggers, so a name in both places ends up with
            // the full level.
            for (String name : moduleNames) {
                map.put(name, value);
            }
        }
        return ItemGroup.getCodec().encode(map);
    }

    // checks the given key/level pairs; the last argument is the level expected for all other keys
    private boolean matchLevels(HashMap<String, Serializable> map, Object... keyLevel) {
        // The arguments must be key and level pairs plus one trailing rest level, so the length
        // has to be odd. With only one argument there are no pairs.
        if (keyLevel.length % 2 == 0) {
            throw new IllegalArgumentException(
                "Illegal argument data; must be Pairs of Logger-String and Level-Integer followed by "
                    + "the LOGGER-Integer for all the rest.");
        }
        List<String> values = new ArrayList<String>();
        // Stopping at length - 2 visits every pair and leaves out the trailing rest level. For a
        // length of 5 it checks the pairs at 0 and 2.
        for (int i = 0; i < keyLevel.length - 2; i += 2) {
            String key = (String)keyLevel[i];
            Integer value = (Integer)keyLevel[i + 1];
            Serializable serializable = map.get(key);
            // A listed key that is missing from the map still matches. Only a present key with a
            // different level fails.
            if (serializable != null && !value.equals(((Number)serializable).intValue())) {
                return false;
            }
            values.add(key);
        }
        Integer restValue = (Integer)keyLevel[keyLevel.length - 1];
        // Every key that was not listed in a pair must carry the rest level, compared through
        // intValue so that any Number type works.
        for (Map.Entry<String, Serializable> entry : map.entrySet()) {
            if (!values.contains(entry.getKey()) && !restValue.equals(((Number)entry.getValue()).intValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean matchLevelPair(HashMap<String, Serializable> map, Integer matchvalue, Integer restValue) {
        // One key and level slot per module name, plus the final slot for the rest level.
        Object[] keyvalues = new Object[ModuleNames.moduleNames.length * 2 + 1];
        String[] moduleNames = ModuleNames.moduleNames;
        for (int i = 0; i < moduleNames.length; i++) {
            keyvalues[i * 2] = moduleNames[i];
            keyvalues[i * 2 + 1] = matchvalue;
        }
        keyvalues[keyvalues.length - 1] = restValue;
        return matchLevels(map, keyvalues);
    }

    private void putLevel(HashMap<String, Serializable> map, Serializable value) {
        for (String logger : loggers) {
            map.put(logger, value);
        }
    }

    @Override
    public Number getDefaultNumber() {
        return LEVEL_ERROR;
    }

    /**
     * @return the loggers
     */
    public ArrayList<String> getLoggers() {
        return loggers;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultNumber();
    }
}
