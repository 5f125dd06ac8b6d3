/*
 * Algebra node for DISTINCT over one sub-operator; it holds no state of its own beyond its printed
 * form.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

public class OpDistinct extends UnaryOperator {
	private static final long serialVersionUID = 1L;

	public OpDistinct(Operator op){
		super(op);
	}

	public String toString(){
		return "DISTINCT( "+_op+" )";
	}
}
