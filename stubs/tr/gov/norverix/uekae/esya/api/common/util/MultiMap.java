// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A map from a key to the list of values inserted under it. */
public class MultiMap<K, V> extends HashMap<K, List<V>> {

    public void insert(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }
}
