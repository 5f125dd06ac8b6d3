package org.semanticweb.yars2.query.iter.push;

public abstract class LookupThread extends Thread {
	public boolean _done; 
	// set when the thread fails, so that its consumer does not take partial rows for the answer
	protected volatile Exception _error;
	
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
	
	public Exception error() {
		return _error;
	}
	
	public String toString() {
		return getName() + " done:" + _done;
	}
}
