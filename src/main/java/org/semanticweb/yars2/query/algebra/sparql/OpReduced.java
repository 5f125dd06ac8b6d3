/*
 * Algebra node for REDUCED over one sub-operator; like OpDistinct, it keeps no state beyond its
 * child.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

public class OpReduced extends UnaryOperator {
	private static final long serialVersionUID = 1L;

	public OpReduced(Operator op){
		super(op);
	}

	public String toString(){
		return "REDUCED( "+_op+" )";
	}
}
