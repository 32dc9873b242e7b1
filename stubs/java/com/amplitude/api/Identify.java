// Stand-in for Amplitude's Identify (see Amplitude.java): the user properties to set, and those to
// set only when the user has none under that key yet.
package com.amplitude.api;

import java.util.HashMap;
import java.util.Map;

public class Identify {
    final Map<String, Object> set = new HashMap<>();
    final Map<String, Object> setOnce = new HashMap<>();

    public Identify set(String property, Object value) {
        set.put(property, value);
        return this;
    }

    public Identify setOnce(String property, Object value) {
        setOnce.put(property, value);
        return this;
    }
}
