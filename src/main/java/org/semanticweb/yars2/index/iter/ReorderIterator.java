package org.semanticweb.yars2.index.iter;

import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.cli.Reorder;

/**
 * Passes each statement of the input on, permuted by the mask (see Reorder.reorder).
 */
public class ReorderIterator implements Iterator<Node[]> {
	private Iterator<Node[]> _in;
	private int[] _mask;
	
	public ReorderIterator(Iterator<Node[]> in, int[] mask){
		_in = in;
		_mask = mask;
	}

	public boolean hasNext() {
		return _in.hasNext();
	}

	public Node[] next() {
		return Reorder.reorder(_in.next(), _mask);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
