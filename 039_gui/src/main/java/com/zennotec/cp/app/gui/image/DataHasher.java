package com.zennotec.cp.app.gui.image;

/**
 * DataHasher supports combines any number of objects into a single hash-code.
 * The DataHasher class is intended to hold any combination of data which is
 * needed to generate a hash-code. It supports strings, integers and objects.
 * 
 * When objects or strings are added their respective hash-code method is used,
 * When an integer is added this number is directly used.
 * 
 * This means adding data results in a single number, the hash-code. This is
 * different from a list of objects where each object has its own hash-code. The
 * major advantage of this is the memory needed in a HashMap.
 * 
 */
public class DataHasher {
	/**
	 * Multiplier of the polynomial rolling hash, the same one String.hashCode uses.
	 */
	private static final int SHIFT = 31;
	protected int hashCode;
	public static DataHasher getDataHasher(){
		return new DataHasher();
	}

	/**
	 * Adds the passed data to this object.
	 * 
	 * All previously stored data is deleted!
	 */
	public Object setData(String constant, String varalble) {
		// Resetting first makes the result depend only on these arguments, so an instance can be
		// reused as a lookup key.
		hashCode = 0;
		addData(constant);
		addData(varalble);
		return this;
	}
	/**
	 * Adds the passed data to this object.
	 * 
	 * All previously stored data is deleted!
	 */
	public Object setData(String constant,int id1, int id2) {
		hashCode = 0;
		addData(constant);
		addData(id1);
		addData(id2);
		return this;
	}
	/**
	 * Adds the passed String to this object.
	 * 
	 * @param str
	 *            the String to be hashed
	 * @return the DataHasher itself
	 */
	public Object addData(String str) {
		// A null string adds nothing, so null and "" give the same hash.
		if (str != null) {
			int count = str.length();
			for (int i = 0; i < count; i++) {
				// Matches String.hashCode when started from 0; overflow wraps silently, as int
				// arithmetic does in Java.
				hashCode = SHIFT * hashCode + str.charAt(i);
			}
		}
		return this;
	}

	/**
	 * Adds the passed Object to this object.
	 * 
	 * @param obj
	 *            the object to be hashed
	 * @return the DataHashe itself
	 */
	public Object addData(Object obj) {
		if (obj != null) {
			// Only the object's hash is folded in, so different objects with the same hash cannot
			// be told apart.
			addData(obj.hashCode());
		}
		return this;
	}

	/**
	 * Adds the passed int to this object.
	 * 
	 * @param id
	 *            the id (integer) to be hashed
	 * @return the dataHasher itself
	 */
	public Object addData(int id) {
		// A zero value still shifts the hash, so its position among the values counts.
		hashCode = SHIFT * hashCode + id;
		return this;
	}

	/**
	 * Gets the hash-code for this object.
	 * 
	 * This method does NOT generate the hash-code (this is done when adding
	 * objects) but instead retrieves the stored hash-code.
	 * 
	 * DataHasher instances can be used directly in HashMaps and HashSets.
	 * 
	 * 
	 * @return the hash-code as previously calculated when adding data
	 */
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Clears the stored data, setting the hash-code to 0.
	 * 
	 * This DataHasher instance can then be reused for a different combination
	 * of values.
	 */
	public void clear() {
		hashCode = 0;
	}
	
	// equality is based on the hash-code only
	public boolean equals(Object obj) {
		// Any object with an equal hash code counts as equal, including objects of other types, so
		// hash collisions make distinct keys equal in a HashMap.
		return obj == this || (obj != null && obj.hashCode() == hashCode());
	}

	/**
	 * Same as addData(String) on a fresh instance.
	 */
	public static int hashCode(String str) {
		int hashCode = 0;
		if (str != null) {
			int count = str.length();
			for (int i = 0; i < count; i++) {
				hashCode = SHIFT * hashCode + str.charAt(i);
			}
		}
		return hashCode;
	}
	// ------------------------ recycling stuff
	public void initCycle() {
	}

	public void recycle() {
		hashCode = 0;
	}

	public boolean disableRecycle() {
		return false;
	}
}
