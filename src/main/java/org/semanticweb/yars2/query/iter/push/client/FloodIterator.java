/*
 * Runs one query on all servers and offers the merged rows as a QueryIterator. A FloodLookupThread
 * fills a queue of 10000 rows from its per-server lookups and ends it with one poison token.
 * hasNext and next read that queue through a BlockingQueueIterator that waits up to two minutes
 * per row. The mask is the query's projected variables.
 */
package org.semanticweb.yars2.query.iter.push.client;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class FloodIterator extends QueryIterator {
	private FloodLookupThread _flt;
	private BlockingQueueIterator _bqi;
	private Variable[] _mask;
	private Operator _op;
	
	public FloodIterator(RMIClientQP client, Servers servers, Operator query) {
		NodeArrayBlockingQueue q = new NodeArrayBlockingQueue(10000);
		_flt = new FloodLookupThread(client, servers, query, q);
		// The lookup starts before the reader exists, so it can run ahead of the consumer by up to
		// 10000 rows before put blocks.
		_flt.start();
		_bqi = new BlockingQueueIterator(q, 120000);
		_op = query;
		_mask = new Variable[query.getProjectVariables().size()];
		query.getProjectVariables().toArray(_mask);
	}
	
	public Variable[] getMask() {
		return _mask;
	}

	public String toString() {
		return "FLOOD " + _op;
	}

	public boolean hasNext() {
		boolean next = _bqi.hasNext();
		// a failed server ends its part early, so the rows are not the answer
		if(!next && _flt.error() != null)
			throw new RuntimeException(_flt.error());
		return next;
	}

	public Node[] next() {
		return _bqi.next();
	}

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}	
}
