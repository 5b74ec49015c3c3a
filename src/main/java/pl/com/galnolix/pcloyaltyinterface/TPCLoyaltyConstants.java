/*
 * Names the configuration group and the parameter keys for loyalty-service settings, kept as
 * static string fields in nested holder classes.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.pos72db.TDbLibConfigTable;

public class TPCLoyaltyConstants {

    /**
     * Grupa parametrów
     */
    public static class ConfigParamGroup {

        public static String GroupName = "PCLoyaltyService";
    } // ConfigParamGroup 

    /**
     * Parametry konfiguracyjne
     */
    public static class ConfigParamName {

        public static String DeactivationAllWebRule = "DeactivationAllWebRule";
        public static String IncompletedImportedRule = "IncompletedImportedRule";
        public static String RequestId = "LoyaltyRequestId";
        public static String WebRuleTimeImport = "czasModWebRule";

        /**
         * These two names come from the TDbLibConfigTable parameter enum through toString, so they
         * follow that enum's text rather than literals written here.
         */
        public static String ResourcesUrl = TDbLibConfigTable.Param.resourcesUrl.toString();
        public static String IncompletedImportedRuleGraphics = TDbLibConfigTable.Param.incompletedImportedGraphicsForRule.toString();
    } // ConfigParamName 
} // TPCLoyaltyConstants
