package unnamed;

import c.z.c.i_2;

/**
 * Each variant returns a fixed billing URL: 0 is inapp, 1 is subscribe and 2 is
 * install-application.
 */
public final class UrlSupplier extends i_2 implements c.z.b.a {
    public static final UrlSupplier INAPP = new UrlSupplier(0);
    public static final UrlSupplier SUBSCRIBE = new UrlSupplier(1);
    public static final UrlSupplier INSTALL_APPLICATION = new UrlSupplier(2);
    public final int variant;

    public UrlSupplier(int i) {
        super(0);
        this.variant = i;
    }

    @Override // c.z.b.a
    public final Object invoke() {
        int i = this.variant;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    return "https://billing.example/install-application";
                }
                // Throwing null raises a NullPointerException for any other variant.
                throw null;
            }
            return "https://billing.example/subscribe";
        }
        return "https://billing.example/inapp";
    }
}
