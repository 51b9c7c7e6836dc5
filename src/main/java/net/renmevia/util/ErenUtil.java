package net.renmevia.util;

import java.lang.reflect.Method;

public class ErenUtil {

    /**
     * Calls the private method {@code name} that {@code cls} declares, on {@code object}, and
     * returns its result. The method is found by its name and number of arguments.
     */
    public static Object callParentPrivateMethod(Object object, Class<?> cls, String name, Object[] args) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(object, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(cls.getName() + " has no method " + name);
    }
}
