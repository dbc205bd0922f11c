package com.inet.report;

import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.ContinuousAreaStyle;
import com.inet.report.chart.style.ContinuousBarStyle;
import com.inet.report.chart.style.ContinuousLineStyle;

import java.awt.Paint;
import java.util.ResourceBundle;

/**
 * This utility class provides shared functionality that is needed by different charts.
 */
public class SummaryChartUtil {

    /**
     * Creates a description text for the given {@link ReportField} and summary parameters. If isSimpleChart
     * is true the variant for simple charts is used, else the variant for advanced charts.
     *
     * @param field The report field that is used.
     * @param operation The operation that is applied to the field.
     * @param isFirst If this field is the first summary
     * @param element The chart element used to gain context information.
     * @param isSimpleChart If true the variant for simple charts is used.
     * @return The description text or an error message.
     */
    public static String describeSummary( ReportField field, int operation, boolean isFirst,
            JFreeChartElement element, boolean isSimpleChart ) {
        if( isSimpleChart ) {
            return ChartUtils.checkDateFieldSupport( field, operation, element );
        }
        return ChartUtils.checkSummaryFieldType( field, operation, isFirst, element );
    }

    /**
     * Checks whether the given value type is a date interval type (for summaries).
     *
     * @param valueType A value type.
     * @return True for the value types 10, 11 and 12.
     */
    public static boolean isDateIntervalType( int valueType ) {
        // True only for 10, 11 and 12; every other value, including -1, gives false.
        return !(valueType != 10 && valueType != 11 && valueType != 12);
    }

    /**
     * Checks whether the given operation requires an integer argument.
     *
     * @param operation A valid summary function.
     * @return True for the operations that take an integer argument.
     */
    public static boolean takesIntArgument( int operation ) {
        // Operation 17 is not in this set, so it never gets an argument substituted into its
        // label.
        return operation == 15 ||
                operation == 16 ||
                operation == 18 ||
                operation == 14;
    }

    /**
     * Builds a string including summary function and summary field name.
     *
     * @param element The chart element.
     * @param field The report field.
     * @param operation The summary operation
     * @param argument The argument for operations that take an integer argument, or -1.
     * @param summaryIndex Number of the summary, 0 for none.
     * @param isPercentage Whether the percentage of summary should be used.
     * @return A string with summary and field name.
     */
    public static String buildSummaryLabel( JFreeChartElement element, ReportField field, int operation,
                                            int argument, int summaryIndex, boolean isPercentage ) {
        StringBuilder buf = new StringBuilder();
        // Operation 20 gets neither summary text nor separator, so the label is just the field
        // label plus any index.
        if (operation != 20) {
            buf.append (buildSummaryText( element, operation, argument, isPercentage ));
            buf.append (" ").append(ChartUtils.getMessage("Sum_Separator", element.getResourceBundle())).append(" "); //$NON-NLS-1$
        }
        buf.append (getFieldLabel( field ));
        // Zero means no suffix; any other value is appended, e.g. index 2 gives "<summary>
        // <separator> <field> #2".
        if ( summaryIndex != 0 ) {
            buf.append( " #" ); //$NON-NLS-1$
            buf.append( summaryIndex );
        }
        return buf.toString();
    }

    /**
     * Returns the field as used in the chart label.
     *
     * @param field The report field.
     * @return The label as appears for the field.
     */
    public static String getFieldLabel( ReportField field ) {
        // DbFields show their column label; every other field shows its qualified name.
        if (field instanceof DbField) {
            return ((DbField)field).getColumnLabel();
        }
        return field.getQualifiedName();
    }

    /**
     * Creates the summary name for the given element and operation.
     *
     * @param element The report element, used for context information.
     * @param operation The summary operation.
     * @return The name of the operation.
     */
    public static String getSummaryName( JFreeChartElement element, int operation ) {
        // Argument -1 makes operations that take an integer show the "x" placeholder, and false
        // means no percentage prefix.
        return buildSummaryText( element, operation, -1, false );
    }

