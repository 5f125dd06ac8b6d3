/*
 * Reduces a stream of boolean results to one row that holds TRUE or FALSE. The constructor reads
 * the input until it finds a row that is a single literal equal to BooleanLiteral.TRUE, and stops
 * there. The answer is therefore ready before the first hasNext. The iterator then yields that
 * one-element row once, and its mask is empty.
 */
package org.semanticweb.yars2.query.iter.push.client;

import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

public class OrIterator extends QueryIterator {
	QueryIterator _itTree;
	Node[] _current = null;

	public OrIterator(QueryIterator itTree) {
		_current = new Node[1];
		_current[0] = BooleanLiteral.FALSE;
		
		_itTree = itTree;
		// Rows of any other shape or value are skipped; an empty input leaves FALSE.
		while(_itTree.hasNext()) {
			Node[] next = _itTree.next();
			if(next.length == 1 && next[0] instanceof Literal 
							&& next[0].equals(BooleanLiteral.TRUE)) {
				_current[0] = BooleanLiteral.TRUE;
				break;
			}
		}
	}
	
	public boolean hasNext() {
		if(_current != null)
			return true;
		return false;
	}


	public Node[] next() {
		if(_current == null) {
			throw new NoSuchElementException();
		}
		Node[] result = new Node[_current.length];
		System.arraycopy(_current, 0, result, 0, _current.length);
		// Clearing _current ensures the row is returned only once.
		_current = null;
		return result;
	}

	@Override
	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Variable[] getMask() {
		return new Variable[0];
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("OR STREAM [");
		buf.append(_itTree.toString());
		buf.append(" ]");
		return buf.toString();
	}
}
