/*
 * Finds, for a class and its superclasses, the public one-argument methods whose names start with
 * a fixed prefix, and records each with a kind chosen from the rest of its name. Results are
 * cached by class name in one static map that every instance shares. knownClasses, filled from the
 * constructor's list, decides whether a class with unsuitable methods is skipped quietly or gets
 * logged or throws ScanException.
 */
package cn.zensaro.reflect;

import cn.zensaro.log.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SetterFinder {

    private static final String[] STRINGS;
    /**
     * A plain HashMap, so every access is wrapped in synchronized(cache). The key is only the
     * class name, not knownClasses, so whichever instance scans a class first fixes the list that
     * every instance gets back.
     */
    private static final Map<String, List<PropertyInfo>> cache;
    /**
     * Used as a set: each class maps to itself, and only containsKey is read.
     */
    private final Map<Class<?>, Class<?>> knownClasses = new ConcurrentHashMap<>();

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
        cache = new HashMap<>();
    }

    SetterFinder(List<Class<?>> list) {
        if (list != null) {
            for (Class<?> clazz : list) {
                knownClasses.put(clazz, clazz);
            }
        }
    }

    /**
     * The lock is held only for the lookup and the store, not for the scan, so two threads that
     * miss at the same time both scan and the later put wins. An empty result throws and is not
     * cached, so such a class is rescanned and fails again on each call.
     */
    final List<PropertyInfo> findSetters(Class<?> clazz) {
        String key = clazz.getName();
        List<PropertyInfo> cached;
        synchronized (cache) {
            cached = cache.get(key);
        }
        if (cached != null) {
            return cached;
        }
        List<PropertyInfo> found = new ArrayList<>();
        HashSet<String> signatures = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        // The walk goes from clazz upward, so a subclass declaration claims its signature first
        // and a superclass method with the same name and parameter type is dropped.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            String clazzName = current.getName();
            // stop the walk at excluded package prefixes
            if (clazzName.startsWith(STRINGS[6]) || clazzName.startsWith(STRINGS[4]) || clazzName.startsWith(STRINGS[0]))
                break;
            for (Method method : current.getDeclaredMethods()) {
                String methodName = method.getName();
                if (!methodName.startsWith(STRINGS[8])) {
                    continue;
                }
                int modifiers = method.getModifiers();
                // must be public and neither abstract, static, bridge nor synthetic
                if ((modifiers & Modifier.PUBLIC) == 0 || (modifiers & 0x1448) != 0) {
                    if (!knownClasses.containsKey(current)) {
                        Logger.info(EventBus.tag, (new StringBuilder()).append(STRINGS[1]).append(current).append("").append(methodName).toString());
                    }
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1) {
                    continue;
                }
                // The kind comes from the characters after index 7. An empty remainder gives
                // DEFAULT and three exact remainders give the other kinds. Any other remainder is
                // skipped for known classes and throws ScanException for all others.
                String suffix = methodName.substring(7);
                PropertyKind propertyKind;
                if (suffix.length() == 0) {
                    propertyKind = PropertyKind.DEFAULT;
                } else
                if (suffix.equals(STRINGS[2])) {
                    propertyKind = PropertyKind.FIRST_SUFFIX;
                } else
                if (suffix.equals(STRINGS[7])) {
                    propertyKind = PropertyKind.SECOND_SUFFIX;
                } else
                if (suffix.equals(STRINGS[5])) {
                    propertyKind = PropertyKind.THIRD_SUFFIX;
                } else
                if (knownClasses.containsKey(current)) {
                    continue;
                } else {
                    throw new ScanException((new StringBuilder()).append(STRINGS[3]).append(method).toString());
                }
                Class<?> parameterType = parameterTypes[0];
                sb.setLength(0);
                // The dedup key joins the method name and the parameter type name with '>', so a
                // method taking a String gives "name>java.lang.String", and only the first method
                // with each key is kept.
                sb.append(methodName).append('>').append(parameterType.getName());
                if (signatures.add(sb.toString()))
                    found.add(new PropertyInfo(method, propertyKind, parameterType));
            }
        }

        if (found.isEmpty())
            throw new ScanException((new StringBuilder()).append(STRINGS[10]).append(clazz).append(STRINGS[9]).toString());
        synchronized (cache) {
            cache.put(key, found);
        }
        return found;
    }

    /**
     * Same cycling XOR as the other decode helpers, with its own five keys, for example key 39 at
     * index 0 and at index 5.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 39;
                break;
            case 1:
                key = 47;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 16;
                break;
            default:
                key = 120;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
