/* Small working replacement of the maker's torn.plug.DataStore, written from this project's callers. */
package torn.plug;

/** Named fields that can also be written, one by one or copied from another source. */
public interface DataStore extends DataSource {
    void setField(Object key, Object value);

    void importData(DataSource source);
}
