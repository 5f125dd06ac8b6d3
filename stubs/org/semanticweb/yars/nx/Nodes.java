// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/** Helpers for statements as node arrays. */
public class Nodes {
	/** @return the statement as one N-Triples/N-Quads line, " ." at the end */
	public static String toN3(Node[] ns) {
		StringBuilder sb = new StringBuilder();
		for (Node n : ns)
			sb.append(n.toN3()).append(' ');
		return sb.append('.').toString();
	}

	public static int hashCode(Node[] ns) {
		return hashCode(ns, 0, ns.length);
	}

	/** @return a hash of the nodes from index from to index to, exclusive */
	public static int hashCode(Node[] ns, int from, int to) {
		int h = 1;
		for (int i = from; i < to; i++)
			h = 31 * h + ns[i].hashCode();
		return h;
	}
}
