package org.semanticweb.yars2.rmi.index;

/**
 * Abstract class for all classes that build different indexes locally.
 *
 */
public abstract class BuilderThread extends Thread {
	protected Exception _error = null;
	
	public String toString() {
		return getName();
	}
	
	public boolean successful() {
		return _error == null;
	}
	
	public Exception getException() {
		return _error;
	}

}
