package org.semanticweb.yars2.rmi.query;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;

/**
 * The answer to one remote query, read in batches of at most the requested block size.
 */
public interface RMIResponseIteratorQP extends Remote {
	public boolean hasNext() throws RemoteException;
	public Collection<Node[]> next() throws RemoteException;
}