    /**
     * Creates a string representation for the summary operation.
     *
     * @param element The chart element, used for context information.
     * @param operation The summary operation.
     * @param argument May be -1 for retrieving a general name for the operation. Else a specific
     *                 name with this argument will be created.
     * @param isPercentage Whether the values are shown as percentage.
     * @return The summary name, without any field information.
     */
    private static String buildSummaryText( JFreeChartElement element, int operation, int argument,
                                            boolean isPercentage ) {
        StringBuilder buf = new StringBuilder();
        // The percentage prefix is placed before the operation name and separated by one space.
        if (isPercentage) {
            buf.append( ChartUtils.getMessage("PercentOf", element.getResourceBundle()) ).append(' ');
        }

        String name = SummaryField.getOperationName( operation );
        if( takesIntArgument( operation ) ) {
            // Any negative argument, not only -1, yields the generic "x" placeholder instead of a
            // number.
            if( argument < 0 ) {
                buf.append( ChartUtils.getMessageWithArg( name, "x", element.getResourceBundle() ) );
            } else {
                buf.append( ChartUtils.getMessageWithArg( name, Integer.valueOf( argument ), element.getResourceBundle() ) );
            }
        } else {
            buf.append( ChartUtils.getMessage( name, element.getResourceBundle() ) );
        }

        return buf.toString();
    }

    /**
     * Checks whether the chart supports the given report field as group field.
     *
     * @param field The report field to check.
     * @param chartStyle The chart style, used to verify date/number fields.
     * @param element The chart element obtaining locale information.
     * @param level The grouping level; the date and number checks are only done for level 0.
     * @return The empty string for supported fields and an error message for unsupported fields.
     */
    public static String validateGroupField( ReportField field, ChartStyle chartStyle, JFreeChartElement element, int level ) {
        // These field kinds are rejected before the level check, so they are refused at every
        // grouping level.
        if( field instanceof SummaryField || field instanceof SpecialField || field instanceof GroupNumberField ) {
            return ChartUtils.getMessage( "NotSupportedGroupFieldType", element.getResourceBundle() );
        }
        int valueType = field.getValueType();
        // Value type -1 counts as unknown and the error names the field by its qualified name.
        if( valueType == -1 ) {
            return ChartUtils.getMessageWithArg( "UnknownFieldType", field.getQualifiedName(), element.getResourceBundle() );
        }
        // Style checks apply only to the outermost grouping level; deeper levels pass once the
        // type is known.
        if( level == 0 ) {
            // Date styles accept only value types 9, 10 and 15.
            if( chartStyle.equals( ContinuousAreaStyle.AREA_DATE ) || chartStyle.equals( ContinuousBarStyle.BAR_DATE ) || chartStyle.equals( ContinuousLineStyle.LINE_DATE ) ) {
                switch( valueType ) {
                    case 9:
                    case 10:
                    case 15:
                        break;
                    default:
                        return ChartUtils.getMessage( "ChartSupportsDateOnly", element.getResourceBundle() );
                }
            } else if (chartStyle.equals( ContinuousAreaStyle.AREA_NUMBER ) || chartStyle.equals( ContinuousBarStyle.BAR_NUMBER ) || chartStyle.equals( ContinuousLineStyle.LINE_NUMBER )) {
                // Number styles accept only value types 6 and 7; all other styles accept any known
                // type.
                switch( valueType ) {
                    case 6:
                    case 7:
                        break;
                    default:
                        return ChartUtils.getMessage( "ChartSupportsNumberOnly", element.getResourceBundle() );
                }
            }
        }
        // The empty string means valid, so every error path must return a non-empty message.
        return ""; //$NON-NLS-1$
    }

    /**
     * This returns the shared AbstractCategoryPlot array itself, so writing into it changes it for
     * every caller.
     */
    public final static Paint[] getDefaultPalette() {
        return AbstractCategoryPlot.DEFAULT_COLORS;
    }

    /**
     * A new array of 10 gray shades is built on every call, so callers may change it freely.
     */
    public final static Paint[] getGrayPalette() {
        return new java.awt.Color[] { new java.awt.Color( 10, 10, 10 ), java.awt.Color.lightGray, java.awt.Color.gray,
                new java.awt.Color( 220, 220, 220 ), java.awt.Color.darkGray, new java.awt.Color( 150, 150, 150 ),
                new java.awt.Color( 75, 75, 75 ), new java.awt.Color( 125, 125, 125 ), new java.awt.Color( 195, 195, 195 ),
                java.awt.Color.white };
    }

