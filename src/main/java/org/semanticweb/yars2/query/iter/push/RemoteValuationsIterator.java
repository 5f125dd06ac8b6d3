/*
 * Presents an already collected set of rows as a QueryIterator with the given variable mask.
 * hasNext and next pass straight to the collection's iterator. That iterator is created once, in
 * the constructor, so each instance can read the rows only one time.
 */
package org.semanticweb.yars2.query.iter.push;

import java.util.Collection;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

public class RemoteValuationsIterator extends QueryIterator {
	Iterator<Node[]> _iter;
	Variable[] _mask;
	
	public RemoteValuationsIterator(Collection<Node[]> vals, Variable[] mask) {
		_iter = vals.iterator();
		_mask = mask;
	}
	
	public Variable[] getMask() {
		return _mask;
	}

	public String toString() {
		return "REMOTE VALS";
	}

	public boolean hasNext() {
		return _iter.hasNext();
	}

	public Node[] next() {
		return _iter.next();
	}
}
