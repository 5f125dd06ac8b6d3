package org.semanticweb.jars2.reconrank.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;

/**
 * Reads all rows and gives them back ordered by rank, highest first: the nodes of a row link to
 * each other, ranks come from power iteration over these links, and a row's rank is the sum of
 * its nodes' ranks.
 */
public class RankingIterator implements Iterator<Node[]> {
	private static final int ITERATIONS = 20;
	private static final double DAMPING = 0.85;
	private Iterator<Node[]> _rows;

	public RankingIterator(Iterator<Node[]> in) {
		ArrayList<Node[]> rows = new ArrayList<Node[]>();
		HashMap<Node, Integer> ids = new HashMap<Node, Integer>();
		while (in.hasNext()) {
			Node[] row = in.next();
			rows.add(row);
			for (Node n : row)
				if (n != null && !ids.containsKey(n))
					ids.put(n, ids.size());
		}
		ConnectivityMatrix m = new ConnectivityMatrix(ids.size());
		for (Node[] row : rows)
			for (Node a : row)
				for (Node b : row)
					if (a != null && b != null && !a.equals(b))
						m.addLink(ids.get(a), ids.get(b));
		double[] rank = new double[ids.size()];
		java.util.Arrays.fill(rank, 1.0 / Math.max(1, rank.length));
		for (int i = 0; i < ITERATIONS; i++)
			rank = m.multiply(rank, DAMPING);
		final HashMap<Node[], Double> score = new HashMap<Node[], Double>();
		for (Node[] row : rows) {
			double s = 0;
			for (Node n : row)
				if (n != null)
					s += rank[ids.get(n)];
			score.put(row, s);
		}
		Collections.sort(rows, new Comparator<Node[]>() {
			public int compare(Node[] a, Node[] b) {
				return Double.compare(score.get(b), score.get(a));
			}
		});
		_rows = rows.iterator();
	}

	public boolean hasNext() {
		return _rows.hasNext();
	}

	public Node[] next() {
		return _rows.next();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
