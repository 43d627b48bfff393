/*
 * Defines the numeric SES codes used by this package and two fixed lookup tables over them. One
 * table gives each code's constant name for logs; the other gives the integer reported as the IF
 * error. Both tables are filled once in static initializers and afterwards are only read, through
 * toString and toIFError. A code missing from a table falls back to that table's E0_UNKNOWN_CODE
 * entry, so that entry must stay in both maps. Most codes map to their own number in the IF table;
 * only success and unknown are renumbered.
 */
package com.lge.lib.ses;

import java.util.HashMap;
import java.util.Map;

public class SESErrorCode {
    /**
     * The fallback key for both lookups; toIFError turns it into 10, not 0.
     */
    public static final int E0_UNKNOWN_CODE                         = 0;
    /**
     * Numbers in the gaps between these constants, such as 1001, 1002 or 1009, are not defined,
     * and either lookup returns the unknown-code result for them.
     */
    public static final int E1000_REQUEST_SUCCESSFUL                = 1000;
    public static final int E1003_AKA_CHALLENGE                     = 1003;
    /**
     * SESClient throws this when the request, host or body is null.
     */
    public static final int E1004_INVALID_REQUEST                   = 1004;
    public static final int E1005_INVALID_IP_AUTH                   = 1005;
    public static final int E1006_AKA_AUTH_FAILED                   = 1006;
    public static final int E1007_FORBIDDEN_REQUEST                 = 1007;
    public static final int E1008_INVALID_CLIENT_ID                 = 1008;
    public static final int E1010_MAX_DEVICES_REACHED               = 1010;
    public static final int E1020_UNKNOWN_DEVICE                    = 1020;
    public static final int E1021_EPDG_NOT_FOUND                    = 1021;
    public static final int E1022_CERT_FAILURE                      = 1022;
    public static final int E1023_REMOVE_FAILURE                    = 1023;
    public static final int E1024_INVALID_OWNER_ID                  = 1024;
    public static final int E1025_INVALID_CSR                       = 1025;
    public static final int E1028_DEVICE_LOCKED                     = 1028;
    public static final int E1029_INVALID_DEVICE_STATUS             = 1029;
    public static final int E1040_MAX_SERVICES_REACHED              = 1040;
    public static final int E1041_INVALID_SERVICE_FINGERPRINT       = 1041;
    public static final int E1042_INVALID_TARGET_DEVICE             = 1042;
    public static final int E1043_INVALID_TARGET_USER               = 1043;
    public static final int E1044_MAX_SERVICE_INSTANCE_REACHED      = 1044;
    public static final int E1045_FORBIDDEN_COPY                    = 1045;
    public static final int E1046_INVALID_SERVICE_NAME              = 1046;
    public static final int E1047_SERVICE_INVALID_IMSI              = 1047;
    public static final int E1048_SERVICE_NOT_ENTITLED              = 1048;
    public static final int E1049_SERVICE_NO_PERMISSION             = 1049;
    public static final int E1050_SERVICE_PARAMS_FAILURE            = 1050;
    public static final int E1052_REMOVE_SERVICE_FAILURE            = 1052;
    public static final int E1053_INVALID_SERVICE_INSTANCE_ID       = 1053;
    public static final int E1054_INVALID_DEVICE_GROUP              = 1054;
    public static final int E1060_NO_MSISDN                         = 1060;
    public static final int E1061_ERROR_IN_MSISDN_CREATION          = 1061;
    public static final int E1062_MAX_MSISDN_EXCEEDED               = 1062;
    public static final int E1070_INVALID_MSISDN                    = 1070;
    public static final int E1080_INVALID_PUSH_TOKEN                = 1080;
    /**
     * SESClient throws this for any non-success HTTP status other than 401.
     */
    public static final int E1111_SERVER_ERROR                      = 1111;
    public static final int E1112_3GPP_AUTH_ONGOING                 = 1112;
    public static final int E1500_ONGOING_REQUEST                   = 1500;
    /**
     * The highest defined code; every constant name carries its own number.
     */
    public static final int E9999_UNSUPPORTED_OPERATION             = 9999;

