/*
 * One scanned subscriber method: the method to invoke, the thread kind it asks for and the event
 * type it accepts.
 */
package cn.zensaro.reflect;

import java.lang.reflect.Method;

final class PropertyInfo {
    final Method method;
    final PropertyKind kind;
    final Class<?> eventType;

    PropertyInfo(Method method, PropertyKind kind, Class<?> eventType) {
        this.method = method;
        this.kind = kind;
        this.eventType = eventType;
    }
}
