/*
 * Joins a local left iterator with a query on a single server through two queues. A
 * LocalLookupThread copies every left row into _out and ends it with a poison token. A
 * RightRemoteLookupThread is given _out, the left mask, the join-column reorder and the output
 * mask, and puts joined rows into in. The caller reads in through a BlockingQueueIterator. The
 * names follow this class's view: _out carries left rows out, and in brings results back.
 */
package org.semanticweb.yars2.query.iter.push.client;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.LocalLookupThread;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class RemoteJoinIterator extends QueryIterator {
	private LocalLookupThread _llt;
	private RightRemoteLookupThread _rrlt;
	private NodeArrayBlockingQueue _out;
	private BlockingQueueIterator _results;
	private Variable[] _mask;
	private Operator _op;
	
	public RemoteJoinIterator(RMIClientQP client, int server, QueryIterator leftIt, Operator query, Variable[] joinvars, Variable[] outmask, boolean left) {
		// Both queues hold 2000 rows, so the left producer blocks once 2000 left rows are waiting
		// to be taken.
		_out = new NodeArrayBlockingQueue(2000);
		NodeArrayBlockingQueue in = new NodeArrayBlockingQueue(2000);
		
		_mask = outmask;
		
		_llt = new LocalLookupThread(leftIt, _out);
		_llt.start();
		
		Variable[] lmask = leftIt.getMask();
		// reorder[i] is the left column of the i-th join variable; for example, left mask (?x, ?y)
		// with join vars (?y) gives {1}.
		int[] reorder = getReorder(lmask, joinvars);
		
		_rrlt = new RightRemoteLookupThread(client, server, query, _out, lmask, reorder, outmask, in, left, false);
		_rrlt.start();

		_results = new BlockingQueueIterator(in, 120000);
		_op = query;
	}

	public RemoteJoinIterator(RMIClientQP client, int server, QueryIterator leftIt, Operator query, Variable[] joinvars, Variable[] outmask) {
		this(client, server, leftIt, query, joinvars, outmask, false);
	}
	
	/**
	 * Same lookup as in FloodJoinIterator: a variable absent from in maps to column 0, and a
	 * duplicate maps to its last match.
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
		return "FLOOD " + _op;
	}

	public boolean hasNext() {
		boolean next = _results.hasNext();
		// a failed join ends the stream early, so its rows are not the answer
		if(!next && _rrlt.error() != null)
			throw new RuntimeException(_rrlt.error());
		return next;
	}

	public Node[] next() {
		return _results.next();
	}

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}	
}
