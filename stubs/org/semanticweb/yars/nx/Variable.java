// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/**
 * A query variable, named without "?". Existential variables are internal
 * ones that SELECT * leaves out.
 */
public class Variable extends Node {
	private static final long serialVersionUID = 1L;
	/** the datatype that marks a join literal, the place of a variable in a lookup key */
	static final Resource JOIN_DATATYPE = new Resource("urn:variable:join");

	private final String _name;
	private boolean _existential = false;

	public Variable(String name) {
		_name = name;
	}

	public String toN3() {
		return "?" + _name;
	}

	public String toString() {
		return _name;
	}

	public boolean isExistential() {
		return _existential;
	}

	public void setExistential(boolean existential) {
		_existential = existential;
	}

	/** @return a literal that stands for this variable inside a lookup key */
	public Literal toJoinLiteral() {
		return new Literal(_name, JOIN_DATATYPE);
	}

	public static boolean isJoinLiteral(Node n) {
		return n instanceof Literal && JOIN_DATATYPE.equals(((Literal)n).getDatatype());
	}

	public static Variable fromJoinLiteral(Literal l) {
		return new Variable(l.getData());
	}
}
