/*
 * Runs a QueryIterator on its own thread and puts its rows into one or more
 * NodeArrayBlockingQueues, for BlockingQueueIterators to read. With a Servers instance, each row
 * goes to the queue that getServerNo picks for the row's _hashOn column; without one, every row
 * goes to the first queue. When eos is true, each queue gets a POISON_TOKEN at the end so that
 * each reader can stop. halt() from LookupThread sets _done and interrupts a blocked put.
 */
package org.semanticweb.yars2.query.iter.push;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.rmi.Servers;

public class LocalLookupThread extends LookupThread {
	private NodeArrayBlockingQueue[] _results;
	private QueryIterator _iter;
	private Servers _servers = null;
	private int _hashOn;
	private int _count = 0;
	/**
	 * When false, this thread puts no end marker, so another producer must send one or the reader
	 * waits out its poll timeout.
	 */
	private boolean _eos = true;
	
	public LocalLookupThread(QueryIterator iter, NodeArrayBlockingQueue[] results, Servers servers, int hashOn, boolean eos) {
		_results = results;
		_iter = iter;
		_servers = servers;
		_hashOn = hashOn;
		_eos = eos;
	}
	
	public LocalLookupThread(QueryIterator iter, NodeArrayBlockingQueue[] results, Servers servers, int hashOn) {
		this(iter, results, servers, hashOn, true);
	}
	
	public LocalLookupThread(QueryIterator iter, NodeArrayBlockingQueue results, boolean eos) {
		_results = new NodeArrayBlockingQueue[1];
		_results[0] = results;
		_iter = iter;
		_eos = eos;
	}
	
	public LocalLookupThread(QueryIterator iter, NodeArrayBlockingQueue results) {
		this(iter, results, true);
	}
	
	public void run() {
		setName(getClass().getName() + " " + _iter);
		long time = System.currentTimeMillis();
		System.err.println("Starting local thread for iterator " + _iter);
		try {
			// Checking _done stops the loop after halt() even when the iterator still has rows.
			while(_iter.hasNext() && !_done) {
				Node[] next = _iter.next();
				if(_servers == null)
					_results[0].put(next);
				else 
					_results[_servers.getServerNo(next[_hashOn])].put(next);
				_count++;
			}

			if(_eos)
				for(int i=0; i<_results.length; i++)
					_results[i].put(NodeArrayBlockingQueue.POISON_TOKEN);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_done = true;
		long time1 = System.currentTimeMillis();
		System.err.println(getName() + " hits: " + _count + " time elapsed: " + (time1-time) + " ms.");
		for(int i=0; i<_results.length; i++)
			System.err.println("Queue " + i + " (active) size: " + _results[i].size());
	}


	public String toString() {
		return getName() + " result queue size " + _count;
	}
}
