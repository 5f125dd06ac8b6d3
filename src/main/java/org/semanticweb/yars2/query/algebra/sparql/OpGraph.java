/*
 * Algebra node that scopes one sub-operator to a graph node, which may be an IRI or a variable.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

/**
 * Evaluates the sub-operator in the named graph; a variable graph node is bound too.
 */
public class OpGraph extends UnaryOperator {
	private static final long serialVersionUID = 1L;
	Node _g;

	public OpGraph(Operator op, Node graph){
		super(op);
		_g=graph;
		// The child's variables are copied, so adding the graph variable leaves the child's list
		// unchanged; a graph variable already used inside is not added again.
		_vars=new ArrayList<Variable>(op.getVariables());
		if(graph instanceof Variable && !_vars.contains(graph))
			_vars.add((Variable)graph);
		_vals=null;
	}

	public Node getContext(){
		return _g;
	}

	public String toString(){
		return "GRAPH( "+_op+" , "+_g.toN3()+" )";
	}
}
