package org.semanticweb.yars2.rmi.index.copy;

import java.io.IOException;
import java.util.Hashtable;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;

/**
 * Builds a local set of indexes in a stream.
 * 
 *
 */
public class LocalIndexStreamThread 
extends BuilderThread {
	private BlockingQueueIterator _q;
	private Element _hashedBy;
	private Element[] _order;
	private int _written = 0;
	private int _count=0;
	private Hashtable<Integer,SortedBatchWriter> _indices;
	

	/**
	 * 
	 * @param q the blocking queue
	 * @param order the order to write each tuple in
	 * @param hashedBy the atom on which the stream is hashed
	 */
	public LocalIndexStreamThread(NodeArrayBlockingQueue q, Hashtable<Integer,SortedBatchWriter> indices, 
			Element[] order, Element hashedBy) {
		_q = new BlockingQueueIterator(q,Integer.MAX_VALUE);
		_order = order;
		_hashedBy = hashedBy;
		_indices = indices;
	}
	
	public void run() {
		this.setName(this.getClass().getName()+":"+_hashedBy);
		System.err.println("Started thread " + this.getName());
		long b4 = System.currentTimeMillis();
		
		// Two passes: first count the indices hashed on this thread's element to size the arrays,
		// then fill them. E.g. if two entries of HASHED_BY equal _hashedBy, every tuple is written
		// to two writers.
		for(int i=0; i<Yars2.HASHED_BY.length; i++) {
			if (Yars2.HASHED_BY[i].equals(_hashedBy)) {
				_count++;
			}
		}
		SortedBatchWriter[] streams = new SortedBatchWriter[_count]; 
		int[][] reorders = new int[_count][];
		// Reset so it serves as the fill position; after the loop it holds the same count again,
		// which toString reports.
		_count=0;
		for(int i=0; i<Yars2.HASHED_BY.length; i++) {
			if (Yars2.HASHED_BY[i].equals(_hashedBy)) {
				streams[_count] = _indices.get(i);
				// Maps the incoming tuple order to this index's element order.
				reorders[_count] = Reorder.getReorder(_order, Yars2.QUAD_INDEX_ORDER[i]);
				_count++;
			}
		}
		
		Node[] next; 
		// Runs until the queue iterator is exhausted. A write failure on any writer ends the
		// thread with _error set once the rest of the queue is read, so that its producer does not
		// block; _written then counts only the tuples fully written.
		while(_q.hasNext()) {
			next = _q.next();
			for(int i=0; i<streams.length; i++) {
				try {
					streams[i].writeNodes(next,reorders[i]);
				} catch (IOException e) {
					_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
					while(_q.hasNext())
						_q.next();
					return;
				}
			}
			_written++;
		}
			
		System.err.println(this.getName()+" finished in " + 
				(System.currentTimeMillis()-b4) + " ms");
	}
	
	public String toString() {
		return this.getName()+" written:"+_written+" to "+_count+" indices";
	}

}
