// Stand-in for StartApp's info event categories (an ad SDK, not served; the constant names are this
// stand-in's own). a(String) is the SDK's lookup by name.
package com.startapp.sdk.adsbase.infoevents;

public enum InfoEventCategory {
    GENERAL, ERROR, EXCEPTION;

    /** The category with this name, or null for an unknown name. */
    public static InfoEventCategory a(String name) {
        for (InfoEventCategory category : values()) {
            if (category.name().equals(name)) {
                return category;
            }
        }
        return null;
    }
}
