/* Small working replacement of the maker's torn.dynamic.MethodInvocation, written from this project's callers. */
package torn.dynamic;

import torn.util.Function;

/** Calls a method of the target by name, through Dynamic.invoke. */
public class MethodInvocation extends Function {
    private final Object target;
    private final String method;
    private final Object[] args;

    public MethodInvocation(Object target, String method) {
        this(target, method, null);
    }

    /** Null args means no arguments. */
    public MethodInvocation(Object target, String method, Object[] args) {
        super(0);
        this.target = target;
        this.method = method;
        this.args = args != null ? args : new Object[0];
    }

    public Object invoke() {
        return Dynamic.invoke(target, method, args);
    }
}
