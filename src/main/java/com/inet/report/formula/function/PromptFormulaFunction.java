/*
 * Describes what a prompt formula may use: a fixed set of function codes, filled once in the
 * static initializer, answers allowsFunction, and every other check returns a constant. No
 * instance state exists, so any number of instances give the same answers in any call order. Field
 * references are allowed only for kind 16 and variables only for kind 0. Loops and both kinds of
 * user function calls are refused. getRejection is not overridden, so rejection codes come from
 * AbstractFormulaProfile or its ancestors.
 */
package com.inet.report.formula.function;

import com.inet.report.error.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile for runtime prompting formulas.
 *
 *
 */
public class PromptFormulaFunction extends AbstractFormulaProfile {

    /**
     * Whitelist of function codes that allowsFunction accepts. It is private and only the static
     * initializer writes to it, so after class initialization its contents stay fixed. The list
     * order does not matter, because lookup uses contains, which compares boxed values by equals.
     * Any code that is not listed, such as 1010 or 1099, is rejected.
     */
    private static final List<Integer> supportedCodes = new ArrayList<Integer>();

    static{
        // Java finishes class initialization before any method of the class can run, so every
        // allowsFunction call sees the complete list. To support a new function here, add its code
        // in this block.
        supportedCodes.add(new Integer(1000));
        supportedCodes.add(new Integer(1001));
        supportedCodes.add(new Integer(1002));
        supportedCodes.add(new Integer(1003));
        supportedCodes.add(new Integer(1004));
        supportedCodes.add(new Integer(1005));
        supportedCodes.add(new Integer(1006));
        supportedCodes.add(new Integer(1007));
        supportedCodes.add(new Integer(1008));
        supportedCodes.add(new Integer(1009));
        supportedCodes.add(new Integer(1011));
        supportedCodes.add(new Integer(1012));
        supportedCodes.add(new Integer(1013));
        supportedCodes.add(new Integer(1014));

        // Codes are grouped in runs with gaps: 1015 to 1019, 1045 to 1049 and 1063 to 1069 are
        // absent, so allowsFunction returns false for them.
        supportedCodes.add(new Integer(1020));
        supportedCodes.add(new Integer(1021));
        supportedCodes.add(new Integer(1022));
        supportedCodes.add(new Integer(1023));
        supportedCodes.add(new Integer(1024));
        supportedCodes.add(new Integer(1025));
        supportedCodes.add(new Integer(1026));
        supportedCodes.add(new Integer(1027));
        supportedCodes.add(new Integer(1028));
        supportedCodes.add(new Integer(1029));
        supportedCodes.add(new Integer(1030));
        supportedCodes.add(new Integer(1031));
        supportedCodes.add(new Integer(1032));
        supportedCodes.add(new Integer(1033));
        supportedCodes.add(new Integer(1034));
        supportedCodes.add(new Integer(1035));
        supportedCodes.add(new Integer(1036));
        supportedCodes.add(new Integer(1037));
        supportedCodes.add(new Integer(1038));
        supportedCodes.add(new Integer(1039));
        supportedCodes.add(new Integer(1040));
        supportedCodes.add(new Integer(1041));
        supportedCodes.add(new Integer(1042));
        supportedCodes.add(new Integer(1043));
        supportedCodes.add(new Integer(1044));
        supportedCodes.add(new Integer(1050));
        supportedCodes.add(new Integer(1051));
        supportedCodes.add(new Integer(1052));
        supportedCodes.add(new Integer(1053));
        supportedCodes.add(new Integer(1054));
        supportedCodes.add(new Integer(1055));
        supportedCodes.add(new Integer(1056));
        supportedCodes.add(new Integer(1057));
        supportedCodes.add(new Integer(1058));
        supportedCodes.add(new Integer(1059));
        supportedCodes.add(new Integer(1060));
        supportedCodes.add(new Integer(1061));
        supportedCodes.add(new Integer(1062));
        supportedCodes.add(new Integer(1070));
        supportedCodes.add(new Integer(1071));
        supportedCodes.add(new Integer(1072));
        supportedCodes.add(new Integer(1073));
        supportedCodes.add(new Integer(1074));
        supportedCodes.add(new Integer(1075));
        supportedCodes.add(new Integer(1076));
        supportedCodes.add(new Integer(1077));
        supportedCodes.add(new Integer(1078));
        supportedCodes.add(new Integer(1079));
        // 1530 sits out of numeric order between 1079 and 1080. This does not change any result,
        // because contains scans the whole list.
        supportedCodes.add(new Integer(1530));
        supportedCodes.add(new Integer(1080));
        supportedCodes.add(new Integer(1081));
        supportedCodes.add(new Integer(1082));
        supportedCodes.add(new Integer(1083));
        supportedCodes.add(new Integer(1084));
        supportedCodes.add(new Integer(1085));
        supportedCodes.add(new Integer(1086));
        supportedCodes.add(new Integer(1087));
        supportedCodes.add(new Integer(1088));
        supportedCodes.add(new Integer(1089));
        supportedCodes.add(new Integer(1090));
        supportedCodes.add(new Integer(1091));
        supportedCodes.add(new Integer(1092));
        supportedCodes.add(new Integer(1093));
        supportedCodes.add(new Integer(1094));
        supportedCodes.add(new Integer(1095));
        supportedCodes.add(new Integer(1096));
        supportedCodes.add(new Integer(1097));
        supportedCodes.add(new Integer(1098));
        supportedCodes.add(new Integer(1100));
        supportedCodes.add(new Integer(1101));
        supportedCodes.add(new Integer(1102));
        supportedCodes.add(new Integer(1103));
        supportedCodes.add(new Integer(1104));
        supportedCodes.add(new Integer(1105));
        supportedCodes.add(new Integer(1106));
        supportedCodes.add(new Integer(1107));
        supportedCodes.add(new Integer(1108));
        supportedCodes.add(new Integer(1109));
        supportedCodes.add(new Integer(1110));
        supportedCodes.add(new Integer(1111));
        supportedCodes.add(new Integer(1112));
        supportedCodes.add(new Integer(1113));
        supportedCodes.add(new Integer(1114));
        supportedCodes.add(new Integer(1115));
        supportedCodes.add(new Integer(1116));
        supportedCodes.add(new Integer(1117));
        supportedCodes.add(new Integer(1118));
        supportedCodes.add(new Integer(1119));
        supportedCodes.add(new Integer(1120));
        supportedCodes.add(new Integer(1121));
        supportedCodes.add(new Integer(1122));
        supportedCodes.add(new Integer(1123));
        supportedCodes.add(new Integer(1124));
        supportedCodes.add(new Integer(1125));
        supportedCodes.add(new Integer(1126));
        // 1127 to 1139 are absent, so allowsFunction(1130) returns false while
        // allowsFunction(1126) and allowsFunction(1140) return true.
        supportedCodes.add(new Integer(1140));
        supportedCodes.add(new Integer(1141));
        supportedCodes.add(new Integer(1142));
        supportedCodes.add(new Integer(1143));
        supportedCodes.add(new Integer(1144));
        supportedCodes.add(new Integer(1145));
        supportedCodes.add(new Integer(1146));
        supportedCodes.add(new Integer(1147));
        supportedCodes.add(new Integer(1148));
        supportedCodes.add(new Integer(1149));
        supportedCodes.add(new Integer(1150));
        supportedCodes.add(new Integer(1151));
        supportedCodes.add(new Integer(1152));
        supportedCodes.add(new Integer(1153));
        supportedCodes.add(new Integer(1154));
        supportedCodes.add(new Integer(1155));
        supportedCodes.add(new Integer(1156));
        supportedCodes.add(new Integer(1157));
        supportedCodes.add(new Integer(1158));
        supportedCodes.add(new Integer(1159));
        supportedCodes.add(new Integer(1160));
        supportedCodes.add(new Integer(1161));
        supportedCodes.add(new Integer(1162));
        supportedCodes.add(new Integer(1163));
        supportedCodes.add(new Integer(1164));
        supportedCodes.add(new Integer(1165));
        supportedCodes.add(new Integer(1166));
        supportedCodes.add(new Integer(1171));
        supportedCodes.add(new Integer(1183));
        supportedCodes.add(new Integer(1190));
        supportedCodes.add(new Integer(1192));
        supportedCodes.add(new Integer(1200));
        supportedCodes.add(new Integer(1201));
        supportedCodes.add(new Integer(1202));

        // Unlike UserFormulaFunction, this list has no 1222, no run from 1240 to 1251 and no 1253,
        // so those codes pass for user formulas but fail here.
        supportedCodes.add(new Integer(1260));
        supportedCodes.add(new Integer(1261));
        supportedCodes.add(new Integer(1262));
        supportedCodes.add(new Integer(1263));
        supportedCodes.add(new Integer(1264));
        supportedCodes.add(new Integer(1265));
        supportedCodes.add(new Integer(1266));
        supportedCodes.add(new Integer(1267));

        // 1269, 1270, 1271 and 1274 are skipped, although UserFormulaFunction accepts all four.
        supportedCodes.add(new Integer(1268));
        supportedCodes.add(new Integer(1272));
        supportedCodes.add(new Integer(1273));
        supportedCodes.add(new Integer(1275));
        supportedCodes.add(new Integer(1276));
        supportedCodes.add(new Integer(1277));
        supportedCodes.add(new Integer(1278));
        supportedCodes.add(new Integer(1279));

        supportedCodes.add(new Integer(1280));
        supportedCodes.add(new Integer(1281));
        supportedCodes.add(new Integer(1282));
        supportedCodes.add(new Integer(1283));
        supportedCodes.add(new Integer(1284));
        supportedCodes.add(new Integer(1285));
        supportedCodes.add(new Integer(1286));
        supportedCodes.add(new Integer(1287));
        supportedCodes.add(new Integer(1288));
        supportedCodes.add(new Integer(1289));
        supportedCodes.add(new Integer(1290));
        supportedCodes.add(new Integer(1291));
        supportedCodes.add(new Integer(1292));
        supportedCodes.add(new Integer(1293));
        supportedCodes.add(new Integer(1294));
        supportedCodes.add(new Integer(1295));
        supportedCodes.add(new Integer(1296));
        supportedCodes.add(new Integer(1297));
        supportedCodes.add(new Integer(1298));
        supportedCodes.add(new Integer(1299));

        supportedCodes.add(new Integer(1300));
        supportedCodes.add(new Integer(1301));
        supportedCodes.add(new Integer(1302));
        supportedCodes.add(new Integer(1303));
        supportedCodes.add(new Integer(1304));

        // rest
        supportedCodes.add(new Integer(1315));
        supportedCodes.add(new Integer(1316));
        supportedCodes.add(new Integer(1317));

        // Neither 1332 nor 1336 is added, so both are rejected. UserFormulaFunction accepts 1336
        // but not 1332.
        supportedCodes.add(new Integer(1330));
        supportedCodes.add(new Integer(1331));
        supportedCodes.add(new Integer(1333));
        supportedCodes.add(new Integer(1334));
        supportedCodes.add(new Integer(1335));
        supportedCodes.add(new Integer(1337));
        supportedCodes.add(new Integer(1338));
        supportedCodes.add(new Integer(1339));
        supportedCodes.add(new Integer(1340));

        supportedCodes.add(new Integer(1350));
        supportedCodes.add(new Integer(1351));
        supportedCodes.add(new Integer(1352));
        supportedCodes.add(new Integer(1353));

        supportedCodes.add(new Integer(1360));
        supportedCodes.add(new Integer(1361));
        supportedCodes.add(new Integer(1362));
        supportedCodes.add(new Integer(1363));
        supportedCodes.add(new Integer(1364));

        supportedCodes.add(new Integer(1370));
        // Final codes accepted only selectively: 1509, 1515 and 1521 are listed, and 1530 appears
        // earlier. The user formula list has 1509 and 1515 but neither 1521 nor 1530.
        supportedCodes.add(new Integer(1509));
        supportedCodes.add(new Integer(1515));
        supportedCodes.add(new Integer(1521));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsFieldRef( int var ) {
        // Only the field reference kind 16 passes. Every other value, including 0 and negatives,
        // returns false.
        return var == 16;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsFunction( int fun ) {
        // Boxes fun and uses List.contains, which calls Integer.equals, so a match depends on the
        // numeric value and not on object identity. The lookup is a linear scan of a list of about
        // 220 entries. For example, fun = 1011 returns true and fun = 1010 returns false.
        return supportedCodes.contains( new Integer( fun ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsLoop() {
        // Always false: a prompt formula can never contain a loop.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUdfCall() {
        // Always false, the same answer as allowsUserFunctionCall.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsVariable( int var ) {
        // Only variable kind 0 is accepted. Any other int returns false.
        return var == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        // The display name is looked up in Messages by the key "FormulaPrompt", so the text
        // depends on that resource and not on this class.
        return Messages.getMsg( "FormulaPrompt" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUserFunctionCall() {
        // Always false. Together with allowsUdfCall, this blocks both kinds of user function call.
        return false;
    }

}
