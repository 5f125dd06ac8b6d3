/*
 * Turns a queue that another thread fills with rows into a pull iterator. hasNext waits up to the
 * timeout for the next row and holds it in _current. next hands out a copy of that row and clears
 * _current. The poison token ends the stream for good by setting _done. A timeout or an interrupt
 * only makes that one hasNext call answer false, without setting _done.
 */
package org.semanticweb.yars2.query.iter.push;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

public class BlockingQueueIterator extends QueryIterator {
	private BlockingQueue<Node[]> _q;
	private Node[] _current;
	private boolean _done = false;
	private Variable[] _mask;
	/**
	 * Milliseconds to wait in each poll; the shorter constructors pass 120000, which is two
	 * minutes.
	 */
	private int _timeout; 
	
	public BlockingQueueIterator(BlockingQueue<Node[]> q) {
		this(q, null, 120000);
	}

	public BlockingQueueIterator(BlockingQueue<Node[]> q, int timeout) {
		this(q, null, timeout);
	}
	
	public BlockingQueueIterator(BlockingQueue<Node[]> q, Variable[] mask) {
		this(q, mask, 120000);
	}
	
	public BlockingQueueIterator(BlockingQueue<Node[]> q, Variable[] mask, int timeout) {
		_q = q;
		_mask = mask;
		_timeout = timeout;
	}
	
	public boolean hasNext() {
		if(_current != null)
			return true;
		if(_done)
			return false;
		try {
			_current = _q.poll(_timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		// poll returns null only when the timeout ran out while the queue stayed empty.
		if(_current == null) {
			System.err.println("No poison token found at end of stream." );
			return false;
		} else if (_current.equals(NodeArrayBlockingQueue.POISON_TOKEN)) {
			_current = null;
			// more elements after the poison token: skip it and keep reading
			if(_q.size() != 0) {
				System.err.println("Poison token found before end of stream... recovering..." );				
				return hasNext();
			}
			_done = true;
			return false;
		}
		return true;
	}

	public Node[] next() {
		if(_current == null && !hasNext())
			throw new NoSuchElementException();
		// A new array goes to the caller, so changing its slots does not touch the row taken from
		// the queue; the Node objects themselves are shared.
		Node[] result = new Node[_current.length];
		System.arraycopy(_current, 0, result, 0, _current.length);
		_current = null;
		return result;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public Variable[] getMask() {
		return _mask;
	}
	
	public String toString() {
		return "BlockingQueueIterator: queue size " + _q.size();
	}
}
