/*
 * Algebra node for the UNION of two operators; it holds both sides and no join variables.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;

/**
 * The solutions of both sides.
 */
public class OpUnion extends Operator {
	private static final long serialVersionUID = 1L;
	Operator _left, _right;

	public OpUnion(Operator left, Operator right){
		_left=left;
		_right=right;
		// The left side's variables are merged through unique first, then the right side's.
		_vars=unique(unique(new ArrayList<Variable>(),left.getVariables()),right.getVariables());
	}

	public Operator getLeftOperator(){
		return _left;
	}

	public Operator getRightOperator(){
		return _right;
	}

	public String toString(){
		return "UNION( "+_left+" , "+_right+" )";
	}
}
