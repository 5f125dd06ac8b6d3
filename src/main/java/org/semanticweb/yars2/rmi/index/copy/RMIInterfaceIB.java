package org.semanticweb.yars2.rmi.index.copy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;

/**
 * Remote side of the bulk load. The builder requests keyword and sparse builds only after every
 * server's index build has finished.
 */
public interface RMIInterfaceIB 
extends Remote {
	
	/**
	 * Called to set up index stream on remote partition recipient.
	 * 
	 * @param indexpath
	 * @throws RemoteException
	 */
	public void beginBuild(String indexpath) 
	throws RemoteException;
	
	/**
	 * Copies quads to this server
	 * 
	 * @param stmts
	 * @param order 
	 * @param hashedBy 
	 * @throws RemoteException
	 */
	public void writeData(TreeSet<Node[]> stmts, Element[] order, Element hashedBy) 
	throws RemoteException;
	
	/**
	 * Notifies recipient to clean up index stream
	 * 
	 * @throws RemoteException
	 */
	public void endBuild() 
	throws RemoteException;
	
	/**
	 * Notifies recipient to mergesort index files
	 * @throws RemoteException
	 */
	public void mergeSort()
	throws RemoteException;

	/**
	 * Builds keyword index
	 * @throws RemoteException
	 */
	public void buildKeyword()
	throws RemoteException;
	
	/**
	 * Builds sparse index
	 * @throws RemoteException
	 */
	public void buildSparse()
	throws RemoteException;

}
