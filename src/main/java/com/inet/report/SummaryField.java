package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A <code>SummaryField</code> is a special kind of <code>ReportField</code>. It has an
 * <code>operation</code> and can have a <code>secondField</code>. The <code>operation</code>
 * defines how the values of the <code>field</code> and the <code>secondField</code> are combined
 * into a single value.
 * <p>
 * A <code>SummaryField</code> is evaluated either for its group or in real time mode. In real time
 * mode a change field and a reset field control when the value changes and when it is reset.
 */
public class SummaryField extends ReportField implements SectionContainer, Stateful
{

    static final String EXECUTE_ON_DB_NAME = "execute on db";

    /** property code of the "execute on db" flag */
    static final int EXECUTE_ON_DB_CODE = 18273;

    /**
     * the high byte holds the reset type, the low byte holds the change type
     */
    int typeFlags;

    int summaryNth;

    int operation;

    /** flag if the aggregation should be executed on the database */
    boolean executeOnDb;

    Object cachedValue;

    /** the second field of the aggregation */
    ReportField secondField;

    /** the group number used for the reset, as read from the report file */
    int resetGroupNumber;

    /** modeling field for ChangeField */
    ReportField changeField;

    /**
     * modeling field for the reset
     */
    ReportField resetField;

    AreaPairRenderer resetGroup;

    /** the cross tab that holds this summary, or null */
    CrossTab crossTab;

    /**
     * flag if the value should be shown as percent value
     */
    private boolean showAsPercentValue = false;

    /**
     * the group number, as read from the report file
     */
    int groupNumber3;

    /** flag if a default name was assigned to this field */
    private boolean nameAssigned = false;

    /**
     * forces the inclusion in isIncluded()
     */
    private boolean forceInclude = false;

    private PropertyFormula cachedReset;

    public static final int SUMMARY_SUM = 0;

    /**
     * Constant for the operation type average.
     */
    public static final int SUMMARY_AVERAGE = 1;

    /**
     * The variance operation.
     * 
     * @see #SUMMARY_POP_STD_VARIANCE
     * @see #SUMMARY_STD_DEVIATION
     */
    public static final int SUMMARY_VARIANCE = 2;

    /**
     * This operation presents the standard deviation.
     * 
     * @see #SUMMARY_VARIANCE
     */
    public static final int SUMMARY_STD_DEVIATION = 3;

    public static final int SUMMARY_MAXIMUM = 4;

    public static final int SUMMARY_MINIMUM = 5;

    /**
     * Count values.
     */
    public static final int SUMMARY_COUNT = 6;

    /**
     * The population variance.
     * 
     * @see #SUMMARY_POP_STD_VARIANCE
     */
    public static final int SUMMARY_POP_VARIANCE = 7;

    /**
     * The population standard deviation.
     * 
     * @see #SUMMARY_POP_VARIANCE
     */
    public static final int SUMMARY_POP_STD_VARIANCE = 8;

    /**
     * Count distinct values.
     */
    public static final int SUMMARY_DISTINCT_COUNT = 9;

    public static final int SUMMARY_CORRELATION = 10;

    public static final int SUMMARY_COVARIANCE = 11;

    public static final int SUMMARY_WEIGHTED_AVERAGE = 12;

    public static final int SUMMARY_MEDIAN = 13;

    public static final int SUMMARY_PERCENTILE = 14;

    public static final int SUMMARY_NTH_LARGEST = 15;

    public static final int SUMMARY_NTH_SMALLEST = 16;

    public static final int MODE = 17;

    public static final int SUMMARY_NTH_MOST_FREQUENT = 18;

    public static final int SUMMARY_PERCENTAGE = 19;

    public static final int SUMMARY_NO_OPERATION = 20;

    /**
     * Constant for the change type: the summary is evaluated for each record.
     */
    public static final int CHANGE_FOR_EACH_RECORD = 0;

    /**
     * Constant for {@link #changeField}: Summary is evaluated when the contents of
     * {@link #changeField} change.
     */
    public static final int CHANGE_ON_CHANGE_OF_FIELD = 1;

    /**
     * Constant for {@link #changeField}: Summary is evaluated using a formula.
     */
    public static final int CHANGE_USING_FORMULA = 3;

    /**
     * The summary is never reset.
     */
    private static final int RESET_NEVER = 0;

    /**
     * Constant for {@link #resetField}: Summary is reset when the contents of the reset field change.
     */
    private static final int RESET_ON_CHANGE_OF_FIELD = 1;

    /**
     * Constant for {@link #resetField}: Summary is reset on change of a group.
     */
    private static final int RESET_ON_CHANGE_OF_GROUP = 2;

    /**
     * Constant for {@link #resetField}: Summary is reset using a formula.
     */
    private static final int RESET_USING_FORMULA = 3;

    private static final String[] RESET_TYPE_NAMES = { "RESET_NEVER", "RESET_ON_CHANGE_OF_FIELD", "RESET_ON_CHANGE_OF_GROUP", "RESET_USING_FORMULA" };

    private static final int CHANGE_TYPE_FOR_EACH_RECORD = 0;

    private static final int CHANGE_TYPE_ON_CHANGE_OF_FIELD = 1;

    private static final int CHANGE_TYPE_ON_CHANGE_OF_GROUP = 2;

    private static final int CHANGE_TYPE_USING_FORMULA = 3;

    private static String[] CHANGE_TYPE_NAMES = new String[] { "CHANGE_FOR_EACH_RECORD", "CHANGE_ON_CHANGE_OF_FIELD", "CHANGE_ON_CHANGE_OF_GROUP", "CHANGE_USING_FORMULA" };

    /**
     * Standard constructor.
     *
     * @param reportDef a report definition this <code>SummaryField</code> belongs to
     */
    protected SummaryField(ReportEngine2 reportDef)
    {
        super();
        type = 11;
        this.reportDef = reportDef;
        valueType = NUMBER;
    }

