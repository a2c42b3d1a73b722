/*
 * Stand-in for the Samsung store SDK's settings, a service that is not rebuilt here: it keeps the
 * params the billing module gives it under its name ("enable", "operationMode").
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

final class MRGSSamsungSDK {

    private final Map<String, String> params = new HashMap<>();

    String getSdkName() {
        return "MRGSSamsung";
    }

    void setParam(String key, String value) {
        params.put(key, value);
    }

    boolean isEnable() {
        return Boolean.parseBoolean(params.get("enable"));
    }

    String getOperationMode() {
        return params.get("operationMode");
    }
}
