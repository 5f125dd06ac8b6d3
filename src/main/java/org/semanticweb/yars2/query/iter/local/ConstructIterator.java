/*
 * Turns result rows into CONSTRUCT statements lazily: hasNext and next refill a batch built from
 * the template for one row whenever the current batch is used up.
 */
package org.semanticweb.yars2.query.iter.local;

import java.util.ArrayList;
import java.util.Iterator;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Fills the template with each row: one statement per template entry whose variables are all
 * bound. A blank node of the template becomes a fresh blank node per row.
 */
public class ConstructIterator extends QueryIterator {
	private QueryIterator _in;
	private Node[][] _template;
	private Iterator<Node[]> _stmts = new ArrayList<Node[]>().iterator();
	private int _row;

	public ConstructIterator(QueryIterator in, Node[][] template) {
		_in = in;
		_template = template;
	}

	private void fill() {
		// Rows that give no statement are skipped, so hasNext turns false only once the input is
		// drained and the batch is empty.
		while (!_stmts.hasNext() && _in.hasNext()) {
			Node[] row = _in.next();
			_row++;
			ArrayList<Node[]> stmts = new ArrayList<Node[]>();
			for (Node[] t : _template) {
				Node[] s = new Node[t.length];
				int[] cols = JoinIterator.columns(_in.getMask(), vars(t));
				for (int i = 0; i < t.length && s != null; i++) {
					// The row count is appended to the blank node's string form, so each row gets
					// distinct blank nodes while the entries of one row share them.
					if (t[i] instanceof BNode)
						s[i] = new BNode(t[i].toString() + "r" + _row);
					else if (!(t[i] instanceof Variable))
						s[i] = t[i];
					else if (cols[i] >= 0 && !(row[cols[i]] instanceof Unbound) && row[cols[i]] != null)
						s[i] = row[cols[i]];
					else
						s = null;
				}
				if (s != null)
					stmts.add(s);
			}
			_stmts = stmts.iterator();
		}
	}

	private static Variable[] vars(Node[] t) {
		Variable[] v = new Variable[t.length];
		for (int i = 0; i < t.length; i++)
			v[i] = t[i] instanceof Variable ? (Variable) t[i] : new Variable("");
		return v;
	}

	public Variable[] getMask() {
		return null;
	}

	public boolean hasNext() {
		fill();
		return _stmts.hasNext();
	}

	public Node[] next() {
		fill();
		return _stmts.next();
	}
}