    /**
     * Sets the name of the sum field.
     *
     * @see com.inet.report.ReportField#setName(java.lang.String)
     */
    @Override
    public void setName(String name)
    {
        // Null and empty names are rejected. The same name is a no-op, and without a report
        // definition the new name is ignored.
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("The name of a sum field cannot be empty.");
        }
        else if (!name.equals(this.name))
        {
            if (reportDef == null)
            {
                return;
            }
            // Names must be unique among the report's fields.
            if (ReportDatabase.hasNamedField(reportDef.pictures, name))
            {
                throw ArgumentExceptions.nameAlreadyExists("SummaryField", name, null);
            }
            try
            {
                rename(name);
            }
            catch (ReportException2 ex)
            {
                throw new IllegalArgumentException("Name not allowed", ex);
            }
        }
    }

    /**
     * Assigns a default name if no name is set or if a default name was assigned before, and
     * returns the name.
     */
    String ensureName()
    {
        // Once a default name has been assigned, every call rebuilds it, so the name follows later
        // changes of operation, parent or group. A name set explicitly is kept only while no
        // default was assigned.
        if (!nameAssigned && name != null && name.length() != 0)
        {
            return getName();
        }
        else
        {
            // The flag is set first, so that further calls keep regenerating the name.
            nameAssigned = true;
            setName(buildDefaultName());
            return getName();
        }

    }

    /**
     * Builds a typical default name of parent Field and operation.
     */
    String buildDefaultName()
    {
        if (getParent2() != null)
        {
            // For example, a Sum over "Amount" grouped by "Region" gives "Sum Amount,Region", then
            // "Sum Amount,Region (1)" and so on up to "(49)".
            String usedName = getOperationName(getOperation()) + " " + getParent2().getName();
            AreaPairRenderer group;
            if ((group = getFormat()) != null)
            {
                usedName += "," + group.getField().getName();
            }
            int i = 0;
            for (;;)
            {
                final String candidate = (i == 0 ? usedName : usedName + " (" + i + ")");
                if (candidate.equals(name) || !ReportDatabase.hasNamedField(reportDef.pictures, candidate))
                {
                    return candidate;
                }
                ++i;
                if (i >= 50)
                { // backdoor to avoid endless loop
                    break;
                }
            }
        }
        int i = 0;
        for (;;)
        {
            // Fallback names look like "sum Field id 12345", built from the hash code plus the
            // attempt number.
            final String candidate = "sum Field id " + (hashCode() + i);
            if (candidate.equals(name) || !ReportDatabase.hasNamedField(reportDef.pictures, candidate))
            {
                return candidate;
            }
            ++i;
            if (i >= 50)
            { // backdoor to avoid endless loop
                break;
            }
        }
        // If all candidates are taken, the current name is returned unchanged.
        return getName();
    }

    /**
     * Sets the operation for the given sum field.
     *
     * @param operation the operation to set. see: <code>SUMMARY_*</code>
     */
    public final void setOperation(int operation)
    {
        this.operation = operation;
    }

    /**
     * Returns the operation used for this sum field.
     *
     * @return The operation, a value <code>see: SUMMARY_*</code>.
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * The ids equal the ordinals (0..20) and the names equal the constant names. Both
     * getOperationName and parseOperation depend on this.
     */
    public enum SummaryOperation
    {
        Sum(SUMMARY_SUM, "Sum"),
        Average(SUMMARY_AVERAGE, "Average"),
        Variance(SUMMARY_VARIANCE, "Variance"),
        StdDeviation(SUMMARY_STD_DEVIATION, "StdDeviation"),
        Maximum(SUMMARY_MAXIMUM, "Maximum"),
        Minimum(SUMMARY_MINIMUM, "Minimum"),
        Count(SUMMARY_COUNT, "Count"),
        PopVariance(SUMMARY_POP_VARIANCE, "PopVariance"),
        PopStdVariance(SUMMARY_POP_STD_VARIANCE, "PopStdVariance"),
        DistinctCount(SUMMARY_DISTINCT_COUNT, "DistinctCount"),
        Correlation(SUMMARY_CORRELATION, "Correlation"),
        Covariance(SUMMARY_COVARIANCE, "Covariance"),
        WeightedAverage(SUMMARY_WEIGHTED_AVERAGE, "WeightedAverage"),
        Median(SUMMARY_MEDIAN, "Median"),
        Percentile(SUMMARY_PERCENTILE, "Percentile"),
        NthLargest(SUMMARY_NTH_LARGEST, "NthLargest"),
        NthSmallest(SUMMARY_NTH_SMALLEST, "NthSmallest"),
        Mode(MODE, "Mode"),
        NthMostFrequent(SUMMARY_NTH_MOST_FREQUENT, "NthMostFrequent"),
        Percentage(SUMMARY_PERCENTAGE, "Percentage"),
        NoSummaryOperation(SUMMARY_NO_OPERATION, "NoSummaryOperation");

        private int id;

        private String name;

        private SummaryOperation(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        int getID()
        {
            return id;
        }

        String getName()
        {
            return name;
        }
    }

    /**
     * This method returns the operation name for display.
     * 
     * @param operation a value <code>see SUMMARY_*</code>
     * @return The operation name for display.
     * @see #parseOperation(String)
     */
    public static final String getOperationName(int operation)
    {
        // Ids outside the enum map to "NoSummaryOperation". The lookup indexes values() by the id,
        // so the enum order must match the SUMMARY_* values. For example, 4 gives "Maximum" and 17
        // gives "Mode".
        if (operation < 0 || operation >= SummaryOperation.values().length)
        {
            return SummaryOperation.NoSummaryOperation.getName();
        }
        for (int i = 0; i < SummaryOperation.values().length; ++i)
        {
            final SummaryOperation op = SummaryOperation.values()[operation];
            if (op.id == operation)
            {
                return op.name;
            }
        }
        return "";
    }

    /**
     * This method does the reverse of {@link #getOperationName(int)}.
     * 
     * @param name the operation name.
     * @return The operation id SUMMARY_*, or SUMMARY_NO_OPERATION for an unknown name.
     */
    public static final int parseOperation(String name)
    {
        try
        {
            // The enum constant names equal the display names, so
            // parseOperation(getOperationName(x)) returns x. A null name raises
            // NullPointerException from valueOf, which is not caught.
            return SummaryOperation.valueOf(name).getID();
        }
        catch (IllegalArgumentException iex)
        {
            return SummaryOperation.NoSummaryOperation.getID();
        }
    }

    /**
     * Returns the group number type of this field.
     * 
     * @return the group number type
     */
    public int getGroupNumberType()
    {
        return groupNumber;
    }

    public void setGroupNumberType(int groupNumberType)
    {
        this.groupNumber = groupNumberType;
    }

    /**
     * Sets the type which detects a reset.
     *
     * @param resetType the type.
     */
    private void setResetType(int resetType)
    {
        if (resetType < RESET_NEVER || resetType > RESET_USING_FORMULA)
        {
            return;
        }
        // Keeps the change type in the low byte and puts the reset type in the high byte. For
        // example, typeFlags 0x0001 with resetType 2 becomes 0x0201. Values outside 0..3 are
        // ignored above, so the flags are left unchanged.
        typeFlags &= 0x00FF;
        typeFlags |= resetType << 8;
    }

    /**
     * Gets the type which detects a reset.
     *
     * @return Integer representing the type.
     */
    private int getResetType()
    {
        // typeFlags can also be set whole from a file (SummaryType or property 178), so any
        // high-byte value other than 0..3 reaches the switch in getResetField and raises
        // IllegalStateException there.
        return typeFlags >> 8;
    }

    /**
     * Returns the field that rules reset processing, in case of a
     * <code>RESET_ON_CHANGE_OF_GROUP</code> type the field of the reset group.
     *
     * @return the field that rules reset processing or null
     */
    public ReportField getResetField()
    {
        final int resetType = getResetType();
        switch (resetType)
        {
            case SummaryField.RESET_NEVER:
                return null;
            case SummaryField.RESET_ON_CHANGE_OF_FIELD:
                if (resetField != null && resetField.type == 14)
                {
                    return resetField;
                }
                return null;
            case SummaryField.RESET_ON_CHANGE_OF_GROUP:
                if (resetGroup != null)
                {
                    return resetGroup.groupName;
                }
                break;
            case SummaryField.RESET_USING_FORMULA:
                break;
            default:
                throw new IllegalStateException("Unknown resetType " + resetType);
        }
        // This is reached for a formula reset, or for a group reset without a reset group. Only a
        // stored field of type 13 is returned here.
        if (resetField != null && resetField.type == 13)
        {
            return resetField;
        }
        return null;
    }

    /**
     * Sets the field that rules the reset.
     *
     * @param field The field that rules the reset.
     */
    public void setResetField(ReportField field)
    {
        if (field == null)
        {
            setResetType(RESET_NEVER);
            resetField = null;
            resetGroup = null;
            refreshState();
            return;
        }
        // Type 12 switches to a group reset and takes that field's group as reset group, type 13
        // switches to a formula reset, and type 14 to a change-of-field reset. Other types keep
        // the current reset type but are still stored.
        switch (field.type)
        {
            case 12:
                setResetType(RESET_ON_CHANGE_OF_GROUP);
                resetGroup = field.getFormat();
                break;
            case 13:
                setResetType(RESET_USING_FORMULA);
                break;
            case 14:
                setResetType(RESET_ON_CHANGE_OF_FIELD);
                break;
            default:
                break;
        }
        resetField = PropertyFormula.convertToUserFormula(field);
        // This re-applies the current change field. When that is null, setChangeField also clears
        // this field's group and, in real-time mode, resets the change type to for each record.
        setChangeField(changeField);
        refreshState();
    }

    /**
     * Sets the type which detects a change.
     *
     * @param changeType the type.
     */
    private void setChangeType(int changeType)
    {
        if (changeType < CHANGE_TYPE_FOR_EACH_RECORD || changeType > CHANGE_TYPE_USING_FORMULA)
        {
            return;
        }
        // Keeps the reset type in the high byte and replaces the low byte. For example, 0x0201
        // with changeType 3 becomes 0x0203.
        typeFlags &= 0xFF00;
        typeFlags |= changeType;
    }

    /**
     * Gets the type which detects a change.
     *
     * @return Integer representing the type.
     */
    private int getChangeType()
    {
        return typeFlags & 0x00FF;
    }

    /**
     * Returns the field that rules change processing. In case of a
     * <code>CHANGE_ON_CHANGE_OF_GROUP</code> type it is the field of the group.
     *
     * @return the field that rules change processing or null
     */
    public ReportField getChangeField()
    {
        final int changeType = getChangeType();
        switch (changeType)
        {
            case CHANGE_TYPE_FOR_EACH_RECORD:
                return null;
            case CHANGE_TYPE_ON_CHANGE_OF_FIELD:
                // When real-time mode is off, the change type is 1 by definition. In that case the
                // group's field rules the change, so control falls through to the group case.
                if (isChangeActive())
                {
                    if (changeField != null && changeField.type == 14)
                        return changeField;
                    return null;
                }
                // falls through to the group
            case CHANGE_TYPE_ON_CHANGE_OF_GROUP:
                if (getFormat() != null)
                {
                    return getFormat().groupName;
                }
                return null;
            case CHANGE_TYPE_USING_FORMULA:
                if (changeField != null && changeField.type == 13)
                    return changeField;
                return null;
            default:
                throw new IllegalStateException("Unknown changeType " + changeType);
        }
    }

    /**
     * Sets the field that rules the change.
     *
     * @param field the field that rules a change.
     */
    public void setChangeField(ReportField field)
    {
        if (field == null)
        {
            // A null change field always drops the group. If real-time mode is off, changeField is
            // already null, so returning early loses nothing.
            setFormat((AreaPairRenderer) null);
            if (!isChangeActive())
            {
                check();
                refreshState();
                return;
            }
            // In real-time mode a null change field means the summary is evaluated for each
            // record. Execution then continues so the stored change field is replaced as well.
            setChangeType(CHANGE_TYPE_FOR_EACH_RECORD);
            check();
            refreshState();
        }
        else
        {
            switch (field.type)
            {
                case 12:
                    setChangeType(CHANGE_TYPE_ON_CHANGE_OF_GROUP);
                    // A group field also makes its group the group of this summary.
                    setFormat(field.getFormat());
                    break;
                case 13:
                    setChangeType(CHANGE_TYPE_USING_FORMULA);
                    break;
                case 14:
                    setChangeType(CHANGE_TYPE_ON_CHANGE_OF_FIELD);
                    break;
                default:
                    break;
            }
        }
        changeField = PropertyFormula.convertToUserFormula(field);
        check();
        refreshState();
    }

    /**
     * Returns the operand defining the Nth largest or Nth smallest value to be returned. Only valid
     * with the summary operation SUMMARY_NTH_LARGEST & SUMMARY_NTH_SMALLEST
     *
     * @return the summaryNth operand
     */
    public int getSummaryNth()
    {
        return summaryNth;
    }

    /**
     * Sets the Nth largest or Nth smallest value.
     *
     * @param summaryNth the largest or smallest value to set
     */
    public void setSummaryNth(int summaryNth)
    {
        this.summaryNth = summaryNth;
    }

    /**
     * Set the property showAsPercentValue.
     *
     * @param showAsPercentValue true for enable the property showAsPercentValue
     */
    public void setShowAsPercentValue(boolean showAsPercentValue)
    {
        this.showAsPercentValue = showAsPercentValue;
    }

    /**
     * Gets the property showAsPercentValue.
     *
     * @return Returns the property showAsPercentValue.
     */
    public boolean isShowAsPercentValue()
    {
        return showAsPercentValue;
    }

    /**
     * Returns whether real-time mode is activated.
     *
     * @return true if real-time mode is activated
     */
    public boolean isChangeActive()
    {
        // Real-time mode is off only in the exact state that setChangeActive(false) leaves: no
        // change field and typeFlags equal to 0x0001 (reset never, change on change of field). Any
        // other flag value, including 0, counts as active.
        return (changeField != null || typeFlags != (RESET_NEVER << 8 | CHANGE_TYPE_ON_CHANGE_OF_FIELD));
    }

    /**
     * Activates or deactivates the real-time mode. If deactivated, the change field is removed and
     * the default types are set.
     * 
     * @param active the flag for real-time mode
     */
    public void setChangeActive(boolean active)
    {
        if (active)
        {
            if (!isChangeActive())
            {
                // Switching on from the inactive state clears the flags to 0 (for each record,
                // never reset). Because 0 differs from 0x0001, isChangeActive then reports true
                // even without a change field.
                typeFlags = 0;
            } // else it is already active ...
        }
        else
        {
            changeField = null;
            // This writes the single flag value that isChangeActive reads as "not real time", so
            // it must stay in step with the test there.
            typeFlags = (RESET_NEVER << 8 | CHANGE_TYPE_ON_CHANGE_OF_FIELD);
        }
    }

    /**
     * Creates a new array of this type.
     *
     * @see ReportField#getChildren(int)
     */
    @Override
    ReportField[] getChildren(int len)
    {
        return new SummaryField[len];
    }

    /**
     * Returns the value type of this field, or -1 if it can't be computed.
     *
     * @return the type in a range of <code>VT_*</code>
     *
     * @see com.inet.report.ReportField#getValueType()
     */
    @Override
    public int getValueType()
    {
        // Value-type errors are reported as -1 instead of being thrown. getState uses
        // computeValueType to obtain the error itself.
        try
        {
            return computeValueType();
        }
        catch (ReportException2 ex)
        {
            return -1;
        }
    }

    /**
     * Computes the value type of this summary field.
     */
    private int computeValueType() throws ReportException2
    {
        // Without a parent field the type is unknown. Note that computeValueType stores the result
        // in valueType as a side effect.
        if (getParent2() == null)
        {
            return -1;
        }

        switch (operation)
        {
            // number or money
            case SUMMARY_SUM:
            case SUMMARY_AVERAGE:
            case SUMMARY_STD_DEVIATION:
            case SUMMARY_MEDIAN:
            case SUMMARY_PERCENTILE:
                // Only the low four bits of the parent's value type are compared and kept.
                valueType = getParent2().getValueType() & 0xf;
                if (valueType != NUMBER && valueType != CURRENCY)
                {
                    final Object[] args = new Object[] { "NUMBER or CURRENCY", getValueTypeName(), paramString() };
                    throw ReportExceptions.create(ErrorCode.WrongValueType, args);
                }
                return valueType;
            // number
            case SUMMARY_COUNT:
            case SUMMARY_DISTINCT_COUNT:
            case SUMMARY_PERCENTAGE:
                valueType = NUMBER;
                return valueType;
            case SUMMARY_VARIANCE:
            case SUMMARY_POP_VARIANCE:
            case SUMMARY_POP_STD_VARIANCE:
                // number
                int vt = getParent2().getValueType() & 0xf;
                if (vt != NUMBER && vt != CURRENCY)
                {
                    final Object[] args = new Object[] { "NUMBER", getValueTypeName(), paramString() };
                    throw ReportExceptions.create(ErrorCode.WrongValueType, args);
                }
                valueType = NUMBER;
                return valueType;

            case SUMMARY_CORRELATION:
            case SUMMARY_COVARIANCE:
            case SUMMARY_WEIGHTED_AVERAGE:
                // These operations need a second field. Without one the type is unknown (-1) and
                // no exception is raised.
                if (secondField == null)
                {
                    return -1;
                }
                int vt1 = getParent2().getValueType() & 0xf;
                int vt2 = secondField.getValueType() & 0xf;
                // The first field must be a number, and the second a number or currency. A
                // currency first field with a number or currency second field yields currency.
                if ((vt1 != NUMBER) || (vt2 != NUMBER && vt2 != CURRENCY))
                {
                    // valueType is assigned before the exception so that getValueTypeName in the
                    // error message names the offending type.
                    if (vt1 == CURRENCY && (vt2 == NUMBER || vt2 == CURRENCY))
                    {
                        valueType = vt1;
                        return valueType;
                    }
                    else if (vt1 == NUMBER)
                    {
                        valueType = vt2;
                    }
                    else
                    {
                        valueType = vt1;
                    }
                    final Object[] args = new Object[] { "NUMBER", getValueTypeName(), paramString() };
                    throw ReportExceptions.create(ErrorCode.WrongValueType, args);
                }
                else
                {
                    valueType = vt1;
                }
                return valueType;

            default:
                // anything else
                valueType = getParent2().getValueType() & 0xf;
        }
        return valueType;
    }

    /**
     * Returns a string representing this field.
     *
     * @return a string representing this class.
     */
    @Override
    public String paramString()
    {
        final StringBuilder sb = new StringBuilder(getTypeName());
        sb.append(":'").append(name).append('\'');
        sb.append('{');
        if (getParent2() != null)
        {
            sb.append(getParent2().getName());
        }
        if (getFormat() != null && getFormat().getField() != null)
        {
            sb.append(',').append(getFormat().getField().getName());
        }
        sb.append("}, ");
        if (isChangeActive())
        {
            sb.append("RT");
        }
        else
        {
            sb.append("SUM");
        }
        sb.append(' ').append(describeFlags(typeFlags)).append(", ");
        sb.append("operation: ");
        try
        {
            sb.append(getOperation());
        }
        catch (Exception e)
        {
            sb.append("UNK");
        }
        sb.append(", value type: ").append(getValueTypeName());
        return sb.toString();
    }

    /**
     * Return a short description of this summary field setting.
     *
     * @param field       the field name
     * @param group       the group name
     * @param summaryType the summary type
     *
     * @return the description
     * @see #buildDescription(String, String, int, String)
     */
    public static String getDescription(String field, String group, int summaryType)
    {
        return buildDescription(field, group, summaryType, null);
    }

    /**
     * Returns a short description of this summary field setting.
     * 
     * @param field       the field name
     * @param group       the group name
     * @param summaryType the summary type
     * @param additional  additional string describing what to compute
     * 
     * @return the description
     */
    public static String buildDescription(String field, String group, int summaryType, String additional)
    {
        String result = getOperationName(summaryType) + " of " + field;
        if (additional != null)
        {
            result += ", " + additional;
        }
        if (group != null)
        {
            result += ", " + group;
        }
        return result;
    }

    /**
     * Checks the summary field on inconsistent values.
     *
     * @return true on success.
     */
    private boolean check()
    {
        return true;
    }

    /**
     * Returns the names of the change type and the reset type of the given flags.
     */
    private String describeFlags(final int summaryType)
    {
        int i = 0;
        // The reset bits are tested from the highest value down, so 0x0300 maps to index 3 before
        // the single-bit tests run. For example, 0x0201 gives "CHANGE_ON_CHANGE_OF_FIELD,
        // RESET_ON_CHANGE_OF_GROUP".
        if ((summaryType & 0x0300) == RESET_USING_FORMULA << 8)
        {
            i = 3;
        }
        else if ((summaryType & 0x0200) == RESET_ON_CHANGE_OF_GROUP << 8)
        {
            i = 2;
        }
        else if ((summaryType & 0x0100) == RESET_ON_CHANGE_OF_FIELD << 8)
        {
            i = 1;
        }
        // The low four bits index CHANGE_TYPE_NAMES, so they must lie in 0..3 or the lookup throws
        // ArrayIndexOutOfBoundsException.
        return CHANGE_TYPE_NAMES[summaryType & 0xF] + ", " + RESET_TYPE_NAMES[i];
    }

    /**
     * Returns the second field to summ.
     *
     * @return the second field necessary for some summary fields (SUMMARY_CORRELATION,
     *         SUMMARY_COVARIANCE, SUMMARY_WEIGHTED_AVERAGE)
     */
    public ReportField getSecondField()
    {
        return secondField;
    }

    /**
     * Sets the second field to summ. @see #getSecondField
     */
    public void setSecondField(ReportField secondField)
    {
        // A formula with a printing problem only produces a warning and is still stored.
        if (secondField instanceof PropertyFormula)
        {
            String error = ReportEnvironment.checkPrintingFormula((PropertyFormula) secondField, "the sum field '" + getName() + "'");
            if (error != null)
            {
                ReportHelper.warn(error);
            }
        }
        this.secondField = secondField;
        refreshState();
    }

    /**
     * Reads a property of this field by its numeric code.
     */
    @Override
    final void applyAttribute(int code, String value, ReportXmlReader reader)
    {
        switch (code)
        {
            case 176:
                operation = Integer.parseInt(value);
                break;
            case 178:
                typeFlags = Integer.parseInt(value);
                break;
            case 182:
                summaryNth = Integer.parseInt(value);
                break;
            case 202:
                groupNumber3 = Integer.parseInt(value);
                break;
            case 203:
                resetGroupNumber = Integer.parseInt(value);
                break;
            case 220:
                // Boolean.valueOf reads anything other than "true" (ignoring case) as false.
                showAsPercentValue = Boolean.valueOf(value);
                break;
            case EXECUTE_ON_DB_CODE:
                executeOnDb = Boolean.valueOf(value);
                break;
            default:
                super.applyAttribute(code, value, reader);
                break;
        }
    }

    /**
     * Builds the sql expression needed to query this SummaryField on a data base.
     *
     * @return a sql expression.
     */
    String buildDbExpression() throws ReportException2
    {
        // Throws NotExecutableOnDB when isExecutableOnDb is false.
        if (isExecutableOnDb())
        {
            String function = "";
            switch (operation)
            {
                case SUMMARY_SUM:
                    function = "SUM";
                    break;
                case SUMMARY_AVERAGE:
                    function = "AVG";
                    break;
                case SUMMARY_MAXIMUM:
                    function = "MAX";
                    break;
                case SUMMARY_MINIMUM:
                    function = "MIN";
                    break;
                case SUMMARY_COUNT:
                    function = "COUNT";
                    break;
                default:
                    break;
            }
            // isExecutableOnDb admits only the five operations mapped above, so function is never
            // empty here. For example, a sum over a parent named "Amount" gives "SUM(Amount)",
            // with the parent name used verbatim.
            return function + "(" + getParent2().name + ")";
        }
        final Object[] args = new Object[] { paramString() };
        throw ReportExceptions.create(ErrorCode.NotExecutableOnDB, args);
    }

    /**
     * Checks whether this <code>SummaryField</code> can be executed on the database.
     *
     * @return true if the execute on db flag is set, no reset, change or group is set and the
     *         operation is supported by the database
     */
    boolean isExecutableOnDb()
    {
        // Only a plain summary over all rows is pushed to the database: no reset, no change field,
        // no reset group and no group.
        if (!executeOnDb)
        {
            return false;
        }
        if (resetField != null)
        {
            return false;
        }
        if (changeField != null)
        {
            return false;
        }
        if (resetGroup != null)
        {
            return false;
        }
        if (getFormat() != null)
        {
            return false;
        }
        switch (operation)
        {
            case SUMMARY_SUM:
            case SUMMARY_AVERAGE:
            case SUMMARY_MAXIMUM:
            case SUMMARY_MINIMUM:
            case SUMMARY_COUNT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Replaces the first known name token found in the name of this field with the new token.
     *
     * @param oldToken the token to replace
     * @param newToken the new Name String
     */
    public void replaceNameToken(String oldToken, String newToken)
    {
        // Tokens are scanned in list order. Reaching newToken before any token found in the name
        // stops the scan without a change. Only the first occurrence of the matched token is
        // replaced, so tokens ["Sum","Avg"] turn "Sum Amount" into "Avg Amount".
        int i = 0;
        NameTokenList tokens = reportDef.getNameTokens();
        while (i < tokens.getCount())
        {
            String token = tokens.getTokens()[i++];
            if (token.equals(newToken))
            {
                break;
            }
            if (getName().indexOf(token) != -1)
            {
                setName(getName().substring(0, getName().indexOf(token)) + newToken
                        + getName().substring(getName().indexOf(token) + token.length()));
                break;
            }
        }
    }

    // -------------------- implementation of Dependent ---------------------------------------

    protected ReferenceCounter dependents = new ReferenceCounter(this);

    /**
     * Adds the given sectionItem to the children of this object.
     *
     */
    @Override
    public final void addChild(SectionItem sectionItem)
    {
        dependents.addChild(sectionItem);
    }

    @Override
    public final SectionItem[] getChildren()
    {
        return dependents.getChildren();
    }

    /**
     * Returns the level of this dependents.
     *
     * @return the level of this dependents.
     */
    @Override
    public final int getLevel()
    {
        return dependents.getLevel();
    }

    /**
     * Returns the number of children of this dependent
     *
     * @return the number of children of this dependent
     */
    @Override
    public final int getChildCount()
    {
        return dependents.getChildCount();
    }

    /**
     * Removes the given child from the child list of this dependent.
     *
     */
    @Override
    public final void removeChild(SectionItem sectionItem)
    {
        dependents.removeChild(sectionItem);
    }

    // -------------------- implementation of the Stateful interface --------------------

    @Override
    public void enter()
    {
        if (getParent2() != null)
        {
            getParent2().addParent(this);
        }
        if (getFormat() != null)
        {
            getFormat().addParent((SectionContainer) this);
        }
        try
        {
            // Lookup errors, such as an unknown flag value, are only printed. This lets the reset
            // group and the second field below still be registered.
            if (getChangeField() != null)
            {
                getChangeField().addParent(this);
            }
            if (getResetField() != null)
            {
                getResetField().addParent(this);
            }
        }
        catch (Exception e)
        {
            ReportHelper.printStackTrace(e);
        }
        if (resetGroup != null)
        {
            resetGroup.addParent((SectionContainer) this);
        }
        if (secondField != null)
        {
            secondField.addParent(this);
        }
    }

    @Override
    public void exit()
    {
        dependents.exit();
    }

    /**
     * Refreshes the dependencies of this field. This method should be called if a property of
     * this field is changed which effects something else in the tree.
     */
    private final void refreshState()
    {
        // Links are rebuilt from the current parent, group, change, reset and second field, so
        // exit must run before enter.
        exit();
        enter();
    }

    /**
     * @see ReportField#setParent(ReportField)
     */
    @Override
    public void setParent(ReportField parent)
    {
        // As with the second field, a problem only warns, and the parent is still set.
        if (parent instanceof PropertyFormula)
        {
            String error = ReportEnvironment.checkPrintingFormula((PropertyFormula) parent, "the sum field '" + getName() + "'");
            if (error != null)
            {
                ReportHelper.warn(error);
            }
        }
        super.setParent(parent);
        refreshState();
    }

    /**
     * Sets the group of this summary field.
     *
     * @see com.inet.report.ReportField#setFormat(com.inet.report.Group)
     * @param group the <code>Group</code> object or <code>null</code>
     */
    @Override
    public void setFormat(AreaPairRenderer group)
    {
        if (getFormat() != null && getFormat().getGroupName() != null)
        {
            ReportDatabase.notifyFieldChanged(reportDef, getFormat().getGroupName(), 2);
        }
        // The new group is stored and the dependencies are refreshed before its name is reserved.
        // The old group's name is reserved before the switch.
        super.setFormat(group);
        refreshState();

        // (re)assign the new groupname
        if (group != null && group.getGroupName() != null)
        {
            ReportDatabase.notifyFieldChanged(reportDef, group.getGroupName(), 2);
        }
    }

    // -------------------- END: implementation of the Stateful interface --------------------

    /**
     * Returns <em>true</em> if the operation, types, settings and the name of both fields are
     * equal.
     */
    @Override
    public boolean equals(Object fld)
    {
        if (!(fld instanceof SummaryField))
        {
            return false;
        }
        final SummaryField f = (SummaryField) fld;
        // Only settings and the name are compared. Parent, second, change and reset fields are not
        // part of equality.
        return operation == f.operation && typeFlags == f.typeFlags && summaryNth == f.summaryNth && groupNumber3 == f.groupNumber3 && resetGroupNumber == f.resetGroupNumber && showAsPercentValue == f.showAsPercentValue
                && (name == f.name || name != null && name.equals(f.name));
    }

    @Override
    public com.inet.report.export.ElementHandler beginElement(final ReportTag tag, final String name, final Attributes pAttributes, final Map<String, Object> pAttributeMap) throws com.inet.report.export.XmlElementException
    {
        try
        {
            switch (ReportTag.ofName(name))
            {
                case Reference:
                    loadReference(pAttributes);
                    break;
                default:
                    readAttribute(name, pAttributes);
            }
        }
        catch (ReportException2 rex)
        {
            ReportHelper.printStackTrace(rex);
        }
        return null;
    }

    private void loadReference(Attributes attributes) throws ReportException2
    {
        final String id = attributes.getValue("name");
        final String value = attributes.getValue("value");
        // References with a missing or empty value are skipped, and unknown reference names are
        // ignored.
        if (value != null && !value.isEmpty())
        {
            final String val = stripBraces(value);
            // Each setter refreshes the dependencies immediately, so references take effect in the
            // order they are read.
            if (id.equals("id"))
            {
                setParent(reportDef.findField(false, val));
            }
            else if (id.equals("2ndField"))
            {
                setSecondField(reportDef.findField(false, val));
            }
            else if (id.equals("change_field"))
            {
                setChangeField(reportDef.findField(false, val));
            }
            else if (id.equals("reset_field"))
            {
                setResetField(reportDef.findField(false, val));
            }
        }
    }

    /**
     * the attribute ids for saving this object.
     */
    public enum Attribute2
    {
        DefaultAttribute, ExecuteOnDb, ResetGroupNumber, ShowAsPercentValue, GroupNumber, Operation, SummaryNth, SummaryType;
    }

    /**
     * Reads the value for an <code>Attribute</code>.
     * 
     * @param strAttr     the name of the attribute
     * @param pAttributes the attributes containing the value
     */
    @Override
    void readAttribute(final String strAttr, final Attributes pAttributes) throws ReportException2
    {
        final String strValue = pAttributes.getValue("value");
        // Elements without a value attribute are ignored.
        if (strValue == null)
        {
            return;
        }
        Attribute2 attr = Attribute2.DefaultAttribute;
        try
        {
            // Names that are not in Attribute2 stay DefaultAttribute and are handed to the super
            // class.
            attr = Attribute2.valueOf(strAttr);
        }
        catch (IllegalArgumentException e)
        {
            // unknown attribute, handled by the super class
        }
        // Values are stored without range checks. A non-numeric number raises
        // NumberFormatException, which beginElement does not catch, since it catches only
        // ReportException2.
        switch (attr)
        {
            case ExecuteOnDb:
                executeOnDb = Boolean.valueOf(strValue);
                break;
            case GroupNumber:
                groupNumber3 = Integer.parseInt(strValue);
                break;
            case ResetGroupNumber:
                resetGroupNumber = Integer.parseInt(strValue);
                break;
            case ShowAsPercentValue:
                showAsPercentValue = Boolean.valueOf(strValue);
                break;
            case Operation:
                operation = Integer.parseInt(strValue);
                break;
            case SummaryNth:
                summaryNth = Integer.parseInt(strValue);
                break;
            case SummaryType:
                typeFlags = Integer.parseInt(strValue);
                break;
            default:
                super.readAttribute(strAttr, pAttributes);
                break;
        }
    }

    /**
     * @see com.inet.report.ReportField#writeContent(java.io.PrintWriter, int)
     */
    @Override
    protected void writeContent(PrintWriter out, int indent)
    {
        StringBuilder sb = new StringBuilder();
        ReportXmlWriter.appendValueElement(sb, indent, Attribute2.Operation.name(), ReportXmlWriter.intToString(operation));
        ReportXmlWriter.appendValueElement(sb, indent, Attribute2.SummaryNth.name(), ReportXmlWriter.intToString(summaryNth));
        // The flags are written before the field references, so on reading they are already set
        // when the reset and change setters run.
        ReportXmlWriter.appendValueElement(sb, indent, Attribute2.SummaryType.name(), ReportXmlWriter.intToString(typeFlags));
        if (resetField != null)
        {
            ReportXmlWriter.appendFieldReference(sb, indent, resetField, "reset_field");
        }
        if (changeField != null)
        {
            ReportXmlWriter.appendFieldReference(sb, indent, changeField, "change_field");
        }
        if (getFormat() != null)
        {
            // The group number is taken from the current group's index, not from groupNumber3 as
            // read.
            ReportXmlWriter.appendValueElement(sb, indent, Attribute2.GroupNumber.name(), ReportXmlWriter.intToString(getFormat().getIndex()));
        }

        if (resetGroup != null)
        {
            ReportXmlWriter.appendValueElement(sb, indent, Attribute2.ResetGroupNumber.name(), ReportXmlWriter.intToString(resetGroup.getIndex()));
        }
        if (secondField != null)
        {
            ReportXmlWriter.appendFieldReference(sb, indent, secondField, "2ndField");
        }
        // GroupNumberType has no Attribute2 entry, so on reading it is handled by the super class.
        ReportXmlWriter.appendValueElement(sb, indent, AttributeName.GroupNumberType.name(), ReportXmlWriter.intToString(groupNumber));
        ReportXmlWriter.appendValueElement(sb, indent, Attribute2.ShowAsPercentValue.name(), ReportXmlWriter.printBoolean(showAsPercentValue));
        ReportXmlWriter.appendValueElement(sb, indent, Attribute2.ExecuteOnDb.name(), ReportXmlWriter.printBoolean(executeOnDb));
        if (sb.length() > 0)
        {
            out.print(sb);
        }
    }

    /**
     * Copies this summary field with the given name under the actual parent.<br>
     *
     * @param newName the name of the new field
     *
     * @return the new summary field
     *
     * @see com.inet.report.ReportField#duplicate(java.lang.String)
     */
    @Override
    public ReportField duplicate(String newName)
    {
        try
        {
            SummaryField newSF;
            if (getSecondField() == null)
            {
                newSF = reportDef.getReportOptions().addSummaryField(getParent2(), getOperation(), newName);
            }
            else
            {
                newSF = reportDef.getReportOptions().addSummaryField(getParent2(), getSecondField(), getOperation(), newName);
            }
            // The copy receives the fields the getters resolve, not the stored changeField and
            // resetField. Real-time state is applied after both setters, because they can rewrite
            // the flags.
            newSF.setChangeField(getChangeField());
            newSF.setResetField(getResetField());
            newSF.setChangeActive(isChangeActive());
            newSF.setShowAsPercentValue(isShowAsPercentValue());
            newSF.setGroupNumberType(getGroupNumberType());
            newSF.setSummaryNth(getSummaryNth());
            // The operation is set again after the other setters, so the copy ends with this
            // field's operation.
            newSF.setOperation(getOperation());
            return newSF;
        }
        catch (ReportException2 ex)
        {
            throw new IllegalArgumentException("problems duplicating SummaryField " + getName(), ex);
        }
    }

    /**
     * Checks if this field is referenced by a cross tab or a chart element.
     */
    boolean hasSpecialDependents()
    {
        // True as soon as any parent is a cross tab, a chart element or chart options.
        for (SectionContainer s : this.getParents())
        {
            if (s instanceof CrossTab)
            {
                return true;
            }
            if (s instanceof JFreeChartElement)
            {
                return true;
            }
            if (s instanceof ChartOptions)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the state of this object. This method will never return null.
     * 
     * @return the state
     */
    @Override
    public ValidationResult getState()
    {
        // The checks run in order: parent, value type, then second field. The first non-valid
        // result is returned, and a result is always set, so the method never returns null.
        ValidationResult result = null;
        if (getParent2() == null)
        {
            result = new ValidationResult(ValidationResult.ValidationState.ERROR, null);
        }
        else
        {
            result = ReportEnvironment.toValidationState(getParent2());
        }
        if (!result.getState().equals(ValidationResult.ValidationState.VALID))
        {
            return result;
        }

        try
        {
            computeValueType();
        }
        catch (ReportException2 ex)
        {
            result = new ValidationResult(ValidationResult.ValidationState.ERROR, ex);
        }
        if (!result.getState().equals(ValidationResult.ValidationState.VALID))
        {
            return result;
        }

        if (getSecondField() != null)
        {
            result = ReportEnvironment.toValidationState(getSecondField());
        }
        return result;
    }

    /**
     * Evaluates the aggregated value of this summary field.
     *
     * @return the aggregated value of the parent object
     */
    @Override
    Object getValue() throws ReportException2
    {
        SortedReportData rengine = reportDef.getDataCursor();
        if (isExecutableOnDb())
        {
            // The database column index is fetched once and kept. A negative index means it has
            // not been fetched yet.
            int index = getGroupIndex();
            if (index < 0)
            {
                setGroupIndex(rengine.getDistinctColumnValue(this));
                index = getGroupIndex();
            }
            return rengine.getObject(index);
        }
        else if (getParent2().type == 16 && (getSecondField() == null || getSecondField().type == 16))
        {
            PromptField pF = (PromptField) getParent2();
            // Single-valued prompts have no set to aggregate, so the result is null.
            if (!pF.allowMultipleValues)
            {
                return null;
            }
            Object[] set1 = (Object[]) pF.value;
            Object[] set2 = null;
            if (secondField != null)
            {
                if (secondField.type != 16)
                {
                    return null;
                }
                else if (!((PromptField) secondField).allowMultipleValues)
                {
                    return null;
                }
                set2 = (Object[]) ((PromptField) secondField).value;
            }
            // without a second field all values of the first set are used
            int count = set2 == null ? set1.length : java.lang.Math.min(set1.length, set2.length);
            return com.inet.report.summary.SummaryFunctions.evaluateSummary(operation, set1, set2, 0, count, summaryNth);
        }
        else if (rengine.getColumnCount() < 1 || rengine.getColumnCount() > rengine.getRowCount())
        {
            return null;
        }
        return rengine.getAggregateValue(getIndex(), rengine.getColumnCount() - 1);
    }

    /**
     * forces the inclusion in isIncluded()
     */
    void setForceInclude(boolean b)
    {
        forceInclude = b;
    }

    /**
     * Returns true if this field is used in the report.
     *
     * @return true, if this field is used in the report
     */
    public boolean isIncluded()
    {
        ArrayList formuladef = reportDef.getFormulaEngine().getCreatedFields();
        // forceInclude wins regardless of the formula engine's references.
        return forceInclude || (formuladef != null && formuladef.contains(this));
    }

}
