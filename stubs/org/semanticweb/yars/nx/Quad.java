// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/** A triple with its context. */
public class Quad extends Triple {
	private static final long serialVersionUID = 1L;

	public Quad(Node s, Node p, Node o, Node c) {
		super(new Node[] { s, p, o, c });
	}

	public Quad(Triple t, Node c) {
		this(t.getSubject(), t.getPredicate(), t.getObject(), c);
	}

	public Node getContext() {
		return _nodes[3];
	}

	public static Quad fromArray(Node[] na) {
		return new Quad(na[0], na[1], na[2], na[3]);
	}
}