    /**
     * Written only in the static block below, so after class initialization it is only read.
     */
    private static final Map<Integer, String> sErrorCodeToString    = new HashMap<Integer, String>();
    static {
        // Each value is the constant's own name, so a log shows "E1048_SERVICE_NOT_ENTITLED" for
        // 1048.
        sErrorCodeToString.put(E1000_REQUEST_SUCCESSFUL             , "E1000_REQUEST_SUCCESSFUL");
        sErrorCodeToString.put(E1003_AKA_CHALLENGE                  , "E1003_AKA_CHALLENGE");
        sErrorCodeToString.put(E1004_INVALID_REQUEST                , "E1004_INVALID_REQUEST");
        sErrorCodeToString.put(E1005_INVALID_IP_AUTH                , "E1005_INVALID_IP_AUTH");
        sErrorCodeToString.put(E1006_AKA_AUTH_FAILED                , "E1006_AKA_AUTH_FAILED");
        sErrorCodeToString.put(E1007_FORBIDDEN_REQUEST              , "E1007_FORBIDDEN_REQUEST");
        sErrorCodeToString.put(E1008_INVALID_CLIENT_ID              , "E1008_INVALID_CLIENT_ID");
        sErrorCodeToString.put(E1010_MAX_DEVICES_REACHED            , "E1010_MAX_DEVICES_REACHED");
        sErrorCodeToString.put(E1020_UNKNOWN_DEVICE                 , "E1020_UNKNOWN_DEVICE");
        sErrorCodeToString.put(E1021_EPDG_NOT_FOUND                 , "E1021_EPDG_NOT_FOUND");
        sErrorCodeToString.put(E1022_CERT_FAILURE                   , "E1022_CERT_FAILURE");
        sErrorCodeToString.put(E1023_REMOVE_FAILURE                 , "E1023_REMOVE_FAILURE");
        sErrorCodeToString.put(E1024_INVALID_OWNER_ID               , "E1024_INVALID_OWNER_ID");
        sErrorCodeToString.put(E1025_INVALID_CSR                    , "E1025_INVALID_CSR");
        sErrorCodeToString.put(E1028_DEVICE_LOCKED                  , "E1028_DEVICE_LOCKED");
        sErrorCodeToString.put(E1029_INVALID_DEVICE_STATUS          , "E1029_INVALID_DEVICE_STATUS");
        sErrorCodeToString.put(E1040_MAX_SERVICES_REACHED           , "E1040_MAX_SERVICES_REACHED");
        sErrorCodeToString.put(E1041_INVALID_SERVICE_FINGERPRINT    , "E1041_INVALID_SERVICE_FINGERPRINT");
        sErrorCodeToString.put(E1042_INVALID_TARGET_DEVICE          , "E1042_INVALID_TARGET_DEVICE");
        sErrorCodeToString.put(E1043_INVALID_TARGET_USER            , "E1043_INVALID_TARGET_USER");
        sErrorCodeToString.put(E1044_MAX_SERVICE_INSTANCE_REACHED   , "E1044_MAX_SERVICE_INSTANCE_REACHED");
        sErrorCodeToString.put(E1045_FORBIDDEN_COPY                 , "E1045_FORBIDDEN_COPY");
        sErrorCodeToString.put(E1046_INVALID_SERVICE_NAME           , "E1046_INVALID_SERVICE_NAME");
        sErrorCodeToString.put(E1047_SERVICE_INVALID_IMSI           , "E1047_SERVICE_INVALID_IMSI");
        sErrorCodeToString.put(E1048_SERVICE_NOT_ENTITLED           , "E1048_SERVICE_NOT_ENTITLED");
        sErrorCodeToString.put(E1049_SERVICE_NO_PERMISSION          , "E1049_SERVICE_NO_PERMISSION");
        sErrorCodeToString.put(E1050_SERVICE_PARAMS_FAILURE         , "E1050_SERVICE_PARAMS_FAILURE");
        sErrorCodeToString.put(E1052_REMOVE_SERVICE_FAILURE         , "E1052_REMOVE_SERVICE_FAILURE");
        sErrorCodeToString.put(E1053_INVALID_SERVICE_INSTANCE_ID    , "E1053_INVALID_SERVICE_INSTANCE_ID");
        sErrorCodeToString.put(E1054_INVALID_DEVICE_GROUP           , "E1054_INVALID_DEVICE_GROUP");
        sErrorCodeToString.put(E1060_NO_MSISDN                      , "E1060_NO_MSISDN");
        sErrorCodeToString.put(E1061_ERROR_IN_MSISDN_CREATION       , "E1061_ERROR_IN_MSISDN_CREATION");
        sErrorCodeToString.put(E1062_MAX_MSISDN_EXCEEDED            , "E1062_MAX_MSISDN_EXCEEDED");
        sErrorCodeToString.put(E1070_INVALID_MSISDN                 , "E1070_INVALID_MSISDN");
        sErrorCodeToString.put(E1080_INVALID_PUSH_TOKEN             , "E1080_INVALID_PUSH_TOKEN");
        sErrorCodeToString.put(E1111_SERVER_ERROR                   , "E1111_SERVER_ERROR");
        sErrorCodeToString.put(E1112_3GPP_AUTH_ONGOING              , "E1112_3GPP_AUTH_ONGOING");
        sErrorCodeToString.put(E1500_ONGOING_REQUEST                , "E1500_ONGOING_REQUEST");
        sErrorCodeToString.put(E9999_UNSUPPORTED_OPERATION          , "E9999_UNSUPPORTED_OPERATION");
        // Though put last, this entry is required: toString uses it as the fallback, and without
        // it unmapped codes would return null.
        sErrorCodeToString.put(E0_UNKNOWN_CODE                      , "E0_UNKNOWN_CODE");
    }
    /**
     * Example: toString(1028) returns "E1028_DEVICE_LOCKED", while toString(1001) and toString(10)
     * find no entry and return "E0_UNKNOWN_CODE".
     */
    public static String toString(int sesErrorCode) {
        // A plain map lookup; the int is boxed to an Integer key.
        String errorCodeString = sErrorCodeToString.get(sesErrorCode);
        return (errorCodeString != null) ? errorCodeString : sErrorCodeToString.get(E0_UNKNOWN_CODE);
    }

