// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/** The value of a variable that a row leaves unbound; all are equal. */
public class Unbound extends Node {
	private static final long serialVersionUID = 1L;

	public String toN3() {
		return "UNBOUND";
	}

	public String toString() {
		return toN3();
	}
}
