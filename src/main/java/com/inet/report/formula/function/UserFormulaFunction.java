/*
 * Describes what a user-defined formula may use: a fixed list of function codes, filled once in
 * the static initializer, answers allowsFunction, and the other checks return constants. Compared
 * with PromptFormulaFunction, it accepts loops and both kinds of user function call, but refuses
 * every field reference. getRejection overrides the inherited one: every feature kind except Loop
 * gets FeatureForbiddenUseInject, and Loop goes to the superclass. No instance state exists, so
 * results do not depend on call order or on which instance is asked.
 */
package com.inet.report.formula.function;

import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile for UDF formulas.
 *
 *
 */
public class UserFormulaFunction extends AbstractFormulaProfile {

    /**
     * Whitelist read by allowsFunction. It is private and written only by the static initializer,
     * so after class initialization the same codes are always accepted. List order does not
     * matter, because contains looks at every entry.
     */
    private static final List<Integer> supportedCodes = new ArrayList<Integer>();

    static{
        // The list is complete before any method can run, because Java finishes class
        // initialization first. To allow another function in user formulas, add its code in this
        // block.
        supportedCodes.add( new Integer( 1000 ) );
        supportedCodes.add( new Integer( 1001 ) );
        supportedCodes.add( new Integer( 1002 ) );
        supportedCodes.add( new Integer( 1003 ) );
        supportedCodes.add( new Integer( 1004 ) );
        supportedCodes.add( new Integer( 1005 ) );
        supportedCodes.add( new Integer( 1006 ) );
        supportedCodes.add( new Integer( 1007 ) );
        supportedCodes.add( new Integer( 1008 ) );
        supportedCodes.add( new Integer( 1009 ) );
        supportedCodes.add( new Integer( 1011 ) );
        supportedCodes.add( new Integer( 1012 ) );
        supportedCodes.add( new Integer( 1013 ) );
        supportedCodes.add( new Integer( 1014 ) );
        // 1222 is placed after 1014, out of numeric order. contains still finds it, and
        // PromptFormulaFunction has no such entry.
        supportedCodes.add( new Integer( 1222 ) );

        supportedCodes.add( new Integer( 1020 ) );
        supportedCodes.add( new Integer( 1021 ) );
        supportedCodes.add( new Integer( 1022 ) );
        supportedCodes.add( new Integer( 1023 ) );
        supportedCodes.add( new Integer( 1024 ) );
        supportedCodes.add( new Integer( 1025 ) );
        supportedCodes.add( new Integer( 1026 ) );
        supportedCodes.add( new Integer( 1027 ) );
        supportedCodes.add( new Integer( 1028 ) );
        supportedCodes.add( new Integer( 1029 ) );
        supportedCodes.add( new Integer( 1030 ) );
        supportedCodes.add( new Integer( 1031 ) );
        supportedCodes.add( new Integer( 1032 ) );
        supportedCodes.add( new Integer( 1033 ) );
        supportedCodes.add( new Integer( 1034 ) );
        supportedCodes.add( new Integer( 1035 ) );
        supportedCodes.add( new Integer( 1036 ) );
        supportedCodes.add( new Integer( 1037 ) );
        supportedCodes.add( new Integer( 1038 ) );
        supportedCodes.add( new Integer( 1039 ) );
        supportedCodes.add( new Integer( 1040 ) );
        supportedCodes.add( new Integer( 1041 ) );
        supportedCodes.add( new Integer( 1042 ) );
        supportedCodes.add( new Integer( 1043 ) );
        supportedCodes.add( new Integer( 1044 ) );
        supportedCodes.add( new Integer( 1050 ) );
        supportedCodes.add( new Integer( 1051 ) );
        supportedCodes.add( new Integer( 1052 ) );
        supportedCodes.add( new Integer( 1053 ) );
        supportedCodes.add( new Integer( 1054 ) );
        supportedCodes.add( new Integer( 1055 ) );
        supportedCodes.add( new Integer( 1056 ) );
        supportedCodes.add( new Integer( 1057 ) );
        supportedCodes.add( new Integer( 1058 ) );
        supportedCodes.add( new Integer( 1059 ) );
        supportedCodes.add( new Integer( 1060 ) );
        supportedCodes.add( new Integer( 1061 ) );
        supportedCodes.add( new Integer( 1062 ) );
        supportedCodes.add( new Integer( 1070 ) );
        supportedCodes.add( new Integer( 1071 ) );
        supportedCodes.add( new Integer( 1072 ) );
        supportedCodes.add( new Integer( 1073 ) );
        supportedCodes.add( new Integer( 1074 ) );
        supportedCodes.add( new Integer( 1075 ) );
        supportedCodes.add( new Integer( 1076 ) );
        supportedCodes.add( new Integer( 1077 ) );
        supportedCodes.add( new Integer( 1078 ) );
        supportedCodes.add( new Integer( 1079 ) );
        supportedCodes.add( new Integer( 1080 ) );
        supportedCodes.add( new Integer( 1081 ) );
        supportedCodes.add( new Integer( 1082 ) );
        supportedCodes.add( new Integer( 1083 ) );
        supportedCodes.add( new Integer( 1084 ) );
        supportedCodes.add( new Integer( 1085 ) );
        supportedCodes.add( new Integer( 1086 ) );
        supportedCodes.add( new Integer( 1087 ) );
        supportedCodes.add( new Integer( 1088 ) );
        supportedCodes.add( new Integer( 1089 ) );
        supportedCodes.add( new Integer( 1090 ) );
        supportedCodes.add( new Integer( 1091 ) );
        supportedCodes.add( new Integer( 1092 ) );
        supportedCodes.add( new Integer( 1093 ) );
        supportedCodes.add( new Integer( 1094 ) );
        supportedCodes.add( new Integer( 1095 ) );
        supportedCodes.add( new Integer( 1096 ) );
        supportedCodes.add( new Integer( 1097 ) );
        supportedCodes.add( new Integer( 1098 ) );
        supportedCodes.add( new Integer( 1100 ) );
        supportedCodes.add( new Integer( 1101 ) );
        supportedCodes.add( new Integer( 1102 ) );
        supportedCodes.add( new Integer( 1103 ) );
        supportedCodes.add( new Integer( 1104 ) );
        supportedCodes.add( new Integer( 1105 ) );
        supportedCodes.add( new Integer( 1106 ) );
        supportedCodes.add( new Integer( 1107 ) );
        supportedCodes.add( new Integer( 1108 ) );
        supportedCodes.add( new Integer( 1109 ) );
        supportedCodes.add( new Integer( 1110 ) );
        supportedCodes.add( new Integer( 1111 ) );
        supportedCodes.add( new Integer( 1112 ) );
        supportedCodes.add( new Integer( 1113 ) );
        supportedCodes.add( new Integer( 1114 ) );
        supportedCodes.add( new Integer( 1115 ) );
        supportedCodes.add( new Integer( 1116 ) );
        supportedCodes.add( new Integer( 1117 ) );
        supportedCodes.add( new Integer( 1118 ) );
        supportedCodes.add( new Integer( 1119 ) );
        supportedCodes.add( new Integer( 1120 ) );
        supportedCodes.add( new Integer( 1121 ) );
        supportedCodes.add( new Integer( 1122 ) );
        supportedCodes.add( new Integer( 1123 ) );
        supportedCodes.add( new Integer( 1124 ) );
        supportedCodes.add( new Integer( 1125 ) );
        supportedCodes.add( new Integer( 1126 ) );
        supportedCodes.add( new Integer( 1140 ) );
        supportedCodes.add( new Integer( 1141 ) );
        supportedCodes.add( new Integer( 1142 ) );
        supportedCodes.add( new Integer( 1143 ) );
        supportedCodes.add( new Integer( 1144 ) );
        supportedCodes.add( new Integer( 1145 ) );
        supportedCodes.add( new Integer( 1146 ) );
        supportedCodes.add( new Integer( 1147 ) );
        supportedCodes.add( new Integer( 1148 ) );
        supportedCodes.add( new Integer( 1149 ) );
        supportedCodes.add( new Integer( 1150 ) );
        supportedCodes.add( new Integer( 1151 ) );
        supportedCodes.add( new Integer( 1152 ) );
        supportedCodes.add( new Integer( 1153 ) );
        supportedCodes.add( new Integer( 1154 ) );
        supportedCodes.add( new Integer( 1155 ) );
        supportedCodes.add( new Integer( 1156 ) );
        supportedCodes.add( new Integer( 1157 ) );
        supportedCodes.add( new Integer( 1158 ) );
        supportedCodes.add( new Integer( 1159 ) );
        supportedCodes.add( new Integer( 1160 ) );
        supportedCodes.add( new Integer( 1161 ) );
        supportedCodes.add( new Integer( 1162 ) );
        supportedCodes.add( new Integer( 1163 ) );
        supportedCodes.add( new Integer( 1164 ) );
        supportedCodes.add( new Integer( 1165 ) );
        supportedCodes.add( new Integer( 1166 ) );
        supportedCodes.add( new Integer( 1171 ) );
        supportedCodes.add( new Integer( 1183 ) );
        supportedCodes.add( new Integer( 1190 ) );
        supportedCodes.add( new Integer( 1192 ) );
        supportedCodes.add( new Integer( 1200 ) );
        supportedCodes.add( new Integer( 1201 ) );
        supportedCodes.add( new Integer( 1202 ) );

        // The run from 1240 to 1251 appears only in this list. Prompt formulas reject all of these
        // codes.
        supportedCodes.add( new Integer( 1240 ) );
        supportedCodes.add( new Integer( 1241 ) );
        supportedCodes.add( new Integer( 1242 ) );
        supportedCodes.add( new Integer( 1243 ) );
        supportedCodes.add( new Integer( 1244 ) );
        supportedCodes.add( new Integer( 1245 ) );
        supportedCodes.add( new Integer( 1246 ) );
        supportedCodes.add( new Integer( 1247 ) );
        supportedCodes.add( new Integer( 1248 ) );
        supportedCodes.add( new Integer( 1249 ) );
        supportedCodes.add( new Integer( 1250 ) );
        supportedCodes.add( new Integer( 1251 ) );

        // 1252 is skipped and 1253 is added, so allowsFunction(1252) returns false.
        supportedCodes.add( new Integer( 1253 ) );

        supportedCodes.add( new Integer( 1260 ) );
        supportedCodes.add( new Integer( 1261 ) );
        supportedCodes.add( new Integer( 1262 ) );
        supportedCodes.add( new Integer( 1263 ) );
        supportedCodes.add( new Integer( 1264 ) );
        supportedCodes.add( new Integer( 1265 ) );
        supportedCodes.add( new Integer( 1266 ) );
        supportedCodes.add( new Integer( 1267 ) );
        supportedCodes.add( new Integer( 1268 ) );
        // The run from 1269 to 1271, and 1274 below, are accepted here but missing from the prompt
        // list.
        supportedCodes.add( new Integer( 1269 ) );
        supportedCodes.add( new Integer( 1270 ) );
        supportedCodes.add( new Integer( 1271 ) );
        supportedCodes.add( new Integer( 1272 ) );
        supportedCodes.add( new Integer( 1273 ) );
        supportedCodes.add( new Integer( 1274 ) );
        supportedCodes.add( new Integer( 1275 ) );
        supportedCodes.add( new Integer( 1276 ) );
        supportedCodes.add( new Integer( 1277 ) );
        supportedCodes.add( new Integer( 1278 ) );
        supportedCodes.add( new Integer( 1279 ) );

        supportedCodes.add( new Integer( 1280 ) );
        supportedCodes.add( new Integer( 1281 ) );
        supportedCodes.add( new Integer( 1282 ) );
        supportedCodes.add( new Integer( 1283 ) );
        supportedCodes.add( new Integer( 1284 ) );
        supportedCodes.add( new Integer( 1285 ) );
        supportedCodes.add( new Integer( 1286 ) );
        supportedCodes.add( new Integer( 1287 ) );
        supportedCodes.add( new Integer( 1288 ) );
        supportedCodes.add( new Integer( 1289 ) );
        supportedCodes.add( new Integer( 1290 ) );
        supportedCodes.add( new Integer( 1291 ) );
        supportedCodes.add( new Integer( 1292 ) );
        supportedCodes.add( new Integer( 1293 ) );
        supportedCodes.add( new Integer( 1294 ) );
        supportedCodes.add( new Integer( 1295 ) );
        supportedCodes.add( new Integer( 1296 ) );
        supportedCodes.add( new Integer( 1297 ) );
        supportedCodes.add( new Integer( 1298 ) );
        supportedCodes.add( new Integer( 1299 ) );

        supportedCodes.add( new Integer( 1300 ) );
        supportedCodes.add( new Integer( 1301 ) );
        supportedCodes.add( new Integer( 1302 ) );
        supportedCodes.add( new Integer( 1303 ) );
        supportedCodes.add( new Integer( 1304 ) );

        // rest
        supportedCodes.add( new Integer( 1315 ) );
        supportedCodes.add( new Integer( 1316 ) );
        supportedCodes.add( new Integer( 1317 ) );

        supportedCodes.add( new Integer( 1330 ) );
        supportedCodes.add( new Integer( 1331 ) );
        supportedCodes.add( new Integer( 1333 ) );
        supportedCodes.add( new Integer( 1334 ) );
        supportedCodes.add( new Integer( 1335 ) );
        // 1336 is accepted here and rejected for prompt formulas. 1332 is absent from both lists.
        supportedCodes.add( new Integer( 1336 ) );
        supportedCodes.add( new Integer( 1337 ) );
        supportedCodes.add( new Integer( 1338 ) );
        supportedCodes.add( new Integer( 1339 ) );
        supportedCodes.add( new Integer( 1340 ) );

        supportedCodes.add( new Integer( 1350 ) );
        supportedCodes.add( new Integer( 1351 ) );
        supportedCodes.add( new Integer( 1352 ) );
        supportedCodes.add( new Integer( 1353 ) );

        supportedCodes.add( new Integer( 1360 ) );
        supportedCodes.add( new Integer( 1361 ) );
        supportedCodes.add( new Integer( 1362 ) );
        supportedCodes.add( new Integer( 1363 ) );
        supportedCodes.add( new Integer( 1364 ) );

        supportedCodes.add( new Integer( 1370 ) );
        // The final group 1500, 1503, 1504, 1508 to 1513, 1515 and 1520 is wider than the prompt
        // tail. 1521 and 1530, which prompt formulas accept, are not in this list.
        supportedCodes.add( new Integer( 1500 ) );
        supportedCodes.add( new Integer( 1503 ) );
        supportedCodes.add( new Integer( 1504 ) );
        supportedCodes.add( new Integer( 1508 ) );
        supportedCodes.add( new Integer( 1509 ) );
        supportedCodes.add( new Integer( 1510 ) );
        supportedCodes.add( new Integer( 1511 ) );
        supportedCodes.add( new Integer( 1512 ) );
        supportedCodes.add( new Integer( 1513 ) );
        supportedCodes.add( new Integer( 1515 ) );
        supportedCodes.add( new Integer( 1520 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsFieldRef( int var ) {
        // Always false, for any var, so user formulas cannot reference fields of any kind.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsFunction( int fun ) {
        // Boxes fun and checks it with List.contains, which compares by Integer.equals. For
        // example, 1222 returns true here and false in PromptFormulaFunction.
        return supportedCodes.contains( new Integer( fun ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsLoop() {
        // Always true: loops are allowed in user formulas.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUdfCall() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsVariable( int var ) {
        // Only variable kind 0 passes, the same as in PromptFormulaFunction.
        return var == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        // The display text is resolved from the key "FormulaUserFunction" by Messages.
        return Messages.getMsg( "FormulaUserFunction" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUserFunctionCall() {
        // Always true. Together with allowsUdfCall, both kinds of user function call are
        // permitted.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorCode getRejection( FormulaProfile.FeatureKind feature ) {
        // Every feature kind other than Loop gets FeatureForbiddenUseInject, whatever the
        // superclass would return for it. For example, a forbidden field reference yields
        // FeatureForbiddenUseInject from this branch.
        if( feature != FormulaProfile.FeatureKind.Loop ) {
            return ErrorCode.FeatureForbiddenUseInject;
        }

        // Only Loop reaches the inherited rejection code. Since allowsLoop returns true here, this
        // path applies only when the caller asks for the rejection of loops regardless of that
        // answer.
        return super.getRejection( feature );
    }

}
