package org.semanticweb.jars2.reconrank.runtime;

import java.util.Vector;

/**
 * A sparse square matrix of links: row i of CMat holds the Integer columns i links to.
 */
public class FlatMatrix {
	public Vector[] CMat;

	@SuppressWarnings("unchecked")
	public void addLink(int from, int to) {
		if (!CMat[from].contains(to))
			CMat[from].add(to);
	}

	/**
	 * One step of the random surfer: rank flows evenly along the links of each node, a node
	 * without links spreads its rank over all nodes, and (1-d) of all rank is spread evenly.
	 */
	public double[] multiply(double[] rank, double d) {
		int n = CMat.length;
		double[] out = new double[n];
		double spread = 0;
		for (int i = 0; i < n; i++) {
			if (CMat[i].isEmpty())
				spread += rank[i];
			else
				for (Object j : CMat[i])
					out[(Integer) j] += d * rank[i] / CMat[i].size();
		}
		for (int i = 0; i < n; i++)
			out[i] += (d * spread + (1 - d)) / n;
		return out;
	}
}
