package burger.pgfs;

import java.util.Hashtable;

/**
 * A class that contains all Termins for a month.<br>
 * It contains one TerminsOfDay for every day.
 * 
 *
 */

public class TerminsOfMonth {
	
	/**
	 * The constructor of this Month - class.
	 * 
	 */
	public TerminsOfMonth() {
		ht = new Hashtable(33);
		// Days 1 to 32 are prefilled, so get(no) returns null for other numbers. put() with a
		// dayVon outside 1..32 throws NullPointerException.
		for (int i=1;i<33;i++){
			ht.put(String.valueOf(i), new TerminsOfDay());
		}
	}
	/**
	 * Get a single day.<br>
	 * @param no The day number (index)
	 * @return TerminsOfDay
	 */
		
	public TerminsOfDay get (int no) {
		return (TerminsOfDay) ht.get(String.valueOf(no));
	}
	
	/**
	 * Puts a single Termin into the Termins of its start day.<br>
	 * @param t The Termin to be added.
	 *
	 */
	
	public void put(Termin t) {
		
		((TerminsOfDay) ht.get(String.valueOf(t.getDayVon()))).add(t);
	}	
	/**
	 * Returns the days and the pointer as String.<br>
	 *
	 */
		
	@Override
	public String toString() {

	
		return ht+" Pointer:"+pointer;
	}
	
	
	private Hashtable ht=null;
	private int pointer=0;
}
