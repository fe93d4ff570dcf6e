package com.zaltator.android.appstore.utils;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads a (possibly hidden) field of an object by name, searching its class and superclasses.
 */
public class ReflectionUtils {

    /** The field's value, or null when it is missing or unreadable. */
    public static Object getFieldValue(Object target, String fieldName) {
        if (target == null || fieldName == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                Log.e("ReflectionUtils", "getFieldValue " + fieldName, e);
                return null;
            }
        }
        return null;
    }
}
