package torn.editor.search;

/**
 * Thrown when a search pattern can not be compiled, e.g. a bad regular expression.
 */
public class BadSearchPatternException extends Exception {

/**
 * No message; only the exception's type tells the failure.
 */
public BadSearchPatternException() {
    super();
}

}
