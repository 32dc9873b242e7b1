/*
 * Holds a network's settings as string values by key, read back with a default for missing ones,
 * plus a demo flag and a loading mode left at zero until set.
 */
package com.cleversolutions.ads.mediation;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A network's settings in a manager: string values by key, with the adapter's defaults where a
 * value is missing.
 */
public class MediationInfo {
    private final Map<String, String> values;
    private final boolean demo;
    private int loadingModeDefault;

    public MediationInfo(Map<String, String> values, boolean demo) {
        this.values = values;
        this.demo = demo;
    }

    public boolean isDemo() {
        return demo;
    }

    public int getLoadingModeDefault() {
        return loadingModeDefault;
    }

    public void setLoadingModeDefault(int mode) {
        loadingModeDefault = mode;
    }

    public String getString(String key, String def) {
        String value = values.get(key);
        return value == null || value.isEmpty() ? def : value;
    }

    public int getInt(String key, int def) {
        try {
            // A missing key hands null to parseInt, which throws NumberFormatException just as
            // "12a" would, so both give def.
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A copy of def with the fields that the values name set from them */
    public <T> T parse(Class<T> type, T def) {
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(def).getAsJsonObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Each value overwrites the same-named property of def's JSON tree as a string; Gson
            // ignores keys that match no field of type.
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return gson.fromJson(json, type);
    }
}
