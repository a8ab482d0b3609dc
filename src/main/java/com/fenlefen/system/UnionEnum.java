/*
 * Yields the elements of each added enumeration in turn, in add order. hasMoreElements moves
 * current past exhausted members, so nextElement reads from the first member with elements left.
 */
package com.fenlefen.system;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/*
 * an enumeration over several other enumerations from a
 * common set.
 */
public class  UnionEnum<T> implements Enumeration<T>{
	private List<Enumeration<? extends T>> enums = new ArrayList<Enumeration<? extends T>>();
	private int current = 0;
	
	public void add(Enumeration<? extends T> member) {
		// Null members are ignored.
		if (member != null)
			enums.add(member);
	}
	
	public boolean hasMoreElements() {
		while(current < enums.size()) {
			
			if (enums.get(current).hasMoreElements()) {
				return true;
			}
			current++;
		}
		return false;
	}
	
	public T nextElement() throws NoSuchElementException {
		if (! hasMoreElements())
			throw new NoSuchElementException();
		
		return enums.get(current).nextElement();
	}
}
