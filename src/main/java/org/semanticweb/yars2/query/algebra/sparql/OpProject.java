/*
 * Algebra node for SELECT projection over one sub-operator.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

/**
 * Keeps only the given variables, in the given order.
 */
public class OpProject extends UnaryOperator {
	private static final long serialVersionUID = 1L;

	public OpProject(Operator op, ArrayList<Variable> vars){
		super(op);
		// The same list object serves as both _vars and _vals, so the projected variables are this
		// node's variables, and later changes to the caller's list show through both.
		_vars=vars;
		_vals=vars;
	}

	public String toString(){
		StringBuffer buf=new StringBuffer("PROJECT( "+_op+" ,");
		for(Variable v:_vals)
			buf.append(" "+v.toN3());
		buf.append(" )");
		return buf.toString();
	}
}
