/*
 * Sorts all input rows up front in the constructor, so the first row is available only after the
 * whole input is read. Each row's sort keys are evaluated once, paired with the row, and sorted
 * with a comparator over those keys; getMask passes the input's layout through unchanged.
 */
package org.semanticweb.yars2.query.iter.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;
import org.semanticweb.yars2.query.algebra.order.OrderCondition;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Reads all rows and gives them sorted by the order conditions: unbound before blank nodes before
 * IRIs before literals, numbers by value, DESC reversing a condition.
 */
public class OrderByIterator extends QueryIterator {
	private QueryIterator _in;
	private Iterator<Node[]> _rows;

	public OrderByIterator(QueryIterator in, final ArrayList<OrderCondition> conds) {
		// This has to be set before the loop below, because value reads _in's mask.
		_in = in;
		// Each entry is a {key, row} pair, so expressions are not re-evaluated on every
		// comparison.
		ArrayList<Node[][]> keyed = new ArrayList<Node[][]>();
		while (in.hasNext()) {
			Node[] row = in.next();
			Node[] key = new Node[conds.size()];
			for (int i = 0; i < key.length; i++)
				key[i] = value(conds.get(i).getExpression(), row);
			keyed.add(new Node[][] { key, row });
		}
		Collections.sort(keyed, new Comparator<Node[][]>() {
			public int compare(Node[][] a, Node[][] b) {
				for (int i = 0; i < conds.size(); i++) {
					int c = order(a[0][i], b[0][i]);
					// The first condition that differs decides, and DESC negates only that
					// condition's result; because Collections.sort is stable, rows with fully
					// equal keys keep their input order.
					if (c != 0)
						return conds.get(i).isDescending() ? -c : c;
				}
				return 0;
			}
		});
		ArrayList<Node[]> rows = new ArrayList<Node[]>();
		for (Node[][] k : keyed)
			rows.add(k[1]);
		_rows = rows.iterator();
	}

	private Node value(FilterOperator expr, Node[] row) {
		Variable[] vars = expr.getVariables().toArray(new Variable[0]);
		int[] cols = JoinIterator.columns(_in.getMask(), vars);
		try {
			return expr.evaluate(JoinIterator.pick(row, cols));
		} catch (UnsupportedArgumentException e) {
			// An expression that cannot be evaluated sorts as unbound, which puts it before every
			// other value.
			return new Unbound();
		}
	}

	private static int rank(Node n) {
		if (n instanceof BNode)
			return 1;
		if (n instanceof Resource)
			return 2;
		if (n instanceof Literal)
			return 3;
		// Anything else, including Unbound, ranks 0; for example, Unbound against a literal gives
		// 0 - 3 = -3.
		return 0;
	}

	static int order(Node a, Node b) {
		int c = rank(a) - rank(b);
		if (c != 0)
			return c;
		if (a instanceof NumericLiteral && b instanceof NumericLiteral)
			return ((NumericLiteral) a).compareTo((NumericLiteral) b);
		return a.compareTo(b);
	}

	public Variable[] getMask() {
		return _in.getMask();
	}

	public boolean hasNext() {
		return _rows.hasNext();
	}

	public Node[] next() {
		return _rows.next();
	}
}
