/*
 * Nested-loop join: for each left row it picks out the join values, resets the right iterator with
 * them and streams the right rows that come back. After each left row's group it emits
 * END_OF_RESULT, including once for a left row with no matches, so a reader can tell the groups
 * apart. _current holds the row that next() will return, fetched one step ahead. The output mask
 * is the right side's mask only.
 */
package org.semanticweb.yars2.query.iter.push;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.local.JoinIterator;

public class RightSideJoinIterator extends JoinIterator {
	private Node[] _leftResult;
	private int[] _reorder;
	private Variable[] _mask;
	/**
	 * Marker row; next() tests it by identity.
	 */
	final static public Node[] END_OF_RESULT = { new Unbound() };
	int _server;
	
	public RightSideJoinIterator(QueryIterator leftIt, QueryIterator rightIt) {
		_leftIt = leftIt;
		_rightIt = rightIt;
		_mask = rightIt.getMask();
		// _reorder[i] is the column of the left row that holds the right side's i-th join
		// variable.
		_reorder = getReorder(leftIt.getMask(), _rightIt.getJoinVars());
		// Reading ahead here lets hasNext answer before the first next call; an empty left side
		// leaves _current null.
		if (_leftIt.hasNext())
			_current = getNextResult();
	}

	protected Node[] getNextResult() {
		_leftResult = _leftIt.next();
		Node[] joinVals = new Node[_reorder.length];
		for(int i=0; i<_reorder.length; i++)
			joinVals[i] = _leftResult[_reorder[i]];
		
		try {
			_rightIt.reset(joinVals);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (_rightIt.hasNext()) {
			return _rightIt.next();
		}
		return END_OF_RESULT;
	}

	public boolean hasNext() {
		return _current != null;
	}

	public Node[] next() {
		if (_current == null)
			throw new NoSuchElementException();
		Node[] result = new Node[_current.length];
		System.arraycopy(_current, 0, result, 0, result.length);

		// Example: A matches r1 and r2, B matches nothing, so the output is r1, r2, END_OF_RESULT,
		// END_OF_RESULT, and then hasNext is false.
		if (_rightIt.hasNext())
			_current = _rightIt.next();
		else if (_current.equals(END_OF_RESULT)) {
			if (_leftIt.hasNext())
				_current = getNextResult();
			else
				_current = null;
		} else {
			_current = END_OF_RESULT;
		}      
		return result;
	}

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public Variable[] getMask() {
		return _mask;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("RSJ ITERATOR");
		buf.append(" [");
		buf.append(_leftIt.toString());
		buf.append(" , " + _rightIt.toString());
		buf.append(" ]");
		return buf.toString();
	}
}
