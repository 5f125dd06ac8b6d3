// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx.parser;

/** Input that is not N-Triples/N-Quads. */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
