package org.semanticweb.yars2.reasoning.engine.ji.sameas;

import java.util.HashMap;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.namespace.OWL;

/**
 * Rewrites position 0 of each statement to its pivot, as given by a sameAs index of lines
 * {member, owl:sameAs, pivot}. With skipSameAs set, owl:sameAs statements pass unchanged.
 */
public class ConsolidationIterator implements Iterator<Node[]> {
	private Iterator<Node[]> _in;
	private HashMap<Node,Node> _pivots = new HashMap<Node,Node>();
	private boolean _skipSameAs;
	
	public ConsolidationIterator(Iterator<Node[]> in, Iterator<Node[]> sameAsIndex, boolean skipSameAs){
		_in = in;
		_skipSameAs = skipSameAs;
		while (sameAsIndex.hasNext()){
			Node[] sa = sameAsIndex.next();
			_pivots.put(sa[0], sa[2]);
		}
	}

	public boolean hasNext() {
		return _in.hasNext();
	}

	public Node[] next() {
		Node[] next = _in.next();
		if (_skipSameAs && next[1].equals(OWL.SAMEAS))
			return next;
		Node p = _pivots.get(next[0]);
		if (p != null){
			next = next.clone();
			next[0] = p;
		}
		return next;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
