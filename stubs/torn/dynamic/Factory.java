/* Small working replacement of the maker's torn.dynamic.Factory, written from this project's callers. */
package torn.dynamic;

public interface Factory {
    Object createObject();
}