    /**
     * Maps SES codes to the values returned as IF errors; apart from the first and last entries,
     * each key maps to its own number.
     */
    private static final Map<Integer, Integer> sSesErrorToIFError = new HashMap<Integer, Integer>();
    static {
        // Success is the one defined code renumbered, to 0.
        sSesErrorToIFError.put(E1000_REQUEST_SUCCESSFUL             , 0);
        // From here to E9999 the values are literals equal to the keys, so editing a constant's
        // value changes the key but not the reported number.
        sSesErrorToIFError.put(E1003_AKA_CHALLENGE                  , 1003);
        sSesErrorToIFError.put(E1004_INVALID_REQUEST                , 1004);
        sSesErrorToIFError.put(E1005_INVALID_IP_AUTH                , 1005);
        sSesErrorToIFError.put(E1006_AKA_AUTH_FAILED                , 1006);
        sSesErrorToIFError.put(E1007_FORBIDDEN_REQUEST              , 1007);
        sSesErrorToIFError.put(E1008_INVALID_CLIENT_ID              , 1008);
        sSesErrorToIFError.put(E1010_MAX_DEVICES_REACHED            , 1010);
        sSesErrorToIFError.put(E1020_UNKNOWN_DEVICE                 , 1020);
        sSesErrorToIFError.put(E1021_EPDG_NOT_FOUND                 , 1021);
        sSesErrorToIFError.put(E1022_CERT_FAILURE                   , 1022);
        sSesErrorToIFError.put(E1023_REMOVE_FAILURE                 , 1023);
        sSesErrorToIFError.put(E1024_INVALID_OWNER_ID               , 1024);
        sSesErrorToIFError.put(E1025_INVALID_CSR                    , 1025);
        sSesErrorToIFError.put(E1028_DEVICE_LOCKED                  , 1028);
        sSesErrorToIFError.put(E1029_INVALID_DEVICE_STATUS          , 1029);
        sSesErrorToIFError.put(E1040_MAX_SERVICES_REACHED           , 1040);
        sSesErrorToIFError.put(E1041_INVALID_SERVICE_FINGERPRINT    , 1041);
        sSesErrorToIFError.put(E1042_INVALID_TARGET_DEVICE          , 1042);
        sSesErrorToIFError.put(E1043_INVALID_TARGET_USER            , 1043);
        sSesErrorToIFError.put(E1044_MAX_SERVICE_INSTANCE_REACHED   , 1044);
        sSesErrorToIFError.put(E1045_FORBIDDEN_COPY                 , 1045);
        sSesErrorToIFError.put(E1046_INVALID_SERVICE_NAME           , 1046);
        sSesErrorToIFError.put(E1047_SERVICE_INVALID_IMSI           , 1047);
        sSesErrorToIFError.put(E1048_SERVICE_NOT_ENTITLED           , 1048);
        sSesErrorToIFError.put(E1049_SERVICE_NO_PERMISSION          , 1049);
        sSesErrorToIFError.put(E1050_SERVICE_PARAMS_FAILURE         , 1050);
        sSesErrorToIFError.put(E1052_REMOVE_SERVICE_FAILURE         , 1052);
        sSesErrorToIFError.put(E1053_INVALID_SERVICE_INSTANCE_ID    , 1053);
        sSesErrorToIFError.put(E1054_INVALID_DEVICE_GROUP           , 1054);
        sSesErrorToIFError.put(E1060_NO_MSISDN                      , 1060);
        sSesErrorToIFError.put(E1061_ERROR_IN_MSISDN_CREATION       , 1061);
        sSesErrorToIFError.put(E1062_MAX_MSISDN_EXCEEDED            , 1062);
        sSesErrorToIFError.put(E1070_INVALID_MSISDN                 , 1070);
        sSesErrorToIFError.put(E1080_INVALID_PUSH_TOKEN             , 1080);
        // The E1111 that SESClient throws for a non-success status is reported as 1111.
        sSesErrorToIFError.put(E1111_SERVER_ERROR                   , 1111);
        sSesErrorToIFError.put(E1112_3GPP_AUTH_ONGOING              , 1112);
        sSesErrorToIFError.put(E1500_ONGOING_REQUEST                , 1500);
        sSesErrorToIFError.put(E9999_UNSUPPORTED_OPERATION          , 9999);
        // Unknown is reported as 10. SESClient's 401 code, 10, is not a key here, so toIFError(10)
        // also falls back to this entry and returns 10.
        sSesErrorToIFError.put(E0_UNKNOWN_CODE                      , 10);
    }
    /**
     * Example: toIFError(1000) returns 0, toIFError(1062) returns 1062, and toIFError(1234) falls
     * back to 10.
     */
    public static int toIFError(int sesErrorCode) {
        Integer ifResult = sSesErrorToIFError.get(sesErrorCode);
        // The fallback unboxes the E0 entry; if that entry were removed, get would return null and
        // the unboxing would throw NullPointerException.
        return (ifResult != null) ? ifResult : sSesErrorToIFError.get(E0_UNKNOWN_CODE);
    }
}
