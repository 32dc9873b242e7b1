package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Each variant returns a billing URL: 0 is inapp, 1 is subscribe and 2 is
 * install-application, under the base URL that the system property "analytics.server" gives, if set.
 */
public final class UrlSupplier extends Lambda implements Function0 {
    public static final UrlSupplier INAPP = new UrlSupplier(0);
    public static final UrlSupplier SUBSCRIBE = new UrlSupplier(1);
    public static final UrlSupplier INSTALL_APPLICATION = new UrlSupplier(2);
    public final int variant;

    public UrlSupplier(int i) {
        super(0);
        this.variant = i;
    }

    @Override // Function0
    public final Object invoke() {
        int i = this.variant;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    return System.getProperty("analytics.server", "https://billing.example") + "/install-application";
                }
                // Throwing null raises a NullPointerException for any other variant.
                throw null;
            }
            return System.getProperty("analytics.server", "https://billing.example") + "/subscribe";
        }
        return System.getProperty("analytics.server", "https://billing.example") + "/inapp";
    }
}
