// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

import java.io.Serializable;
import java.util.Arrays;

/** A statement of subject, predicate and object. */
public class Triple implements Serializable {
	private static final long serialVersionUID = 1L;
	protected final Node[] _nodes;

	public Triple(Node s, Node p, Node o) {
		this(new Node[] { s, p, o });
	}

	protected Triple(Node[] nodes) {
		_nodes = nodes;
	}

	public Node getSubject() {
		return _nodes[0];
	}

	public Node getPredicate() {
		return _nodes[1];
	}

	public Node getObject() {
		return _nodes[2];
	}

	public Node[] toArray() {
		return _nodes.clone();
	}

	public String toN3() {
		return Nodes.toN3(_nodes);
	}

	public boolean equals(Object o) {
		return o instanceof Triple && Arrays.equals(_nodes, ((Triple)o)._nodes);
	}

	public int hashCode() {
		return Arrays.hashCode(_nodes);
	}

	public String toString() {
		return toN3();
	}
}
