/*
 * Declares the remote operations of an index building server: open outputs under a path, append
 * batches of statements, close the outputs, then sort a file and build keyword and sparse indexes
 * there. Each call may fail with RemoteException.
 */
package org.semanticweb.yars2.rmi.index;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.IndexPatternMatcher;

public interface RMIInterfaceIB extends Remote {

	public void beginBuild(String indexpath) throws RemoteException;
	public void writeData(Collection<Node[]> stmts, IndexPatternMatcher.Element[] order, IndexPatternMatcher.Element hashedBy) throws RemoteException;
	public void endBuild() throws RemoteException;
	
	/**
	 * Sort local index
	 * 
	 * @param in
	 * @param out
	 * 
	 * @throws RemoteException
	 */
	public void sort(String in,String out) throws RemoteException;
	public void buildKeyword() throws RemoteException;
	public void buildSparse() throws RemoteException;
}
