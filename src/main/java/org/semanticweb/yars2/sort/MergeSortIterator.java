package org.semanticweb.yars2.sort;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;

/**
 * Merges iterators that are each sorted in NodeComparator.NC order into one sorted stream,
 * dropping exact duplicates.
 */
public class MergeSortIterator implements Iterator<Node[]> {
	private Iterator<Node[]>[] _in;
	private Node[][] _heads;
	private Node[] _next;
	
	public MergeSortIterator(Iterator<Node[]>... in) {
		_in = in;
		_heads = new Node[in.length][];
		for (int i=0; i<in.length; i++)
			_heads[i] = in[i].hasNext() ? in[i].next() : null;
		_next = pop(null);
	}
	
	/**
	 * @return the smallest head that differs from last, null when all inputs are used up
	 */
	private Node[] pop(Node[] last) {
		while (true) {
			int min = -1;
			for (int i=0; i<_heads.length; i++) {
				if (_heads[i]!=null && (min<0 || NodeComparator.NC.compare(_heads[i], _heads[min])<0))
					min = i;
			}
			if (min<0)
				return null;
			Node[] n = _heads[min];
			_heads[min] = _in[min].hasNext() ? _in[min].next() : null;
			if (last==null || NodeComparator.NC.compare(last, n)!=0)
				return n;
		}
	}
	
	@Override
	public boolean hasNext() {
		return _next!=null;
	}
	
	@Override
	public Node[] next() {
		if (_next==null)
			throw new NoSuchElementException();
		Node[] result = _next;
		_next = pop(result);
		return result;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}
}
