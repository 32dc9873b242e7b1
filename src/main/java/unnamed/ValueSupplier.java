package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Variants 0 and 1 both return the stored value. Any other variant raises a
 * NullPointerException.
 */
public final class ValueSupplier extends Lambda implements Function0 {
    public final int variant;
    public final Object value;

    public ValueSupplier(int i, Object obj) {
        super(0);
        this.variant = i;
        this.value = obj;
    }

    @Override // Function0
    public final Object invoke() {
        int i = this.variant;
        if (i != 0) {
            if (i == 1) {
                return this.value;
            }
            throw null;
        }
        return this.value;
    }
}
