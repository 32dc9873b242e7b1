package unnamed;

import c.a.a.a.x0.b.i0;
import c.z.c.i_2;

/**
 * Variants 0 and 1 both return the stored value cast to i0. Any other variant raises a
 * NullPointerException.
 */
public final class ValueSupplier extends i_2 implements c.z.b.a {
    public final int variant;
    public final Object value;

    public ValueSupplier(int i, Object obj) {
        super(0);
        this.variant = i;
        this.value = obj;
    }

    @Override // c.z.b.a
    public final Object invoke() {
        int i = this.variant;
        if (i != 0) {
            if (i == 1) {
                return (i0) this.value;
            }
            throw null;
        }
        return (i0) this.value;
    }
}
