// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/** A blank node, given by its label without "_:". */
public class BNode extends Node {
	private static final long serialVersionUID = 1L;
	private final String _id;

	public BNode(String id) {
		_id = id;
	}

	public String toN3() {
		return "_:" + _id;
	}

	public String toString() {
		return _id;
	}
}
