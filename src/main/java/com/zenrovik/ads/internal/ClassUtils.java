/*
 * Reflection helper that finds a field by name anywhere along a class's superclass chain.
 */
package com.zenrovik.ads.internal;

import java.lang.reflect.Field;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The field of that name declared by the class or one of its superclasses, or null.
     */
    public static Field getField(Class<?> clazz, String name) {
        // The subclass is searched first, so a field there wins over a field of the same name
        // higher up. A null class returns null at once.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Made accessible so the caller can read and write private fields.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
