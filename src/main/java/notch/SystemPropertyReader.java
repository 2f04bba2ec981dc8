/*
 * A lazily created shared reader. On every call it looks up
 * android.os.SystemProperties.get(String) by reflection, and it turns an empty answer or any
 * reflection failure into null, so callers only test for null.
 */
package notch;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which apps cannot call directly, through reflection.
 */
public class SystemPropertyReader {
    public static SystemPropertyReader instance;

    /**
     * The lazy creation is not synchronized, so two threads on first use may each create one; the
     * class has no fields, so every instance behaves the same.
     */
    public static SystemPropertyReader getInstance() {
        if (instance == null) {
            instance = new SystemPropertyReader();
        }
        return instance;
    }

    /**
     * Returns the property's value, or null when it is not set or cannot be read.
     */
    public String get(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            String value = (String) method.invoke(null, key);
            // SystemProperties answers "" for a property that is not set.
            if (value == null || value.isEmpty()) {
                return null;
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }
}
