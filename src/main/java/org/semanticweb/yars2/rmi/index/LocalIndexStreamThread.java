/*
 * Takes statements from one queue and writes each one to every shared index output whose hash
 * element matches this thread's. Before each write, the statement's nodes are reordered from the
 * queue's order to that index's order. The outputs are found by position in Yars2.HASHED_BY, the
 * same key the builder uses for the shared table. On a write error the thread records it, reads
 * the rest of the queue and stops.
 */
package org.semanticweb.yars2.rmi.index;

import java.io.IOException;
import java.util.Hashtable;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;

public class LocalIndexStreamThread extends BuilderThread {
	private BlockingQueueIterator _q;
	private IndexPatternMatcher.Element[] _order;
	private IndexPatternMatcher.Element _hashedBy;
	private int _written = 0;
	private int _count = 0;
	private Hashtable<Integer, NodeBlockOutputStream> _indices;
	
	public LocalIndexStreamThread(NodeArrayBlockingQueue q, Hashtable<Integer, NodeBlockOutputStream> indices, IndexPatternMatcher.Element[] order, IndexPatternMatcher.Element hashedBy) {
		_q = new BlockingQueueIterator(q, Integer.MAX_VALUE);
		_order = order;
		_hashedBy = hashedBy;
		_indices = indices;
	}
	
	public void run() {
		setName(this.getClass().getName() + ":" + _hashedBy);
		System.err.println("Started thread " + getName());
		long b4 = System.currentTimeMillis();
		
		// The first pass only sizes the arrays. _count is then reset and reused as the fill
		// position, ending at the same number, which toString reports. With two matching entries,
		// both arrays get length 2.
		for (int i=0; i<Yars2.HASHED_BY.length;i++)
			if (Yars2.HASHED_BY[i].equals(_hashedBy))
				_count++;
		
		NodeBlockOutputStream[] streams = new NodeBlockOutputStream[_count];
		int[][] reorders = new int[_count][];
		_count = 0;
		for (int i=0; i<Yars2.HASHED_BY.length;i++) {
			if (Yars2.HASHED_BY[i].equals(_hashedBy)) {
				streams[_count] = _indices.get(i);
				reorders[_count] = Reorder.getReorder(_order, Yars2.QUAD_INDEX_ORDER[i]);
				_count++;
			}
		}
		
		while (_q.hasNext()) {
			Node[] next = _q.next();
			for (int i=0; i<streams.length; i++) {
				try {
					streams[i].write(Reorder.reorder(next, reorders[i]));
				} catch (IOException e) {
					_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
					// the rest of the queue is read so that its producer does not block
					while (_q.hasNext())
						_q.next();
					return;
				}
			}
			// Counted only after every matching output has taken the statement.
			_written++;
		}
		System.err.println(getName() + " finished in " + (System.currentTimeMillis() - b4) + " ms");
	}
	
	public String toString() {
		return getName() + " written:" + _written + " to " + _count + " indices";
	}
}
