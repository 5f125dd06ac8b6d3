/*
 * Runs a query on one server through a RemoteLookupThread that fills a queue of 2000 rows. It
 * reads the rows back through a BlockingQueueIterator. When the stream ends and the lookup thread
 * has recorded an error, hasNext throws a RuntimeException, so a failed lookup is not taken for a
 * short answer. The mask is the query's projected variables.
 */
package org.semanticweb.yars2.query.iter.push.client;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class RemoteIterator extends QueryIterator {
	private RemoteLookupThread _rlt;
	private BlockingQueueIterator _bqi;
	private Variable[] _mask;
	private Operator _op;
	private int _server;
	
	public RemoteIterator(RMIClientQP client, int server, Operator query) {
		NodeArrayBlockingQueue q = new NodeArrayBlockingQueue(2000);
		_server = server;
		_rlt = new RemoteLookupThread(client, server, query, q);
		_rlt.start();
		// 120000 ms is the wait for each single row, not for the whole answer.
		_bqi = new BlockingQueueIterator(q, 120000);
		_op = query;
		_mask = new Variable[query.getProjectVariables().size()];
		query.getProjectVariables().toArray(_mask);
	}
	
	public Variable[] getMask() {
		return _mask;
	}

	public String toString() {
		return "REMOTE server : " + _server + " op: " + _op + " "; 
	}

	public boolean hasNext() {
		boolean next = _bqi.hasNext();
		// a failed lookup ends the stream early, so its rows are not the answer
		if(!next && _rlt.error() != null)
			throw new RuntimeException(_rlt.error());
		return next;
	}

	/**
	 * next does no error check; that check happens only in hasNext.
	 */
	public Node[] next() {
		return _bqi.next();
	}

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}	
}
