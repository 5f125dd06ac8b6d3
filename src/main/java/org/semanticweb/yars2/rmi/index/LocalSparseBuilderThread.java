/*
 * Runs CreateSparse.createAllSparseIndexes on the index path in a thread of its own and times the
 * run. An IOException is kept in _error, so a caller that joins the thread can check successful.
 */
package org.semanticweb.yars2.rmi.index;

import java.io.IOException;

import org.semanticweb.yars2.cli.CreateSparse;

public class LocalSparseBuilderThread extends BuilderThread {
	private String _indexpath;
	
	public LocalSparseBuilderThread(String indexpath) {
		_indexpath = indexpath;
	}
	
	public void run() {
		setName(this.getClass().getName());
		System.err.println("Started thread " + getName());
		long b4 = System.currentTimeMillis();
		try {
			CreateSparse.createAllSparseIndexes(_indexpath);
		} catch (IOException e) {
			_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
			return;
		}
		System.err.println(getName() + " finished in " + (System.currentTimeMillis() - b4) + " ms");
	}
	
	public String toString() {
		return getName();
	}
	
}