    /**
     * A new array of 30 distinct colors is built on every call.
     */
    public final static Paint[] getStandardPalette() {
        return new java.awt.Color[] { java.awt.Color.blue, java.awt.Color.red, java.awt.Color.yellow, java.awt.Color.green,
                java.awt.Color.cyan, java.awt.Color.magenta, new java.awt.Color( 128, 64, 0 ), java.awt.Color.lightGray,
                new java.awt.Color( 10, 200, 10 ), java.awt.Color.orange, new java.awt.Color( 170, 80, 180 ),
                new java.awt.Color( 180, 180, 80 ), new java.awt.Color( 64, 128, 128 ), new java.awt.Color( 220, 40, 90 ),
                new java.awt.Color( 10, 10, 10 ), java.awt.Color.pink, new java.awt.Color( 128, 0, 128 ),
                new java.awt.Color( 50, 190, 200 ), java.awt.Color.gray, java.awt.Color.white, new java.awt.Color( 105, 150, 100 ),
                new java.awt.Color( 10, 10, 200 ), new java.awt.Color( 220, 220, 30 ), new java.awt.Color( 240, 15, 160 ),
                new java.awt.Color( 0, 170, 255 ), new java.awt.Color( 250, 160, 10 ), new java.awt.Color( 255, 100, 0 ),
                new java.awt.Color( 10, 250, 160 ), new java.awt.Color( 100, 170, 170 ), new java.awt.Color( 180, 90, 80 ) };
    }

    /**
     * 20 shades from (179,58,58) to (255,85,85), red rising by 4 and the other channels by about
     * 1.4 per step.
     */
    public final static Paint[] getDarkRedPalette() {
        return new java.awt.Color[] { new java.awt.Color( 179, 58, 58 ), new java.awt.Color( 183, 59, 59 ),
                new java.awt.Color( 187, 60, 60 ), new java.awt.Color( 191, 62, 62 ), new java.awt.Color( 195, 63, 63 ),
                new java.awt.Color( 199, 65, 65 ), new java.awt.Color( 203, 66, 66 ), new java.awt.Color( 207, 67, 67 ),
                new java.awt.Color( 211, 69, 69 ), new java.awt.Color( 215, 70, 70 ), new java.awt.Color( 219, 72, 72 ),
                new java.awt.Color( 223, 73, 73 ), new java.awt.Color( 227, 75, 75 ), new java.awt.Color( 231, 76, 76 ),
                new java.awt.Color( 235, 77, 77 ), new java.awt.Color( 239, 79, 79 ), new java.awt.Color( 243, 80, 80 ),
                new java.awt.Color( 247, 82, 82 ), new java.awt.Color( 251, 83, 83 ), new java.awt.Color( 255, 85, 85 ) };
    }

    /**
     * Same ramp as the dark red palette with the red and green channels swapped.
     */
    public final static Paint[] getDarkGreenPalette() {
        return new java.awt.Color[] { new java.awt.Color( 58, 179, 58 ), new java.awt.Color( 59, 183, 59 ),
                new java.awt.Color( 60, 187, 60 ), new java.awt.Color( 62, 191, 62 ), new java.awt.Color( 63, 195, 63 ),
                new java.awt.Color( 65, 199, 65 ), new java.awt.Color( 66, 203, 66 ), new java.awt.Color( 67, 207, 67 ),
                new java.awt.Color( 69, 211, 69 ), new java.awt.Color( 70, 215, 70 ), new java.awt.Color( 72, 219, 72 ),
                new java.awt.Color( 73, 223, 73 ), new java.awt.Color( 75, 227, 75 ), new java.awt.Color( 76, 231, 76 ),
                new java.awt.Color( 77, 235, 77 ), new java.awt.Color( 79, 239, 79 ), new java.awt.Color( 80, 243, 80 ),
                new java.awt.Color( 82, 247, 82 ), new java.awt.Color( 83, 251, 83 ), new java.awt.Color( 85, 255, 85 ) };
    }

