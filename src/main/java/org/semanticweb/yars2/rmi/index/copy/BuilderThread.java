/*
 * Base for build threads: a subclass's run stores any failure in _error, and callers check
 * successful() after join.
 */
package org.semanticweb.yars2.rmi.index.copy;

/**
 * Abstract superclass for a Builder Thread.
 * 
 */
public abstract class BuilderThread 
extends Thread {
	protected Exception _error = null;
	
	public BuilderThread() {	}
	
	public String toString() {
		return this.getName();
	}
	
	public boolean successful() {
		return _error==null;
	}
	
	public Exception getException() {
		return _error;
	}
}
