package burger.pgfs;

import java.util.Hashtable;

/**
 * A class that contains all Termins for a day
 * 
 *
 */

public class TerminsOfDay {
	
	/**
	 * Constructor.
	 */
	public TerminsOfDay() {
		ht = new Hashtable(5);
	}
	
	/**
	 * Add a Termin to this TerminsOfDay - object.<br>
	 * @param t The Termin to be added.
	 */
	
	public void add(Termin t) {
		// Keys are the insertion index as strings ("0", "1", ...). size() counts adds, and get(i)
		// returns null outside 0..size()-1.
		ht.put(String.valueOf(pointer), t);
		pointer++;
	}
	/**
	 * Gets a single termin.
	 * @param i The index of the termin.
	 * @return The Termin at that index.
	 */
	public Termin get(int i) {
		return (Termin) ht.get(String.valueOf(i));
	}
	/**
	 * Get number of Termins.
	 * @return int Number of termins.
	 */ 
	public int size() {
		return pointer;
	}
	/**
	 * Get a String of all attributes of this TerminsOfDay.
	 * @return The Termins and the pointer as String.
	 */

	@Override
	public String toString() {

	
		return ht+" Pointer:"+pointer;
	}
	
	
	private Hashtable ht=null;
	private int pointer=0;
}