    /**
     * Same ramp as the dark red palette with the red and blue channels swapped.
     */
    public final static Paint[] getDarkBluePalette() {
        return new java.awt.Color[] { new java.awt.Color( 58, 58, 179 ), new java.awt.Color( 59, 59, 183 ),
                new java.awt.Color( 60, 60, 187 ), new java.awt.Color( 62, 62, 191 ), new java.awt.Color( 63, 63, 195 ),
                new java.awt.Color( 65, 65, 199 ), new java.awt.Color( 66, 66, 203 ), new java.awt.Color( 67, 67, 207 ),
                new java.awt.Color( 69, 69, 211 ), new java.awt.Color( 70, 70, 215 ), new java.awt.Color( 72, 72, 219 ),
                new java.awt.Color( 73, 73, 223 ), new java.awt.Color( 75, 75, 227 ), new java.awt.Color( 76, 76, 231 ),
                new java.awt.Color( 77, 77, 235 ), new java.awt.Color( 79, 79, 239 ), new java.awt.Color( 80, 80, 243 ),
                new java.awt.Color( 82, 82, 247 ), new java.awt.Color( 83, 83, 251 ), new java.awt.Color( 85, 85, 255 ) };
    }

    /**
     * 15 entries cycling red to blue to green and back toward red, each channel moving in steps of
     * about 24.
     */
    public final static Paint[] getDivergingPalette() {
        return new java.awt.Color[] { new java.awt.Color( 179, 58, 58 ), new java.awt.Color( 154, 58, 82 ),
                new java.awt.Color( 130, 58, 106 ), new java.awt.Color( 106, 58, 130 ), new java.awt.Color( 82, 58, 154 ),
                new java.awt.Color( 58, 58, 179 ), new java.awt.Color( 58, 82, 154 ), new java.awt.Color( 58, 106, 130 ),
                new java.awt.Color( 58, 130, 106 ), new java.awt.Color( 58, 154, 82 ), new java.awt.Color( 58, 179, 58 ),
                new java.awt.Color( 82, 154, 58 ), new java.awt.Color( 106, 130, 58 ), new java.awt.Color( 130, 106, 58 ),
                new java.awt.Color( 154, 82, 58 ) };
    }

    /**
     * 30 entries from black through red and yellow to white.
     */
    public final static Paint[] getHeatPalette() {
        return new java.awt.Color[] { new java.awt.Color( 0, 0, 0 ), new java.awt.Color( 22, 0, 0 ),
                new java.awt.Color( 44, 0, 0 ), new java.awt.Color( 66, 0, 0 ), new java.awt.Color( 88, 0, 0 ),
                new java.awt.Color( 110, 0, 0 ), new java.awt.Color( 132, 0, 0 ), new java.awt.Color( 154, 0, 0 ),
                new java.awt.Color( 180, 0, 0 ), new java.awt.Color( 190, 8, 0 ), new java.awt.Color( 200, 16, 0 ),
                new java.awt.Color( 210, 24, 0 ), new java.awt.Color( 220, 32, 0 ), new java.awt.Color( 230, 40, 0 ),
                new java.awt.Color( 240, 48, 0 ), new java.awt.Color( 255, 60, 0 ), new java.awt.Color( 255, 87, 0 ),
                new java.awt.Color( 255, 114, 0 ), new java.awt.Color( 255, 141, 0 ), new java.awt.Color( 255, 168, 0 ),
                new java.awt.Color( 255, 195, 0 ), new java.awt.Color( 255, 222, 0 ), new java.awt.Color( 255, 255, 0 ),
                new java.awt.Color( 255, 255, 36 ), new java.awt.Color( 255, 255, 72 ), new java.awt.Color( 255, 255, 108 ),
                new java.awt.Color( 255, 255, 144 ), new java.awt.Color( 255, 255, 180 ), new java.awt.Color( 255, 255, 216 ),
                new java.awt.Color( 255, 255, 255 ) };
    }

