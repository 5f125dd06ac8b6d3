/*
 * Bounded queue of rows that producer threads share with BlockingQueueIterator, plus the one
 * marker that ends a stream.
 */
package org.semanticweb.yars2.query.iter.push;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;

public class NodeArrayBlockingQueue extends ArrayBlockingQueue<Node[]> {
	// marks the end of a result stream
	public final static Node[] POISON_TOKEN = { new Literal("EOS") };
	
	private static final long serialVersionUID = 1L;

	/**
	 * block is the capacity: put blocks a producer once that many rows are waiting.
	 */
	public NodeArrayBlockingQueue(int block) {
		super(block);
	}
	
	/**
	 * This iterator takes rows out of the queue as it reads them.
	 */
	public Iterator<Node[]> iterator() {
		return new BlockingQueueIterator(this);
	}
}
