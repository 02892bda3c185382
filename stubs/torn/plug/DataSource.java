/* Small working replacement of the maker's torn.plug.DataSource, written from this project's callers. */
package torn.plug;

import java.util.Collection;

/** Named fields that can be read. */
public interface DataSource {
    Collection getFields();

    Object getField(Object key);
}
