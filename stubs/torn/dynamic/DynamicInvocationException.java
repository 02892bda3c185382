/* Small working replacement of the maker's torn.dynamic.DynamicInvocationException, written from this project's callers. */
package torn.dynamic;

/** A reflective call or instantiation that failed; the cause is kept unwrapped. */
public class DynamicInvocationException extends RuntimeException {
    private final Throwable nested;

    DynamicInvocationException(String message, Throwable nested) {
        super(message, nested);
        this.nested = nested;
    }

    /** What the called method or constructor threw, or the reason it could not be called. */
    public Throwable getNestedException() {
        return nested;
    }
}
