// Stand-in for Windows' WMI and COM, which is not part of this project (see README).
package com.valrivik.agent.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Windows' WMI and COM behind both {@link JavaWmiService} implementations. It
 * evaluates "SELECT props|* FROM class [WHERE prop = value]" over WMI objects, each a map of
 * property names (any case) to values. Win32_Process lists this machine's running processes;
 * every other class, and every COM object, comes from what {@link #addObject} and
 * {@link #addComObject} were given, and is empty until then.
 */
public abstract class WmiStandIn implements JavaWmiService {

    /**
     * Only a single equality test after WHERE is read. A query using AND, OR or LIKE fails here as
     * invalid, while WMI's WQL evaluates it.
     */
    private static final Pattern QUERY = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*(?:'([^']*)'|(\\S+)))?\\s*",
            Pattern.CASE_INSENSITIVE);

    private static final Map<String, List<Map<String, Object>>> OBJECTS = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    private static final Map<String, Object> COM_OBJECTS = new ConcurrentHashMap<String, Object>();

    public static void addObject(String namespace, String className, Map<String, ?> properties) {
        Map<String, Object> object = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        object.putAll(properties);
        OBJECTS.computeIfAbsent(key(namespace, className), k -> new CopyOnWriteArrayList<Map<String, Object>>()).add(object);
    }

    /**
     * A COM object is a map of its property names to values, which may be COM objects again.
     */
    public static void addComObject(String progId, Map<String, ?> object) {
        COM_OBJECTS.put(progId.toLowerCase(), object);
    }

    public static void clear() {
        OBJECTS.clear();
        COM_OBJECTS.clear();
    }

    public Object[] executeQuery(String namespace, String query) throws Exception {
        Matcher matcher = QUERY.matcher(query);
        if (!matcher.matches()) {
            throw new Exception("Invalid query: " + query);
        }
        String value = matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
        List<Object> results = new ArrayList<Object>();
        for (Map<String, Object> object : objects(namespace, matcher.group(2))) {
            if (matcher.group(3) == null || value.equalsIgnoreCase(String.valueOf(object.get(matcher.group(3))))) {
                results.add(select(object, matcher.group(1).trim()));
            }
        }
        return results.toArray();
    }

    public Object getValueFromObject(Object object, String property) throws Exception {
        return ((Map<?, ?>) object).get(property);
    }

    public Object createDispatch(String progId) throws Exception {
        Object object = COM_OBJECTS.get(progId.toLowerCase());
        if (object == null) {
            throw new Exception("Class not registered: " + progId);
        }
        return object;
    }

    public Object call(Object object, String name) throws Exception {
        Map<?, ?> properties = (Map<?, ?>) object;
        if (!properties.containsKey(name)) {
            throw new Exception("Unknown name: " + name);
        }
        return properties.get(name);
    }

    public boolean callGetBoolean(Object object, String name) throws Exception {
        return Boolean.parseBoolean(String.valueOf(call(object, name)));
    }

    private static List<Map<String, Object>> objects(String namespace, String className) {
        // These objects carry only Name and ProcessId, and processes without a known command are
        // left out. WMI's Win32_Process lists every process, with many more properties.
        if ("Win32_Process".equalsIgnoreCase(className) && "root\\cimv2".equalsIgnoreCase(namespace)) {
            List<Map<String, Object>> processes = new ArrayList<Map<String, Object>>();
            ProcessHandle.allProcesses().forEach(process -> process.info().command().ifPresent(command -> {
                Map<String, Object> object = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                object.put("Name", new File(command).getName());
                object.put("ProcessId", Long.valueOf(process.pid()));
                processes.add(object);
            }));
            return processes;
        }
        List<Map<String, Object>> objects = OBJECTS.get(key(namespace, className));
        return objects == null ? new ArrayList<Map<String, Object>>() : objects;
    }

    private static Map<String, Object> select(Map<String, Object> object, String properties) {
        if ("*".equals(properties)) {
            return object;
        }
        Map<String, Object> selected = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (String property : properties.split("\\s*,\\s*")) {
            selected.put(property, object.get(property));
        }
        return selected;
    }

    private static String key(String namespace, String className) {
        return (namespace + ":" + className).toLowerCase();
    }
}
