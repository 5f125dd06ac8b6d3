// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

import java.io.Serializable;

/**
 * An RDF term. Equality, hash and order all follow the N-Triples form, so
 * they hold across kinds and survive serialisation.
 */
public abstract class Node implements Comparable<Node>, Serializable {
	private static final long serialVersionUID = 1L;

	/** @return the N-Triples form */
	public abstract String toN3();

	public int compareTo(Node n) {
		return toN3().compareTo(n.toN3());
	}

	public boolean equals(Object o) {
		return o instanceof Node && toN3().equals(((Node)o).toN3());
	}

	public int hashCode() {
		return toN3().hashCode();
	}
}
