/*
 * Joins a local left iterator with a query run on every server. A LocalLookupThread hashes each
 * left row on its hashOn column into one queue per server, each holding 2000 rows, and ends every
 * queue with a poison token. A RightFloodLookupThread is given those queues, the left mask, the
 * column reorder for the join variables and the output mask, and writes joined rows into one
 * result queue of 10000. The caller reads that queue through a BlockingQueueIterator. An error
 * recorded by the right thread turns the end of the stream into an exception.
 */
package org.semanticweb.yars2.query.iter.push.client;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.LocalLookupThread;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.query.visitor.Visitor;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class FloodJoinIterator extends QueryIterator {
	private LocalLookupThread _llt;
	private RightFloodLookupThread _rflt;
	private NodeArrayBlockingQueue[] _left;
	private BlockingQueueIterator _results;
	private Variable[] _mask;
	private Operator _op;
	
	/**
	 * left and visitor are passed on to RightFloodLookupThread unchanged; a null visitor selects
	 * its constructor that takes none.
	 */
	public FloodJoinIterator(RMIClientQP client, Servers servers, int hashOn, QueryIterator leftIt, Operator query, Variable[] joinvars, Variable[] outmask, Visitor visitor, boolean left) {
		NodeArrayBlockingQueue results = new NodeArrayBlockingQueue(10000);
		// One queue per server, indexed by server number, because LocalLookupThread puts each row
		// at getServerNo(row[hashOn]).
		_left = new NodeArrayBlockingQueue[servers.getServerCount()];
		for(int i=0; i < _left.length; i++)
			_left[i] = new NodeArrayBlockingQueue(2000);
		
		_llt = new LocalLookupThread(leftIt, _left, servers, hashOn);
		_llt.start();
		
		Variable[] lmask = leftIt.getMask();
		// Example: left mask (?a, ?b, ?c) and join vars (?c, ?a) give reorder {2, 0}.
		int[] reorder = getReorder(lmask, joinvars);
		_mask = outmask;

		if(visitor == null)
			_rflt = new RightFloodLookupThread(client, servers, query, _left, lmask, reorder, outmask, results, left);
		else 
			_rflt = new RightFloodLookupThread(client, servers, query, _left, lmask, reorder, outmask, results, left, visitor);
		_rflt.start();
		
		_results = new BlockingQueueIterator(results, 120000);
		_op = query;
	}
	public FloodJoinIterator(RMIClientQP client, Servers servers, int hashOn, QueryIterator leftIt, Operator query, Variable[] joinvars, Variable[] outmask, boolean left) {
		this(client, servers, hashOn, leftIt, query, joinvars, outmask, null, left);
	}	
	
	public FloodJoinIterator(RMIClientQP client, Servers servers, int hashOn, QueryIterator leftIt, Operator query, Variable[] joinvars, Variable[] outmask, Visitor visitor) {
		this(client, servers, hashOn, leftIt, query, joinvars, outmask, visitor, false);
	}
	
	public FloodJoinIterator(RMIClientQP client, Servers servers, int hashOn, QueryIterator leftIt, Operator query, Variable[] joinvars, Variable[] outmask) {
		this(client, servers, hashOn, leftIt, query, joinvars, outmask, null, false);
	}
	
	/**
	 * For each variable in out, finds its position in in; a variable absent from in keeps the
	 * default 0, and when in holds it twice the last match wins.
	 */
	private int[] getReorder(Variable[] in, Variable[] out) {
		int[] reorder = new int[out.length];
		for(int i=0; i<out.length; i++)
			for(int j=0; j<in.length; j++)
				if(out[i].equals(in[j]))
					reorder[i] = j;
		return reorder;
	}
	
	public Variable[] getMask() {
		return _mask;
	}

	public String toString() {
		return "FLOOD JOIN " + _left + " ^ FLOOD: " + _op;
	}

	public boolean hasNext() {
		boolean next = _results.hasNext();
		// a failed server ends its part early, so the rows are not the answer
		if(!next && _rflt.error() != null)
			throw new RuntimeException(_rflt.error());
		return next;
	}

	public Node[] next() {
		return _results.next();
	}

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}	
}
