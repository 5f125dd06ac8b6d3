/*
 * Runs CreateSparse.createAllSparseIndexes on the index path in its own thread, storing an
 * IOException in _error so that a caller can check successful() after join.
 */
package org.semanticweb.yars2.rmi.index.copy;

import java.io.IOException;

import org.semanticweb.yars2.cli.CreateSparse;

public class LocalSparseBuilderThread 
extends BuilderThread {
	private String _indexpath;
	
	public LocalSparseBuilderThread(String indexpath) {
		_indexpath = indexpath;
	}
	
	public void run() {
		this.setName(this.getClass().getName());
		System.err.println("Started thread " + this.getName());
		long b4 = System.currentTimeMillis();
		
		try {
			CreateSparse.createAllSparseIndexes(_indexpath);
		} catch (IOException e) {
			_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
			return;
		}
			
		// Printed only when the sparse build returns normally.
		System.err.println(this.getName()+" finished in " + 
				(System.currentTimeMillis()-b4) + " ms");
	}
	
	public String toString() {
		return this.getName();
	}
	

}
