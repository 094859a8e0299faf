// Stand-in for the Windows registry, which is not part of this project (see README).
package com.valrivik.agent.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Windows registry: an in-memory map, empty until a caller sets a value.
 */
public class WinRegistry {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<String, String>();

    public static String getRegistryValue(String hive, String key, String name, String defaultValue) {
        String value = VALUES.get(path(hive, key, name));
        return value == null ? defaultValue : value;
    }

    public static void setRegistryValue(String hive, String key, String name, String value) {
        VALUES.put(path(hive, key, name), value);
    }

    private static String path(String hive, String key, String name) {
        return (hive + "\\" + key + "\\" + name).toLowerCase();
    }
}
