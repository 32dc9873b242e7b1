// Stand-in for Kidoz's constants (an ad SDK, not served): the extension type the event logger reports.
package com.kidoz.sdk.api.general.utils;

public final class ConstantDef {
    /** The SDK used from plain Android code, not through an engine plug-in. */
    public static final String SDK_EXTENSION_TYPE = "Android";
}
