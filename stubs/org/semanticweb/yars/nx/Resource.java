// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/** A URI reference. */
public class Resource extends Node {
	private static final long serialVersionUID = 1L;
	private final String _uri;

	public Resource(String uri) {
		_uri = uri;
	}

	public String toN3() {
		return "<" + _uri + ">";
	}

	public String toString() {
		return _uri;
	}
}
