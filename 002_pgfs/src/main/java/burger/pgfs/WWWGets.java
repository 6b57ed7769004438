package burger.pgfs;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The request parameters (GeT's) and all variables a page sets, by name.
 */
public class WWWGets {

	public WWWGets(ConfigDomParser setup, Debug debug) {
	}

	/**
	 * @return The value, or null when there is none.
	 */
	public String get(String key) {
		// Hashtable throws NullPointerException on a null key.
		return gets.get(key);
	}

	/**
	 * A null value is not stored.
	 */
	public void put(String key, String value) {
		// A null value leaves any earlier value under the key in place.
		if (value != null)
			gets.put(key, value);
	}

	/**
	 * Adds a value to the comma-terminated list kept under key.
	 */
	public void putList(String key, String value) {
		// putList("w", "a") and then putList("w", "b") leave "a,b," under w.
		put(key, (get(key) == null ? "" : get(key)) + value + ",");
	}

	public int getSize() {
		return gets.size();
	}

	public Enumeration<String> keys() {
		return gets.keys();
	}

	public Enumeration<String> elements() {
		return gets.elements();
	}

	@Override
	public String toString() {
		return gets.toString();
	}

	private Hashtable<String, String> gets = new Hashtable<String, String>();
}
