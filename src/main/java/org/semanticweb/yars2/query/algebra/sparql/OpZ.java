package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;

/**
 * The empty pattern: one solution binding nothing, the identity of join.
 */
public class OpZ extends Operator {
	private static final long serialVersionUID = 1L;

	public OpZ(){
		_vars=new ArrayList<Variable>();
	}

	public String toString(){
		return "Z";
	}
}
