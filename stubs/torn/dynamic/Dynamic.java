/* Small working replacement of the maker's torn.dynamic.Dynamic, written from this project's callers. */
package torn.dynamic;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls public methods and constructors picked by name and argument count; an Integer, Boolean
 * and the like also fits the primitive parameter. Every failure comes as a
 * DynamicInvocationException.
 */
public class Dynamic {
    private static final Class[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
        int.class, long.class, float.class, double.class};
    private static final Class[] WRAPPERS = {Boolean.class, Byte.class, Character.class, Short.class,
        Integer.class, Long.class, Float.class, Double.class};

    private Dynamic() {
    }

    public static Object invoke(Object target, String method, Object[] args) {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(method) && fits(methods[i].getParameterTypes(), args)) {
                try {
                    open(methods[i], methods[i].getDeclaringClass());
                    return methods[i].invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new DynamicInvocationException(method + " failed", e.getTargetException());
                } catch (IllegalAccessException e) {
                    throw new DynamicInvocationException(method + " not accessible", e);
                }
            }
        }
        throw new DynamicInvocationException("no method " + method, new NoSuchMethodException(
                target.getClass().getName() + "." + method + " with " + args.length + " fitting arguments"));
    }

    /** A new instance of the named class, which must be of the required type (if not null). */
    public static Object instantiate(String className, Class requiredType, Object[] args) {
        Class cls;
        try {
            ClassLoader loader = requiredType != null && requiredType.getClassLoader() != null
                    ? requiredType.getClassLoader() : Dynamic.class.getClassLoader();
            cls = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new DynamicInvocationException("no class " + className, e);
        }
        if (requiredType != null && !requiredType.isAssignableFrom(cls))
            throw new DynamicInvocationException(className + " is not a " + requiredType.getName(),
                    new ClassCastException(className));
        Constructor[] constructors = cls.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            if (fits(constructors[i].getParameterTypes(), args)) {
                try {
                    open(constructors[i], cls);
                    return constructors[i].newInstance(args);
                } catch (InvocationTargetException e) {
                    throw new DynamicInvocationException(className + " failed", e.getTargetException());
                } catch (IllegalAccessException e) {
                    throw new DynamicInvocationException(className + " not accessible", e);
                } catch (InstantiationException e) {
                    throw new DynamicInvocationException(className + " is abstract", e);
                }
            }
        }
        throw new DynamicInvocationException("no constructor", new NoSuchMethodException(
                className + " with " + args.length + " fitting arguments"));
    }

    private static boolean fits(Class[] types, Object[] args) {
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++) {
            Class type = types[i];
            if (type.isPrimitive()) {
                for (int k = 0; k < PRIMITIVES.length; k++) {
                    if (PRIMITIVES[k] == type)
                        type = WRAPPERS[k];
                }
                if (args[i] == null)
                    return false;
            }
            if (args[i] != null && !type.isInstance(args[i]))
                return false;
        }
        return true;
    }

    /** A public member of a non-public class is refused by reflection unless made accessible. */
    private static void open(AccessibleObject member, Class declaringClass) {
        if (!Modifier.isPublic(declaringClass.getModifiers()))
            member.setAccessible(true);
    }
}
