/*
 * Wraps reflection so callers probing hidden or optional classes get null rather than an
 * exception. getField searches the target's class and then each superclass in turn, so a private
 * field declared in a parent is found too. invokeMethod calls a public no-argument method,
 * inherited ones included.
 */
package app.screenshot;

import java.lang.reflect.Field;

/** Reflection on hidden or optional classes; every lookup that fails gives null. */
public class ReflectUtils {
    public static Object getField(String name, Object target) {
        // A null target skips the loop and gives null.
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static Object invokeMethod(Object target, String name) {
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }

    public static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }
}
