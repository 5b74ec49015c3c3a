/*
 * Thin generic wrapper over an ArrayList that serves as the base of the product lists; getElements
 * exposes the backing list itself, so changes made through it affect this list.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class TList<T> {
	
	protected ArrayList<T> elements;

	public TList() {
		super();
		elements = new ArrayList<T>();
	}

	public int getCount() {
		return elements.size();
	}

	public T get(int index) throws NoSuchElementException {
		return elements.get(index);
	}

	public void add(T element) {
		elements.add(element);
	}
	
	public void set(int index, T element) {
		elements.set(index, element);
	}
	
	public void delete(int index) {
		elements.remove(index);
	}
	 
	public void delete(T t) {
		elements.remove(t);
	}

	public void clear() {
		elements.clear();
	}

	public List<T> getElements() {
		return elements;
	}

	/**
	 * Copies the element references into a new list without cloning them, and the result is a
	 * plain TList even when called on a subclass.
	 */
	@Override
	public TList<T> clone() throws CloneNotSupportedException { 
		
		TList<T> ret = new TList<T>();
		ret.elements = new ArrayList<T>(); 
		for(T t:elements) {
			ret.elements.add(t);
		}
		return ret;
	}
	
	
	
	
}