    /**
     * Only 4 entries, so charts with more series reuse colors if the palette wraps.
     */
    public final static Paint[] getMutedPalette() {
        return new java.awt.Color[] { new java.awt.Color( 120, 141, 190 ), new java.awt.Color( 230, 183, 94 ),
                new java.awt.Color( 160, 175, 220 ), new java.awt.Color( 247, 211, 146 ) };
    }

    /**
     * Return the localized text for the given localization key.
     *
     * @param key The localization key
     * @param resourceBundle The Locale in the ResourceBundle defines the language.
     * @return The localized text.
     */
    public static String localize(String key, ResourceBundle resourceBundle) {
        return ChartUtils.getMessage(key, resourceBundle);
    }

    /**
     * Sets the text of the given title.
     *
     * @param title The title to modify.
     * @param text The new text.
     */
    public static void applyProperty( ChartTitle title, String text ) {
        ChartDrawer.setTitle(title, text);
    }

    /**
     * Reads the current title string.
     *
     * @param title The title to read.
     * @return The title text.
     */
    public static String readProperty( ChartTitle title ) {
        return ChartDrawer.getTitleText(title);
    }

    /**
     * Creates a new placeholder field for use in the chart. The resulting field has value type 6
     * and the value -1.
     *
     * @param jfce The JFree chart element, used for gaining the report data.
     * @return The place holder field, or null if it could not be created.
     */
    public static ReportField createPlaceholderField( JFreeChartElement jfce ) {
        PromptField defaultField = null;
        try {
            // Any exception during construction or setup ends in a null return, so callers must
            // check for null.
            defaultField = new PromptField( jfce.getReportContext().reportData );
            // Value type 6 and the Double -1 must agree, since the field holds exactly this one
            // value.
            defaultField.setValueType2(6);
            defaultField.setAllowMultipleValues(false);
            defaultField.setDiscreteOrRangeType(0);
            defaultField.assignValue( new Double( -1 ) );
        } catch( Exception e ) {
            // cannot create field, leave defaultField as null
        }
        return defaultField;
    }

    /**
     * Returns the value (text) of the group field of the chart's group.
     *
     * @param jfce The JFree chart element.
     * @param withoutBraces Whether the field label should be used instead of the field value.
     * @return The text, or the empty string if there is none.
     */
    public static String getSummaryValueText( JFreeChartElement jfce, boolean withoutBraces ) {
        // The chart's parent must be a ReportContainer whose parent is an Area2; any other
        // arrangement throws ClassCastException here.
        AreaPairRenderer group = ((Area2) ((ReportContainer) jfce.getParent()).getParent()).findContainer();
        Object obj = ""; //$NON-NLS-1$
        ReportEngine engine = jfce.getReportContext();
        // Text is produced only for a group of area type 30 that has a field; every other group
        // yields the empty string.
        if (group.getAreaType() == 30 && group.getField() != null) {
            if( withoutBraces ) {
                if (group.getField() instanceof DbField) {
                    // obj starts as the empty string, so += turns it into a String; a DbField
                    // label becomes "@" plus its column label.
                    obj = "@"; //$NON-NLS-1$
                }
                obj += getFieldLabel( group.getField() );
            } else {
                try {
                    // If the lookup fails, obj keeps the empty string and the stack trace is
                    // printed only in debug mode.
                    obj = engine.reportData.getDataCursor().getGroupValue( false, group.getGroupName() );
                } catch( ReportException2 e ) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.printStackTrace( e );
                    }
                }
            }
        }
        // The cursor lookup may return null; callers then get the empty string, never null.
        if (obj == null) {
            return ""; //$NON-NLS-1$
        }
        return obj.toString();
    }

    /**
     * Checks whether the container of the chart has the type 5 or 6.
     *
     * @param jfce The JFree chart element.
     * @return True if the container has one of these types, else false.
     */
    public static boolean isGroupLevelType( JFreeChartElement jfce ) {
        int areaType = ((ReportContainer)jfce.getParent()).getType();
        // Only container types 5 and 6 count; the parent must be a ReportContainer or a
        // ClassCastException is thrown.
        return areaType == 5 || areaType == 6;
    }
}
