package org.semanticweb.yars2.query.iter.push;

public abstract class LookupThread extends Thread {
	public boolean _done; 
	
	/**
	 * The interrupt wakes a thread blocked in put or poll, so the flag is seen without waiting.
	 */
	public void halt() {
		_done = true;
		interrupt();
	}
	
	public boolean done() {
		return _done;
	}
	
	public String toString() {
		return getName() + " done:" + _done;
	}
}
