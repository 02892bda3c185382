/* Small working replacement of the maker's torn.util.GenericActionListener, written from this project's callers. */
package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

/** Calls the target's public no-argument method of the given name on every action. */
public class GenericActionListener implements ActionListener {
    private final Object target;
    private final Method method;

    public GenericActionListener(Object target, String methodName) {
        this.target = target;
        try {
            method = target.getClass().getMethod(methodName, new Class[0]);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No public method " + methodName + "() in " + target.getClass().getName());
        }
        // a public method of a non-public class is otherwise refused by reflection
        if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
            method.setAccessible(true);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            method.invoke(target, new Object[0]);
        } catch (InvocationTargetException x) {
            Throwable cause = x.getTargetException();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new UndeclaredThrowableException(cause);
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x.toString());
        }
    }
}
