/* Small working replacement of the maker's torn.util.Function, written from this project's callers. */
package torn.util;

/** A function object; this project only uses functions without arguments. */
public abstract class Function {
    private final int arity;

    public Function(int arity) {
        if (arity < 0)
            throw new IllegalArgumentException("arity " + arity);
        this.arity = arity;
    }

    public abstract Object invoke();
}
