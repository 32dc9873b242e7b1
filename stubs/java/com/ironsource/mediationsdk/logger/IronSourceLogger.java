// Stand-in for the ironSource SDK (an ad service, not rebuilt here): the members IronSourceProvider calls.
package com.ironsource.mediationsdk.logger;

public abstract class IronSourceLogger {
    /**
     * Only API here; ironSource's tag enum holds more tags.
     */
    public enum IronSourceTag { API }
}
