package org.semanticweb.yars2.rmi.query;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;

public interface RMIInterfaceQP extends Remote {
	/**
	 * Rows of op in the order of its project variables.
	 */
	public RMIResponseIteratorQP query(Operator op, int block) throws RemoteException;
	
	/**
	 * For each valuation (columns named by valMask), the rows of op that join with it, followed by
	 * one END_OF_RESULT row.
	 */
	public RMIResponseIteratorQP query(Operator op, Collection<Node[]> vals, Variable[] valMask, int block) throws RemoteException;
}
