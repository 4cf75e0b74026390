/*
 * Hashtable whose String keys are lowercased in get and put, so lookups by those two methods
 * ignore case; non-String keys pass through unchanged, and only get and put fold case.
 */
package HttpServer;

import java.util.Hashtable;

public class HashtableIgnoreCase extends Hashtable {

    public HashtableIgnoreCase() {
	super(101, 0.75f);
    }

    public HashtableIgnoreCase(int init) {
	super(init, 0.75f);
    }

    public HashtableIgnoreCase(int init, float growth) {
	super(init, growth);
    }

    public Object get(Object key) {
	if (key instanceof String)
	    key = ((String) key).toLowerCase();
	return super.get(key);
    }

    public Object put(Object key, Object value) {
	if (key instanceof String)
	    key = ((String) key).toLowerCase();
	return super.put(key, value);
    }

}
