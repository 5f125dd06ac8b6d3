package org.semanticweb.yars2.query.algebra.yars2.remote;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

/**
 * This operator duplicates incoming bindings such that duplicate bindings are
 * OR'ed together.
 */
public class OpOrStream extends UnaryOperator {

	/**
	 * Constructor for the OpOrStream class. Takes as input, the operator
	 * which is applied to the binding set stream.
	 * 
	 * @param op, the operator on which the or stream is applied to
	 */
	public OpOrStream(Operator op) {
		// Carries no settings of its own; only the wrapped operator and its printed form
		// distinguish it.
		super(op);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("OR STREAM( " + _op + " )");
		return buf.toString();
	}

}
