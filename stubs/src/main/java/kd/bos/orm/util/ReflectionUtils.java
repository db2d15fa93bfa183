package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Stand-in for the platform's reflection helpers. */
public class ReflectionUtils {
    /** The field of that name declared by the type or one of its supertypes, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }

    /** Sets the field on the target (a static field takes any target, or a Class). */
    public static void setField(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot set " + field + ": " + e.getMessage(), e);
        }
    }
}
